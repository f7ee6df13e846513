/*
 * Tests TextBlock layout, the three editing paths of InputField and a ticker's animation. The
 * layout tests need only the emulator. The input tests boot the shared UI through UiTest.boot,
 * push a form with a single field built by form(), send keys through UiTest.key, and use Handler
 * to see which action the shell's navigator was last asked about. Each UI test pops its shell at
 * the end.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.TextBox;

import org.junit.BeforeClass;
import org.junit.Test;

public class TextTest {

    @BeforeClass
    public static void boot() {
        Emulator.start();
    }

    @Test
    public void wrapsAfterSpacesAtTheWidthAndAtNewlines() {
        Style style = new Style("text");
        Font font = style.font;
        TextBlock text = new TextBlock(style, "one two three\n\nfour");
        // The width is exactly that of "one two", so the first line holds both words and "three"
        // wraps. The blank line from "\n\n" makes four lines, each one font height tall.
        text.layout(0, 0, font.stringWidth("one two"), 0);

        assertEquals(4, text.getLineCount());
        assertEquals("one two", text.getLine(0));
        assertEquals("three", text.getLine(1));
        assertEquals("", text.getLine(2));
        assertEquals("four", text.getLine(3));
        assertEquals(4 * font.getHeight(), text.getHeight());
    }

    @Test
    public void cutsAWordWiderThanTheLine() {
        Style style = new Style("text");
        Font font = style.font;
        // A width of four characters forces the sixteen-letter word to be cut into at least four
        // pieces. The loop checks that every piece fits and that joining them loses no letter.
        int width = font.stringWidth("abcd");
        TextBlock text = new TextBlock(style, "abcdefghijklmnop");
        text.setLayoutWidth(width);

        assertTrue(text.getLineCount() >= 4);
        StringBuffer joined = new StringBuffer();
        for (int i = 0; i < text.getLineCount(); i++) {
            assertTrue(font.stringWidth(text.getLine(i)) <= width);
            joined.append(text.getLine(i));
        }
        assertEquals("abcdefghijklmnop", joined.toString());
    }

    @Test
    public void aLineLimitKeepsTheFirstLinesAndTellsOfTheRest() {
        Style style = new Style("text");
        TextBlock text = new TextBlock(style, "a\nb\nc");
        text.setMaxLines(2);
        assertEquals(2, text.getLineCount());
        assertTrue(text.hasOverflowText());

        // The new text keeps the two-line limit. Two lines now fit exactly, so nothing is reported
        // as overflowing.
        text.setText("a\nb");
        assertEquals(2, text.getLineCount());
        assertFalse(text.hasOverflowText());
    }

    /** The script's handler: records the last action it is asked about. */
    static class Handler extends UiTest.Recorder {
        /**
         * Holds the last key seen, negative ones included. Recorder keeps only positive keys.
         */
        int last;

        public boolean isAllowed(UiComponent component, int key) {
            last = key;
            // Recorder still records positive keys and refuses every action.
            return super.isAllowed(component, key);
        }
    }

    /**
     * Puts the field alone in a flow form with the given navigator, pushes it on the shared screen
     * and paints once. This way layout and focus are in place before the caller sends keys.
     */
    static Shell form(UiComponent field, Resolver nav) {
        FlowContainer flow = new FlowContainer(StyleSheet.getDefault(), 0, 0);
        flow.appendChild(field.setWidth(-100));
        Shell shell = Shell.createForm(flow, UiTest.modules.theme);
        shell.setNavigator(nav);
        UiTest.screen.pushItem(shell, true);
        UiTest.paint();
        return shell;
    }

    @Test
    public void keysTypeIntoAnInPlaceField() throws Exception {
        UiTest.boot();
        // With the platform editor disallowed, the focused field takes key presses itself. The
        // finally block turns it back on so later tests get the platform editor.
        Screen.loadSettings(Value.parseJson("{\"allow_texteditor\":false}"));
        try {
            InputField field = new InputField(StyleSheet.getDefault(), "", Integer.MIN_VALUE | 11);
            Handler nav = new Handler();
            Shell shell = form(field, nav);
            assertSame(field, shell.getFocused());

            // Two presses of key 4 cycle past g to h among the keypad's letters. The 30 ms pause
            // is short enough that both presses count as one letter.
            UiTest.key('4');
            Thread.sleep(30);
            UiTest.key('4');
            assertEquals("h", field.getText());
            // A letter key code is typed as that character.
            UiTest.key('i');
            assertEquals("hi", field.getText());
            // Key -8 removes the last character. The edit also asks the navigator about action -3,
            // which Handler records even though it is negative.
            UiTest.key(-8);
            assertEquals("h", field.getText());
            assertEquals(-3, nav.last);
            // a negative size is no limit
            field.setMaxSize(-1);
            // With no limit left, the second character is accepted.
            UiTest.key('i');
            assertEquals("hi", field.getText());
            UiTest.screen.popItem(shell, true);
        } finally {
            Screen.loadSettings(Value.parseJson("{\"allow_texteditor\":true}"));
        }
    }

    @Test
    public void thePlatformEditorsChangesReachTheField() throws Exception {
        UiTest.boot();
        InputField field = new InputField(StyleSheet.getDefault(), "", Integer.MIN_VALUE | 11);
        field.setText("hello");
        Handler nav = new Handler();
        Shell shell = form(field, nav);
        // the code picks the platform editor for the focused in-place field
        assertTrue(TextInput.instance instanceof TextEditorItem);
        TextEditorItem item = (TextEditorItem) TextInput.instance;
        java.lang.reflect.Field editorField = TextEditorItem.class.getDeclaredField("editor");
        editorField.setAccessible(true);
        // The private editor is fetched by reflection so the test can act on it the way the device
        // would.
        com.nokia.mid.ui.TextEditor editor = (com.nokia.mid.ui.TextEditor) editorField.get(item);
        assertEquals("hello", editor.getContent());
        // the device's editor takes a clear key and tells its listener the content changed
        editor.delete(4, 1);
        item.inputAction(editor, 1);
        assertEquals("hell", field.getText());
        // The navigator's -3 is checked only after a paint.
        UiTest.paint();
        assertEquals(-3, nav.last);
        UiTest.screen.popItem(shell, true);
    }

    @Test
    public void textBoxCommitSetsTheFieldText() throws Exception {
        UiTest.boot();
        // Unlike the fields above, this one comes from the labelled constructor, and pressing key
        // -5 on it opens a TextBox instead of editing in place.
        final InputField field = new InputField(StyleSheet.getDefault(), "Name", "", 11);
        Handler nav = new Handler();
        Shell shell = form(field, nav);
        // the display the screen was booted with (a later test may have replaced the MIDlet context)
        final Display display = UiTest.display;
        UiTest.key(-5);
        // The display switches asynchronously, so the test polls instead of checking once.
        assertTrue(UiTest.waitFor(() -> display.getCurrent() instanceof TextBox));
        TextBox box = (TextBox) display.getCurrent();
        box.setString("typed");
        // Acts as the OK command on the box. The field copies the box's string, and the display
        // goes back to the screen's canvas.
        field.commandAction(InputField.sharedOkCommand, box);

        assertEquals("typed", field.getText());
        assertTrue(UiTest.waitFor(() -> display.getCurrent() == UiTest.screen.getCanvas()));
        UiTest.paint();
        assertEquals(-3, nav.last);
        UiTest.screen.popItem(shell, true);
    }

    @Test
    public void tickerScrollsAndStopsAfterItsDelay() throws Exception {
        UiTest.boot();
        Style style = new Style("ticker");
        // one pass takes about a second: long enough to be seen running, short enough to end
        style.speed = 20;
        style.delay = 1;
        final TickerItem ticker = new TickerItem(style, "a ticker text far too long to fit on this small screen at once");
        // Uses the same flags value that UiTest.form gives each row.
        ticker.flags = 11;
        Shell shell = form(ticker, new Handler());
        // the first paint may be the emulator's own, on its thread
        assertTrue(UiTest.waitFor(() -> UiTest.screen.hasAnimator(ticker)));
        // the screen's thread ends the pass by itself; a paint after the end would start the next
        long end = System.currentTimeMillis() + 8000;
        // The loop polls without painting, unlike waitFor. It gives up after eight seconds, so a
        // ticker that never stops fails the assertion instead of hanging the run.
        while (UiTest.screen.hasAnimator(ticker) && System.currentTimeMillis() < end) {
            Thread.sleep(20);
        }
        assertFalse(UiTest.screen.hasAnimator(ticker));
        UiTest.screen.popItem(shell, true);
    }
}
