/*
 * Holds one element's style as plain int and String fields and turns property strings into them.
 * set() takes a property name and value, switches on the name's hashCode(), and hands the value to
 * an apply or parse helper. Those helpers split comma-separated shorthands and map keywords to
 * MIDP Font and Graphics constants or to small literal codes. get(), getProperty() and
 * setProperty() read and write the raw ints through the same hash codes. Unset fields hold -1 or
 * -2, which mergeFrom() uses to layer one style onto another, and createFont() turns the font
 * fields into a Font with fallbacks.
 */
package app.layout;

import com.elravan.mjx.component.Bindable;
import com.elravan.mjx.component.Prototypeable;
import com.elravan.mjx.core.CoreException;
import com.elravan.mjx.core.Frame;
import com.elravan.mjx.core.types.JSFunction;
import com.elravan.mjx.core.types.JSNumber;
import com.elravan.mjx.util.StringTokenizer;
import com.elravan.mjx.util.StyleUtil;
import com.elravan.mjx.util.TypeUtil;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * Contains style properties for an element.  Is a Bindable so styles can be set via 
 * bound JS instructions.
 */
public final class CssStyle implements Bindable, Prototypeable
{
    /**
     * setDefaults() starts color, opacity and the four font fields at -2 and the other fields at
     * -1. mergeFrom() treats -1 as unset and lets an incoming -2 fill only a -1, so any value of 0
     * or more counts as explicitly set.
     */
    public int color;
    /**
     * set() scales a percent value by 255/100, so 100% gives 255; a value in any other unit is
     * ignored.
     */
    public int opacity;
    public int backgroundColor;
    public String backgroundImage;
    public int backgroundImageHash = -1; // -1 until a background image is set
    /**
     * setDefaults() sets this false. mergeFrom() reads the incoming style's flag to decide whether
     * that style's backgroundImage, possibly null, may replace this one.
     */
    public boolean backgroundImageCleared;
    /**
     * Holds parseRepeat() results: 0 none, 1 horizontal, 2 vertical, 3 both, and -1 while unset.
     */
    public int backgroundRepeat;
    /**
     * Bitwise OR of a horizontal and a vertical Graphics anchor from parseAlignment(), e.g.
     * "left,top" gives Graphics.LEFT | Graphics.TOP.
     */
    public int backgroundPosition;
    /**
     * fontSize, fontStyle, fontWeight and fontFamily hold the parse helpers' Font constants, -1
     * when a keyword was not recognised, and -2 until set; createFont() treats any negative value
     * as its fallback.
     */
    public int fontSize;
    public int fontStyle;
    public int fontWeight;
    public int fontFamily;
    /**
     * Each margin, padding and border width is a number plus the unit StyleUtil.getUnit() reported
     * for it. The apply helpers and mergeFrom() write the pair together, but setProperty() changes
     * only the number.
     */
    public int marginTop, marginTopUnit;
    public int marginBottom, marginBottomUnit;
    public int marginRight, marginRightUnit;
    public int marginLeft, marginLeftUnit;
    public int paddingTop, paddingTopUnit;
    public int paddingBottom, paddingBottomUnit;
    public int paddingLeft, paddingLeftUnit;
    public int paddingRight, paddingRightUnit;
    /**
     * 1 for "relative", 0 for "managed", -1 while unset; set() throws for any other keyword.
     */
    public int position;
    /**
     * 0 for none or an unknown keyword, 1 solid, 2 rounded, as parseBorderStyle() returns them.
     */
    public int borderStyle;
    /**
     * Border width units start as StyleUtil.UNIT_PIXEL instead of -1, so a width written through
     * setProperty() without a unit keeps the pixel unit.
     */
    public int borderTopWidth, borderTopWidthUnit;
    public int borderTopColor;
    public int borderBottomWidth, borderBottomWidthUnit;
    public int borderBottomColor;
    public int borderLeftWidth, borderLeftWidthUnit;
    public int borderLeftColor;
    public int borderRightWidth, borderRightWidthUnit;
    public int borderRightColor;
    /**
     * arcWidth has no unit field, so applyArc() keeps only its number; arcHeight carries a unit
     * like the box sides.
     */
    public int arcWidth;
    public int arcHeight, arcHeightUnit;
    /**
     * Paired with widthIsPercent and heightIsPercent; mergeFrom() copies each flag together with
     * its number.
     */
    public int width;
    public int height;
    public boolean widthIsPercent;
    public boolean heightIsPercent;
    /**
     * Set from the "x" and "y" names through TypeUtil.toInt() with no unit; -1 while unset.
     */
    public int posX;
    public int posY;
    /**
     * 1 horizontal, 2 vertical, -1 unset, as applyOrientation() writes them.
     */
    public int boxOrientation;
    /**
     * Codes from applyTextAlign(): 1 center, 2 right, 4 left, 0 for any other keyword, -1 unset;
     * these are literal numbers written in that method.
     */
    public int textAlign;
    /**
     * Codes from applyVerticalAlign(): 1 center, 3 bottom, 5 top, 0 for any other keyword, -1
     * unset.
     */
    public int verticalAlign;

    /**
     * Every field starts at the same sentinel that reset() restores, except backgroundImageHash,
     * which gets -1 from its declaration.
     */
    public CssStyle()
    {
        setDefaults();
    }

    /** Re-initialize the style. */
    public final void reset()
    {
        // Returns the fields to the constructor's sentinels. backgroundImageHash is not part of
        // setDefaults(), so it keeps its last value.
        setDefaults();
    }

    /**
     * Set the styles to their default values.
     */
    private void setDefaults()
    {
        // A -2 here marks a value that mergeFrom() may pass into an unset (-1) field of another
        // style, while a -1 field never overrides anything.
        color = -2;
        opacity = -2;
        backgroundColor = -1;
        backgroundImage = null;
        backgroundImageCleared = false;
        backgroundRepeat = -1;
        backgroundPosition = -1;
        fontSize = -2;
        fontStyle = -2;
        fontWeight = -2;
        fontFamily = -2;
        marginTop = -1;
        marginTopUnit = -1;
        marginBottom = -1;
        marginBottomUnit = -1;
        marginRight = -1;
        marginRightUnit = -1;
        marginLeft = -1;
        marginLeftUnit = -1;
        paddingTop = -1;
        paddingTopUnit = -1;
        paddingBottom = -1;
        paddingBottomUnit = -1;
        paddingLeft = -1;
        paddingLeftUnit = -1;
        paddingRight = -1;
        paddingRightUnit = -1;
        position = -1;
        borderStyle = -1;
        borderTopWidth = -1;
        // Border and arc units start as pixels, while margin and padding units start at -1.
        borderTopWidthUnit = StyleUtil.UNIT_PIXEL;
        borderTopColor = -1;
        borderBottomWidth = -1;
        borderBottomWidthUnit = StyleUtil.UNIT_PIXEL;
        borderBottomColor = -1;
        borderLeftWidth = -1;
        borderLeftWidthUnit = StyleUtil.UNIT_PIXEL;
        borderLeftColor = -1;
        borderRightWidth = -1;
        borderRightWidthUnit = StyleUtil.UNIT_PIXEL;
        borderRightColor = -1;
        arcWidth = -1;
        arcHeight = -1;
        arcHeightUnit = StyleUtil.UNIT_PIXEL;
        width = -1;
        height = -1;
        widthIsPercent = false;
        heightIsPercent = false;
        posX = -1;
        posY = -1;
        boxOrientation = -1;
        textAlign = -1;
        verticalAlign = -1;
    }

