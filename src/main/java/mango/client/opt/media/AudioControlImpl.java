package mango.client.opt.media;

import unnamed.AudioControl;

/**
 * The device's audio format as JSR-135 reports it in the "audio.encodings" property (entries
 * such as "encoding=pcm&rate=8000&bits=16&channels=1", separated by spaces): the first entry's
 * rate, bits and channels, and every rate listed. Without the property the device reports no
 * format: 0 and empty lists.
 */
public class AudioControlImpl extends AudioControl {
	private final String[] entries;

	public AudioControlImpl() {
		String encodings = System.getProperty("audio.encodings");
		entries = split(encodings != null ? encodings.trim() : "", ' ');
	}

	private static String[] split(String s, char sep) {
		if (s.length() == 0) {
			return new String[0];
		}
		int n = 1;
		for (int i = s.indexOf(sep); i >= 0; i = s.indexOf(sep, i + 1)) {
			n++;
		}
		String[] parts = new String[n];
		int start = 0;
		for (int i = 0; i < n; i++) {
			int end = s.indexOf(sep, start);
			if (end < 0) {
				end = s.length();
			}
			parts[i] = s.substring(start, end);
			start = end + 1;
		}
		return parts;
	}

	/** The number after "key=" in one entry, 0 when the entry does not give it. */
	private static int value(String entry, String key) {
		String[] params = split(entry, '&');
		for (int i = 0; i < params.length; i++) {
			if (params[i].startsWith(key + "=")) {
				try {
					return Integer.parseInt(params[i].substring(key.length() + 1));
				} catch (NumberFormatException e) {
					return 0;
				}
			}
		}
		return 0;
	}

	private int first(String key) {
		return entries.length > 0 ? value(entries[0], key) : 0;
	}

	public int getSampleRate() {
		return first("rate");
	}

	public int[] getSupportedRates() {
		int[] rates = new int[entries.length];
		int n = 0;
		for (int i = 0; i < entries.length; i++) {
			int rate = value(entries[i], "rate");
			boolean seen = rate == 0;
			for (int j = 0; j < n && !seen; j++) {
				seen = rates[j] == rate;
			}
			if (!seen) {
				rates[n++] = rate;
			}
		}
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
