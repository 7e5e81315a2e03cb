/*
 * Message holding both parties, a numeric code with a text reason, and the common sdid, device,
 * sdk and seq fields. The constructor sets all nine, and no accessor exists, so the object is only
 * built and sent.
 */
package com.common;

/**
 * Ends the call between callerId and calleeId.
 */
public class HANGUP {
    private String cmd;
    private ID callerId;
    private ID calleeId;
    private int code;
    private String reason;
    private ID sdid;
    private DEVICE device;
    private SDK sdk;
    private String seq;

    public HANGUP(String cmd, ID callerId, ID calleeId, int code, String reason, ID sdid, DEVICE device, SDK sdk, String seq) {
        this.cmd = cmd;
        this.callerId = callerId;
        this.calleeId = calleeId;
        this.code = code;
        this.reason = reason;
        this.sdid = sdid;
        this.device = device;
        this.sdk = sdk;
        this.seq = seq;
    }
}
