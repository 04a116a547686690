package app.layout;

import com.elravan.mjx.core.CoreException;

import java.util.Calendar;
import java.util.Date;
import java.util.Vector;

/**
 * Very simple date parser/formatter supporting the following fields:
 * <ol>
 * <li><i>y</i>: Denotes year.</li>
 * <li><i>M</i>: Denotes month by a number (1-12).</li>
 * <li><i>d</i>: Denotes day (1-31).</li>
 * <li><i>H</i>: Denotes hour (0-23).</li>
 * <li><i>m</i>: Denotes minute (0-59).</li>
 * <li><i>s</i>: Denotes second (0-59).</li>
 * </ol>
 * Following any of the date fields, one or more occurrences of the corresponding
 * field character indicate the maximum number of digits to use for the value.
 * Thus <code>mm-dd</code> is a valid pattern, as well as:
 * <ul>
 * <li><code>mm.dd.yy</code> </li>
 * <li><code>HH-mm-ss</code> </li>
 * <li><code>H:m:s</code> </li>
 * <li>... etc. </li>
 * </ul>
 * Any separators (dashes in the example above) are treated as literals.
 *
 */
public final class DateFormatter {

    /**
     * Shared by of() for null or the default pattern. format and parse only read components.
     */
    private static DateFormatter DEFAULT =
            new DateFormatter("MM/dd/yyyy HH:mm:ss");

    private FormatComponent[] components = null;

    public static DateFormatter of(String dateFormat) {
        DateFormatter df = null;

        if (dateFormat == null || dateFormat.equals("MM/dd/yyyy HH:mm:ss")) {
            df = DEFAULT;
        } else {
            df = new DateFormatter(dateFormat);
        }

        return df;
    }

    private DateFormatter(String format) {
        // A null pattern compiles to the default pattern.
        components = compile(format == null ? "MM/dd/yyyy HH:mm:ss" : format);
    }

    /**
     * Formats the given Calendar into a string. The formatted string will be
     * truncated if the format has fewer digits than needed to represent the
     * field.
     *
     * @param cal The date to format
     *
     * @return The formatted date string.
     */
    public final String format(Calendar cal) {
        StringBuffer buf = new StringBuffer();
        FormatComponent component;

        for (int i = 0; i < components.length; ++i) {
            component = components[i];

            // Type 100 marks a literal run; field types are Calendar constants, all well below
            // 100.
            if (component.type == 100) {
                appendLiteral(buf, component);
            } else {
                appendField(cal, buf, component);
            }
        }

        return buf.toString();
    }

    /**
     * Starts from Date(0) in the default time zone, so fields missing from the text keep their
     * epoch values. Parsing stops when the text runs out, even if pattern components remain.
     */
    public final Calendar parse(String text) {
        Calendar cal = Calendar.getInstance();
        cal.setTime(new Date(0));

        int pos = 0;
        int compOffset = 0;

        FormatComponent component;
        while (pos < text.length()) {
            // Text left over after the last component fails as a wrong separator does.
            if (compOffset == components.length) {
                throw new CoreException("Unexpected character while parsing date");
            }
            component = components[compOffset++];

            if (component.type == 100) {
                pos = skipLiteral(text, pos, component);
            } else {
                pos = parseField(cal, text, pos, component);
            }
        }

        return cal;
    }

    private static void appendField(Calendar cal, StringBuffer buf,
            FormatComponent component) {
        int value;

        switch (component.type) {
            case Calendar.YEAR: {
                value = cal.get(component.type);

                // Truncate the year
                if (component.count == 2) {
                    // With a two-letter year, 2024 becomes 124, and the truncation below keeps
                    // "24".
                    value -= 1900;
                }
                break;
            }
            case Calendar.MONTH:
                // Calendar months are 0-based; the output shows 1-12.
                value = cal.get(component.type) + 1;
                break;

            default:
                value = cal.get(component.type);
        }

        String sval = Integer.toString(value);

        // Shorter values are zero-padded to count, e.g. 7 with "MM" gives "07". Longer ones keep
        // their last count digits.
        if (sval.length() < component.count) {
            int zeroes = component.count - sval.length();
            for (int i = 0; i < zeroes; ++i) {
                buf.append("0");
            }

            buf.append(sval);
        } else if (sval.length() > component.count) {
            // Field truncated
            buf.append(sval.substring(sval.length() - component.count));
            return;
        } else {
            buf.append(sval);
        }
    }

