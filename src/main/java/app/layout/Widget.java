/*
 * Base type for every node of the widget tree: each Widget is a script-visible JSObject that also
 * holds its own position, size, style and focus links, and hangs under a parent Box. Script writes
 * through set are turned into layout fields, followed by markDirty, which clears laidOut up the
 * chain, or notifyStyleChanged, which recomputes the CssStyle and repaints. Geometry is kept as a
 * content size plus left and top in parent coordinates, and outer and total sizes add the style's
 * side properties on demand. Repaint requests climb through invalidateRect, clipped and shifted at
 * each level, while paintTo descends, painting a background and then each overlapping Box child.
 * Key and pointer events run script handlers looked up by name, and the moveFocus methods choose
 * the next focus for the root Screen from grid order, siblings and ancestors.
 */
package app.layout;

import com.elravan.mjx.component.Styleable;
import com.elravan.mjx.core.Frame;
import com.elravan.mjx.core.KeyEvent;
import com.elravan.mjx.core.Moblet;
import com.elravan.mjx.core.PointerEvent;
import com.elravan.mjx.core.types.JSBoolean;
import com.elravan.mjx.core.types.JSFunction;
import com.elravan.mjx.core.types.JSNumber;
import com.elravan.mjx.core.types.JSObject;
import com.elravan.mjx.util.List;
import com.elravan.mjx.util.TypeUtil;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Abstract base class for visual elements.
 * Handles both JS property dispatch (via JSObject) and layout concerns.
 */
public abstract class Widget extends JSObject implements Styleable {

  // --- Layout fields ---
  public Box parent = null;
  /**
   * Offset inside the parent. absoluteX and absoluteY sum these up the chain, and getVisualX and
   * getVisualY subtract the border to reach the outer corner.
   */
  public int left = 0;
  public int top = 0;

  /**
   * Size of the content area alone; outer and total sizes add style side properties to these. A
   * zero in either makes invalidateRect drop every request for this widget.
   */
  public int contentWidth = 0;
  public int contentHeight = 0;

  /**
   * Percent flags for values written through set; isWidthPercent and isHeightPercent decide
   * whether these or the style's flags apply.
   */
  public boolean widthIsPercent = false;
  public boolean heightIsPercent = false;
  /**
   * Written only by setBaseWidth and setBaseHeight, which also zero the matching content size, and
   * read back through get.
   */
  public int baseWidth = 0;
  public int baseHeight = 0;
  /**
   * -1 means unset. getDeclaredWidth and getDeclaredHeight then fall back to the style value.
   */
  public int width = -1;
  public int height = -1;
  /**
   * Hold the values last written through set's position keys, with -1 as unset; getLeftAttr and
   * getTopAttr prefer them over the style, so a script value of -1 reads as unset.
   */
  public int styleLeft = -1;
  public int styleTop = -1;

  /**
   * Null until applyStyle, notifyStyleChanged or getStyle fills it; every size getter treats a
   * null style as all side properties being zero.
   */
  public CssStyle style = null;
  public boolean shown = false;
  /**
   * Cleared by markDirty on this widget and, for immediate calls, on each ancestor up to a Screen.
   */
  public boolean laidOut = false;
  public boolean suppressed = false;

  /**
   * set maps the words to 1 horizontal, 2 vertical, -2 inherit and 0 none; getLayoutMode returns a
   * style value ahead of this field.
   */
  public int layoutMode = 0;
  /**
   * -1 means unset. set maps the alignment words to 1, 3, 5 vertically and 1, 2, 4 horizontally,
   * with 0 for any other word; the getters fall back to the style, then to 0.
   */
  public int alignVertical = -1;
  public int alignHorizontal = -1;
  public int positionType = 0; // 0=static, 1=relative

  // --- Properties ---
  public boolean clickable = false;
  public String id = null;
  public boolean visible = true;
  public String cssClass;
  public String name;

  // Shared event args list — reused across dispatch calls to avoid allocation.
  public List eventArgs = new List(1);

  /**
   * Searches ancestors only, nearest first: it compares each parent's id and never checks this
   * widget or its descendants. A null id never matches because equals(null) is false, so the walk
   * ends with null at the root.
   */
  public final Widget findById(String id) {
    if (parent != null) {
      String pid;
      if ((pid = parent.getId()) != null && pid.equals(id))
        return parent;
      return parent.findById(id);
    }
    return null;
  }

  /**
   * Bounds are inclusive on all four sides and use the total size, so the hit area covers content
   * plus every side property. Example: absolute (10, 20) with total 30x15 accepts points from (10,
   * 20) through (40, 35).
   */
  public final boolean containsPoint(int pointX, int pointY) {
    int x = absoluteX();
    int y = absoluteY();
    if (pointX >= x && pointY >= y && pointX <= x + getTotalWidth()
        && pointY <= y + getTotalHeight())
      return true;
    return false;
  }

  /**
   * super runs first so the stored property goes away, then the matching size field returns to
   * unset; deleting any other key only removes the stored value.
   */
  public void del(String key) {
    super.del(key);
    switch (key.hashCode()) {
    case -1221029593:
      height = -1;
      heightIsPercent = false;
      break;
    case 113126854:
      width = -1;
      widthIsPercent = false;
    }
  }

