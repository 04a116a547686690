package app.layout;

import com.elravan.mjx.core.CoreException;
import com.elravan.mjx.core.Frame;
import com.elravan.mjx.core.KeyEvent;
import com.elravan.mjx.core.types.JSNumber;
import com.elravan.mjx.util.List;
import com.elravan.mjx.util.TypeUtil;

import javax.microedition.lcdui.Graphics;

/**
 * Box whose only direct child is content, which holds all added widgets; scrolling moves content
 * by changing its left/top, which stay at or below 0 while limitBounds is on.
 */
public final class ScrollBox extends Box {

  // Configurable attributes
  private boolean scrollToFocus = true;
  private int stepX = 10;
  private int stepY = 10;
  private int minY = Integer.MIN_VALUE;
  private int maxY = Integer.MAX_VALUE;
  private int minX = Integer.MIN_VALUE;
  private int maxX = Integer.MAX_VALUE;
  private boolean limitBounds = true;
  private boolean showScrollbars = false;

  private boolean needsUpdate = true;  // set to true again when a step size changes

  private Widget focusedChild = null;
  
  public Box content = new Box();

  public ScrollBox() {
    set("name", "scrollbox");

    set("focusable", "true");
    set("scrollToFocus", "true");
    set("limitBounds", "true");
    
    set("layout", "vertical");

    content.set("id", "content");
    // Pushed directly, because addChild is overridden to forward into content and would add
    // content to itself.
    children.push(content);
  }

  public final void clear () {
    content.clear();
  }

  public final Object get(String k) {
    // Only "children" is redirected, so scripts see the widgets inside content rather than content
    // itself.
    switch (k.hashCode()) {
      case 1659526655:  // "children"
        return content.children;
    }
    return super.get(k);
  }

  ////////////////////////////////////////////////////////////////////////////////////////////////////////////////////
  // Keyboard & focus handling
  ////////////////////////////////////////////////////////////////////////////////////////////////////////////////////

  public final void dispatchKey(KeyEvent e) {
    // Pixels moved by the scroll; 0 means nothing moved and the key falls through to Box handling.
    int scrolled = 0;

    // Keys only scroll the box when it is not following the focus of a descendant.
    if (!scrollToFocus || !hasFocusedDescendant()) {
      switch (e.getActionCode()) {
        case KeyEvent.UP_KEY:
          scrolled = scrollDown();
          break;
        case KeyEvent.DOWN_KEY:
          scrolled = scrollUp();
          break;
        case KeyEvent.LEFT_KEY:
          scrolled = scrollRight();
          break;
        case KeyEvent.RIGHT_KEY:
          scrolled = scrollLeft();
          break;
      }
    }

    if (scrolled == 0) {  // not scrolled
      super.dispatchKey(e);
    }
  }

  private int scrollLeft() {
    int old = content.left;
    int left = content.left - stepX;
    if (limitBounds) {
      int totalWidth = content.getTotalWidth();
      // The furthest offset is total minus viewport: total 300 and viewport 100 clamp a left of
      // -210 to -200.
      if ((-left) > (totalWidth - contentWidth)) {
        left = -(totalWidth - contentWidth);  // don't scroll beyond the end of the content
      }
    }
    // Gives 0 when content fits, the step is not positive, minX is passed, or the offset would not
    // change, so the key passes on.
    if (content.baseWidth > contentWidth && stepX > 0 && left >= minX && left != content.left) {
      content.setLeft(left);
      MainCanvas.getInstance().renderFrame();
      return old-left;  // done scrolling
    } 
    return 0;
  }

  private int scrollRight() {
    int old = content.left;
    int left = content.left + stepX;
    if (limitBounds) {
      // Clamped so content is never shifted past its start.
      if (left > 0) left = 0;
    }
    if (content.baseWidth > contentWidth && stepX > 0 && left <= maxX && left != content.left) {
      content.setLeft(left);
      MainCanvas.getInstance().renderFrame();
      return old-left;  // done scrolling
    }
    return 0;
  }

  private int scrollUp() {
    int old = content.top;
    int top = content.top - stepY;
    if (limitBounds) {
      int totalHeight = content.getTotalHeight();
      if ((-top) > (totalHeight - contentHeight)) {
        top = -(totalHeight - contentHeight);
      }
    }
    if (content.baseHeight > contentHeight && stepY > 0 && top >= minY && top != content.top) {
      content.setTop(top);
      MainCanvas.getInstance().renderFrame();
      return old-top;  // done scrolling
    }
    return 0;
  }