    private static void appendLiteral(StringBuffer buf,
            FormatComponent component) {
        for (int i = 0; i < component.count; ++i) {
            buf.append(component.symbol);
        }
    }

    private static int skipLiteral(String text, int pos,
            FormatComponent component) {
        // Each character of a literal run must match exactly, or parsing fails with CoreException.
        for (int i = 0; i < component.count; ++i) {
            if (text.charAt(pos++) != component.symbol) {
                throw new CoreException("Unexpected separator character while parsing date");
            }
        }

        return pos;
    }

    /**
     * Any character other than y, M, d, H, m or s becomes literal type 100.
     */
    private static int typeOf(final char c) {
        int type;

        switch(c) {
        case 'y': type = Calendar.YEAR; break;
        case 'M': type = Calendar.MONTH; break;
        case 'd': type = Calendar.DAY_OF_MONTH; break;
        case 'H': type = Calendar.HOUR_OF_DAY; break;
        case 'm': type = Calendar.MINUTE; break;
        case 's': type = Calendar.SECOND; break;
        default: type = 100; // literal separator
        }

        return type;
    }

    private static int parseField(Calendar cal, String text, int pos,
            FormatComponent component) {
        // Copy until we hit a non-digit or we meet the field length
        char c;
        int start = pos;

        // Reads up to count digits and stops early at a non-digit. With "dd" and text "7/", only
        // "7" is read and pos stops on the slash.
        for (int i = 0; i < component.count && pos < text.length(); ++i) {
            c = text.charAt(pos++);

            if (Character.isDigit(c) == false) {
                --pos;
                break;
            }
        }

        String sub = text.substring(start, pos);
        // No digits at this position gives an empty string, and Integer.parseInt throws
        // NumberFormatException.
        int value = Integer.parseInt(sub);

        switch (component.type) {
            case Calendar.MONTH:
                // The text holds months 1-12; Calendar wants 0-11.
                cal.set(component.type, value - 1);
                break;
            case Calendar.YEAR:
                // A two-letter year holds the last two digits that format wrote: 69-99 are read
                // as 1969-1999, 00-68 as 2000-2068.
                cal.set(component.type, component.count == 2 ? value + (value < 69 ? 2000 : 1900) : value);
                break;
            default:
                cal.set(component.type, value);
        }

        return pos;
    }

    /**
     * Consecutive letters of one field merge into one component with a count. Literal runs merge
     * only while the character repeats. "MM/dd/yyyy HH:mm:ss" compiles to 11 components, e.g.
     * MM(2), '/'(1), yyyy(4). An empty pattern gives none.
     */
    private FormatComponent[] compile(String format) {
        Vector v = new Vector();
        FormatComponent current = null;

        char ch;
        int type;

        for (int i = 0; i < format.length(); ++i) {
            type = typeOf(ch = format.charAt(i));

            if (current == null) {
                current = new FormatComponent(type, ch);
            } else if (current.type == type) {
                if (type == 100 && current.symbol != ch) {
                    // Push current item into the vector, start a new one
                    v.addElement(current);
                    current = new FormatComponent(100, ch);
                } else {
                    ++current.count;
                }
            } else {
                v.addElement(current);
                current = new FormatComponent(type, ch);
            }
        }

        if (current != null) {
            v.addElement(current);
        }

        FormatComponent[] compArray = new FormatComponent[v.size()];
        v.copyInto(compArray);
        return  compArray;
    }

    private final class FormatComponent {

        public int type;
        public int count;
        public char symbol;

        public FormatComponent(int type, char symbol) {
            this.type = type;
            this.symbol = symbol;
            this.count = 1;
        }

        public final String toString() {
            StringBuffer sb = new StringBuffer("FormatComponent(");
            sb.append("type = ").append(this.type).append(", ");
            sb.append("char = ").append(this.symbol).append(", ");
            sb.append("count = ").append(this.count);
            sb.append(")");

            return sb.toString();
        }

    }

}