    /**
     * Only commas separate parts. A value with no comma goes whole and untrimmed into slot 0 and
     * counts as 1. Parts beyond parts.length are dropped, so the count never exceeds the
     * array size. A caller checking for an exact count therefore also accepts a longer list cut to
     * that size.
     */
    private static int splitValues(String value, String[] parts)
    {
        // Split a comma-separated value into its parts and return how many there are
        int count = 0;

        // Only a comma starts tokenizing, so a space-separated value such as "a b" counts as one
        // part.
        if (value.indexOf(",") != -1)
        {
            StringTokenizer tok = new StringTokenizer(value, ",");
            // Stops at parts.length: a five-part value put into a four-slot array yields 4 and the
            // fifth part is dropped.
            while (tok.hasMoreTokens() && count < parts.length)
            {
                // Tokens are trimmed, so "1, 2" yields "1" and "2".
                parts[count] = tok.nextToken().trim();
                count++;
            }
        }
        else
        {
            parts[0] = value;
            count++;
        }
        return count;
    }

    /**
     * Determine the repeat flag from a background-repeat value.
     */
    private static int parseRepeat(String value)
    {
        int i = 0; // 0 -> none, 1 -> "h", 2 -> "v", 3 -> "h & v"

        if (value.equals("repeat"))
        {
            // 3 combines the horizontal flag 1 and the vertical flag 2.
            i = 3;
        }
        else if (value.equals("repeat-x"))
        {
            i = 1;
        }
        else if (value.equals("repeat-y"))
        {
            i = 2;
        }
        // endif
        return i;
    }

    /**
     * Maps a position keyword to a Graphics anchor bit. An unknown keyword gives 0, so ORing it
     * with the other axis leaves that axis intact. isHorizontal matters only for "center", and
     * nothing stops "top" from appearing in the horizontal slot.
     */
    private static int parseAlignment(String value, boolean isHorizontal)
    {
        int i = 0;

        if (value.equals("top"))
        {
            i = Graphics.TOP;
        }
        else if (value.equals("bottom"))
        {
            i = Graphics.BOTTOM;
        }
        else if (value.equals("left"))
        {
            i = Graphics.LEFT;
        }
        else if (value.equals("right"))
        {
            i = Graphics.RIGHT;
        }
        else if (value.equals("center"))
        {
            // For "center,center" the two calls give HCENTER and VCENTER, and ORed together they
            // make HCENTER | VCENTER.
            i = isHorizontal ? Graphics.HCENTER : Graphics.VCENTER;
        }
        // endif
        return i;
    }

    /**
     * Determine the Font size constant from a font-size string
     * 
     * @param value The css property value
     * @return the appropriate font-size constant
     */
    private static int parseFontSize(String value)
    {
        // An unknown size returns -1 with no log entry, unlike the style, weight and family
        // parsers; createFont() then falls back to SIZE_MEDIUM.
        int size = -1;

        if (value.equals("small"))
        {
            size = Font.SIZE_SMALL;
        }
        else if (value.equals("medium"))
        {
            size = Font.SIZE_MEDIUM;
        }
        else if (value.equals("large"))
        {
            size = Font.SIZE_LARGE;
        }
        // endif
        return size;
    }

    /**
     * Determine the font style constant from a font-style string
     * 
     * @param value The css property value
     * @return the appropriate font-style constant
     */
    private static int parseFontStyle(String value)
    {
        int style = -1;
        if (value.equals("normal"))
        {
            style = Font.STYLE_PLAIN;
        }
        else if (value.equals("italic"))
        {
            style = Font.STYLE_ITALIC;
        }
        else if (value.equals("outlined"))
        {
            // outlined and shadowed map to the literal numbers 2 and 3 rather than to named Font
            // constants. createFont() passes them to Font.getFont() as style bits, and if
            // getFont() rejects them the default font is used.
            style = 2;
        }
        else if (value.equals("shadowed"))
        {
            style = 3;
        }
        else
        {
            // An unknown keyword is logged and stored as -1, which createFont() treats like an
            // unset style.
            DebugLog.logError("Unknown font-style: " + value);
        }
        return style;
    }

    /**
     * Determine the font weight constant from a font-weight string
     * 
     * @param value The css property value
     * @return the appropriate font-weight constant
     */
    private static int parseFontWeight(String value)
    {
        int weight = -1;

        if (value.equals("normal"))
        {
            // Font.STYLE_PLAIN is 0, so a normal weight adds no bits in createFont(), which ORs in
            // only weights above 0.
            weight = Font.STYLE_PLAIN;
        }
        else if (value.equals("bold"))
        {
            weight = Font.STYLE_BOLD;
        }
        else
        {
            DebugLog.logError("Unknown font-weight: " + value);
        }
        // endif
        return weight;
    }

    /**
     * Determine the Font face constant from a font-family string
     * 
     * @param value The css property value
     * @return the appropriate font-family constant
     */
    private static int parseFontFamily(String value)
    {
        // An unknown family logs an error and yields -1, and createFont() then uses FACE_SYSTEM.
        int f = -1;
        if (value.equals("system"))
        {
            f = Font.FACE_SYSTEM;
        }
        else if (value.equals("proportional"))
        {
            f = Font.FACE_PROPORTIONAL;
        }
        else if (value.equals("monospaced"))
        {
            f = Font.FACE_MONOSPACE;
        }
        else
        {
            DebugLog.logError("Unknown font-family: " + value);
        }
        // endif
        return f;
    }

