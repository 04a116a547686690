package app.layout;

import com.elravan.mjx.util.List;
import com.elravan.mjx.util.TypeUtil;

import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * A widget that shows text, word-wrapped to its width, in the font, color and alignment of its
 * style.
 */
public class TextBox2 extends Widget {
    public String text = "";
    // The wrapped lines of text
    private Vector lines = new Vector();

    /**
     * Only sets the name: a subclass's fields are not yet assigned while this runs.
     */
    public TextBox2() {
        set("name", "textbox");
    }

    public void initialize(List args) {
        if (args != null && args.size() > 0) {
            set("text", args.get(0));
        }
    }

    public void set(String name, Object value) {
        super.set(name, value);
        switch (name.hashCode()) {
            case 3556653:   // text
            case 111972721: // value
                // Both names read the text the box shows.
                super.set(name.hashCode() == 3556653 ? "value" : "text", value);
                setText(value);
                break;
        }
    }

    public void setText(Object value) {
        text = (value == null) ? "" : TypeUtil.toString(value);
        repaint();
        // The layout takes the size of the new text again from the base size.
        setBaseWidth(0);
        setBaseHeight(0);
        updateSize();
        markDirty(true);
    }

    /**
     * Wraps the text at the declared width (a % width: the width it was given), else at its
     * parent's, and takes the base size from the lines.
     */
    public void updateSize() {
        int w = isWidthPercent() ? contentWidth : getDeclaredWidth();
        if (w <= 0 && parent != null) {
            w = parent.contentWidth;
        }
        // A parent that a pass is arranging again reads 0 wide: keep the width laid out last.
        if (w <= 0) {
            w = contentWidth;
        }
        int h = contentHeight;
        wrap(w);
        // An undeclared width follows the lines once laid out (e.g. after setText); the height
        // follows it in setContentWidth, and a new height lays the tree out again.
        if (getDeclaredWidth() <= 0 && contentWidth != 0) {
            setContentWidth(baseWidth);
        }
        if (contentHeight != h) {
            markDirty(true);
        }
    }

    /**
     * A new width wraps the text again; the height follows unless one is declared.
     */
    public void setContentWidth(int newWidth) {
        if (newWidth == contentWidth) {
            return;
        }
        super.setContentWidth(newWidth);
        wrap(newWidth);
        if (getDeclaredHeight() <= 0) {
            setContentHeight(baseHeight);
        }
    }

    private void wrap(int width) {
        Font font = getFont();
        TextWrapper wrapper = new TextWrapper(font, text, width > 0 ? width : Integer.MAX_VALUE);
        int from = 0;
        int end;
        int widest = 0;

        lines.removeAllElements();
        while ((end = wrapper.nextLine()) != -1) {
            String line = text.substring(from, end).trim();
            lines.addElement(line);
            widest = Math.max(widest, font.stringWidth(line));
            from = end;
        }
        baseWidth = widest;
        baseHeight = lines.size() * font.getHeight();
    }

    private Font getFont() {
        return (style != null) ? style.createFont() : Font.getDefaultFont();
    }

    public void paintBackground(Graphics g) {
        super.paintBackground(g);

        Font font = getFont();
        int lineHeight = font.getHeight();
        int x = left;
        int y = top;
        int anchor = Graphics.LEFT;

        switch (getAlignHorizontal()) {
            case 1:
                x += contentWidth / 2;
                anchor = Graphics.HCENTER;
                break;
            case 2:
                x += contentWidth;
                anchor = Graphics.RIGHT;
                break;
        }
        switch (getAlignVertical()) {
            case 1:
                y += (contentHeight - lines.size() * lineHeight) / 2;
                break;
            case 3:
                y += contentHeight - lines.size() * lineHeight;
                break;
        }

        g.setFont(font);
        g.setColor(style.color);
        for (int i = 0; i < lines.size(); i++) {
            g.drawString((String) lines.elementAt(i), x, y + i * lineHeight, Graphics.TOP | anchor);
        }
    }
}
