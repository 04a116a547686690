package app.layout;

import com.elravan.mjx.util.List;

/**
 * Static layout passes over a widget tree. laidOut is set true once a widget has been arranged
 * in this pass.
 */
public final class LayoutEngine
{
  public static void layoutNode(Widget widget)
  {
    Widget parent = widget.parent;

    // Root node that has already been laid out
    if (parent == null && widget.laidOut) {
      return;
    }
    // Parent has already been laid out
    if (parent != null && parent.laidOut) {
      return;
    }

    // Text size is refreshed before arrangeNode reads contentWidth and contentHeight from it.
    if (widget instanceof TextBox2) {
      ((TextBox2) widget).updateSize();
    }

    // Propagate layout recursively
    if (widget instanceof Box) {
      Box box = (Box) widget;
      // Children are arranged before their box, so their extents are already summed into the box's
      // base size when the box takes its own size from it.
      for (int child = 0; child < box.children.size(); child++) {
        layoutNode((Widget) box.children.get(child));
      }
    }

    // Positioning across mode
    arrangeNode(widget);

    // Kick off compute from root
    if (parent == null && widget.isVisible()) {
      // Size resolution and alignment run only from a visible root, and only once the whole tree
      // has been arranged.
      resolveChildSizes(widget);

      // Run again unless the node has been marked
      if (!widget.laidOut) {
        layoutNode(widget);
      }

      finishLayout(widget);
    }
  }

