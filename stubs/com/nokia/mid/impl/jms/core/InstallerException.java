// Stand-in for the phone's jms installer error: a message and an error code.
package com.nokia.mid.impl.jms.core;

public class InstallerException extends RuntimeException {
    private final int errorCode;

    public InstallerException(String message, int errorCode) {
        super(message);
        this.errorCode = errorCode;
    }

    public int getErrorCode() {
        return errorCode;
    }
}