    /**
     * Returns 1 for solid, 2 for rounded and 0 for anything else, with no log entry, so an
     * unrecognised keyword clears the border style instead of leaving it unchanged.
     */
    private static int parseBorderStyle(String value)
    {
        int style = 0;

        if (value.equals("solid"))
        {
            style = 1;
        }
        else if (value.equals("rounded"))
        {
            style = 2;
        }
        // endif
        return style;
    }

    /**
     * Read from script: the background-image code returns the String itself, possibly null, and
     * every other name goes to getProperty() and comes back wrapped in a JSNumber. An unknown name
     * reaches getProperty()'s CoreException.
     */
    public final Object get(String property)
    {
        int value;
        switch(property.hashCode())
        {
            // This is the code that applyBackground() labels background-image; it is the only
            // non-numeric property and has no case in getProperty().
            case 1292595405:
                return this.backgroundImage;
            default:
                value = getProperty(property.hashCode());
        }
        return new JSNumber(value);
    }

    /**
     * Looks up a raw int by the hash code of a property name, using the same codes that set() and
     * the apply helpers switch on. Shorthand names and unit fields have no case here, so asking
     * for them throws.
     */
    public final int getProperty(int property)
    {
        switch(property)
        {
            case 120:
                return this.posX;
            case 121:
                return this.posY;
            case -1501175880:
                return this.marginRight;
            case 94842723:
                return this.color;
            case 1287124693:
                return this.backgroundColor;
            case 1308839438:
                return this.arcWidth;
            case 1327123569:
                return this.arcHeight;
            case 202355100:
                return this.marginBottom;
            case -1224632419:
                return this.textAlign;
            case -1044792121:
                return this.paddingTop;
            case -289173127:
                return this.paddingBottom;
            case 90130308:
                return this.marginTop;
            case -1109722326:
                return this.boxOrientation;
            case -823824305:
                return this.verticalAlign;
            case 1970934485:
                return this.paddingLeft;
            case 975087886:
                return this.paddingRight;
            case 713848971:
                return this.marginLeft;
            case 1666471017:
                return this.backgroundRepeat;     
            case -734428249:
                return this.fontWeight;
            case -1452542531:
                return this.borderTopWidth;
            case -1308858324:
                return this.borderBottomColor;
            case -1290574193:
                return this.borderBottomWidth;
            case -242276144:
                return this.borderLeftColor;     
            case -1267206133:   
                return opacity;
            case -223992013:
                return this.borderLeftWidth;
            case 737768677:
                return this.borderStyle;
            case 365601008:
                return this.fontSize;
            case -1971292586:
                return this.borderRightWidth;
            case -1224696685:
                return this.fontFamily;
            case -1470826662:
                return borderTopColor;
            case -1989576717:
                return borderRightColor;
            case 640435319:
                return this.backgroundPosition;
            case 113126854:
                return this.width;
            case -1221029593:
                return this.height;
            case -1550943582:
                return this.fontStyle;
            case 747804969:
                return this.position;
        }
        // Reached for any code without a case, including the code of a name that is not listed.
        throw new CoreException("Unknown style property " + property);
    }

    /**
     * Writes a raw int with no parsing, so units and the percent flags stay as they were. For
     * example, writing 50 to width after a percent width was set leaves widthIsPercent true.
     */
    public final void setProperty(int property, int value)
    {
        switch(property)
        {
            case 120:
                this.posX = value;
                break;
            case 121:
                this.posY = value;
                break;
            case -1501175880:
                this.marginRight = value;
                break;
            case 94842723:
                this.color = value;
                break;
            case 1287124693:
                backgroundColor = value;
                break;
            case 1308839438:
                arcWidth = value;
                break;
            case 1327123569:
                arcHeight = value;
                break;
            case 202355100:
                marginBottom = value;
                break;
            case -1224632419:
                this.textAlign = value;
                break;
            case -1044792121:
                this.paddingTop = value;
                break;
            case -289173127:
                this.paddingBottom = value;
                break;
            case 90130308:
                marginTop = value;
                break;
            case -1109722326:
                boxOrientation = value;
                break;
            case -823824305:
                this.verticalAlign = value;
                break;
            case 1970934485:
                this.paddingLeft = value;
                break;
            case 975087886:
                this.paddingRight = value;
                break;
            case 713848971:
                marginLeft = value;
                break;
            case 1666471017:
                backgroundRepeat = value;
                break;
            case -734428249:
                this.fontWeight = value;
                break;
            case -1452542531:
                this.borderTopWidth = value;
                break;
            case -1308858324:
                this.borderBottomColor = value;
                break;
            case -1290574193:
                this.borderBottomWidth = value;
                break;
            case -242276144:
                this.borderLeftColor = value;
                break;
            case -1267206133:
                opacity = value;
                break;
            case -223992013:
                borderLeftWidth = value;
                break;
            case 737768677:
                this.borderStyle = value;
                break;
            case 365601008:
                this.fontSize = value;
                break;
            case -1971292586:
                this.borderRightWidth = value;     
                break;
            case -1224696685:
                this.fontFamily = value;
                break;
            case -1470826662:
                this.borderTopColor = value;
                break;
            case -1989576717:
                this.borderRightColor = value;
                break;
            case 640435319:
                this.backgroundPosition = value;
                break;
            case 113126854:
                this.width = value;
                break;
            case 747804969:
                this.position = value;
                break;
            case -1221029593:
                height = value;
                break;
            case -1550943582:
                this.fontStyle = value;
                break;
            // An unknown code throws here, while set() only logs a warning.
            default:
                throw new CoreException("Unknown style property " + property);
        }
    }

    /**
     * Handles the background properties. Colors go through StyleUtil.getValue(), and keywords go
     * through parseRepeat() and parseAlignment().
     */
    private void applyBackground(int property, String value)
    {
        String[] v;
        switch(property)
        {
            case 1287124693: // background-color
                backgroundColor = StyleUtil.getValue(value);
                break;
            case 640435319: // background-position
                v = new String[2];
                // Needs two comma-separated parts. A plain "left top" counts as one part and
                // throws, while "left,top,x" is cut to two and accepted.
                if (splitValues(value, v) != 2)
                {
                    throw new CoreException("Invalid CSS property.  Expecting " + " background-position: <position>");
                }
                // The first part is parsed as the horizontal axis and the second is ORed in as the
                // vertical one, e.g. "right,bottom" gives Graphics.RIGHT | Graphics.BOTTOM.
                backgroundPosition = parseAlignment(v[0], true);
                backgroundPosition |= parseAlignment(v[1], false);
                break;
            case -1332194002: // background
                v = new String[5];
                // Needs five comma-separated parts in the order color, image, repeat, horizontal
                // position, vertical position; fewer parts throw before any field changes.
                if (splitValues(value, v) != 5)
                {
                    throw new CoreException("Invalid CSS property.  Expecting " + " background: <color> <image> <repeat> <position>");
                }
                backgroundColor = StyleUtil.getValue(v[0]);
                // The image part is stored verbatim, and its hashCode() is cached in
                // backgroundImageHash at the same time.
                backgroundImage = v[1];
                if (backgroundImage != null)
                {
                    backgroundImageHash = backgroundImage.hashCode();
                }
                backgroundRepeat = parseRepeat(v[2]);
                backgroundPosition = parseAlignment(v[3], true);
                backgroundPosition |= parseAlignment(v[4], false);
                break;
            case 1292595405: // background-image
                backgroundImage = value;
                if (backgroundImage != null)
                {
                    backgroundImageHash = backgroundImage.hashCode();
                }
                break;
            case 1666471017: // background-repeat
                backgroundRepeat = parseRepeat(value);
                break;
            default:
                throw new CoreException("Unknown style " + property);
        }
    }

