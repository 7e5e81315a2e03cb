package com.common;

/**
 * A signaling party: its kind (e.g. "RESIDENT"), its user id and its serial.
 */
public class ID {
    private String type;
    private String id;
    private String sn;

    public ID(String type, String id, String sn) {
        this.type = type;
        this.id = id;
        this.sn = sn;
    }

    /**
     * Only id has a getter. type and sn are write-once.
     */
    public String getId() {
        return id;
    }
}
