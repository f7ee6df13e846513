package mango.client.opt.location;

import unnamed.ImageSource;
import unnamed.Slots;

/**
 * The device's location source. This device has no positioning hardware, so it never has a fix:
 * each answer is null, the form of "no location" that its callers hand on to the script.
 */
public class LocationProviderImpl implements ImageSource {

	/**
	 * Every getter answers null, because there is never a fix to report.
	 */
	public Slots getFirst() {
		return null;
	}

	public Slots getSecond() {
		return null;
	}

	public Object getKey() {
		return null;
	}
}
