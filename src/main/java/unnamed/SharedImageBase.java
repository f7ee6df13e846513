/*
 * Creates instances of a class found by name on first use. Lookup or construction failures are
 * logged, and null is returned.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public abstract class SharedImageBase {

	private static Class implClass;
	private static boolean loaded;
	
	public static SharedImageBase create(ServerConnection conn, int width, int height) {
		if (!loaded) {
			try {
				loaded = true;
				implClass = Class.forName("unnamed.SharedImage");
				// If forName succeeds but this trial instance throws, implClass stays set and each
				// later create retries construction.
				implClass.newInstance();
			} catch (Throwable th) {
				Logger.logInfo("SharedImage error: " + th);
			}
		}
		SharedImageBase result = null;
		// Returns null when the connection has no underlying connection.
		if (implClass != null && conn.getConnection() != null) {
			try {
				result = (SharedImageBase)implClass.newInstance();
				result.init(conn, width, height);
			} catch (Throwable th) {
				Logger.logInfo("SharedImage error: " + th);
			}
		}
		return result;
	}

	public abstract String getUri();	
	
	protected abstract void init(ServerConnection conn, int width, int height);
	
	public abstract void draw(Graphics g, int x, int y, int anchor);
	
	public abstract void dispose();
	
}
