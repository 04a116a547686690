package app.layout;

import com.elravan.mjx.component.Styleable;

/**
 * ClassSelector.java
 *
 * The class selector, generally used with the .css syntax
 */
public final class ClassSelector extends Selector
{

    /**
     * Creates the selector with class priority.
     */
    public ClassSelector()
    {
        // This is the same priority the attribute selector reports.
        priority = 10;
    }

    /**
     * Accepts all Styleable objects whose CSS class matches
     */
    public final boolean matches(Styleable object)
    {
        String tag = object.getCSSClass();

        // Case-sensitive exact match. An object without a class never matches.
        if (tag != null && tag.equals(selectorText))
        {
            return true;
        }

        return false;
    }

    /**
     * @return the display string .name
     */
    public final String toString()
    {
        return "." + selectorText;
    }
}
