/*
 * Tests the Screen, Shell and components together on the emulator: form focus and scrolling,
 * pointer taps, theme-driven painting, transitions, message bubbles, remote and animated pictures,
 * progress bars and layout containers. boot() builds one shared Suite holding the display, a
 * ScreenController, a ModuleManager and a Screen, and rebuilds it when that state is gone. Other
 * test classes reuse boot, key, paint, waitFor and Recorder. A typical test pushes a shell with
 * form(), drives it with key() or pointer calls, checks the result in images from paint(), and
 * pops the shell at the end.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;

import javax.imageio.ImageIO;
import javax.microedition.lcdui.Image;

import org.junit.Test;

import com.sun.net.httpserver.HttpServer;

/** Screen, Shell and the components as the program joins them, on MicroEmulator's classes. */
public class UiTest {

    /**
     * Created once and kept across reboots, so a Display that a test has captured stays the one
     * each new Suite receives.
     */
    static javax.microedition.lcdui.Display display;
    /**
     * Compared with Suite.instance in boot to tell whether another test has replaced the shared
     * Suite.
     */
    static Suite suite;
    static Screen screen;
    static ModuleManager modules;
    /**
     * Counts theme() calls, so each sheet opens a record store under a new name and no two sheets
     * share stored files.
     */
    private static int sheets;

    /** Boots the UI services once: Suite, display controller, module manager and Screen (service 8). */
    static synchronized void boot() throws Exception {
        // again when another test has put its own Suite in place, or a hidden canvas (onHide
        // drops the suite below level 4) has ended the screen's animation thread
        if (screen != null && Suite.instance == suite && animating()) {
            // The shared state is intact, so the existing screen is reused.
            return;
        }
        Emulator.start();
        if (display == null) {
            display = Emulator.display();
        }
        Suite s = new Suite();
        s.addObject(2, display);
        s.addObject(2, new ScreenController());
        modules = new ModuleManager();
        s.addObject(2, modules);
        Screen scr = new Screen();
        s.addObject(2, scr);
        // gestures off: taps come from pointer press and release
        Screen.loadSettings(Value.parseJson("{\"allow_gestures\":false}"));
        // A minimal style sheet becomes the root theme before onStart. The new ModuleManager has
        // no theme yet, so the sheet stays in place after theme() returns.
        modules.theme = theme(new byte[] {3, 0, 0}, null, null);
        // The suite's state is set to 4 before onStart receives it.
        s.state = 4;
        scr.onStart(s);
        // The suite and screen are published only after onStart, so a later boot() call only skips
        // the work once a boot has finished.
        suite = s;
        screen = scr;
    }

    /**
     * Reads the Screen's private thread. It returns false when the thread was never started or has
     * ended.
     */
    static boolean animating() throws Exception {
        java.lang.reflect.Field f = Screen.class.getDeclaredField("thread");
        f.setAccessible(true);
        Thread t = (Thread) f.get(screen);
        return t != null && t.isAlive();
    }

    /** A theme sheet read from the given style.sx, with one image under res/, as the root theme. */
    static StyleSheet theme(byte[] styleSx, String image, byte[] png) throws Exception {
        RmsStore store = RmsStore.open("uitheme" + (sheets++));
        store.store("style.sx", styleSx);
        if (image != null) {
            store.store("res/" + image, png);
        }
        StyleSheet sheet = new StyleSheet("t", "1.0", store);
        // load() runs with the new sheet as modules.theme. The previous theme is then restored,
        // unless there was none, in which case the new sheet stays as the root theme.
        StyleSheet old = modules.theme;
        modules.theme = sheet;
        try {
            sheet.load();
        } finally {
            if (old != null) {
                modules.theme = old;
            }
        }
        return sheet;
    }

    static Image paint() {
        // Paints on the caller's thread into an offscreen image the size of the canvas, so tests
        // can read its pixels.
        Image img = Image.createImage(screen.getCanvas().getWidth(), screen.getCanvas().getHeight());
        ((CanvasHost) screen.getCanvas()).paint(img.getGraphics());
        return img;
    }

