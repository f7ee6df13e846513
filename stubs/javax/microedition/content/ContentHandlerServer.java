// Stand-in for JSR-211 ContentHandlerServer: a registered handler's queue of invocations and its listener.
package javax.microedition.content;

public interface ContentHandlerServer {
    Invocation getRequest(boolean wait);

    boolean finish(Invocation invocation, int status);

    void setListener(RequestListener listener);
}
