package unnamed;

/**
 * One instance acts as the provider, which tracks every connection it creates; each connection
 * made by newConnection is a client, a message or stream socket, or a server that accepts peers on a
 * background thread.
 */
public class SApiConnection implements SuiteService, ServerConnection, Runnable {
    /**
     * Address given at creation; for a server, connect rewrites it to the part before the first
     * ';', and peers accepted later are created with that shortened address.
     */
    private String url;
    /**
     * When non-null, message payloads are encoded and decoded in the tagged binary form and a
     * client runs the version handshake; when null, payloads are raw bytes and connect returns
     * without waiting.
     */
    private String versions;
    /**
     * Version string taken from the peer's ProtocolVersion reply; it stays null until the
     * handshake succeeds, and connect returns it as its result.
     */
    private String serverVersion;
    /**
     * Non-null only while a client connection is open; the receive loop and waitForVersion both
     * stop once close sets it to null.
     */
    private com.nokia.mid.s40.io.LocalProtocolConnection connection;
    /**
     * Script task run by dispatch for each message and status; close clears it after the "closed"
     * status has been delivered.
     */
    private QueuedTask listener;
    private ModuleManager requestPool;
    /**
     * Created only by onCreate, so it is null on every instance built by the private constructor
     * and newConnection works only on the provider.
     */
    private RingList clients;
    private boolean server;
    private com.nokia.mid.s40.io.LocalProtocolServerConnection serverConnection;
    /**
     * The instance that owns the client list; equal to this on the provider and shared by every
     * connection it creates.
     */
    private ServerConnection provider;
    private boolean stream;

    /**
     * Probing for the local message protocol class here makes creating the provider fail at once
     * with a RuntimeException on a platform without it, rather than failing later in connect.
     */
    public SApiConnection() {
        // make sure local connection is supported
        try {
            Class.forName("com.nokia.mid.s40.io.LocalMessageProtocolConnection");
        } catch (Throwable e) {
            throw new RuntimeException("SApi: No LocalMessageProtocolConnection");
        }
    }

    /**
     * Client and server instances share the provider's request pool and the provider itself, so
     * accepted peers are registered in the same client list and are closed together in onFinish.
     */
    private SApiConnection(String url, String versions, ModuleManager requestPool, ServerConnection provider) {
        this.url = url;
        this.versions = versions;
        this.requestPool = requestPool;
        this.provider = provider;
        stream = url.startsWith("localstream://");
        server = url.startsWith("localmsg://:") || url.startsWith("localstream://:");
    }

    public final void onCreate(Suite suite) {
        // A null request pool later stops connect from opening anything and stops dispatch from
        // running listeners, so onFinish clears it on each client before closing.
        requestPool = suite.getModuleManager();
        // Only the provider gets a client list; instances from the private constructor keep
        // clients null.
        clients = new RingList();
        // newConnection hands this provider down, so a server that accepts peers can create them
        // through the provider and have them registered here.
        provider = this;
    }

    public final void onStart(Suite suite) {
    }

    public final void onUpdate(Suite suite) {
    }

    public final void onFinish(Suite suite) {
        // Clearing requestPool before close keeps the "closed" status raised by close from
        // running a listener while the suite is finishing.
        for (int i = 0; i < clients.size; i++) {
            SApiConnection c = (SApiConnection) clients.get(i);
            c.requestPool = null;
            c.close();
        }
    }

    /**
     * The comparison ignores case, so "sapi" and "SApi" are accepted as well as "SAPI".
     */
    public final boolean supports(String scheme) {
        return MiscUtils.equalsIgnoreCase("SAPI", scheme);
    }

    /**
     * Creates an unopened connection that shares this provider's request pool; nothing is opened
     * until connect. close does not take it out of the list, so every connection ever created
     * stays there until onFinish.
     */
    public final ServerConnection newConnection(String url, String versions) {
        SApiConnection r = new SApiConnection(url, versions, requestPool, provider);
        clients.add(r);
        return r;
    }

