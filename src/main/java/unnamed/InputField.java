/*
 * Edits an item's text either by opening a full-screen TextBox or, when the Integer.MIN_VALUE flag
 * bit is set, in place on the canvas. In-place editing uses a TextInput if one can be created.
 * Otherwise handleKeyEvent runs multi-tap entry on text and caretPos, and paintContent draws the
 * caret and mode label. paintContent also takes over the screen navigator, so isAllowed, lookup,
 * findItem and key events pass through this field to the previous navigator kept in delegate. The
 * transform animator ends a pending multi-tap character one second after the last key. The TextBox
 * path runs through callSerially and returns through commandAction.
 */
package unnamed;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.TextBox;

/**
 * Text input item that either hands editing to a full-screen TextBox or edits in place: through a
 * TextInput when one can be created, else by built-in multi-tap handling of keypad keys.
 */
public final class InputField extends TextBlock implements IntTransform, Resolver, Runnable, CommandListener {
	/**
	 * Commands shared by every field; run adds them to each TextBox, so they are expected to be
	 * set first.
	 */
	static Command sharedOkCommand;
	static Command sharedCancelCommand;
	private String titleKey;
	public int maxSize;
	private Resolver listener;
	private TextInput textEditor;
	private String editorHint;
	private Command okCommand;
	private Command cancelCommand;
	/**
	 * paintY and lineHeight are saved by paintContent and reused by getCaretY, including from
	 * pointer handling.
	 */
	private int paintY;
	private int lineHeight;
	/**
	 * lastKeyTime and lastInterval are on the Screen.getElapsedMillis clock, and multi-tap timing
	 * is measured against them.
	 */
	private int lastKeyTime;
	private int lastInterval;
	/**
	 * multiTapLocked and tapCount make multi-tap insert the raw digit once more than three presses
	 * arrive too fast to cycle.
	 */
	private boolean multiTapLocked;
	private int tapCount;
	/**
	 * 0 inserts typed characters directly; 1 to 4 are the multi-tap modes labelled "abc", "Abc",
	 * "ABC" and "123".
	 */
	private int inputMode;
	/**
	 * Number of presses in the current multi-tap run. 0 means no character is pending; above 0,
	 * the character before the caret can still be replaced.
	 */
	private int multiTapIndex;
	private String multiTapChars;
	private int caretPos;
	/**
	 * Pixel column kept across up and down moves so the caret returns to the same column; -1 means
	 * it must be measured afresh.
	 */
	private int caretPixelOffset;
	private Resolver delegate;
	private LabelItem labelItem;

	public InputField(Style style, String titleKey, String text, int flags) {
		this(style, text, flags);
		this.titleKey = titleKey;
	}

	public InputField(Style style, String text, int flags) {
		super(style, text);
		caretPixelOffset = -1;
		this.flags = flags;
		// Flag 0x200000 marks a single-line field; getTextHeight then reports one font line.
		if ((flags & 0x200000) != 0) {
			this.setMaxLines(1);
		}

		// Starting mode: direct typing when Logger flag 4 is set, digits for numeric-only fields,
		// lower case otherwise.
		if (this.usesNativeEditor() && this.textEditor == null) {
			if (Logger.isFlag(4)) {
				this.inputMode = 0;
			} else if (this.isNumericOnly()) {
				this.inputMode = 4;
			} else {
				this.inputMode = 1;
			}
		}

	}

	protected final String getTypeName() {
		return "Input";
	}

	/**
	 * Truncates text to maxSize when it is positive. For example, maxSize 5 turns "abcdefg" into
	 * "abcde" and returns true, so the caller re-lays out.
	 */
	protected final boolean limitText() {
		if (this.maxSize > 0 && this.text.length() > this.maxSize) {
			this.text = this.text.substring(0, this.maxSize);
			return true;
		} else {
			return false;
		}
	}

	public final int getMaxSize() {
		return this.maxSize;
	}

	public final void setMaxSize(int maxSize) {
		this.maxSize = maxSize;
		if (this.limitText()) {
			this.layout(0, true);
		}

	}