  /**
   * The value is stored through super before any branch runs. Each branch then converts it into a
   * typed field and marks layout dirty, restyles, or stops there, depending on the key.
   */
  public void set(String key, Object value) {
    super.set(key, value);
    switch (key.hashCode()) {
    // Position keys convert with TypeUtil.toInt and go through setLeft or setTop, so both the old
    // and the new area get invalidated.
    case 120:
      styleLeft = TypeUtil.toInt(value);
      setLeft(styleLeft);
      break;
    case 121:
      styleTop = TypeUtil.toInt(value);
      setTop(styleTop);
      break;
    // id and cssClass take part in style resolution, so changing either reruns notifyStyleChanged.
    case 3355:
      id = TypeUtil.toString(value);
      notifyStyleChanged();
      break;
    case 3373707:
      name = TypeUtil.toString(value);
      break;
    case 94742904:
      cssClass = TypeUtil.toString(value);
      notifyStyleChanged();
      break;
    // This key only triggers restyling; its value stays in the stored property.
    case 109780401:
      notifyStyleChanged();
      break;
    // Numbers are used directly. Text ending in '%' parses its prefix, so "50%" gives width 50
    // with widthIsPercent true; other text must parse as an integer or Integer.parseInt throws
    // NumberFormatException; null returns width to -1.
    case 113126854: {
      if (value instanceof JSNumber) {
        width = ((JSNumber) value).value;
        widthIsPercent = false;
      } else {
        String s = TypeUtil.toString(value);
        if (value != null && s.charAt(s.length() - 1) == '%') {
          width = Integer.parseInt(s.substring(0, s.length() - 1));
          widthIsPercent = true;
        } else {
          width = value == null ? -1 : Integer.parseInt(s);
          widthIsPercent = false;
        }
      }
      markDirty(true);
    }
      break;
    // Visibility decides both painting and isClickable, so a change invalidates layout all the way
    // up.
    case 466743410:
      visible = TypeUtil.toBoolean(value);
      markDirty(true);
      break;
    // Null leaves the current alignment unchanged, and unlike the horizontal branch this one does
    // not call markDirty.
    case -823824305: {
      if (value != null) {
        if (value.equals("center"))
          alignVertical = 1;
        else if (value.equals("bottom"))
          alignVertical = 3;
        else if (value.equals("top"))
          alignVertical = 5;
        else
          alignVertical = 0;
      }
    }
      break;
    case -1224632419: {
      if (value != null) {
        if (value.equals("center"))
          alignHorizontal = 1;
        else if (value.equals("right"))
          alignHorizontal = 2;
        else if (value.equals("left"))
          alignHorizontal = 4;
        else
          alignHorizontal = 0;
      }
    }
      // markDirty(false) only clears laidOut on this widget; the parent is not told.
      markDirty(false);
      break;
    // Same parsing as the width branch: "25%" gives height 25 with heightIsPercent true.
    case -1221029593: {
      if (value instanceof JSNumber) {
        height = ((JSNumber) value).value;
        heightIsPercent = false;
      } else {
        String s = TypeUtil.toString(value);
        if (value != null && s.charAt(s.length() - 1) == '%') {
          height = Integer.parseInt(s.substring(0, s.length() - 1));
          heightIsPercent = true;
        } else {
          height = value == null ? -1 : Integer.parseInt(s);
          heightIsPercent = false;
        }
      }
      markDirty(true);
    }
      break;
    case 1629011506:
      clickable = TypeUtil.toBoolean(value);
      break;
    // Only the exact word relative selects 1; any other value, null included, returns to static.
    case 747804969: {
      if (value != null && value.equals("relative"))
        positionType = 1;
      else
        positionType = 0;
    }
      markDirty(true);
      break;
    // An unknown word or null keeps the previous mode but still marks layout dirty.
    case -1109722326: {
      if (value == null ? false : value.equals("horizontal"))
        layoutMode = 1;
      else if (value == null ? false : value.equals("vertical"))
        layoutMode = 2;
      else if (value == null ? false : value.equals("inherit"))
        layoutMode = -2;
      else if (value == null ? false : value.equals("none"))
        layoutMode = 0;
    }
      markDirty(true);
      break;
    }
  }

  /**
   * Adds left minus getLeftInset at each level up to, but not including, box. If box is not an
   * ancestor, the sum runs to the root.
   */
  public final int offsetX(Box box) {
    int x = left - getLeftInset();
    Widget p;
    if ((p = parent) != null && p != box)
      x += p.offsetX(box);
    return x;
  }

  /**
   * Vertical counterpart of offsetX, subtracting getTopInset at each level below box.
   */
  public final int offsetY(Box box) {
    int y = top - getTopInset();
    Widget p;
    if ((p = parent) != null && p != box)
      y += p.offsetY(box);
    return y;
  }

  /**
   * Sums left over this widget and every ancestor, giving root coordinates; left 5 inside a parent
   * at 10 inside a root at 0 yields 15.
   */
  public final int absoluteX() {
    int x = left;
    if (parent != null)
      x += parent.absoluteX();
    return x;
  }

  public final int absoluteY() {
    int y = top;
    if (parent != null)
      y += parent.absoluteY();
    return y;
  }

  /**
   * A few script methods are answered here by hash, each pushing one result onto frame and
   * returning; every other name falls through to JSObject.invoke.
   */
  public void invoke(String name, List args, Frame frame) {
    int hash = name.hashCode();
    switch (hash) {

    case 2022576907:
      frame.push(absoluteX());
      return;
    case 2022576908:
      frame.push(absoluteY());
      return;
    // The first argument is turned into text and searched among ancestors only, as findById does.
    case -542954606:
      frame.push(findById(TypeUtil.toString(args.get(0))));
      return;
    case -1083610680:
      frame.push(getTotalHeight());
      return;
    case -1129366267:
      frame.push(getTotalWidth());
      return;
    // Pushes false when no Screen ancestor exists; otherwise compares that Screen's focus with
    // this widget.
    case 117596766: {
      Screen page;
      if ((page = getPage()) == null) {
        frame.push(false);
        return;
      }
      frame.push(page.focus == this);
      return;
    }
    default:
      break;
    }
    super.invoke(name, args, frame);
  }

  // --- Widget core methods ---

  public final void markDirty(boolean immediate) {
    // Clearing laidOut requests a fresh layout pass. Immediate calls climb parent by parent until
    // a Screen, which clears its own flag but stops the climb; a widget in Box A in Screen S
    // clears itself, A and S.
    laidOut = false;
    if (immediate) {
      laidOut = false;
      if (parent != null && !(this instanceof Screen))
        parent.markDirty(true);
    }
  }

  /**
   * Invalidates this widget's outer rectangle in parent coordinates, starting at getVisualX and
   * getVisualY; without a parent nothing is invalidated.
   */
  public void repaint() {
    if (parent != null)
      parent.invalidateRect(
          left - getBorderLeft(),
          top - getBorderTop(),
          getOuterWidth(),
          getOuterHeight());
  }

  /**
   * Takes a rectangle in this widget's content coordinates, clips it to the content area and
   * forwards it shifted by left and top. Example: content 100x50 and rect (-5, 40, 20, 30) becomes
   * (0, 40, 15, 10) and reaches the parent at (left, top + 40).
   */
  public void invalidateRect(int x, int y, int w, int h) {
    // Only an all-zero rectangle is rejected here; a rectangle outside the content fails the
    // overlap test below.
    if (x == 0 && y == 0 && w == 0 && h == 0)
      return;
    if (contentWidth == 0 || contentHeight == 0)
      return;
    if (rectsOverlap(0, 0, contentWidth, contentHeight, x, y, w, h)) {
      // Clamp to bounds
      if (x < 0) {
        w += x;
        x = 0;
      }
      if (y < 0) {
        h += y;
        y = 0;
      }
      if (x + w > contentWidth)
        w = contentWidth - x;
      if (y + h > contentHeight)
        h = contentHeight - y;

      Widget p;
      // The p != this test stops a widget that is its own parent from recursing forever.
      if ((p = parent) != null && p != this)
        p.invalidateRect(left + x, top + y, w, h);
    }
  }

