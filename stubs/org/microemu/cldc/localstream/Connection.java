// MicroEmulator protocol handler for localstream:// (Connector.open looks it up by this class name): the same switch as localmsg://.
package org.microemu.cldc.localstream;

public class Connection extends org.microemu.cldc.localmsg.Connection {
}