    /** Paints the whole screen (the emulator's own paints may have taken the pending repaint). */
    static Image paintAll() {
        // Holding the screen's lock stops its thread from painting between the refresh and this
        // paint.
        synchronized (screen) {
            screen.refresh();
            return paint();
        }
    }

    /**
     * Polls for up to eight seconds and paints between checks, so state that advances when
     * painting keeps moving. It returns false on timeout, and callers assert on the result.
     */
    static boolean waitFor(java.util.concurrent.Callable<Boolean> cond) throws Exception {
        long end = System.currentTimeMillis() + 8000;
        while (!cond.call()) {
            if (System.currentTimeMillis() > end) {
                return false;
            }
            paint();
            Thread.sleep(20);
        }
        return true;
    }

    /** Records the actions a shell's navigator is asked to allow. */
    static class Recorder implements Resolver {
        UiComponent item;
        int code;

        public boolean matches(Object key) {
            return false;
        }

        public boolean isAllowed(UiComponent component, int key) {
            // Only positive keys are recorded. Every action is refused, whatever the key.
            if (key > 0) {
                item = component;
                code = key;
            }
            return false;
        }

        public Menu lookup(UiComponent component) {
            return null;
        }

        public LabelItem findItem(UiComponent component, int id) {
            return null;
        }

        public boolean handleKeyEvent(UiComponent component, int x, int y) {
            return false;
        }
    }

    /** A form of n rows, 40 px each, pushed on the screen. */
    static Shell form(UiComponent[] rows) {
        FlowContainer flow = new FlowContainer(StyleSheet.getDefault(), 0, 0);
        for (int i = 0; i < rows.length; i++) {
            // Null slots are filled with plain components, so the caller's array afterwards holds
            // the rows actually used.
            if (rows[i] == null) {
                rows[i] = new UiComponent(StyleSheet.getDefault());
            }
            rows[i].flags = 11;
            // Each row is 40 px high, so a form of n rows has a content height of n times 40.
            rows[i].setSize(-100, 40);
            flow.appendChild(rows[i]);
        }
        Shell shell = Shell.createForm(flow, modules.theme);
        screen.pushItem(shell, true);
        paint();
        return shell;
    }

    static void key(int code) {
        screen.onKeyAction(1, code);
        paint();
    }

    @Test
    public void formTallerThanScreenScrollsToFocus() throws Exception {
        boot();
        UiComponent[] rows = new UiComponent[30];
        Shell shell = form(rows);
        final ScrollPane pane = shell.getParentForm();
        // 30 rows at 40 px each give 1200 px, more than the view.
        assertEquals(30 * 40, pane.getContentHeight());
        assertTrue(pane.getViewHeight() < pane.getContentHeight());
        assertEquals(0, pane.getMinHeight());
        // This is the index of the first row below the view. For a 300 px view, 300 / 40 + 1 = 8,
        // so eight presses of -2 move focus from row 0 to row 8.
        int below = pane.getViewHeight() / 40 + 1;
        for (int i = 0; i < below; i++) {
            key(-2);
        }
        final UiComponent focused = shell.getFocused();
        assertSame(rows[below], focused);
        // Scrolling is animated, so the test waits until getMinHeight settles on getTargetY with a
        // positive value. Then the focused row must lie fully inside the view.
        assertTrue(waitFor(() -> pane.getMinHeight() == pane.getTargetY() && pane.getMinHeight() > 0));
        Rect r = Screen.getAbsoluteBounds(focused);
        assertTrue(r.y >= 0 && r.y + r.height <= pane.getViewHeight());
        screen.popItem(shell, true);
    }

    @Test
    public void arrowKeysMoveFocusInOrder() throws Exception {
        boot();
        UiComponent[] rows = new UiComponent[4];
        Shell shell = form(rows);
        assertSame(rows[0], shell.getFocused());
        key(-2);
        assertSame(rows[1], shell.getFocused());
        key(-2);
        assertSame(rows[2], shell.getFocused());
        key(-1);
        assertSame(rows[1], shell.getFocused());
        // Two presses of -1 from row 1 both end on row 0, so focus does not wrap past the top.
        key(-1);
        key(-1);
        assertSame(rows[0], shell.getFocused());
        screen.popItem(shell, true);
    }

