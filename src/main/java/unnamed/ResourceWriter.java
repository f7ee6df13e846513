/*
 * Write side of a data source; Value objects are stored in their byte form.
 */
package unnamed;

public abstract class ResourceWriter extends DataSource {

    public abstract void store(String path, byte[] data);

    public final void store(String path, Value value) {
        this.store(path, value.toBytes());
    }
}
