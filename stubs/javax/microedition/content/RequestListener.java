// Stand-in for JSR-211 RequestListener: told when an invocation waits at a content handler server.
package javax.microedition.content;

public interface RequestListener {
    void invocationRequestNotify(ContentHandlerServer handler);
}
