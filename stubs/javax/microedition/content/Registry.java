// Stand-in for JSR-211 Registry: handler registrations kept in memory; invoke hands an invocation to the matching server.
package javax.microedition.content;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/**
 * Registrations live only in memory for this run and actionnames and accessAllowed are ignored. A
 * reused ID is not refused here, as it is in JSR-211.
 */
public class Registry {
    private static final Hashtable SERVERS = new Hashtable();

    private Registry() {
    }

    public static Registry getRegistry(String classname) {
        return new Registry();
    }

    public static ContentHandlerServer getServer(String classname) throws ContentHandlerException {
        ContentHandlerServer server = (ContentHandlerServer) SERVERS.get(classname);
        if (server == null) {
            throw new ContentHandlerException("not registered: " + classname);
        }
        return server;
    }

    public ContentHandlerServer register(String classname, String[] types, String[] suffixes, String[] actions,
            Object[] actionnames, String ID, String[] accessAllowed) throws ContentHandlerException {
        Server server = new Server(types, suffixes, actions, ID != null ? ID : classname);
        SERVERS.put(classname, server);
        return server;
    }

    public boolean unregister(String classname) {
        return SERVERS.remove(classname) != null;
    }

    /** Queues the invocation at the handler that takes its ID, or its type or URL suffix and its action. */
    public boolean invoke(Invocation invocation) throws ContentHandlerException {
        for (Enumeration e = SERVERS.elements(); e.hasMoreElements();) {
            Server server = (Server) e.nextElement();
            if (server.accepts(invocation)) {
                server.deliver(invocation);
                // Always returns false, since the handler runs in this process and the caller
                // never has to exit first.
                return false;
            }
        }
        throw new ContentHandlerException("no handler for " + invocation.getURL());
    }

    static String typeForSuffix(String url) {
        for (Enumeration e = SERVERS.elements(); e.hasMoreElements();) {
            Server server = (Server) e.nextElement();
            if (server.types.length > 0 && has(server.suffixes, url, true)) {
                return server.types[0];
            }
        }
        return null;
    }

    private static boolean has(String[] list, String value, boolean suffix) {
        for (int i = 0; value != null && i < list.length; i++) {
            if (suffix ? value.toLowerCase().endsWith(list[i].toLowerCase()) : list[i].equals(value)) {
                return true;
            }
        }
        return false;
    }

    private static String[] orEmpty(String[] list) {
        return list != null ? list : new String[0];
    }

    private static final class Server implements ContentHandlerServer {
        final String[] types;
        final String[] suffixes;
        final String[] actions;
        final String id;
        private final Vector pending = new Vector();
        private RequestListener listener;

        Server(String[] types, String[] suffixes, String[] actions, String id) {
            this.types = orEmpty(types);
            this.suffixes = orEmpty(suffixes);
            this.actions = orEmpty(actions);
            this.id = id;
        }

        boolean accepts(Invocation inv) {
            boolean target = id.equals(inv.getID()) || has(types, inv.getType(), false) || has(suffixes, inv.getURL(), true);
            return target && (inv.getAction() == null || actions.length == 0 || has(actions, inv.getAction(), false));
        }

        void deliver(Invocation inv) {
            RequestListener l;
            synchronized (this) {
                inv.status = Invocation.ACTIVE;
                pending.addElement(inv);
                notifyAll();
                l = listener;
            }
            if (l != null) {
                l.invocationRequestNotify(this);
            }
        }

        public synchronized Invocation getRequest(boolean wait) {
            while (wait && pending.isEmpty()) {
                try {
                    wait();
                } catch (InterruptedException e) {
                    return null;
                }
            }
            if (pending.isEmpty()) {
                return null;
            }
            Invocation inv = (Invocation) pending.elementAt(0);
            pending.removeElementAt(0);
            return inv;
        }

        /**
         * Stores any status without the JSR-211 checks, which throw for a status other than OK,
         * CANCELLED or INITIATED. Nothing goes back to the invoker.
         */
        public synchronized boolean finish(Invocation invocation, int status) {
            invocation.status = status;
            return false;
        }

        public void setListener(RequestListener listener) {
            boolean waiting;
            synchronized (this) {
                this.listener = listener;
                waiting = !pending.isEmpty();
            }
            if (listener != null && waiting) {
                listener.invocationRequestNotify(this);
            }
        }
    }
}
