// Stand-in for the phone's local protocol switch: joins localmsg:// and localstream:// clients to the server of that name in this JVM.
package com.nokia.mid.s40.io;

import java.io.IOException;
import java.util.Hashtable;

import javax.microedition.io.Connection;
import javax.microedition.io.ConnectionNotFoundException;

public final class LocalConnector {
    private static final Hashtable servers = new Hashtable();
    private static int lastId;

    private LocalConnector() {
    }

    /**
     * Opens "localmsg://:name" or "localstream://:name" as a server, or "localmsg://name" as a
     * client of that server; parameters after ';' are dropped.
     */
    public static Connection open(String url) throws IOException {
        int colon = url.indexOf(':');
        String scheme = url.substring(0, colon);
        boolean stream = "localstream".equals(scheme);
        String name = url.substring(colon + 1);
        if (name.startsWith("//")) {
            name = name.substring(2);
        }
        if (name.indexOf(';') >= 0) {
            name = name.substring(0, name.indexOf(';'));
        }
        boolean server = name.startsWith(":");
        if (server) {
            name = name.substring(1);
        }
        String key = scheme + "://" + name;
        synchronized (servers) {
            LocalServer s = (LocalServer) servers.get(key);
            if (server) {
                if (s != null) {
                    throw new IOException("local server already open: " + key);
                }
                s = stream ? (LocalServer) new StreamServer(key) : new MessageServer(key);
                servers.put(key, s);
                return s;
            }
            if (s == null) {
                throw new ConnectionNotFoundException("no local server: " + key);
            }
            String localName = name + "#" + (++lastId);
            return s.connect(localName);
        }
    }

    static void remove(String key, LocalServer server) {
        synchronized (servers) {
            if (servers.get(key) == server) {
                servers.remove(key);
            }
        }
    }
}
