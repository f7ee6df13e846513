/*
 * Loads one implementation by reflective class lookup on the first getInstance call and caches it.
 * If lookup or construction throws, initialized still becomes true, so that call and every later
 * one return null.
 */
package unnamed;

public abstract class Equalizer {

	private static boolean initialized = false;
	private static Equalizer instance = null;

	public static Equalizer getInstance() {
		if (!initialized) {
			try {
				Class clazz = Class.forName("mango.client.opt.media.EqualizerImpl");
				instance = (Equalizer)clazz.newInstance();
			} catch (Throwable th) {
			} finally {
				initialized = true;
			}
		}
		return instance;
	}

	public abstract boolean isSupported();
	
	public abstract int getBandCount();
	
	public abstract int getMinLevel();
	
	public abstract int getMaxLevel();
	
	public abstract int getCurrentLevel();
	
	public abstract String getPreset();
	
	public abstract RingList getPresetNames();
	
}