  private int scrollDown() {
    int old = content.top;
    int top = content.top + stepY;
    if (limitBounds) {
      if (top > 0) top = 0;
    }
    if (content.baseHeight > contentHeight && stepY > 0 && top <= maxY && top != content.top) {
      content.setTop(top);
      if (shown) {
        MainCanvas.getInstance().renderFrame();
      }
      return old-top;  // done scrolling
    }
    return 0;
  }

  // The focused child wants to be scrolled into view.
  private void scrollIntoView(Widget w) {
    if (w != null) {
      // Get the coordinates relative to the scrollbox so that we know if the item needs to be scrolled.
      int viewX = w.offsetX(this);
      int viewY = w.offsetY(this);
      int width = w.getTotalWidth();
      int height = w.getTotalHeight();

      int top = 0;
      int left = 0;

      // Layout modes: 0 = float, 1 = horizontal, 2 = vertical.
      int layoutMode = getLayoutMode();

      if (layoutMode == 1 || layoutMode == 0) {
        // Handle left/right scrolling (for horizontal layouts)
        if (viewX < 0) {
          // Moves content right by the overshoot so the child's left edge sits at 0: left -50 and
          // viewX -20 give -30.
          left = content.left - viewX;
          // Writes the offset directly and repaints; limitBounds, minX and maxX are not applied
          // here.
          content.styleLeft = left;
          content.left = content.styleLeft;
          content.markDirty(true);
          content.repaint();
        }
        else if ((viewX + width) > contentWidth) {  // if past the right edge of the viewport
          // Aligns the child's right edge with the viewport: viewX 90, width 30, viewport 100
          // shift content left by 20.
          left = content.left - (viewX + width - contentWidth);
          content.styleLeft = left;
          content.left = content.styleLeft;
          content.markDirty(true);
          content.repaint();
        }
      }

      if (layoutMode == 2 || layoutMode == 0) {
        // Handle up/down scrolling (for vertical layouts)
        if (viewY < 0) {
          top = content.top - viewY;
          content.styleTop = top;
          content.top = content.styleTop;
          content.markDirty(true);
          content.repaint();
        }
        else if ((viewY + height) > contentHeight) {
          top = content.top - (viewY + height - contentHeight);
          content.styleTop = top;
          content.top = content.styleTop;
          content.markDirty(true);
          content.repaint();
        }
      }
    }
  }

  /**
   * No bounds or min/max clamping and no frame render here.
   */
  private void scrollTo(int x, int y) {
    content.setLeft(x);
    content.setTop(y);
  }

  ////////////////////////////////////////////////////////////////////////////////////////////////////////////////////
  // JavaScript setters & getters
  ////////////////////////////////////////////////////////////////////////////////////////////////////////////////////

  public final void addChild(Widget w) {
    // Add to the child box instead of ourselves.
    content.addChild(w);
  }

  public final void set(String k, Object v) {

    // Keys are matched by String.hashCode, so any new key needs its hash value as the case label.
    switch (k.hashCode()) {
      // Settings that apply to both the content box and this scrollbox.
      case -1224632419:
      // break, not return: these keys also reach super.set below.
      case -823824305:
        content.set(k, v);
        break;
      // Settings that are forwarded to the content box.
      case -655379712:
        // Forwarded keys return without being stored on the scroll box.
        content.set("height", v);
        return;
      case -567321857:
        content.set("x", v);
        return;
      case -567321856:
        content.set("y", v);
        return;
      case 824110285:
        content.set("width", v);
        return;
      case -1109722326:
        {
          String layout = TypeUtil.toString(v);
          content.set("layout", layout);
          // Content keeps its size only along the scrolled axis and fills 100% of the other.
          if (layout.equals("horizontal")) {
            // Reset/switch dimensions since we're scrolling one axis only.
            content.del("width");
            content.set("height", "100%");
          }
          else if (layout.equals("vertical")) {
            // Reset/switch dimensions since we're scrolling one axis only.
            content.del("height");
            content.set("width", "100%");
          }
          else {  // any other layout
            // Delete the dimensions that are automatically set based on the layout.
            content.del("width");
            content.del("height");
          }
          super.set(k, v);
        }
        return;
      case 282256725:
        stepX = TypeUtil.toInt(v);
        // Turns focus stepping back on in filterChild and moveFocus*.
        needsUpdate = true;
        return;
      case -177593629:
        stepY = TypeUtil.toInt(v);
        needsUpdate = true;
        return;
      case -719320176:
        scrollToFocus = TypeUtil.toBoolean(v);
        return;
      case 707984495:
        minY = TypeUtil.toInt(v);
        return;
      case 707984257:
        maxY = TypeUtil.toInt(v);
        return;
      case -835793731:
        minX = TypeUtil.toInt(v);
        return;
      case -835793969:
        maxX = TypeUtil.toInt(v);
        return;
      case 777991760:
        limitBounds = TypeUtil.toBoolean(v);
        return;
      case 417793574:
        showScrollbars = TypeUtil.toBoolean(v);
        return;
    }
    super.set(k, v);
  }

