/*
 * Serves module files as classpath resources found under a fixed base path.
 */
package unnamed;

import java.io.InputStream;

public final class ResourceSource extends DataSource {

    private String basePath = null;

    /**
     * Constructor
     */
    public ResourceSource(final String basePath) {
        this.basePath = basePath;
    }

    public final int getType() {
        return DataSource.RESOURCE;
    }

    public final String getLocation() {
        return this.basePath;
    }

    /**
     * The path is appended directly to basePath, so basePath must end with a separator, e.g.
     * "/mod/" plus "a.txt". A missing resource returns null.
     */
    public final DataReader openStream(final String path) {
        final String resourcePath = this.basePath + path;
        final InputStream stream = getClass().getResourceAsStream(resourcePath);
        if (stream != null) {
            return DataReader.wrap(stream);
        }
        return null;
    }

    /**
     * There is nothing to release, so close does nothing and reopen returns this same source.
     */
    public final void close() {
    }

    public final boolean isClosed() {
        return false;
    }

    public final DataSource reopen() {
        return this;
    }

}
