/*
 * A node of the UI tree that holds bounds, style, flag bits, script attributes, and optional
 * transform and effect layers. Subclasses supply children through getChildCount and getChild; the
 * base methods walk the tree through these for search, focus, moving, hit testing and image-cache
 * eviction. layout sets the bounds, and paint then draws the style and content, either live or
 * from a cached image keyed by identity. Pointer and gesture input goes first to the component's
 * script task, then to the children from the last index down, and for pointers finally to
 * handleUnhandled.
 */
package unnamed;

import com.nokia.mid.ui.DirectUtils;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/*
 * Base graphical component.
 */
public class UiComponent {
	/**
	 * This is a global switch: when true, every painted component gets a one-pixel outline of its
	 * bounds.
	 */
	public static boolean debugOutline = false;

	public UiComponent parent;
	public Style style;
	public Object tag;
	public Rect bounds = new Rect();
	/**
	 * The helpers below read these bits: 2 focusable, 8 selectable, 0x10 accessible, 1 and 2
	 * together showing, 0x200 send repaint and press queueing to the parent, 0x800 cache the
	 * painted image, and 0x10000 keep alignAfterSibling from moving it. The default 18 sets only 2
	 * and 0x10.
	 */
	public int flags = 18;
	public int prefWidth;
	public int prefHeight;
	/**
	 * setActionKey stores this as a short; a nonzero value makes keys -5 and 10 queue it as an
	 * item action.
	 */
	public short actionKey;
	/**
	 * This is nonzero while a touch highlight is pending; it holds the key code set by
	 * handleUnhandled, and flushRepaint clears it once the component has left the press queue.
	 */
	public int pendingFocus;
	public boolean focusRequested;
	/**
	 * Script tasks are stored by id in six slots, created on the first setAttribute. Id 4 serves
	 * pointer events and id 5 gestures, and handleUnhandled checks id 0 for event 5.
	 */
	private QueuedTask[] attributes;
	/**
	 * Only the setters create this layer, and each getter returns neutral values while it is null.
	 * Its fields are reused: visible marks an explicit anchor, width and height hold the anchor,
	 * scaleX holds alpha, and scaleY and scaleZ hold the two scale factors.
	 */
	public SceneLayer transform;
	public int extraFlags;
	private EffectLayer effect;
	private boolean effectsEnabled;

	private UiComponent() {
	}

	public UiComponent(final Style inStyle) {
		this();
		this.style = inStyle;
	}

	public UiComponent(final Style inStyle, final int inPrefWidth, final int inPrefHeight) {
		this();
		this.style = inStyle;
		this.prefWidth = inPrefWidth;
		this.prefHeight = inPrefHeight;
	}

	private SceneLayer ensureTransform() {
		if (this.transform == null) {
			this.transform = SceneLayer.create(this);
		}
		return this.transform;
	}

	/**
	 * With destroy the layer is dropped; otherwise the same object goes back to no offset, unit
	 * scale, alpha 1, no rotation, no matrix and no anchor.
	 */
	public final void resetTransform(final boolean destroy) {
		if (destroy) {
			this.transform = null;
		} else if (this.transform != null) {
			final SceneLayer t = this.transform;
			t.visible = false;
			t.offsetX = 0.0f;
			t.offsetY = 0.0f;
			t.offsetZ = 0.0f;
			t.scaleX = 1.0f;
			t.scaleY = 1.0f;
			t.scaleZ = 1.0f;
			t.rotationX = 0.0f;
			t.rotationY = 0.0f;
			t.rotationZ = 0.0f;
			t.matrix = null;
		}
	}

	public final void setTranslation(final float x, final float y, final float z) {
		final SceneLayer t = this.ensureTransform();
		t.offsetX = x;
		t.offsetY = y;
		t.offsetZ = z;
	}

	public final float[] getTranslation() {
		final float[] res = new float[3];
		if (this.transform != null) {
			res[0] = this.transform.offsetX;
			res[1] = this.transform.offsetY;
			res[2] = this.transform.offsetZ;
		}
		return res;
	}

	public final void setRotation(final float angleX, final float angleY, final float angleZ) {
		final SceneLayer t = this.ensureTransform();
		t.rotationX = angleX;
		t.rotationY = angleY;
		t.rotationZ = angleZ;
	}