	protected final String getContent() {
		String content;
		// With flag 0x100000, every character except line breaks shows as '*', so "ab\ncd" paints
		// as "**\n**". getConstraintFlags maps the same flag to the TextBox password constraint.
		if ((this.flags & 0x100000) != 0) {
			StringBuffer sb = new StringBuffer();
			int length = this.length();

			for (int i = 0; i < length; ++i) {
				char ch;
				if (!isCarriageReturn(ch = this.charAt(i)) && !isNewline(ch)) {
					sb.append('*');
				} else {
					sb.append(ch);
				}
			}

			content = sb.toString();
		} else {
			content = this.getText();
		}

		return content;
	}

	public final int getTextHeight() {
		return (this.flags & 0x200000) != 0 ? this.style.font.getHeight() : super.getTextHeight();
	}

	private int getCaretY() {
		// Aligns the whole block of lineCount lines at paintY according to the style flags, then
		// steps down one lineHeight for each line before the caret's line.
		return Screen.alignVertical(this.style.flags, this.paintY, this.lineCount * this.lineHeight - this.style.speed) + this.lineForOffset(this.caretPos) * this.lineHeight;
	}

	protected final void paintContent(Graphics g, Screen screen, Style resolved, int width, int y) {
		this.ensureTextEditor();
		String modeText = null;
		switch (this.inputMode) {
			case 1:
				modeText = "abc";
				break;
			case 2:
				modeText = "Abc";
				break;
			case 3:
				modeText = "ABC";
				break;
			case 4:
				modeText = "123";
		}

		// The caret, the mode label and the navigator takeover apply only to in-place fields whose
		// item or parent has focus.
		int focused = this.usesNativeEditor() && (this.isFocusOwner() || this.parent.isFocusOwner()) ? 1 : 0;
		boolean editorActive = focused != 0 && this.textEditor == null;
		// The indent equals the mode label's width only while built-in multi-tap is active, so the
		// text starts after the label's space.
		this.setIndent(modeText != null && editorActive ? resolved.font.stringWidth(modeText) : 0);
		int alignment = resolved.flags;
		if (resolved.isResolved() && (this.flags & 0x10000) != 0) {
			alignment = Style.normalizeFlags(alignment);
		}

		super.paintText(g, resolved, width, y, alignment);
		if (focused != 0) {
			// take over the screen's navigator, remembering the previous one as delegate
			Shell shell;
			Resolver resolver;
			// The previous navigator is kept in delegate, so the Resolver methods below can
			// forward to it and command -19 can restore it.
			if ((resolver = (shell = this.getScreen()).getNavigator()) != this) {
				this.delegate = resolver;
				shell.setNavigator(this);
				shell.updateCommandStrip();
			}
		}

		if (editorActive) {
			int lineHeight = this.getLineHeight();
			this.lineHeight = lineHeight;
			this.paintY = y;
			y = this.getCaretY();
			int caretX = this.measureCaretOffset();
			// In right-to-left text the caret column is mirrored across the width, unless flag
			// 0x10000 is set.
			if (Logger.textDirection == 1 && (this.flags & 0x10000) == 0) {
				caretX = width - 1 - caretX;
			}

			if (caretX >= 0) {
				// The caret is drawn in the pressed color while a multi-tap character is pending,
				// and in the focused color otherwise.
				if (this.multiTapIndex == 0) {
					Screen.setColor(g, resolved.colorFocused);
				} else {
					Screen.setColor(g, resolved.colorPressed);
				}

				g.drawLine(caretX, y, caretX, y + lineHeight);
				g.drawLine(caretX + 1, y, caretX + 1, y + lineHeight);
			}

			// The mode label sits at the top of the clip. It is anchored TOP|LEFT (20) in
			// right-to-left text and TOP|RIGHT (24) otherwise.
			y = g.getClipY();
			if (modeText != null && g.getClipHeight() > 0 && g.getClipWidth() > 0) {
				Screen.setColor(g, resolved.colorFocused);
				if (Logger.textDirection == 1 && (this.flags & 0x10000) == 0) {
					g.drawString(modeText, 0, y + 1, 20);
				} else {
					g.drawString(modeText, width - 1, y + 1, 24);
				}
			}
		}

	}