    /**
     * Each longhand side parses one number and its unit. The margin shorthand spreads one to four
     * comma-separated parts over the sides.
     */
    private void applyMargin(int property, String value)
    {
        String[] v;
        switch(property)
        {
            case 90130308: // margin-top
                marginTop = StyleUtil.getValue(value);
                marginTopUnit = StyleUtil.getUnit(value);
                break;
            case -1501175880: // margin-right
                marginRight = StyleUtil.getValue(value);
                marginRightUnit = StyleUtil.getUnit(value);
                break;
            case 202355100: // margin-bottom
                marginBottom = StyleUtil.getValue(value);
                marginBottomUnit = StyleUtil.getUnit(value);
                break;
            case 713848971: // margin-left
                marginLeft = StyleUtil.getValue(value);
                marginLeftUnit = StyleUtil.getUnit(value);
                break;
            case -806339567: // margin
                v = new String[4];
                // A count outside 1..4 matches no case and leaves every margin unchanged; v has
                // four slots, so a fifth part never arrives.
                switch (splitValues(value, v))
                {
                    case 1:
                        // One value -> top, right, bottom, left
                    {
                        marginTop = StyleUtil.getValue(v[0]);
                        marginTopUnit = StyleUtil.getUnit(v[0]);
                        // With one part such as "5", the top number and unit are copied to the
                        // other three sides.
                        marginLeft = marginTop;
                        marginLeftUnit = marginTopUnit;
                        marginBottom = marginTop;
                        marginBottomUnit = marginTopUnit;
                        marginRight = marginTop;
                        marginRightUnit = marginTopUnit;
                    }
                    break;
                    case 2:
                        // Two values -> top/bottom right/left
                    {
                        marginTop = StyleUtil.getValue(v[0]);
                        marginTopUnit = StyleUtil.getUnit(v[0]);
                        marginBottom = marginTop;
                        marginBottomUnit = marginTopUnit;
                        marginLeft = StyleUtil.getValue(v[1]);
                        marginLeftUnit = StyleUtil.getUnit(v[1]);
                        marginRight = marginLeft;
                        marginRightUnit = marginLeftUnit;
                    }
                    break;
                    // With "1,2,3", top takes 1, left and right share 2, and bottom takes 3, each
                    // as StyleUtil.getValue() parses it.
                    case 3:
                        // Three values -> top right/left bottom
                    {
                        marginTop = StyleUtil.getValue(v[0]);
                        marginTopUnit = StyleUtil.getUnit(v[0]);
                        marginLeft = StyleUtil.getValue(v[1]);
                        marginLeftUnit = StyleUtil.getUnit(v[1]);
                        marginRight = marginLeft;
                        marginRightUnit = marginLeftUnit;
                        marginBottom = StyleUtil.getValue(v[2]);
                        marginBottomUnit = StyleUtil.getUnit(v[2]);
                    }
                    break;
                    case 4:
                        // Four values -> top, left, bottom, right
                    {
                        marginTop = StyleUtil.getValue(v[0]);
                        marginTopUnit = StyleUtil.getUnit(v[0]);
                        marginLeft = StyleUtil.getValue(v[1]);
                        marginLeftUnit = StyleUtil.getUnit(v[1]);
                        marginBottom = StyleUtil.getValue(v[2]);
                        marginBottomUnit = StyleUtil.getUnit(v[2]);
                        marginRight = StyleUtil.getValue(v[3]);
                        marginRightUnit = StyleUtil.getUnit(v[3]);
                    }
                    break;
                } // endswitch
                break;
            default:
                throw new CoreException("Unknown style " + property);
        }
    }

    /**
     * Handles the padding fields the way applyMargin() handles the margins, with the same one- to
     * four-part shorthand.
     */
    private void applyPadding(int property, String value)
    {
        String[] v;
        switch(property)
        {
            case -1044792121: // padding-top
                paddingTop = StyleUtil.getValue(value);
                paddingTopUnit = StyleUtil.getUnit(value);
                break;
            case 975087886: // padding-right
                paddingRight = StyleUtil.getValue(value);
                paddingRightUnit = StyleUtil.getUnit(value);
                break;
            case -289173127: // padding-bottom
                paddingBottom = StyleUtil.getValue(value);
                paddingBottomUnit = StyleUtil.getUnit(value);
                break;
            case 1970934485: // padding-left
                paddingLeft = StyleUtil.getValue(value);
                paddingLeftUnit = StyleUtil.getUnit(value);
                break;
            case -1081309778: // padding
                v = new String[4];
                switch (splitValues(value, v))
                {
                    case 1:
                        // One value -> top, right, bottom, left
                    {
                        paddingTop = StyleUtil.getValue(v[0]);
                        paddingTopUnit = StyleUtil.getUnit(v[0]);
                        paddingLeft = paddingTop;
                        paddingLeftUnit = paddingTopUnit;
                        paddingBottom = paddingTop;
                        paddingBottomUnit = paddingTopUnit;
                        paddingRight = paddingTop;
                        paddingRightUnit = paddingTopUnit;
                    }
                    break;
                    case 2:
                        // Two values -> top/bottom right/left
                    {
                        // With "4,8", top and bottom take 4 and left and right take 8, each
                        // keeping its own unit.
                        paddingTop = StyleUtil.getValue(v[0]);
                        paddingTopUnit = StyleUtil.getUnit(v[0]);
                        paddingBottom = paddingTop;
                        paddingBottomUnit = paddingTopUnit;
                        paddingLeft = StyleUtil.getValue(v[1]);
                        paddingLeftUnit = StyleUtil.getUnit(v[1]);
                        paddingRight = paddingLeft;
                        paddingRightUnit = paddingLeftUnit;
                    }
                    break;
                    case 3:
                        // Three values -> top right/left bottom
                    {
                        paddingTop = StyleUtil.getValue(v[0]);
                        paddingTopUnit = StyleUtil.getUnit(v[0]);
                        paddingLeft = StyleUtil.getValue(v[1]);
                        paddingLeftUnit = StyleUtil.getUnit(v[1]);
                        paddingRight = paddingLeft;
                        paddingRightUnit = paddingLeftUnit;
                        paddingBottom = StyleUtil.getValue(v[2]);
                        paddingBottomUnit = StyleUtil.getUnit(v[2]);
                    }
                    break;
                    case 4:
                        // Four values -> top, right, bottom, left
                    {
                        paddingTop = StyleUtil.getValue(v[0]);
                        paddingTopUnit = StyleUtil.getUnit(v[0]);
                        paddingRight = StyleUtil.getValue(v[1]);
                        paddingRightUnit = StyleUtil.getUnit(v[1]);
                        paddingBottom = StyleUtil.getValue(v[2]);
                        paddingBottomUnit = StyleUtil.getUnit(v[2]);
                        paddingLeft = StyleUtil.getValue(v[3]);
                        paddingLeftUnit = StyleUtil.getUnit(v[3]);
                    }
                    break;
                }
                break;
            default:
                throw new CoreException("Unknown style " + property);
        }
    }