    /**
     * Opening happens once: a second call on an open connection only returns the stored
     * serverVersion. The result is null for a server, the local name for a stream client, and for
     * a message client the negotiated version, which stays null when versions is null or the
     * handshake fails.
     */
    public final String connect() {
        if (connection != null || serverConnection != null) {
            return serverVersion;
        }
        // After onFinish the pool is null, so a late connect opens nothing and returns the stored
        // version.
        if (requestPool == null) {
            return serverVersion;
        }
        if (server) {
            // server start
            RingList parts = MiscUtils.splitString(url, ";");
            url = (String) parts.get(0);
            String oid = null;
            // This local shadows the field, so a versions= option only changes what is registered
            // with the service registry, not how this connection encodes messages.
            String versions = "1.[0-9]";
            String metadataEncoding = "raw";
            byte[] metadata = new byte[] {};
            if (parts.size > 1) {
                for (int i = 1; i < parts.size; i++) {
                    RingList pair = MiscUtils.splitString((String) parts.get(i), "=");
                    if (pair.size == 2) {
                        String o = (String) pair.get(0);
                        if ("type".equals(o)) {
                            oid = (String) pair.get(1);
                        } else if ("versions".equals(o)) {
                            versions = (String) pair.get(1);
                        } else if ("metadataencoding".equals(o)) {
                            metadataEncoding = (String) pair.get(1);
                        } else if ("metadatafile".equals(o)) {
                            // The metadata file is read through a ResourceSource with an empty
                            // base; a null result becomes an empty array so registration always
                            // gets a byte array.
                            ResourceSource res = new ResourceSource("");
                            metadata = res.readBytes((String) pair.get(1));
                            if (metadata == null) {
                                metadata = new byte[] {};
                            }
                        }
                    }
                }
            }
            // If the open fails, serverConnection stays null, the registry step is skipped, and
            // the thread started below leaves its accept loop at once.
            try {
                serverConnection = (com.nokia.mid.s40.io.LocalProtocolServerConnection)
                    javax.microedition.io.Connector.open(url, javax.microedition.io.Connector.READ_WRITE, true);
            } catch (Exception ex) {
                Logger.logError("SApi open failed", ex);
            }
            // Registration happens only when the platform connection supports the service registry
            // and a type= option was given; a registry failure is logged and the server keeps
            // running.
            if (serverConnection instanceof com.nokia.mid.s40.io.ServiceArchitectureServerConnection &&
                oid != null) {
                // registry
                try {
                    ((com.nokia.mid.s40.io.ServiceArchitectureServerConnection) serverConnection)
                        .registerWithServiceRegistry(oid, versions, metadataEncoding, metadata);
                } catch (Exception ex) {
                    Logger.logError("registry failed " + ex, ex);
                }
            }
            // Accepting peers happens on the new thread, so connect returns straight away and a
            // server never has a version to report.
            new Thread(this).start();
            return null;
        } else {
            // A failed open is only logged; connection stays null, and the later steps notice
            // this.
            try {
                connection = (com.nokia.mid.s40.io.LocalProtocolConnection)
                    javax.microedition.io.Connector.open(url, javax.microedition.io.Connector.READ_WRITE, true);
            } catch (Exception ex) {
                Logger.logError("SApi open failed", ex);
            }
            // Stream clients get no receive thread and no handshake; if the open failed, the null
            // connection makes getLocalName throw, which is caught, logged and turned into a null
            // result.
            if (stream) {
                com.nokia.mid.s40.io.LocalStreamProtocolConnection c =
                    (com.nokia.mid.s40.io.LocalStreamProtocolConnection) connection;
                try {
                    return c.getLocalName();
                } catch (Exception ex) {
                    Logger.logError("SApi open getLocalName failed", ex);
                }
                return null;
            }
            // The receive thread must start before the version request goes out, so the reply can
            // be dispatched while this thread blocks in waitForVersion. If the open failed, the
            // thread exits at once and send reports "error: send: closed", which dispatch treats
            // as a failed handshake and which lets waitForVersion return immediately.
            new Thread(this).start();
            if (versions != null) {
                // send version request
                send(Value.fromValues(new Value[] {
                    Value.fromInt(14),
                    Value.fromString("event"),
                    Value.fromValues(new Value[] {
                        Value.fromInt(13),
                        Value.fromString("name"),
                        Value.fromString("Common"),
                        Value.fromInt(14),
                        Value.fromString("message"),
                        Value.fromValues(new Value[] {
                            Value.fromInt(13),
                            Value.fromString("name"),
                            Value.fromString("ProtocolVersion"),
                            Value.fromInt(10),
                            Value.fromString("versions"),
                            Value.fromString(versions)
                        })
                    })
                }));
                // Blocks until dispatch records a version or close clears the connection; a peer
                // that never answers keeps the caller blocked.
                waitForVersion();
            }
            return serverVersion;
        }
    }

    /**
     * Returns the contents of a leading type-14 triple named "event", or null when the value does
     * not start that way.
     */
    private static Value extractEvent(Value v) {
        if (v.getAt(0).asInt() == 14 &&
            v.getAt(1).toString().equals("event")) {
            return v.getAt(2);
        }
        return null;
    }

    /**
     * Matches the inner event layout: a type-13 name="Common" triple followed by a type-14 triple
     * named "message", whose contents are returned; any other layout gives null.
     */
    private static Value extractMessage(Value m) {
        if (m.getAt(0).asInt() == 13 &&
            m.getAt(1).toString().equals("name") &&
            m.getAt(2).toString().equals("Common") &&
            m.getAt(3).asInt() == 14 &&
            m.getAt(4).toString().equals("message")) {
            return m.getAt(5);
        }
        return null;
    }

    /**
     * wait releases this object's lock, so the synchronized dispatch can store serverVersion and
     * notifyAll, and close also notifies after clearing the connection. Interruptions are
     * swallowed and the loop re-checks both conditions before waiting again.
     */
    private synchronized void waitForVersion() {
        while (connection != null && serverVersion == null) {
            try {
                wait();
            } catch (Exception ex) {
            }
        }
    }

    /**
     * Ignored on stream clients, which have no receive loop to run a listener; stream servers keep
     * it so run can hand it to each accepted peer.
     */
    public final synchronized void setListener(QueuedTask q) {
        if (!stream || server) {
            listener = q;
        }
    }

    /**
     * Each half is closed independently, and finally nulls the field, raises the status and wakes
     * waiters even when the platform close throws. The status is raised before the listener is
     * cleared so the listener sees "closed". A second call finds both fields null and does
     * nothing.
     */
    public final synchronized void close() {
        if (connection != null) {
            try {
                connection.close();
            } catch (Exception ex) {
            } finally {
                connection = null;
                // If the handshake is still pending, this status makes dispatch call close again;
                // the nested call does nothing because connection is already null, and the lock is
                // reentrant.
                notifyStatus("closed");
                listener = null;
                notifyAll();
            }
        }
        if (serverConnection != null) {
            try {
                serverConnection.close();
            } catch (Exception ex) {
            } finally {
                serverConnection = null;
                notifyStatus("closed");
                listener = null;
                notifyAll();
            }
        }
    }