	public final boolean handleKeyEvent(int event, int keyCode) {
		if (event == 2) {
			return false;
		} else {
			if (this.usesNativeEditor()) {
				this.ensureTextEditor();
				// Without a TextInput the field handles keys itself; with one, every key goes to
				// the editor.
				if (this.textEditor == null) {
					if (event == 2) {
						return false;
					}

					int key = keyCode;
					// Swaps -3 and -4 in right-to-left text, so the key that moves right on screen
					// moves the caret back in the string.
					if (Logger.textDirection == 1 && (this.flags & 0x10000) == 0) {
						if (key == -3) {
							key = -4;
						} else if (key == -4) {
							key = -3;
						}
					}

					int elapsed = Screen.getElapsedMillis() - this.lastKeyTime;
					switch (key) {
						case 8:
						case -8:
						case -7:
						case -6:
							this.deleteCharBeforeCaret();
							this.resetMultiTap();
							break;
						case -4:
							// Right and left first end a pending multi-tap character without
							// moving the caret. At the text's end or start they return false, so
							// the key is passed on.
							if (this.multiTapIndex != 0 || this.moveCaretRight()) {
								this.resetMultiTap();
								break;
							}

							return false;
						case -3:
							if (this.multiTapIndex != 0 || this.moveCaretLeft()) {
								this.resetMultiTap();
								break;
							}

							return false;
						case -2:
							// An up or down press within 1100 ms of a multi-tap key only ends that
							// character. A later press moves one line, and returns false on the
							// first or last line.
							if (this.multiTapIndex > 0 && elapsed < 1100) {
								this.resetMultiTap();
								break;
							}

							this.resetMultiTap();
							if (!this.moveCaretDown()) {
								return false;
							}
							break;
						case -1:
							if (this.multiTapIndex > 0 && elapsed < 1100) {
								this.resetMultiTap();
								break;
							}

							this.resetMultiTap();
							if (!this.moveCaretUp()) {
								return false;
							}
							break;
						default:
							if (key < 0) {
								return false;
							}

							// A letter key code switches to mode 0, which inserts typed characters
							// directly from then on.
							if (97 <= key && key <= 122 || 65 <= key && key <= 90) {
								this.inputMode = 0;
							}

							int inputMode;
							if ((inputMode = this.inputMode) == 0) {
								this.insertTypedChar(key);
								break;
							}

							if (!this.isNumericOnly()) {
								// '#' cycles through the input modes
								int nextMode = inputMode;
								if (key == 35) {
									// Mode 4 wraps to 1. When the mode changes, the break below
									// consumes the key without typing.
									if (++nextMode > 4) {
										nextMode = 1;
									}

									this.resetMultiTap();
								}

								this.inputMode = nextMode;
								if (this.inputMode != inputMode) {
									break;
								}

								inputMode = this.inputMode;
							}

							if (!this.isNumericOnly() && inputMode != 4) {
								String newChars;
								switch (key) {
									case 48:
										newChars = " 0\n";
										break;
									case 49:
										newChars = ".,1!?:;@/-+*";
										break;
									case 50:
										newChars = "abcäå2";
										break;
									case 51:
										newChars = "def3";
										break;
									case 52:
										newChars = "ghi4";
										break;
									case 53:
										newChars = "jkl5";
										break;
									case 54:
										newChars = "mnoö6";
										break;
									case 55:
										newChars = "pqrs7";
										break;
									case 56:
										newChars = "tuv8";
										break;
									case 57:
										newChars = "wxyz9";
										break;
									default:
										newChars = null;
										break;
								}

								char ch;
								if (newChars == null) {
									ch = (char)key;
								} else {
									// A different key ends the previous character. Each case
									// assigns a string literal, so the same key always gives the
									// same object.
									if (newChars != this.multiTapChars) {
										this.resetMultiTap();
										this.multiTapChars = newChars;
									}

									int interval = 1000;
									// interval is the change between this key's gap and the
									// previous gap, or 1000 when no character is pending. For
									// example, gaps of 300 and 305 ms give 5.
									if (this.multiTapIndex > 0 && (interval = elapsed - this.lastInterval) < 0) {
										interval = -interval;
									}

									// A press with an interval of 8 ms or more, not locked and not
									// event 3, takes the next letter: key 50 pressed three times
									// gives 'a', 'b', then 'c'. Otherwise the digit itself is
									// used.
									if (interval >= 8 && !this.multiTapLocked && event != 3) {
										ch = newChars.charAt(this.multiTapIndex % newChars.length());
									} else {
										++this.tapCount;
										if (this.tapCount > 3) {
											this.multiTapLocked = true;
										}

										ch = (char)key;
									}
								}

								this.lastInterval = elapsed;
								// Mode 1 lowers the character and mode 3 raises it. Mode 2 sets
								// mode 1 and then falls through into the upper-casing case.
								switch (inputMode) {
									case 1:
										ch = Character.toLowerCase(ch);
										break;
									case 2:
										// only the first letter is upper case
										this.inputMode = 1;
									case 3:
										ch = Character.toUpperCase(ch);
										break;
									default:
										break;
								}

								// The first press inserts at the caret. Later presses overwrite
								// the character just before the caret and re-lay out from that
								// character's line.
								if (this.multiTapIndex++ == 0) {
									this.insertCharAtCaret(ch);
								} else {
									if (this.caretPos > 0) {
										StringBuffer sb;
										(sb = new StringBuffer(this.text)).setCharAt(this.caretPos - 1, ch);
										this.text = sb.toString();
										this.layout(this.lineForOffset(this.caretPos - 1), true);
										Screen.getInstance().queueItemAction(this, -3);
									}
								}

								this.lastKeyTime = Screen.getElapsedMillis();
								// Registers the transform animator, which ends the pending
								// character one second after lastKeyTime.
								Screen.getInstance().addAnimator(this);
								break;
							}

							// In mode 4, or in numeric-only fields, only digit keys insert
							// anything.
							if (Character.isDigit((char)key)) {
								this.insertTypedChar(key);
							}
							break;
					}

					return true;
				} else {
					return this.textEditor.handleKey(event, keyCode);
				}
			} else {
				// Without in-place editing, key -5, newline (10) or any letter or digit key opens
				// the TextBox editor with the screen's navigator as listener. Other keys go to
				// TextBlock.
				if (keyCode != -5 && keyCode != 10) {
					if (48 <= keyCode && keyCode <= 57 || 97 <= keyCode && keyCode <= 122 || 65 <= keyCode && keyCode <= 90) {
						this.setListener(this.getScreen().navigator);
						return true;
					} else {
						return super.handleKeyEvent(event, keyCode);
					}
				} else {
					this.setListener(this.getScreen().navigator);
					return true;
				}
			}
		}
	}

