package app.layout;

import com.elravan.mjx.component.Styleable;

public final
class NameSelector
  extends Selector
{
  /** A public constructor.
   */
  public
  NameSelector()
  {
    // Priority 1 for name selectors.
    priority = 1;
  }

  /** Matches elements whose name equals the selector text.
   */
  public final boolean
  matches(final Styleable elem)
  { String name;
    // A null element or null name never matches. The match is exact and case-sensitive.
    if ((elem == null) ||
        ((name = elem.getName()) == null) ||
        (!name.equals(selectorText)))
    {  return false;
    }
    else
    {  return true;
    }
  }

  //---
  public final String
  toString()
  { return selectorText;
  }
}