    /**
     * Null for servers, for stream or message clients that failed to open, and after close.
     */
    public final javax.microedition.io.Connection getConnection() {
        return connection;
    }

    /**
     * Stream connections send nothing here. In versioned mode v must be a Value of type 5 holding
     * triples; an encoding failure raises an encoding status and, because data stays null, also
     * the "no data" status. Unversioned values are sent as their raw bytes.
     */
    public final void send(Value v) {
        if (stream) {
            return;
        }
        byte[] data = null;
        // encode data
        if (versions != null) {
            // use BEBin
            if (v == null || v.getType() != 5) {
                notifyStatus("error: send: illegal request");
                Logger.logMessage("SApi: illegal request " + v);
                return;
            }
            BigEndianWriter w = new BigEndianWriter();
            try {
                encodeStruct(w, v);
                data = w.buffer.toByteArray();
            } catch (Throwable ex) {
                notifyStatus("error: encoding: got exception " + ex);
                Logger.logError("SApi send encoding", ex);
            }
        } else {
            // use raw data
            data = v.asBytes();
        }
        // The cast succeeds on null, so a closed or never-opened connection reaches the
        // closed-status branch below instead of failing here.
        com.nokia.mid.s40.io.LocalMessageProtocolConnection c =
            (com.nokia.mid.s40.io.LocalMessageProtocolConnection) connection;
        if (data != null) {
            if (c != null) {
                try {
                    c.send(data, 0, data.length);
                } catch (Exception ex) {
                    notifyStatus("error: send: got exception " + ex);
                    Logger.logError("SApi send", ex);
                }
            } else {
                notifyStatus("error: send: closed");
                Logger.logLine("SApi send: closed");
            }
        } else {
            notifyStatus("error: send: no data");
            Logger.logLine("SApi send: no data");
        }
    }

    /**
     * Status strings reach the same listener as messages, as plain string Values, so a listener
     * can tell them apart from decoded triple lists.
     */
    private void notifyStatus(String status) {
        dispatch(Value.fromString(status));
    }

    /**
     * Synchronized, so the receive thread, the accept thread and callers of send and close take
     * turns, and the listener runs while this lock is held. The interpreter is always handed back
     * to the pool in finally, even when the listener throws.
     */
    private synchronized void dispatch(Value v) {
        if (serverVersion == null && versions != null) {
            // check version
            Value w;
            // A status string (isString is true only for a string) before negotiation is treated as a
            // failed handshake: the connection closes and the waiting caller is released.
            if (v.isString()) {
                close();
                notifyAll();
                return;
            } else if ((w = extractEvent(v)) != null &&
                (w = extractMessage(w)) != null &&
                w.getAt(0).asInt() == 13 &&
                w.getAt(1).toString().equals("name") &&
                w.getAt(2).toString().equals("ProtocolVersion") &&
                w.getAt(3).asInt() == 10 &&
                w.getAt(4).toString().equals("version")) {
                // got version message
                serverVersion = w.getAt(5).toString();
                notifyAll();
            }
            // A recorded version reply is consumed here; before the reply arrives, any other
            // non-string message still falls through to the listener.
            if (serverVersion != null) {
                // don't reply with version message
                return;
            }
        }
        // The listener runs only when StackInterpreter.canRun accepts it and the pool is still
        // set, which onFinish prevents by clearing the pool first.
        if (StackInterpreter.canRun(listener) && requestPool != null) {
            StackInterpreter s = requestPool.obtainInterpreter();
            try {
                s.setObject(1, this);
                s.setObject(2, v);
                s.execute(listener);
            } finally {
                requestPool.releaseInterpreter(s);
            }
        }
    }