    /**
     * Covers per-side colors and widths, the border-style keyword, and three shorthands. Colors
     * carry no unit; widths carry one.
     */
    private void applyBorder(int property, String value)
    {
        String[] v;
        int count;
        switch(property)
        {
            case -1470826662: // border-top-color
                borderTopColor = StyleUtil.getValue(value);
                break;
            case -1308858324: // border-bottom-color
                borderBottomColor = StyleUtil.getValue(value);
                break;
            case -242276144: // border-left-color
                borderLeftColor = StyleUtil.getValue(value);
                break;
            case -1989576717: // border-right-color
                borderRightColor = StyleUtil.getValue(value);
                break;
            case 737768677: // border-style
                // parseBorderStyle() turns an unknown keyword into 0 rather than throwing.
                borderStyle = parseBorderStyle(value);
                break;
            case 722830999: // border-color
                v = new String[4];
                // Spreads one to four parts over the sides like margin and padding do, but assigns
                // only numbers because colors have no unit.
                switch (splitValues(value, v))
                {
                    case 1:
                        // One value -> top  right,bottom,left
                    {
                        borderTopColor = StyleUtil.getValue(v[0]);
                        borderRightColor = borderTopColor;
                        borderBottomColor = borderTopColor;
                        borderLeftColor = borderTopColor;
                    }
                    break;
                    case 2:
                        // Two values -> top,bottom  right,left
                    {
                        borderTopColor = StyleUtil.getValue(v[0]);
                        borderBottomColor = borderTopColor;
                        borderRightColor = StyleUtil.getValue(v[1]);
                        borderLeftColor = borderRightColor;
                    }
                    break;
                    case 3:
                        // Three values -> top  right,left  bottom
                    {
                        borderTopColor = StyleUtil.getValue(v[0]);
                        borderRightColor = StyleUtil.getValue(v[1]);
                        borderLeftColor = borderRightColor;
                        borderBottomColor = StyleUtil.getValue(v[2]);
                    }
                    break;
                    case 4:
                        // Four values -> top  right  bottom  left
                    {
                        borderTopColor = StyleUtil.getValue(v[0]);
                        borderRightColor = StyleUtil.getValue(v[1]);
                        borderBottomColor = StyleUtil.getValue(v[2]);
                        borderLeftColor = StyleUtil.getValue(v[3]);
                    }
                    break;
                }
                break;
            case -1290574193: // border-bottom-width
                borderBottomWidth = StyleUtil.getValue(value);
                borderBottomWidthUnit = StyleUtil.getUnit(value);
                break;
            case -1971292586: // border-right-width
                borderRightWidth = StyleUtil.getValue(value);
                borderRightWidthUnit = StyleUtil.getUnit(value);
                break;
            case -223992013: // border-left-width
                borderLeftWidth = StyleUtil.getValue(value);
                borderLeftWidthUnit = StyleUtil.getUnit(value);
                break;
            case -1452542531: // border-top-width
                borderTopWidth = StyleUtil.getValue(value);
                borderTopWidthUnit = StyleUtil.getUnit(value);
                break;
            case 741115130: // border-width
                v = new String[4];
                // Widths spread over the sides like colors do, but each unit is copied with its
                // number.
                switch (splitValues(value, v))
                {
                    case 1:
                        // One value -> top  right,bottom,left
                    {
                        borderTopWidth = StyleUtil.getValue(v[0]);
                        borderTopWidthUnit = StyleUtil.getUnit(v[0]);
                        borderRightWidth = borderTopWidth;
                        borderRightWidthUnit = borderTopWidthUnit;
                        borderBottomWidth = borderTopWidth;
                        borderBottomWidthUnit = borderTopWidthUnit;
                        borderLeftWidth = borderTopWidth;
                        borderLeftWidthUnit = borderTopWidthUnit;
                    }
                    break;
                    case 2:
                        // Two values -> top,bottom  right,left
                    {
                        borderTopWidth = StyleUtil.getValue(v[0]);
                        borderTopWidthUnit = StyleUtil.getUnit(v[0]);
                        borderBottomWidth = borderTopWidth;
                        borderBottomWidthUnit = borderTopWidthUnit;
                        borderRightWidth = StyleUtil.getValue(v[1]);
                        borderRightWidthUnit = StyleUtil.getUnit(v[1]);
                        borderLeftWidth = borderRightWidth;
                        borderLeftWidthUnit = borderRightWidthUnit;
                    }
                    break;
                    case 3:
                        // Three values -> top  right,left  bottom
                    {
                        borderTopWidth = StyleUtil.getValue(v[0]);
                        borderTopWidthUnit = StyleUtil.getUnit(v[0]);
                        borderRightWidth = StyleUtil.getValue(v[1]);
                        borderRightWidthUnit = StyleUtil.getUnit(v[1]);
                        borderLeftWidth = borderRightWidth;
                        borderLeftWidthUnit = borderRightWidthUnit;
                        borderBottomWidth = StyleUtil.getValue(v[2]);
                        borderBottomWidthUnit = StyleUtil.getUnit(v[2]);
                    }
                    break;
                    case 4:
                        // Four values -> top  right  bottom  left
                    {
                        borderTopWidth = StyleUtil.getValue(v[0]);
                        borderTopWidthUnit = StyleUtil.getUnit(v[0]);
                        borderRightWidth = StyleUtil.getValue(v[1]);
                        borderRightWidthUnit = StyleUtil.getUnit(v[1]);
                        borderBottomWidth = StyleUtil.getValue(v[2]);
                        borderBottomWidthUnit = StyleUtil.getUnit(v[2]);
                        borderLeftWidth = StyleUtil.getValue(v[3]);
                        borderLeftWidthUnit = StyleUtil.getUnit(v[3]);
                    }
                    break;
                }
                break;
            case -1383304148: // border
                // The border shorthand is width, style, color, and each later part is optional:
                // "2,solid" sets all four widths and the style but leaves the colors unchanged.
                v = new String[3];
                // count falls below 1 only if the tokenizer yields no token from a value that
                // contains a comma, and then nothing changes.
                if ((count = splitValues(value, v)) < 1)
                {
                    break;
                }
                borderTopWidth = StyleUtil.getValue(v[0]);
                borderTopWidthUnit = StyleUtil.getUnit(v[0]);
                borderRightWidth = borderTopWidth;
                borderRightWidthUnit = borderTopWidthUnit;
                borderBottomWidth = borderTopWidth;
                borderBottomWidthUnit = borderTopWidthUnit;
                borderLeftWidth = borderTopWidth;
                borderLeftWidthUnit = borderTopWidthUnit;
                if (count < 2)
                {
                    break;
                }
                borderStyle = parseBorderStyle(v[1]);
                // Colors change only when a third part exists, and that color is then copied to
                // all four sides.
                if (count < 3)
                {
                    break;
                }
                borderTopColor = StyleUtil.getValue(v[2]);
                borderBottomColor = borderTopColor;
                borderRightColor = borderTopColor;
                borderLeftColor = borderTopColor;
                break;
            default:
                throw new CoreException("Unknown style " + property);
        }
    }

