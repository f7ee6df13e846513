/*
 * Loads named styles and images from a DataSource and answers lookups for them, falling back along
 * a chain of parent sheets. load() reads a binary "style.sx" stream: a format version byte, a
 * string pool when that version is above 3, then a counted list of styles. readStyle fills each
 * style through helpers for dimensions, insets, colors, images and fonts, and the format version
 * decides which fields are present. Name lookups try this sheet first and then its parent; a sheet
 * whose parent is itself ends the chain. On touch screens a name carrying touchPrefix wins over
 * the plain name.
 */
package unnamed;

import com.nokia.mid.ui.DirectUtils;

import java.io.EOFException;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Image;

public final class StyleSheet {

	/**
	 * Static, so every sheet shares it; loadSettings can replace it and saveSettings stores it. An
	 * empty prefix turns off the touch-variant lookups in findStyle and getImage.
	 */
	private static String touchPrefix = "touch_.";
	/**
	 * Returned by findStyle for a null name instead of a lookup.
	 */
	private static Style DEFAULT_STYLE = new Style("default");

	private String name;
	/**
	 * Parsed by MiscUtils.parseVersion from the constructor string; separate from the format
	 * version byte read in load().
	 */
	private int[] version;
	private DataSource source;
	private Hashtable styles = new Hashtable();
	private Hashtable images = new Hashtable();
	/**
	 * Assigned from the module manager's theme on every load(); lookup loops stop at the sheet
	 * whose parent is itself.
	 */
	private StyleSheet parent = null;
	private boolean loaded = false;
	/**
	 * Holds pool strings only while load() runs and the format version is above 3; the readers
	 * index it with one-based values where 0 means no entry.
	 */
	private String[] strings = null;

	public static void loadSettings(Value settings) {
		touchPrefix = MiscUtils.getStringOrDefault(settings, "touch_prefix",
				touchPrefix);
	}

	public static void saveSettings(Value settings) {
		settings.append(Value.pairWith("touch_prefix", Value
				.fromString(touchPrefix)));
	}

	public static Style getDefault() {
		return DEFAULT_STYLE;
	}

	public StyleSheet(String name, String version, DataSource source) {
		this.name = name;
		this.version = MiscUtils.parseVersion(version);
		this.source = source;
	}

	public final String getName() {
		return name;
	}

	public final int[] getVersion() {
		return version;
	}

	public final int getType() {
		return source.getType();
	}

	public final String getLocation() {
		return source.getLocation();
	}

	/**
	 * Only a source of type 2 counts as temporary: it is closed and the record store at its
	 * location is deleted, and the return value says whether that happened.
	 */
	public final boolean removeIfTemporary() {
		if (source != null && source.getType() == 2) {
			source.close();
			RmsStore.deleteStore(source.getLocation());
			return true;
		} else {
			return false;
		}
	}

	private DataSource resolveSource() {
		// A closed source is replaced by a reopened one before use.
		if (source.isClosed()) {
			source = source.reopen();
		}

		return source;
	}

	public final boolean isLoaded() {
		return loaded;
	}

	public final void clearLoaded() {
		loaded = false;
	}

	/**
	 * Each Style is reset before the tables are cleared, and loaded is dropped so isLoaded()
	 * reports that load() must run again.
	 */
	public final synchronized void reset() {
		releaseStyles();
		styles.clear();
		images.clear();
		loaded = false;
	}

	/**
	 * Drops decoded image data only from pictures whose loader is this sheet, leaving their
	 * Picture entries in the table; pictures built from images or loaded by another sheet keep
	 * their image.
	 */
	public final void unloadImages() {
		StyleSheet sheet = this;
		for (Enumeration i = images.keys(); i.hasMoreElements();) {
			String key = (String) i.nextElement();
			Picture picture = (Picture) images.get(key);
			if (picture != null) {
				if (picture.image != null && picture.loader != null
						&& picture.loader == sheet) {
					picture.image = null;
				}
			}
		}
	}