    @Test
    public void arrowKeysStepOverAChoiceListsEntries() throws Exception {
        boot();
        ChoiceItem choice = new ChoiceItem(StyleSheet.getDefault(), null, modules.theme);
        RingList entries = new RingList();
        for (int i = 0; i < 2; i++) {
            LabelItem entry = new LabelItem(StyleSheet.getDefault(), null, "AB".substring(i, i + 1));
            entry.flags = 11;
            entries.add(entry);
        }
        choice.setItems(entries, 0);
        UiComponent[] rows = {new LabelItem(StyleSheet.getDefault(), null, "Label"), choice, null};
        Shell shell = form(rows);
        // The choice is a single stop despite its two entries. One press from the label reaches
        // it, and the next press leaves it for the third row.
        key(-2);
        assertSame(choice, shell.getFocused());
        key(-2);
        assertSame(rows[2], shell.getFocused());
        key(-1);
        assertSame(choice, shell.getFocused());
        key(-1);
        assertSame(rows[0], shell.getFocused());
        screen.popItem(shell, true);
    }

    @Test
    public void pointerTapFocusesAndActivatesItem() throws Exception {
        boot();
        UiComponent[] rows = new UiComponent[4];
        rows[2] = new UiComponent(StyleSheet.getDefault());
        rows[2].actionKey = 7;
        Shell shell = form(rows);
        Recorder nav = new Recorder();
        shell.setNavigator(nav);
        Rect content = Screen.getContentBounds();
        CanvasHost canvas = (CanvasHost) screen.getCanvas();
        // Press and release at the same point make a tap because boot() turned gestures off. The y
        // offset 2 * 40 + 5 = 85 lands 5 px into the third row.
        canvas.pointerPressed(content.x + 10, content.y + 2 * 40 + 5);
        canvas.pointerReleased(content.x + 10, content.y + 2 * 40 + 5);
        paint();
        assertSame(rows[2], shell.getFocused());
        assertSame(rows[2], nav.item);
        assertEquals(7, nav.code);
        // Fire on the focused item asks for the action its command mode gives
        rows[2].setActionKey(5);
        key(-5);
        assertEquals(5, nav.code);
        screen.popItem(shell, true);
    }

    @Test
    public void commandStripPaintsInsideAPaddedShell() throws Exception {
        boot();
        // "pad": padding 6/1/1/1; the soft keys: a red background
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        out.writeByte(3);
        out.writeShort(3);
        out.writeUTF("pad");
        out.writeShort(0x10);
        out.write(new byte[] {0, 6, 1, 1, 1});
        out.writeShort(0);
        for (String side : new String[] {"left", "right"}) {
            out.writeUTF("s40cp.menubar." + side);
            out.writeShort(0x80);
            out.writeByte(1);
            out.writeInt(0xFFFF0000);
            out.writeShort(0);
        }
        StyleSheet sheet = theme(bytes.toByteArray(), null, null);
        Shell shell = new Shell(sheet.getStyle("pad"), sheet, new UiComponent(StyleSheet.getDefault()));
        shell.setNavigator(new MenuTest.Handler());
        // The strip's top + height comes to 79, so its last row is 78. The red check therefore
        // finds colour at the strip's top row and none on row 79 below it.
        shell.layout(0, 0, 100, 80);
        int top = shell.getCommandStrip().bounds.y;
        assertEquals(79, top + shell.getCommandStrip().bounds.height);
        Image img = Image.createImage(100, 80);
        shell.paint(img.getGraphics(), null);
        assertTrue(redIn(img, top));
        assertFalse(redIn(img, 79));
    }

