package mango.client.opt.media;

import unnamed.Equalizer;
import unnamed.RingList;

/**
 * The device's equalizer as JSR-135 offers it: it has none, so the equalizer reports itself
 * unsupported, with no bands and no presets.
 */
public class EqualizerImpl extends Equalizer {

	/**
	 * Every other getter matches this answer with 0, null or an empty list.
	 */
	public boolean isSupported() {
		return false;
	}

	public int getBandCount() {
		return 0;
	}

	public int getMinLevel() {
		return 0;
	}

	public int getMaxLevel() {
		return 0;
	}

	public int getCurrentLevel() {
		return 0;
	}

	public String getPreset() {
		return null;
	}

	public RingList getPresetNames() {
		return new RingList();
	}
}
