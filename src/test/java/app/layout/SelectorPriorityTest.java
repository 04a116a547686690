/*
 * Checks which rule StyleResolver applies when several selectors match one fixed element. Each
 * rule gets its selector text through initialize and a CssStyle with one colour property, so the
 * colour computeStyle returns shows which rule won. An id beats a class and a name, and a focus
 * rule beats the id. A group takes the priority of its best matching member. A context selector on
 * a parentless element fails when any of its members fails.
 */
package app.layout;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import com.elravan.mjx.component.Styleable;
import com.elravan.mjx.core.Frame;
import com.elravan.mjx.util.List;

import org.junit.Test;

public class SelectorPriorityTest {
    /** A styled element with a fixed name, class, id and focus. */
    static class Element implements Styleable {
        CssStyle style = new CssStyle();
        boolean focused;
        public CssStyle getStyle() { return style; }
        public void initStyleDefaults(CssStyle s) { }
        public void notifyStyleChanged() { }
        public Styleable getParentStyleable() { return null; }
        public String getName() { return "box"; }
        public String getCSSClass() { return "c"; }
        public String getId() { return "x"; }
        public boolean hasFocus() { return focused; }
        public Object get(String name) { return null; }
        public void set(String name, Object value) { }
        public void invoke(String name, List args, Frame frame) { }
    }

    /**
     * Rules that are not Selectors skip initialize, so their text argument goes unused.
     */
    private static StyleRule rule(StyleRule rule, String text, int color) {
        if (rule instanceof Selector) {
            List args = new List();
            args.push(text);
            rule.initialize(args);
        }
        CssStyle style = new CssStyle();
        style.setProperty(94842723, color); // color
        // The declarations are attached through the generic set call under the key style.
        rule.set("style", style);
        return rule;
    }

    private static int colorOf(StyleResolver resolver, Element e) {
        return resolver.computeStyle(e).getProperty(94842723);
    }

    @Test
    public void idOutranksClassAndNameButNotFocus() {
        StyleResolver resolver = new StyleResolver();
        resolver.push(rule(new IdSelector(), "x", 3));
        resolver.push(rule(new ClassSelector(), "c", 2));
        resolver.push(rule(new NameSelector(), "box", 1));
        Element e = new Element();
        // All three rules match, so colour 3 shows that the id rule outranks the class and name
        // rules.
        assertEquals(3, colorOf(resolver, e));

        resolver.push(rule(new FocusSelector(), null, 4));
        e.focused = true;
        // Once the element has focus, the focus rule's colour 4 wins over the id rule.
        assertEquals(4, colorOf(resolver, e));

        StyleResolver other = new StyleResolver();
        other.push(rule(new IdSelector(), "y", 5));
        other.push(rule(new NameSelector(), "box", 1));
        // The id rule for y does not match, so the name rule's colour 1 is the only one that
        // applies.
        assertEquals(1, colorOf(other, e));
    }

    @Test
    public void groupMatchesAnyMemberWithItsHighestPriority() {
        GroupSelector group = (GroupSelector) rule(new GroupSelector(), null, 7);
        group.push(rule(new IdSelector(), "y", 0));
        group.push(rule(new ClassSelector(), "c", 0));
        StyleResolver resolver = new StyleResolver();
        resolver.push(group);
        resolver.push(rule(new NameSelector(), "box", 1));
        Element e = new Element();
        // Only the class member matches, yet the group's colour 7 beats the name rule, and its
        // priority then reads 10.
        assertEquals(7, colorOf(resolver, e));
        assertEquals(10, group.getPriority());

        group.push(rule(new IdSelector(), "x", 0));
        resolver.push(rule(new ClassSelector(), "c", 2));
        // A matching id member raises the group to 100, so it still beats the class rule of colour
        // 2 pushed after it.
        assertEquals(7, colorOf(resolver, e));
        assertEquals(100, group.getPriority());

        GroupSelector none = (GroupSelector) rule(new GroupSelector(), null, 9);
        none.push(rule(new IdSelector(), "z", 0));
        StyleResolver alone = new StyleResolver();
        alone.push(none);
        alone.push(rule(new NameSelector(), "box", 1));
        // No member matches, so the group's colour 9 is not applied and the name rule wins.
        assertEquals(1, colorOf(alone, e));
    }

    @Test
    public void contextSelectorOnTheRootNeedsEveryRule() {
        ContextSelector context = new ContextSelector();
        context.push(rule(new IdSelector(), "nope", 0));
        context.push(rule(new NameSelector(), "box", 0));
        // The element has no parent, and the member for id nope cannot match it, so the whole
        // context fails.
        assertFalse(context.matches(new Element()));
    }
}