	/**
	 * Existing Style objects are reset and then reused by name rather than replaced, so Style
	 * references held elsewhere see the re-read values.
	 */
	public final synchronized void load() throws IOException {
		ModuleManager moduleManager = Suite.instance.getModuleManager();
		parent = moduleManager.theme;
		releaseStyles();

		DataReader reader = null;

		try {
			reader = resolveSource().openStream("style.sx");
			// format version of the style file
			int version = reader.readUnsignedByte();
			if (version > 3) {
				// read pool table
				int poollen = reader.readUnsignedShort();
				Logger
						.logMessage(new StringBuffer()
								.append("poolsize: ").append(poollen)
								.toString());
				strings = new String[poollen];
				for (int i = 0; i < poollen; ++i) {
					strings[i] = reader.readUTF();
				}
			}
			// Count of styles is an unsigned short, so the list holds at most 65535 entries.
			int count = reader.readUnsignedShort();

			while (count-- > 0) {
				String styleName = reader.readUTF();
				StyleSheet sheet = this;
				Style style = (Style) styles.get(styleName);

				if (style == null) {
					style = sheet.createStyle(styleName);
				}

				readStyle(style, reader, version);
			}

			// Styles are resolved in one pass only when text direction is 1.
			if (Logger.textDirection == 1) {
				resolveAll();
			}
		} finally {
			// The finally block runs even when a read throws: the reader is closed, loaded becomes
			// true and the string pool is dropped.
			MiscUtils.closeQuietly(reader);
			loaded = true;
			strings = null;
		}
	}

	private synchronized void releaseStyles() {
		for (Enumeration e = styles.elements(); e.hasMoreElements();) {
			((Style) e.nextElement()).reset();
		}
	}

	private Style createStyle(String name) {
		Style style = new Style(name);
		styles.put(name, style);
		return style;
	}

	/**
	 * With touch enabled, "button" under prefix "touch_." is looked up as "touch_.button" first
	 * and then as "button". When create is true a missing name is logged and an empty Style is
	 * added to this sheet's table.
	 */
	private Style findStyle(String name, boolean normalize, boolean create) {
		if (name == null) {
			return DEFAULT_STYLE;
		}

		name = normalizeName(name);

		Style style = null;

		boolean touch = (Screen.getInstance().isTouchScreen() && touchPrefix
				.length() > 0);

		if (touch
				&& (style = (Style) styles.get(touchPrefix + name)) != null) {
			return style;
		}

		if ((style = (Style) styles.get(name)) == null && create) {
			Logger.logLine(new StringBuffer().append("Missing style ").append(
					name).toString());
			style = createStyle(name);
		}

		return style;
	}

	public final Style getStyle(String name) {
		for (StyleSheet sheet = this;; sheet = sheet.parent) {
			// Creation is allowed only at the root sheet, so a name missing everywhere is created
			// in the root, and the root call never yields null.
			Style style = sheet.findStyle(name, true, sheet.parent == sheet);

			if (sheet.parent != sheet && style == null) {
				continue;
			}

			return style;
		}
	}

	/**
	 * Reports whether "res/" plus the name opens to a non-null stream; the stream is always closed
	 * again.
	 */
	private boolean hasResource(String name) {
		DataReader stream = null;

		try {
			stream = resolveSource().openStream(new StringBuffer().append(
					"res/").append(name).toString());
			return stream != null;
		} finally {
			MiscUtils.closeQuietly(stream);
		}
	}

	/**
	 * Returns the first non-null bytes along the parent chain; the root's result is returned as
	 * is, even when null.
	 */
	public final byte[] getResource(String name) {
		for (StyleSheet sheet = this;; sheet = sheet.parent) {
			byte[] data = sheet.resolveSource().readBytes(
					new StringBuffer().append("res/").append(name)
							.toString());

			if (sheet.parent != sheet && data == null) {
				continue;
			}

			return data;
		}
	}

	/**
	 * Strips a leading slash, then everything up to the first colon; "/app:icon.png" becomes
	 * "app:icon.png" and then "icon.png".
	 */
	private static String normalizeName(String name) {
		if (name.startsWith("/")) {
			Logger.logLine(new StringBuffer().append(
					"Deprecated absolute reference: ").append(name).toString());
			name = name.substring(1);
		}

		if (name.indexOf(":") != -1) {
			Logger.logLine(new StringBuffer().append("Deprecated prefix: ")
					.append(name).toString());
			name = name.substring(name.indexOf(":") + 1);
		}

		return name;
	}