    /**
     * Looks for any pixel in row y whose RGB is pure red, ignoring alpha.
     */
    static boolean redIn(Image img, int y) {
        int[] row = new int[img.getWidth()];
        img.getRGB(row, 0, row.length, 0, y, row.length, 1);
        for (int p : row) {
            if ((p & 0xFFFFFF) == 0xFF0000) {
                return true;
            }
        }
        return false;
    }

    @Test
    public void transitionRunsToItsEnd() throws Exception {
        boot();
        Shell shell = Shell.createWindow(new UiComponent(StyleSheet.getDefault()), modules.theme);
        // The transition's animator is registered under the screen itself. The test waits for it
        // to end and then expects the shell's visibility to be 2.
        screen.startTransition(0, 10, 10, 20, 20, shell);
        assertTrue(screen.hasAnimator(screen));
        assertTrue(waitFor(() -> !screen.hasAnimator(screen)));
        assertEquals(2, screen.getVisibility(shell));
        screen.popItem(shell, true);
    }

    static byte[] png(int w, int h, int rgb) throws Exception {
        BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                img.setRGB(x, y, rgb);
            }
        }
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        ImageIO.write(img, "png", bytes);
        return bytes.toByteArray();
    }

    /**
     * An image counts as blank when every pixel's RGB is white, which is how a fresh mutable MIDP
     * Image starts.
     */
    static boolean blank(Image img) {
        int[] px = new int[img.getWidth() * img.getHeight()];
        img.getRGB(px, 0, img.getWidth(), 0, 0, img.getWidth(), img.getHeight());
        for (int p : px) {
            if ((p & 0xFFFFFF) != 0xFFFFFF) {
                return false;
            }
        }
        return true;
    }

    @Test
    public void messageBubbleShowsThenGoes() throws Exception {
        boot();
        // The bubble needs a paint to appear, and an animator on the screen later removes it.
        // paintAll is used because the emulator may already have consumed the pending repaint.
        screen.showMessage(null, "Saved");
        assertTrue(waitFor(() -> !blank(paintAll())));
        assertTrue(waitFor(() -> !screen.hasAnimator(screen)));
        assertTrue(blank(paintAll()));
    }

    @Test
    public void remoteImageLoadsOverHttp() throws Exception {
        boot();
        final byte[] body = png(7, 5, 0);
        // Port 0 lets the system pick a free port. The handler serves the 7x5 black PNG with a 200
        // status and its exact length.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/pic.png", ex -> {
            ex.getResponseHeaders().add("Content-Type", "image/png");
            ex.sendResponseHeaders(200, body.length);
            OutputStream out = ex.getResponseBody();
            out.write(body);
            out.close();
        });
        server.start();
        try {
            Picture placeholder = Picture.fromImage(Image.createImage(2, 2));
            String url = "http://127.0.0.1:" + server.getAddress().getPort() + "/pic.png";
            final RemoteImageItem item = new RemoteImageItem(StyleSheet.getDefault(), placeholder, url);
            Shell shell = form(new UiComponent[] {item});
            // Once the item reaches state 5, its picture must be the downloaded 7 px wide image,
            // and its bytes must be cached under the URL.
            assertTrue(waitFor(() -> item.state == 5));
            assertNotSame(placeholder, item.getPicture());
            assertEquals(7, item.getPicture().getWidth());
            assertNotNull(PictureManager.instance.picsDirectory.getBytes(url));
            screen.popItem(shell, true);
        } finally {
            // Stopping with no delay in finally releases the port even when an assertion fails.
            server.stop(0);
        }
    }

    /** An animation of n frames, 10x10 each in black; the last one stays for ten minutes. */
    static byte[] animation(int n) throws Exception {
        // The layout is: "AI", the frame count, a width and height of 10, six ints per frame, then
        // each frame's PNG prefixed with its length. For n = 3 the frame delays are 1, 1 and
        // 600000 ms.
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        out.write(new byte[] {'A', 'I'});
        out.writeInt(n);
        out.writeInt(10);
        out.writeInt(10);
        for (int i = 0; i < n; i++) {
            // frame size, offset, disposal code 1 and the delay
            for (int v : new int[] {10, 10, 0, 0, 1, i == n - 1 ? 600000 : 1}) {
                out.writeInt(v);
            }
        }
        byte[] png = png(10, 10, 0);
        for (int i = 0; i < n; i++) {
            out.writeInt(png.length);
            out.write(png);
        }
        return bytes.toByteArray();
    }

    @Test
    public void aShorterAnimationSetAtALaterFramePaintsFromItsStart() throws Exception {
        boot();
        final PictureItem item = new PictureItem(StyleSheet.getDefault(), Picture.fromBytes(animation(3)));
        Shell shell = form(new UiComponent[] {item});
        final java.lang.reflect.Field frame = PictureItem.class.getDeclaredField("currentFrame");
        frame.setAccessible(true);
        // Frame index 2 is the last frame of three, which then holds for ten minutes, so the wait
        // ends on a frame that stays.
        assertTrue(waitFor(() -> frame.getInt(item) == 2));
        Image img = Image.createImage(40, 40);
        // The swap and the paint happen under the screen's lock, so the animation thread cannot
        // move the frame between them.
        synchronized (screen) {
            item.setPicture(Picture.fromBytes(animation(1)));
            item.paint(img.getGraphics(), null);
        }
        assertFalse(blank(img));
        screen.popItem(shell, true);
    }

    @Test
    public void aBarMadeDeterminateStopsAnimatingAndShowsItsValue() throws Exception {
        boot();
        Style style = new Style("bar");
        style.imageNormal = Picture.fromImage(Image.createImage(4, 4));
        style.colorFocused = 0xFFFF0000;
        final ProgressBar bar = new ProgressBar(style, -100, 0);
        Shell shell = form(new UiComponent[] {bar});
        assertTrue(waitFor(() -> screen.hasAnimator(bar)));
        synchronized (screen) {
            // One of four over the 100 px width fills 100 / 4 = 25 px. So pixel 24 is the last red
            // one and pixel 25 is unfilled.
            bar.setProgress(1, 4);
        }
        assertTrue(waitFor(() -> !screen.hasAnimator(bar)));
        Image img = Image.createImage(100, 1);
        bar.paintContent(img.getGraphics(), null, style, 100, 1);
        int[] px = new int[100];
        img.getRGB(px, 0, 100, 0, 0, 100, 1);
        assertEquals(0xFF0000, px[24] & 0xFFFFFF);
        assertEquals(0, px[25] & 0xFFFFFF);
        screen.popItem(shell, true);
    }

    @Test
    public void flowWrapsRowsAndViewMapPlacesByEdges() throws Exception {
        boot();
        FlowContainer flow = new FlowContainer(StyleSheet.getDefault(), 0, 0);
        UiComponent[] cells = new UiComponent[3];
        for (int i = 0; i < 3; i++) {
            cells[i] = new UiComponent(StyleSheet.getDefault(), 40, 10);
            cells[i].flags = 2 | 1 | 0x10;
            flow.appendChild(cells[i]);
        }
        // Each cell is 40 wide in a 100 px flow. Cells 0 and 1 sit at x 0 and 40, and cell 2 would
        // end at 120, so it wraps to x 0 on the next 10 px row.
        flow.layout(0, 0, 100, 50);
        assertEquals(40, cells[1].bounds.x);
        assertEquals(0, cells[1].bounds.y);
        assertEquals(0, cells[2].bounds.x);
        assertEquals(10, cells[2].bounds.y);

        ViewMap view = new ViewMap("v", StyleSheet.getDefault());
        UiComponent placed = new UiComponent(StyleSheet.getDefault());
        placed.flags = 3;
        // The four values read as top, right, bottom and left edges in a 200x100 area. Left 5 and
        // right at 50% (100) give x 5 and width 95. Top 10 and bottom 30 give y 10 and height 20.
        view.addChild(new String[] {"id", "10px", "50%", "30px", "5px"}, placed);
        view.layout(0, 0, 200, 100);
        assertEquals("[5,10 95x20]", placed.bounds.toString());
        assertSame(placed, view.getChild("id"));
    }
}