    /**
     * o is a flat list read three entries at a time as type code, name and value; for example [6,
     * "n", 5] writes a type-6 tag named "n" followed by the int 5. Type 16 takes four entries, and
     * unknown type codes are skipped silently, still consuming three entries.
     */
    private void encodeStruct(BigEndianWriter w, Value o) {
        for (int i = 0; i < o.size(); i += 3) {
            // get type/name/value pair
            int type = o.getAt(i).asInt();
            String name = o.getAt(i + 1).toString();
            Value val = o.getAt(i + 2);
            switch (type) {
            case 0:
                w.writeTagged((byte) 0, name);
                // Booleans take one byte, 1 for true and 0 for false.
                w.buffer.write(val.isTrue() ? 1 : 0);
                break;
            case 1:
                {
                    byte a;
                    long x = val.asLong();
                    // Casting to byte and comparing with the original long rejects out-of-range
                    // values; for example 300 becomes 44, which differs, so the method throws.
                    if ((a = (byte) val.asLong()) != x) {
                        throw new IllegalArgumentException(
                            "TYPE_CHAR value out of bounds");
                    }
                    w.writeTagged((byte) 1, name);
                    w.writeRawByte(a);
                }
                break;
            case 2:
                {
                    int a;
                    long x = val.asLong();
                    // The check only rejects values outside the int range; any int is passed on to
                    // writeByte.
                    if ((a = (int) x) != x) {
                        throw new IllegalArgumentException(
                            "TYPE_BYTE value out of bounds");
                    }
                    w.writeTagged((byte) 2, name);
                    w.writeByte(a);
                }
                break;
            case 3:
                {
                    char a;
                    long x = val.asLong();
                    // The char range is 0 to 65535, so -1 becomes 65535, differs from the
                    // original, and throws.
                    if ((a = (char) x) != x) {
                        throw new IllegalArgumentException(
                            "TYPE_WCHAR value out of bounds");
                    }
                    w.writeTagged((byte) 3, name);
                    w.writeChar(a);
                }
                break;
            case 4:
                {
                    short a;
                    long x = val.asLong();
                    // Shorts must lie in -32768 to 32767 and are written as the same 16 bits
                    // through writeChar.
                    if ((a = (short) x) != x) {
                        throw new IllegalArgumentException(
                            "TYPE_SHORT value out of bounds");
                    }
                    w.writeTagged((byte) 4, name);
                    w.writeChar((char) a);
                }
                break;
            case 5:
                {
                    int a;
                    long x = val.asLong();
                    if ((a = (int) x) != x) {
                        throw new IllegalArgumentException(
                            "TYPE_USHORT value out of bounds");
                    }
                    w.writeTagged((byte) 5, name);
                    w.writeUShort(a);
                }
                break;
            case 6:
                {
                    int a;
                    long x = val.asLong();
                    if ((a = (int) x) != x) {
                        throw new IllegalArgumentException(
                            "TYPE_LONG value out of bounds");
                    }
                    w.writeTagged((byte) 6, name);
                    w.writeInt(a);
                }
                break;
            case 7:
                {
                    long a = val.asLong();
                    w.writeTagged((byte) 7, name);
                    // No range check is made; the full long goes to writeULong.
                    w.writeULong(a);
                }
                break;
            case 8:
                {
                    float a = val.asFloat();
                    w.writeTagged((byte) 8, name);
                    w.writeFloat(a);
                }
                break;
            case 9:
                {
                    // asFloat yields a float, since case 8 assigns it to a float, so a double here
                    // carries only float precision.
                    double a = val.asFloat();
                    w.writeTagged((byte) 9, name);
                    w.writeDouble(a);
                }
                break;
            case 10:
                {
                    String s = val.toString();
                    if (s == null) {
                        s = new String();
                    }
                    // The size includes the terminating zero byte, so "abc" is declared as 4
                    // bytes; a null string is written as empty with size 1.
                    w.writeTaggedSized((byte) 10, name, s.length() + 1);
                    w.writeCString(s);
                }
                break;
            case 11:
                {
                    String s = val.toString();
                    if (s == null) {
                        s = new String();
                    }
                    // UTF-16 takes two bytes per char plus a two-byte terminator, so "abc" is
                    // declared as 8 bytes.
                    w.writeTaggedSized((byte) 11, name, (s.length() << 1) + 2);
                    w.writeCharsWithNull(s);
                }
                break;
            case 12:
                {
                    String s = val.toString();
                    if (s == null) {
                        s = new String();
                    }
                    w.writeTaggedSized((byte) 12, name, s.length() + 1);
                    w.writeCString(s);
                }
                break;
            case 13:
                {
                    String s = val.toString();
                    if (s == null) {
                        s = new String();
                    }
                    w.writeTaggedSized((byte) 13, name, s.length() + 1);
                    w.writeCString(s);
                }
                break;
            case 14:
                {
                    // A struct is a tagged header, its own triples, and then a zero length that
                    // marks the group end.
                    w.openStruct(name);
                    encodeStruct(w, val);
                    w.popTag((byte) -1);
                    w.writeInt(0);
                    // The writer's lastType is read and reset to -2; if it still reads 14, nothing
                    // was written inside this struct and the empty-struct error is thrown. The
                    // exception reaches send, which reports it as an encoding error.
                    byte lastType = w.lastType;
                    w.lastType = -2;
                    if (lastType == 14) {
                        throw new IllegalStateException(
                            "[ConvBEBWriter.endStruct] empty structs not allowed");
                    }
                }
                break;
            case 15:
                // A struct reference is encoded like a struct but closed with tag 15 and without
                // the empty-struct check.
                w.openStructReference(name);
                encodeStruct(w, val);
                w.popTag((byte) 15);
                w.writeInt(0);
                break;
            case 16:
                // array: element type, name, then the values
                encodeArray(w, val.asInt(), name, o.getAt(i + 3));
                i++;
                break;
            default:
                break;
            }
        }
    }

    /**
     * Values of type 7 already hold bytes; any other value is converted element by element,
     * keeping only the low 8 bits of each int, so 257 becomes 1.
     */
    private static byte[] toBytes(Value v) {
        if (v.getType() == 7) {
            return v.asBytes();
        }
        byte[] x = new byte[v.size()];
        for (int j = 0; j < x.length; j++) {
            x[j] = (byte) v.getAt(j).asInt();
        }
        return x;
    }

    private static int[] toIntArray(Value v) {
        int[] x = new int[v.size()];
        for (int j = 0; j < x.length; j++) {
            x[j] = v.getAt(j).asInt();
        }
        return x;
    }

    private static String[] toStringArray(Value v) {
        String[] x = new String[v.size()];
        for (int j = 0; j < x.length; j++) {
            x[j] = v.getAt(j).toString();
        }
        return x;
    }

