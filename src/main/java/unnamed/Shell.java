/*
 * Top-level container that pairs one content component with a command strip and tracks which
 * descendant has focus. computeExtent places content and strip side by side or stacked by
 * orientation and picks an initial focus. Directional keys walk the tree with findNextFocus, which
 * reports through the static crossedScrollPane flag, and the result goes to setFocused, which
 * queues focus actions on the Screen.
 */
package unnamed;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public final class Shell extends UiComponent {
  private UiComponent child;
  protected UiComponent focused;
  protected Resolver navigator;
  protected MenuBar commandStrip;
 private static boolean crossedScrollPane;

 // Wraps the component in a scroll pane unless it already scrolls by itself
 private static UiComponent wrapInScrollPane(UiComponent c, int w, int h) {
 	if ((c instanceof ViewMap) || (c instanceof ScrollPane)) {
   	return c;
  } else {
  	return new ScrollPane(StyleSheet.getDefault(), c, w, h);
  }
 }

 /**
  * The popup window wraps the content and sits inside the shell, so getTypeName reports Popup.
  */
 public static Shell createWindow(UiComponent c, StyleSheet ss) {
 	PopupWindow w = new PopupWindow(wrapInScrollPane(c, 0, 0), ss.getStyle("s40cp.window"), ss.getStyle("s40cp.widewindow"));
  return new Shell(ss.getStyle("s40cp.window.shell"), ss, w);
 }

 /**
  * Form shells wrap content at -100 by -100 and set flag bit 4, which isForm reads.
  */
 public static Shell createForm(UiComponent c, StyleSheet ss) {
 	Shell shell = new Shell(ss.getStyle("s40cp.form.shell"), ss, wrapInScrollPane(c, -100, -100));
 	shell.flags |= 4;
 	return shell;
 }

 private Shell(Style style, StyleSheet ss) {
 	super(style);
 	setSize(-100, -100);
 	commandStrip = new MenuBar(this, ss);
 }

 public Shell(Style style, StyleSheet ss, UiComponent child) {
 	this(style, ss);
 	setChild(0, child);
 }

 public final MenuBar getCommandStrip() {
 	return commandStrip;
 }

 protected final String getTypeName() {
 	return getChild(0) instanceof PopupWindow ? "Popup" : "Shell";
 }

 public final ScrollPane getParentForm() {
 	return (ScrollPane)findNode(child, true);
 }

 /**
  * Preorder search: c is tested before its children and the first match in child order wins; null
  * input returns null.
  */
 private UiComponent findNode(UiComponent c, boolean scrollPane) {
 	UiComponent found;
  if (scrollPane) {
  	if (c instanceof ScrollPane) return c;
  } else {
   if (c instanceof FlowContainer) return c;
  }
  if (c != null) {
  	for (int i = 0; i < c.getChildCount(); i++) {
  		if ((found = findNode(c.getChild(i), scrollPane)) != null) return found;
  	}
  }
  return null;
 }
 
 /**
  * The form around the focused component takes priority over the shell's own form; with no form at
  * all the input goes to the content.
  */
 public final boolean handleInputArray(int[] values) {
 	ScrollPane scrollPane = null;
 	if (focused != null) {
  	scrollPane = focused.getParentForm();
  }
  
  if (scrollPane == null) {
  	scrollPane = getParentForm();
  }
  
  return scrollPane != null ? scrollPane.handleInputArray(values) : getChild(0).handleInputArray(values);
 }

 /**
  * One for the content plus one per visible strip entry; flags {true, false, true} give 3.
  */
 public final int getChildCount() {
 	int i = 1;
  boolean[] flags = commandStrip.getVisibleFlags();
  for (int j = 0; j < flags.length; j++) {
  	if (flags[j]) i++;
  }
  return i;
 }

 public final UiComponent getChild(int i) {
 	return i == 0 ? child : commandStrip.getChild(i - 1);
 }

 /**
  * Only index 0 is handled: the old content is detached and deactivated, and the new one is
  * reparented even when it already had another parent, after a log line.
  */
 public final void setChild(int i, UiComponent c) {
 	if (i == 0) {
  	if (child != null) {
  		child.parent = null;
    	child.deactivate(true);
    }
  
    if (c != null) {
    	if (c.parent != null && c.parent != this) {
      	Logger.logLine("Component " + c + " already belongs to another parent " + c.parent);
      }
      c.parent = this;
      c.deactivate(true);
    }
    child = c;
  }
 }
 
 public final void setNavigator(Resolver r) {
 	navigator = r;
 }

 public final Resolver getNavigator() {
 	return navigator;
 }

 public final void updateCommandStrip() {
 	commandStrip.updateLayout();
 }

 public final boolean isForm() {
 	return (super.flags & 4) != 0;
 }

 public final boolean isModal() {
 	return (super.flags & 32) != 0;
 }

 public final UiComponent getFocused() {
 	return focused;
 }

 /**
  * Hands the focused component's edges to its form as top, right, bottom, left; the bottom uses
  * getHeight rather than the bounds height.
  */
 protected final void positionPopup(int direction) {
 	UiComponent child;
  ScrollPane p;
  if ((child = focused) != null && (p = child.getParentForm()) != null) {
  	int left = child.bounds.x;
    int right = left + child.bounds.width;
    int top = child.bounds.y;
    int bottom = top + child.getHeight();
    p.onPaintChanged(direction, top, right, bottom, left);
  }
 }

 /**
  * The code -19 is queued for the component losing focus and -2 for the one gaining it, and only
  * when focus actually changes; both still get repainted. h is the direction of the move that the
  * shell's scroll pane follows to bring the new focus into view (positionPopup); -1 means none.
  */
 public final void setFocused(UiComponent c, int h) {
 	UiComponent f = focused;
  focused = c;
  if (f != null) {
		if (c != f) {
    	Screen.getInstance().queueItemAction(f, -19);
    }
    
    f.repaintOrInvalidate(true);
  }

  if (c != null) {
  	c.repaintOrInvalidate(true);
  	if (c != f) {
    	Screen.getInstance().queueItemAction(c, -2);
    }
    
    if (h != -1) {
    	Screen.getInstance().queueItemEvent(this, h);
    }
  }
 }

 /**
  * Climbs from c to the first showing component, c included, and reports whether that one holds
  * focus; false if none is showing.
  */
 public final boolean isFocusedAt(UiComponent c) {
 	while (c != null) {
  	if (c.isShowing()) {
   	return c == focused;
   }
   c = c.parent;
  }
  return false;
 }
 
 public final boolean containsFocused(UiComponent c) {
 	if (focused == null || c == null) return false;
  if (focused == c) return true;
  if (c.getChildCount() > 0) {
  	for (int i = 0; i < c.getChildCount(); i++) {
    	if (containsFocused(c.getChild(i))) return true;
    }
  }
  return false;
 }
 
 // Walks the component tree in document order (or backwards) and returns the next showing component
 protected static UiComponent findNextFocus(boolean next, UiComponent c) {
  // Reset on each call; handleKeyEvent reads it right after the call to learn whether the walk
  // entered a scroll pane.
  crossedScrollPane = false;
 	UiComponent candidate = null;
  boolean skipChildren = c.getChildCount() > 0 && c.isShowing() && !c.hasFocusedDescendant();

  UiComponent p = c;
  UiComponent start = p;

  while (p != null) {
  	UiComponent parent = p.parent;
  	if (!skipChildren && p.getChildCount() > 0 && p.isFocusable()) {
  		candidate = next ? p.getFirstChild() : p.getLastChild();
    	if (candidate == null) candidate = parent;
    } else {
  		if (parent == null) return null;
    	UiComponent sibling = next ? parent.getNextSibling(p) : parent.getPreviousSibling(p);
    	// No sibling left: climb to the parent and mark it so its children are not revisited;
    	// climbing to the start or one of its ancestors continues without returning it.
    	if (sibling == null) {
    		candidate = parent;
      	skipChildren = true;
      	if (candidate == start || candidate.containsChild(start)) {
      		p = candidate;
      		continue;
      	}
      } else {
      	candidate = sibling;
      	skipChildren = !candidate.hasFocusedDescendant();
      }
    }

    if (candidate instanceof ScrollPane) {
    	crossedScrollPane = true;
    }

    if (candidate.isShowing()) {
    	return candidate;
    }

    if (candidate == start) {
    	return null;
    }

    p = candidate;
  }
  return null;
 }
 
 /**
  * Null is never on screen; a component outside any form counts as visible, otherwise its form
  * decides from the bounds.
  */
 private static boolean isOnScreen(UiComponent c) {
 	if (c != null) {
  	ScrollPane p;
  	if ((p = c.getParentForm()) != null) {
    	return p.isVisibleIn(c.bounds);
    } else {
    	return true;
    }
  } else {
   	return false;
  }
 }

 protected final int computeExtent(int x, int y, int w, int h) {
 	// Bit 1024 is set during layout and cleared in the finally block (-1025 is ~1024) even if
 	// layout throws.
 	super.flags |= 1024;
  try {
  	commandStrip.updateLayout();
    Menu m;
    // A top-level menu navigator takes width -100, or its parent -30 in landscape with flag 8;
    // items take -100 only for a top-level menu outside that mode, else 0.
    if (navigator instanceof Menu) {
 			m = (Menu)navigator;
      boolean narrow = Logger.isFlag(8) && Screen.isLandscape;
      if (m.parentMenu == null) {
      	if (narrow) {
      		m.parent.setWidth(-30);
        } else {
        	m.setWidth(-100);
        }
      }
      
      int itemWidth = 0;
      if (m.parentMenu == null && !narrow) {
        itemWidth = -100;
      }
      
      int count = m.getChildCount();
      for (int i = 0; i < count; i++) {
      	m.getChild(i).setWidth(itemWidth);
      }
    }
    
    // Without a focusable strip the content gets the whole area; otherwise the strip takes a
    // bottom band in portrait or a right column in landscape.
    if (!commandStrip.isFocusable()) {
    	if (child != null) {
      	child.layout(x, y, w, h);
      }
    } else {
    	if (!Screen.isLandscape) {
      	int stripHeight = commandStrip.getHeightFor(0);
        if (child != null) {
        	child.layout(x, y, w, h - stripHeight);
        }
        commandStrip.layout(x, y + h - stripHeight, w, stripHeight);
      } else {
      	// A fifth of the width, a seventh with flag 8, otherwise at least the width of "Options  "
      	// plus 5: w=320 gives 64, raised to 75 if that text measures 70.
      	int stripWidth = w / 5;
        if (Logger.isFlag(8)) {
        	stripWidth = w / 7;
        } else {
        	Font font = commandStrip.style.font;
          int minWidth = font.stringWidth("Options  ");
          minWidth += 5;
          if (minWidth > stripWidth) {
          	stripWidth = minWidth;
          }
        }
        if (child != null) {
        	child.layout(x, y, w - stripWidth, h);
        }
        commandStrip.layout(x + w - stripWidth, y, stripWidth, h);
      }
    }

    // On the first layout with nothing focused, the first showing component in the content gets
    // focus and the same -2 action setFocused queues.
    if (child != null) {
    	if (focused == null) {
    		focused = findNextFocus(true, child);
      	if (focused != null) {
      		Screen.getInstance().queueItemAction(focused, -2);
        }
      }
    }
    commandStrip.updateLayout();
  } finally {
  	super.flags &= -1025;
  }
  
  return h;
 }

 protected final void paintContent(Graphics g, Screen s, Style style, int width, int height) {
 	if (child != null) {
  	Screen.paintTree(g, s, child);
  }
  if (commandStrip.isFocusable()) {
  	// the strip's bounds are in the shell's frame, g is at the content origin
  	g.translate(commandStrip.bounds.x - bounds.x - style.getLeft(), commandStrip.bounds.y - bounds.y - style.getTop());
    commandStrip.paint(g, s);
  }
 }

 public final boolean handleKeyEvent(int type, int keyCode) {
 	// With a menu navigator, every key goes to it and nothing else sees it.
 	if (navigator instanceof Menu) {
 		return navigator.handleKeyEvent(focused, type, keyCode);
  }
  
  // Soft keys and fire reach the strip only on type 1 events; the focused component and navigator
  // come next, and type 2 events stop before any focus move.
  if (type == 1 && (keyCode == -6 || keyCode == -7 || keyCode == -5) && commandStrip.handleCommand(keyCode)) {
  	return true;
  } else if (focused != null && focused.handleKeyEvent(type, keyCode)) {
   	return true;
  } else if (navigator != null && navigator.handleKeyEvent(focused, type, keyCode)) {
  	return true;
  } else if (type == 2) return false;
    
  int direction = 0;
  // Arrow codes and the keypad digits 2, 4, 6 and 8 map to directions: 1 up, 2 left, 5 right, 6
  // down.
  switch (keyCode) {
  	case -3:
    case 52:
    	direction = 2;
      break;
    case -2:
    case 56:
    	direction = 6;
      break;
    case -1:
    case 50:
    	direction = 1;
      break;
    case -4:
    case 54:
    	direction = 5;
      break;
  }
  
  if (direction != 0) {
  	ScrollPane parentForm = getParentForm();
    // Down always moves forward in tree order; right does too, unless textDirection is 1 and flag
    // bit 65536 is clear, where left does instead.
    boolean asc = direction == ((Logger.textDirection == 1 && (flags & 65536) == 0) ? 2 : 5);
    boolean forward = asc || direction == 6;
    
    UiComponent c;
    if ((c = focused) != null) {
    	UiComponent oldFocus = c;
      UiComponent firstCandidate = null;
      boolean found = false;
      // Walks candidates until one lies ahead and overlaps on the other axis; entering a scroll
      // pane accepts a candidate at once, and running out falls back to the first candidate found.
      do {
      	if ((c = findNextFocus(forward, c)) == null) {
        	if (firstCandidate != null) {
          	setFocused(firstCandidate, direction);
            return true;
          }
          break;
        } else {
        	if (firstCandidate == null) {
          	firstCandidate = c;
          }
          if (crossedScrollPane) {
          	setFocused(c, direction);
            return true;
          } else {
          	Rect r = c.bounds;
          	Rect r2 = oldFocus.bounds;
            // ahead: the candidate lies in the direction of travel;
            // horizontal: the overlap is tested along the x axis
            boolean ahead;
            boolean horizontal = false;
            switch (direction) {
            	case 1:
              	ahead = r2.y >= r.y;
                horizontal = true;
                break;
              case 2:
              	ahead = r2.x >= r.x;
                break;
              case 5:
              	ahead = r2.x <= r.x;
                break;
              case 6:
              	ahead = r2.y <= r.y;
                horizontal = true;
                break;
              default:
                ahead = true;
                break;
            }
            
            found = false;
            if (ahead) {
            	// stop at the first candidate that overlaps the focused component on the other axis
            	if (((horizontal ? r2.width : r2.height) > 0)
              && ((horizontal ? r.width : r.height) > 0)) {
              	int s2 = horizontal ? r2.x : r2.y;
                int s = horizontal ? r.x : r.y;
                int e = (horizontal ? r2.width : r2.height) + s2;
                int e2 = (horizontal ? r.width : r.height) + s;
                // With positive sizes neither e < s2 nor e2 < s can hold, so this is an overlap
                // test: spans 10..30 and 25..35 pass (30 > 25, 35 > 10), while 40..50 fails since
                // 30 > 40 is false.
                if ((e < s2 || e > s) && (e2 < s || e2 > s2)) {
                	found = true;
                }
              }
           	}
          }
        }
      } while (!found);
      
      // An off-screen match, or a null c when the walk ended with no candidate, falls through so
      // the form's handleKey gets the direction.
      if (isOnScreen(c)) {
      	setFocused(c, direction);
        return true;
      }
    } else if (isOnScreen(c = findNextFocus(forward, child))) {
    	setFocused(c, forward ? 2 : 5);
      return true;
    }
      
    if (parentForm != null && parentForm.handleKey(direction)) {
    	return true;
    }
  }
    
  return false;
 }
 
 /**
  * Always reports the event as handled; a type 4 event the base class ignored, outside the strip,
  * hides an open menu.
  */
 public final boolean handlePointer(int type, int x, int y) {
 	if (!super.handlePointer(type, x, y)) {
  	if (type == 4 && navigator instanceof Menu && (commandStrip == null || commandStrip.bounds == null || !commandStrip.bounds.contains(x, y))) {
    	((Menu)navigator).hide(true);
    }
  }
  
  return true;
 }
}
