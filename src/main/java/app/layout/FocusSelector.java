package app.layout;

import com.elravan.mjx.component.Styleable;

/**
 * FocusSelector.
 *
 * The focus selector
 */
public final class FocusSelector extends Selector
{

    /**
     * Creates the selector with focus priority.
     */
    public FocusSelector()
    {
        // Focus matches outrank class matches, which use priority 10.
        priority = 1000;
    }


    /**
     * Accepts all Styleables that have focus
     */
    public final boolean matches(Styleable object)
    {
        return object.hasFocus();
    }


    /**
     * @return the display string ":focus"
     */
    public final String toString()
    {
        return ":focus";
    }

}