  public final void revealFocused(Widget w) {
    if (scrollToFocus) {
      scrollIntoView(w);
    }
  }

  public final void invoke(String method, List args, Frame frame) {
    switch (method.hashCode()) {
      case -402165208:
        // Takes exactly two arguments, x then y; each must be a JSNumber or the cast throws.
        if (args.size() != 2) {
          throw new CoreException("Invalid args for ScrollBox.scrollTo()");
        }
        scrollTo(((JSNumber)args.get(0)).value, ((JSNumber)args.get(1)).value);
        return;
    }
    super.invoke(method, args, frame);
  }

  ////////////////////////////////////////////////////////////////////////////////////////////////////////////////////
  // Visual rendering
  ////////////////////////////////////////////////////////////////////////////////////////////////////////////////////

  public final int getRightInset() {
    // 3 extra pixels leave room for the 3-pixel-wide vertical bar drawn in paintScrollbars.
    if (showScrollbars && content.getLayoutMode() == 2) {
      return super.getRightInset() + 3;
    }
    return super.getRightInset();
  }

  public final int getBottomInset() {
    if (showScrollbars && content.getLayoutMode() == 1) {
      return super.getBottomInset() + 3;
    }
    return super.getBottomInset();
  }

  public final void paintBackground(Graphics g) {
    super.paintBackground(g);
    if (showScrollbars) {
      paintScrollbars(g);
    }
  }

  // Paint scrollbars if enabled.
  private void paintScrollbars(Graphics g) {
    int x = getVisualX();
    int y = getVisualY();
    int width = getOuterWidth();
    int height = getOuterHeight();

    int paddingEnd = style.getProperty(-1971292586);
    int marginEnd = style.getProperty(-223992013);
    int paddingBottom = style.getProperty(-1452542531);
    int marginBottom = style.getProperty(-1290574193);

    // Saved so the clip can be put back after the bars are drawn.
    int clipX = g.getClipX();
    int clipY = g.getClipY();
    int clipW = g.getClipWidth();
    int clipH = g.getClipHeight();

    // Widen the clip so the scrollbars are not clipped away.
    g.setClip(-clipX, -clipY, 4000, 4000);

    // Draw a scrollbar for the axis that this box scrolls on (2 = vertical, 1 = horizontal).
    if (content.getLayoutMode() == 2) {
      // Drawn only when content overflows; this also keeps the divisor in the thumb start
      // positive.
      if (content.baseHeight > contentHeight) {
        // outerHeight is the visible viewport. viewport:total is the ratio.
        int h = height - paddingBottom - marginBottom;
        // Ratio is taken as a whole percent: h 102, viewport 50, content 200 give 25%, so the
        // thumb is 25.
        int thumbHeight = 100 * (h - 2) * (100 * contentHeight / content.baseHeight) / 10000;
        // Negative as content scrolls: top -75 over range 150 is -50%, times 75 gives -37, so
        // -thumbStart moves the thumb down 37.
        int thumbStart = (h - thumbHeight - 2) * (100 * Math.min(content.top, 0) / (content.baseHeight - contentHeight)) / 100;

        // Draw the background.
        g.setColor(style.getProperty(94842723));
        g.fillRect(x + width - paddingEnd, y + paddingBottom, 3, h);
        // Draw the actual scrollbar over the background.
        g.setColor(style.getProperty(1287124693));
        g.fillRect(x + width - paddingEnd + 1, y + paddingBottom + 1 + (-thumbStart), 1, thumbHeight);
      }
    }
    else if (content.getLayoutMode() == 1) {
      if (content.baseWidth > contentWidth) {
        // outerWidth is the visible viewport. viewport:total is the ratio.
        int w = width - paddingEnd - marginEnd;
        // Same whole-percent ratio as the vertical thumb, applied to widths.
        int thumbWidth = 100 * (w - 2) * (100 * contentWidth / content.baseWidth) / 10000;
        int thumbStart = (w - thumbWidth - 2) * (100 * Math.min(content.left, 0) / (content.baseWidth - contentWidth)) / 100;

        // Draw the background.
        g.setColor(style.getProperty(94842723));
        g.fillRect(x + marginEnd, y + height - marginBottom, w, 3);
        // Draw the actual scrollbar over the background.
        g.setColor(style.getProperty(1287124693));
        g.fillRect(x + marginEnd + 1 + (-thumbStart), y + height - marginBottom + 1, thumbWidth, 1);
      }
    }
    g.setClip(clipX, clipY, clipW, clipH);
  }

