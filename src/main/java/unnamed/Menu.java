/*
 * Builds a tree of popup menus from label items. An item whose tag holds a Menu opens that
 * submenu. show wraps a level in a shell whose navigator is the menu itself. The root slides in
 * with a transition, and a submenu is anchored at the xPos/yPos its parent stored in selectItem.
 * Keys move focus with wrap-around, open submenus, close one level or close the whole chain.
 * Closing the chain queues the chosen item's action to the navigator of the view passed to show.
 */
package unnamed;

public final class Menu extends FlowContainer implements Resolver {

	static LabelItem rightSoftKey;
	static LabelItem leftSoftKey;

	/**
	 * flags start at 11, the same base value updateLabels restores. A non-null submenu in tag is
	 * what selectItem, findItem and updateLabels treat as a submenu entry.
	 */
	public static LabelItem createItem(Style style, int action, String text, Menu submenu) {
		LabelItem result = new LabelItem(style, null, text);
		result.actionKey = (short)action;
		if (submenu != null) {
			result.tag = submenu;
		}
		result.flags = 11;
		return result;
	}

	public static LabelItem createItem(int action, String text) {
		return createItem(null, action, text, null);
	}

	Menu parentMenu;
	private StyleSheet styleSheet;
	private int xPos;
	private int yPos;
	private Shell view;

	/**
	 * A submenu shares its parent's style sheet, so parentMenu must not be null.
	 */
	private Menu(Menu parentMenu) {
		super(StyleSheet.getDefault(), 0, 0);
		this.parentMenu = parentMenu;
		this.styleSheet = parentMenu.styleSheet;
	}

	public Menu(StyleSheet skin) {
		super(StyleSheet.getDefault(), 0, 0);
		this.styleSheet = skin;
	}

	protected final String getTypeName() {
		return "Menu";
	}

	/**
	 * Styles the item from the given skin rather than from this menu's own sheet.
	 */
	public final Menu addItem(int action, String text, StyleSheet skin) {
		LabelItem item = createItem(skin.getStyle("s40cp.menu1"), action, text, null);
		appendChild(item);
		return this;
	}

	/**
	 * Returns the new submenu rather than this, so chained calls continue on the child until
	 * back() is called.
	 */
	public final Menu addSubmenu(int action, String text) {
		Menu submenu = new Menu(this);
		LabelItem item = createItem(styleSheet.getStyle("s40cp.menu1"), action, text, submenu);
		appendChild(item);
		return submenu;
	}

	/**
	 * The parent is restyled as a nested level only if it has a parent of its own. At the root
	 * this returns null.
	 */
	public final Menu back() {
		if (parentMenu != null) {
			parentMenu.updateLabels(parentMenu.parentMenu != null);
		}
		return parentMenu;
	}

	/**
	 * Depth-first search: an item is checked before its submenu, and the first match in child
	 * order wins. actionKey is stored as a short, so only ids within short range can match.
	 */
	public final LabelItem findItem(int id) {
		for (int i = 0, ccount = getChildCount(); i < ccount; ++i) {
			LabelItem item = (LabelItem)getChild(i);
			if (item.actionKey == id) {
				return item;
			}
			if (item.tag != null) {
				LabelItem result = ((Menu)item.tag).findItem(id);
				if (result != null) {
					return result;
				}
			}
		}
		return null;
	}

	/**
	 * An unknown id is ignored. Only bit 2 changes, and a new item already has it set as part of
	 * 11.
	 */
	public final Menu setItemSelected(int id, boolean selected) {
		LabelItem item = findItem(id);
		if (item != null) {
			if (selected) {
				item.flags |= 2;
			} else {
				item.flags &= ~2;
			}
		}
		return this;
	}

	public final Menu updateLabels() {
		updateLabels(false);
		return this;
	}

