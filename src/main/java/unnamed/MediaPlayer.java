package unnamed;

import java.io.ByteArrayInputStream;
import java.io.InputStream;

/**
 * Factory for players backed by an implementation class loaded by name. Each factory returns null
 * when that class is missing or cannot be instantiated.
 */
public abstract class MediaPlayer {
	private static Class implClass;
	private static boolean initialized;

	/**
	 * The class is probed once: loaded, then instantiated to prove it constructs. `initialized` is
	 * set even after a failure, so later calls never retry and return null.
	 */
	private static Class loadImpl() {
		if (!initialized && implClass == null) {
			try {
				implClass = Class.forName ("mango.client.opt.media.JSR135Player");
				implClass.newInstance();
			} catch (Throwable exc) {
				implClass = null;
			}
		}
		initialized = true;
		return implClass;
	}

	final private static MediaPlayer createImpl() {
		MediaPlayer player = null;
		try {
			Class impl = loadImpl();
			if (impl != null) {
				player = (MediaPlayer) impl.newInstance();
			}
		} catch (Throwable exc) {
			Logger.logError ("Could not instantiate player", exc);
		}
		return player;
	}

	/**
	 * The byte array is wrapped in a stream, so this behaves like the stream variant.
	 */
	public static MediaPlayer create (byte[] data, String mimeType) {
		return create (new ByteArrayInputStream (data), mimeType);
	}

	public static MediaPlayer create (InputStream stream, String mimeType) {
		MediaPlayer player;
		try {
			player = createImpl();
		} catch (Exception exc) {
			Logger.logError ("createPlayer", exc);
			player = null;
		}
		return player;
	}

	public static MediaPlayer create (String locator) {
		MediaPlayer player;
		try {
			player = createImpl();
		} catch (Exception exc) {
			Logger.logError ("createPlayer", exc);
			player = null;
		}
		return player;
	}

	public abstract boolean isVideo();
	public abstract int getState();
	public abstract long getMediaTime();
	public abstract long getSetMediaTime();
	public abstract long getDuration();
	public abstract int getLoopCount();
	public abstract boolean isStarted();
	public abstract int getVideoWidth();
	public abstract String getContentType();
	public abstract String[] getSupportedTypes();
	public abstract int getVolume();
	public abstract int getToneSequence();
	public abstract int getRepeatCount();

	public abstract int getPriority();
	public abstract int getLevel();
	public abstract int getPitch();
	public abstract int getRate();
	public abstract int getTempo();

	public abstract int getBufferSize();

	public abstract byte[] getData();

	public abstract int getChannels();
	public abstract int getBitRate();
	public abstract int getSampleRate();

	public abstract String getLocator();
	public abstract byte[] getBytes();

	public abstract int getFrameCount();
	public abstract long getPosition();

	public abstract int getX();
	public abstract int getY();
	public abstract int getZ();
}