  ////////////////////////////////////////////////////////////////////////////////////////////////////////////////////
  // Focus tracking within the scrollbox's contents
  ////////////////////////////////////////////////////////////////////////////////////////////////////////////////////

  public final Widget findFocused() {
    return super.findFocused();
  }

  public final Widget findNext(Widget current, boolean cycle, boolean upward) {
    return super.findNext(current, cycle, upward);
  }

  public final Widget findPrevious(Widget current, boolean cycle, boolean upward) {
    return super.findPrevious(current, cycle, upward);
  }

  // Filters a child that is about to receive focus.
  public final Widget filterChild(Widget child) {
    // Handle scrolling to focus.
    if (needsUpdate && scrollToFocus) {
      // Each ends as a signed distance: negative when the child lies before the viewport, positive
      // when past its end.
      int top  = 0;  // how much it will be scrolled up
      int left   = 0;  // how much it will be scrolled left

      // Get the coordinates relative to the scrollbox so that we know if the item needs to be scrolled.
      int x = child.offsetX(this);
      int y = child.offsetY(this);
      int width = child.getTotalWidth();
      int height = child.getTotalHeight();

      // Layout modes: 0 = float, 1 = horizontal, 2 = vertical.
      int layoutMode = getLayoutMode();

      if (layoutMode == 1 || layoutMode == 0) {
        // Handle left/right scrolling (for horizontal layouts)
        if (x < 0) {
          int newLeft = content.left - x;
          left = content.left - newLeft;
        }
        else if ((x + width) > contentWidth) {  // if past the right edge of the viewport
          int newLeft = content.left - (x + width - contentWidth);
          left = content.left - newLeft;
        }
      }

      if (layoutMode == 2 || layoutMode == 0) {
        // Handle up/down scrolling (for vertical layouts)
        if (y < 0) {
          top = content.top - y;
          // Net result is y, the distance above the viewport.
          top = content.top - top;
        }
        else if ((y + height) > contentHeight) {
          top = content.top - (y + height - contentHeight);
          // Net result is the overflow past the bottom edge.
          top = content.top - top;
        }
      }

      // Scroll in stepY increments if the needed scroll is more than the view height.
      int vh = contentHeight;
      // Example: viewport 100 and a child needing 170 move content one stepY and keep focus here;
      // vertical is checked first, so only one axis steps per call.
      if (vh > 0 && Math.abs(top) > vh) {
        if (top > 0) {         // scroll up
          scrollTo(content.left, content.top - stepY);
        }
        else {                 // scroll down
          scrollTo(content.left, content.top + stepY);
        }
        // Returning this means the child neither gets focus nor is recorded as focusedChild.
        return this;  // handled
      }

      // Scroll in stepX increments if the needed scroll is more than the view width.
      int vw = contentWidth;
      if (vw > 0 && Math.abs(left) > vw) {
        if (left > 0) {        // scroll left
          scrollTo(content.left - stepX, content.top);
        }
        else {                 // scroll right
          scrollTo(content.left + stepX, content.top);
        }
        return this;  // handled
      }
    }

    // Remembered so the moveFocus* methods can hand the next move to this child.
    focusedChild = child;
    return child;  // ask the child instead
  }

  public final void moveFocusUp(boolean onKey) {
    // Delegates only once some child has passed filterChild; before that Box handles the move.
    if (needsUpdate && scrollToFocus && focusedChild != null) {
      // Let the last focused child move the focus further up.
      focusedChild.moveFocusUp(onKey);
    }
    else {  // no scrolling
      super.moveFocusUp(onKey);
    }
  }

  public final void moveFocusDown(boolean onKey) {
    if (needsUpdate && scrollToFocus && focusedChild != null) {
      // Let the last focused child move the focus further down.
      focusedChild.moveFocusDown(onKey);
    }
    else {  // no scrolling
      super.moveFocusDown(onKey);
    }
  }

  public final void moveFocusRight(boolean onKey) {
    if (needsUpdate && scrollToFocus && focusedChild != null) {
      // Let the last focused child move the focus further to the right.
      focusedChild.moveFocusRight(onKey);
    }
    else {  // no scrolling
      super.moveFocusRight(onKey);
    }
  }

  public final void moveFocusLeft(boolean onKey) {
    if (needsUpdate && scrollToFocus && focusedChild != null) {
      // Let the last focused child move the focus further to the left.
      focusedChild.moveFocusLeft(onKey);
    }
    else {  // no scrolling
      super.moveFocusLeft(onKey);
    }
  }

}