  /**
   * Edges that only touch do not count: (0, 0, 10, 10) and (10, 0, 5, 5) fail because 10 < 10 is
   * false.
   */
  public static boolean rectsOverlap(int r1x, int r1y, int r1w, int r1h, int r2x, int r2y, int r2w,
      int r2h) {
    return r2x < r1x + r1w && r2y < r1y + r1h && r2x + r2w > r1x && r2y + r2h > r1y;
  }

  /**
   * In the recursive call, x, y, w and h are in the child's parent coordinates, the same space as
   * the child's getVisualX and getVisualY. An invisible widget paints neither itself nor any
   * child.
   */
  public void paintTo(Image img, Graphics g, int x, int y, int w, int h) {
    if (!isVisible())
      return;
    Graphics imgG = img.getGraphics();
    // Adding the image graphics' translation lines the region up with offsets applied by enclosing
    // translate calls.
    int clipOffX = imgG.getTranslateX();
    int clipOffY = imgG.getTranslateY();
    int regionX = x + clipOffX;
    int regionY = y + clipOffY;

    if (style != null) {
      // When transparency is on and the property passed to applyAlpha is below 255, the background
      // is drawn into the image, read back as pixels, given that alpha and drawn onto g with alpha
      // processing.
      if (Moblet.getInstance().transparencyEnabled
          && style.getProperty(-1267206133) < 255) {
        imgG.setClip(regionX, regionY, w, h);
        paintBackground(imgG);
        // A region running past the image is replaced by the full image width or height starting
        // at 0, keeping getPixels inside the image.
        if (regionX + w > img.getWidth()) {
          regionX = 0;
          w = img.getWidth();
        }
        if (regionY + h > img.getHeight()) {
          regionY = 0;
          h = img.getHeight();
        }
        int[] pixels = ImageUtil.getPixels(img, regionX, regionY, w, h);
        ImageUtil.applyAlpha(pixels, style.getProperty(-1267206133));
        g.drawRGB(pixels, 0, w, regionX, regionY, w, h, true);
      } else {
        // Without the alpha step the background is drawn straight onto g, clipped to the region.
        g.setClip(regionX, regionY, w, h);
        paintBackground(g);
      }
    }
    if (this instanceof Box) {
      Box box = (Box) this;
      // Translating both graphics by left and top makes child coordinates relative to this box,
      // and the clip is shifted by the same amount; the negative translate at the end restores the
      // caller's origin.
      int wBorderLeft = left;
      int wBorderTop = top;
      int clipX = x - wBorderLeft;
      int clipY = y - wBorderTop;
      g.translate(wBorderLeft, wBorderTop);
      img.getGraphics().translate(wBorderLeft, wBorderTop);
      int count;
      if ((count = box.children.size()) > 0) {
        // The clip is trimmed to start at 0 and capped at the content size before any child is
        // tested.
        if (clipX < 0) {
          w += clipX;
          clipX = 0;
        }
        if (clipY < 0) {
          h += clipY;
          clipY = 0;
        }
        if (w > contentWidth)
          w = contentWidth;
        if (h > contentHeight)
          h = contentHeight;
        for (int i = 0; i < count; i++) {
          Widget child = (Widget) box.children.get(i);
          int cx = child.getVisualX();
          int cy = child.getVisualY();
          int cw = child.getOuterWidth();
          int ch = child.getOuterHeight();
          // Only children whose outer rectangle meets the clip are painted, each with the
          // intersection. Example: clip (0, 0, 100, 50) and a child at (10, 20) sized 30x40 gives
          // (10, 20, 30, 30).
          if (rectsOverlap(cx, cy, cw, ch, clipX, clipY, w, h)) {
            int ix = clipX;
            int iy = clipY;
            int iw = w;
            int ih = h;
            // Pull the start up to the child's corner, shrinking the size by the same amount, then
            // cap the far edges at the child's far edges.
            if (ix < cx) {
              iw -= cx - ix;
              ix = cx;
            }
            if (iy < cy) {
              ih -= cy - iy;
              iy = cy;
            }
            if (ix + iw > cx + cw)
              iw = cx + cw - ix;
            if (iy + ih > cy + ch)
              ih = cy + ch - iy;
            child.paintTo(img, g, ix, iy, iw, ih);
          }
        }

      }
      g.translate(-wBorderLeft, -wBorderTop);
      img.getGraphics().translate(-wBorderLeft, -wBorderTop);
    }
  }

  /**
   * Paints over the outer rectangle at getVisualX and getVisualY; every style property it reads
   * must already be resolved, since style is used without a null check.
   */
  public void paintBackground(Graphics g) {
    int bgColor = style.backgroundColor;
    int x = getVisualX();
    int y = getVisualY();
    int wTotal = getOuterWidth();
    int hTotal = getOuterHeight();
    // A value of 2 here fills the whole outer rounded rectangle in one color, then an inner one
    // inset by bw in the background color, both with arc 10. Example: outer 60x30 and bw 2 give an
    // inner rectangle at (x+2, y+2) of 55x25. The early return skips the image and edge strips.
    if (style.getProperty(737768677) == 2) {
      int bw = style.getProperty(-1452542531);
      g.setColor(style.getProperty(-1470826662));
      g.fillRoundRect(x, y, wTotal - 1, hTotal - 1, 10, 10);
      // A background of -1 counts as none and is replaced by another style value.
      if (bgColor == -1)
        bgColor = style.getProperty(1287124693);
      g.setColor(bgColor);
      g.fillRoundRect(x + bw, y + bw, wTotal - bw * 2 - 1, hTotal - bw * 2 - 1, 10, 10);
      return;
    } else {
      rectIter: {
        // Any non-negative background is filled; with a negative one, only the widget at index 0
        // of the Moblet layers gets a white fill.
        if (bgColor > -1) {
          g.setColor(bgColor);
          g.fillRect(x, y, wTotal, hTotal);
          break rectIter;
        }
        if (Moblet.getInstance().layers.get(0) == this) {
          g.setColor(0xFFFFFF);
          g.fillRect(x, y, wTotal, hTotal);
        }
      }
      {
        Image img;
        String imgUrl;
        AnimatedImage ai;
        // Draws only when the style names an image and the cache returns a loaded one.
        if ((imgUrl = (String) style.get("backgroundImage")) != null
            && (ai = ImageLoader.loadImage(imgUrl, this, true, false)) != null
            && (img = ai.image) != null) {
          int xPos = x;
          int yPos = y;
          int imgWidth = img.getWidth();
          int imgHeight = img.getHeight();
          // 1 tiles along the top edge, 2 down the left edge, 3 over the whole area, and anything
          // else draws one copy at the corner. Example: width 50 and image width 20 draw at x,
          // x+20 and x+40, the last copy running past the area.
          switch (style.getProperty(1666471017)) {

          case 1:
            for (; xPos < x + wTotal; xPos += imgWidth)
              g.drawImage(img, xPos, yPos, Graphics.TOP | Graphics.LEFT);
            break;
          case 2:
            for (; yPos < y + hTotal; yPos += imgHeight)
              g.drawImage(img, xPos, yPos, Graphics.TOP | Graphics.LEFT);
            break;
          case 3:
            for (; xPos < x + wTotal; xPos += imgWidth) {
              for (; yPos < y + hTotal; yPos += imgHeight)
                g.drawImage(img, xPos, yPos, Graphics.TOP | Graphics.LEFT);
              // Resetting yPos makes each column start at the top again; without it only the first
              // column would be drawn.
              yPos = y;
            }
            break;
          default:

            g.drawImage(img, x, y, Graphics.TOP | Graphics.LEFT);
            break;
          }
        }
      }
    }
    int thickness;

    // Four straight strips, each drawn only for a positive thickness: top and bottom span the full
    // width, left and right the full height, so corners are painted twice.
    if ((thickness = style.getProperty(-1452542531)) > 0) {
      g.setColor(style.getProperty(-1470826662));

      g.fillRect(x, y, wTotal, thickness);
    }

    if ((thickness = style.getProperty(-1290574193)) > 0) {
      g.setColor(style.getProperty(-1308858324));

      g.fillRect(x, y + (hTotal - thickness), wTotal, thickness);
    }

    if ((thickness = style.getProperty(-223992013)) > 0) {
      g.setColor(style.getProperty(-242276144));

      g.fillRect(x, y, thickness, hTotal);
    }

    if ((thickness = style.getProperty(-1971292586)) > 0) {
      g.setColor(style.getProperty(-1989576717));

      g.fillRect(x + (wTotal - thickness), y, thickness, hTotal);
    }
  }

