/*
 * Converts script values (JSNumber, JSBoolean, JSLong, String, JSUndefined, null) to Java ints,
 * longs, booleans and strings. compare and equals are built on these conversions. null and
 * undefined become 0 for toInt and toLong, false for toBoolean, and undefined's text for toString.
 */
package com.elravan.mjx.util;

import com.elravan.mjx.core.CoreException;
import com.elravan.mjx.core.types.JSBoolean;
import com.elravan.mjx.core.types.JSLong;
import com.elravan.mjx.core.types.JSNumber;
import com.elravan.mjx.core.types.JSUndefined;

public class TypeUtil
{
    /**
     * Both sides go through toInt, so strings compare numerically and blank ones as 0; a JSLong
     * (e.g. a Date's getTime) keeps all its bits. Only operator codes 33 to 36 are accepted; any
     * other code throws CoreException.
     */
    public static boolean compare(Object a, Object b, int operator)
    {
        // Each side is converted on its own: a JSLong keeps all 64 bits, and anything else goes
        // through toInt first. For example, a JSLong of 5000000000 against "10" gives 5000000000 >
        // 10.
        long ia = a instanceof JSLong ? toLong(a) : toInt(a);
        long ib = b instanceof JSLong ? toLong(b) : toInt(b);

        switch(operator)
        {
            case 33: // greater than
                return ia > ib;
            case 34: // greater than or equal
                return ia >= ib;
            case 35: // less than
                return ia < ib;
            case 36: // less than or equal
                return ia <= ib;
            default:
                throw new CoreException("Unexpected operator code " + operator);
        }
    }

    public static boolean equals(Object a, Object b)
    {
        // Two nulls are equal; a null is never equal to a non-null value.
        if (a == null || b == null) return a == b;

        // Only the left operand's type chooses the conversion applied to both sides.
        if ( a instanceof JSNumber)
            return toInt(a) == toInt(b);

        if (a instanceof JSBoolean)
            return toBoolean(a) == toBoolean(b);

        if (a instanceof JSLong)
            return toLong(a) == toLong(b);

        if ( a instanceof String )
            return toString(a).equals(toString(b));
        else
            return a.equals(b);

    }

    public static int toInt(Object o)
    {
        try
        {
            if (o == null || o == JSUndefined.getInstance())
                return 0;

            if (o instanceof JSNumber)
                return ((JSNumber)o).value;

            if (o instanceof JSBoolean)
                return ((JSBoolean)o).value ? 1 : 0;

            if (o instanceof String)
            {
                String str = (String)o;
                // Blank or whitespace-only text counts as 0. Other text must be a bare decimal
                // int, so " 5" throws.
                if (str.trim().equals(""))
                    return 0;
                else
                    return Integer.parseInt(str);
            }

            // The narrowing cast keeps the low 32 bits; for example, 4294967297 becomes 1.
            if (o instanceof JSLong)
                return (int)((JSLong)o).value;

            // Any other object type counts as 0.
            return 0;
        }
        catch( NumberFormatException nfxe )
        {
            throw new CoreException( "NaN Invalid Number Format", nfxe );
        }
    }

    public static boolean toBoolean(Object o)
    {
        if (o == null || o == JSUndefined.getInstance())
            return false;

        // Only positive numbers are true; zero and negatives are false.
        if (o instanceof JSNumber)
            return (((JSNumber)o).value > 0);

        if (o instanceof JSBoolean)
            return ((JSBoolean)o).value;

        if (o instanceof String)
        {
            String str = (String)o;
            return !str.trim().equals("");
        }

        if (o instanceof JSLong)
            return (((JSLong)o).value > 0);
        // Any other non-null object is true.
        return true;
    }

    public static long toLong(Object o)
    {
        if (o == null || o == JSUndefined.getInstance())
            return 0L;

        if (o instanceof JSNumber)
            return ((JSNumber)o).value;

        if (o instanceof JSBoolean)
            return ((JSBoolean)o).value ? 1 : 0;

        if (o instanceof String)
        {
            String str = (String)o;
            // Unlike toInt, there is no blank check and no CoreException wrapping, so "" throws
            // NumberFormatException directly.
            return Long.parseLong(str);
        }

        if (o instanceof JSLong)
            return ((JSLong)o).value;

        return 0L;
    }

    public static String toString(Object o)
    {
        if (o == null || o == JSUndefined.getInstance())
            return JSUndefined.getInstance().toString();

        if (o instanceof String)
            return (String)o;

        // The bytes are decoded with the platform default charset.
        if (o instanceof byte[])
            return new String((byte[])o);

        return o.toString();
    }
}
