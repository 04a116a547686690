/*
 * Builds one style selector from several rules that matches an object only if all of its rules
 * match it; toString joins the rules' text with trailing spaces.
 */
package app.layout;

import com.elravan.mjx.component.Styleable;

public final class CompoundSelector
  extends BaseSelector
{

  /**
   * Matches when every rule matches; sums their priorities into the specificity.
   */
  public final boolean matches(Styleable styleable)
  {
    boolean matched = true;
    // Reset on every call: an empty selector matches with specificity 0, and a failed match leaves
    // the sum of the rules checked before the failure.
    specificity = 0;
    for (int i = 0; i < size(); i++) {
      StyleRule rule = (StyleRule) get(i);
      if (rule.matches(styleable)) {
        specificity += rule.getPriority();
      } else {
        matched = false;
        break;
      }
    }
    return matched;
  }

  public final String toString()
  {
    StringBuffer out = new StringBuffer();

    for (int i = 0; i < size(); i++) {
      out.append(get(i).toString())
        .append(" ");
    }
    return out.toString();
  }
}
