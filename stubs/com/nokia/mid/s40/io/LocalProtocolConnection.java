// Stand-in for the Series 40 local protocol connection: the common type of local message and stream connections.
package com.nokia.mid.s40.io;

import javax.microedition.io.Connection;

public interface LocalProtocolConnection extends Connection {
}