    /**
     * Called from set() for the width property. The number replaces the old width and the percent
     * flag is recomputed on every call.
     */
    private void applyWidth(String value)
    {
        width = StyleUtil.getValue(value);
        // UNIT_PERCENT is the same unit the opacity branch of set() checks. Any other unit is
        // discarded and only the number is kept.
        widthIsPercent = (StyleUtil.getUnit(value) == StyleUtil.UNIT_PERCENT);
    }

    /**
     * Works like applyWidth(), but for height and heightIsPercent.
     */
    private void applyHeight(String value)
    {
        height = StyleUtil.getValue(value);
        heightIsPercent = (StyleUtil.getUnit(value) == StyleUtil.UNIT_PERCENT);
    }

    /**
     * The two known keywords store 1 or 2. Any other non-null string leaves boxOrientation as it
     * was, and null restores -1.
     */
    private void applyOrientation(String value)
    {
        if (value != null)
        {
            if (value.equals("horizontal"))
            {
                boxOrientation = 1;
            }
            else if (value.equals("vertical"))
            {
                boxOrientation = 2;
            }
        }
        else
        {
            boxOrientation = -1;
        }
    }

    /**
     * Unlike applyOrientation(), an unknown keyword is stored as 0 rather than ignored; null
     * restores -1.
     */
    private void applyTextAlign(String value)
    {
        if (value != null)
        {
            if (value.equals("center"))
            {
                textAlign = 1;
            }
            else if (value.equals("right"))
            {
                textAlign = 2;
            }
            else if (value.equals("left"))
            {
                textAlign = 4;
            }
            else
            {
                textAlign = 0;
            }
        }
        else
        {
            textAlign = -1;
        }
    }

    /**
     * Follows the same pattern as applyTextAlign(), with codes 1, 3 and 5 for center, bottom and
     * top.
     */
    private void applyVerticalAlign(String value)
    {
        if (value != null)
        {
            if (value.equals("center"))
            {
                verticalAlign = 1;
            }
            else if (value.equals("bottom"))
            {
                verticalAlign = 3;
            }
            else if (value.equals("top"))
            {
                verticalAlign = 5;
            }
            else
            {
                verticalAlign = 0;
            }
            // endif
        }
        else
        {
            verticalAlign = -1;
        }
        // endif
    }

    /**
     * The font shorthand needs four comma-separated parts in the order size, style, weight,
     * family, and each part goes through its own parser.
     */
    private void applyFont(int property, String value)
    {
        String[] v;
        switch(property)
        {
            case 3148879: // font
                v = new String[4];
                // A shorter list throws before any font field changes, while a longer list is cut
                // to four parts and accepted.
                if (splitValues(value, v) != 4)
                {
                    throw new CoreException("Invalid CSS property.  Expecting " + "font: <size> <style> <weight> <family>");
                }
                // One unknown part does not stop the others: "huge,italic,bold,system" stores -1
                // for the size and still sets style, weight and family.
                fontSize = parseFontSize(v[0]);
                fontStyle = parseFontStyle(v[1]);
                fontWeight = parseFontWeight(v[2]);
                fontFamily = parseFontFamily(v[3]);
                break;
            case -1550943582: // font-style
                fontStyle = parseFontStyle(value);
                break;
            case 365601008: // font-size
                fontSize = parseFontSize(value);
                break;
            case -1224696685: // font-family
                fontFamily = parseFontFamily(value);
                break;
            case -734428249: // font-weight
                fontWeight = parseFontWeight(value);
                break;
            default:
                throw new CoreException("Unknown style " + property);
        }
    }
    
    /**
     * Parses corner arc sizes; arc is a one- or two-part shorthand for width and height.
     */
    private void applyArc(int property, String value)
    {
        String[] v;
        switch (property)
        {
            case 1327123569: // arcHeight
                arcHeight = StyleUtil.getValue(value);
                arcHeightUnit = StyleUtil.getUnit(value);
                break;
            case 1308839438: // arcWidth
                // Only the number is kept, because arcWidth has no unit field.
                arcWidth = StyleUtil.getValue(value);
                break;
            case -1946182059: // arc
                v = new String[2];
                int count;
                // With one part such as "8", arcWidth takes that number and the else branch below
                // sets arcHeight to 1 pixel; with zero parts only arcHeight changes.
                if ((count = splitValues(value, v)) > 0)
                {
                    arcWidth = StyleUtil.getValue(v[0]);
                }
                if (count > 1)
                {
                    arcHeight = StyleUtil.getValue(v[1]);
                    arcHeightUnit = StyleUtil.getUnit(v[1]);
                }
                else
                {
                    // A missing height falls back to 1 pixel, not to arcWidth or -1.
                    arcHeight = 1;
                    arcHeightUnit = StyleUtil.UNIT_PIXEL;
                }
                // endif
                break;
            default:
                throw new CoreException("Unknown style " + property);
        }
    }

