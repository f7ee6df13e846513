/*
 * forConnection tries once per run to load the unnamed.SharedMemory implementation by reflection.
 * On later calls it builds a new instance and runs init with the connection. It returns null when
 * the class could not be loaded.
 */
package unnamed;

public abstract class SharedMemoryBase {

	private static Class implClass;
	private static boolean loaded;

	public static SharedMemoryBase forConnection(ServerConnection conn) {
		if (!loaded) {
			try {
				// loaded is set before the attempt, so a failed load is not tried again on later
				// calls.
				loaded = true;
				implClass = Class.forName("unnamed.SharedMemory");
				implClass.newInstance();
			} catch (Throwable th) {
				implClass = null;
				Logger.logInfo("SharedMemory error: " + th);
			}
		}
		SharedMemoryBase result = null;
		if (implClass != null) {
			try {
				result = (SharedMemoryBase) implClass.newInstance();
				result.init(conn);
			} catch (Throwable th) {
				Logger.logInfo("SharedMemory error: " + th);
			}
		}
		return result;
	}

	protected abstract void init(ServerConnection conn);

	public abstract String getUri();

	public abstract int size();

	public abstract boolean open(String uri, int mode);

	public abstract boolean create(int size);

	public abstract boolean attach(ServerConnection conn, int mode);

	public abstract void close();

	public abstract byte[] read(int length, int offset);

	public abstract boolean write(byte[] data, int length, int offset);
}
