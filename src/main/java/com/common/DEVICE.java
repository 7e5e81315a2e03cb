package com.common;

/**
 * The sender's device, sent with every signaling message.
 */
public class DEVICE {
    private String os;

    /**
     * os is free text, and nothing here checks its value.
     */
    public DEVICE(String os) {
        this.os = os;
    }

    public String getOs() {
        return os;
    }
}
