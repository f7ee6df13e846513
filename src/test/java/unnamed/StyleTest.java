/*
 * Hand-builds theme bytes in the style.sx layout, loads them through UiTest.theme with an optional
 * image under a given name, and checks the resolved Style fields and the pixels components paint
 * into offscreen Images. pixel reads one pixel and masks away alpha, so expected colours are
 * written as 0xRRGGBB. The tests cover font, colour, border and background, padding offsets in a
 * FlowContainer and a PopupWindow, hit-testing in a padded ScrollPane, HyperText row boxes, a
 * mirrored frame image, and a style that is its own focus style.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;

import javax.imageio.ImageIO;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Image;

import org.junit.Test;

/** A theme read from style.sx as StyleSheet reads it, painted through the components. */
public class StyleTest {

    /**
     * Each inset is one byte, so a value above 255 would keep only its low 8 bits.
     */
    private static void insets(DataOutputStream out, int top, int right, int bottom, int left) throws Exception {
        out.writeByte(0); // no scaling
        out.writeByte(top);
        out.writeByte(right);
        out.writeByte(bottom);
        out.writeByte(left);
    }

    /**
     * style.sx version 3: "item" with a red 2 px border, blue background, large bold font, green
     * text; "padded" with a red background and padding 6/1/1/1; "tiled" with the image dot.png
     * repeated as background.
     */
    static byte[] styleSx() throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        // Version byte, then the count of styles; each style is its name followed by flag words
        // whose set bits decide which fields follow, so every write must match StyleSheet's
        // reading order and width, or every later read shifts.
        out.writeByte(3);
        out.writeShort(3);
        out.writeUTF("item");
        out.writeShort(0x40 | 0x80);
        out.writeByte(1);
        out.writeInt(0xFFFF0000);
        insets(out, 2, 2, 2, 2);
        out.writeByte(1);
        out.writeInt(0xFF0000FF);
        out.writeShort(0x1 | 0x10);
        out.writeByte(Font.FACE_PROPORTIONAL);
        out.writeByte(Font.STYLE_BOLD);
        out.writeByte(Font.SIZE_LARGE);
        out.writeInt(0xFF00FF00);
        out.writeUTF("padded");
        out.writeShort(0x80 | 0x10);
        out.writeByte(1);
        out.writeInt(0xFFFF0000);
        insets(out, 6, 1, 1, 1);
        out.writeShort(0);
        out.writeUTF("tiled");
        out.writeShort(0x80);
        out.writeByte(4);
        out.writeUTF("dot.png");
        out.writeInt(0);
        out.writeShort(0x40 | 0x80);
        out.writeShort(0);
        return bytes.toByteArray();
    }

    private static int pixel(Image img, int x, int y) {
        int[] p = new int[1];
        // getRGB returns ARGB; the mask drops alpha so callers compare RGB only.
        img.getRGB(p, 0, 1, x, y, 1, 1);
        return p[0] & 0xFFFFFF;
    }

    @Test
    public void themeChangesFontColourBorderAndBackground() throws Exception {
        UiTest.boot();
        StyleSheet sheet = UiTest.theme(styleSx(), "dot.png", UiTest.png(3, 3, 0x00FF00));
        Style item = sheet.getStyle("item");
        // A name missing from the theme still yields a Style, with the default font.
        Style plain = sheet.getStyle("not.in.theme");

        assertEquals(Font.SIZE_LARGE, item.font.getSize());
        assertTrue(item.font.isBold());
        assertEquals(0xFF00FF00, item.colorNormal);
        assertEquals(Font.getDefaultFont(), plain.font);

        Image themed = Image.createImage(20, 20);
        new UiComponent(item).drawComponent(themed.getGraphics(), 0, 0, 20, 20);
        // (0,0) and (19,10) fall inside the 2 px red border; (10,10) is the blue background.
        assertEquals(0xFF0000, pixel(themed, 0, 0));
        assertEquals(0xFF0000, pixel(themed, 19, 10));
        assertEquals(0x0000FF, pixel(themed, 10, 10));

        Image defaults = Image.createImage(20, 20);
        new UiComponent(plain).drawComponent(defaults.getGraphics(), 0, 0, 20, 20);
        // A new mutable MIDP Image starts white, so the default style paints nothing but white at
        // these points.
        assertEquals(0xFFFFFF, pixel(defaults, 0, 0));
        assertEquals(0xFFFFFF, pixel(defaults, 10, 10));

        Image tiled = Image.createImage(20, 20);
        new UiComponent(sheet.getStyle("tiled")).drawComponent(tiled.getGraphics(), 0, 0, 20, 20);
        // (17,17) lies in the sixth 3 px tile on each axis (17 = 5 × 3 + 2), so only repeating the
        // 3x3 green image reaches it.
        assertEquals(0x00FF00, pixel(tiled, 17, 17));
    }

    @Test
    public void paddingFromThemePlacesContentAtEachSide() throws Exception {
        UiTest.boot();
        StyleSheet sheet = UiTest.theme(styleSx(), null, null);
        Style padded = sheet.getStyle("padded");
        // Padding 6/1/1/1 is read as top 6, right 1, bottom 1, left 1.
        assertEquals(6, padded.getTop());
        assertEquals(1, padded.getRight());

        FlowContainer flow = new FlowContainer(padded, 0, 0);
        UiComponent child = new UiComponent(sheet.getStyle("item"), 10, 10);
        child.flags = 11;
        flow.appendChild(child);
        flow.layout(0, 0, 50, 50);
        Image img = Image.createImage(50, 50);
        flow.paint(img.getGraphics(), null);
        // The child starts at the left padding (1) and the top padding (6).
        assertEquals(1, child.bounds.x);
        assertEquals(6, child.bounds.y);
        // the child's blue inside, within its 2 px border
        assertEquals(0x0000FF, pixel(img, 5, 9));
    }

    @Test
    public void aPaddedPopupMeasuresItsChildAtTheWidthItGivesIt() throws Exception {
        UiTest.boot();
        Style padded = UiTest.theme(styleSx(), null, null).getStyle("padded");
        // one line at its own width, two at 2 px less
        TextBlock text = new TextBlock(StyleSheet.getDefault(), "one two");
        new PopupWindow(text, padded, padded).layout(0, 0, 100, 100);
        // The height is one font line only if the width used to measure the text equals the width
        // the popup lays it out at.
        assertEquals(text.style.font.getHeight(), text.bounds.height);
    }

    @Test
    public void aTapInAPaddedPaneReachesTheRowUnderIt() throws Exception {
        UiTest.boot();
        Style padded = UiTest.theme(styleSx(), null, null).getStyle("padded");
        FlowContainer flow = new FlowContainer(StyleSheet.getDefault(), 0, 0);
        UiComponent[] rows = new UiComponent[3];
        for (int i = 0; i < rows.length; i++) {
            rows[i] = new UiComponent(StyleSheet.getDefault(), -100, 10);
            rows[i].flags = 11;
            flow.appendChild(rows[i]);
        }
        Shell shell = Shell.createForm(new ScrollPane(padded, flow), UiTest.modules.theme);
        UiTest.screen.pushItem(shell, true);
        UiTest.paint();
        Rect content = Screen.getContentBounds();
        CanvasHost canvas = (CanvasHost) UiTest.screen.getCanvas();
        // 6 px of top padding, then 16 px into the rows: the second row
        canvas.pointerPressed(content.x + 5, content.y + 6 + 16);
        canvas.pointerReleased(content.x + 5, content.y + 6 + 16);
        UiTest.paint();
        // Rows are 10 px high, so offset 16 falls in 10 to 19, row index 1.
        assertSame(rows[1], shell.getFocused());
        UiTest.screen.popItem(shell, true);
    }

    @Test
    public void aPaneWithNoChildTakesKeysTapsAndEvents() throws Exception {
        UiTest.boot();
        ScrollPane pane = new ScrollPane(StyleSheet.getDefault(), null);
        // With no child, taps, hit tests and events all answer false or null instead of failing.
        assertFalse(pane.handlePointer(1, 5, 5));
        assertNull(pane.findComponentAt(5, 5));
        assertFalse(pane.handleEvent(new GestureData(null)));
    }

    @Test
    public void aHypertextPaintsEachRunInItsBoxAndLaysOutAnEmptyLink() throws Exception {
        UiTest.boot();
        StyleSheet sheet = UiTest.theme(styleSx(), null, null);
        Style padded = sheet.getStyle("padded");
        HyperText text = new HyperText(StyleSheet.getDefault());
        // The newline splits the text into two rows, each drawn in the padded box.
        text.appendText(padded, "a\nb");
        // An empty link must still be laid out; the child count below shows it as the one child.
        text.appendObject(padded, "", "link");
        Shell shell = new Shell(StyleSheet.getDefault(), sheet, text);
        shell.layout(0, 0, 100, 80);
        Image img = Image.createImage(100, 80);
        shell.paint(img.getGraphics(), null);
        // the second row's box starts right under the first, each font high plus 7 px of padding
        int row = padded.font.getHeight() + 7;
        // 7 is the padded style's top 6 plus bottom 1; at x 0 the pixel is the red background of
        // the second row's box.
        assertEquals(0xFF0000, pixel(img, 0, row));
        assertEquals(1, text.getChildCount());
    }

    @Test
    public void aMirroredFrameFillsItsCentreLikeAPlainOne() throws Exception {
        UiTest.boot();
        // a 4x4 frame image with 1 px edges; its 2x2 centre starts with a green pixel and ends red
        BufferedImage png = new BufferedImage(4, 4, BufferedImage.TYPE_INT_RGB);
        png.setRGB(1, 1, 0x00FF00);
        png.setRGB(2, 2, 0xFF0000);
        ByteArrayOutputStream image = new ByteArrayOutputStream();
        ImageIO.write(png, "png", image);
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        out.writeByte(3);
        out.writeShort(1);
        out.writeUTF("frame");
        out.writeShort(0x80);
        out.writeByte(5 | 16); // a frame image, mirrored
        out.writeUTF("frame.png");
        insets(out, 1, 1, 1, 1);
        out.writeShort(0);
        Style frame = UiTest.theme(bytes.toByteArray(), "frame.png", image.toByteArray()).getStyle("frame");
        Image img = Image.createImage(20, 20);
        UiComponent box = new UiComponent(frame);
        // Laid out first so the frame has bounds to paint into.
        box.layout(0, 0, 20, 20);
        box.paint(img.getGraphics(), null);
        // the centre takes the colour of the image's first inner pixel, as with a plain frame
        assertEquals(0x00FF00, pixel(img, 2, 2));
    }

    @Test(timeout = 10000)
    public void aStyleThatIsItsOwnFocusStyleResolvesAndReleases() {
        // The timeout fails the test if resolve or loadImages loops on the style referring to
        // itself; otherwise both must simply return.
        Style style = new Style("self");
        style.focusStyle = style;
        style.resolve();
        assertTrue(style.isResolved());
        style.loadImages();
    }
}