    /**
     * Sets a style by name from CSS or bound script. The name's hashCode() picks a case, each
     * group of codes goes to its apply helper, and a null name or null value is ignored without
     * error.
     */
    public final void set(String property, Object value)
    {
        if (property != null && value != null)
        {
            switch(property.hashCode())
            {
                // "relative" stores 1 and "managed" stores 0. Any other value throws
                // CoreException, unlike most keyword properties, which fall back quietly.
                case 747804969:
                    if (value.equals("relative"))
                    {
                        position = 1;
                    }
                    else if (value.equals("managed"))
                    {
                        position = 0;
                    }
                    else
                    {
                        throw new CoreException("Unknown position value " + value);
                    }
                    break;
                case 113126854:
                    applyWidth(TypeUtil.toString(value));
                    break;
                case -1221029593:
                    applyHeight(TypeUtil.toString(value));
                    break;
                case -1109722326:
                    applyOrientation(TypeUtil.toString(value));
                    break;
                case -1224632419:
                    applyTextAlign(TypeUtil.toString(value));
                    break;
                // Each padding code, the shorthand included, is passed on so applyPadding() can
                // switch on it again. A code added here must also get a case there, or that helper
                // throws.
                case -1081309778:
                case -1044792121:
                case -289173127:
                case 975087886:
                case 1970934485:
                    applyPadding(property.hashCode(), value.toString());
                    break;
                // These twelve border codes all go to applyBorder(), which switches on the same
                // values.
                case -1989576717:
                case -1971292586:
                case -1470826662:
                case -1452542531:
                case -1383304148:
                case -1308858324:
                case -1290574193:
                case -242276144:
                case -223992013:
                case 722830999:
                case 737768677:
                case 741115130:
                    applyBorder(property.hashCode(), value.toString());
                    break;
                case -1332194002:
                case 640435319:
                case 1287124693:
                case 1292595405:
                case 1666471017:
                    applyBackground(property.hashCode(), value.toString());
                    break;
                case -1267206133:
                    // Only percentage values are applied
                    String val = TypeUtil.toString(value);
                    // With a percent value that getValue() reads as 50, opacity becomes 50*255/100
                    // = 127 after integer division.
                    if (StyleUtil.getUnit(val)== StyleUtil.UNIT_PERCENT)
                    {   
                        opacity= (StyleUtil.getValue(val)*255)/100;
                        break;
                    }
                    // A value in any other unit reaches this break and leaves opacity unchanged.
                    break;
                case 94842723:
                    // color stores no unit; StyleUtil.getValue() alone decides the stored int.
                    color = StyleUtil.getValue(TypeUtil.toString(value));
                    break;
                case -1501175880:
                case -806339567:
                case 90130308:
                case 202355100:
                case 713848971:
                    applyMargin(property.hashCode(), value.toString());
                    break;
                case -823824305:
                    applyVerticalAlign(TypeUtil.toString(value));
                    break;
                case -1550943582:
                case -1224696685:
                case -734428249:
                case 3148879:
                case 365601008:
                    applyFont(property.hashCode(), value.toString());
                    break;
                case -1946182059:
                case 1308839438:
                case 1327123569:
                    applyArc(property.hashCode(), value.toString());
                    break;                
                case 120: // x
                    // x and y bypass StyleUtil and take TypeUtil.toInt() of the raw value.
                    this.posX = TypeUtil.toInt(value);
                    break;
                case 121: // y
                    this.posY = TypeUtil.toInt(value);
                    break;
                default:
                    // An unknown name is logged at level 1 and skipped, so it does not throw here
                    // as it would in setProperty().
                    DebugLog.log(1, "WARNING: Unsupported style property " + property);
            }
        }
    }

    /**
     * Builds a MIDP Font from the font fields, ORing the weight into the style. If Font.getFont()
     * rejects the combination, the values are logged and Font.getDefaultFont() is returned.
     */
    public final Font createFont()
    {
        // Any negative value, -1 or -2, falls back to system face, plain style and medium size.
        // A bold weight is added to the style.
        int family = this.fontFamily;
        int style = this.fontStyle;
        int size = this.fontSize;
        if (family < 0)
        {
            family = Font.FACE_SYSTEM;
        }
        if (style < 0)
        {
            style = Font.STYLE_PLAIN;
        }
        // Only a positive weight is ORed in: bold with italic gives STYLE_ITALIC | STYLE_BOLD,
        // while a plain (0), unknown (-1) or unset (-2) weight adds nothing.
        if (fontWeight > 0)
        {
            style |= fontWeight;
        }
        if (size < 0)
        {
            size = Font.SIZE_MEDIUM;
        }
        try
        {
            // Font.getFont() throws IllegalArgumentException for arguments it does not accept,
            // which the catch below handles.
            return Font.getFont(family, style, size);
        } 
        catch (IllegalArgumentException iae)
        {
            DebugLog.logError("Invalid properties for Font:");
            DebugLog.logError("\tFamily: " + family);
            DebugLog.logError("\tStyle: " + style);
            DebugLog.logError("\tSize: " + size);
            iae.printStackTrace();

            // The caller still gets a usable Font, and the failing family, style and size appear
            // only in the log.
            return Font.getDefaultFont();
        }
    }

    /**
     * Determine if this style should take a property value from another style: when
     * the other value is set, or when it is -2 and the value here is -1.
     * 
     * @param incomingValue The value on the other style
     * @param currentValue The value on this style
     * @return If the piece of style should be overridden
     */
    private static boolean shouldOverride(int incomingValue, int currentValue)
    {
        // Examples: an incoming 0 or 12 always wins; an incoming -2 wins over -1 but not over 7;
        // an incoming -1 never wins, so an unset field cannot erase a set one.
        boolean value = false;
        if (incomingValue > -1 || (incomingValue == -2 && currentValue == -1))
        {
            value = true;
        }
        return value;
    }