	public final void setListener(Resolver listener) {
		// Only the TextBox path uses a listener; run is queued on the display thread through
		// callSerially.
		if (!this.usesNativeEditor()) {
			this.listener = listener;
			Suite.instance.getDisplay().callSerially(this);
		}
	}

	public final void run() {
		try {
			// While this item or its parent still has a pending paint or press, run queues itself
			// again instead of opening the editor.
			if (!Screen.getInstance().isInPaintQueue(this) && !Screen.getInstance().isInPressQueue(this) && !Screen.getInstance().isInPaintQueue(this.parent) && !Screen.getInstance().isInPressQueue(this.parent)) {
				int limit;
				// A maxSize of 0 or below allows up to 1000 characters in the TextBox.
				if ((limit = this.maxSize) <= 0) {
					limit = 1000;
				}

				String s;
				s = this.getText();

				try {
					// A numeric-only field holding just "-" is cleared. Other text that parseInt
					// rejects, such as "12a", drops the numeric flag and sets 262144, which
					// getConstraintFlags maps to 0 (ANY).
					if (this.isNumericOnly() && s != null && s.length() > 0) {
						if (s.equals("-")) {
							s = "";
							this.setText(s);
						} else {
							Integer.parseInt(s);
						}
					}
				} catch (Exception e) {
					this.flags &= -524289;
					this.flags |= 262144;
				}

				TextBox textBox;
				try {
					textBox = new TextBox(Logger.wrapBidi(this.titleKey), s, limit, this.getConstraintFlags());
				} catch (Exception e) {
					// If TextBox rejects the text under the numeric or decimal flags, both are
					// cleared and construction is retried. Under other flags the error is rethrown
					// and only logged below.
					if ((this.flags & 0x2080000) == 0) {
						throw e;
					}
					this.flags &= -34078721;
					this.flags |= 262144;
					textBox = new TextBox(Logger.wrapBidi(this.titleKey), s, limit, this.getConstraintFlags());
				}

				textBox.setInitialInputMode(this.editorHint);
				textBox.setCommandListener(this);
				// The shared commands are captured here, so commandAction compares against the
				// ones this TextBox received.
				this.okCommand = InputField.sharedOkCommand;
				this.cancelCommand = InputField.sharedCancelCommand;
				textBox.addCommand(this.okCommand);
				textBox.addCommand(this.cancelCommand);
				Suite.instance.getScreenController().setCurrentScreen(textBox);
			} else {
				Suite.instance.getDisplay().callSerially(this);
			}
		} catch (Throwable t) {
			Logger.logLine("Input edit: " + t);
		}
	}