  private static void arrangeNode(Widget widget)
  {
    Box parent = widget.parent;

    // Reset the parent's base size when the node is its first child
    if (parent != null) {
      // Only the first child resets its parent's base size, so the children's extents add up from
      // zero on every pass. The parent always holds the widget, so get(0) exists.
      if (parent.children.get(0) == widget) {
        parent.setBaseHeight(0);
        parent.setBaseWidth(0);
      }
    }

    // Visible flow
    if (!widget.isVisible()) {
      return;
    }

    // Percent sizes count as 0 here and are resolved later by the distribute methods.
    int declaredWidth = widget.isWidthPercent() ? 0 : widget.getDeclaredWidth();
    int declaredHeight = widget.isHeightPercent() ? 0 : widget.getDeclaredHeight();

    // Take the declared size, or the base size when none is declared;
    // images always take it again.
    if (widget.contentWidth == 0 || widget instanceof ImageBox) {
      // A declared size of 0 or less falls back to the base size built up by the children.
      int w = declaredWidth > 0 ? declaredWidth : widget.baseWidth;
      widget.setContentWidth(w);
    }

    if (widget.contentHeight == 0 || widget instanceof ImageBox) {
      int h = declaredHeight > 0 ? declaredHeight : widget.baseHeight;
      widget.setContentHeight(h);
    }

    // Only apply arrangement to widgets in STATIC flow
    if (parent == null || !widget.isStaticPosition())
    {
      // Handle standalone layout or explicit root placement
      if (!widget.isStaticPosition()) {
        // left and top are offset from their current values, so arranging the widget twice would
        // shift it twice.
        if (widget.laidOut) {
          return; // Standalone elements shouldn't re-layout repeatedly
        }
        widget.setLeft(widget.left + widget.getLeftInset());
        widget.setTop(widget.top + widget.getTopInset());
        if (parent != null) {
          // Clearing suppressed makes finishLayout align the parent again.
          parent.suppressed = false;
        }
      }
      widget.laidOut = true;
      return;
    }

    if (parent instanceof GridBox) {
      int rows = ((GridBox) parent).getRows();
      int columns = ((GridBox) parent).getColumns();
      if (rows > 0 && columns > 0) {

        // Retrieve node index from container
        int index = 0;
        List kids = parent.children;
        // If the widget is not found, index stays 0 and it is placed as the first cell.
        int count = kids.size();
        for (int i = 0; i < count; i++) {
          Widget kid = (Widget) kids.get(i);
          if (kid == widget) {
            index = i;
            break;
          }
        }

        // Precompute grid sizes
        int gridWidth = parent.isWidthPercent() ? 0 : parent.getDeclaredWidth();
        int gridHeight = parent.isHeightPercent() ? 0 : parent.getDeclaredHeight();

        // Cell spacing along x
        int cellWidth = columns > 0 ? gridWidth / columns : 0;

        // Cell spacing along y
        int cellHeight = rows > 0 ? gridHeight / rows : 0;

        // Locate grid position
        int cellRow = 0;
        // columns is the count of cells in a line: index = 5 and columns = 3 give cellRow = 1 and
        // cellColumn = 2.
        int cellColumn = 0;
        if (rows > 0) {
          cellRow = index / columns;
          cellColumn = index % columns;
        }

        // Left position from the cell spacing
        if (cellWidth > 0) {
          widget.setLeft(cellWidth * cellColumn + widget.getLeftInset());
          widget.setOuterWidth(cellWidth);
        } else {
          // Incremental fill
          int bs = 0;
          // Every child whose index is a multiple of columns starts at 0; any other child follows
          // the right edge of the previous child.
          if (index > 0 && (index % columns) > 0) {
            Widget previous = (Widget) parent.children.get(index - 1);
            bs = previous.left + previous.contentWidth + previous.getRightInset();
          }
          widget.setLeft(bs + widget.getLeftInset());
          bs = widget.left + widget.contentWidth + widget.getRightInset();
          if (bs > parent.baseWidth) {
            parent.setBaseWidth(bs);
          }
        }

        // Top position from the cell spacing
        if (cellHeight > 0) {
          widget.setTop(cellHeight * cellRow + widget.getTopInset());
          widget.setOuterHeight(cellHeight);
        } else {
          // Incremental fill
          int bs = 0;
          // The cell above is the child at index - columns.
          if (index >= columns) {
            Widget above = (Widget) parent.children.get(index - columns);
            bs = above.top + above.contentHeight + above.getBottomInset();
          }
          widget.setTop(bs + widget.getTopInset());
          bs = widget.top + widget.contentHeight + widget.getBottomInset();
          if (bs > parent.baseHeight) {
            parent.setBaseHeight(bs);
          }
          int height = widget.contentHeight;

          // Row alignment
          if ((index % columns) > 0) {
            int previousHeight = ((Widget) parent.children.get(index - 1)).contentHeight;
            if (previousHeight > height) {
              // Force row height
              widget.setContentHeight(previousHeight);
              bs = widget.top + widget.contentHeight + widget.getBottomInset();
              if (bs > parent.baseHeight) {
                parent.setBaseHeight(bs);
              }
            } else if (previousHeight < height) {
              // Grow earlier widgets vertical to common row height
              int rowStart = index - (index % columns);
              for (int cell = rowStart; cell < index; cell++) {
                Widget rowWidget = (Widget) parent.children.get(cell);
                int hcur = rowWidget.getTotalHeight();
                rowWidget.setOuterHeight(height);
                int hdif = height - hcur;

                // Lower sibling widgets
                int rowsBelow = rows - cell / columns - 1;
                for (int e = 1; e <= rowsBelow; e++) {
                  Widget below = (Widget) parent.children.get(cell + e * columns);
                  if (below != null) {
                    int pos = below.top + hdif;
                    below.setTop(pos);
                    if (e == rows - 1) {
                      bs = pos + below.contentHeight + below.getBottomInset();
                      if (bs > parent.baseHeight) {
                        parent.setBaseHeight(bs);
                      }
                    }
                  }
                }
              }
            }
          }
        }
      }
    } else {
      int sx = widget.getLeftAttr();
      int sy = widget.getTopAttr();

      int layout = parent.getLayoutMode();
      // Children of a ScrollBox always use placement mode 0.
      if (widget.parent instanceof ScrollBox) {
        layout = 0;
      }

      // Apply layout mode
      switch (layout) {
        // Placement at the given position
        case 0: {
          // A value of -1 on a widget not yet placed falls back to the start margin; a placed one
          // (e.g. scrolled content) stays where it is.
          if (sx == -1 && widget.left == 0) {
            widget.setLeft(widget.getLeftInset());
          } else if (sx != -1) {
            widget.setLeft(sx);
          }
          if (sy == -1 && widget.top == 0) {
            widget.setTop(widget.getTopInset());
          } else if (sy != -1) {
            widget.setTop(sy);
          }
          // In mode 0 the parent's base size grows to the largest extent of its children.
          int bs = widget.getTotalHeight();
          if (bs > parent.baseHeight) {
            parent.setBaseHeight(bs);
          }
          bs = widget.getTotalWidth();
          if (bs > parent.baseWidth) {
            parent.setBaseWidth(bs);
          }
        }
        break;

        // Horizontal flow
        case 1: {
          // baseWidth works as a running cursor: the widget starts at the right edge of the child
          // before it.
          widget.setLeft((parent != null ? parent.baseWidth : 0) + widget.getLeftInset());
          if (sy == -1) {
            widget.setTop(widget.getTopInset());
          } else {
            widget.setTop(sy);
          }
          // Compute horizontal layout boundary
          int pos = widget.left + widget.contentWidth + widget.getRightInset();
          int bs = widget.getTotalHeight();
          if (bs > parent.baseHeight) {
            parent.setBaseHeight(bs);
          }
          // The width is assigned, not maximised, so the cursor advances to this widget's right
          // edge.
          parent.setBaseWidth(pos);
        }
        break;

        // Vertical flow
        case 2: {
          // Same cursor scheme as mode 1, running down the vertical axis.
          int pos = parent != null ? parent.baseHeight : 0;
          // Set position on screen
          if (sx == -1) {
            widget.setLeft(widget.getLeftInset());
          } else {
            widget.setLeft(sx);
          }
          // Needs absolute vertical placement
          widget.setTop(pos + widget.getTopInset());
          pos = widget.top + widget.contentHeight + widget.getBottomInset();
          parent.setBaseHeight(pos);
          int bs = widget.getTotalWidth();
          if (bs > parent.baseWidth) {
            parent.setBaseWidth(bs);
          }
        }
        break;

        default: {
        }
        break;
      }

      parent.suppressed = false;
    }
    widget.laidOut = true;
  }

