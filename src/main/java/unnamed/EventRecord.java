package unnamed;

final class EventRecord {

    /** Event code */
    public int code;
    /** Event data */
    public Object payload;
    public boolean handled;
    public boolean consumed;
    /** Class name of the payload */
    public String typeName;

    /**
     * Constructor
     */
    public EventRecord(Suite app, final int code, final Object payload) {
        this.code = code;
        this.payload = payload;
        // The payload must not be null.
        this.typeName = payload.getClass().getName();
    }

}
