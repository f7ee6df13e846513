// Stand-in part: one end of an in-process local stream link, reading one pipe and writing the other.
package com.nokia.mid.s40.io;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

final class StreamEndpoint implements LocalStreamProtocolConnection {
    private final String localName;
    private final Pipe in;
    private final Pipe out;

    StreamEndpoint(String localName, Pipe in, Pipe out) {
        this.localName = localName;
        this.in = in;
        this.out = out;
    }

    public String getLocalName() {
        return localName;
    }

    public InputStream openInputStream() {
        return new InputStream() {
            public int read() throws IOException {
                byte[] one = new byte[1];
                return in.read(one, 0, 1) < 0 ? -1 : one[0] & 0xFF;
            }

            public int read(byte[] b, int off, int len) throws IOException {
                return len == 0 ? 0 : in.read(b, off, len);
            }

            public int available() {
                return in.available();
            }
        };
    }

    public DataInputStream openDataInputStream() {
        return new DataInputStream(openInputStream());
    }

    public OutputStream openOutputStream() {
        return new OutputStream() {
            public void write(int b) throws IOException {
                out.write(new byte[] { (byte) b }, 0, 1);
            }

            public void write(byte[] b, int off, int len) throws IOException {
                out.write(b, off, len);
            }
        };
    }

    public DataOutputStream openDataOutputStream() {
        return new DataOutputStream(openOutputStream());
    }

    public void close() {
        in.close();
        out.close();
    }
}
