/*
 * Turns a small tag markup, or appended text, into a list of styled items, wraps them into
 * positioned text runs at a given width, and paints and hit-tests those runs. An item made with a
 * tag gets its own UiComponent, which becomes a child whose bounds follow the item's first run and
 * which takes pointer actions aimed at its runs. Layout is redone whenever the requested width
 * differs from the cached one. When a component or text cache is enabled, layout can stop after a
 * screenful and resume from paintContent as painting nears the last laid-out row.
 */
package unnamed;

import java.util.Hashtable;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public final class HyperText extends UiComponent {
	private static final UiComponent[] EMPTY_ITEMS = new UiComponent[0];
	private RingList items = new RingList();

	private static boolean bufferEndsWith(StringBuffer buffer, String s) {
		int bufferLength = buffer.length();
		int sLength = s.length();
		if (bufferLength < sLength) {
			return false;
		}
		int start = bufferLength - sLength;
		for (int i = 0; i < sLength; ++i) {
			if (buffer.charAt (start + i) != s.charAt (i)) {
				return false;
			}
		}
		return true;
	}


	public HyperText (Style style) {
		super (style);
	}

	protected final String getTypeName() { return "HyperText"; }

	public final void clear() {
		this.lines.clear();
		this.items.clear();
		this.children = EMPTY_ITEMS;
		this.resetLayout();
	}

	private void resetLayout() {
		this.layoutPartial = false;
		this.resumeIndex = 0;
		this.resumeY = 0;
		for (int index = 0; index < this.items.size; index = index + 1) {
			ItemStyle item = (ItemStyle) this.items.get (index);
			item.broken = false;
			item.breakIndex = 0;
		}
	}

	public final int getChildCount() {
		return this.children.length;
	}
	public final UiComponent getChild (int index) {
		return this.children[index];
	}

	/**
	 * The stack holds pairs, a tag name followed by its attribute text or null, so the innermost
	 * open tag sits at size-2 and size-1. Buffered text becomes an item only when the next '<'
	 * arrives and only while some tag is open; it is styled by the name's entry in nameToStyle, or
	 * the default style. For example "<b k>hi</b>" pushes b and k, emits "hi" in style b with tag
	 * k, then pops both.
	 */
	public final void parse (Hashtable nameToStyle, String text) {
		RingList stack = new RingList();
		StringBuffer buffer = new StringBuffer();
		int i = 0;
		int n = text.length();
		while (i < n) {
			char c = text.charAt (i++);
			if (c == '<') {
				if (buffer.length() > 0) {
					int stackSize = stack.size;
					if (stackSize > 0) {
						String name = (String) stack.get (stackSize - 2);
						Style style = null;
						if (nameToStyle != null) {
							style = (Style) nameToStyle.get (name);
						}
						if (style == null) {
							style = StyleSheet.getDefault();
						}
						Object tag = stack.get (stackSize - 1);
						ItemStyle item = new ItemStyle (style, buffer.toString(), tag);
						this.items.add (item);
					}
					buffer.setLength (0);
				}

				int start = i;
				while (i < n) {
					if (text.charAt (i++) == '>') {
						break;
					}
				}
				String tag = text.substring (start, i - 1);

				if (tag.startsWith ("/")) {
					int stackSize = stack.size;
					if (stackSize > 0) {
						String name = (String) stack.get (stackSize - 2);
						// A closing tag pops only when it names the innermost open tag exactly;
						// any other closing tag leaves the stack unchanged.
						if (tag.length() - name.length() == 1 && tag.endsWith (name)) {
							stack.removeLast();
							stack.removeLast();
						}
					}
				} else {
					// Text after the first space, trimmed, becomes the tag that makes the item
					// interactive; a space at position 0 stays part of the name.
					int pos = tag.indexOf (' ');
					if (pos > 0) {
						stack.add (tag.substring (0, pos));
						stack.add (tag.substring (pos + 1).trim());
					} else {
						stack.add (tag);
						stack.add (null);
					}
				}
			} else if (c == ';') {
				// Only "&lt;" and "&gt;" are decoded, once their ';' arrives. Any other ';' is
				// kept literally.
				if (bufferEndsWith (buffer, "&lt")) {
					buffer.setLength (buffer.length() - 3);
					buffer.append ('<');
				} else if (bufferEndsWith (buffer, "&gt")) {
					buffer.setLength (buffer.length() - 3);
					buffer.append ('>');
				} else {
					buffer.append (';');
				}
			} else {
				buffer.append (c);
			}
		}
		// -1 never equals a real width, so the next layoutForWidth lays everything out again.
		this.layoutWidth = -1;
		requestRedrawRoot();
	}

	public final void appendText (Style style, String str) {
		this.items.add (new ItemStyle (style, str, null));
		this.layoutWidth = -1;
		requestRedrawRoot();
	}
	public final void appendObject (Style style, String uri, Object tag) {
		this.items.add (new ItemStyle (style, uri, tag));
		this.layoutWidth = -1;
		requestRedrawRoot();
	}

	public final int getContentWidth() {
		throw new RuntimeException ("HyperText requires width != 0");
	}

	/**
	 * Lays out from scratch only when the width changes, so repeated measurements at one width
	 * reuse the existing runs.
	 */
	private void layoutForWidth (int width) {
		if (width != this.layoutWidth) {
			this.layoutWidth = width;
			this.lines.clear();
			this.children = EMPTY_ITEMS;
			this.resetLayout();
			this.layoutItems();
		}
	}
	protected final int getContentHeight (int width) {
		this.layoutForWidth (width);
		return this.layoutHeight;
	}

	private int layoutWidth = -1;
	private int layoutHeight = 0;
	/**
	 * True while layout stopped early; resumeIndex, resumeY and the broken item's breakIndex then
	 * mark where to continue.
	 */
	private boolean layoutPartial = false;

	// Layout helpers

	private void alignLine (RingList line, int y, int width, int height, int maxWidth) {
		// Alignment comes from the last run's style, or this component's own style when there are
		// no runs. Runs are walked back from the end while they share row y, so only the row just
		// finished moves, and each takes the row height. With maxWidth 200 and width 120, centred
		// gives shift 40 and right gives 80. In right-to-left mode, where runs were already placed
		// mirrored, left gives -80 and centred -40.
		int shift = 0;
		int flags = this.style.flags;
		if (line.size - 1 >= 0) {
			flags = ((TextItem) line.get (line.size - 1)).textStyle.flags;
		}
		switch (flags & (Graphics.LEFT | Graphics.HCENTER | Graphics.RIGHT)) {
			case Graphics.HCENTER:
				shift = (maxWidth - width) / 2;
				if ((this.flags & 65536) == 0 && Logger.textDirection == 1) {
					shift = -shift;
				}
				break;
			case Graphics.LEFT:
				if ((this.flags & 65536) == 0 && Logger.textDirection == 1) {
					shift = -(maxWidth - width);
				}
				break;
			case Graphics.RIGHT:
				if ((this.flags & 65536) == 0 && Logger.textDirection != 0) {
					break;
				}
				shift = (maxWidth - width);
				break;
		}
		for (int i = line.size - 1; i >= 0; --i) {
			TextItem item = (TextItem) line.get (i);
			if (item.y != y) {
				break;
			}
			item.height = height;
			item.x += shift;
		}
	}

	// Layout engine

	private RingList lines = new RingList();
	private UiComponent[] children = EMPTY_ITEMS;
	private int resumeIndex = 0;
	private int resumeY = 0;

	private void layoutItems() {
		final int lineSpacing = this.style.speed;
		if (this.layoutWidth <= 0) return;
		int x = 0;
		int y = 0;
		int lineHeight = 0;
		int layoutHeight = 0;
		int numChildren = 0;
		int startY = 0;
		int idx = 0;

		// Resuming restores the saved row, item index and height, and starts from the children
		// already counted so none is counted twice.
		if (this.layoutPartial) {
			layoutHeight = this.layoutHeight;
			startY = this.resumeY;
			y = startY;
			idx = this.resumeIndex;
			numChildren = this.children.length;
		}

		final int availWidth = this.layoutWidth;
		final boolean cacheEnabled = (Screen.componentCacheEnabled || Screen.textCacheEnabled);
		// This is the row budget before stopping: four thirds of the content height on a fresh
		// pass, one third when resuming. With a height of 300 that is 400, then 100 per
		// continuation.
		final int limit = ((1 + (this.layoutPartial ? 0 : 3)) * Screen.getContentBounds().height) / 3;

		while (idx < this.items.size) {
			ItemStyle item = (ItemStyle) this.items.get (idx);
			if (!this.layoutPartial || idx > this.resumeIndex) {
				item.firstRun = null;
			}
			if (item.component != null) {
				if (!this.layoutPartial || idx > this.resumeIndex) {
					++numChildren;
				}
			}
			final Style style = item.style;
			final int vertSpace = style.getVerticalSpace();
			final int horizSpace = style.getHorizontalSpace();
			final Font font = style.font;
			final String text = item.text;
			final int textLen = text.length();
			int textPos = 0;
			int wordStart = 0;
			int wordWidth = 0;
			int candidate = -1;
			lineHeight = Math.max (font.getHeight() + vertSpace, lineHeight);
			if (this.layoutPartial && item.broken) {
				textPos = item.breakIndex;
				wordStart = textPos;
			}
			boolean forceBreak = false;
			while (true) {
				int action = 0;
				if (textPos >= textLen) {
					action = 1;
				} else {
					char c = text.charAt (textPos++);
					if (TextBlock.isNewline (c)) {
						action = 2;
					} else {
						// Summed char widths are only an estimate; once they suggest overflow, or
						// in forced mode, the exact width of the current word is measured.
						wordWidth += font.charWidth (c);
						if (forceBreak || (x + horizSpace + wordWidth) > availWidth) {
							wordWidth = font.substringWidth (text, wordStart, textPos - wordStart);
						}
						// On overflow the run ends at the last break candidate if there is one.
						// Otherwise it ends before this char, or, when the row already holds a
						// run, the whole word moves to the next row.
						if ((x + horizSpace + wordWidth) > availWidth) {
							if (candidate >= 0) {
								textPos = candidate;
								action = 2;
							} else {
								--textPos;
								action = 2;
								if (this.lines.size > 0) {
									TextItem last = (TextItem) this.lines.get (this.lines.size - 1);
									if (last.y == y) {
										textPos = wordStart;
									}
								}
							}
							// If the chosen span still measures too wide, the word is retried from
							// its start with exact measuring forced and no break candidate.
							if (!forceBreak && textPos > wordStart
									&& (x + horizSpace + font.substringWidth (text, wordStart, textPos - wordStart)) > availWidth) {
								textPos = wordStart;
								forceBreak = true;
								candidate = -1;
								wordWidth = 0;
								Logger.logMessage ("arabic fix in HyperText");
							}
						} else {
							if (TextBlock.canBreakAt (c, x + horizSpace + wordWidth, availWidth)) {
								candidate = textPos;
							}
						}
					}
				}
				if (action != 0) {
					if (textPos > wordStart) {
						int clampPos = textPos;
						if (action == 2 && TextBlock.isWhitespace (text.charAt (clampPos - 1))) {
							--clampPos;
						}
						if (clampPos > wordStart) {
							int substrWidth = font.substringWidth (text, wordStart, clampPos - wordStart) + horizSpace;
							layoutHeight = Math.max (layoutHeight, y + lineHeight);
							TextItem line = new TextItem (this, item, x, y, substrWidth, item.style, text.substring (wordStart, clampPos));
							if ((this.flags & 65536) == 0 && Logger.textDirection == 1) {
								// In right-to-left mode the run is mirrored within the row: with
								// availWidth 200, x 0 and width 50 it moves to 150.
								line.x += (availWidth - (x + substrWidth)) - x;
							}
							this.lines.add (line);
							if (item.firstRun == null) {
								item.firstRun = line;
							}
							x += substrWidth;
						}
					}
					if (action == 1) {
						break;
					}
					this.alignLine (this.lines, y, x, lineHeight, availWidth);
					x = 0;
					y += lineHeight + lineSpacing;
					lineHeight = font.getHeight() + vertSpace;
					// Chunked layout stops here and records the item and char index to resume
					// from. The new empty row is aligned too, and children is sized for the tagged
					// items seen so far.
					if (cacheEnabled && (y - startY) > limit) {
						this.layoutPartial = true;
						this.resumeIndex = idx;
						this.resumeY = y;
						item.broken = true;
						item.breakIndex = textPos;
						this.alignLine (this.lines, y, 0, lineHeight, availWidth);
						this.children = new UiComponent[numChildren];
						this.layoutHeight = layoutHeight;
						return;
					}
					wordStart = textPos;
					wordWidth = 0;
					candidate = -1;
					forceBreak = false;
				}
			}
			item.broken = false;
			++idx;
		}
		this.alignLine (this.lines, y, x, lineHeight, availWidth);
		this.children = new UiComponent[numChildren];
		this.layoutHeight = layoutHeight;
		resetLayout();
	}

	// Visuals

	protected final int computeExtent (int clientX, int clientY, int width, int height) {
		this.layoutForWidth (width);
		// Each component takes the bounds of its item's first run only, offset by the client
		// origin; an item whose text made no run keeps the bounds it has.
		for (int index = 0, count = 0; index < this.items.size && count < this.children.length; ++index) {
			ItemStyle item = (ItemStyle) this.items.get (index);
			if (item.component != null) {
				this.children[count++] = item.component;
				Rect bounds = item.component.bounds;
				if (item.firstRun != null) {
					bounds.x = item.firstRun.x;
					bounds.y = item.firstRun.y;
					bounds.width = item.firstRun.width;
					bounds.height = item.firstRun.height;
					bounds.x += clientX;
					bounds.y += clientY;
				}
				item.component.parent = this;
				item.component.deactivate (true);
			}
		}
		return this.layoutHeight;
	}

	protected final void paintContent (Graphics graphics, Screen context, Style style, int basePX, int basePY) {
		// Runs are stored in row order, so runs above the clip are skipped and the loop stops at
		// the first one starting below it.
		int clipY = graphics.getClipY();
		int clipBottom = clipY + graphics.getClipHeight();

		UiComponent focused = this.getScreen().getFocused();
		RingList lines = this.lines;
		int lineCount = lines.size;
		UiComponent lastComp = null;
		UiComponent currentComp = null;
		for (int i = 0; i < lineCount; ++i) {
			TextItem item = (TextItem) lines.get (i);
			lastComp = currentComp;
			currentComp = item.itemStyle.component;
			if ((item.y + item.height) >= clipY) {
				if (item.y >= clipBottom) {
					break;
				}
				item.paint (
					this, graphics,
					(focused != null && item.itemStyle.component == focused));
				// A component is flushed once a run of a different item follows its run; the check
				// after the loop does the same for the last pair compared.
				if (currentComp != lastComp && lastComp != null) {
					lastComp.flushRepaint();
				}
			}
		}
		if (currentComp != lastComp && lastComp != null) {
			lastComp.flushRepaint();
		}
		// While layout is partial and the last laid-out row lies less than a third of the content
		// height below the clip, another chunk is laid out and a redraw requested.
		if (this.layoutPartial && ((TextItem) lines.get (lineCount - 1)).y < (clipBottom + (Screen.getContentBounds().height / 3))) {
			this.layoutItems();
			requestRedrawRoot();
		}
	}

	public final boolean handlePointer (int keyAction, int clientX, int clientY) {
		clientX -= (this.bounds.x + this.style.getLeft());
		clientY -= (this.bounds.y + this.style.getTop());
		RingList lines = this.lines;
		int lineCount = lines.size;
		// The first run of a tagged item that contains the point sends the action to that item's
		// component; other points go to the base handling.
		for (int i = 0; i < lineCount; ++i) {
			TextItem item = (TextItem) lines.get (i);
			UiComponent component = item.itemStyle.component;
			if (component != null && item.contains (clientX, clientY)) {
				return component.handleUnhandled (keyAction);
			}
		}
		return super.handlePointer (keyAction, clientX, clientY);
	}
}