	public final float[] getRotation() {
		final float[] res = new float[3];
		if (this.transform != null) {
			res[0] = this.transform.rotationX;
			res[1] = this.transform.rotationY;
			res[2] = this.transform.rotationZ;
		}
		return res;
	}

	public final void setMatrix(final float[] m16) {
		final SceneLayer t = this.ensureTransform();
		t.matrix = m16;
	}

	/**
	 * This returns the stored array itself, so writing into it changes the layer; when there is no
	 * matrix, a new all-zero array of 16 is returned.
	 */
	public final float[] getMatrix() {
		if (this.transform != null && this.transform.matrix != null) {
			return this.transform.matrix;
		}
		return new float[16];
	}

	public final void setScale(final float sx, final float sy) {
		final SceneLayer t = this.ensureTransform();
		t.scaleY = sx;
		t.scaleZ = sy;
	}

	public final float[] getScale() {
		final float[] res = { 1.0f, 1.0f };
		if (this.transform != null) {
			res[0] = this.transform.scaleY;
			res[1] = this.transform.scaleZ;
		}
		return res;
	}

	public final void setAnchor(final int anchorX, final int anchorY) {
		final SceneLayer t = this.ensureTransform();
		t.visible = true;
		t.width = anchorX;
		t.height = anchorY;
	}

	public final int[] getAnchor() {
		final int[] res = new int[2];
		// The stored anchor counts only after setAnchor has set visible, and resetTransform clears
		// that flag again.
		if (this.transform != null && this.transform.visible) {
			res[0] = this.transform.width;
			res[1] = this.transform.height;
		} else {
			// no explicit anchor: use the centre of the absolute bounds
			final Rect ar = Screen.getAbsoluteBounds(this);
			// Integer halves are used, so absolute bounds of 41 by 21 give an anchor of 20, 10.
			res[0] = ar.width / 2;
			res[1] = ar.height / 2;
		}
		return res;
	}

	public final void setAlpha(final float x) {
		this.ensureTransform().scaleX = x;
	}

	public final float getAlpha() {
		if (this.transform != null) {
			return this.transform.scaleX;
		}
		return 1.0f;
	}

	protected String getTypeName() {
		return "Component";
	}

	public String toString() {
		return new StringBuffer().append(this.getTypeName()).append("@").append(Integer.toHexString(System.identityHashCode(this))).toString();
	}

	/**
	 * Only ids 0 to 5 fit the array; while no attribute has been set, any id returns null.
	 */
	public final QueuedTask getAttribute(final int id) {
		if (this.attributes != null) {
			return this.attributes[id];
		}
		return null;
	}

	public final void setAttribute(final int id, final QueuedTask val) {
		if (this.attributes == null) {
			this.attributes = new QueuedTask[6];
		}
		this.attributes[id] = val;
	}

	/**
	 * The walk starts at this component, so a Shell returns itself.
	 */
	public final Shell getScreen() {
		UiComponent c;
		for (c = this; c != null; c = c.parent) {
			if (c instanceof Shell) {
				return (Shell) c;
			}
		}
		return null;
	}

	public ScrollPane getParentForm() {
		UiComponent c;
		for (c = this; c != null; c = c.parent) {
			if (c instanceof ScrollPane) {
				return (ScrollPane) c;
			}
		}
		return null;
	}

	public boolean handleInputArray(final int[] array) {
		return false;
	}

	public int getMinWidth() {
		return 0;
	}

	public int getMinHeight() {
		return 0;
	}

	public int getChildCount() {
		return 0;
	}

	public UiComponent getChild(final int index) {
		return null;
	}

	public void setChild(final int index, final UiComponent child) {
	}

	/**
	 * All direct children are compared by identity before any descent, so a direct child beats a
	 * deeper match; descent then goes child by child in index order.
	 */
	public final UiComponent findChildByTag(final Object tag) {
		UiComponent res = null;
		final int len = this.getChildCount();
		for (int i = 0; i < len; ++i) {
			res = this.getChild(i);
			if (res.tag == tag) {
				return res;
			}
		}
		for (int i = 0; i < len; ++i) {
			res = this.getChild(i).findChildByTag(tag);
			if (res != null) {
				return res;
			}
		}
		return null;
	}

