package app.layout;

import com.elravan.mjx.component.Styleable;

/**
 * IdSelector.java
 *
 * The id selector, generally used with the #id syntax
 */
public final class IdSelector extends Selector
{

    /**
     * Creates the selector with id priority.
     */
    public IdSelector()
    {
        // Id matches outrank class matches (10) and lose to focus matches (1000).
        priority = 100;
    }

    /**
     * Accepts all Styleable objects whose id matches
     */
    public final boolean matches(Styleable object)
    {
        String id = object.getId();

        return id != null && id.equals(selectorText);
    }

    /**
     * @return the display string #id
     */
    public final String toString()
    {
        return "#" + selectorText;
    }
}