  private static void finishLayout(Widget widget)
  {
    // Layout children
    if (widget instanceof Box) {
      // Post-order walk: children are aligned before their box is.
      Box box = (Box) widget;
      for (int child = 0; child < box.children.size(); child++) {
        // Recursion processes dependent widgets first
        finishLayout((Widget) box.children.get(child));
      }
    }

    // suppressed stays true until a child's arrangement clears it, so unchanged boxes are not
    // aligned again.
    if (!widget.suppressed) {
      // Align child elements
      alignChildren(widget);

      // Reduce calls late-recursion
      widget.suppressed = true;
    }
  }

  /**
   *  Aligns children inside elements according to the attribute settings.
   */
  private static void alignChildren(Widget widget)
  {
    // Measure the extent of the visible static children
    int ymax = 0;
    // Only visible children with positionType 0 are measured and moved. In mode 1 widths add up
    // and the tallest bottom edge counts. Other modes add heights and take the widest right edge.
    int xmax = 0;
    if (widget instanceof Box) {
      Box box = (Box) widget;
      for (int i = 0; i < box.children.size(); i++) {
        Widget child = (Widget) box.children.get(i);
        if (child.positionType == 0 && child.isVisible()) {
          if (widget.getLayoutMode() == 1) {
            xmax += child.getTotalWidth();
            int pos = child.top + child.getTotalHeight();
            ymax = pos > ymax ? pos : ymax;
          } else {
            ymax += child.getTotalHeight();
            int pos = child.left + child.getTotalWidth();
            xmax = pos > xmax ? pos : xmax;
          }
        }
      }

      // Free space left on each axis
      int xd = widget.contentWidth - xmax;
      // Free space goes negative when the children overflow, so centring then shifts them up or
      // left. For example, contentWidth 200 with 120 of children gives xd 80, and centring shifts
      // each child by 40.
      int yd = widget.contentHeight - ymax;

      boolean cx = false;
      boolean ax = false;
      boolean cy = false;
      boolean ay = false;

      //Set values for x-y alignment
      int align = widget.getAlignHorizontal();
      // Horizontal code 1 centres and 2 aligns to the end. Vertical code 1 centres and 3 aligns to
      // the end. Any other code leaves positions as they are.
      switch (align) {
        case 1: {
          cx = !cx;
        }
        break;
        case 2: {
          ax = !ax;
        }
        break;
      }

      align = widget.getAlignVertical();
      switch (align) {
        case 1: {
          cy = !cy;
        }
        break;
        case 3: {
          ay = !ay;
        }
        break;
      }

      for (int i = 0; i < box.children.size(); i++) {
        Widget child = (Widget) box.children.get(i);
        if (child.positionType == 0 && child.isVisible()) {
          // Horizontal alignment
          if (widget.getLayoutMode() == 1) {
            if (cx) {
              child.setLeft(child.left + xd / 2);
            } else if (ax) {
              child.setLeft(child.left + xd);
            }
            // Vertical alignment
            if (cy) {
              child.setTop(child.top + (widget.contentHeight - child.getTotalHeight()) / 2);
            } else if (ay) {
              // On the cross axis, end alignment sets top to an absolute value instead of adding
              // an offset.
              child.setTop(widget.contentHeight - child.getTotalHeight());
            }
          } else if (widget.getLayoutMode() == 2) {
            // Boxes in a mode other than 1 or 2 are measured but not moved.
            if (cy)
              child.setTop(child.top + yd / 2);
            else if (ay)
              child.setTop(child.top + yd);
            if (cx)
              child.setLeft(child.left + (widget.contentWidth - child.getTotalWidth()) / 2);
            else if (ax)
              child.setLeft(widget.contentWidth - child.getTotalWidth());
          }
        }
      }
    }
  }

