/*
 * Links the app to the content handler registry for the client class. It does this by registering
 * and unregistering the handler, polling for a pending request, and running a stored callback when
 * a request arrives. ensureServer fetches the handler server once and keeps it. readInvocation
 * turns an active request into a Slots record and then closes the request with OK. Both
 * getSelection and the notification path go through readInvocation. accepts must be called before
 * notifications reach the callback, and reset stops them again.
 */
package unnamed;

import javax.microedition.content.ContentHandlerServer;
import javax.microedition.content.Invocation;
import javax.microedition.content.Registry;
import javax.microedition.content.RequestListener;

public class ContentHandlerImpl implements SuiteService, PanelHost, RequestListener {
    private ContentHandlerServer server = null;
    private QueuedTask listener;
    private ModuleManager sessionPool;

    /**
     * The suite lifecycle hooks are empty, so suite events change no state here.
     */
    public final void onCreate(Suite suite) {
    }

    public final void onStart(Suite suite) {
    }

    public final void onFinish(Suite suite) {
    }

    public final void onUpdate(Suite suite) {
    }

    public final boolean supports(String feature) {
        return "contenthandler".equals(feature);
    }

    private boolean ensureServer() {
        // The server is kept once found, but a null or failed lookup leaves it null. The next call
        // then tries again.
        if (server != null) {
            return true;
        }
        try {
            // loadClass reports a missing class as an Error, and the Throwable catch turns that
            // into false.
            server = Registry.getServer((clientClass == null ? (clientClass = loadClass("mango.client.Client")) : clientClass).getName());
            if (server == null) {
                return false;
            }
            return true;
        } catch (Throwable t) {
            Logger.logLine("ContentHandler: error: " + t.getMessage());
            return false;
        }
    }

    public final Slots getSelection() {
        if (ensureServer()) {
            return readInvocation(server);
        }
        return null;
    }

    private static Slots readInvocation(ContentHandlerServer handlerServer) {
        Slots invocationStruct = null;

        try {
            Logger.logInfo("trying to get invocation");
            // The false argument makes this call return at once with null when no request is
            // pending, instead of waiting for one.
            Invocation invocation = handlerServer.getRequest(false);
            if (invocation == null) {
                Logger.logInfo("invocation is null");
                return null;
            } else {
                Logger.logInfo("invocation status is " + invocation.getStatus());
                // A request that is not ACTIVE is left as it is and is not finished here.
                if (invocation.getStatus() != Invocation.ACTIVE) {
                    Logger.logLine("ContentHandler invocation status not ACTIVE: " + invocation.getStatus());
                    return null;
                }

                // Object slots 0 to 5 get the request's ID, type, action, URL, data and args, and
                // int slot 0 gets its status.
                invocationStruct = new Slots(0x01, 0, 0, 0x06);
                invocationStruct.objects[0] = invocation.getID();
                invocationStruct.objects[1] = invocation.findType();
                invocationStruct.objects[2] = invocation.getAction();
                invocationStruct.objects[3] = invocation.getURL();
                invocationStruct.objects[4] = invocation.getData();
                invocationStruct.objects[5] = invocation.getArgs();
                invocationStruct.ints[0] = invocation.getStatus();
                Logger.logInfo("trying to tell server Invocation.OK");
                // If a getter above throws, finish is skipped. The catch then logs the error and
                // the partly filled record is still returned.
                handlerServer.finish(invocation, Invocation.OK);
            }
        } catch (Throwable t) {
            Logger.logLine("ContentHandler: error: " + t.getMessage());
        }
        Logger.logInfo("returning struct now " + invocationStruct);
        return invocationStruct;
    }

    /**
     * Loaded on first use and shared by all instances.
     */
    private static Class clientClass;

    /**
     * Registers the client class for the given types, suffixes and actions; a null list gives a
     * null array.
     */
    public final boolean validate(RingList types, RingList suffixes, RingList actions) {

        try {
            // Only Exception is caught, so an Error from loadClass reaches the caller.
            String name = (clientClass == null ? (clientClass = loadClass("mango.client.Client")) : clientClass).getName();
            Logger.logInfo("Registry.getRegistry(" + name + ").register");
            // The three remaining register arguments are passed as null.
            Registry.getRegistry(name).register(name, toStringArray(types), toStringArray(suffixes), toStringArray(actions), null, null, null);
        } catch (Exception e) {
            Logger.logLine("Registry.getRegistry(..).register got " + e.toString());
            return false;
        }
        Logger.logInfo("Registry.getRegistry(..).register succesfull");
        return true;
    }

    /**
     * Returns whether unregistering the client class succeeded, and false when it throws.
     */
    public final boolean isActive() {
        boolean unregistered = false;

        try {
            String name = (clientClass == null ? (clientClass = loadClass("mango.client.Client")) : clientClass).getName();
            Logger.logInfo("Registry.getRegistry(" + name + ").unregister");
            unregistered = Registry.getRegistry(name).unregister(name);
        } catch (Exception e) {
            Logger.logLine("Registry.getRegistry(..).unregister got " + e.toString());
            unregistered = false;
        }
        Logger.logInfo("Registry.getRegistry(...).unregister status: " + unregistered);
        return unregistered;
    }

    public final boolean accepts(QueuedTask callback) {
        // The callback is stored even when no server is available, and the method then returns
        // false.
        this.listener = callback;

        if (ensureServer()) {
            // Registering this object makes the server call invocationRequestNotify.
            server.setListener(this);
            return true;
        }
        return false;
    }

    public final void reset() {
        if (ensureServer()) {
            Logger.logInfo("Setting ContentHandler listener to null");
            server.setListener(null);
        }
    }

    public void invocationRequestNotify(ContentHandlerServer server) {
        Logger.logInfo("got notified by ContentHandlerServer");
        // The module manager is looked up on the first notification only.
        if (sessionPool == null) {
            sessionPool = Suite.instance.getModuleManager();
        }
        // When the callback can't run, the request is left unread.
        if (StackInterpreter.canRun(this.listener)) {
            StackInterpreter interpreter = this.sessionPool.obtainInterpreter();
            try {
                // Object slot 1 may hold null if there was no active request.
                interpreter.setObject(1, readInvocation(server));
                interpreter.execute(this.listener);
            } catch (Exception e) {
                Logger.logError("ContentHandlerImpl.invocationRequestNotify: ", e);
            } finally {
                // The interpreter goes back to the pool even when execute throws.
                this.sessionPool.releaseInterpreter(interpreter);
            }
        }
    }

    private static String[] toStringArray(RingList list) {
        if (list == null) {
            return null;
        }
        // Each element is cast to String, so a non-String element throws ClassCastException.
        String[] array = new String[list.size];
        for (int i = 0; i < list.size; i = i + 1) {
            array[i] = (String) list.get(i);
        }
        return array;
    }

    private static Class loadClass(String className) {
        try {
            return Class.forName(className);
        } catch (ClassNotFoundException e) {
            // The checked exception becomes an Error, so callers need no throws clause.
            throw new NoClassDefFoundError(e.getMessage());
        }
    }
}
