package mango.client.opt.media;

import unnamed.AudioControl;
import unnamed.MiscUtils;
import unnamed.RingList;

/**
 * The device's audio format as JSR-135 reports it in the "audio.encodings" property (entries
 * such as "encoding=pcm&rate=8000&bits=16&channels=1", separated by spaces): the first entry's
 * rate, bits and channels, and every rate listed. Without the property the device reports no
 * format: 0 and empty lists.
 */
public class AudioControlImpl extends AudioControl {
	private final RingList entries;

	public AudioControlImpl() {
		String encodings = System.getProperty("audio.encodings");
		// A missing property leaves encodings null, and that is passed to splitString untrimmed.
		entries = MiscUtils.splitString(encodings != null ? encodings.trim() : null, " ");
	}

	/** The number after "key=" in one entry, 0 when the entry does not give it. */
	private static int value(String entry, String key) {
		RingList params = MiscUtils.splitString(entry, "&");
		for (int i = 0; i < params.size; i++) {
			String param = (String) params.get(i);
			// Matching includes the '=', so the key "rate" does not match a parameter such as
			// "rates=8000".
			if (param.startsWith(key + "=")) {
				try {
					return Integer.parseInt(param.substring(key.length() + 1));
				} catch (NumberFormatException e) {
					// A malformed number counts as absent and gives the same 0 as a missing key.
					return 0;
				}
			}
		}
		return 0;
	}

	private int first(String key) {
		// Only the first entry describes the format in use. With no entries the answer is 0.
		return entries.size > 0 ? value((String) entries.get(0), key) : 0;
	}

	public int getSampleRate() {
		return first("rate");
	}

	public int[] getSupportedRates() {
		int[] rates = new int[entries.size];
		int n = 0;
		for (int i = 0; i < entries.size; i++) {
			int rate = value((String) entries.get(i), "rate");
			// A rate of 0 means the entry gave none, so it is skipped like a duplicate.
			boolean seen = rate == 0;
			for (int j = 0; j < n && !seen; j++) {
				seen = rates[j] == rate;
			}
			if (!seen) {
				rates[n++] = rate;
			}
		}
		// Trims the array to the distinct rates found. For example, entries with rates 8000, 16000
		// and 8000 give {8000, 16000}.
		int[] result = new int[n];
		System.arraycopy(rates, 0, result, 0, n);
		return result;
	}

	/** JSR-135 names encodings and gives them no numbers, so no format codes are known. */
	public int[] getSupportedFormats() {
		return new int[0];
	}

	public int getChannelCount() {
		return first("channels");
	}

	public int getBitDepth() {
		return first("bits");
	}
}
