/*
 * Computes an object's final style from the rules held as this array's elements. computeStyle
 * resets the object's stored CssStyle and fills in its defaults. It then merges the matching rules
 * in the order an OrderedList keyed by priority gives them, and merges the object's own "style"
 * field after those. Properties marked -2 are then filled from ancestors, and a fixed set of
 * fields still at -1 become 0.
 */
package app.layout;

import com.elravan.mjx.component.Styleable;
import com.elravan.mjx.core.types.JSArray;
import com.elravan.mjx.util.OrderedList;

public final class StyleResolver extends JSArray {

    public static final StyleResolver DEFAULT = new StyleResolver();

    public final CssStyle computeStyle(Styleable object) {
        OrderedList orderedList = new OrderedList();
        CssStyle computedStyle = object.getStyle();
        // Works on the object's own stored CssStyle, not a copy, so the returned value is that
        // same object.
        computedStyle.reset();

        // init the style data
        object.initStyleDefaults(computedStyle);

        // walk the list
        for (int i = 0; i < size(); ++i) {
            Object rule = get(i);
            // Elements that are not StyleRules are skipped.
            if (rule instanceof StyleRule) {
                StyleRule styleRule = (StyleRule) rule;

                if (styleRule.matches(object)) {
                    // Keyed by priority; the merge loop follows the list's order, so priority
                    // decides which rule is merged after which.
                    orderedList.add(styleRule.getPriority(), styleRule);
                }
            }
        }

        // Apply them in order
        if (orderedList.getSize() > 0) {
            for (int i = 0; i < orderedList.getSize(); ++i) {
                computedStyle.mergeFrom(((StyleRule) orderedList.getObject(i)).getStyle());
            }
            orderedList.clear();
        }

        if (object != null && object.get("style") != null) {
            // Merged after every rule, whatever their priorities.
            computedStyle.mergeFrom((CssStyle) object.get("style"));
        }

        // Handle inherited style if property is -2 (inherit)
        inheritFromParent(computedStyle, object.getParentStyleable());

        // Final defaults
        applyDefaults(computedStyle);
        // Inheritance runs before defaults. A property left at -2 because no ancestor had a value
        // therefore stays -2, since defaults replace only -1.
        return computedStyle;
    }

    private void applyDefaults(CssStyle style) {
        applyDefaultValue(90130308, style);
        applyDefaultValue(202355100, style);
        applyDefaultValue(-1501175880, style);
        applyDefaultValue(713848971, style);
        applyDefaultValue(747804969, style);
        applyDefaultValue(-1044792121, style);
        applyDefaultValue(-289173127, style);
        applyDefaultValue(1970934485, style);
        applyDefaultValue(975087886, style);
        applyDefaultValue(-1452542531, style);
        applyDefaultValue(-1290574193, style);
        applyDefaultValue(-223992013, style);
        applyDefaultValue(-1971292586, style);
    }

    /**
     * Example: a field at -1 becomes 0, while 5 or -2 is left as it is.
     */
    private static void applyDefaultValue(int field, CssStyle style) {
        int value = style.getProperty(field);

        // Properties still unset (-1) default to 0
        if (value == -1) {
            style.setProperty(field, 0);
        }
    }

    private void inheritFromParent(CssStyle style, Styleable parent) {
        if (parent == null) {
            return;
        }

        boolean finish = false;

        // The |= operator still evaluates its right side, so every property is tried at this level
        // even after one has reported that it needs a further ancestor.
        finish = inheritProperty(style, parent, 94842723);
        finish |= inheritProperty(style, parent, -1267206133);
        finish |= inheritProperty(style, parent, 1287124693);
        finish |= inheritProperty(style, parent, 1666471017);
        finish |= inheritProperty(style, parent, 640435319);

        finish |= inheritBackgroundImage(style, parent);

        finish |= inheritProperty(style, parent, 365601008);
        finish |= inheritProperty(style, parent, -1550943582);
        finish |= inheritProperty(style, parent, -734428249);
        finish |= inheritProperty(style, parent, -1224696685);

        finish |= inheritProperty(style, parent, 90130308);
        finish |= inheritProperty(style, parent, 202355100);
        finish |= inheritProperty(style, parent, -1501175880);
        finish |= inheritProperty(style, parent, 713848971);
        finish |= inheritProperty(style, parent, -1044792121);
        finish |= inheritProperty(style, parent, -289173127);
        finish |= inheritProperty(style, parent, 1970934485);
        finish |= inheritProperty(style, parent, 975087886);

        finish |= inheritProperty(style, parent, 737768677);
        finish |= inheritProperty(style, parent, -1452542531);
        finish |= inheritProperty(style, parent, -1470826662);
        finish |= inheritProperty(style, parent, -1290574193);
        finish |= inheritProperty(style, parent, -1308858324);
        finish |= inheritProperty(style, parent, -223992013);
        finish |= inheritProperty(style, parent, -242276144);
        finish |= inheritProperty(style, parent, -1971292586);
        finish |= inheritProperty(style, parent, -1989576717);
        finish |= inheritProperty(style, parent, 1308839438);
        finish |= inheritProperty(style, parent, 1327123569);

        // Keep inheriting from further up if any property is still unresolved
        if (finish) {
            if (parent.getParentStyleable() != null) {
                // A child at -2 whose parent holds -2 or -1 takes the next value found above; with
                // a grandparent at 5, the child gets 5. At the root, such properties stay -2.
                inheritFromParent(style, parent.getParentStyleable());
            }
        }
    }

    /**
     *
     * @param child
     * @param stylable
     * @param field
     * @return true if the value has to be inherited from further up
     */
    private static boolean inheritProperty(CssStyle child, Styleable stylable, int field) {
        if (child.getProperty(field) == -2) {
            // Reads the ancestor's stored style as it currently stands, so the value comes from
            // that ancestor's last computation.
            CssStyle parent = stylable.getStyle();
            int value = parent.getProperty(field);
            if (value == -2 || value == -1) {
                return true;
            }
            child.setProperty(field, value);
        }

        return false;
    }

    private static boolean inheritBackgroundImage(CssStyle child, Styleable stylable) {
        // A cleared background image behaves like -2: it takes the nearest ancestor image that is
        // not null.
        if (child.backgroundImageCleared) {
            if (stylable.getStyle().backgroundImage == null) {
                return true;
            }

            child.backgroundImage = stylable.getStyle().backgroundImage;
        }

        return false;
    }
}
