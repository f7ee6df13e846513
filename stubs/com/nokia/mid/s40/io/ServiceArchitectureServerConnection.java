// Stand-in for the Series 40 service architecture server: a local server that registers itself in the service registry.
package com.nokia.mid.s40.io;

import java.io.IOException;

public interface ServiceArchitectureServerConnection extends LocalProtocolServerConnection {

    void registerWithServiceRegistry(String type, String versions, String metadataEncoding, byte[] metadata)
            throws IOException;
}
