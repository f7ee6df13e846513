/*
 * Provides named byte streams from either bundled resources or a record store, with the backing
 * kind chosen by an int type in create. Subclasses supply the streams and the close and reopen
 * lifecycle. readBytes and readJson are built on openStream.
 */
package unnamed;

import java.io.IOException;

public abstract class DataSource {
    public static final int RESOURCE = 1;
    public static final int RECORDSTORE = 2;

    /**
     * RESOURCE builds a ResourceSource and RECORDSTORE opens an RmsStore. Any other type value
     * throws IllegalArgumentException.
     */
    public static DataSource create(int type, String location) {
        switch (type) {
            case RESOURCE:
                return new ResourceSource(location);
            case RECORDSTORE:
                return RmsStore.open(location);
        }
        throw new IllegalArgumentException("Unknown DataSource type " + type);
    }

    public abstract int getType();

    public abstract String getLocation();

    public abstract DataReader openStream(String path);

    public abstract void close();

    public abstract boolean isClosed();

    public abstract DataSource reopen();

    public final byte[] readBytes(String path) {
        return MiscUtils.readAll(openStream(path), true);
    }

    /**
     * Returns null when parsing throws IOException, after logging it. The finally block closes the
     * stream whether or not parsing succeeds.
     */
    public Value readJson(String path) {
        Value v = null;
        DataReader is = null;
		try {
            is = openStream(path);
            v = Value.readFrom(is);
        } catch (IOException e) {
            Logger.logError("DataSource.getValue", e);
        } finally {
            MiscUtils.closeQuietly(is);
        }
        return v;
    }

}
