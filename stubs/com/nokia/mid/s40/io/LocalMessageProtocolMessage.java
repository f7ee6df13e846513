// Stand-in for the Series 40 local message: a buffer and the length of the message received into it.
package com.nokia.mid.s40.io;

public class LocalMessageProtocolMessage {
    private byte[] data;
    private int length;

    LocalMessageProtocolMessage(byte[] data) {
        setData(data, data == null ? 0 : data.length);
    }

    public byte[] getData() {
        return data;
    }

    public int getLength() {
        return length;
    }

    void setData(byte[] data, int length) {
        this.data = data;
        this.length = length;
    }
}
