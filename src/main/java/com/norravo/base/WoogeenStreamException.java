package com.norravo.base;

/**
 * Thrown when a local stream cannot be made: no device enabled, none found, or access denied.
 */
public class WoogeenStreamException extends WoogeenException {
    public enum Code {
        STREAM_LOCAL_DEVICE_NOT_ENABLED,
        STREAM_LOCAL_DEVICE_NOT_FOUND,
        STREAM_LOCAL_ACCESS_DENIED
    }

    private final Code code;

    /**
     * code lets callers tell the failure kind apart without parsing the message text.
     */
    public WoogeenStreamException(String message, Code code) {
        super(message);
        this.code = code;
    }

    public Code getCode() {
        return code;
    }
}