  private static void growAncestorsVertically(Widget widget)
  {
    // bottom is the lowest bottom edge among the widget and its siblings (moved down after it),
    // including the end padding.
    int bottom = 0;
    Box p = widget.parent;
    for (int i = 0; p != null && i < p.children.size(); i++) {
      Widget sibling = (Widget) p.children.get(i);
      bottom = Math.max(bottom, sibling.top + sibling.contentHeight + sibling.getBottomInset());
    }
    // The parent grows only when it is shorter than bottom and none of the listed size checks hold.
    if (p != null && p.contentHeight < bottom && !p.isHeightPercent()
      && p.getDeclaredHeight() <= 0) {
      int oldTotal = p.getTotalHeight();
      p.setBaseHeight(bottom);
      p.setContentHeight(bottom);
      // growth is the change in total height. For example, 100 growing to 130 moves later siblings
      // down by 30, but only in a mode-2 grandparent.
      int growth = p.getTotalHeight() - oldTotal;
      Box grandparent = p.parent;
      if (grandparent != null && grandparent.getLayoutMode() == 2) {
        boolean found = false;
        for (int i = 0; i < grandparent.children.size(); i++) {
          Widget sibling = (Widget) grandparent.children.get(i);
          if (found) {
            sibling.setTop(sibling.top + growth);
          }
          if (sibling == p) {
            found = true;
          }
        }
      }
      // The recursion climbs until an ancestor needs no growth or the root is reached.
      growAncestorsVertically(p);
    }
  }

  private static void growAncestorsHorizontally(Widget widget)
  {
    // Mirror of growAncestorsVertically on the horizontal axis.
    int right = widget.left + widget.contentWidth + widget.getRightInset();
    Box p = widget.parent;
    if (p != null && p.contentWidth < right && !p.isWidthPercent()
      && p.getDeclaredWidth() <= 0) {
      int oldTotal = p.getTotalWidth();
      p.setBaseWidth(right);
      p.setContentWidth(right);
      int growth = p.getTotalWidth() - oldTotal;
      Box grandparent = p.parent;
      if (grandparent != null && grandparent.getLayoutMode() == 1) {
        boolean found = false;
        for (int i = 0; i < grandparent.children.size(); i++) {
          Widget sibling = (Widget) grandparent.children.get(i);
          if (found) {
            sibling.setLeft(sibling.left + growth);
          }
          if (sibling == p) {
            found = true;
          }
        }
      }
      growAncestorsHorizontally(p);
    }
  }

