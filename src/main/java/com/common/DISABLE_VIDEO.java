/*
 * Message object built only for sending: the constructor sets all seven fields, and with no
 * getters or setters none of them can be read or changed afterwards.
 */
package com.common;

/**
 * Tells the peer that this side stopped sending video.
 */
public class DISABLE_VIDEO {
    private String cmd;
    private ID callerId;
    private ID calleeId;
    private ID sdid;
    private DEVICE device;
    private SDK sdk;
    private String seq;

    public DISABLE_VIDEO(String cmd, ID callerId, ID calleeId, ID sdid, DEVICE device, SDK sdk, String seq) {
        this.cmd = cmd;
        this.callerId = callerId;
        this.calleeId = calleeId;
        this.sdid = sdid;
        this.device = device;
        this.sdk = sdk;
        this.seq = seq;
    }
}