    /** Apply styles from a style to this styleable. */
    public final void mergeFrom(Object s)
    {
        // Copies from s each field that shouldOverride() accepts, and ignores null or any object
        // that is not a CssStyle. When several styles are merged in turn, a later set value wins,
        // while -2 defaults only fill gaps.
        if (s != null && s instanceof CssStyle)
        {
            CssStyle style = (CssStyle) s;
            if (shouldOverride(style.color, this.color))
            {
                color = style.color;
            }

            if (shouldOverride(style.opacity, this.opacity))
            {
                opacity = style.opacity;
            }

            if (shouldOverride(style.backgroundColor, this.backgroundColor))
            {
                backgroundColor = style.backgroundColor;
            }

            // backgroundImage has no sentinel number, so it uses its own rule. A non-null image is
            // copied when s is not cleared; when s is cleared, its image, possibly null, is copied
            // only into a style that has no image.
            if ((!style.backgroundImageCleared && style.backgroundImage != null) ||
               (style.backgroundImageCleared && backgroundImage == null))
            {
                backgroundImage = style.backgroundImage;
            }

            if (shouldOverride(style.backgroundRepeat, this.backgroundRepeat))
            {
                backgroundRepeat = style.backgroundRepeat;
            }

            if (shouldOverride(style.backgroundPosition, this.backgroundPosition))
            {
                backgroundPosition = style.backgroundPosition;
            }

            if (shouldOverride(style.fontSize, this.fontSize))
            {
                fontSize = style.fontSize;
            }

            if (shouldOverride(style.fontStyle, this.fontStyle))
            {
                fontStyle = style.fontStyle;
            }

            if (shouldOverride(style.fontWeight, this.fontWeight))
            {
                fontWeight = style.fontWeight;
            }

            if (shouldOverride(style.fontFamily, this.fontFamily))
            {
                fontFamily = style.fontFamily;
            }

            // Each unit is copied with its number, so a number and its unit never come from
            // different styles.
            if (shouldOverride(style.marginTop, this.marginTop))
            {
                marginTop = style.marginTop;
                marginTopUnit = style.marginTopUnit;
            }

            if (shouldOverride(style.marginBottom, this.marginBottom))
            {
                marginBottom = style.marginBottom;
                marginBottomUnit = style.marginBottomUnit;
            }

            if (shouldOverride(style.marginRight, this.marginRight))
            {
                marginRight = style.marginRight;
                marginRightUnit = style.marginRightUnit;
            }

            if (shouldOverride(style.marginLeft, this.marginLeft))
            {
                marginLeft = style.marginLeft;
                marginLeftUnit = style.marginLeftUnit;
            }

            if (shouldOverride(style.paddingTop, this.paddingTop))
            {
                paddingTop = style.paddingTop;
                paddingTopUnit = style.paddingTopUnit;
            }

            if (shouldOverride(style.paddingBottom, this.paddingBottom))
            {
                paddingBottom = style.paddingBottom;
                paddingBottomUnit = style.paddingBottomUnit;
            }

            if (shouldOverride(style.paddingLeft, this.paddingLeft))
            {
                paddingLeft = style.paddingLeft;
                paddingLeftUnit= style.paddingLeftUnit;
            }

            if (shouldOverride(style.paddingRight, this.paddingRight))
            {
                paddingRight = style.paddingRight;
                paddingRightUnit = style.paddingRightUnit;
            }

            if (shouldOverride(style.borderStyle, this.borderStyle))
            {
                borderStyle = style.borderStyle;
            }

            if (shouldOverride(style.borderTopWidth, this.borderTopWidth))
            {
                borderTopWidth = style.borderTopWidth;
                borderTopWidthUnit = style.borderTopWidthUnit;
            }

            if (shouldOverride(style.borderTopColor, this.borderTopColor))
            {
                borderTopColor = style.borderTopColor;
            }

            if (shouldOverride(style.borderBottomWidth, this.borderBottomWidth))
            {
                borderBottomWidth = style.borderBottomWidth;
                borderBottomWidthUnit = style.borderBottomWidthUnit;
            }

            if (shouldOverride(style.borderBottomColor, this.borderBottomColor))
            {
                borderBottomColor = style.borderBottomColor;
            }

            if (shouldOverride(style.borderLeftWidth, this.borderLeftWidth))
            {
                borderLeftWidth = style.borderLeftWidth;
                borderLeftWidthUnit = style.borderLeftWidthUnit;
            }

            if (shouldOverride(style.borderLeftColor, this.borderLeftColor))
            {
                borderLeftColor = style.borderLeftColor;
            }

            if (shouldOverride(style.borderRightWidth, this.borderRightWidth))
            {
                borderRightWidth = style.borderRightWidth;
                borderRightWidthUnit = style.borderRightWidthUnit;
            }

            if (shouldOverride(style.borderRightColor, this.borderRightColor))
            {
                borderRightColor = style.borderRightColor;
            }

            if (shouldOverride(style.arcWidth, this.arcWidth))
            {
                arcWidth = style.arcWidth;
            }

            if (shouldOverride(style.arcHeight, this.arcHeight))
            {
                arcHeight = style.arcHeight;
                arcHeightUnit = style.arcHeightUnit;
            }
            
            if (shouldOverride(style.posX, this.posX))
            {
                posX = style.posX;
            }

            if (shouldOverride(style.posY, this.posY))
            {
                posY = style.posY;
            }

            // The percent flag is copied with the number, so a merged 50 keeps the meaning it had
            // in s.
            if (shouldOverride(style.width, this.width))
            {
                width = style.width;
                widthIsPercent = style.widthIsPercent;
            }

            if (shouldOverride(style.height, this.height))
            {
                height = style.height;
                heightIsPercent = style.heightIsPercent;
            }

            if (shouldOverride(style.boxOrientation, this.boxOrientation))
            {
                boxOrientation = style.boxOrientation;
            }

            if (shouldOverride(style.verticalAlign, this.verticalAlign))
            {
                verticalAlign = style.verticalAlign;
            }

            if (shouldOverride(style.textAlign, this.textAlign))
            {
                textAlign = style.textAlign;
            }
        } // endif
    }

    /**
     * No script methods are supported, so every call throws.
     */
    public final void invoke(String method, com.elravan.mjx.util.List args, Frame env)
    {
        throw new CoreException("method " + method + "() not support by type " + "Object");
    }

    /**
     * Neither initialize() form does anything, whether it gets an argument list or a prototype.
     */
    public final void initialize(com.elravan.mjx.util.List l){}
    
    /**
     * Shows the identity hash, since this class does not override hashCode().
     */
    public final String toString()
    {
        return "Style " + this.hashCode();
    }
    
    /**
     * Event handlers are accepted and dropped; style values come in through set() and
     * setProperty().
     */
    public final void listen(String event, JSFunction handler){}

    /**
     * The binding function is not kept.
     */
    public final void bind(String property, JSFunction binding){}

    public final void initialize(Prototypeable proto){}

}