  /**
   * Recomputes this widget's style before its children, then walks each Box child depth first.
   * Unlike notifyStyleChanged it compares nothing, repaints nothing and marks no layout dirty.
   */
  public final void applyStyle() {
    this.style = StyleResolver.DEFAULT.computeStyle(this);
    int count;
    if (this instanceof Box) {
      List children = ((Box) this).children;
      count = children.size();
      for (int c = 0; c < count; c++) {
        Widget child = (Widget) children.get(c);
        child.applyStyle();
      }
    }
  }

  /**
   * Through set positionType only holds 0 or 1, so exactly one of these two checks succeeds.
   */
  public final boolean isStaticPosition() {
    if (positionType == 0)
      return true;
    return false;
  }

  public final boolean isRelativePosition() {
    if (positionType == 1)
      return true;
    return false;
  }

  // --- Layout helpers ---

  public final int getDeclaredHeight() {
    // Precedence: the value from set(), then the style value, then -1. isHeightPercent follows the
    // same order, so the flag matches the number returned here.
    if (height != -1)
      return height;
    if (style != null) {
      int compHeight;
      if ((compHeight = style.getProperty(-1221029593)) != -1)
        return compHeight;
    }
    return -1;
  }

  /**
   * Same precedence as getDeclaredHeight: the field, then the style, then -1.
   */
  public final int getDeclaredWidth() {
    if (width != -1)
      return width;
    if (style != null) {
      int compWidth;
      if ((compWidth = style.getProperty(113126854)) != -1)
        return compWidth;
    }
    return -1;
  }

  /**
   * styleLeft from set wins, then the style, then -1; getTopAttr repeats this for the vertical
   * position.
   */
  public final int getLeftAttr() {
    if (styleLeft != -1)
      return styleLeft;
    if (style != null) {
      int val;
      if ((val = style.getProperty(120)) != -1)
        return val;
    }
    return -1;
  }

  public final int getTopAttr() {
    if (styleTop != -1)
      return styleTop;
    if (style != null) {
      int val;
      if ((val = style.getProperty(121)) != -1)
        return val;
    }
    return -1;
  }

  /**
   * Zeroes the content size without a repaint, unlike setContentHeight; until a size is set again,
   * invalidateRect on this widget does nothing.
   */
  public final void setBaseHeight(int baseHeight) {
    contentHeight = 0;
    this.baseHeight = baseHeight;
  }

  public final void setBaseWidth(int baseWidth) {
    contentWidth = 0;
    this.baseWidth = baseWidth;
  }

  /**
   * When neither the field nor the style gives a width, the field flag comes back, which del and
   * non-percent writes leave false.
   */
  public final boolean isWidthPercent() {
    if (width != -1)
      return widthIsPercent;
    if (style != null) {
      if (style.getProperty(113126854) != -1)
        return style.widthIsPercent;
    }
    return widthIsPercent;
  }

  public final boolean isHeightPercent() {
    if (height != -1)
      return heightIsPercent;
    if (style != null) {
      if (style.getProperty(-1221029593) != -1)
        return style.heightIsPercent;
    }
    return heightIsPercent;
  }

  /**
   * Here the style wins over the field, which is the opposite order from getDeclaredWidth and
   * getAlignVertical.
   */
  public final int getLayoutMode() {
    if (style != null) {
      int mode;
      if ((mode = style.getProperty(-1109722326)) != -1)
        return mode;
    }
    return layoutMode;
  }

  // --- Event dispatch ---

  public void dispatchKey(KeyEvent event) {
    // Reuse the shared args list to avoid allocation per event
    eventArgs.set(0, event);
    // Two handlers can run for one key: onKeyPressed first, then, while the event stays
    // unconsumed, the one for its action code. Each handler is followed by a rendered frame and a
    // System.gc request; a value stored under these names must be a JSFunction or the cast throws
    // ClassCastException.
    JSFunction handler;
    if ((handler = (JSFunction) get("onKeyPressed")) != null) {
      handler.invoke(eventArgs, this);
      MainCanvas.getInstance().renderFrame();
      System.gc();
    }
    if (!event.isConsumed()) {
      // Action codes 1 to 7 pick a named handler; any other code picks none.
      switch (event.getActionCode()) {

      case 1:
        handler = (JSFunction) get("onUpKey");
        break;
      case 2:
        handler = (JSFunction) get("onDownKey");
        break;
      case 3:
        handler = (JSFunction) get("onLeftKey");
        break;
      case 4:
        handler = (JSFunction) get("onRightKey");
        break;
      case 5:
        handler = (JSFunction) get("onClick");
        break;
      case 6:
        handler = (JSFunction) get("onLeftSoftkey");
        break;
      case 7:
        handler = (JSFunction) get("onRightSoftkey");
        break;
      default:
        handler = null;
        break;
      }
      if (handler != null) {
        handler.invoke(eventArgs, this);
        MainCanvas.getInstance().renderFrame();
        System.gc();
      }
    }
    // Bubbling continues through each ancestor until one consumes the event, and each ancestor
    // repeats both handler steps.
    Widget p;
    if ((p = parent) != null && !event.isConsumed())
      p.dispatchKey(event);
  }

