// Stand-in for the Series 40 local message server connection: accepts the clients that open its name.
package com.nokia.mid.s40.io;

import java.io.IOException;

public interface LocalMessageProtocolServerConnection extends LocalProtocolServerConnection {

    LocalMessageProtocolConnection acceptAndOpen() throws IOException;
}