	/**
	 * This uses the same search order as findChildByTag but compares with equals; a null tag never
	 * matches.
	 */
	public final UiComponent findChildByTagEqual(final Object tag) {
		UiComponent res = null;
		if (tag == null) {
			return null;
		}
		final int len = this.getChildCount();
		for (int i = 0; i < len; ++i) {
			res = this.getChild(i);
			if (res.tag != null && res.tag.equals(tag)) {
				return res;
			}
		}
		for (int i = 0; i < len; ++i) {
			res = this.getChild(i).findChildByTagEqual(tag);
			if (res != null) {
				return res;
			}
		}
		return null;
	}

	/**
	 * Evicts the cached image of this component and of every caching ancestor, whose images
	 * contain its pixels, and then those of its descendants. ScrollPanes are never evicted, and
	 * when this is a ScrollPane its descendants are left alone.
	 */
	final void invalidateCachedImages() {
		for (UiComponent c = this; c != null; c = c.parent) {
			if ((c.flags & 0x800) != 0x0 && !(c instanceof ScrollPane)) {
				Screen.evictCachedImage(c.getIdentityKey());
			}
		}
		if (!(this instanceof ScrollPane)) {
			this.invalidateChildImages();
		}
	}

	/**
	 * Recurses through every descendant, including children of ScrollPanes, and evicts each
	 * caching one that is not itself a ScrollPane.
	 */
	private void invalidateChildImages() {
		UiComponent c = null;
		for (int len = this.getChildCount(), i = 0; i < len; ++i) {
			c = this.getChild(i);
			if ((c.flags & 0x800) != 0x0 && !(c instanceof ScrollPane)) {
				Screen.evictCachedImage(c.getIdentityKey());
			}
			c.invalidateChildImages();
		}
	}

	/**
	 * temporary is only passed down; the effect layer is hidden and dropped, and then the call
	 * reaches each non-null child.
	 */
	public void deactivate(final boolean temporary) {
		if (this.effect != null) {
			this.effect.setVisible(false);
			this.effect = null;
		}
		for (int len = this.getChildCount(), i = 0; i < len; ++i) {
			final UiComponent child = this.getChild(i);
			if (child != null) {
				child.deactivate(temporary);
			}
		}
	}

	public final UiComponent getFirstChild() {
		return this.getChild(0);
	}

	public final UiComponent getLastChild() {
		return this.getChild(this.getChildCount() - 1);
	}

	public final int indexOfChild(final UiComponent compObj) {
		if (compObj != null) {
			for (int len = this.getChildCount(), i = 0; i < len; ++i) {
				if (this.getChild(i) == compObj) {
					return i;
				}
			}
		}
		return -1;
	}

	/**
	 * Children are matched by identity; null comes back when child is the last one or not a child
	 * at all.
	 */
	public final UiComponent getNextSibling(final UiComponent child) {
		int next = 0;
		for (int i = 0, count = this.getChildCount(); i < count; ++i) {
			if (this.getChild(i) == child) {
				next = i + 1;
				if (next < count) {
					return this.getChild(next);
				}
				return null;
			}
		}
		return null;
	}

	public final UiComponent getPreviousSibling(final UiComponent child) {
		int index = 0;
		for (int i = 0, count = this.getChildCount(); i < count; ++i) {
			if (this.getChild(i) == child) {
				index = i;
				if (index > 0) {
					return this.getChild(index - 1);
				}
				return null;
			}
		}
		return null;
	}

	/**
	 * A depth-first identity search through all descendants; the component itself does not count.
	 */
	public final boolean containsChild(final UiComponent found) {
		for (int i = 0, len = this.getChildCount(); i < len; ++i) {
			final UiComponent child = this.getChild(i);
			if (child == found || child.containsChild(found)) {
				return true;
			}
		}
		return false;
	}

	public final UiComponent setActionKey(final int actionKey) {
		this.actionKey = (short) actionKey;
		return this;
	}

	protected final Insets getInsets() {
		return this.style.getTotalInsets();
	}

	public final void moveTo(final int x, final int y) {
		// x and y are target coordinates: the offset moved is the target minus the current
		// position.
		moveTree(this, x - this.bounds.x, y - this.bounds.y);
	}