    /**
     * The header's size argument is the element count for booleans, bytes, floats and doubles, the
     * count multiplied by typeSize for 16-bit, 32-bit and 64-bit integers, and the total string
     * length for strings.
     */
    private void encodeArray(BigEndianWriter w, int t, String name, Value val) {
        switch (t) {
        case 0:
            {
                boolean[] x = new boolean[val.size()];
                for (int j = 0; j < x.length; j++) {
                    x[j] = val.getAt(j).isTrue();
                }
                w.writeArrayHeader(name, (byte) 0, x == null ? 0 : x.length);
                if (x != null) {
                    for (int j = 0; j < x.length; j++) {
                        w.buffer.write(x[j] ? 1 : 0);
                    }
                }
            }
            break;
        case 1:
            {
                byte[] x = toBytes(val);
                w.writeArrayHeader(name, (byte) 1, x == null ? 0 : x.length);
                if (x != null) {
                    for (int j = 0; j < x.length; j++) {
                        w.writeRawByte(x[j]);
                    }
                }
            }
            break;
        case 2:
            {
                byte[] x = toBytes(val);
                w.writeArrayHeader(name, (byte) 2, x == null ? 0 : x.length);
                if (x != null) {
                    for (int j = 0; j < x.length; j++) {
                        w.buffer.write(x[j]);
                    }
                }
            }
            break;
        case 3:
            {
                char[] x = new char[val.size()];
                for (int j = 0; j < x.length; j++) {
                    x[j] = (char) val.getAt(j).asInt();
                }
                // The declared size is the element count times the writer's size for the type, so
                // three wide chars give 3 * typeSize(3).
                w.writeArrayHeader(name, (byte) 3, (x == null ? 0 : x.length) *
                    BigEndianWriter.typeSize((byte) 3));
                if (x != null) {
                    for (int j = 0; j < x.length; j++) {
                        w.writeChar(x[j]);
                    }
                }
            }
            break;
        case 4:
            {
                short[] x = new short[val.size()];
                for (int j = 0; j < x.length; j++) {
                    x[j] = (short) val.getAt(j).asInt();
                }
                w.writeArrayHeader(name, (byte) 4, (x == null ? 0 : x.length) *
                    BigEndianWriter.typeSize((byte) 4));
                if (x != null) {
                    for (int j = 0; j < x.length; j++) {
                        w.writeChar((char) x[j]);
                    }
                }
            }
            break;
        case 5:
            {
                int[] x = toIntArray(val);
                w.writeArrayHeader(name, (byte) 5, (x == null ? 0 : x.length) *
                    BigEndianWriter.typeSize((byte) 5));
                if (x != null) {
                    for (int j = 0; j < x.length; j++) {
                        w.writeUShort(x[j]);
                    }
                }
            }
            break;
        case 6:
            {
                int[] x = toIntArray(val);
                w.writeArrayHeader(name, (byte) 6, (x == null ? 0 : x.length) *
                    BigEndianWriter.typeSize((byte) 6));
                if (x != null) {
                    for (int j = 0; j < x.length; j++) {
                        w.writeInt(x[j]);
                    }
                }
            }
            break;
        case 7:
            {
                long[] x = new long[val.size()];
                for (int j = 0; j < x.length; j++) {
                    x[j] = val.getAt(j).asLong();
                }
                w.writeArrayHeader(name, (byte) 7, (x == null ? 0 : x.length) *
                    BigEndianWriter.typeSize((byte) 7));
                if (x != null) {
                    for (int j = 0; j < x.length; j++) {
                        w.writeULong(x[j]);
                    }
                }
            }
            break;
        case 8:
            {
                float[] x = new float[val.size()];
                for (int j = 0; j < x.length; j++) {
                    x[j] = val.getAt(j).asFloat();
                }
                w.writeArrayHeader(name, (byte) 8, x == null ? 0 : x.length);
                if (x != null) {
                    for (int j = 0; j < x.length; j++) {
                        w.writeFloat(x[j]);
                    }
                }
            }
            break;
        case 9:
            {
                double[] x = new double[val.size()];
                for (int j = 0; j < x.length; j++) {
                    x[j] = val.getAt(j).asFloat();
                }
                w.writeArrayHeader(name, (byte) 9, x == null ? 0 : x.length);
                if (x != null) {
                    for (int j = 0; j < x.length; j++) {
                        w.writeDouble(x[j]);
                    }
                }
            }
            break;
        case 10:
            {
                String[] a = toStringArray(val);
                w.writeArrayHeader(name, (byte) 10,
                    BigEndianWriter.totalStringLength(a));
                if (a != null) {
                    for (int j = 0; j < a.length; j++) {
                        w.writeCString(a[j]);
                    }
                }
            }
            break;
        case 11:
            {
                String[] a = toStringArray(val);
                // UTF-16 strings take twice the total length that the single-byte string arrays
                // use.
                w.writeArrayHeader(name, (byte) 11,
                    2 * BigEndianWriter.totalStringLength(a));
                if (a != null) {
                    for (int j = 0; j < a.length; j++) {
                        w.writeCharsWithNull(a[j]);
                    }
                }
            }
            break;
        case 12:
            {
                String[] a = toStringArray(val);
                w.writeArrayHeader(name, (byte) 10,
                    BigEndianWriter.totalStringLength(a));
                if (a != null) {
                    for (int j = 0; j < a.length; j++) {
                        w.writeCString(a[j]);
                    }
                }
            }
            break;
        case 13:
            {
                String[] a = toStringArray(val);
                w.writeArrayHeader(name, (byte) 13,
                    BigEndianWriter.totalStringLength(a));
                if (a != null) {
                    for (int j = 0; j < a.length; j++) {
                        w.writeCString(a[j]);
                    }
                }
            }
            break;
        // Arrays of structs, struct references or arrays are written as a group whose elements are
        // triple lists.
        case 14:
        case 15:
        case 16:
            encodeGroupArray(w, (byte) t, name, val);
            break;
        default:
            break;
        }
    }