  /**
   * Only this widget is tested and nothing bubbles to the parent. A point inside gives a clickable
   * widget focus even when no handler exists.
   */
  public void dispatchPointer(PointerEvent event) {
    if (containsPoint(event.x, event.y)) {
      if (isClickable())
        getRoot().setFocus(this);
      JSFunction handler;

      // onPointerPressed wins and receives the pointer event. Without it, a clickable widget runs
      // onClick with a new KeyEvent built from the canvas backKeyCode and the event's source; a
      // non-clickable one leaves the args untouched.
      if ((handler = (JSFunction) get("onPointerPressed")) == null) {
        if (isClickable()) {
          handler = (JSFunction) get("onClick");
          KeyEvent keyEvent = new KeyEvent(MainCanvas.getInstance().backKeyCode, event.getSource());

          eventArgs.set(0, keyEvent);
        }
      } else
        eventArgs.set(0, event);

      if (handler != null) {
        handler.invoke(eventArgs, this);
        // The event is marked consumed only when a handler actually ran.
        event.setConsumed(true);
        MainCanvas.getInstance().renderFrame();
        System.gc();
      }
    }
  }

  // --- Styleable interface implementations ---

  public CssStyle getStyle() {
    // The first access builds a default style, letting subclasses fill it through
    // initStyleDefaults, which does nothing here.
    if (style == null) {
      style = new CssStyle();
      initStyleDefaults(style);
    }
    return style;
  }

  public void initStyleDefaults(CssStyle s) {
  }

  public Styleable getParentStyleable() {
    return parent;
  }

  /**
   * Returns the nearest Screen ancestor, or null when the chain ends without one; a Screen is
   * never returned for itself.
   */
  public final Screen getPage() {
    if (parent == null)
      return null;
    if (parent instanceof Screen)
      return (Screen) parent;
    return parent.getPage();
  }

  public void notifyStyleChanged() {
    // The first resolution only stores the style; nothing older exists to compare, so no repaint
    // or dirty marking happens.
    if (style == null) {
      style = StyleResolver.DEFAULT.computeStyle(this);
      return;
    }

    // Snapshot of the outer size, the font group, five paint values, four border colors and the
    // background image hash; the same sets are read after computeStyle so each group can be
    // compared entry by entry.
    CssStyle oldStyle = getStyle();
    int[] oldLayoutProps = new int[2];
    int[] fontProps = new int[4];
    int[] paintProps = new int[5];
    int[] borderColorProps = new int[4];
    int oldBgHash = oldStyle.backgroundImageHash;
    oldLayoutProps[0] = getOuterWidth();
    oldLayoutProps[1] = getOuterHeight();
    fontProps[0] = oldStyle.getProperty(365601008);
    fontProps[1] = oldStyle.getProperty(-1550943582);
    fontProps[2] = oldStyle.getProperty(-734428249);
    fontProps[3] = oldStyle.getProperty(-1224696685);
    paintProps[0] = oldStyle.getProperty(94842723);
    paintProps[1] = oldStyle.getProperty(-1267206133);
    paintProps[2] = oldStyle.getProperty(1287124693);
    paintProps[3] = oldStyle.getProperty(1666471017);
    paintProps[4] = oldStyle.getProperty(640435319);
    borderColorProps[0] = oldStyle.getProperty(-1470826662);
    borderColorProps[1] = oldStyle.getProperty(-1989576717);
    borderColorProps[2] = oldStyle.getProperty(-1308858324);
    borderColorProps[3] = oldStyle.getProperty(-242276144);

    CssStyle newStyle = StyleResolver.DEFAULT.computeStyle(this);
    int[] newLayoutProps = new int[2];
    int[] newFontProps = new int[4];
    int[] newPaintProps = new int[5];
    int[] newBorderColorProps = new int[4];
    int newBgHash = newStyle.backgroundImageHash;
    newLayoutProps[0] = getOuterWidth();
    newLayoutProps[1] = getOuterHeight();
    newFontProps[0] = newStyle.getProperty(365601008);
    newFontProps[1] = newStyle.getProperty(-1550943582);
    newFontProps[2] = newStyle.getProperty(-734428249);
    newFontProps[3] = newStyle.getProperty(-1224696685);
    newPaintProps[0] = newStyle.getProperty(94842723);
    newPaintProps[1] = newStyle.getProperty(-1267206133);
    newPaintProps[2] = newStyle.getProperty(1287124693);
    newPaintProps[3] = newStyle.getProperty(1666471017);
    newPaintProps[4] = newStyle.getProperty(640435319);
    newBorderColorProps[0] = newStyle.getProperty(-1470826662);
    newBorderColorProps[1] = newStyle.getProperty(-1989576717);
    newBorderColorProps[2] = newStyle.getProperty(-1308858324);
    newBorderColorProps[3] = newStyle.getProperty(-242276144);

    boolean layoutDirty = false, textStyleDirty = false, paintDirty = false, borderDirty = false;
    int l;
    // Each loop stops at the first differing entry, since only the group's flag matters.
    for (l = 0; l < oldLayoutProps.length; l++) {
      if (oldLayoutProps[l] != newLayoutProps[l]) {
        layoutDirty = true;
        break;
      }
    }
    for (l = 0; l < fontProps.length; l++) {
      if (fontProps[l] != newFontProps[l]) {
        textStyleDirty = true;
        break;
      }
    }
    for (l = 0; l < paintProps.length; l++) {
      if (paintProps[l] != newPaintProps[l]) {
        paintDirty = true;
        break;
      }
    }
    for (l = 0; l < newBorderColorProps.length; l++) {
      if (borderColorProps[l] != newBorderColorProps[l]) {
        borderDirty = true;
        break;
      }
    }
    // A different background image hash counts as a paint change even when all five paint values
    // match.
    if (!paintDirty && oldBgHash != newBgHash)
      paintDirty = true;
    // A change in the size group forces relayout plus repaint. A change in the font group does so
    // only for TextBox2. Paint, background-image or border-color changes only repaint.
    if (layoutDirty || (this instanceof TextBox2 && textStyleDirty)) {
      markDirty(true);
      repaint();
    } else if (paintDirty || borderDirty)
      repaint();
    // Children are restyled only for size, font or paint changes; a change limited to border
    // colors stays on this widget.
    if (this instanceof Box)
      if (textStyleDirty || paintDirty || layoutDirty) {
        List children = ((Box) this).children;
        int count = children.size();
        for (int c = 0; c < count; c++) {
          Widget child = (Widget) children.get(c);
          child.notifyStyleChanged();
        }
      }
  }