	/**
	 * Example: bounds.x 10 and moveTo(30, y) shift the whole subtree by 20. A ScrollPane moves
	 * itself, but its children are not moved.
	 */
	private static void moveTree(final UiComponent comp, final int x, final int y) {
		if (comp != null) {
			comp.bounds.x += x;
			comp.bounds.y += y;
			if (!(comp instanceof ScrollPane)) {
				UiComponent child = null;
				for (int len = comp.getChildCount(), i = 0; i < len; ++i) {
					child = comp.getChild(i);
					moveTree(child, x, y);
				}
			}
		}
	}

	protected int getContentWidth() {
		return 0;
	}

	protected int getContentHeight(final int width) {
		return 0;
	}

	/**
	 * Width precedence: explicit prefWidth, then the style preferredWidth, then content width plus
	 * horizontal space; a content width of 0 is returned as 0 without spacing.
	 */
	public int getPreferredWidth() {
		// Example: prefWidth 0, style width 0, content width 40 and horizontal space 6 give 46.
		int res = this.prefWidth;
		if (res == 0) {
			res = this.style.preferredWidth;
		}
		if (res == 0 && (res = this.getContentWidth()) > 0) {
			res += this.style.getHorizontalSpace();
		}
		return res;
	}

	/**
	 * True when either explicit width is set, so getPreferredWidth will not consult the content.
	 */
	public final boolean hasWidth() {
		return this.prefWidth != 0 || this.style.preferredWidth != 0;
	}

	public final boolean hasHeight() {
		return this.prefHeight != 0 || this.style.preferredHeight != 0;
	}

	/**
	 * Height precedence mirrors the width: prefHeight, then the style preferredHeight, then content
	 * height for the inner width plus vertical space.
	 */
	public final int getHeightFor(final int width) {
		// The content is asked for the inner width, so width 100 with horizontal space 10 asks for
		// height at 90. A content height of 0 still gets the vertical space added; a negative one
		// is returned unchanged.
		int res = this.prefHeight;
		if (res == 0) {
			res = this.style.preferredHeight;
		}
		if (res == 0 && (res = this.getContentHeight(width - this.style.getHorizontalSpace())) >= 0) {
			res += this.style.getVerticalSpace();
		}
		return res;
	}

	public final UiComponent setWidth(final int w) {
		this.prefWidth = w;
		return this;
	}

	public final UiComponent setHeight(final int val) {
		this.prefHeight = val;
		return this;
	}

	public final UiComponent setSize(final int w, final int h) {
		this.prefWidth = w;
		this.prefHeight = h;
		return this;
	}

	public final int getWidth() {
		return this.bounds.width;
	}

	public final int getHeight() {
		return this.bounds.height;
	}

	public final Rect getBounds() {
		return this.bounds;
	}

	/**
	 * Climbs past FlowContainer ancestors to the first other ancestor and queues that one. A
	 * parentless component queues itself, and a chain made only of FlowContainers queues nothing.
	 */
	public final void requestRedrawRoot() {
		UiComponent root;
		if (this.parent == null) {
			root = this;
		} else {
			for (root = this.parent; root instanceof FlowContainer; root = root.parent) {}
		}
		if (root != null) {
			Screen.getInstance().queueHold(root);
		}
	}

	public void onActivated() {
	}

	/**
	 * Focuses child directly when it is a different, showing component. Otherwise it searches
	 * forward from child and then backward, and the backward result is passed on even when null.
	 */
	public final void attachTo(final UiComponent child) {
		final Shell scr = this.getScreen();
		if (scr != null) {
			if (child != this && child.isShowing()) {
				scr.setFocused(child, 1);
				return;
			}
			UiComponent c = Shell.findNextFocus(true, child);
			if (c != null) {
				scr.setFocused(c, 1);
				return;
			}
			c = Shell.findNextFocus(false, child);
			scr.setFocused(c, 6);
		}
	}

	/**
	 * With no fixed height this returns the content height for the inner width; otherwise the
	 * given height is returned unchanged.
	 */
	protected int computeExtent(final int x, final int y, final int outW, final int outH) {
		if (outH == 0) {
			return this.getContentHeight(outW);
		}
		return outH;
	}

