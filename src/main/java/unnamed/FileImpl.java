/*
 * Exposes a file or directory as a Session by passing each operation to one FileConnection given
 * at construction. Most methods return the connection's result or exception unchanged. list
 * gathers the connection's name enumeration into a RingList, and the stream methods wrap the
 * connection's streams in DataReader or DataOutputStream.
 */
package unnamed;

import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Enumeration;

import javax.microedition.io.file.FileConnection;

public final class FileImpl implements Session 
{

	private FileConnection connection;

	/**
	 * Rejecting null here lets every later method use the connection without a null check.
	 */
	FileImpl(FileConnection conn) {
    if (conn == null) {
      throw new NullPointerException("null fileconn");
    }
	  connection = conn;
	}

  public final void close() throws IOException {
    connection.close();
  }

  public final void create() throws IOException {
    connection.create();
  }

  public final void delete() throws IOException {
    connection.delete();
  }

	public final void rename(String newName) throws IOException {
    connection.rename(newName);
  }

  public final boolean exists() {
    return connection.exists();
  }

  public final long fileSize() throws IOException {
    return connection.fileSize();
  }

  public final void truncate(long size) throws IOException {
    connection.truncate(size);
  }

	public final boolean isHidden() {
    return connection.isHidden();
  }

	public final void setHidden(boolean hidden) throws IOException {
    connection.setHidden(hidden);
  }

	public final String getName() {
		return connection.getName();
	}

	/**
	 * Returns the connection's URL, not a bare file-system path.
	 */
	public final String getPath() {
		return connection.getURL();
	}

	public final boolean isDirectory() {
    return connection.isDirectory();
  }

  public final boolean isOpen() {
    return connection.isOpen();
  }

	public final RingList list() {
	  return list(null, false);
	}

  /**
   * Without a filter the unfiltered list() is used and includeHidden has no effect. Any exception
   * is logged and null is returned instead of thrown, so callers must check for null; an empty
   * directory gives an empty list.
   */
  public final RingList list(String filter, boolean includeHidden) {
    try {
      RingList res = new RingList();
      Enumeration fileNames = (filter != null) ? connection.list(filter, includeHidden) : connection.list();
      while (fileNames.hasMoreElements()) {
        res.add(fileNames.nextElement());
      }
      return res;
    } catch (Exception ex) {
      Logger.logError("FileImpl.list()", ex);
    }
    return null;
  }

  public final void mkdir() throws IOException {
    connection.mkdir();
  }

	public final DataReader openInputStream() throws IOException {
	  return DataReader.wrap(connection.openInputStream());
	}

	public final DataOutputStream openOutputStream() throws IOException {
		return connection.openDataOutputStream();
	}

	/**
	 * Wraps the raw stream opened at the byte offset, while the no-argument overload takes the
	 * connection's own data stream.
	 */
	public final DataOutputStream openOutputStream(long offset) throws IOException {
		return new DataOutputStream(connection.openOutputStream(offset));
	}

}