  // --- Accessors ---
  public boolean isVisible() {
    return visible;
  }

  /**
   * Repainting before and after the change invalidates both the old and the new area, so a shrink
   * also clears the pixels left behind. An equal value returns at once.
   */
  public void setContentWidth(int newWidth) {
    if (contentWidth == newWidth)
      return;
    repaint();
    contentWidth = newWidth;
    repaint();
  }

  /**
   * Subtracts the same six side properties that getTotalWidth adds, so
   * setOuterWidth(getTotalWidth()) keeps the content width. Example: sides summing to 12 and an
   * argument of 100 give contentWidth 88.
   */
  public final void setOuterWidth(int newOuterWidth) {
    int styleExpand = 0;
    if (style != null) {
      styleExpand = style.getProperty(1970934485)
          + style.getProperty(-223992013)
          + style.getProperty(-1501175880)
          + style.getProperty(713848971)
          + style.getProperty(-1971292586)
          + style.getProperty(975087886);
    }
    setContentWidth(newOuterWidth - styleExpand);
  }

  public final void setContentHeight(int newHeight) {
    if (contentHeight == newHeight)
      return;
    repaint();
    contentHeight = newHeight;
    repaint();
  }

  /**
   * Vertical counterpart, removing the six properties that getTotalHeight adds.
   */
  public final void setOuterHeight(int newOuterHeight) {
    int styleExpand = 0;
    if (style != null) {
      styleExpand = style.getProperty(-1044792121)
          + style.getProperty(-1452542531)
          + style.getProperty(90130308)
          + style.getProperty(202355100)
          + style.getProperty(-1290574193)
          + style.getProperty(-289173127);
    }
    setContentHeight(newOuterHeight - styleExpand);
  }

  /**
   * The invalidated rectangle spans both positions. Moving from 10 to 15 starts at 10 minus the
   * border with width outer plus 5; moving from 15 to 10 starts at the same place with the same
   * width.
   */
  public final void setLeft(int newLeft) {
    if (left == newLeft)
      return;
    int diff = newLeft - left;
    left = newLeft;
    if (parent != null)
      parent.invalidateRect(
          newLeft - getBorderLeft() - (diff > 0 ? diff : 0),
          top - getBorderTop(),
          getOuterWidth() + (diff > 0 ? diff : -diff),
          getOuterHeight());
  }

  /**
   * Vertical counterpart of setLeft, covering the old and the new top.
   */
  public final void setTop(int newTop) {
    if (top == newTop)
      return;
    int diff = newTop - top;
    top = newTop;
    if (parent != null)
      parent.invalidateRect(
          left - getBorderLeft(),
          newTop - getBorderTop() - (diff > 0 ? diff : 0),
          getOuterWidth(),
          getOuterHeight() + (diff > 0 ? diff : -diff));
  }

  /**
   * Precedence is the field, then the style, then 0, so -1 is never returned.
   */
  public final int getAlignVertical() {
    if (alignVertical != -1)
      return alignVertical;
    if (style != null) {
      int align;
      if ((align = style.getProperty(-823824305)) != -1)
        return align;
    }
    if (alignVertical == -1)
      return 0;
    return alignVertical;
  }

  public final int getAlignHorizontal() {
    if (alignHorizontal != -1)
      return alignHorizontal;
    if (style != null) {
      int align;
      if ((align = style.getProperty(-1224632419)) != -1)
        return align;
    }
    if (alignHorizontal == -1)
      return 0;
    return alignHorizontal;
  }

  // --- JSObject overrides ---

  public Object get(String name) {
    // Geometry keys return a fresh JSNumber from live fields or getters, so script reads follow
    // the current layout rather than any stored property; the parent key returns the Box itself.
    switch (name.hashCode()) {
    case -655379712:
      return new JSNumber(baseHeight);
    case 824110285:
      return new JSNumber(baseWidth);
    case 104:
      return new JSNumber(contentHeight);
    case 119:
      return new JSNumber(contentWidth);
    case -684635771:
      return new JSNumber(getOuterHeight());
    case -423759448:
      return new JSNumber(getOuterWidth());
    case -995424086:
      return parent;
    // This key reads as JSBoolean.TRUE when never set, and the next one as "none", giving defaults
    // without storing them.
    case 466743410:
      Object val;
      return (val = super.get(name)) == null ? JSBoolean.TRUE : val;
    case 1052666732:
      return (val = super.get(name)) == null ? "none" : val;
    case 120:
      return new JSNumber(left);
    case 121:
      return new JSNumber(top);
    default:
      return super.get(name);
    }
  }

  /**
   * An invisible widget is never clickable, whatever clickable holds; focus search and pointer
   * dispatch both rely on this.
   */
  public final boolean isClickable() {
    if (!isVisible())
      return false;
    return clickable;
  }

  // --- Layout properties ---

  public final int getTotalWidth() {
    // Content plus all six side properties, the same set that getLeftInset and getRightInset
    // together with the borders cover.
    int styleExpand = 0;
    if (style != null) {
      styleExpand = style.getProperty(1970934485)
          + style.getProperty(-223992013)
          + style.getProperty(-1501175880)
          + style.getProperty(713848971)
          + style.getProperty(-1971292586)
          + style.getProperty(975087886);
    }
    return contentWidth + styleExpand;
  }

  public final int getTotalHeight() {
    int styleExpand = 0;
    if (style != null) {
      styleExpand = style.getProperty(-1044792121)
          + style.getProperty(-1452542531)
          + style.getProperty(90130308)
          + style.getProperty(202355100)
          + style.getProperty(-1290574193)
          + style.getProperty(-289173127);
    }
    return contentHeight + styleExpand;
  }

  public final int getVisualX() {
    return left - getBorderLeft();
  }

  public final int getVisualY() {
    return top - getBorderTop();
  }

  /**
   * Screens report their bare content size. Other widgets add four of the six side properties,
   * leaving out the two that only the insets add.
   */
  public final int getOuterWidth() {
    if (this instanceof Screen)
      return contentWidth;
    int styleExpand = 0;
    if (style != null) {
      styleExpand = style.getProperty(-223992013)
          + style.getProperty(-1501175880)
          + style.getProperty(713848971)
          + style.getProperty(-1971292586);
    }
    return contentWidth + styleExpand;
  }