	/**
	 * Bounds are set first, and computeExtent then gets the inner rectangle. Example: relX 5, left
	 * 2, outW 100 and horizontal space 4 give childX 7 and childWidth 96; with outH 0 the height
	 * becomes the content height plus vertical space.
	 */
	public void layout(final int relX, final int relY, final int outW, final int outH) {
		this.bounds.setBounds(relX, relY, outW, outH);
		final Style s = this.style;
		final int childHeight = (outH > 0) ? (outH - s.getVerticalSpace()) : outH;
		final int childX = relX + s.getLeft();
		final int childY = relY + s.getTop();
		final int childWidth = outW - s.getHorizontalSpace();
		final int height = this.computeExtent(childX, childY, childWidth, childHeight);
		// a zero height means the height follows the content
		if (outH == 0) {
			this.bounds.height = height + s.getVerticalSpace();
		}
		// This runs after the bounds are final, because cached images were drawn at the old size.
		this.invalidateCachedImages();
	}

	protected void paintContent(final Graphics g, final Screen screen, final Style style, final int childWidth, final int childHeight) {
	}

	/**
	 * Only the nearest item with a nonzero pendingFocus decides, starting with this component:
	 * true if it is still in the press queue or waiting to be added.
	 */
	protected final boolean isRepaintPending() {
		final Screen scr = Screen.getInstance();
		for (UiComponent item = this; item != null; item = item.parent) {
			if (item.pendingFocus != 0) {
				if (scr.isInPressQueue(item) || item.focusRequested) {
					return true;
				}
				return false;
			}
		}
		return false;
	}

	public Style paint(final Graphics g, final Screen screen) {
		return this.paintWithStyle(g, screen, true);
	}

	/**
	 * A root component always uses its own style. While a highlight is pending and a focus style
	 * exists, only the focus owner gets the focus style; in every other case the style resolves
	 * focus itself.
	 */
	protected final Style getActiveStyle() {
		Style current = this.style;
		if (this.parent != null) {
			if (current.focusStyle != null && this.isRepaintPending()) {
				if (this.isFocusOwner()) {
					current = current.focusStyle;
				}
			} else {
				current = current.resolveFocus(this.isFocusOwner());
			}
		}
		return current;
	}

	/**
	 * With markDirty and effects enabled, the effect layer takes over: it receives the bounds and
	 * screen, and nothing is drawn here. Otherwise the style and paintContent draw in local
	 * coordinates, with the content sized to the bounds minus the spacing.
	 */
	public final Style paintWithStyle(final Graphics g, final Screen screen, final boolean markDirty) {
		final Style current = this.getActiveStyle();
		if (markDirty) {
			final EffectLayer e = this.ensureEffect();
			if (e != null) {
				e.updateBounds();
				e.setScreen(screen);
				return current;
			}
		}
		final int width = this.bounds.width;
		final int height = this.bounds.height;
		if (debugOutline) {
			g.setColor(16711680);
			g.setStrokeStyle(1);
			g.drawRect(0, 0, width - 1, height - 1);
		}
		boolean done = false;
		final boolean notScrollPane = !(this instanceof ScrollPane);
		// cached components are rendered once into an image and reused until invalidated
		if (Screen.isComponentCacheEnabled() && (this.flags & 0x800) != 0x0 && notScrollPane && !this.isFocusOwner()) {
			// The focus owner is always painted live so its focus style shows, and ScrollPanes are
			// never cached.
			final Object key = this.getIdentityKey();
			Image img = Screen.getCachedImage(key);
			// A new image is built only when screen is null; with a screen given and no cached
			// image, the component is painted directly below.
			if (img == null && screen == null) {
				img = DirectUtils.createImage(width, height, 0);
				final Graphics imgg = img.getGraphics();
				imgg.setClip(0, 0, width, height);
				current.paint(this, imgg, width, height, true);
				final int contentW = width - current.getHorizontalSpace();
				final int contentH = height - current.getVerticalSpace();
				this.paintContent(imgg, screen, current, contentW, contentH);
				Screen.cacheImage(key, img);
				// Anchor 20 is TOP | LEFT, so the image is placed at the component's origin.
				g.drawImage(img, 0, 0, 20);
				done = true;
			} else if (img != null) {
				g.drawImage(img, 0, 0, 20);
				done = true;
			}
		}
		if (!done) {
			current.paint(this, g, width, height, true);
			final int contentW2 = width - current.getHorizontalSpace();
			final int contentH2 = height - current.getVerticalSpace();
			this.paintContent(g, screen, current, contentW2, contentH2);
		}
		if (debugOutline) {
			g.setStrokeStyle(0);
		}
		// This runs on every path that draws, so a pending highlight moves one step per paint.
		this.flushRepaint();
		return current;
	}