	/**
	 * Checked in order: cached touch variant, cached plain name, touch resource, plain resource,
	 * the parent's getImage, and at the root a placeholder. A picture found here is cached under
	 * the plain name even when the touch resource supplied it; a picture found in the parent is
	 * cached only there.
	 */
	public final synchronized Picture getImage(String name) {
		name = normalizeName(name);

		boolean touch = Screen.getInstance().isTouchScreen()
				&& touchPrefix.length() > 0;
		String fullname = new StringBuffer().append(touchPrefix).append(name)
				.toString();

		if (touch && images.containsKey(fullname)) {
			return (Picture) images.get(fullname);
		} else if (images.containsKey(name)) {
			return (Picture) images.get(name);
		} else {
			Picture picture = null;

			if (touch && hasResource(fullname)) {
				picture = Picture.fromLoader(this, fullname);
			} else if (hasResource(name)) {
				picture = Picture.fromLoader(this, name);
			} else if (parent != this) {
				return parent.getImage(name);
			} else {
				Logger.logLine(new StringBuffer().append(
						"No image found with name ").append(name).toString());
				picture = Picture.fromImage(Picture.placeholder());
			}

			images.put(name, picture);
			return picture;
		}
	}

	/**
	 * Always builds a new Picture loaded by this sheet and replaces any table entry under that
	 * name.
	 */
	private synchronized Picture loadImage(String name) {
		Picture picture = Picture.fromLoader(this, name);
		images.put(name, picture);
		return picture;
	}

	/**
	 * A non-null picture replaces an entry only in a sheet that already holds that name; otherwise
	 * it is passed to the parent, and at the root with no entry nothing is stored. Passing null
	 * removes this sheet's entry and resolves the name again through getImage. The picture found
	 * before the change is returned.
	 */
	public final synchronized Picture setImage(String name, Picture picture) {
		boolean nullPicture = false;
		Picture current;

		if (picture == null) {
			picture = (Picture) images.remove(name);
			current = getImage(name);
			nullPicture = true;
		} else {
			current = (Picture) images.get(name);
		}

		if (picture != null && nullPicture && current == images.get(name)
				|| !nullPicture && current != null) {
			images.put(name, picture);
		} else if (parent != this) {
			parent.setImage(name, picture);
		}

		return current;
	}

	/**
	 * From version 2 a leading byte marks which sides are scaled by Screen.getScale() as a
	 * percentage: bit 1 top, 2 right, 4 bottom, 8 left. With scale 150 a top of 7 becomes 1050 /
	 * 100 = 10, since the division truncates. Border is passed here too, so it is an Insets.
	 */
	private static void readInsets(DataReader reader, Insets insets, int version)
			throws EOFException {
		byte scaling = (byte) 0;

		if (version > 1) {
			scaling = reader.readByte();
		}

		insets.top = reader.readUnsignedByte();
		insets.right = reader.readUnsignedByte();
		insets.bottom = reader.readUnsignedByte();
		insets.left = reader.readUnsignedByte();

		if (version > 1) {
			int scale = Screen.getScale();

			if ((scaling & 0x1) != 0) {
				insets.top = scale * insets.top / 100;
			}

			if ((scaling & 0x2) != 0) {
				insets.right = scale * insets.right / 100;
			}

			if ((scaling & 0x4) != 0) {
				insets.bottom = scale * insets.bottom / 100;
			}

			if ((scaling & 0x8) != 0) {
				insets.left = scale * insets.left / 100;
			}
		}
	}

	/**
	 * Size is a signed byte; a negative value later goes through createFont as a pixel height.
	 */
	private static Font readFont(DataReader reader) throws EOFException {
		int face = reader.readUnsignedByte();
		int style = reader.readUnsignedByte();
		int size = reader.readByte();

		// with flag 9 set, the large size falls back to medium
		if (size == 16 && Logger.isFlag(9)) {
			size = 0;
		}

		return getFont(face, style, size);
	}

