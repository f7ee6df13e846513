// Stand-in for the Series 40 local stream connection: a byte stream between two endpoints in this JVM.
package com.nokia.mid.s40.io;

import java.io.IOException;

import javax.microedition.io.StreamConnection;

public interface LocalStreamProtocolConnection extends LocalProtocolConnection, StreamConnection {

    String getLocalName() throws IOException;
}
