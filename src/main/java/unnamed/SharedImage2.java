package unnamed;

import javax.microedition.lcdui.Graphics;

public abstract class SharedImage2 {

	private static Class implClass;
	private static boolean loaded;
	
	public static SharedImage2 create(ServerConnection conn, int timeout, int flags) {
		if (!loaded) {
			try {
				loaded = true;
				// The loaded flag is set first, so a failed lookup is never retried and create
				// returns null from then on.
				implClass = Class.forName("unnamed.SharedImage");
				implClass.newInstance();
			} catch (Throwable th) {
				Logger.logInfo("SharedImage error: " + th);
			}
		}
		SharedImage2 result = null;
		// No instance is built when the connection cannot be opened.
		if (implClass != null && conn.openConnection() != null) {
			try {
				result = (SharedImage2)implClass.newInstance();
				result.init(conn, timeout, flags);
			} catch (Throwable th) {
				Logger.logInfo("SharedImage error: " + th);
			}
		}
		return result;
	}

	public abstract String getImageType();	
	
	protected abstract void init(ServerConnection conn, int timeout, int flags);
	
	public abstract void draw(Graphics g, int x, int y, int anchor);
	
	public abstract void dispose();
	
}
