package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Image;

import org.junit.Test;

/** A theme read from style.sx as StyleSheet reads it, painted through the components. */
public class StyleTest {

    private static void insets(DataOutputStream out, int top, int right, int bottom, int left) throws Exception {
        out.writeByte(0); // no scaling
        out.writeByte(top);
        out.writeByte(right);
        out.writeByte(bottom);
        out.writeByte(left);
    }

    /**
     * style.sx version 3: "item" with a red 2 px border, blue background, large bold font, green
     * text; "padded" with padding 6/1/1/1; "tiled" with the image dot.png repeated as background.
     */
    static byte[] styleSx() throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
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
        out.writeShort(0x10);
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
        img.getRGB(p, 0, 1, x, y, 1, 1);
        return p[0] & 0xFFFFFF;
    }

    @Test
    public void themeChangesFontColourBorderAndBackground() throws Exception {
        UiTest.boot();
        StyleSheet sheet = UiTest.theme(styleSx(), "dot.png", UiTest.png(3, 3, 0x00FF00));
        Style item = sheet.getStyle("item");
        Style plain = sheet.getStyle("not.in.theme");

        assertEquals(Font.SIZE_LARGE, item.font.getSize());
        assertTrue(item.font.isBold());
        assertEquals(0xFF00FF00, item.colorNormal);
        assertEquals(Font.getDefaultFont(), plain.font);

        Image themed = Image.createImage(20, 20);
        new UiComponent(item).drawComponent(themed.getGraphics(), 0, 0, 20, 20);
        assertEquals(0xFF0000, pixel(themed, 0, 0));
        assertEquals(0xFF0000, pixel(themed, 19, 10));
        assertEquals(0x0000FF, pixel(themed, 10, 10));

        Image defaults = Image.createImage(20, 20);
        new UiComponent(plain).drawComponent(defaults.getGraphics(), 0, 0, 20, 20);
        assertEquals(0xFFFFFF, pixel(defaults, 0, 0));
        assertEquals(0xFFFFFF, pixel(defaults, 10, 10));

        Image tiled = Image.createImage(20, 20);
        new UiComponent(sheet.getStyle("tiled")).drawComponent(tiled.getGraphics(), 0, 0, 20, 20);
        assertEquals(0x00FF00, pixel(tiled, 17, 17));
    }

    @Test
    public void paddingFromThemePlacesContentAtEachSide() throws Exception {
        UiTest.boot();
        Style padded = UiTest.theme(styleSx(), null, null).getStyle("padded");
        assertEquals(6, padded.getTop());
        assertEquals(1, padded.getRight());

        FlowContainer flow = new FlowContainer(padded, 0, 0);
        UiComponent child = new UiComponent(StyleSheet.getDefault(), 10, 10);
        child.flags = 11;
        flow.appendChild(child);
        flow.layout(0, 0, 50, 50);
        assertEquals(1, child.bounds.x);
        assertEquals(6, child.bounds.y);
    }
}
