package app.layout;

import com.elravan.mjx.component.Styleable;

/**
 * A selector made of several rules. Starting from the last rule, each rule is
 * tried against the object and then against its Styleable ancestors until it
 * matches; the next rule then continues from the ancestor above that match.
 */
public final class ContextSelector extends BaseSelector {

    /**
     * {@inheritDoc}
     */
    public final boolean matches(Styleable styleable) {
        // Reset on every call, then summed from the priority of each rule that matches.
        specificity = 0;
        boolean match = false;

        StyleRule selector;
        // With no rules the loop never runs and the result is false.
        int i = size() - 1;
        for (; i >= 0; --i) {
            selector = (StyleRule) get(i);

            // Tries the rule here and on each ancestor until it matches. The step to the parent
            // happens even after a match, so the next rule starts above it.
            do {
                if ((match = selector.matches(styleable))) {
                    specificity += selector.getPriority();
                }
            } while ((styleable = styleable.getParentStyleable()) != null
                    && match == false);

            // Out of ancestors: a match counts only when no earlier rule is left to check
            if (styleable == null) {
                return match && i == 0;
            }
        }

        return match;
    }
}