    /**
     * The group header length counts the type byte, the name, its terminator and the element type
     * byte, so the name "items" gives 1 + 5 + 1 + 1 = 8. Each element of val is written as bare
     * triples with encodeStruct, without a struct header of its own, and a zero length closes the
     * group.
     */
    private void encodeGroupArray(BigEndianWriter w, byte t, String name, Value val) {
        w.checkGroupType((byte) 16);
        w.pushTag((byte) 16);
        w.writeInt(
            1 + name.length() + 1 + 1);
        w.writeByte(16);
        w.writeCString(name);
        w.writeByte(t);
        for (int j = 0; j < val.size(); j++) {
            encodeStruct(w, val.getAt(j));
        }
        w.popTag((byte) 16);
        w.writeInt(0);
    }

    /**
     * Reads length-prefixed elements and appends each one to the current list as type, name and
     * value, the same triple shape encodeStruct consumes, so decoded messages can be matched by
     * extractEvent. With isDelimited the call returns at the matching group end; with
     * isArrayElement each element goes into its own new list appended to c.
     */
    private void decodeElement(BigEndianReader r, Value c, boolean isDelimited, boolean isArrayElement) throws Exception {
        Value current = c;
        while (r.pos <= r.limit) {
            MessageElement e = r.element;
            r.elementLength = r.readInt();
            // A zero length ends the innermost open group; its name comes from the reader's name
            // stack, and an empty stack means the end marker has no opening element.
            if (r.elementLength == 0) {
                // group end
                byte closingType = e.type;
                e.setType((byte) -2);
                String top = r.stack.size() == 0 ? null : ((String) r.stack.elementAt(r.stack.size() - 1));
                if (top == null) {
                    throw new Exception(
                        "[ConvBEBReader.readElement] bad group end");
                }
                e.name = top;
                r.pop();
                // If the element before this group end was the struct header itself, the struct
                // had no members, which is rejected just as the writer rejects it.
                if (closingType == 14) {
                    throw new Exception(
                        "[ConvBEBReader.readElement] empty structs not allowed");
                }
            } else {
                e.setType(r.readByte());
                e.name = r.readAsciiString();
                // The payload size is the element length less the type byte, the name and its
                // terminator; for example a length of 8 with the name "abc" leaves 8 - 1 - 3 - 1 =
                // 3.
                r.size = r.elementLength - 1 - e.name.length() - 1;
                // Names of valid types are pushed so that a later zero-length group end can
                // recover the name it closes.
                if (MessageElement.isValidType(e.type)) {
                    r.stack.addElement(e.name);
                }
                switch (e.type) {
                case 0:
                case 1:  e.number = r.readByte(); break;
                // Masking keeps type 2 unsigned in 0 to 255, while types 0 and 1 keep the signed
                // byte.
                case 2:  e.number = r.readByte() & 0xFF; break;
                case 3:
                // The char cast makes types 3 and 5 unsigned 16-bit values, while type 4 keeps the
                // sign.
                case 5:  e.number = (char) r.readShort(); break;
                case 4:  e.number = r.readShort(); break;
                case 6:
                case 7:
                // Types 6, 7 and 8 all read 32 raw bits here; the switch below decides whether
                // they become a signed int, an unsigned long or a float.
                case 8:  e.number = r.readInt(); break;
                case 9:  e.number = r.readLong(); break;
                case 10:
                case 12:
                // The size includes the trailing terminator, which is dropped from the text, so a
                // size of 4 gives a three-character string; the position then skips the whole
                // payload.
                case 13: e.text = new String(r.data, r.pos, r.size - 1, "US-ASCII"); r.pos += r.size; break;
                case 11: e.text = new String(r.data, r.pos, r.size - 2, "UTF-16"); r.pos += r.size; break;
                // An array payload starts with its element type byte when any payload remains;
                // otherwise the element type is -1.
                case 16: if (r.size > 0) { e.arrayType = r.readByte(); --r.size; } else e.arrayType = -1; break;
                default: break;
                }
            }
            // In a delimited call the group end finishes this struct or array, and control returns
            // to the caller that opened it.
            if (isDelimited && e.type == -2) {
                return;
            }
            if (isDelimited && isArrayElement) {
                current = Value.newArray();
                c.append(current);
            }
            byte t = e.type;
            String name = e.name;
            current.append(Value.fromInt(t));
            current.append(Value.fromString(name));
            switch (t) {
            case 0:
                e.checkType((byte) 0);
                // A boolean is true only for the byte value 1; any other byte reads as false.
                current.append(Value.fromBoolean(e.number == 1L));
                break;
            case 1:
                e.checkType((byte) 1);
                current.append(Value.fromInt((byte) e.number));
                break;
            case 2:
                e.checkType((byte) 2);
                current.append(Value.fromInt((int) e.number));
                break;
            case 3:
                e.checkType((byte) 3);
                current.append(Value.fromInt((char) e.number));
                break;
            case 4:
                e.checkType((byte) 4);
                current.append(Value.fromInt((short) e.number));
                break;
            case 5:
                e.checkType((byte) 5);
                current.append(Value.fromInt((int) e.number));
                break;
            case 6:
                e.checkType((byte) 6);
                current.append(Value.fromInt((int) e.number));
                break;
            case 7:
                e.checkType((byte) 7);
                // Type 7 is read as an unsigned 32-bit value, so the bits of -1 become 4294967295.
                current.append(Value.fromLong(0xFFFFFFFFL & e.number));
                break;
            case 8: // float
                e.checkType((byte) 8);
                // Type 8 is the raw 32-bit pattern turned back into a float.
                current.append(Value.fromFloat(Float.intBitsToFloat((int) e.number)));
                break;
            case 9: // double
                e.checkType((byte) 9);
                // Doubles are delivered as their decimal string form rather than as a numeric
                // Value.
                current.append(Value.fromString("" + Double.longBitsToDouble(e.number)));
                break;
            case 10:
            case 11:
            case 12:
            case 13: // strings
                current.append(Value.fromString(e.type != 10 && e.type != 11 && e.type != 12 && e.type != 13 ? null : e.text));
                break;
            case 14: // struct
            // A struct or struct reference becomes a nested triple list decoded until its matching
            // group end.
            case 15: // struct reference
                {
                    Value ch = Value.newArray();
                    decodeElement(r, ch, true, false);
                    current.append(ch);
                }
                break;
            // An array becomes type 16, name, element type and a list of values, four entries in
            // all, matching the layout encodeStruct expects for type 16. Element types that
            // isValidType accepts are decoded recursively, each element in its own list; the
            // others are read in one go by the reader.
            case 16: // array
                {
                    Value ch = Value.newArray();
                    byte pendingType = e.arrayType;
                    if (MessageElement.isValidType(pendingType)) {
                        decodeElement(r, ch, true, true);
                    } else {
                        if (e.type != 16) {
                            throw new Exception("wrong element type - should be array");
                        }
                        Object array;
                        if (pendingType != -1) {
                            if (e.arrayType == -1) {
                                array = e.reader.readArray(pendingType);
                            } else {
                                if (pendingType < 0 || pendingType > 13) {
                                    throw new IllegalArgumentException("[Element.getArray] bad expectedType parameter");
                                }
                                if (pendingType != e.arrayType) {
                                    throw new Exception("wrong array type: " + pendingType
                                        + " expected, got " + e.arrayType);
                                }
                                array = e.reader.readArray(e.arrayType);
                            }
                        } else {
                            array = e.reader.readArray(e.arrayType);
                        }
                        // The runtime type of the array chooses the conversion: integers become
                        // int or long Values, while floats and doubles become strings.
                        if (array instanceof boolean[]) {
                            appendArray((boolean[]) array, ch);
                        } else if (array instanceof byte[]) {
                            appendArray((byte[]) array, ch);
                        } else if (array instanceof char[]) {
                            appendArray((char[]) array, ch);
                        } else if (array instanceof int[]) {
                            appendArray((int[]) array, ch);
                        } else if (array instanceof String[]) {
                            appendArray((String[]) array, ch);
                        } else if (array instanceof long[]) {
                            appendArray((long[]) array, ch);
                        } else if (array instanceof short[]) {
                            appendArray((short[]) array, ch);
                        } else if (array instanceof float[]) {
                            appendArray((float[]) array, ch);
                        } else if (array instanceof double[]) {
                            appendArray((double[]) array, ch);
                        }
                    }
                    current.append(Value.fromInt(pendingType));
                    current.append(ch);
                }
                break;
            default:
                break;
            }
        }
    }