	/**
	 * A requested highlight goes to the press queue once, to the parent's when bit 0x200 is set.
	 * After that, pendingFocus is cleared at the first paint that finds the component out of the
	 * queue.
	 */
	protected final void flushRepaint() {
		if (this.pendingFocus != 0) {
			if (this.focusRequested) {
				this.focusRequested = false;
				if ((this.flags & 0x200) != 0x0) {
					Screen.getInstance().addToPressQueue(this.parent);
					return;
				}
				Screen.getInstance().addToPressQueue(this);
			} else if (!Screen.getInstance().isInPressQueue(this)) {
				this.pendingFocus = 0;
			}
		}
	}

	public final void repaint() {
		this.repaintOrInvalidate(false);
	}

	/**
	 * Bit 0x200 queues the parent instead. Caches are evicted only when the queue accepted the
	 * entry and this is not a focus-only change, so a highlight repaint keeps cached images.
	 */
	public final void repaintOrInvalidate(final boolean focusChange) {
		boolean hasAdded;
		if ((this.flags & 0x200) != 0x0) {
			hasAdded = Screen.getInstance().addToPaintQueue(this.parent);
		} else {
			hasAdded = Screen.getInstance().addToPaintQueue(this);
		}
		if (hasAdded && !focusChange) {
			this.invalidateCachedImages();
		}
	}

	/**
	 * The repaint is queued first and then the screen is asked to repaint at once.
	 */
	public final void repaintNow() {
		final Screen scr = Screen.getInstance();
		this.repaintOrInvalidate(false);
		scr.requestRepaint();
	}

	public boolean isFocusable() {
		return (this.flags & 2) != 0x0;
	}

	public final boolean isSelectable() {
		return (this.flags & 8) != 0x0;
	}

	public final boolean isAccessible() {
		return (this.flags & 0x10) != 0x0;
	}

	/**
	 * Showing requires both bit 1 and bit 2.
	 */
	public final boolean isShowing() {
		return (this.flags & 3) == 3;
	}

	/**
	 * A new Integer is made on each call, so cache lookups must compare keys by value; calls on
	 * the same object give equal keys.
	 */
	public final Object getIdentityKey() {
		return new Integer(System.identityHashCode(this));
	}

	public final boolean isFocusOwner() {
		final Shell scr = this.getScreen();
		return scr != null && scr.isFocusedAt(this);
	}

	public final boolean isActiveItem() {
		final Shell scr = this.getScreen();
		return scr != null && scr.containsFocused(this);
	}

	/**
	 * True when a child placed here has both flag bits 1 and 2, either directly or further down.
	 */
	public final boolean hasFocusedDescendant() {
		for (int i = 0, len = this.getChildCount(); i < len; ++i) {
			final UiComponent child = this.getChild(i);
			// only children placed in this component count: a choice list's entries sit in its popup
			if (child.parent == this && (child.isShowing() || child.hasFocusedDescendant())) {
				return true;
			}
		}
		return false;
	}

	public boolean handleKeyEvent(final int type, final int keyCode) {
		if (type != 2) {
			// Keys -5 and 10 fire the action key; -9 is queued on its own even without an action
			// key. Event type 2 is ignored.
			if (this.actionKey != 0 && (keyCode == -5 || keyCode == 10)) {
				Screen.getInstance().queueItemAction(this, this.actionKey);
				return true;
			}
			if (keyCode == -9) {
				Screen.getInstance().queueItemAction(this, -9);
				return true;
			}
		}
		return false;
	}