  /**
   * Widths are resolved before heights. The children of a GridBox are not visited.
   */
  private static void resolveChildSizes(Widget root)
  {
    if (root instanceof Box) {
      Box box = (Box) root;

      int len = box.children.size();
      if (len > 0) {
        // Resolve width of elements
        distributeGridWidth(box, box.getAvailableWidth());

        // Resolve height of elements
        distributeGridHeight(box, box.getAvailableHeight());

        // Propagate layout recursively
        if (!(box instanceof GridBox)) {
          for (int child = 0; child < len; child++) {
            resolveChildSizes((Widget) box.children.get(child));
          }
        }
      }
    } else if (root instanceof TextBox2) {
      // The parent's width is known now: text wrapped to a new height marks the tree for another
      // pass.
      ((TextBox2) root).updateSize();
    }
  }

  /**
   *  Distribute width for elements.
   */
  private static void distributeGridWidth(Box grid, int viewWidth)
  {
    if (grid instanceof GridBox) {
      // Layout grid cells; distribute along the main axis
      GridBox gridBox = (GridBox) grid;

      // getColumns() must be non-zero here. For example, contentWidth 300 and 3 columns give each
      // cell 100.
      int count = grid.children.size();
      int cols = gridBox.getColumns();

      // Equal share of the width for each cell
      int cellWidth = grid.contentWidth / cols;

      for (int i = 0; i < count; i++) {
        Widget cell = (Widget) grid.children.get(i);
        int wcur = cell.getTotalWidth();
        cell.setOuterWidth(cellWidth);
        int wdif = cellWidth - wcur;

        // Translate following elements
        int cellsAfter = cols - i % cols - 1;
        // cellsAfter is the number of cells left in the same row. With cols = 3, child 4 has 1 cell
        // after it.
        for (int e = 1; e <= cellsAfter; e++) {
          Widget next = (Widget) grid.children.get(i + e);
          if (next != null) {
            int pos = next.left + wdif;
            next.setLeft(pos);
          }
        }
      }
    } else {
      // Reserve percent width
      int percentSum = 0;
      // percentSum is the sum of the percent values of the static children, and is used only in
      // mode 1.
      if (grid.getLayoutMode() == 1) {
        percentSum = sumChildWidths(grid);
      }

      // Ensure that the main axis is filled completely
      int count = grid.children.size();
      for (int i = 0; i < count; i++) {
        Widget child = (Widget) grid.children.get(i);
        // Handle visible containers
        if (child.isVisible()) {
          int xout = 0;
          if (child.isWidthPercent()) {
            int percent = child.getDeclaredWidth();
            if (child.isStaticPosition()) {
              // Handle over provisioned nodes during propagation
              if (percentSum > 100 && grid.getLayoutMode() == 1) {
                // When the percents add up past 100 they are scaled down. With percentSum = 200 and
                // percent = 50, rate = 50 * 50 / 100 = 25, so xout = viewWidth / 4.
                int rate = percent * (10000 / percentSum) / 100;
                xout = viewWidth * rate / 100;
              } else {
                xout = viewWidth * percent / 100;
              }
            } else if (child.isRelativePosition()) {
              xout = grid.contentWidth * percent / 100;
            }
          }
          if (xout > 0) {
            // The sizes are taken before the resize, so dx and dy are the change it causes.
            int oldWidth = child.getTotalWidth();
            int oldHeight = child.getTotalHeight();

            // Save margins for true width
            child.setContentWidth(xout - child.getLeftInset() - child.getRightInset());

            // Fix offset of elements
            if (grid.getLayoutMode() == 1 && child.isStaticPosition()) {
              // In mode 1, each later static sibling moves by the change in width.
              int dx = xout - oldWidth;
              // Iterate all further elements
              for (int j = i + 1; j < grid.children.size(); j++) {
                Widget sibling = (Widget) grid.children.get(j);
                if (sibling.isStaticPosition()) {
                  sibling.setLeft(sibling.left + dx);
                }
              }
            }

            // Update the height
            if (grid.getLayoutMode() == 2 && child instanceof TextBox2) {
              if (child.isWidthPercent() && child.isStaticPosition()) {
                int dy = child.getTotalHeight() - oldHeight;

                // Iterate all further elements
                for (int j = i + 1; j < grid.children.size(); j++) {
                  Widget sibling = (Widget) grid.children.get(j);
                  if (sibling.isStaticPosition()) {
                    sibling.setTop(sibling.top + dy);
                  }
                }
              }
            }
          }
          // Apply policy changes on node
          if (child.isStaticPosition()) {
            if (child.isWidthPercent()) {
              if (child instanceof TextBox2) {
                growAncestorsVertically(child);
              } else if (child instanceof ImageBox) {
                if (((ImageBox) child).getImage() != null
                  && ((ImageBox) child).getImage().getWidth() != 0
                  && child.getDeclaredHeight() <= 0
                  && child.get("transform").equals("fit")) {
                  // factor is a percent scale. For example, contentWidth 150 over an image width
                  // of 300 gives 50, and an image height of 200 then gives newHeight 100.
                  int factor = child.contentWidth * 100
                    / ((ImageBox) child).getImage().getWidth();
                  int newHeight = ((ImageBox) child).getImage().getHeight()
                    * factor / 100;
                  int hdif = newHeight - child.contentHeight;
                  if (hdif != 0) {
                    child.setBaseHeight(newHeight);
                    child.setContentHeight(newHeight);
                    ((ImageBox) child).clearScaledImage();
                    growAncestorsVertically(child);
                    shiftSiblingsDown(child, hdif);
                  }
                }
              }
            }
          }
        }
      }
    }
  }

