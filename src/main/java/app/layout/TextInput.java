package app.layout;

import com.elravan.mjx.component.Prototypeable;
import com.elravan.mjx.core.KeyEvent;
import com.elravan.mjx.core.Moblet;
import com.elravan.mjx.core.types.JSBoolean;
import com.elravan.mjx.core.types.JSFunction;
import com.elravan.mjx.util.List;
import com.elravan.mjx.util.TypeUtil;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;

/**
 * A focusable field that opens a full-screen TextBoxComponent for editing. The editor owns title,
 * value, constraint and length. It is created with this as listener, so Done and Cancel arrive
 * here instead of at the editor's on-handlers.
 */
public final class TextInput extends TextBox2 implements CommandListener {
    // This is the TextBoxComponent used to bring up the text editing dialog
    private TextBoxComponent editor = new TextBoxComponent(this);

    /**
     * Constructor.
     *
     * <p>Creates a new TextInput with default attributes.
     */
    public TextInput() {
        set("name", "textinput");
        set("focusable", new JSBoolean(true));
    }

    /**
     * A callback used by commands from the encapsulated TextBoxComponent.
     *
     * @param command The Command object sent as an event
     * @param displayable The displayable that the Command event applies to
     */
    public final void commandAction(Command command, Displayable displayable) {
        // Handle the command
        if (command == TextBoxComponent.doneCommand) {
            // Uses super.set because this.set would send the value straight back to the editor and
            // leave the base class unchanged.
            super.set("value", editor.get("value"));
        }
        else {
            // Cancel puts the value from before the edit back into the editor.
            editor.set("value", super.get("value"));
        }

        // Return to main displayable
        Moblet.getInstance().setDisplayable(MainCanvas.getInstance());
        // Both Done and Cancel return to the main canvas.
        MainCanvas.getInstance().requestPaint();
    }

    /**
     * @inheritDoc
     */
    public final void dispatchKey(KeyEvent evt) {
        Object value;

        // Fire opens the editor, running onClick first; other keys go to the base class.
        if (evt.getActionCode() == KeyEvent.FIRE_KEY) {
            if ((value = get("onClick")) != null && value instanceof JSFunction) {
                ((JSFunction) value).invoke(null, this);
            }

            // Switch to the editor
            Moblet.getInstance().show(editor, 0);
        }
        else {
            super.dispatchKey(evt);
        }
    }

    /**
     * Get values from the Textbox for certain properties.
     *
     * @param name The name of the property to retrieve
     *
     * @return The value of the named property
     */
    public final Object get(String name) {
        switch (name.hashCode()) {
            case 110371416:  // title
            case 111972721:  // value
            case -190376483: // constraint
            case -1106363674: // length
                // These four properties live only in the editor, so reads and writes stay in one
                // place.
                return editor.get(name);

            default:
                // Otherwise delegate to the base class
                return super.get(name);
        }
    }

    /**
     * @inheritDoc
     */
    public final void set(String name, Object value) {
        switch (name.hashCode()) {
            case 110371416:  // title
            case 111972721:  // value
            case -190376483: // constraint
            case -1106363674: // length
                editor.set(name, value);
                // The field shows the editor's value, as after Done.
                super.set("value", editor.get("value"));
                break;

            default:
                // Otherwise delegate to the base class
                super.set(name, value);
        }
    }

    /**
     * Overrides the setText method of text box2, just to make sure
     * that the text displayed on a password field shows all '*'.
     */
    public final void setText(Object value) {
        String mask;

        // Numeric passwords are masked too, since isPassword tests the flag.
        if (editor.isPassword()) {
            mask =
              "************************************************";

            int length = TypeUtil.toString(value).length();
            // Text longer than the asterisk string shows only that many asterisks.
            length = Math.min(length, mask.length());

            value = mask.substring(0, length);
        }

        super.setText(value);
    }

    /**
     * @inheritDoc
     */
    public final void initialize(List args) {
        // The editor is configured; the field shows its value.
        editor.initialize(args);
        super.set("value", editor.get("value"));
    }

    /**
     * @inheritDoc
     */
    public final void initialize(Prototypeable model) {
        super.initialize(model);
        if (model instanceof TextInput) {
            editor.initialize(((TextInput) model).editor);
        }
    }
}