	/**
	 * Resets flags to 11 and keeps only bit 0x10000. Top-level items use menu1, or menu2 for
	 * submenu entries. Nested items use submenu1/submenu2, with the .small variants on small
	 * screens. The method then recurses into each submenu as nested.
	 */
	private void updateLabels(boolean submenu) {
		for (int i = 0, ccount = getChildCount(); i < ccount; ++i) {
			LabelItem item = (LabelItem)getChild(i);
			item.flags = 0xb | (item.flags & 0x10000);
			if (submenu) {
				if (Screen.isSmallScreen()) {
					item.style = (item.tag == null) ? styleSheet.getStyle("s40cp.submenu1.small") : styleSheet.getStyle("s40cp.submenu2.small");
				} else {
					item.style = (item.tag == null) ? styleSheet.getStyle("s40cp.submenu1") : styleSheet.getStyle("s40cp.submenu2");
				}
			} else {
				item.style = (item.tag == null) ? styleSheet.getStyle("s40cp.menu1") : styleSheet.getStyle("s40cp.menu2");
			}
			if (item.tag != null) {
				((Menu)item.tag).updateLabels(true);
			}
		}
	}

	/**
	 * For submenus, or in landscape, every child is stretched to the menu's width before the
	 * normal layout runs.
	 */
	public final void layout(int x, int y, int width, int height) {
		if (parentMenu != null || Screen.isLandscape) {
			for (int i = 0, ccount = getChildCount(); i < ccount; ++i) {
				getChild(i).setWidth(width);
			}
		}
		super.layout(x, y, width, height);
	}

	public final void onLayoutDone() {
	}

	public final Menu lookup(UiComponent node) {
		return null;
	}

	/**
	 * Maps id 3 to the shared right label and id 2 to the shared left label. All other ids give
	 * null.
	 */
	public final LabelItem findItem(UiComponent parent, int id) {
		if (id == 3) {
			return rightSoftKey;
		}
		if (id == 2) {
			return leftSoftKey;
		}
		return null;
	}

	/**
	 * Relies on view having been set by show.
	 */
	public final boolean matches(Object what) {
		Resolver navigator = view.navigator;
		if (navigator != null) {
			return navigator.matches(what);
		}
		return false;
	}

	/**
	 * Succeeds only for the focused item whose actionKey equals the command. It is selected as a
	 * non-key selection, so a leaf closes all menus and queues its action.
	 */
	public final boolean isAllowed(UiComponent item, int command) {
		if (item != null && item.isFocusOwner() && item.actionKey == command) {
			selectItem(item, false);
			return true;
		}
		return false;
	}

	/**
	 * If any item carries bit 0x10000, the menu takes it too. selectItem and handleKeyEvent then
	 * skip their right-to-left handling.
	 */
	public final void show(Shell view) {
		boolean ignoresDirection = false;
		for (int i = 0, ccount = getChildCount(); i < ccount; ++i) {
			LabelItem item = (LabelItem)getChild(i);
			if ((item.flags & 0x10000) != 0) {
				ignoresDirection = true;
				break;
			}
		}
		if (ignoresDirection) {
			flags |= 0x10000;
		}

		this.view = view;
		Screen screen = Screen.getInstance();

		Shell shell = Shell.createWindow(this, styleSheet);
		shell.setNavigator(this);
		PopupWindow window = (PopupWindow)shell.getChild(0);
		// The root gets the menu style and shell flag 0x40. A submenu is anchored at the point
		// selectItem computed.
		if (parentMenu == null) {
			window.style = styleSheet.getStyle("s40cp.menu");
			shell.flags |= 0x40;
		} else {
			window.style = styleSheet.getStyle("s40cp.submenu");
			window.anchorX = xPos;
			window.anchorY = yPos;
			window.anchored = true;
		}

		if (parentMenu == null) {
			// The root is pushed and its transition started while holding the screen's monitor.
			// Submenus are pushed with true and get no transition.
			synchronized (screen) {
				screen.pushItem(shell, false);
				screen.startTransition(1, 0, Screen.getContentBounds().height - parent.bounds.y, Screen.getContentBounds().width, Screen.getContentBounds().height, shell);
			}
		} else {
			screen.pushItem(shell, true);
		}
	}