  /**
   * Only mode-2 parents are shifted, and only the siblings after the widget move.
   */
  private static void shiftSiblingsDown(Widget widget, int dy)
  {
    Box p = widget.parent;
    if (p != null && p.getLayoutMode() == 2) {
      boolean found = false;
      for (int i = 0; i < p.children.size(); i++) {
        Widget sibling = (Widget) p.children.get(i);
        if (found) {
          sibling.setTop(sibling.top + dy);
        }
        if (sibling == widget) {
          found = true;
        }
      }
    }
  }

  /**
   * Only mode-1 parents are shifted, and only the siblings after the widget move.
   */
  private static void shiftSiblingsRight(Widget widget, int dx)
  {
    Box p = widget.parent;
    if (p != null && p.getLayoutMode() == 1) {
      boolean found = false;
      for (int i = 0; i < p.children.size(); i++) {
        Widget sibling = (Widget) p.children.get(i);
        if (found) {
          sibling.setLeft(sibling.left + dx);
        }
        if (sibling == widget) {
          found = true;
        }
      }
    }
  }

  /**
   *  Resolve the height for inline containers.
   */
  private static void distributeGridHeight(Box grid, int viewHeight)
  {
    if (grid instanceof GridBox) {
      // Layout grid cells; distribute along the main axis
      GridBox gridBox = (GridBox) grid;

      int count = grid.children.size();
      int rows = gridBox.getRows();
      int columns = gridBox.getColumns();

      // Cells are read as column + row * columns. blankRows counts the rows whose cells all have
      // content height 0. Each other row takes its tallest total out of viewHeight.
      int blankRows = 0;
      // Determine free space left
      for (int row = 0; row < rows; row++) {
        int tallest = 0;
        int rowHeight = 0;
        for (int column = 0; column < columns; column++) {
          Widget w = (Widget) grid.children.get(column + row * columns);
          if (w != null && w.contentHeight > tallest) {
            tallest = w.contentHeight;
            rowHeight = w.getTotalHeight();
          }
        }
        // Increment blanks
        if (tallest == 0) {
          blankRows++;
        } else {
          // Subtract width to calculate open space
          viewHeight -= rowHeight;
        }
      }
      // Divide open space by missing rows
      if (blankRows > 0) {
        // The space left is split evenly over the blank rows. For example, 300 with one row of 100
        // and two blank rows gives 100 each.
        int rate = viewHeight / blankRows;
        for (int i = 0; i < count; i++) {
          Widget cell = (Widget) grid.children.get(i);
          if (cell.contentHeight == 0 || cell.getDeclaredHeight() == -1
            || cell.isHeightPercent()) {
            // Resize the row
            int wcur = cell.getTotalHeight();
            cell.setOuterHeight(rate);
            int hdif = rate - wcur;

            // Translate following elements
            int rowsBelow = rows - i / columns - 1;
            for (int e = 1; e <= rowsBelow; e++) {
              Widget below = (Widget) grid.children.get(i + e * columns);
              if (below != null) {
                int pos = below.top + hdif;
                below.setTop(pos);
              }
            }
          }
        }
      }
    } else {
      // Reserve percent width
      int percentSum = 0;
      // In mode 2, percentSum sums the percent values of the static children.
      if (grid.getLayoutMode() == 2) {
        percentSum = sumChildHeights(grid);
      }

      // Ensure that the main axis is filled completely
      for (int i = 0; i < grid.children.size(); i++) {
        Widget child = (Widget) grid.children.get(i);
        // Handle visible elements
        if (child.isVisible()) {
          int yout = 0;
          if (child.isHeightPercent()) {
            int percent = child.getDeclaredHeight();
            if (child.isStaticPosition()) {
              // Handle over provisioned nodes during propagation
              if (percentSum > 100 && grid.getLayoutMode() == 2) {
                // Same percent scaling as the width pass, applied in mode 2.
                int rate = percent * (10000 / percentSum) / 100;
                yout = viewHeight * rate / 100;
              } else {
                yout = viewHeight * percent / 100;
              }
            } else if (child.isRelativePosition()) {
              yout = grid.contentHeight * percent / 100;
            }
          }
          if (yout > 0) {
            int oldHeight = child.getTotalHeight();

            // Save padding for true height
            child.setContentHeight(yout - child.getTopInset() - child.getBottomInset());

            // Fix offset of elements
            if (grid.getLayoutMode() == 2 && child.isStaticPosition()) {
              int dy = yout - oldHeight;
              // Iterate all further elements
              for (int j = i + 1; j < grid.children.size(); j++) {
                Widget sibling = (Widget) grid.children.get(j);
                if (sibling.isStaticPosition()) {
                  sibling.setTop(sibling.top + dy);
                }
              }
            }
          }
          // Apply policy changes on node
          if (child.isStaticPosition() && child.isHeightPercent()
            && child instanceof ImageBox) {
            if (((ImageBox) child).getImage() != null
              && ((ImageBox) child).getImage().getHeight() != 0
              && child.getDeclaredWidth() <= 0
              && child.get("transform").equals("fit")) {
              // factor scales the image width by the ratio of the box height to the image height.
              int factor = child.contentHeight * 100
                / ((ImageBox) child).getImage().getHeight();
              int newWidth = ((ImageBox) child).getImage().getWidth()
                * factor / 100;
              int wdif = newWidth - child.contentWidth;
              if (wdif != 0) {
                child.setBaseWidth(newWidth);
                child.setContentWidth(newWidth);
                ((ImageBox) child).clearScaledImage();
                growAncestorsHorizontally(child);
                shiftSiblingsRight(child, wdif);
              }
            }
          }
        }
      }
    }
  }

  /**
   * Sums the percent values of the static children only.
   */
  private static int sumChildWidths(Box grid)
  {
    int sum = 0;
    for (int i = 0; i < grid.children.size(); i++) {
      Widget child = (Widget) grid.children.get(i);
      if (child.isWidthPercent()) {
        if (child.isStaticPosition()) {
          sum += child.getDeclaredWidth();
        }
      }
    }
    return sum;
  }

  private static int sumChildHeights(Box grid)
  {
    int sum = 0;
    for (int i = 0; i < grid.children.size(); i++) {
      Widget child = (Widget) grid.children.get(i);
      if (child.isHeightPercent()) {
        if (child.isStaticPosition()) {
          sum += child.getDeclaredHeight();
        }
      }
    }
    return sum;
  }
}
