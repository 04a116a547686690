package app.layout;

import com.elravan.mjx.component.Styleable;

/**
 * GroupSelector.java
 *
 * A group of rules, as in "a, b": matches when any of its rules matches.
 */
public final class GroupSelector
  extends BaseSelector
{

  /**
   * Matches when any rule matches; the specificity is the highest priority among the rules that
   * matched.
   */
  public final boolean matches(Styleable styleable)
  {
    boolean matched = false;
    specificity = 0;
    for (int i = 0; i < size(); i++) {
      StyleRule rule = (StyleRule) get(i);
      if (rule.matches(styleable)) {
        matched = true;
        specificity = Math.max(specificity, rule.getPriority());
      }
    }
    return matched;
  }

  public final String toString()
  {
    StringBuffer out = new StringBuffer();

    for (int i = 0; i < size(); i++) {
      if (i > 0) {
        out.append(", ");
      }
      out.append(get(i).toString());
    }
    return out.toString();
  }
}