	/**
	 * Clears parent and view, so matches and selectItem need another show before they work.
	 */
	public final void hide(boolean repaint) {
		Screen screen = Screen.getInstance();
		screen.popItem(getScreen(), repaint);
		parent = null;
		deactivate(true);
		view = null;
	}

	/**
	 * Hides every level from this one up to the root without repainting, then refreshes the screen
	 * once.
	 */
	private void closeAll() {
		Menu menu = this;
		while (menu != null) {
			menu.hide(false);
			menu = menu.parentMenu;
		}
		Screen.getInstance().refresh();
	}

	/**
	 * Example: with 4 children and index 3 focused, direction 1 wraps to 0. With nothing focused
	 * the search starts at -1, so direction -1 wraps to 3. Hidden items are skipped. After ccount
	 * tries with none showing, focus stays unchanged.
	 */
	private void moveFocus(int direction) {
		Shell shell = getScreen();
		int focusedIndex = -1;
		int ccount = getChildCount();

		UiComponent cur = shell.focused;
		if (cur != null) {
			focusedIndex = indexOfChild(cur);
		}

		for (int newFocusIndex, i = ccount; i > 0; --i) {
			newFocusIndex = focusedIndex + direction;
			if (newFocusIndex < 0) {
				newFocusIndex = ccount - 1;
			} else if (newFocusIndex >= ccount) {
				newFocusIndex = 0;
			}
			focusedIndex = newFocusIndex;
			UiComponent node = getChild(focusedIndex);
			if (node.isShowing()) {
				shell.setFocused(node, 6);
				break;
			}
		}
	}

	private void selectItem(UiComponent item, boolean invokedByKey) {
		Screen screen = Screen.getInstance();

		if (item.tag != null) {
			Menu submenu = (Menu)item.tag;
			int subX;
			Rect absBounds = Screen.getAbsoluteBounds(item);
			// In right-to-left text the submenu opens at the item's left edge; otherwise it opens
			// at the right edge. Both use the item's top as y.
			if (Logger.textDirection == 1 && (flags & 0x10000) == 0) {
				subX = absBounds.x;
			} else {
				subX = absBounds.x + absBounds.width;
			}
			int subY = absBounds.y;
			submenu.xPos = subX;
			submenu.yPos = subY;
			submenu.show(view);
		} else if (!invokedByKey) {
			// view is captured first because closeAll calls hide, which sets view to null.
			Shell shell = view;
			closeAll();
			screen.queueAction(shell.navigator, shell.focused, item.actionKey);
		}
	}

	public final boolean handleKeyEvent(UiComponent receiver, int type, int keyCode) {
		return handleKeyEvent(type, keyCode);
	}

	/**
	 * Every path returns true, so every key is consumed. Key -7 closes the chain when the command
	 * strip is not touch-enabled, and -6 closes it when it is. -5 and 10 select the focused item,
	 * and -2/-1 move focus down/up.
	 */
	public final boolean handleKeyEvent(int type, int keyCode) {
		// Event type 2 is consumed with nothing done.
		if (type != 2) {
			boolean rsk = getScreen().getCommandStrip().isTouchEnabled();
			boolean rtl = Logger.textDirection == 1 && (flags & 0x10000) == 0;
			switch (keyCode) {
			case -7:
				if (!rsk) {
					closeAll();
				}
				return true;
			case -6:
				if (rsk) {
					closeAll();
				}
				return true;
			case -5:
			case 10: {
				UiComponent focused = getScreen().focused;
				if (focused != null) {
					selectItem(focused, false);
				}
				return true;
			}
			case -4:
				if (!rtl) {
					UiComponent item = getScreen().focused;
					if (item != null) {
						selectItem(item, true);
					}
					return true;
				}
				// In right-to-left mode this key leaves the switch and reaches hide(true), closing
				// only this level.
				break;
			case -3:
				if (rtl) {
					UiComponent item = getScreen().focused;
					if (item != null) {
						selectItem(item, true);
					}
					return true;
				}
				break;
			case -2:
				moveFocus(1);
				return true;
			case -1:
				moveFocus(-1);
				return true;
			default:
				return true;
			}
			// the key points back out of this menu level
			hide(true);
		}

		return true;
	}

}