	/**
	 * Runs the gesture script in attribute 5 with slot 1 set to this component and slot 2 to Slots
	 * holding eight ints and one float taken from the gesture. The script's flag 0 says whether it
	 * consumed the event, and the interpreter is released in finally even if the script throws.
	 */
	protected final boolean postEvent(final GestureData event) {
		QueuedTask task = null;
		if (StackInterpreter.canRun(task = this.getAttribute(5))) {
			final ModuleManager host = Suite.instance.getModuleManager();
			final StackInterpreter interpreter = host.obtainInterpreter();
			try {
				interpreter.setObject(1, this);
				final Slots obj = new Slots(8, 0, 1, 0);
				obj.ints[0] = event.type;
				obj.ints[1] = event.startX;
				obj.ints[2] = event.startY;
				obj.ints[3] = event.dragX;
				obj.ints[4] = event.dragY;
				obj.floats[0] = event.flickDirection;
				obj.ints[5] = event.flickSpeed;
				obj.ints[6] = event.flickSpeedX;
				obj.ints[7] = event.flickSpeedY;
				interpreter.setObject(2, obj);
				interpreter.execute(task);
				return interpreter.isSet(0);
			} finally {
				host.releaseInterpreter(interpreter);
			}
		}
		return false;
	}

	/**
	 * The pointer counterpart uses attribute 4 and passes type, x and y in int slots 2 to 4.
	 */
	protected final boolean postPointerEvent(final int type, final int x, final int y) {
		QueuedTask task = null;
		if (StackInterpreter.canRun(task = this.getAttribute(4))) {
			final ModuleManager host = Suite.instance.getModuleManager();
			final StackInterpreter interpreter = host.obtainInterpreter();
			try {
				interpreter.setObject(1, this);
				interpreter.setInt(2, type);
				interpreter.setInt(3, x);
				interpreter.setInt(4, y);
				interpreter.execute(task);
				return interpreter.isSet(0);
			} finally {
				host.releaseInterpreter(interpreter);
			}
		}
		return false;
	}

