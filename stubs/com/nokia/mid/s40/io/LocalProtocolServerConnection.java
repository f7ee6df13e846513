// Stand-in for the Series 40 local protocol server connection: the common type of local message and stream servers.
package com.nokia.mid.s40.io;

import javax.microedition.io.Connection;

public interface LocalProtocolServerConnection extends Connection {
}
