// Stand-in for the Series 40 local stream server connection: accepts the clients that open its name.
package com.nokia.mid.s40.io;

import java.io.IOException;

public interface LocalStreamProtocolServerConnection extends LocalProtocolServerConnection {

    LocalStreamProtocolConnection acceptAndOpen() throws IOException;
}
