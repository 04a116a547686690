package app.layout;

import javax.microedition.lcdui.Font;

public final class TextWrapper {

    public Font font;
    public int offset;
    public int width;
    public String text;

    public TextWrapper(Font font, String text, int width) {
        this.font = font;
        this.text = text;
        this.width = width;
    }

    /**
     * Determines the next word-wrapped line using a naive approach. It breaks
     * on whitespace or line breaks when the line would exceed the width.
     *
     * @return The offset past the end of the next wrapped line, or -1 if no
     *         text is left
     */
    public final int nextLine() {
        // Null text counts as empty, so nextLine returns -1 at once.
        int length = (text == null) ? 0 : text.length();

        final int start;

        if (offset >= length) {
            // No text left
            return -1;
        }

        int advance = offset;
        start = offset;

        while (true) {
            // Characters up to 0x20, including tab and newline, end a word.
            if (advance < length && text.charAt(advance) > 0x20) {
                // Anything greater than a space character
                advance = advance + 1;
                continue;
            }

            int nwidth = font.stringWidth(text.substring(start, advance));

            // No whole word fits on this line yet, so the word is shortened one character at a
            // time until it fits.
            if (offset == start && nwidth > width) {
                // The word is wider than the line; cut it where it fits
                while (font.stringWidth(text.substring(start, --advance)) > width) {
                }

                // The cut is the line's end: no whitespace to skip, and at least one character.
                offset = advance > start ? advance : start + 1;
                return offset;
            }

            // offset moves only when the text so far fits, so it marks the end of the last word
            // that fit.
            if (nwidth <= width) {
                // This is true if the element width fits the available width
                offset = advance;
            }

            if (nwidth > width) {
                break;
            } else if (advance >= length) {
                break;
            }

            // A newline ends the line even when more words would fit. Other whitespace is stepped
            // over and the next word is tried.
            if (text.charAt(advance) != '\n') {
                advance = advance + 1;
                continue;
            } else {
                break;
            }
        }

        if (offset >= length) {
            return offset;
        } else {
            // Ignore the whitespace we ended on
            return ++offset;
        }
    }
}