	/**
	 * From version 4 a one-based pool index follows the stored color. If FullTouchSupport exists
	 * and parses that pool name, its color replaces the stored one; otherwise the stored color is
	 * kept.
	 */
	private int readColor(DataReader reader, int version) throws EOFException {
		int color = reader.readInt();

		if (version > 3) {
			int ken = reader.readUnsignedShort() - 1;

			if (ken >= 0 && ken < strings.length) {
				String name = strings[ken];

				Logger.logMessage(new StringBuffer().append("dynamic color: ")
						.append(name).toString());

				FullTouchSupport feature = null;
				Integer dynamicColor = null;

				if ((feature = FullTouchSupport.getInstance()) != null
						&& (dynamicColor = feature.parseColor(name)) != null) {
					color = ((Integer) dynamicColor).intValue();
				}
			}
		}

		return color;
	}

	/**
	 * From version 4 two one-based pool indices follow: a cache key and a dynamic image name. A
	 * dynamic image loaded through FullTouchSupport is cached under its name and returned.
	 * Otherwise the cache key, or a UTF string in older versions, is loaded through loadImage.
	 */
	private Picture readImage(DataReader reader, int version)
			throws IOException {
		String cacheKey = "";

		if (version > 3) {
			int index = reader.readUnsignedShort() - 1;

			if (index >= 0 && index < strings.length) {
				cacheKey = strings[index];
			}

			index = reader.readUnsignedShort() - 1;

			if (index >= 0 && index < strings.length) {
				String imageName = strings[index];

				Logger
						.logMessage(new StringBuffer().append("dynamic image: ")
								.append(imageName).toString());

				FullTouchSupport feature = null;
				Image image = null;

				if (!images.containsKey(imageName) && (feature = FullTouchSupport
						.getInstance()) != null
						&& (image = feature.loadImage(imageName)) != null) {
					Picture picture = Picture.fromImage(image);
					images.put(imageName, picture);
				}

				if (images.containsKey(imageName)) {
					return (Picture) images.get(imageName);
				}
			}
		} else {
			cacheKey = reader.readUTF();
		}

		return loadImage(cacheKey);
	}

	/**
	 * Version 1 stores a raw short. Later versions read a flags byte: bit 0x80 selects a short
	 * over a byte, and the low bits choose the unit. Flags 0x01 with size 40 at scale 125 gives
	 * 50; flags 0x82 with size 300 gives -300.
	 */
	private static int readDimension(DataReader reader, int version)
			throws EOFException {
		if (version == 1) {
			return reader.readShort();
		} else {
			byte flags = reader.readByte();
			short size = (flags & 0x80) != 0 ? reader.readShort() : reader
					.readByte();

			switch (flags & 0x7F) {
			case 1:
				return size * Screen.getScale() / 100;
			case 2:
				return -size;
			case 0:
			default:
				return size;
			}
		}
	}

	/**
	 * From version 2 a leading zero byte means a raw int follows; any other byte means the
	 * dimension encoding.
	 */
	private int readValue(DataReader reader, int version) throws EOFException {
		if (version == 1) {
			return reader.readInt();
		} else {
			return reader.readByte() == 0 ? reader.readInt() : readDimension(
					reader, version);
		}
	}

