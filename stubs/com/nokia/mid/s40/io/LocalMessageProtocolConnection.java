// Stand-in for the Series 40 local message connection: whole messages passed between two endpoints in this JVM.
package com.nokia.mid.s40.io;

import java.io.IOException;

public interface LocalMessageProtocolConnection extends LocalProtocolConnection {

    LocalMessageProtocolMessage newMessage(byte[] data);

    void send(byte[] data, int offset, int length) throws IOException;

    /** Blocks until a message arrives; throws "connection closed" once the link is closed and drained. */
    void receive(LocalMessageProtocolMessage message) throws IOException;
}