    /**
     * Each boolean becomes its own boolean Value.
     */
    private static void appendArray(boolean[] x, Value ch) {
        for (int i = 0; i < x.length; i++) {
            ch.append(Value.fromBoolean(x[i]));
        }
    }

    /**
     * Bytes keep their sign, so 0xFF appears as -1.
     */
    private static void appendArray(byte[] x, Value ch) {
        for (int i = 0; i < x.length; i++) {
            ch.append(Value.fromInt(x[i]));
        }
    }

    /**
     * Chars become unsigned ints from 0 to 65535.
     */
    private static void appendArray(char[] x, Value ch) {
        for (int i = 0; i < x.length; i++) {
            ch.append(Value.fromInt(x[i]));
        }
    }

    private static void appendArray(int[] x, Value ch) {
        for (int i = 0; i < x.length; i++) {
            ch.append(Value.fromInt(x[i]));
        }
    }

    /**
     * Shorts keep their sign when widened to int Values.
     */
    private static void appendArray(short[] x, Value ch) {
        for (int i = 0; i < x.length; i++) {
            ch.append(Value.fromInt(x[i]));
        }
    }

    /**
     * Longs are appended at full width.
     */
    private static void appendArray(long[] x, Value ch) {
        for (int i = 0; i < x.length; i++) {
            ch.append(Value.fromLong(x[i]));
        }
    }

    private static void appendArray(String[] x, Value ch) {
        for (int i = 0; i < x.length; i++) {
            ch.append(Value.fromString(x[i]));
        }
    }

    /**
     * Array floats become decimal strings, unlike a single type-8 element, which becomes a float
     * Value.
     */
    private static void appendArray(float[] x, Value ch) {
        for (int i = 0; i < x.length; i++) {
            ch.append(Value.fromString("" + x[i]));
        }
    }

    /**
     * Doubles become decimal strings, as single type-9 elements do.
     */
    private static void appendArray(double[] x, Value ch) {
        for (int i = 0; i < x.length; i++) {
            ch.append(Value.fromString("" + x[i]));
        }
    }