	/**
	 * Blocks are read strictly in stream order, so their order here fixes the file layout. The
	 * style flags are 16 bits from version 3 and 8 bits before, which means the corner box bit
	 * 0x100 can only be set from version 3. Version 1 always carries a border block and a
	 * background block.
	 */
	private void readStyle(Style style, DataReader reader, int version)
			throws IOException {
		int flags = version >= 3 ? reader.readUnsignedShort() : reader
				.readUnsignedByte();

		if ((flags & 0x1) != 0) {
			style.preferredWidth = readDimension(reader, version);
		}

		if ((flags & 0x2) != 0) {
			style.preferredHeight = readDimension(reader, version);
		}

		if ((flags & 0x4) != 0) {
			style.flags = reader.readByte();
		}

		if ((flags & 0x8) != 0) {
			style.margin = new Insets();
			readInsets(reader, style.margin, version);
		}

		if ((flags & 0x100) != 0) {
			RoundedBox box = new RoundedBox();
			box.radius = reader.readUnsignedByte();
			box.x = reader.readByte();
			box.y = reader.readByte();
			box.width = reader.readByte();
			box.height = reader.readByte();
			box.colorStart = readColor(reader, version);
			box.colorEnd = readColor(reader, version);
			style.cornerBox = box;
		}

		if (version == 1 || (flags & 0x40) != 0) {
			Border border = null;

			// Types 1 and 3 read a single color. Type 2 reads four colors in the order B, A, D, C
			// and stores them as Insets(C, A, B, D). An unknown type throws and ends load().
			switch (reader.readUnsignedByte()) {
			case 0:
				border = Border.EMPTY;
				break;
			case 1:
			case 3:
				border = new Border(1);
				border.inner = new Insets(readColor(reader, version));
				readInsets(reader, border, version);
				break;
			case 2:
				border = new Border(1);
				int cornerB = readColor(reader, version);
				int cornerA = readColor(reader, version);
				int cornerD = readColor(reader, version);
				int cornerC = readColor(reader, version);
				border.inner = new Insets(cornerC, cornerA, cornerB, cornerD);
				readInsets(reader, border, version);
				break;
			case 4:
				border = new Border(2);
				border.image = readImage(reader, version);
				readInsets(reader, border, version);
				break;
			case 5:
				border = new Border(0);
				readInsets(reader, border, version);
				break;
			default:
				throw new IOException("unexpected border type");
			}

			style.border = border;
		}

		if (version == 1 || (flags & 0x80) != 0) {
			Background background = null;
			int backgroundType = reader.readUnsignedByte();

			// bit 0x10 is a modifier, the remaining bits select the type
			switch (backgroundType & ~0x10) {
			case 0:
				background = Background.EMPTY;
				break;
			case 1:
				background = new Background(1);
				background.color = readColor(reader, version);
				break;
			case 2:
				background = new Background(2);
				background.color = readColor(reader, version);
				background.color2 = readColor(reader, version);
				break;
			case 3:
				background = new Background(3);
				background.color = readColor(reader, version);
				background.color2 = readColor(reader, version);
				break;
			case 4:
				background = new Background(4);
				background.image = readImage(reader, version);
				background.color = readColor(reader, version);
				background.flags = reader.readShort();
				break;
			case 5:
			case 6:
				// Unlike cases 1 to 4, these cases keep the raw type byte, including modifier bit
				// 0x10. The check for 5 below also uses the raw byte, so 0x15 skips the extra mode
				// byte.
				background = new Background(backgroundType);
				background.image = readImage(reader, version);

				if (backgroundType == 5 && version > 1) {
					// Here color2 holds a mode byte, and mode 2 is followed by an extra color.
					background.color2 = reader.readByte();

					if (background.color2 == 2) {
						background.color = readColor(reader, version);
					}
				}

				background.insets = new Insets();
				readInsets(reader, background.insets, version);
				break;
			// The insets fields are reused as storage: left takes a byte, while top and bottom
			// take colors.
			case 7:
				background = new Background(backgroundType);
				background.insets = new Insets();
				background.insets.left = reader.readUnsignedByte();
				background.insets.top = readColor(reader, version);
				background.insets.bottom = readColor(reader, version);
				background.color = readColor(reader, version);
				background.color2 = readColor(reader, version);
				break;
			default:
				throw new IOException("unexpected background type");
			}

			style.fill = background;
		}

		if ((flags & 0x10) != 0) {
			style.padding = new Insets();
			readInsets(reader, style.padding, version);
		}

		// The attribute mask is always 16 bits, read after padding. Its bits come in groups of
		// four, in this order: fonts, colors, images, then timing values.
		int attributeFlags = reader.readUnsignedShort();

		if ((attributeFlags & 0x1) != 0) {
			style.font = readFont(reader);
		}

		if ((attributeFlags & 0x2) != 0) {
			style.fontFocused = readFont(reader);
		}

		if ((attributeFlags & 0x4) != 0) {
			style.fontPressed = readFont(reader);
		}

		if ((attributeFlags & 0x8) != 0) {
			style.fontDisabled = readFont(reader);
		}

		if ((attributeFlags & 0x10) != 0) {
			style.colorNormal = readColor(reader, version);
		}

		if ((attributeFlags & 0x20) != 0) {
			style.colorFocused = readColor(reader, version);
		}

		if ((attributeFlags & 0x40) != 0) {
			style.colorPressed = readColor(reader, version);
		}

		if ((attributeFlags & 0x80) != 0) {
			style.colorDisabled = readColor(reader, version);
		}

		if ((attributeFlags & 0x100) != 0) {
			style.imageNormal = readImage(reader, version);
		}

		if ((attributeFlags & 0x200) != 0) {
			style.imageFocused = readImage(reader, version);
		}

		if ((attributeFlags & 0x400) != 0) {
			style.imagePressed = readImage(reader, version);
		}

		if ((attributeFlags & 0x800) != 0) {
			style.imageDisabled = readImage(reader, version);
		}

		if ((attributeFlags & 0x1000) != 0) {
			style.speed = readValue(reader, version);
		}

		if ((attributeFlags & 0x2000) != 0) {
			style.reversed = readValue(reader, version);
		}

		if ((attributeFlags & 0x4000) != 0) {
			style.delay = readValue(reader, version);
		}

		if ((attributeFlags & 0x8000) != 0) {
			style.pause = readValue(reader, version);
		}

		// A focus style is nested after all attributes and read recursively with the same version;
		// without bit 0x20 any earlier focus style is dropped.
		if ((flags & 0x20) != 0) {
			style.focusStyle = new Style(style.name, style);
			readStyle(style.focusStyle, reader, version);
		} else {
			style.focusStyle = null;
		}

		// Cleared after every read, including for nested focus styles.
		style.totalInsets = null;
	}

