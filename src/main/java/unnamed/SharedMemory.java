/*
 * Wraps a shared local-protocol memory region behind SharedMemoryBase. There are two roles. Once
 * init has stored a client connection, the object is a client: it may open an existing region by
 * URI but may not create or attach. Without that connection it is the creator: it makes a region
 * with create and then attaches a peer. Every operation logs failures and returns false, null or 0
 * instead of throwing. Calls made while no region is held do nothing.
 */
package unnamed;

import com.nokia.mid.s40.io.LocalMessageProtocolConnection;
import com.nokia.mid.s40.io.SharedLocalProtocolMemory;

public class SharedMemory extends SharedMemoryBase {
    private SharedLocalProtocolMemory memory;
    private LocalMessageProtocolConnection connection;

    public SharedMemory() {
        super();
        try {
            // Construction fails with RuntimeException when the shared memory class can't be
            // loaded.
            Class.forName("com.nokia.mid.s40.io.SharedLocalProtocolMemory");
        } catch(Throwable e) {
            throw  new  RuntimeException("SharedMemory: No SharedLocalProtocolMemory");
        }
    }

    protected final void init(ServerConnection serverConnection) {
        try {
            // A failure here is logged and leaves the connection unset, so the object acts as a
            // creator.
            connection = (LocalMessageProtocolConnection) serverConnection.getConnection();
        }
        catch(Exception e) {
            Logger.logError("SaSharedMemory: setSApi: "+e, e);
        }
    }

    public final String getUri() {
        String name = null;
        if(memory != null) {
            try {
                name = memory .getURI();
            }
            catch(Exception e) {
                Logger.logError("SaSharedMemory: getUri: "+e, e);
            }
        }
        return name;
    }

    public final int size() {
        int size = 0;
        if(memory != null) {
            try {
                size = memory.getSize();
            }
            catch(Exception e) {
                Logger.logError("SaSharedMemory: getSize: "+e, e);
            }
        }
        return size;
    }

    public final boolean open(String uri, int mode) {
        try {
            // Replaces any region already held without closing it.
            memory =  SharedLocalProtocolMemory.open(connection, uri, mode);
            if(memory != null) {
                return true;
            }
            return false;
        }
        catch(Exception e) {
            Logger.logError("SaSharedMemory: open: uri="+uri+", mode="+mode+": "+e, e);
            return false;
        }
    }

    public final boolean create(int size) {
        try {
            // Creating is refused once a client connection is set.
            if(connection == null) {
                memory = SharedLocalProtocolMemory.create(size);
                if(memory != null) {
                    return  true;
                }
                return false;
            }
            Logger.logLine("SaSharedMemory: create: size="+size+": cannot create from client connection");
            return  false;
        }
        catch (Exception e) {
            Logger.logError("SaSharedMemory: create: size="+size+": "+e, e);
            return  false;
        }
    }

    /**
     * Attaching is the creator's step: it needs no client connection of its own and a region
     * already made by create or open.
     */
    public final boolean attach(ServerConnection peer, int mode) {
        if(connection == null) {
            if(memory != null) {
                try {
                    // The peer's connection must be a local-protocol connection, or the cast
                    // throws and is logged.
                    memory.attach((LocalMessageProtocolConnection)peer.getConnection(), mode);
                    return  true;
                }
                catch (Exception e) {
                    Logger.logError("SaSharedMemory: attach: mode="+mode+": "+e, e);
                }
                return  false;
            }
            Logger.logLine("SaSharedMemory: attach: no shared memory");
            return  false;
        }
        Logger.logLine("SaSharedMemory: attach: cannot attach from client shared memory");
        return  false;
    }

    public final void close() {
        if(memory != null) {
            try {
                memory.close();
            }
            catch(Exception e) {
                Logger.logError("SaSharedMemory: close: "+e, e);
            }
            // Cleared even after a failed close, so later calls see no region.
            memory = null;
        }
    }

    public final byte[] read(int length, int offset) {
        byte[] data = null;
        if(memory != null) {
            try {
                // Returns null when no region is held or when the read fails.
                data = memory.read(length, offset);
            }
            catch (Exception e) {
                Logger.logError("SaSharedMemory: read: length="+length+", offset="+offset+": "+e, e);
            }
        }
        return data;
    }

    public final boolean write(byte[] data, int length, int offset) {
        // Stays false when no region is held. Success returns true only after the write call
        // completes.
        boolean ok = false;
        if(memory != null) {
            try {
                memory.write(data, length, offset);
                return true;
            }
            catch(Exception e) {
                Logger.logError("SaSharedMemory: write: data="+data+", length="+length+", offset="+offset+": "+e, e);
            }
            return  false;
        }
        return  ok;
    }
}