	/**
	 * Translates the item's flags into MIDP TextField constraints. The masked bits pick one type:
	 * 524288 gives 2 (NUMERIC) and 33554432 gives 5 (DECIMAL), while unknown or combined bits give
	 * 0 (ANY). Each higher flag adds one modifier, such as 1048576 giving 65536 (PASSWORD).
	 */
	public final int getConstraintFlags() {
		int constraints = this.flags;
		int result;
		switch (constraints & 0x3cc0000) {
			case 0:
				result = 0;
				break;
			case 524288:
				result = 2;
				break;
			case 4194304:
				result = 1;
				break;
			case 8388608:
				result = 3;
				break;
			case 16777216:
				result = 4;
				break;
			case 33554432:
				result = 5;
				break;
			default:
				result = 0;
		}

		if ((constraints & 1048576) != 0) {
			result |= 65536;
		}

		if ((constraints & 67108864) != 0) {
			result |= 131072;
		}

		if ((constraints & 134217728) != 0) {
			result |= 262144;
		}

		if ((constraints & 268435456) != 0) {
			result |= 524288;
		}

		if ((constraints & 536870912) != 0) {
			result |= 1048576;
		}

		if ((constraints & 1073741824) != 0) {
			result |= 2097152;
		}

		return result;
	}

	public final void commandAction(Command command, Displayable displayable) {
		// OK stores the edited string, which resets the caret to 0, and queues action -3 to the
		// listener. Cancel queues -4 and keeps the text. In every case the canvas is shown again
		// and refreshed.
		if (command == this.okCommand) {
			this.setText(((TextBox)displayable).getString());
			Screen.getInstance().queueAction(this.listener, this, -3);
		} else if (command == this.cancelCommand) {
			Screen.getInstance().queueAction(this.listener, this, -4);
		}

		Screen screen = Screen.getInstance();
		Suite.instance.getScreenController().setCurrentScreen(screen.getCanvas());
		screen.refresh();
	}

	private boolean isNumericOnly() {
		if ((this.flags & 524288) != 0) {
			return true;
		} else {
			return false;
		}
	}

