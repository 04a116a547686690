/*
 * Holds what style selectors share: the style applied on a match, the priority used to order and
 * weigh rules, and the selector text taken from initialize. Only the matching test is left to
 * subclasses. Binding, listening and invoke do nothing here.
 */
package app.layout;

import com.elravan.mjx.component.Prototypeable;
import com.elravan.mjx.component.Styleable;
import com.elravan.mjx.core.CoreException;
import com.elravan.mjx.core.Frame;
import com.elravan.mjx.core.types.JSFunction;
import com.elravan.mjx.util.List;
import com.elravan.mjx.util.TypeUtil;

/**
 * Base class for CSS-like selectors. Holds the selector text, the priority
 * and the style that applies when the selector matches.
 *
 */
public abstract class Selector implements StyleRule {

    public CssStyle style;
    public String selectorText;
    /**
     * Public and unchecked, so any int is accepted, including negatives.
     */
    public int priority;

    public Selector() {
    }

    public abstract boolean matches(Styleable styleable);

    /**
     * {@inheritDoc}
     */
    public int getPriority() {
        return priority;
    }

    /**
     * {@inheritDoc}
     */
    public void bind(String fieldName, JSFunction function) {
        // No client binding fields supported
    }

    /**
     * {@inheritDoc}
     */
    public void listen(String fieldName, JSFunction function) {
    }

    public void invoke(String functionName, List arguments, Frame frame) {
    }

    /**
     * {@inheritDoc}
     */
    public void initialize(List arguments) {
        // Takes the first argument as the selector text and ignores any others.
        selectorText = TypeUtil.toString(arguments.get(0));
    }

    /**
     * {@inheritDoc}
     */
    public void initialize(Prototypeable src) {
    }

    /**
     * @see StyleRule#getStyle()
     */
    public final CssStyle getStyle() {
        return style;
    }

    public void set(String fieldName, Object value) {
        if (fieldName.equals("style")) {
            style = (CssStyle) value;
            return;
        }

        // Any field but "style" is rejected here, while get returns null for such a field instead
        // of throwing.
        throw new CoreException("Unsupported field for Selector '" + fieldName + "'");
    }

    public Object get(String fieldName) {
        if (fieldName.equals("style")) {
            return style;
        }

        return null;
    }
}
