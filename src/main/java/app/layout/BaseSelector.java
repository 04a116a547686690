package app.layout;

import com.elravan.mjx.component.Styleable;
import com.elravan.mjx.core.CoreException;
import com.elravan.mjx.core.types.JSArray;
import com.elravan.mjx.core.types.JSFunction;

/**
 * BaseSelector.java
 *
 * This selector acts like a CSS1 selector where it takes some filtering producing
 * a green light for a specific style to be inherited.
 *
 * See http://www.w3.org/TR/REC-CSS1#dependencies for definitions.  In
 * particular: http://www.w3.org/TR/REC-CSS1#inheritance This implementation
 * loosely compatible from this section. Another important section:
 * http://www.w3.org/TR/REC-CSS1#pseudo-classes
 */
public abstract class BaseSelector extends JSArray implements StyleRule
{
    public CssStyle style;
    public int specificity = 0;

    /**
     * Common abstract method for all selectors.  Match on the Styleable type
     *
     * @param element Styleable object to match on
     * @return true if matched
     */
    public abstract boolean matches(Styleable element);


    /**
     * @return the specificity for this chunk of code
     */
    public final int getPriority()
    {
        // The priority is the specificity, which is 0 unless it is assigned.
        return specificity;
    }

    public final CssStyle getStyle()
    {
        return this.style;
    }


    /**
     * Event hooks are accepted and ignored, so selectors can sit where bindable objects are
     * expected.
     */
    public void bind(String name, JSFunction action){
        // no-op
    }
    public void listen(String name, JSFunction action){
        // no-op
    }
    /**
     * Only "style" is writable, and its value must be a CssStyle or the cast throws. Any other
     * name throws CoreException.
     */
    public void set(String name, Object value){
        if (name.equals("style"))
        {
            style = (CssStyle) value;
        }
        else
        {
            throw new CoreException("Unsupported field for Selector '" + name + "'");
        }
    }
    /**
     * Reading an unknown name returns null rather than throwing.
     */
    public Object get(String name){
        if (name.equals("style"))
        {
            return style;
        }
        return null;
    }
}
