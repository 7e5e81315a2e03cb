/*
 * Message carrying the caller's session description as JSON text, plus both parties and the common
 * sdid, device, sdk and seq fields. The constructor fixes all eight, and only callerSDP and seq
 * have getters.
 */
package com.common;

/**
 * The caller's session description, as the JSON text {"type","sdp"}.
 */
public class SDP_OFFER {
    private String cmd;
    private ID callerId;
    private ID calleeId;
    private String callerSDP;
    private ID sdid;
    private DEVICE device;
    private SDK sdk;
    private String seq;

    public SDP_OFFER(String cmd, ID callerId, ID calleeId, String callerSDP, ID sdid, DEVICE device, SDK sdk, String seq) {
        this.cmd = cmd;
        this.callerId = callerId;
        this.calleeId = calleeId;
        this.callerSDP = callerSDP;
        this.sdid = sdid;
        this.device = device;
        this.sdk = sdk;
        this.seq = seq;
    }

    public String getCallerSDP() {
        return callerSDP;
    }

    public String getSeq() {
        return seq;
    }
}
