/*
 * Abstract media player whose concrete implementation is found by class name at run time and
 * created by reflection. The lookup happens at most once; if it fails, no class is kept and every
 * factory method returns null. Each create method builds a fresh instance and passes its source
 * through one of the two init methods, logging and returning null if that throws. The abstract
 * methods are the playback, volume and display operations an implementation supplies.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.InputStream;

public abstract class MediaPlayer {
	private static Class implClass;
	private static boolean initialized;

	private static Class loadImpl() {
		// The probe instance checks that the class can really be constructed. Any Throwable,
		// including a missing class, leaves implClass null, and initialized stops further
		// attempts.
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
	 * Wraps the bytes in an in-memory stream and defers to the stream overload.
	 */
	public static MediaPlayer create (byte[] data, String mimeType) {
		return create (new ByteArrayInputStream (data), mimeType);
	}

	public static MediaPlayer create (InputStream stream, String mimeType) {
		MediaPlayer player;
		try {
			player = createImpl();
			if (player != null) {
				player.init (stream, mimeType);
			}
		} catch (Exception exc) {
			Logger.logError ("createPlayer", exc);
			player = null;
		}
		return player;
	}

	/**
	 * Returns null when no implementation loaded or init failed.
	 */
	public static MediaPlayer create (String locator) {
		MediaPlayer player;
		try {
			player = createImpl();
			if (player != null) {
				player.init (locator);
			}
		} catch (Exception exc) {
			Logger.logError ("createPlayer", exc);
			player = null;
		}
		return player;
	}

	/** Hands the new player its data and content type. */
	protected abstract void init (InputStream stream, String mimeType) throws Exception;

	/** Hands the new player its locator. */
	protected abstract void init (String locator) throws Exception;

	public abstract boolean isVideo();
	public abstract int getState();
	public abstract long getMediaTime();
	public abstract long setMediaTime(long time);
	public abstract long getDuration();
	public abstract int getLoopCount();
	public abstract boolean isMuted();
	public abstract int getVideoWidth();
	public abstract String getContentType();
	public abstract String[] getSupportedTypes();
	public abstract int getVolume();
	public abstract int setVolume(int level);
	public abstract int getVideoHeight();

	public abstract int start();
	public abstract int stop();
	public abstract int pause();
	public abstract int resume();
	public abstract int reset();

	public abstract int realize();

	public abstract int prefetch();
	public abstract int deallocate();
	public abstract int getBufferLevel();

	public abstract String getTitle();
	public abstract java.util.Hashtable getMetadata();
	public abstract byte[] getPoster();

	public abstract int getDisplayWidth();
	public abstract long getPosition();

	public abstract int getDisplayX();
	public abstract int getDisplayY();
	public abstract int getDisplayHeight();
}