    // receive thread
    public void run() {
        // The server loop accepts peers until close clears serverConnection; each peer shares
        // this server's listener and is added to the provider's client list by newConnection.
        if (server) {
            // The loop re-checks serverConnection after each accept or failure, so it ends once
            // close has cleared it; a failed accept raises the "accept failed" status and the loop
            // tries again.
            while (serverConnection != null) {
                if (stream) {
                    com.nokia.mid.s40.io.LocalStreamProtocolServerConnection c =
                        (com.nokia.mid.s40.io.LocalStreamProtocolServerConnection) serverConnection;
                    try {
                        com.nokia.mid.s40.io.LocalStreamProtocolConnection lc = c.acceptAndOpen();
                        // Each peer is created through the provider, so it joins the shared client
                        // list and gets the server's shortened url and versions.
                        SApiConnection q = (SApiConnection) provider.newConnection(url, versions);
                        q.server = false;
                        q.connection = lc;
                        q.listener = listener;
                        // With versions null, this runs the listener with the new peer as object 1
                        // and a null value, which is how a stream listener learns of an accepted
                        // peer.
                        q.dispatch(null);
                    } catch (Exception ex) {
                        notifyStatus("accept failed");
                        Logger.logLine("accept and open failed " + ex);
                    }
                } else {
                    com.nokia.mid.s40.io.LocalMessageProtocolServerConnection c =
                        (com.nokia.mid.s40.io.LocalMessageProtocolServerConnection) serverConnection;
                    try {
                        com.nokia.mid.s40.io.LocalMessageProtocolConnection lc = c.acceptAndOpen();
                        SApiConnection q = (SApiConnection) provider.newConnection(url, versions);
                        q.server = false;
                        q.connection = lc;
                        q.listener = listener;
                        // Message peers get their own receive thread running this same run method,
                        // now on the client path because server is false.
                        new Thread(q).start();
                    } catch (Exception ex) {
                        notifyStatus("accept failed");
                        Logger.logLine("accept and open failed " + ex);
                    }
                }
            }
            return;
        }
        // Stream clients have no receive loop; their data moves only through openInput and
        // openOutput.
        if (stream) {
            return;
        }
        // One message object is created lazily and reused for every receive on this connection.
        com.nokia.mid.s40.io.LocalMessageProtocolMessage m = null;
        while (connection != null) {
            com.nokia.mid.s40.io.LocalMessageProtocolConnection c =
                (com.nokia.mid.s40.io.LocalMessageProtocolConnection) connection;
            if (m == null) {
                m = c.newMessage(null);
            }
            try {
                c.receive(m);
                byte data[] = m.getData();
                int len = m.getLength();
                if (data != null && len > 0) {
                    if (versions == null) {
                        // In raw mode the bytes are trimmed to the received length when the buffer
                        // is larger; for example a 256-byte buffer holding 10 bytes yields a
                        // 10-byte copy.
                        if (data.length != len) {
                            byte[] z = new byte[len];
                            System.arraycopy(data, 0, z, 0, len);
                            data = z;
                        }
                        dispatch(Value.fromBytes(data));
                    } else {
                        BigEndianReader r = new BigEndianReader(data, 0, len);
                        Value v = Value.newArray();
                        decodeElement(r, v, false, false);
                        Value w;
                        String status;
                        // An event of the form Common/message with name="Error" and a type-10
                        // "status" is reported as the status string "error: <status>", and
                        // continue skips dispatching the decoded message.
                        if ((status = (w = extractEvent(v)) != null &&
                            (w = extractMessage(w)) != null &&
                            w.getAt(0).asInt() == 13 &&
                            w.getAt(1).toString().equals("name") &&
                            w.getAt(2).toString().equals("Error") &&
                            w.getAt(3).asInt() == 10 &&
                            w.getAt(4).toString().equals("status") ? w.getAt(5).toString() : null) != null) {
                            notifyStatus("error: " + status);
                            continue;
                        }
                        dispatch(v);
                    }
                } else {
                    // A null or zero-length payload is reported as a status instead of being
                    // dispatched.
                    notifyStatus("error: got empty message");
                }
            } catch (java.io.IOException ex) {
                Logger.logLine("SApi receive " + ex);
                notifyStatus("error: got exception " + ex);

                // Only an IOException whose text contains "connection closed", in any case, closes
                // the connection and ends the loop; other I/O errors are reported and receiving
                // resumes.
                if (ex.toString().toLowerCase().indexOf("connection closed") != -1) {
                    close();
                }
            } catch (Exception ex) {
                notifyStatus("error: got exception " + ex);
                Logger.logError("SApi receive", ex);
            }
        }
    }

    /**
     * Gives an input reader only for stream connections; it returns null for message connections
     * and when opening fails, including before connect, when the null connection makes the call
     * throw.
     */
    public final DataReader openInput() {
        if (stream) {
            try {
                com.nokia.mid.s40.io.LocalStreamProtocolConnection c =
                    (com.nokia.mid.s40.io.LocalStreamProtocolConnection) connection;
                return DataReader.wrap(c.openInputStream());
            } catch (Exception ex) {
                Logger.logError("SApi openInputStream", ex);
            }
        }
        return null;
    }

    /**
     * Works the same way for output: stream connections only, with null on message connections and
     * on any failure.
     */
    public final java.io.DataOutputStream openOutput() {
        if (stream) {
            try {
                com.nokia.mid.s40.io.LocalStreamProtocolConnection c =
                    (com.nokia.mid.s40.io.LocalStreamProtocolConnection) connection;
                return c.openDataOutputStream();
            } catch (Exception ex) {
                Logger.logError("SApi openOutputStream", ex);
            }
        }
        return null;
    }
}
