/*
 * Drives a menu, hypertext and a choice popup through the UI test harness: keys and pointer events
 * go to the screen, and the Handler records which item and action code were chosen. The menu test
 * opens the menu from the options soft key that findItem supplies, then picks by keys, picks by
 * pointer, and closes without a choice. Each form is popped at the end.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.util.Hashtable;

import org.junit.Test;

public class MenuTest {

    /** The form's handler: offers an options soft key that opens its menu, and records the action chosen. */
    static class Handler extends UiTest.Recorder {
        Menu menu;

        /**
         * Every component maps to the one menu, so the soft key opens it wherever focus is.
         */
        public Menu lookup(UiComponent component) {
            return menu;
        }

        public LabelItem findItem(UiComponent component, int id) {
            // Only id 1 yields the options item; other ids give none.
            return id == 1 ? Menu.createItem(-1, "Options") : null;
        }
    }

    @Test
    public void softKeyOpensTheMenuKeysAndPointerChooseAndBackCloses() throws Exception {
        UiTest.boot();
        StyleSheet theme = UiTest.modules.theme;
        Handler nav = new Handler();
        nav.menu = new Menu(theme).addItem(5, "Five", theme).addItem(6, "Six", theme);
        UiComponent row = new UiComponent(StyleSheet.getDefault(), -100, 40);
        row.flags = 11;
        Shell form = TextTest.form(row, nav);

        UiTest.key(-6);
        assertNotNull(nav.menu.getScreen());
        // The open menu's screen uses the menu itself as its navigator.
        assertSame(nav.menu, nav.menu.getScreen().getNavigator());
        UiTest.key(-2);
        UiTest.key(-5);
        assertNull(nav.menu.getScreen());
        assertSame(row, nav.item);
        assertEquals(6, nav.code);

        UiTest.key(-6);
        Rect r = Screen.getAbsoluteBounds(nav.menu.getChild(0));
        Rect content = Screen.getContentBounds();
        CanvasHost canvas = (CanvasHost) UiTest.screen.getCanvas();
        // Child bounds are relative to the content area, so the content origin is added to aim at
        // the first item's centre.
        canvas.pointerPressed(content.x + r.x + r.width / 2, content.y + r.y + r.height / 2);
        Thread.sleep(120);
        canvas.pointerReleased(content.x + r.x + r.width / 2, content.y + r.y + r.height / 2);
        UiTest.paint();
        assertNull(nav.menu.getScreen());
        assertEquals(5, nav.code);

        nav.code = 0;
        UiTest.key(-6);
        assertNotNull(nav.menu.getScreen());
        // This key closes the menu with no choice, so the code reset to 0 stays 0.
        UiTest.key(-7);
        assertNull(nav.menu.getScreen());
        assertEquals(0, nav.code);
        UiTest.screen.popItem(form, true);
    }

    @Test
    public void hyperTextRunsWrapAndGiveTaggedTextAComponent() throws Exception {
        UiTest.boot();
        Style bold = new Style("b");
        Hashtable styles = new Hashtable();
        styles.put("b", bold);
        HyperText text = new HyperText(StyleSheet.getDefault());
        text.parse(styles, "<b>one two three <a go>link</a></b><b>&lt;end&gt;</b>");
        // The wrap width is the width of "one two ", so the text breaks into at least three lines,
        // as the height check requires.
        text.layout(0, 0, bold.font.stringWidth("one two "), 0);

        assertEquals(1, text.getChildCount());
        // Only the <a go> run becomes a child component, carrying go as its tag; the styled runs
        // do not.
        assertEquals("go", text.getChild(0).tag);
        assertTrue(text.getHeight() >= 3 * bold.font.getHeight());
    }

    @Test
    public void choiceListPopupPicksAnEntryByKeys() throws Exception {
        UiTest.boot();
        ChoiceItem choice = new ChoiceItem(StyleSheet.getDefault(), null, UiTest.modules.theme);
        choice.flags = 11;
        RingList entries = new RingList();
        for (int i = 0; i < 3; i++) {
            LabelItem entry = new LabelItem(StyleSheet.getDefault(), null, "ABC".substring(i, i + 1));
            entry.flags = 11;
            entries.add(entry);
        }
        choice.setItems(entries, 0);
        TextTest.Handler nav = new TextTest.Handler();
        Shell form = TextTest.form(choice, nav);

        // The first key opens the popup, the second moves from A to B, and the third picks it.
        UiTest.key(-5);
        UiTest.key(-2);
        UiTest.key(-5);
        assertEquals(1, choice.getSelectedIndex());
        assertEquals("B", choice.getText());
        assertEquals(-3, nav.last);
        UiTest.screen.popItem(form, true);
    }
}