	/**
	 * The script goes first, then the children from the last index down, so later children win
	 * where they overlap. A child is tried only when the start point lies in its bounds adjusted
	 * by its margin, and gestures have no handleUnhandled fallback.
	 */
	public boolean handleEvent(final GestureData event) {
		if (this.postEvent(event)) {
			return true;
		}
		this.beforeChildren();
		for (int i = this.getChildCount() - 1; i >= 0; --i) {
			final UiComponent child = this.getVisibleChild(i);
			if (child != null && child.bounds.containsInset(event.startX, event.startY, child.style.margin) && child.handleEvent(event)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Same order as handleEvent, but when no child takes the pointer, handleUnhandled decides by
	 * type.
	 */
	public boolean handlePointer(final int type, final int x, final int y) {
		if (this.postPointerEvent(type, x, y)) {
			return true;
		}
		this.beforeChildren();
		for (int i = this.getChildCount() - 1; i >= 0; --i) {
			final UiComponent child = this.getVisibleChild(i);
			if (child != null && child.bounds.containsInset(x, y, child.style.margin) && child.handlePointer(type, x, y)) {
				return true;
			}
		}
		return this.handleUnhandled(type);
	}

	/**
	 * Returns the deepest descendant hit. With no child hit, the component returns itself when
	 * handleUnhandled(0) succeeds, which for event 0 means it is showing or a command-strip entry;
	 * no focus change or key is sent.
	 */
	public UiComponent findComponentAt(final int relX, final int relY) {
		for (int i = this.getChildCount() - 1; i >= 0; --i) {
			final UiComponent child = this.getVisibleChild(i);
			if (child != null && child.bounds.containsInset(relX, relY, child.style.margin)) {
				final UiComponent res = child.findComponentAt(relX, relY);
				if (res != null) {
					return res;
				}
			}
		}
		if (this.handleUnhandled(0)) {
			return this;
		}
		return null;
	}

	protected final boolean handleUnhandled(final int event) {
		final Shell scr = this.getScreen();
		if (scr != null) {
			// key stays 0 for a component outside the command strip.
			int key = 0;
			if (scr.commandStrip != null) {
				key = scr.commandStrip.softKeyCodeOf(this);
			}
			// a negative index marks a command-strip entry, which is handled by the screen itself
			final int keyCode = (key < 0) ? key : -5;
			UiComponent target = this;
			if (key < 0) {
				target = scr;
			}
			// Events 0 to 4 are claimed by a showing component or a strip entry. Nonzero events
			// focus a non-strip component that is not already focused, and event 4 sends the key
			// press: a strip key goes to the screen, -5 to this component.
			if ((key < 0 || this.isShowing()) && event <= 4) {
				if (event != 0 && key == 0 && scr.focused != this) {
					scr.setFocused(this, -1);
				}
				if (event == 4) {
					target.handleKeyEvent(1, keyCode);
				}
				return true;
			}
			// Event 5 reaches this component as key -9 only while it owns focus and is either the
			// focused item itself or has script attribute 0.
			if (event == 5 && this.isFocusOwner() && (this.getScreen().getFocused() == this || this.getAttribute(0) != null)) {
				return this.handleKeyEvent(1, -9);
			}
			// Event 6 only marks a pending highlight and repaints without evicting caches; it
			// still returns false.
			if (event == 6 && !Style.touchShowFocus && (key < 0 || this.isFocusOwner()) && this.style != null && this.style.focusStyle != null) {
				this.pendingFocus = keyCode;
				this.focusRequested = true;
				this.repaintOrInvalidate(true);
			}
		}
		return false;
	}

	/**
	 * Mirrors the component inside the parent's content area, so its left gap becomes its right
	 * gap. Example: content left 10, content width 100, x 20 and width 30 give a gap of 10 and a
	 * new x of 70. A parent is required, and bit 0x10000 skips the move.
	 */
	public final void alignAfterSibling() {
		if ((this.flags & 0x10000) != 0x0) {
			return;
		}
		final int width = this.parent.bounds.width - this.parent.style.getHorizontalSpace();
		final int contentLeft = this.parent.bounds.x + this.parent.style.getLeft();
		this.shiftX(contentLeft + width - (this.bounds.x - contentLeft + this.bounds.width) - this.bounds.x);
		this.onLayoutDone();
	}

	/**
	 * Shifts the subtree the same way as moveTree, without moving a ScrollPane's children.
	 */
	private void shiftX(final int val) {
		this.bounds.x += val;
		if (!(this instanceof ScrollPane)) {
			for (int i = 0, len = this.getChildCount(); i < len; ++i) {
				this.getChild(i).shiftX(val);
			}
		}
	}

	public void onLayoutDone() {
	}

	/**
	 * Lays the component out at the origin (width 0 means preferred width, height 0 means content
	 * height), paints it translated to x, y, and then restores the translation and clip; a
	 * negative size throws.
	 */
	public final void drawComponent(final Graphics g, final int x, final int y, final int width, final int height) {
		if (width >= 0 && height >= 0) {
			int _width = width;
			if (width == 0) {
				_width = this.getPreferredWidth();
			}
			this.layout(0, 0, _width, height);
			final int oldX = g.getTranslateX();
			final int oldY = g.getTranslateY();
			final int clipX = g.getClipX();
			final int clipY = g.getClipY();
			final int clipWidth = g.getClipWidth();
			final int clipHeight = g.getClipHeight();
			g.translate(x, y);
			this.paint(g, Screen.getInstance());
			// Graphics only translates relatively, so the old origin is restored by translating
			// the difference.
			g.translate(oldX - g.getTranslateX(), oldY - g.getTranslateY());
			g.setClip(clipX, clipY, clipWidth, clipHeight);
			return;
		}
		throw new RuntimeException("negative dimension for Graphics.drawComponent");
	}

	protected void beforeChildren() {
	}

	protected UiComponent getVisibleChild(final int index) {
		return this.getChild(index);
	}

	/**
	 * With screen null and no marking, the cached-image path can build and reuse the cache.
	 */
	public final Image createSnapshot() {
		// The image takes the current bounds, so the component must be laid out first.
		final Image snapshot = DirectUtils.createImage(this.bounds.width, this.bounds.height, 0);
		final Graphics g = snapshot.getGraphics();
		if (g != null) {
			this.paintWithStyle(g, null, false);
		}
		return snapshot;
	}

	/**
	 * Keeps the layer in line with effectsEnabled: it is created on demand when enabled, and
	 * hidden and dropped when disabled.
	 */
	private EffectLayer ensureEffect() {
		if (this.effectsEnabled) {
			if (this.effect == null) {
				this.effect = EffectLayer.create(this);
			}
		} else if (this.effect != null) {
			this.effect.setVisible(false);
			this.effect = null;
		}
		return this.effect;
	}

	/**
	 * Disabling takes effect at once; enabling waits for the next paint to create the layer.
	 */
	public final void setEffectsEnabled(final boolean val) {
		this.effectsEnabled = val;
		if (!val) {
			this.ensureEffect();
		}
	}

}
