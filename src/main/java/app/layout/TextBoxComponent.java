/*
 * Wraps an LCDUI TextBox as a scriptable object. Title, text, constraint and maximum length are
 * read and written directly on the TextBox; every other name falls through to the Dictionary
 * store. applyConstraintName maps constraint names to TextField flags, and get maps the flags
 * back. Both constructors attach Done and Cancel. With the no-argument constructor this object is
 * the listener and runs a script function stored under "on" plus the command label.
 */
package app.layout;

import com.elravan.mjx.component.Bindable;
import com.elravan.mjx.component.NativeDisplayable;
import com.elravan.mjx.component.Prototypeable;
import com.elravan.mjx.core.CoreException;
import com.elravan.mjx.core.Frame;
import com.elravan.mjx.core.types.JSFunction;
import com.elravan.mjx.core.types.JSNumber;
import com.elravan.mjx.util.Dictionary;
import com.elravan.mjx.util.List;
import com.elravan.mjx.util.TypeUtil;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;

public final class TextBoxComponent extends Dictionary implements CommandListener, Prototypeable, Bindable, NativeDisplayable {
    // The external reference for the item
    private TextBox textBox = null;

    // The commands for the text box
    public static final Command doneCommand = new Command("Done", Command.SCREEN, 0);
    /**
     * Both commands are static and shared by every instance, so a listener can tell which was
     * pressed by identity.
     */
    public static final Command cancelCommand = new Command("Cancel", Command.CANCEL, 0);

    /**
     * Constructor
     */
    public TextBoxComponent() {
        // Starts with an empty title and text, a 100-character limit and no constraint.
        textBox = new TextBox("", "", 100, TextField.ANY);
        textBox.addCommand(doneCommand);
        textBox.addCommand(cancelCommand);
        textBox.setCommandListener(this);
    }

    /**
     * Constructor
     *
     * @param listener the CommandListener to receive events
     */
    public TextBoxComponent(CommandListener listener) {
        textBox = new TextBox("", "", 100, TextField.ANY);
        textBox.addCommand(doneCommand);
        textBox.addCommand(cancelCommand);
        // Command events go to the given listener instead of this object's handler lookup.
        textBox.setCommandListener(listener);
    }

    public final boolean isPassword() {
        // True for both the password and numeric-password settings, since only the PASSWORD bit is
        // tested.
        return (textBox.getConstraints() & TextField.PASSWORD) != 0;
    }

    /**
     * @inheritDoc
     */
    public final Displayable getDisplayable() {
        return textBox;
    }

    /**
     * @inheritDoc
     */
    public final Object get(String name) {
        switch (name.hashCode()) {
            case 110371416:
                return textBox.getTitle();

            case 111972721:
                return textBox.getString();

            case -190376483:
                // Matches the whole constraint value, so a flag combination not listed, such as
                // one with extra modifier bits, reads as "unknown constraint".
                switch (textBox.getConstraints()) {
                    case TextField.ANY:
                        return "any";
                    case TextField.NUMERIC:
                        return "numeric";
                    case TextField.PHONENUMBER:
                        return "phone";
                    case TextField.URL:
                        return "url";
                    case TextField.EMAILADDR:
                        return "email";
                    case TextField.PASSWORD:
                        return "password";
                    case TextField.NUMERIC | TextField.PASSWORD:
                        return "pin";
                    default:
                        return "unknown constraint";
                }

            case -1106363674:
                // The maximum size is wrapped as a JSNumber for scripts.
                return new JSNumber(textBox.getMaxSize());
        }

        return super.get(name);
    }

    /**
     * @inheritDoc
     */
    public final void set(String name, Object value) {
        int length;

        switch (name.hashCode()) {
            case 110371416:
                textBox.setTitle(TypeUtil.toString(value));
                break;
            case 111972721:
                textBox.setString(TypeUtil.toString(value));
                break;
            case -190376483:
                applyConstraintName(TypeUtil.toString(value));
                break;
            case -1106363674:
                // Zero and negative lengths are rejected before reaching the TextBox; a smaller
                // positive length makes the TextBox cut longer current text to fit.
                if ((length = TypeUtil.toInt(value)) > 0) {
                    textBox.setMaxSize(length);
                } else {
                    throw new CoreException("Length contraint must be greater than zero.");
                }
                break;
            default:
                // Unhandled names are stored in the Dictionary.
                super.set(name, value);
                break;
        }
    }

    /**
     * Names are exact and case-sensitive; any other string sets ANY. "pin" (what get returns for
     * NUMERIC|PASSWORD) is taken back as "numpassword".
     */
    private void applyConstraintName(String value) {
        if (value.equals("numeric")) {
            textBox.setConstraints(TextField.NUMERIC);
        }
        else if (value.equals("password")) {
            textBox.setConstraints(TextField.PASSWORD);
        }
        else if (value.equals("numpassword") || value.equals("pin")) {
            textBox.setConstraints(TextField.PASSWORD | TextField.NUMERIC);
        }
        else if (value.equals("url")) {
            textBox.setConstraints(TextField.URL);
        }
        else if (value.equals("phone")) {
            textBox.setConstraints(TextField.PHONENUMBER);
        }
        else if (value.equals("email")) {
            textBox.setConstraints(TextField.EMAILADDR);
        }
        else { // Default to "ANY"
            textBox.setConstraints(TextField.ANY);
        }
    }

    /**
     * @inheritDoc
     */
    public final void initialize(List args) {
        // Arguments are positional: title, value, maximum length, constraint name; missing
        // trailing ones leave the current settings.
        if (args.size() > 0) {
            textBox.setTitle(TypeUtil.toString(args.get(0)));
        }
        // The length is applied before the value, so a value longer than the first maximum fits.
        if (args.size() > 2) {
            textBox.setMaxSize(TypeUtil.toInt(args.get(2)));
        }
        if (args.size() > 1) {
            textBox.setString(TypeUtil.toString(args.get(1)));
        }
        if (args.size() > 3) {
            applyConstraintName(TypeUtil.toString(args.get(3)));
        }
    }

    /**
     * @inheritDoc
     */
    public final void initialize(Prototypeable model) {
        // Models of other types are ignored. Values pass through get and back through set, so the
        // constraint travels as its name, and "unknown constraint" becomes ANY.
        if (model instanceof TextBoxComponent) {
            TextBoxComponent obj = (TextBoxComponent) model;
            set("title", obj.get("title"));
            set("length", obj.get("length"));
            set("value", obj.get("value"));
            set("constraint", obj.get("constraint"));
        }
    }

    /**
     * @inheritDoc
     */
    public final void commandAction(Command command, Displayable displayable) {
        Object eventHandler;

        // The handler is looked up as "on" plus the label, e.g. "onDone"; non-function values are
        // ignored.
        if ((eventHandler = get("on" + command.getLabel())) != null && eventHandler instanceof JSFunction) {
            ((JSFunction) eventHandler).invoke(null, this);
        }
    }

    /**
     * @inheritDoc
     */
    public final void invoke(String method, List args, Frame frame) {
        // Every script method call on this component is rejected.
        throw new CoreException("method " + method + " not supported by Component");
    }
}
