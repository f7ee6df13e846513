package unnamed;

import java.io.InputStream;
import java.io.OutputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.StreamConnection;

/**
 * Byte streams over the connection framework (service 19): open opens the named connection
 * and gives a stream over it; read answers -1 and write does nothing once the connection fails.
 */
public class ConnectionStream implements ByteStream {
	private StreamConnection connection;
	private InputStream in;
	private OutputStream out;

	/**
	 * Acts as a factory: the instance it is called on stays unopened and a new one is returned.
	 * The answer is null when the connection cannot be opened.
	 */
	public ByteStream open(String name) {
		try {
			ConnectionStream s = new ConnectionStream();
			s.connection = (StreamConnection) Connector.open(name, Connector.READ_WRITE);
			return s;
		} catch (Exception e) {
			Logger.logError("ByteStream open " + name, e);
			return null;
		}
	}

	public int read(byte[] buffer, int offset, int length) {
		try {
			// Streams open on first use, so a connection that is only read never opens an output
			// stream.
			if (in == null) {
				in = connection.openInputStream();
			}
			return in.read(buffer, offset, length);
		} catch (Exception e) {
			Logger.logError("ByteStream read", e);
			return -1;
		}
	}

	public void write(byte[] buffer, int offset, int length) {
		try {
			if (out == null) {
				out = connection.openOutputStream();
			}
			out.write(buffer, offset, length);
			// Flushed on each write, so the bytes are handed on before the call returns.
			out.flush();
		} catch (Exception e) {
			Logger.logError("ByteStream write", e);
		}
	}
}
