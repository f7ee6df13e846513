// Stand-in for JSR-211 Invocation: a request (URL, type, handler ID, action, args, data) and its status.
package javax.microedition.content;

/**
 * The responseRequired argument is dropped, and findType checks registered suffixes only, whereas
 * JSR-211 may open the URL to learn the type.
 */
public class Invocation {
    public static final int INIT = 1;
    public static final int ACTIVE = 2;
    public static final int OK = 5;

    private final String url;
    private final String type;
    private final String id;
    private final String action;
    private String[] args = new String[0];
    private byte[] data = new byte[0];
    int status = INIT;

    public Invocation(String url, String type, String ID, boolean responseRequired, String action) {
        this.url = url;
        this.type = type;
        this.id = ID;
        this.action = action;
    }

    public String getURL() {
        return url;
    }

    public String getID() {
        return id;
    }

    public String getAction() {
        return action;
    }

    public String[] getArgs() {
        return args;
    }

    public byte[] getData() {
        return data;
    }

    public int getStatus() {
        return status;
    }

    /** The type given, else the one registered for the URL's suffix. */
    public String findType() throws ContentHandlerException {
        if (type != null) {
            return type;
        }
        String found = Registry.typeForSuffix(url);
        if (found == null) {
            throw new ContentHandlerException("type unknown: " + url);
        }
        return found;
    }

    String getType() {
        return type;
    }
}
