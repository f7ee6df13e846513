// MicroEmulator protocol handler for localmsg:// (Connector.open looks it up by this class name): opens the in-process local protocol connections of the running MIDlet.
package org.microemu.cldc.localmsg;

import java.io.IOException;

import javax.microedition.midlet.MIDlet;

import org.microemu.MIDletBridge;
import org.microemu.microedition.io.ConnectionImplementation;

public class Connection implements ConnectionImplementation {

    /**
     * The emulator finds this class on its own class path, while the MIDlet's loader keeps its
     * own copy of the local protocol classes: the connection is made by the MIDlet's copy, so the
     * MIDlet can cast it to its types.
     */
    public javax.microedition.io.Connection openConnection(String name, int mode, boolean timeouts) throws IOException {
        MIDlet midlet = MIDletBridge.getCurrentMIDlet();
        ClassLoader loader = midlet != null ? midlet.getClass().getClassLoader() : Connection.class.getClassLoader();
        try {
            return (javax.microedition.io.Connection) Class.forName("com.nokia.mid.s40.io.LocalConnector", true, loader)
                    .getMethod("open", new Class[] { String.class }).invoke(null, new Object[] { name });
        } catch (java.lang.reflect.InvocationTargetException e) {
            Throwable cause = e.getTargetException();
            throw cause instanceof IOException ? (IOException) cause : new IOException(cause.toString());
        } catch (Exception e) {
            throw new IOException("local protocol unavailable: " + e);
        }
    }
}
