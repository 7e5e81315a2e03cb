package com.common;

/**
 * The sender's SDK type and version, sent with every signaling message.
 */
public class SDK {
    private String type;
    private String version;

    /**
     * version is a free string that nothing here parses or compares.
     */
    public SDK(String type, String version) {
        this.type = type;
        this.version = version;
    }
}
