/*
 * Wraps an image that can be a plain image or a multi-frame animation with a per-frame info table,
 * and loads it lazily. Pictures come from bytes, streams, existing images, or a StyleSheet and
 * path. Decoding of the last kind waits until getImage, which caches the result. Static helpers
 * build scaled, cropped and transformed copies, and copyPixels exports pixels as raw bytes. Each
 * load failure that is caught is logged and replaced by placeholder(), so getImage returns an
 * image rather than null.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Picture {
    /**
     * Created together with transparentImage on the first placeholder call and reused afterwards.
     */
    private static Image checkerImage;
    private static Image transparentImage;

    Image image;
    private String path;
    StyleSheet loader;
    /**
     * Non-null only for multi-frame data; frames[0] is also held in image.
     */
    Image[] frames;
    /**
     * Header ints read from multi-frame data; the first two become width and height.
     */
    int[] frameInfo;
    /**
     * Zero means not yet measured; see getWidth and getHeight.
     */
    private int width;
    private int height;

    /**
     * Null data or any decoding error leaves target holding the placeholder instead.
     */
    private static void decodeInto(byte[] data, Picture target) {
        if (data == null) {
            target.image = placeholder();
        } else {
            try {
                // Multi-frame container: header, info table, then length-prefixed frame images
                if (data[0] == 65 && data[1] == 73) {
                    // The short read consumes the two signature bytes checked above.
                    DataReader reader;
                    (reader = DataReader.wrap(new ByteArrayInputStream(data))).readShort();
                    int count = reader.readInt();
                    // The table holds 6 ints per frame plus 2 more; for 3 frames that is 20 ints.
                    int[] info = new int[6 * count + 2];

                    for (int k = 0; k < info.length; ++k) {
                        info[k] = reader.readInt();
                    }

                    // Byte position of the first frame's length: 2 signature bytes, 4 count bytes
                    // and 4 bytes per table int, so 86 for a 20-int table. offset is tracked
                    // beside the reader because createImage needs a position in data.
                    int offset = 6 + (info.length << 2);
                    Image[] images = new Image[count];

                    for (int k = 0; k < images.length; ++k) {
                        int frameLength = reader.readInt();
                        // Steps past the 4-byte length so offset points at the frame's bytes;
                        // after createImage the reader skips the same bytes to stay in step.
                        offset += 4;
                        images[k] = Image.createImage(data, offset, frameLength);
                        reader.skip(frameLength);
                        offset += frameLength;
                    }

                    target.image = images[0];
                    target.frames = images;
                    target.frameInfo = info;
                    target.width = info[0];
                    target.height = info[1];
                } else {
                    target.image = Image.createImage(data, 0, data.length);
                }
            } catch (Throwable t) {
                Logger.logError("Pic.createImage", t);
                target.image = placeholder();
            }
        }
    }

    /**
     * Returns a 16x16 image. While logging is enabled it is a white and red checkerboard of 8x8
     * squares. Otherwise it is a fully transparent image whose ARGB pixels are all zero, so a
     * missing image is visible only with logging on.
     */
    static Image placeholder() {
        Graphics graphics;
        if (checkerImage == null) {
            Image image;
            (graphics = (image = Image.createImage(16, 16)).getGraphics()).setColor(0xFFFFFF);
            graphics.fillRect(0, 0, 8, 8);
            graphics.fillRect(8, 8, 8, 8);
            graphics.setColor(0xD93939);
            graphics.fillRect(8, 0, 8, 8);
            graphics.fillRect(0, 8, 8, 8);
            checkerImage = image;
            transparentImage = Image.createRGBImage(new int[256], 16, 16, true);
        }

        return (Logger.logEnabled ? checkerImage : transparentImage);
    }

    /**
     * Closes the stream on both paths; a decoding failure yields a placeholder picture.
     */
    public static Picture fromStream(InputStream stream) {
        try {
            Image image = Image.createImage(stream);
            stream.close();
            return new Picture(image);
        } catch (Throwable t) {
            Logger.logError("Pic.createFromStream", t);
            try {
                stream.close();
            } catch (Throwable e) {
            }
            return fromImage(placeholder());
        }
    }

    public static Picture fromBytes(byte[] data) {
        Picture picture = new Picture(null);
        decodeInto(data, picture);
        return picture;
    }

    public static Picture fromImage(Image image) {
        return new Picture(image);
    }

    // Nearest-neighbour scaling, columns first then rows, with 16.16 fixed-point steps
    public static Picture scale(Image image, int targetWidth, int targetHeight) {
        int width = image.getWidth();
        int height = image.getHeight();
        Image stretched;
        Graphics graphics = (stretched = Image.createImage(targetWidth, height)).getGraphics();
        int xStep;
        // Starting at half a step samples source pixel centres. For example, width 10 to 5 gives a
        // step of 2.0 (131072), so column 0 samples source column 0 and column 1 samples source
        // column 3.
        int xAcc = ((xStep = (width << 16) / targetWidth) / 2);

        int x;
        for (x = 0; x < targetWidth; ++x) {
            graphics.setClip(x, 0, 1, height);
            // Drawing the whole image shifted left by the sampled column through a one-pixel clip
            // copies just that column; anchor 20 is top-left.
            graphics.drawImage(image, x - (xAcc >> 16), 0, 20);
            xAcc += xStep;
        }

        Image scaled;
        Graphics scaledGraphics = (scaled = Image.createImage(targetWidth, targetHeight)).getGraphics();
        int yStep;
        int yAcc = ((yStep = (height << 16) / targetHeight) / 2);

        // The same pass over rows of the stretched image, reusing x as the row counter.
        for (x = 0; x < targetHeight; ++x) {
            scaledGraphics.setClip(0, x, targetWidth, 1);
            scaledGraphics.drawImage(stretched, 0, x - (yAcc >> 16), 20);
            yAcc += yStep;
        }

        return new Picture(scaled);
    }

    /**
     * Forces loading of source; the region must lie inside it or createImage throws.
     */
    public static Picture crop(Picture source, int x, int y, int w, int h) {
        return new Picture(Image.createImage(source.getImage(), x, y, w, h, 0));
    }

    public static Picture fromLoader(StyleSheet loader, String path) {
        return new Picture(loader, path);
    }

    private Picture(StyleSheet loader, String path) {
        this.loader = loader;
        this.path = path;
    }

    private Picture(Image image) {
        this.image = image;
    }

    /**
     * The first call resolves the picture. The loader's setImage result supplies either a ready
     * image, after which loader and path are dropped, or a redirected path and loader whose
     * resource bytes are decoded here. Errors are logged, and an image still missing becomes the
     * placeholder, so loading is attempted once.
     */
    public final Image getImage() {
        if (this.image == null) {
            StyleSheet loader;
            if ((loader = this.loader) != null) {
                try {
                    Picture other;
                    if ((other = loader.setImage(this.path, null)).image != null) {
                        this.image = other.image;
                        this.loader = null;
                        this.path = null;
                    } else {
                        this.path = other.path;
                        loader = this.loader = other.loader;
                        byte[] data;
                        if ((data = loader.getResource(this.path)) != null) {
                            decodeInto(data, this);
                        }
                    }
                } catch (Throwable t) {
                    Logger.logError(new StringBuffer().append("Error while loading image ").append(this.path).toString(), t);
                }
            }

            if (this.image == null) {
                Logger.logLine(new StringBuffer().append("Image loading failed for image ").append(this.path).toString());
                this.image = placeholder();
            }
        }

        return this.image;
    }

    public final int getWidth() {
        // For multi-frame data, width and height come preset from the info table rather than from
        // the image.
        if (this.width == 0) {
            this.width = this.getImage().getWidth();
        }

        return this.width;
    }

    public final int getHeight() {
        if (this.height == 0) {
            this.height = this.getImage().getHeight();
        }

        return this.height;
    }

    public final boolean isAnimated() {
        return this.frames != null;
    }

    /**
     * Animations are returned unchanged; otherwise mode is passed as the MIDP transform to
     * createImage on a full-size copy.
     */
    public final Picture transform(int mode) {
        if (this.isAnimated()) return this;
        Image source;
        return new Picture(Image.createImage(source = this.getImage(), 0, 0, source.getWidth(), source.getHeight(), mode));
    }

    /**
     * Writes w by h pixels from (x, y) as 4 bytes each, low byte first, so each pixel is stored as
     * blue, green, red, alpha. rowStride is the byte length of a destination row: w 3 and stride
     * 16 write 12 bytes and skip 4 per row.
     */
    public final void copyPixels(byte[] data, int offset, int rowStride, int x, int y, int w, int h) {
        Image image = this.getImage();
        int[] pixels = new int[w];
        int pad = rowStride - (w * 4);

        for (int row = 0; row < h; ++row) {
            image.getRGB(pixels, 0, w, x, y + row, w, 1);

            for (int col = 0; col < w; ++col) {
                int pixel = pixels[col];
                data[offset++] = (byte) pixel;
                data[offset++] = (byte) (pixel >> 8);
                data[offset++] = (byte) (pixel >> 16);
                data[offset++] = (byte) (pixel >>> 24);
            }

            offset += pad;
        }
    }
}
