package app.layout;

import com.elravan.mjx.component.Bindable;
import com.elravan.mjx.component.Prototypeable;
import com.elravan.mjx.core.CoreException;
import com.elravan.mjx.core.Frame;
import com.elravan.mjx.core.Moblet;
import com.elravan.mjx.core.PointerEvent;
import com.elravan.mjx.core.types.JSArray;
import com.elravan.mjx.core.types.JSFunction;
import com.elravan.mjx.util.List;
import com.elravan.mjx.util.TypeUtil;

/**
 * A container Widget whose children live in a ChildArray that sets each pushed Widget's parent to
 * this Box. Tree walks go in index order, so earlier children are found, reset and offered pointer
 * events first.
 */
public class Box extends Widget {

    /**
     * set() rejects script writes to this field.
     */
    public ChildArray children = new ChildArray(this);

    /**
     * Create a Box and set its name property to "box"
     *
     */
    public Box() {
        set("name", "box");
    }

    /**
     * Content width minus the total widths of visible, statically positioned children that are not
     * width-percent. Children are counted only when getLayoutMode() is 1 and size() is positive.
     * The result is not clamped and can go negative.
     */
    public final int getAvailableWidth() {
        int available = contentWidth;

        if (getLayoutMode() == 1 && size() > 0) {
            Widget child;

            for (int i = 0; i < children.size(); ++i) {
                child = (Widget) children.get(i);

                if (child.isWidthPercent() == false
                        && child.isStaticPosition()
                        && child.isVisible()) {
                    available -= child.getTotalWidth();
                }
            }
        }

        return available;
    }

    /**
     * Lookup order is the children array, then Widget fields, then a direct child whose id equals
     * the field name. Returns null if none match.
     */
    public Object get(String fieldName) {
        switch (fieldName.hashCode()) {
        case 1659526655: // "children"
            return children;
        default:
            Object value;

            if ((value = super.get(fieldName)) == null) {
                value = findChildById(fieldName);
            }

            return value;
        }
    }

    /**
     * The children field is read-only from script; every other field goes to Widget.
     */
    public void set(String fieldName, Object value) {
        switch (fieldName.hashCode()) {
        case 1659526655: // "children":
            throw new CoreException("children is a read-only attribute");
        default:
            super.set(fieldName, value);
            break;
        }
    }

    /**
     * Vertical counterpart of getAvailableWidth. In layout mode 2 it subtracts the total heights
     * of visible static children that are not height-percent. Not clamped at zero.
     */
    public final int getAvailableHeight() {
        int available = contentHeight;

        if (getLayoutMode() == 2 && size() > 0) {
            Widget child;

            for (int i = 0; i < children.size(); ++i) {
                child = (Widget) children.get(i);

                if (child.isHeightPercent() == false
                        && child.isStaticPosition()
                        && child.isVisible()) {
                    available -= child.getTotalHeight();
                }
            }
        }

        return available;
    }

    /**
     * Removes all children from this Box. The caller is responsible for full
     * re-layout and re-paint of this Widget hierarchy.
     *
     */
    public void clear() {
        children.clear();
    }

    /**
     * getElementById and push need at least one argument and throw CoreException otherwise.
     * Unknown names fall through to Widget.
     */
    public void invoke(String fname, List args, Frame frame) {
        switch (fname.hashCode()) {
        case 33118136: // "getElementById"
            if (args.size() == 0) {
                throw new CoreException("getElementById() expects argument 'id'");
            }

            frame.push(findDescendantById(TypeUtil.toString(args.get(0))));
            return;
        case 3452698: // "push"
            if (args.size() == 0) {
                throw new CoreException("Invalid args for Box.push()");
            }

            JSFunction override;

            // A script function stored under "push" replaces the default add. It receives the raw
            // args, with this Box as receiver.
            if ((override = (JSFunction) get("push")) != null) {
                override.invoke(args, this);
            } else {
                addChild((Widget) args.get(0));
            }

            return;
        case 94746189: // "clear"
            clear();
            markDirty(true);
            repaint();
            return;
        default:
            super.invoke(fname, args, frame);
            return;
        }
    }

    /**
     * By default, forwards the pointer event to any Widget children that are
     * visible.
     *
     * @param event The pointer/touch event data
     */
    public final void dispatchPointer(PointerEvent event) {
        // Events outside this Box are never offered to its children.
        if (containsPoint(event.x, event.y)) {
            Widget child;

            // Children get the event in index order. The first to consume it stops delivery to the
            // rest and to this Box.
            for (int i = 0; i < children.size() && event.isConsumed() == false; ++i) {
                child = (Widget) children.get(i);
                child.dispatchPointer(event);
            }

            if (event.isConsumed() == false) {
                super.dispatchPointer(event);
            }
        }
    }

    /**
     * Add a Widget child to this Box. This further calls the "push" method to
     * ensure proper propagation of dirty flags down the tree.
     *
     * @param child The Widget to add as a child
     */
    public void addChild(Widget child) {
        children.push(child);
    }

    /**
     * A script "reset" function replaces Widget's reset, but children are reset either way, after
     * this Box.
     */
    public void reset() {
        Object override;
        if ((override = get("reset")) != null && override instanceof JSFunction) {
            ((JSFunction) override).invoke(null, this);
        } else {
            super.reset();
        }

        resetChildren();
    }

    public final void resetChildren() {
        Widget child;

        for (int i = 0; i < children.size(); ++i) {
            child = (Widget) children.get(i);
            child.reset();
        }
    }

