// Stand-in for JSR-211 ContentHandlerException: a content handler registry failure.
package javax.microedition.content;

import java.io.IOException;

public class ContentHandlerException extends IOException {
    public ContentHandlerException(String reason) {
        super(reason);
    }
}
