package app.layout;

import com.elravan.mjx.core.Frame;
import com.elravan.mjx.core.KeyEvent;
import com.elravan.mjx.core.Moblet;
import com.elravan.mjx.core.types.JSFunction;
import com.elravan.mjx.util.List;
import com.elravan.mjx.util.TypeUtil;

import java.util.Enumeration;
import java.util.Hashtable;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Root container of the layout tree. It keeps a dirty clip rectangle, the focused widget, softkey
 * commands and transition settings for one screen.
 */
public final
class Screen
  extends Box
{
  /**
   * Pending repaint region. A zero width or height means nothing is pending, and paintTo sets all
   * four back to zero after each paint.
   */
  public int clipY = 0;
  public int clipX =  0;
  public int clipWidth = 0;
  public int clipHeight = 0;

  public boolean modal = true;
   
  //--- Transitioning effects. 
  public int inTransition = 0;
  /**
   * Transition codes come from parseTransition: 0 none, 1 and -1 horizontal, 2 and -2 vertical.
   * Each step counter restarts at 0 whenever its transition is set.
   */
  public int inTransitionDuration = 0;
  public int inTransitionStep = 0;
  public int outTransition = 0;
  public int outTransitionDuration = 0;
  public int outTransitionStep = 0;

  /** The keys used to hold references to the SoftKey commands.
   */
  public Hashtable commands = null;

  /**
   * Null means nothing is focused. The moveFocus methods then pick a first focus instead of
   * moving.
   */
  public Widget focus = null;

  public boolean wrapFocus = true;

  /** Public Constructor.
   */
  public
  Screen()
  {
    // Defaults the name to "screen" and the size to the Moblet's width and height.
    super();

    /*-----------------------------------------------------------------------*
     * Default height and width to that of the Moblet.
     *-----------------------------------------------------------------------*/
    set("name", "screen");
    set("width", Moblet.getInstance().get("width"));
    set("height", Moblet.getInstance().get("height"));
  }

  //---
  public final void
  repaint()
  {
    // Marks the whole content area dirty rather than drawing anything.
    clipX = 0;
    clipY = 0;
    clipWidth = contentWidth;
    clipHeight = contentHeight;
  }

  //---
  public final void
  invalidateRect(final int x, final int y, final int w, final int h)
  {
    // Empty rectangles are ignored so they never widen the clip. Negative sizes are not checked.
    if ((w == 0) || (h == 0)) {
      /*---------------------------------------------------------------------*
       * Invalid rect. doubt this could happen, but prevents exception...
       *---------------------------------------------------------------------*/
      return;
    }
    else if ((clipWidth == 0) || (clipHeight == 0)) {
      /*---------------------------------------------------------------------*
       * We are starting with nothing, the new rect becomes the clip.
       *---------------------------------------------------------------------*/
      clipX = x;
      clipY = y;
      clipWidth = w;
      clipHeight = h;
    }
    else {
      /*---------------------------------------------------------------------*
       * Compute largest outside box as a union of the two.
       *---------------------------------------------------------------------*/
      final int ix2 = clipX + clipWidth;
      final int iy2 = clipY + clipHeight;
      final int nx2 = x + w;
      final int ny2 = y + h;
      // The right and bottom edges were captured above, before the origin moves, because the new
      // size is measured from the new origin. Example: clip (10,10,20,20) joined with (25,5,15,10)
      // gives (10,5,30,25).
      clipX = (x < clipX) ? x : clipX;
      clipY = (y < clipY) ? y : clipY;
      clipWidth = (nx2 > ix2) ? (nx2 - clipX) : (ix2 - clipX);
      clipHeight = (ny2 > iy2) ? (ny2 - clipY) : (iy2 - clipY);
    }
  }

  //---
  public final void
  paintTo(final Image      image,
          final Graphics   g,
          final int        offsetx,
          final int        offsety,
          final int        parentWidth,
          final int        parentHeight)
  {
    super.paintTo(image, g, offsetx, offsety, parentWidth, parentHeight);

    // The clip is cleared only after painting, so any invalidation made during the paint is
    // dropped.
    clipX = 0;
    clipY = 0;
    clipWidth = 0;
    clipHeight = 0;

    // Widens the Graphics clip to a fixed 4000x4000 area so later drawing with g is not confined
    // to an earlier clip.
    g.setClip(0, 0, 4000, 4000);
  }

  //---
  public final void
  initStyleDefaults(final CssStyle style)
  {
    // Root defaults: colour 0, fully opaque (255), and font and arc values zeroed.
    style.color = 0;
    style.opacity = 255;
    style.fontSize = 0;
    style.fontFamily = 0;
    style.fontStyle = 0;
    style.fontWeight = 0;
    style.arcWidth = 0;
    style.arcHeight = 0;
    style.arcHeightUnit = 0;
  }

  /** Override to Reset the contents of the Screen such that
   * a new instance of this Screen would look just like
   * the current instance.
   */
  public final void
  reset()
  {
    final Object build;

    // The "build" function runs only when it is a JSFunction and the screen has no children yet.
    // In every other case the Box reset is used.
    if (((build = get("build")) == null) ||
        (!(build instanceof JSFunction)) ||
        (!(children.size() == 0))) {
      super.reset();
    }
    else if (build == null || !(build instanceof JSFunction)) {
      //-- Do nothing
    }
    else {
      ((JSFunction)build).invoke(null, this);
      // Children built by the script are reset after it runs.
      resetChildren();
    }
    // Focus is dropped and chosen again, either the screen itself if clickable or findFocused().
    focus = null;

    moveFocusDown(false);

    applyStyle();

    // Redraws only when the screen is shown.
    if (shown) {
      MainCanvas.getInstance().renderFrame();
    }
  }

  //---
  public final void
  set(final String fld, final Object val)
  {
    // Dispatches on String.hashCode(), so any name with the same hash as a case takes that branch.
    switch (fld.hashCode()) {

    case 97604824: //-- "focus".hashCode()
      // Goes through setFocus so parent filters and focus events run. val must be a non-null
      // Widget.
      setFocus((Widget)val);
      break;

    case 110066619:
      modal = TypeUtil.toBoolean(val);
      break;

    case 1648854240:
      wrapFocus = TypeUtil.toBoolean(val);
      break;

    default:
      super.set(fld, val);
    }
  }

  /** Try to move focus right.
   */
  public final void
  moveFocusRight(final boolean wrapped)
  {
    Widget nextFocus;

    // With no focus, the screen takes focus itself if clickable, else the first widget
    // findFocused() returns. When the screen holds focus, Box navigation applies. Otherwise the
    // focused widget handles the move.
    if (focus == null) {
      if (isClickable()) {
        setFocus(this);
      } else if ((nextFocus = findFocused()) != null) {
        setFocus(nextFocus);
      }
    }
    else if (focus == this) {
      /*---------------------------------------------------------------------*
      * Screens act like all other containers like box based classes.
      *---------------------------------------------------------------------*/
      super.moveFocusRight(wrapped);
    }
    else {
      focus.moveFocusRight(wrapped);      
    }
  }

  /** Try to move focus left.
   */
  public final void
  moveFocusLeft(final boolean wrapped)
  {
    Widget nextFocus;

    // Same three-way rule as moveFocusRight.
    if (focus == null) {
      if (isClickable()) {
        setFocus(this);
      } else if ((nextFocus = findFocused()) != null) {
        setFocus(nextFocus);
      }
    }
    else if (focus == this) {
      /*---------------------------------------------------------------------*
      * Screens act like all other containers like box based classes.
      *---------------------------------------------------------------------*/
      super.moveFocusLeft(wrapped);
    }
    else {
      focus.moveFocusLeft(wrapped);      
    }
  }

  /** Try to move focus down.
   */
  public final void
  moveFocusDown(final boolean wrapped)
  {
    Widget nextFocus;

    // Same three-way rule as moveFocusRight. reset() relies on this branch to pick the initial
    // focus.
    if (focus == null) {
      if (isClickable()) {
        setFocus(this);
      } else if ((nextFocus = findFocused()) != null) {
        setFocus(nextFocus);
      }
    }
    else if (focus == this) {
      /*---------------------------------------------------------------------*
      * Screens act like all other containers like box based classes.
      *---------------------------------------------------------------------*/
      super.moveFocusDown(wrapped);
    }
    else {
      focus.moveFocusDown(wrapped);      
    }
  }

  /** Try to move focus up.
   */
  public final void
  moveFocusUp(final boolean wrapped)
  {
    Widget nextFocus;

    // Same three-way rule as moveFocusRight.
    if (focus == null) {
      if (isClickable()) {
        setFocus(this);
      } else if ((nextFocus = findFocused()) != null) {
        setFocus(nextFocus);
      }
    }
    else if (focus == this) {
      /*---------------------------------------------------------------------*
      * Screens act like all other containers like box based classes.
      *---------------------------------------------------------------------*/
      super.moveFocusUp(wrapped);
    }
    else {
      focus.moveFocusUp(wrapped);
    }
  }

  //---
  public final void
  setFocus(Widget childw)
  {
    /*-----------------------------------------------------------------------*
     * Before focusing on this component, let our parents have an opportunity
     * to intercept and compare. If any parent filters the element out, we
     * just stop.
     *-----------------------------------------------------------------------*/
    Box parent = childw.parent;

    // Each ancestor may swap in a different widget or veto with null. A veto leaves focus and
    // styles untouched.
    while (parent != null) {
      if ((childw = parent.filterChild(childw)) == null) {
        return;
      }
      parent = parent.parent;
    }

    // The old focus is captured only after filtering, since childw may have been replaced.
    Widget old = focus;
  
    /*-----------------------------------------------------------------------*
     * Set the new focus into the pointer element and notify the old and the
     * new focus of the style change.
     *-----------------------------------------------------------------------*/
    {
      // Uses super.set, because this class's set("focus") calls setFocus and would recurse.
      super.set("focus", childw);

      /*---------------------------------------------------------------------*
       * Update the focus and reset notifications (repaint defaults styles)
       *---------------------------------------------------------------------*/
      focus = childw;

      /*---------------------------------------------------------------------*
       * Let the old have an opportunity to reset predrawn buffers and
       * discover styles initialized at the next call to repaint.
       *---------------------------------------------------------------------*/
      if (old != null) {
        // Both widgets are restyled. If old is the same widget, it is notified twice.
        old.notifyStyleChanged();
      }
      focus.notifyStyleChanged();
    }

    /*-----------------------------------------------------------------------*
     * Find the scroll-box nearest in the parent hierarchy and let it adjust
     * to the new focus.
     *-----------------------------------------------------------------------*/
    Box nearest = null;
    // Walks up from the focus's parent and scrolls only the nearest ScrollBox. It stops at that
    // ScrollBox, at this screen, or at a null parent.
    do {
      if ( nearest == null )
      {  nearest = focus.parent;
      }
      else
      {  nearest = nearest.parent;
      }
   
      if ( (nearest instanceof ScrollBox) )
      {
        ((ScrollBox)nearest).revealFocused(focus);
      }
    } while ((nearest != this) && (nearest != null) && !(nearest instanceof ScrollBox));

    /*-----------------------------------------------------------------------*
     * Dispatch 'onBlur' to the old focus, then 'onFocus' to the new one.
     *-----------------------------------------------------------------------*/
    JSFunction handler;
    // onBlur goes to the old widget before onFocus goes to the new one. Both run after focus has
    // changed, and a widget that is re-focused receives both.
    if ((old != null) &&
        ((handler = (JSFunction)old.get("onBlur")) != null)) {
      handler.invoke(null, old);
    }

    if ((handler = (JSFunction)focus.get("onFocus")) != null) {
      handler.invoke(null, focus);
    }

    if (shown) {
      MainCanvas.getInstance().renderFrame();
    }
  }

  /*-----------------------------------------------------------------------*
   * Key Event Interaction
   *-----------------------------------------------------------------------*/
  //--- 
  public final void
  dispatchKey(final KeyEvent event)
  {
    /*-----------------------------------------------------------------------*
     * Call onKeyPressed for key navigation facilities
     *-----------------------------------------------------------------------*/
    JSFunction onKey = null;
    // Slot 0 of eventArgs carries the event for every handler called below.
    eventArgs.set(0, event);

    // The screen-wide hook runs first and can consume the event. The frame is rendered even when
    // the screen is not shown.
    if ((onKey = (JSFunction)this.get("onKeyPressed")) != null) {
      onKey.invoke(eventArgs, this);
      MainCanvas.getInstance().renderFrame();
    }

    /*-----------------------------------------------------------------------*
     * Handle the navigation keys here. Do this last so that the user defined
     * events as above can have a chance to consume the event before the
     * default methods kick in.
     *-----------------------------------------------------------------------*/
    if (!event.isConsumed()) {
      switch (event.getActionCode()) {
      case KeyEvent.UP_KEY: //-- up
        // The assignment also replaces onKeyPressed in onKey. A direction override runs below
        // instead of the default focus move.
        if ((onKey = (JSFunction)get("onUpKey")) == null) {
          moveFocusUp(true);
        }
        break;

      case KeyEvent.DOWN_KEY: //-- down
        if ((onKey = (JSFunction)get("onDownKey")) == null) {
          moveFocusDown(true);
        }
        break;

      case KeyEvent.LEFT_KEY: //-- left
        if ((onKey = (JSFunction)get("onLeftKey")) == null) {
          moveFocusLeft(true);
        }
        break;

      case KeyEvent.RIGHT_KEY: //-- right
        if ((onKey = (JSFunction)get("onRightKey")) == null) {
          moveFocusRight(true);
        }
        break;

      // Fire, softkey and direction hooks are looked up on the screen, not on the focused widget.
      case KeyEvent.FIRE_KEY: //-- fire
        onKey = (JSFunction)get("onClick");
        break;

      case KeyEvent.SOFTKEY_LEFT: //-- left softkey
        onKey = (JSFunction)get("onLeftSoftkey");
        break;

      case KeyEvent.SOFTKEY_RIGHT: //-- right softkey
        onKey = (JSFunction)get("onRightSoftkey");
        break;

      default: //-- other keys: onKeyPressed has already run
        onKey = null;
        break;
      }

      // Runs whatever handler onKey holds at this point, then re-renders only when shown.
      if (onKey != null) {
        onKey.invoke(eventArgs, this);

        if (shown) {
          MainCanvas.getInstance().renderFrame();
        }
      }
    }
  }

  /*-----------------------------------------------------------------------*
   * SoftKey Command Management
   *-----------------------------------------------------------------------*/
  //---
  private final void
  addCommand(final String     id,
             final JSFunction callback,
             final String     typeStr,
             final int        priority)
  {
    // A null or unrecognised type, matched case-sensitively, falls back to Command.SCREEN.
    int type = Command.SCREEN;
    if (typeStr != null) {
      if (typeStr.equals("back")) {
        type = Command.BACK;
      } else if (typeStr.equals("cancel")) {
        type = Command.CANCEL;
      } else if (typeStr.equals("exit")) {
        type = Command.EXIT;
      } else if (typeStr.equals("help")) {
        type = Command.HELP;
      } else if (typeStr.equals("item")) {
        type = Command.ITEM;
      } else if (typeStr.equals("ok")) {
        type = Command.OK;
      } else if (typeStr.equals("stop")) {
        type = Command.STOP;
      }
    }  

    /*-----------------------------------------------------------------------*
     * Allocate the pool of buffered commands if we havn't yet.
     *-----------------------------------------------------------------------*/
    if (commands == null) {
      // The table is created on the first add, so getCommands returns null until then.
      commands = new Hashtable();
    }

    /*-----------------------------------------------------------------------*
     * Attach a function callback also to the new command, replacing any
     * command with the same id.
     *-----------------------------------------------------------------------*/
    // put replaces any earlier command with the same id.
    commands.put(id, new FunctionCommand(this, id, type, priority, callback));
  }

  /** Remove a command from the collection of function commands.
   */
  private final void
  removeCommand(final String id)
  {
    // Removing when no command was ever added is a no-op.
    if (commands != null) {
      commands.remove(id);
    }
  }

  /** Return a pointer to the elements of the current Command set
   * so they same be installed.
   *
   * @return The enumeration of current JSCommands.
   */
  public final Enumeration
  getCommands() { return (commands != null) ? commands.elements() : null; }

  /*-----------------------------------------------------------------------*
   * Transition Management Functions.
   *-----------------------------------------------------------------------*/
  //--- Set the out transition and restart it.
  private final void
  setOutTransition(final String type)
  {
    // Resetting the step restarts the transition from its beginning.
    outTransition = parseTransition(type);
    outTransitionStep = 0;
  }

  //--- Set the in transition and restart it.
  private final void
  setInTransition(final String type)
  {
    inTransition = parseTransition(type);
    inTransitionStep = 0;
  }

  //---
  public static int
  parseTransition(final String type)
  {
    // type must be non-null. Unknown names log to stderr and yield 0, meaning no transition. The
    // sign gives the direction on each axis.
    int transition = 0;

    if (type.equals("wipe-left")) {
      //-- Wipe move from right to left into the canvas.
      transition = 1;
    }
    else if (type.equals("wipe-right")) {
      //-- Wipe move from left to right into the canvas.
      transition = -1;
    }
    else if (type.equals("wipe-down")) {
      //-- Wipe move downward into the canvas.
      transition = 2;
    }
    else if (type.equals("wipe-up")) {
      //-- Wipe move upward into the canvas.
      transition = -2;
    }
    else {
      //-- No transition or inuspported type.
      System.err.println("Unsupported Transition Type: "+type);
    }

    return transition;
  }


  /*-----------------------------------------------------------------------*
   * Element Booleans and String data
   *-----------------------------------------------------------------------*/
  //---
  public final void
  invoke(final String     meth,
         final List       args,
               Frame      frame)
  {
    // Script method names are matched by hashCode. The transition setters ignore calls without
    // arguments.
    switch (meth.hashCode()) {

    case 470954297:
      if (args.size() >= 1) {
        setOutTransition(args.get(0).toString());
      }
      break;

    case -1362263756:
      if (args.size() >= 1) {
        setInTransition(args.get(0).toString());
      }
      break;

    case -1436338326:
      // At least one argument is required. A missing callback or type becomes null and a missing
      // priority becomes 0. The callback must be a JSFunction.
      addCommand(TypeUtil.toString(args.get(0)),
                  (args.size() > 1) ? (JSFunction)args.get(1) : null,
                  (args.size() > 2) ? TypeUtil.toString(args.get(2)) : null,
                 ((args.size() > 3) ? TypeUtil.toInt(args.get(3)) : 0));
      break;

    case 2145886759:
      removeCommand(TypeUtil.toString(args.get(0)));
      break;

    case -1340766219:
      if (commands != null) {
        // Empties the table but keeps it, so getCommands then returns an empty enumeration rather
        // than null.
        commands.clear();
      }
      break;

    default:
      super.invoke(meth, args, frame);
    }
  }

  //--- Write the fully qualified name of this element.
  public final String
  toString()
  {
    return "Screen{id:"+get("id")+" ...}";
  }
}