	private boolean usesNativeEditor() {
		if ((this.flags & Integer.MIN_VALUE) != 0) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Clears the multi-tap state only when a character is pending, but always repaints so the
	 * caret color and label update.
	 */
	private void resetMultiTap() {
		if (this.multiTapIndex > 0) {
			this.multiTapIndex = 0;
			this.multiTapChars = null;
			this.multiTapLocked = false;
			this.tapCount = 0;
		}

		this.repaint();
	}

	private void insertTypedChar(int keyCode) {
		// Only newline (10) and codes from 32 upward are inserted; other control codes are
		// ignored.
		if (keyCode == 10 || keyCode >= 32) {
			this.insertCharAtCaret((char)keyCode);
			this.resetMultiTap();
		}

	}

	/**
	 * Animator step that returns the milliseconds left in the one-second multi-tap window, so 400
	 * ms after the last key it returns 600. At 1000 ms or later it ends the character and returns
	 * 0.
	 */
	public final int transform(int currentTimeMillis) {
		this.repaint();
		long now;
		if ((now = currentTimeMillis - this.lastKeyTime) >= 1000L) {
			this.resetMultiTap();
			return 0;
		} else {
			return (int)(1000L - now);
		}
	}

	/**
	 * Sums the width of the characters from the start of the caret's line up to caretPos, using
	 * the focus-resolved font, giving the caret's x within the line.
	 */
	private int measureCaretOffset() {
		String text = this.text;
		StringBuffer buffer = new StringBuffer();
		Font font = this.style.resolveFocus(this.isFocusOwner()).font;
		int i = this.caretPos;
		int line = this.lineForOffset(i);
		int end = this.lineEnd(line);

		for (int idx = this.lineStart(line); idx < end && idx != i; ++idx) {
			buffer.append(text.charAt(idx));
		}

		if (buffer.length() == 0) {
			return 0;
		} else {
			return font.stringWidth(buffer.toString());
		}
	}

	/**
	 * Adds character widths along the line and returns the first index whose running width reaches
	 * pixelOffset. With widths of 6 and an offset of 13, it returns start + 2. Past the line's
	 * width it returns end - 1.
	 */
	private int findCharIndex(int line, int pixelOffset, boolean action) {
		String text = this.text;
		Font font = this.style.font;
		int end = this.lineEnd(line);
		int width = 0;

		for (int start = this.lineStart(line); start < end; ++start) {
			if ((width += font.charWidth(text.charAt(start))) >= pixelOffset) {
				return start;
			}
		}

		return end - 1;
	}

	private int getCaretLine() {
		return this.lineForOffset(this.caretPos);
	}

	/**
	 * New text puts the caret at the start and forgets the remembered column.
	 */
	public final void setText(String s) {
		super.setText(s);
		this.caretPos = 0;
		this.caretPixelOffset = -1;
	}

	private boolean moveCaretLeft() {
		if (this.caretPos > 0) {
			--this.caretPos;
			this.caretPixelOffset = -1;
			return true;
		} else {
			return false;
		}
	}

	private boolean moveCaretRight() {
		int length = this.text.length();
		if (this.caretPos < length) {
			++this.caretPos;
			this.caretPixelOffset = -1;
			return true;
		} else {
			return false;
		}
	}

	private boolean moveCaretUp() {
		int line;
		// The column is measured only on the first vertical move, so passing through a short line
		// does not lose it.
		if ((line = this.getCaretLine()) > 0) {
			if (this.caretPixelOffset == -1) {
				this.caretPixelOffset = this.measureCaretOffset();
			}

			this.caretPos = this.findCharIndex(line - 1, this.caretPixelOffset, true);
			return true;
		} else {
			return false;
		}
	}

	private boolean moveCaretDown() {
		int line;
		if ((line = this.getCaretLine()) + 1 < this.getLineCount()) {
			if (this.caretPixelOffset == -1) {
				this.caretPixelOffset = this.measureCaretOffset();
			}

			this.caretPos = this.findCharIndex(line + 1, this.caretPixelOffset, true);
			return true;
		} else {
			return false;
		}
	}

	private void insertCharAtCaret(char c) {
		// A maxSize of 0 or below means no limit. A full field drops the character without any notice.
		if (this.maxSize <= 0 || this.text.length() < this.maxSize) {
			StringBuffer sb;
			(sb = new StringBuffer(this.text)).insert(this.caretPos++, c);
			this.text = sb.toString();
			// Layout restarts one line above the caret's new line, and action -3 reports the edit
			// as other edits do.
			this.layout(this.getCaretLine() - 1, true);
			Screen.getInstance().queueItemAction(this, -3);
		}

	}

	private void deleteCharBeforeCaret() {
		if (this.caretPos > 0) {
			StringBuffer sb;
			(sb = new StringBuffer(this.text)).deleteCharAt(--this.caretPos);
			this.text = sb.toString();
			// caretPos is decremented before the deletion, so the character removed is the one
			// before the original caret.
			this.layout(this.getCaretLine(), true);
			Screen.getInstance().queueItemAction(this, -3);
		}

	}

	public final boolean handlePointer(int type, int px, int py) {
		this.ensureTextEditor();
		// Taps are turned into content coordinates, mirrored in right-to-left text. The caret then
		// moves line by line to the tapped row, stopping when it no longer moves, and steps along
		// that row until px lies within half a character of it.
		if (this.usesNativeEditor() && this.isFocusOwner() && type == 4 && this.textEditor == null) {
			px -= this.bounds.x + this.style.getLeft();
			if (Logger.textDirection == 1 && (this.flags & 0x10000) == 0) {
				px = this.bounds.width - this.style.resolveFocus(this.isFocusOwner()).getHorizontalSpace() - px;
			}

			py -= this.bounds.y + this.style.getTop();
			int lineYPos = this.getCaretY();
			int cursorOffsetPosition = this.measureCaretOffset();
			if (py > lineYPos + this.lineHeight) {
				for (; py > lineYPos + this.lineHeight; lineYPos = this.getCaretY()) {
					int previous = this.caretPos;
					this.moveCaretDown();
					if (this.caretPos == previous) {
						break;
					}
				}
			} else if (py < lineYPos) {
				for (; py < lineYPos; lineYPos = this.getCaretY()) {
					int previous = this.caretPos;
					this.moveCaretUp();
					if (this.caretPos == previous) {
						break;
					}
				}
			}

			Font fontAt = this.style.font;
			int line = this.lineForOffset(this.caretPos);
			int lineEnd = this.lineEnd(line);
			int lineStart = this.lineStart(line);
			int leftChar = this.caretPos == lineEnd ? 0 : fontAt.charWidth(this.text.charAt(this.caretPos)) / 2;
			int rightChar = this.caretPos == lineStart ? 0 : fontAt.charWidth(this.text.charAt(this.caretPos - 1)) / 2;
			if (px > cursorOffsetPosition + leftChar) {
				while (px > cursorOffsetPosition + leftChar) {
					int previous = this.caretPos;
					int previousLine = this.lineForOffset(previous);
					this.moveCaretRight();
					if (this.caretPos == previous) {
						break;
					}

					// A step that lands on another line is undone, keeping the caret on the tapped
					// row.
					if (this.lineForOffset(this.caretPos) != previousLine) {
						this.moveCaretLeft();
						break;
					}

					cursorOffsetPosition = this.measureCaretOffset();
					leftChar = this.caretPos == lineEnd ? 0 : fontAt.charWidth(this.text.charAt(this.caretPos)) / 2;
				}
			} else if (px < cursorOffsetPosition - rightChar) {
				while (px < cursorOffsetPosition - rightChar) {
					int previous = this.caretPos;
					int previousLine = this.lineForOffset(previous);
					this.moveCaretLeft();
					if (this.caretPos == previous) {
						break;
					}

					if (this.lineForOffset(this.caretPos) != previousLine) {
						this.moveCaretRight();
						break;
					}

					cursorOffsetPosition = this.measureCaretOffset();
					rightChar = this.caretPos == lineStart ? 0 : fontAt.charWidth(this.text.charAt(this.caretPos - 1)) / 2;
				}
			}

			this.resetMultiTap();
			return true;
		} else {
			return super.handlePointer(type, px, py);
		}
	}

	/**
	 * Command -19 hands the navigator back to delegate, and command 1 deletes the character before
	 * the caret and returns true. Every other command, and -19 itself, is forwarded to delegate.
	 */
	public final boolean isAllowed(UiComponent item, int command) {
		if (item == this) {
			if (command == -19) {
				Shell shell;
				(shell = this.getScreen()).setNavigator(this.delegate);
				shell.updateCommandStrip();
			}

			if (command == 1) {
				this.deleteCharBeforeCaret();
				this.resetMultiTap();
				return true;
			}
		}

		return this.delegate.isAllowed(item, command);
	}

	public final boolean matches(Object o) {
		return false;
	}

	public final Menu lookup(UiComponent item) {
		return this.delegate.lookup(item);
	}

	public final LabelItem findItem(UiComponent component, int softKeyId) {
		LabelItem item = this.delegate.findItem(component, softKeyId);
		// When the focused field's delegate offers nothing for soft key 2, a cached label is shown
		// with the cancel command's text and actionKey 1, the value isAllowed treats as delete.
		if ((this.isFocusOwner() || this.parent.isFocusOwner()) && softKeyId == 2 && item == null) {
			if (this.labelItem == null) {
				this.labelItem = new LabelItem(null, null, InputField.sharedCancelCommand.getLabel());
				this.labelItem.actionKey = 1;
			}

			item = this.labelItem;
		}

		return item;
	}

	public final boolean handleKeyEvent(UiComponent item, int type, int keyCode) {
		return this.delegate.handleKeyEvent(item, type, keyCode);
	}

	/**
	 * The first call with Screen.allowTextEditor set creates the TextInput and returns; later
	 * calls show the existing one. A null from create leaves multi-tap in use.
	 */
	private void ensureTextEditor() {
		if (this.usesNativeEditor()) {
			try {
				if (Screen.allowTextEditor && this.textEditor == null) {
					this.textEditor = TextInput.create(this, this.editorHint);
					return;
				}

				if (this.textEditor != null) {
					this.textEditor.show();
				}
			} catch (Throwable t) {
				Logger.logError("checkTextInput", t);
			}

		}
	}

	/**
	 * Deactivates and drops any TextInput, so a later ensureTextEditor may create a new one.
	 */
	public final void onActivated() {
		if (this.textEditor != null) {
			this.textEditor.setActive(false);
			this.textEditor = null;
		}

	}

	public final void setEditorHint(String hint) {
		this.editorHint = hint;
	}
}