    public final Widget findDescendantById(String id) {
        Widget widget;

        // Direct children are checked first, then each Box child is searched depth-first in index
        // order. The first hit wins; null means no match anywhere below.
        if ((widget = findChildById(id)) == null) {
            for (int i = 0; i < children.size(); ++i) {
                if (children.get(i) instanceof Box
                        && (widget = ((Box) children.get(i))
                                .findDescendantById(id)) != null) {
                    break;
                }
            }
        }

        return widget;
    }

    /**
     * Children with a null id are skipped, so a null id argument never matches.
     */
    public final Widget findChildById(String id) {
        Widget widget;
        String widgetId;

        List list = this.children;
        int size = list.size();
        for (int i = 0; i < size; i++) {
            widget = (Widget) list.get(i);
            if ((widgetId = widget.getId()) != null && widgetId.equals(id)) {
                return widget;
            }
        }

        return null;
    }

    /**
     * Compares by identity, not equals. Returns -1 when the Widget is not a direct child.
     */
    public final int indexOfChild(Widget child) {
        Widget widget;
        List list = this.children;
        int size = this.children.size();
        for (int i = 0; i < size; ++i) {
            widget = (Widget) list.get(i);
            if (widget == child) {
                return i;
            }
        }

        return -1;
    }

    /**
     * All direct children are checked for clickability before any Box child is searched. A
     * clickable direct child therefore wins over a deeper one that comes earlier.
     */
    public Widget findFocused() {
        Widget widget, result;

        List list = children;
        int size = list.size();
        for (int i = 0; i < size; ++i) {
            widget = (Widget) list.get(i);
            if (widget.isClickable()) {
                return widget;
            }
        }

        for (int i = 0; i < size; ++i) {
            widget = (Widget) list.get(i);
            if ((widget instanceof Box)
                    && (result = ((Box) widget).findFocused()) != null) {
                return result;
            }
        }

        return null;
    }

    /**
     * Child prototypes are instantiated before Widget fields are copied. Any failure becomes a
     * CoreException naming the prototype. Prototypes that are neither Box nor Bindable are
     * ignored.
     */
    public void initialize(Prototypeable prototype) {
        if (prototype instanceof Box) {
            try {
                Box box = (Box) prototype;
                children.initialize((Prototypeable) box.children);
                super.initialize(prototype);
            } catch (Exception e) {
                throw new CoreException("Failed to initialize Box with prototype: " + prototype);
            }
        } else if (prototype instanceof Bindable) {
            super.initialize(prototype);
        }
    }

    /**
     * Returns true if any descendent of this container is focused.
     *
     * @return True if a descendent is focused.
     */
    public final boolean hasFocusedDescendant() {
        int size = children.size();

        Widget widget;
        // Returns true on the first clickable child, searching Box children depth-first in index
        // order.
        for (int i = 0; i < size; ++i) {
            widget = (Widget) children.get(i);
            if (widget.isClickable()) {
                return true;
            } else if (widget instanceof Box
                    && ((Box) widget).hasFocusedDescendant()) {
                return true;
            }
        }

        return false;
    }

    /**
     * Calls show on this container and then on each of its children.
     *
     */
    public final void show() {
        // This Box is shown before its children, and each Box child repeats that order for its own
        // subtree.
        super.show();

        for (int i = 0; i < children.size(); ++i) {
            ((Widget) children.get(i)).show();
        }
    }

    public final void hide() {
        // Same order as show: this Box first, then each child's subtree.
        super.hide();

        for (int i = 0; i < children.size(); ++i) {
            ((Widget) children.get(i)).hide();
        }
    }

    public Widget filterChild(Widget child) {
        return child;
    }

    /**
     * Array of a Box's children. Pushing a Widget sets its parent, styles it, and marks the owner
     * dirty and repaints it; other values are stored as they are.
     */
    protected static final class ChildArray extends JSArray {

        public Box parent = null;

        public ChildArray(Box owner) {
            super();
            // Every ChildArray needs an owner, since set and push write it into each Widget's
            // parent.
            if (owner == null) {
                throw new CoreException("Cannot create ChildArray will null parent");
            }
            this.parent = owner;
        }

        public final void set(int index, Object value) {
            // Only the parent link is set here; unlike push, nothing is marked dirty or repainted.
            super.set(index, value);

            if (value instanceof Widget) {
                ((Widget) value).parent = parent;
            }
        }

        public final void push(Object value) {
            super.push(value);

            if (value instanceof Widget) {
                Widget widget = (Widget) value;
                widget.parent = parent;
                widget.applyStyle();
                parent.markDirty(true);
                parent.repaint();
            }
        }

        public final void initialize(Prototypeable prototype) {
            if (prototype instanceof ChildArray) {
                ChildArray array = (ChildArray) prototype;
                Object child;
                for (int i = 0; i < array.size(); ++i) {
                    child = array.get(i);
                    if (child instanceof Prototypeable) {
                        try {
                            // Prototypeable entries are pushed as new instances from
                            // Moblet.newInstance; other entries are pushed by reference.
                            push(Moblet.newInstance((Prototypeable) child));
                        } catch (Exception e) {
                            throw new CoreException("initialize() failed for " + prototype);
                        }
                    } else {
                        push(child);
                    }
                }
            }
        }

        /**
         * Shows only the element count, e.g. "[3]" for three children.
         */
        public final String toString() {
            StringBuffer buf = new StringBuffer("[");
            buf.append(size()).append("]");
            return buf.toString();
        }

    }
}
