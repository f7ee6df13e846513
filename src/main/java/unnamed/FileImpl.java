package unnamed;

import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Enumeration;

import javax.microedition.io.file.FileConnection;

public final class FileImpl implements Session 
{

	private FileConnection connection;

	FileImpl(FileConnection conn) {
    if (conn == null) {
      throw new NullPointerException("null fileconn");
    }
	  connection = conn;
	}

  public final void flush() throws IOException {
    // Each method passes straight to the FileConnection call shown, whatever its name says; this
    // one closes the connection.
    connection.close();
  }

  public final void close3() throws IOException {
    // Creates the file at the connection's URL.
    connection.create();
  }

  public final void delete() throws IOException {
    connection.delete();
  }

	public final void setName(String newName) throws IOException {
    connection.rename(newName);
  }

  public final boolean isReadOnly() {
    // Reports whether the target exists.
    return connection.exists();
  }

  public final long getSize() throws IOException {
    return connection.fileSize();
  }

  public final void setSize(long size) throws IOException {
    connection.truncate(size);
  }

	public final boolean isEmpty() {
    // Reports the hidden attribute.
    return connection.isHidden();
  }

	public final void setReadOnly(boolean readOnlyFlag) throws IOException {
    connection.setHidden(readOnlyFlag);
  }

	public final String getName() {
		return connection.getName();
	}

	public final String getPath() {
		return connection.getURL();
	}

	public final boolean isHidden() {
    // Reports whether the target is a directory.
    return connection.isDirectory();
  }

  public final boolean isOpen() {
    return connection.isOpen();
  }

	public final RingList getRoot() {
	  return getEntry(null, false);
	}

  public final RingList getEntry(String filter, boolean includeHidden) {
    try {
      RingList res = new RingList();
      // With no filter, the plain list call is used and includeHidden is ignored.
      Enumeration fileNames = (filter != null) ? connection.list(filter, includeHidden) : connection.list();
      while (fileNames.hasMoreElements()) {
        res.add(fileNames.nextElement());
      }
      return res;
    } catch (Exception ex) {
      Logger.logError("FileImpl.list()", ex);
    }
    // Listing errors are logged and the caller gets null, not an empty list.
    return null;
  }

  public final void reset() throws IOException {
    // Creates a directory at the connection's URL.
    connection.mkdir();
  }

	public final DataReader getSink() throws IOException {
	  return DataReader.wrap(connection.openInputStream());
	}

	public final DataOutputStream openOutput() throws IOException {
		return connection.openDataOutputStream();
	}

	public final DataOutputStream openOutputAt(long offset) throws IOException {
		return new DataOutputStream(connection.openOutputStream(offset));
	}

}