  public final int getOuterHeight() {
    if (this instanceof Screen)
      return contentHeight;
    int styleExpand = 0;
    if (style != null) {
      styleExpand = style.getProperty(-1452542531)
          + style.getProperty(90130308)
          + style.getProperty(202355100)
          + style.getProperty(-1290574193);
    }

    return contentHeight + styleExpand;
  }

  /**
   * Screens have no border; otherwise this is the two values getTopInset adds after its first.
   */
  public final int getBorderTop() {
    if (this instanceof Screen)
      return 0;
    int border = 0;
    if (style != null)
      border = style.getProperty(90130308)
          + style.getProperty(-1452542531);
    return border;
  }

  public final int getBorderLeft() {
    if (this instanceof Screen)
      return 0;
    int border = 0;
    if (style != null)
      border = style.getProperty(-1501175880)
          + style.getProperty(-223992013);
    return border;
  }

  /**
   * Each inset adds three properties on one side: the two border values plus one more, which is
   * the part getOuterWidth leaves out.
   */
  public final int getLeftInset() {
    int inset = 0;
    if (style != null)
      inset = style.getProperty(1970934485)
          + style.getProperty(-223992013)
          + style.getProperty(-1501175880);
    return inset;
  }

  public int getRightInset() {
    int inset = 0;
    if (style != null)
      inset = style.getProperty(975087886)
          + style.getProperty(-1971292586)
          + style.getProperty(713848971);
    return inset;
  }

  public final int getTopInset() {
    int inset = 0;
    if (style != null)
      inset = style.getProperty(-1044792121)
          + style.getProperty(-1452542531)
          + style.getProperty(90130308);
    return inset;
  }

  public int getBottomInset() {
    int inset = 0;
    if (style != null)
      inset = style.getProperty(-289173127)
          + style.getProperty(-1290574193)
          + style.getProperty(202355100);
    return inset;
  }

  public String getCSSClass() {
    return cssClass;
  }

  public String getId() {
    return id;
  }

  public String getName() {
    return name;
  }

  /**
   * Walks to the nearest Screen ancestor and compares its focus with this widget; a detached
   * widget returns false.
   */
  public boolean hasFocus() {
    Widget p = parent;
    while (p != null && !(p instanceof Screen))
      p = p.parent;
    if (p != null && ((Screen) p).focus == this)
      return true;
    return false;
  }

  /**
   * The flag is set before onShow runs with null args, so the handler already sees shown as true;
   * hide follows the same order.
   */
  public void show() {
    shown = true;
    JSFunction onShow;
    if ((onShow = (JSFunction) get("onShow")) != null)
      onShow.invoke(null, this);
  }

  public void hide() {
    shown = false;
    JSFunction onHide;
    if ((onHide = (JSFunction) get("onHide")) != null)
      onHide.invoke(null, this);
  }

  // --- Focus navigation ---

  public Widget findNext(Widget current, boolean cycle, boolean upward) {
    // Searches siblings after this one, then optionally wraps, then optionally continues from the
    // parent's position. Example: children A, this, C and E, where C is a non-clickable Box whose
    // findFocused returns D, yield D before E is reached.
    Box p = parent;
    if (p == null)
      return null;
    boolean seen = false;
    for (int i = 0; i < p.children.size(); i++) {
      Widget child = (Widget) p.children.get(i);
      if (seen) {
        if (child.isClickable())
          return child;
        if (child instanceof Box) {
          Widget focusable;
          if ((focusable = ((Box) child).findFocused()) != null)
            return focusable;
        }
      }
      if (child == this)
        seen = true;
    }
    // The wrap pass starts at the first sibling. current and non-clickable siblings are only
    // searched inside when they are Boxes, a result equal to current is skipped, and the first
    // other clickable sibling that is not this wins.
    if (cycle) {
      for (int i = 0; i < p.children.size(); i++) {
        Widget child;
        if ((child = (Widget) p.children.get(i)) == current
            || !child.isClickable()) {
          if (child instanceof Box) {
            Widget focusable;
            if ((focusable = ((Box) child).findFocused()) != null && focusable != current)
              return focusable;
          }
        } else if (child != this)
          return child;
      }
    }
    // Going up asks the parent to search its own later siblings with the same current, so wrap
    // passes there still skip it.
    if (upward)
      return p.findNext(current, cycle, upward);
    return null;
  }

  /**
   * Mirror of findNext, scanning children from the last index down.
   */
  public Widget findPrevious(Widget current, boolean cycle, boolean upward) {
    Box p = parent;
    if (p == null)
      return null;
    boolean seen = false;
    for (int i = p.children.size() - 1; i >= 0; i--) {
      Widget child = (Widget) p.children.get(i);
      if (seen) {
        if (child.isClickable())
          return child;
        if (child instanceof Box) {
          Widget focusable;
          if ((focusable = ((Box) child).findFocused()) != null)
            return focusable;
        }
      }
      if (child == this)
        seen = true;
    }
    if (cycle) {
      for (int i = p.children.size() - 1; i >= 0; i--) {
        Widget child;
        if ((child = (Widget) p.children.get(i)) == current
            || !child.isClickable()) {
          if (child instanceof Box) {
            Widget focusable;
            if ((focusable = ((Box) child).findFocused()) != null && focusable != current)
              return focusable;
          }
        } else if (child != this)
          return child;
      }
    }
    if (upward)
      return p.findPrevious(current, cycle, upward);
    return null;
  }

  /**
   * Climbs to the nearest Screen ancestor; a widget with no parent must itself be a Screen, or the
   * cast throws ClassCastException.
   */
  public final Screen getRoot() {
    Widget p;
    if ((p = parent) == null)
      return (Screen) this;
    if (p instanceof Screen)
      return (Screen) p;
    return p.getRoot();
  }

