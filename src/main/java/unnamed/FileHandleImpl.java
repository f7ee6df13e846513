/*
 * Adapts a device File to the Session interface, delegating most calls to the File and the rest
 * (create, mkdir) to the FileSystem fetched at construction. Directory names and paths get a
 * trailing slash, and list wraps each child in a new FileHandleImpl to reuse that naming and the
 * hidden-attribute test. The stream methods open fresh file streams by path, which the caller must
 * close.
 */
package unnamed;

import com.nokia.mid.impl.jms.file.File;
import com.nokia.mid.impl.jms.file.FileInputStream;
import com.nokia.mid.impl.jms.file.FileOutputStream;
import com.nokia.mid.impl.jms.file.FileSystem;

import java.io.DataOutputStream;
import java.io.IOException;

/**
 This is a wrapper for FileSystem class, providing a Session interface over the device file system, allowing the
 application to read, write and list files in a directory
 */
public final class FileHandleImpl implements Session {
    private FileSystem fileSystem;
    private File file;

    /**
     * Rejects null so every method can use file without a check; since nothing else assigns file,
     * isOpen is true for every instance.
     */
    FileHandleImpl(final File file) {
        if (file == null) {
            throw new NullPointerException("null file");
        }
        fileSystem = FileSystem.getFileSystem();
        this.file = file;
    }

    /**
     * Holds no open resource of its own, so there is nothing to release here.
     */
    public final void close() {
    }

    public final void create() {
        fileSystem.createFile(file.getPath(), null, 0, 0);
    }

    public final void delete() {
        file.delete();
    }

    public final void rename(final String name) {
        file.rename(name);
    }

    public final boolean exists() {
        return file.exists();
    }

    public final long fileSize() {
        return file.getSize();
    }

    public final String getName() {
        String name = file.getName();
        // Adds "/" only when it is missing, so a directory "docs" becomes "docs/" and "docs/"
        // stays as is.
        if (file.isDirectory() && !name.endsWith("/")) {
            name += "/";
        }

        return name;
    }

    public final String getPath() {
        // The raw path is first turned into a file URL by MiscUtils, then gets the same
        // trailing-slash rule as getName.
        String path = MiscUtils.toFileUrl(file.getPath());
        if (file.isDirectory() && !path.endsWith("/")) {
            path += "/";
        }

        return path;
    }

    public final boolean isDirectory() {
        return file.isDirectory();
    }

    public final boolean isHidden() {
        // Tests attribute bit 2, the same bit setHidden sets and clears.
        return (file.getAttributes() & 2) != 0;
    }

    /**
     * Read-modify-write that changes only bit 2 and keeps the others: attributes 5 become 7 when
     * hiding, and 7 become 5 when unhiding.
     */
    public final void setHidden(final boolean hidden) throws IOException {
        int attrs = file.getAttributes();
        if (hidden) {
            attrs |= 2;
        } else {
            attrs &= ~2;
        }

        file.setAttributes(attrs);
    }

    public final boolean isOpen() {
        return file != null;
    }

    public final RingList list() {
        // Lists every name with filter "*" and leaves hidden entries out.
        return list("*", false);
    }

    public final RingList list(final String filter, final boolean includeHidden) {
        File[] files = file.listContents(false, filter);
        // A null result from listContents is treated as an empty directory.
        int count = (files != null) ? files.length : 0;

        RingList result = new RingList(count);
        for (int i = 0; i < count; i++) {
            FileHandleImpl entry = new FileHandleImpl(files[i]);
            // With includeHidden false, entries with attribute bit 2 are skipped; names of directories
            // carry a trailing "/".
            if (includeHidden || !entry.isHidden()) {
                result.add(entry.getName());
            }
        }

        return result;
    }

    public final void mkdir() {
        fileSystem.mkdir(file.getPath());
    }

    public final DataReader openInputStream() {
        return DataReader.wrap(new FileInputStream(file.getPath()));
    }

    public final DataOutputStream openOutputStream() throws IOException {
        return openOutputStream(0L);
    }

    public final DataOutputStream openOutputStream(final long offset) throws IOException {
        FileOutputStream fileOut = new FileOutputStream(file.getPath(), false, false);
        // The offset is narrowed to int before seeking; writing starts at that position.
        fileOut.seek((int) offset);
        return new DataOutputStream(fileOut);
    }

    public final void truncate(final long newSize) throws IOException {
        // Only shrinks: a newSize at or above the current size leaves the file unchanged, and the
        // stream is closed in finally even if truncate throws.
        if (file.getSize() > newSize) {
            FileOutputStream fileOut = null;
            try {
                fileOut = new FileOutputStream(file.getPath(), false, false);
                fileOut.truncate((int) newSize);
            } finally {
                if (fileOut != null) {
                    fileOut.close();
                }
            }
        }
    }
}