	public final void resolveAll() {
		for (Enumeration e = styles.elements(); e.hasMoreElements();) {
			Style style = (Style) e.nextElement();
			style.resolve();
		}
	}

	/**
	 * A negative size is a pixel height, so -20 asks createFont for 20. Other values go to
	 * Font.getFont unchanged as MIDP size constants.
	 */
	public static Font getFont(int face, int style, int size) {
		if (size < 0) {
			return createFont(face, style, Math.abs(size));
		}

		return Font.getFont(face, style, size);
	}

	/**
	 * Filled lazily on the first createFont call from the customfontsize property.
	 */
	private static Boolean customFontSupported = null;

	/**
	 * If the property equals "true", ignoring case, DirectUtils makes the font at the exact size.
	 * Otherwise large, medium and small are tried in turn, and the first whose height fits is
	 * used; small is kept even when too tall. For size 18, a large height of 22 and a medium
	 * height of 16 give medium.
	 */
	public static Font createFont(int face, int style, int size) {
		if (customFontSupported == null) {
			String prop = Suite.instance.getModuleManager().getProperty(
					"com.nokia.mid.ui.customfontsize");

			customFontSupported = new Boolean("true".equalsIgnoreCase(prop));

			Logger.logInfo(new StringBuffer().append(
					"Custom font sizes supported: ").append(
					customFontSupported.booleanValue()).toString());
		}

		if (customFontSupported.booleanValue()) {
			return DirectUtils.getFont(face, style, size);
		} else {
			Font font = Font.getFont(face, style, 16);

			if (font.getHeight() > size) {
				font = Font.getFont(face, style, 0);

				if (font.getHeight() > size) {
					font = Font.getFont(face, style, 8);
				}
			}

			return font;
		}
	}

	/**
	 * Parent entries are copied first, so this sheet's matches overwrite them. Keys lose the
	 * prefix: "menu." and "menu.item" give "item". The value comes from findStyle on the full key,
	 * so on touch screens a touch variant can be returned.
	 */
	public final Hashtable getStylesWithPrefix(String prefix) {
		Hashtable result = new Hashtable();

		if (parent != this) {
			Hashtable prevStyles = parent.getStylesWithPrefix(prefix);
			for (Enumeration e = prevStyles.keys(); e.hasMoreElements();) {
				String key = (String) e.nextElement();
				result.put(key, prevStyles.get(key));
			}
		}

		for (Enumeration e = styles.keys(); e.hasMoreElements();) {
			String key = (String) e.nextElement();
			if (key.startsWith(prefix)) {
				result.put(key.substring(prefix.length()), findStyle(key, true,
						true));
			}
		}

		return result;
	}

	/**
	 * Only this sheet's styles are visited; parent sheets keep their callbacks.
	 */
	public final void removeCallbacks(ScriptModule module) {
		for (Enumeration e = styles.elements(); e.hasMoreElements();) {
			Style style = (Style) e.nextElement();
			style.removeCallback(module);
		}
	}
}
