package unnamed;

import java.util.Hashtable;

/**
 * The device's numbered settings (service 20). This device keeps no settings of its own, so it
 * keeps each value it is given under its number and hands it back; an unknown number answers -1.
 */
public class DeviceControl {
	private final Hashtable settings = new Hashtable();

	/**
	 * Keeps the value and answers it; persist changes nothing, as this device has no lasting store.
	 */
	public int configure(int setting, int value, boolean persist) {
		// A later value for the same number replaces the earlier one.
		settings.put(new Integer(setting), new Integer(value));
		return value;
	}

	public int query(int setting) {
		Integer value = (Integer) settings.get(new Integer(setting));
		// A number explicitly set to -1 gives the same answer as an unknown number.
		return value != null ? value.intValue() : -1;
	}
}