  /**
   * Grid parents in modes 0 and 1 step by columns through the child indices. For example, with 3
   * columns, 4 rows and index 1, it checks 4, 7, 10. Otherwise focus enters this Box, then a later
   * sibling in a vertical parent, then the parent, then an upward search.
   */
  public void moveFocusDown(boolean dontSkip) {
    if (parent instanceof GridBox) {
      GridBox gridBox = (GridBox) parent;
      int mode = gridBox.getLayoutMode();
      if (mode == 1 || mode == 0) {
        List children = gridBox.children;
        int index = gridBox.indexOfChild(this);
        int cols = gridBox.getColumns();
        int rows = gridBox.getRows();
        int size = cols * rows;
        // children.get must accept indices up to cols * rows - 1 and returns null for empty cells.
        // For an empty cell, the inner loop scans back only while prev stays above (rows - 1) *
        // cols.
        for (int i = index + cols; i <= size - 1; i += cols) {
          Widget child;
          if ((child = (Widget) children.get(i)) == null) {
            // Empty cell: look back along the last row for a focusable child
            for (int prev = i - 1; prev > (rows - 1) * cols; prev--) {
              Widget widget;
              if ((widget = (Widget) children.get(prev)) != null && widget
                  .isClickable()) {
                getRoot().setFocus(widget);
                return;
              }
            }
          } else {
            if (child.isClickable()) {
              getRoot().setFocus(child);
              return;
            }
          }
        }
      } else if (gridBox.getLayoutMode() == 2);
    }
    // Without a grid move, a Box first hands focus inward to whatever its findFocused returns.
    Widget target = null;
    if (this instanceof Box)
      target = ((Box) this).findFocused();
    if (target != null) {
      getRoot().setFocus(target);
      return;
    }
    // A sibling found here stops the fallback, because target is no longer null.
    Widget p = parent;
    if (p != null) {
      // Only a vertical parent, mode 2, gets the sibling step without climbing; other parents go
      // straight to the parent checks.
      if (p.getLayoutMode() == 2)
        if ((target = findNext(this, dontSkip, false)) != null)
          getRoot().setFocus(target);
      if (target == null) {
        // The parent takes focus itself when clickable; otherwise its findNext searches past it
        // with upward set, passing this as current.
        if (p.isClickable()) {
          getRoot().setFocus(p);
          return;
        }
        Widget found;
        if ((found = p.findNext(this, dontSkip, true)) != null) {
          getRoot().setFocus(found);
          return;
        }
      }
    } else {
      if (this instanceof Box)
        target = ((Box) this).findFocused();
      if (target != null)
        getRoot().setFocus(target);
    }
  }

  /**
   * Same as moveFocusDown but stepping back by columns, using findPrevious, with no empty-cell
   * handling.
   */
  public void moveFocusUp(boolean dontSkip) {
    if (parent instanceof GridBox) {
      GridBox gridBox = (GridBox) parent;
      int mode = gridBox.getLayoutMode();
      if (mode == 1 || mode == 0) {
        int index = gridBox.indexOfChild(this);
        int cols = gridBox.getColumns();
        // Steps back one row at a time; with 3 columns and index 7 it checks 4, then 1.
        for (int i = index - cols; i >= 0; i -= cols) {
          Widget child;
          if ((child = (Widget) gridBox.children.get(i)).isClickable()) {
            getRoot().setFocus(child);
            return;
          }
        }
      }
    }
    Widget target = null;
    if (this instanceof Box)
      target = ((Box) this).findFocused();
    if (target != null) {
      getRoot().setFocus(target);
      return;
    }
    Widget p = parent;
    if (p != null) {
      // Same vertical-parent step as moving down, using findPrevious.
      if (p.getLayoutMode() == 2)
        if ((target = findPrevious(this, dontSkip, false)) != null)
          getRoot().setFocus(target);
      if (target == null) {
        if (p.isClickable()) {
          getRoot().setFocus(p);
          return;
        }
        Widget found;
        if ((found = p.findPrevious(this, dontSkip, true)) != null) {
          getRoot().setFocus(found);
          return;
        }
      }
    } else {
      Widget focusable;
      if (this instanceof Box
          && (focusable = ((Box) this).findFocused()) != null) {
        getRoot().setFocus(focusable);
        return;
      }
    }
  }

  /**
   * In a grid in mode 0 or 1, focus goes to the first clickable child at a later index, across row
   * breaks: index 2 with 3 columns checks index 3 first. The fallback uses findNext only when the
   * parent is horizontal, mode 1.
   */
  public void moveFocusRight(boolean dontSkip) {
    if (parent instanceof GridBox) {
      GridBox gridBox = (GridBox) parent;
      int mode = gridBox.getLayoutMode();
      if (mode == 1 || mode == 0) {
        int index = gridBox.indexOfChild(this);
        int size = gridBox.children.size();
        for (int i = index + 1; i < size; i++) {
          Widget child;
          if ((child = (Widget) gridBox.children.get(i)).isClickable()) {
            getRoot().setFocus(child);
            return;
          }
        }

      } else if (gridBox.getLayoutMode() == 2);
    }
    Widget target = null;
    if (this instanceof Box)
      target = ((Box) this).findFocused();
    if (target != null) {
      getRoot().setFocus(target);
      return;
    }
    Widget p = parent;
    if (p != null) {
      if (p.getLayoutMode() == 1)
        if ((target = findNext(this, dontSkip, false)) != null)
          getRoot().setFocus(target);
      if (target == null) {
        if (p.isClickable()) {
          getRoot().setFocus(p);
          return;
        }
        Widget found;
        if ((found = p.findNext(this, dontSkip, true)) != null) {
          getRoot().setFocus(found);
          return;
        }
      }
    } else {
      Widget focusable;
      if (this instanceof Box
          && (focusable = ((Box) this).findFocused()) != null) {
        getRoot().setFocus(focusable);
        return;
      }
    }
  }

  /**
   * Mirror of moveFocusRight: earlier grid indices first, then findPrevious for a horizontal
   * parent.
   */
  public void moveFocusLeft(boolean dontSkip) {
    if (parent instanceof GridBox) {
      GridBox gridBox = (GridBox) parent;
      int mode = gridBox.getLayoutMode();
      if (mode == 1 || mode == 0) {
        int index = gridBox.indexOfChild(this);
        for (int i = index - 1; i >= 0; i--) {
          Widget child;
          if ((child = (Widget) gridBox.children.get(i)).isClickable()) {
            getRoot().setFocus(child);
            return;
          }
        }
      } else if (gridBox.getLayoutMode() == 2);
    }
    Widget target = null;
    if (this instanceof Box)
      target = ((Box) this).findFocused();
    if (target != null) {
      getRoot().setFocus(target);
      return;
    }
    Widget p = parent;
    if (p != null) {
      if (p.getLayoutMode() == 1)
        if ((target = findPrevious(this, dontSkip, false)) != null)
          getRoot().setFocus(target);
      if (target == null) {
        if (p.isClickable()) {
          getRoot().setFocus(p);
          return;
        }
        Widget found;
        if ((found = p.findPrevious(this, dontSkip, true)) != null) {
          getRoot().setFocus(found);
          return;
        }
      }
    } else {
      Widget focusable;
      if (this instanceof Box
          && (focusable = ((Box) this).findFocused()) != null) {
        getRoot().setFocus(focusable);
        return;
      }
    }
  }
}
