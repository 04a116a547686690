package app.layout;

import com.elravan.mjx.component.Bindable;
import com.elravan.mjx.component.Prototypeable;
import com.elravan.mjx.component.Styleable;

public interface StyleRule extends Prototypeable, Bindable {

    /**
     * Retrieves the CssStyle object associated with this StyleRule.
     *
     * @return The associated CssStyle object
     */
    public CssStyle getStyle();

    /**
     * StyleResolver orders matching rules by this value, and ContextSelector adds it to its
     * specificity.
     */
    public int getPriority();

    public boolean matches(Styleable styleable);
}
