/*
 * Arranges child components in rows from left to right. A row wraps before an accessible child
 * that would overflow the width, and it breaks after each selectable child. Children sit in a
 * growable array; adding, replacing and removing set the parent link, deactivate the child,
 * request a root redraw and hand the active item on where needed. measureStack predicts the size
 * without spacing. computeExtent places children with the style gaps, then stretches and aligns
 * each row. paintContent moves the graphics origin onto each visible child before painting it.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public class FlowContainer extends UiComponent {
  
  /**
   * Entries from childCount upward are always null, and ensureCapacity copies only the live ones.
   */
  private UiComponent[] children;
  
  private int childCount;
  
  public FlowContainer(Style style, int width, int height) {
    super(style, width, height);
    this.children = new UiComponent[8];
    this.childCount = 0;
  }
  
  protected String getTypeName() {
    return "Flow";
  }
  
  public final int getChildCount() {
    return this.childCount;
  }
  
  public final UiComponent getChild(int index) {
    if (index < 0 || index >= this.childCount) {
      return null;
    } 
    return this.children[index];
  }
  
  /**
   * Growth adds eight spare slots, so needing 9 slots in an 8-slot array gives 17.
   */
  private void ensureCapacity(int required) {
    if (required > this.children.length) {
      UiComponent[] temp = new UiComponent[required + 8];
      System.arraycopy(this.children, 0, temp, 0, this.childCount);
      this.children = temp;
    } 
  }
  
  public final void removeAll() {
    requestRedrawRoot();
    // The container's active state is read before the children are detached; if it was set,
    // activity is handed back to the container afterwards.
    boolean wasActive = isActiveItem();
    int oldCount = this.childCount;
    this.childCount = 0;
    UiComponent[] list = this.children;
    for (int i = 0; i < oldCount; i++) {
      list[i].parent = null;
      list[i].deactivate(true);
      list[i] = null;
    } 
    if (wasActive) {
      attachTo(this);
    }
  }
  
  public final void insertChild(int index, UiComponent child) {
    // A child owned by another container is only logged, and it is still inserted.
    if (child.parent != null && child.parent != this) {
      Logger.logLine("Component " + child + " already belongs to parent " + child.parent);
    }
    int oldCount = this.childCount;
    // An index equal to the count appends; indexes outside 0..count are ignored.
    if (index == oldCount) {
      appendChild(child);
    } else if (index >= 0 && index < oldCount) {
      requestRedrawRoot();
      ensureCapacity(oldCount + 1);
      child.parent = this;
      child.deactivate(true);
      // The shift runs from the end, so inserting X at 1 into [A,B,C] gives [A,X,B,C].
      for (int i = oldCount; i > index; i--) {
        this.children[i] = this.children[i - 1];
      }
      this.children[index] = child;
      this.childCount++;
    } 
  }
  
  public final void setChild(int index, UiComponent child) {
    if (index == this.childCount) {
      appendChild(child);
    } else if (index >= 0 && index < this.childCount) {
      // A child already at another index is rejected; one already at this index is detached and
      // reattached in place.
      int prevIndex = indexOfChild(child);
      if (prevIndex == -1 || prevIndex == index) {
        requestRedrawRoot();
        UiComponent[] list = this.children;
        boolean sub = list[index].isActiveItem();
        list[index].parent = null;
        list[index].deactivate(true);
        child.parent = this;
        child.deactivate(true);
        list[index] = child;
        if (sub) {
          attachTo(list[index]);
        }
      } else {
        throw new IllegalArgumentException("component instance already added");
      } 
    } 
  }
  
  /**
   * Returns this for chaining, and a duplicate throws before any state changes.
   */
  public final FlowContainer appendChild(UiComponent child) {
    if (indexOfChild(child) != -1) {
      throw new IllegalArgumentException("component instance already added");
    } 
    requestRedrawRoot();
    ensureCapacity(this.childCount + 1);
    child.parent = this;
    child.deactivate(true);
    this.children[this.childCount++] = child;
    return this;
  }
  
  public final void removeChildAt(int index) {
    if (index >= 0 && index < this.childCount) {
      requestRedrawRoot();
      int lastIndex = this.childCount - 1;
      UiComponent[] list = this.children;
      UiComponent removed = list[index];
      boolean activeItem = removed.isActiveItem();
      if (index < lastIndex) {
        for (int i = index; i < lastIndex; i++) {
          list[i] = list[i + 1];
        }
      }
      list[--this.childCount] = null;
      removed.parent = null;
      removed.deactivate(true);
      if (activeItem) {
        // When no children are left, activity goes to the container. Otherwise it goes to the
        // child that slid into index, or to the new last child if the last one was removed:
        // removing index 2 of three gives list[1].
        attachTo((this.childCount == 0) ? this : ((index < lastIndex) ? list[index] : list[this.childCount - 1]));
      }
    } 
  }
  
  public final void removeChild(UiComponent child) {
    int index;
    if ((index = indexOfChild(child)) >= 0) {
      removeChildAt(index);
    }
  }
  
  protected final int getContentWidth() {
    return measureStack(false, 0);
  }
  
  /**
   * A child with its own width resolves it against availW. Otherwise remW is the space left in the
   * row, or availW when the row is already full. Flag 0x80 takes all of remW, and flag 0x100 caps
   * the request at remW, so availW 100, xPos 70 and a request of 50 give 30.
   */
  private static int resolveChildWidth(UiComponent child, int availW, int xPos) {
    if (child.hasWidth()) {
      return Screen.resolveSize(child.getPreferredWidth(), availW);
    }
    int remW;
    if ((remW = availW - xPos) <= 0) {
      remW = availW;
    }
    if ((child.flags & 0x80) != 0) {
      return remW;
    }
    int requestedW = Screen.resolveSize(child.getPreferredWidth(), availW);
    if ((child.flags & 0x100) != 0 && requestedW > remW) {
      return remW;
    }
    return requestedW;
  }
  
  protected final int getContentHeight(int availW) {
    return measureStack(true, availW);
  }
  
  /**
   * Repeats computeExtent's row breaking without spacing or layout; stack picks the summed row
   * heights, otherwise the widest row is returned. getContentWidth passes availW 0, so every
   * accessible child of nonzero width starts its own row.
   */
  private int measureStack(boolean stack, int availW) {
    int finalRes = 0;
    int curX = 0;
    int curY = 0;
    int maxX = 0;
    int count = this.childCount;
    for (int i = 0; i < count; i++) {
      UiComponent child;
      if ((child = getChild(i)).isFocusable()) {
        int childW = resolveChildWidth(child, availW, curX);
        int childH;
        if ((childH = child.getHeightFor(childW)) < 0) {
          throw new RuntimeException("Ambiguous: Flow height=0 and child height<0");
        }
        // With availW 100, curX 70 and childW 40, the sum 110 exceeds 100, so the row height is
        // banked and the child opens a new row.
        if (child.isAccessible() && curX + childW > availW) {
          finalRes += curY;
          curX = 0;
          curY = 0;
        } 
        curY = Math.max(curY, childH);
        maxX = Math.max(maxX, curX += childW);
        if (child.isSelectable()) {
          finalRes += curY;
          curX = 0;
          curY = 0;
        } 
      } 
    } 
    return stack ? (finalRes + curY) : maxX;
  }
  
  /**
   * Children that carry flag 0x2000 and whose height differs from the row height nonStack are laid
   * out again at the same place with that height.
   */
  private void alignRow(int start, int end, int nonStack) {
    for (int i = start; i < end; ) {
      UiComponent item;
      Rect rect;
      if ((rect = (item = getChild(i)).bounds).height != nonStack && (item.flags & 0x2000) != 0) {
        item.layout(rect.x, rect.y, rect.width, nonStack);
      }
      i++;
    } 
  }
  
  /**
   * nonStack is the current row height and nonStack2 the index of the row's first child. Gaps come
   * from style.speed across and style.reversed down. Returns the arranged height without insets.
   */
  protected int computeExtent(int x, int y, int availW, int availH) {
    int count = this.childCount;
    int maxArrangedW = 0;
    int maxArrangedH = 0;
    int horizontalSpacing = super.style.speed;
    int verticalSpacing = super.style.reversed;
    int nonStack = 0;
    int curX = 0;
    int curY = 0;
    int nonStack2 = 0;
    for (int i = 0; i < count; i++) {
      UiComponent child;
      if ((child = getChild(i)).isFocusable()) {
        boolean measureAfterLayout = true;
        int childW = resolveChildWidth(child, availW, curX);
        int childH = 0;
        // Fixed-height children and nested flows get their height up front; the others are laid
        // out at height 0 and measured from their bounds afterwards.
        if (child.hasHeight() || child instanceof FlowContainer) {
          childH = Screen.resolveSize(child.getHeightFor(childW), availH);
          measureAfterLayout = false;
        }
        if (child.isAccessible() && curX + childW > availW) {
          alignRow(nonStack2, i, nonStack);
          curY += nonStack + verticalSpacing;
          curX = 0;
          nonStack = 0;
          nonStack2 = i;
        }
        child.layout(x + curX, y + curY, childW, childH);
        if (measureAfterLayout) {
          childH = child.bounds.height;
        }
        nonStack = Math.max(nonStack, childH);
        curX += childW + horizontalSpacing;
        maxArrangedW = Math.max(maxArrangedW, curX - horizontalSpacing);
        if (child.isSelectable()) {
          alignRow(nonStack2, i + 1, nonStack);
          curY += nonStack + verticalSpacing;
          curX = 0;
          nonStack = 0;
          nonStack2 = i + 1;
        }
      } else {
        child.bounds.reset();
      }
      // Subtracting verticalSpacing drops the trailing gap added after a row that has just ended.
      maxArrangedH = Math.max(maxArrangedH, curY + nonStack - (curX == 0 ? verticalSpacing : 0));
    } 
    // The last row has no break after it, so it is stretched here.
    alignRow(nonStack2, count, nonStack);
    // Under a ScrollPane without its own size, the flow shrinks to its content instead of filling
    // availW or availH.
    boolean keepWidth = (!hasWidth() && parent instanceof ScrollPane);
    boolean keepHeight = (!hasHeight() && parent instanceof ScrollPane);
    // Rows are regrouped by equal bounds.y. colRange sums the widths and gaps minus one trailing
    // gap, rows keeps the tallest child, and alignColumn shifts each row.
    if (super.style.flags != 0 || super.style.speed != 0) {
      int vShift = keepHeight ? 0 : Screen.alignVertical(super.style.flags, availH, maxArrangedH);
      int previousPos = -1;
      int rowBegin = 0;
      int colRange = 0;
      int rows = 0;
      int rowRange = keepWidth ? maxArrangedW : availW;
      for (int k = 0; k < count; k++) {
        UiComponent loopComp;
        if ((loopComp = getChild(k)).isFocusable()) {
          int rowY = loopComp.bounds.y;
          if (previousPos != rowY) {
            if (k > rowBegin) {
              alignColumn(rowBegin, k, rowRange, colRange - horizontalSpacing, rows, vShift);
            }
            colRange = 0;
            rows = 0;
            rowBegin = k;
            previousPos = rowY;
          } 
          colRange += loopComp.bounds.width + horizontalSpacing;
          rows = Math.max(rows, loopComp.bounds.height);
        } 
      } 
      if (rowBegin < count) {
        alignColumn(rowBegin, count, rowRange, colRange - horizontalSpacing, rows, vShift);
      }
    } 
    bounds.width = (keepWidth ? maxArrangedW : availW) + super.style.getHorizontalSpace();
    bounds.height = (keepHeight ? maxArrangedH : availH) + super.style.getVerticalSpace();
    // alignAfterSibling runs only under a ScrollPane or Shell, when Logger.textDirection is 1 and
    // flag 0x10000 is clear.
    if ((parent instanceof ScrollPane || parent instanceof Shell) && Logger.textDirection == 1 && (this.flags & 0x10000) == 0) {
      onLayoutDone();
    }
    return maxArrangedH;
  }
  
  /**
   * The horizontal shift applies only to a row narrower than rowRange. Each child also moves by
   * vShift plus its own alignment within the row height, taken from style.delay.
   */
  private void alignColumn(int begin, int end, int rowRange, int colRange, int rows, int vShift) {
    if (rowRange > 0 && rows > 0) {
      int hShift = 0;
      if (colRange < rowRange) {
        int alignFlags = super.style.flags;
        if (super.style.isResolved()) {
          alignFlags = Style.normalizeFlags(alignFlags);
        }
        hShift = Screen.alignHorizontal(alignFlags, rowRange, colRange);
      } 
      for (int i = begin; i < end; i++) {
        UiComponent loopComp;
        Rect bounds = (loopComp = getChild(i)).bounds;
        shiftChild(loopComp, hShift, vShift + Screen.alignVertical(super.style.delay, rows, bounds.height));
      } 
    } 
  }
  
  /**
   * Descendants move with the child so nested layouts keep their place, except inside a
   * ScrollPane.
   */
  private void shiftChild(UiComponent child, int dx, int actDy) {
    if (child.isFocusable()) {
      Rect childBounds = child.getBounds();
      childBounds.x += dx;
      childBounds.y += actDy;
      if (!(child instanceof ScrollPane)) {
        int count = child.getChildCount();
        for (int i = 0; i < count; i++) {
          shiftChild(child.getChild(i), dx, actDy);
        }
      } 
    } 
  }
  
  public void onLayoutDone() {
    int count = this.childCount;
    for (int i = 0; i < count; ) {
      UiComponent child;
      if ((child = getChild(i)).isFocusable()) {
        child.alignAfterSibling();
      }
      i++;
    } 
  }
  
  protected final void paintContent(Graphics g, Screen paintVisitor, Style s, int baseX, int baseY) {
    beforeChildren();
    int offX = this.bounds.x + s.getLeft(), offY = this.bounds.y + s.getTop();
    int translateX = g.getTranslateX(), translateY = g.getTranslateY();
    int clipW = g.getClipWidth(), clipH = g.getClipHeight();
    int count = this.childCount;
    for (int i = 0; i < count; i++) {
      int clipX;
      UiComponent child;
      if ((child = getVisibleChild(i)).isFocusable()) {
        Rect bounds;
        // Subtracting the current translation makes each call set the origin to the child's offset
        // from the content corner plus the translation at entry, instead of accumulating.
        g.translate((bounds = child.bounds).x - offX + translateX - g.getTranslateX(), bounds.y - offY + translateY - g.getTranslateY());
        clipX = g.getClipX();
        int clipY = g.getClipY();
        // The clip is now in child coordinates; the child paints only if it overlaps 0..width by
        // 0..height, using the clip sizes read at entry.
        if (clipY <= bounds.height && clipX <= bounds.width && clipY + clipH >= 0 && clipX + clipW >= 0) {
          boolean paintChildren;
          if ((paintChildren = Screen.paintTree(g, paintVisitor, child))) {
            // After a child whose parent is a Container paints through paintTree, the remaining
            // children get no visitor.
            if (child.parent instanceof Container && paintVisitor != null) {
              paintVisitor = null;
            }
          }
        } 
      } 
    } 
  }
}
