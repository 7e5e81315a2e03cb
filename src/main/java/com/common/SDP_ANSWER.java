/*
 * Message carrying the callee's session description as JSON text, plus both parties and the common
 * sdid, device, sdk and seq fields. The constructor fixes all eight, and only calleeSDP and seq
 * have getters.
 */
package com.common;

/**
 * The callee's session description, as the JSON text {"type","sdp"}.
 */
public class SDP_ANSWER {
    private String cmd;
    private ID callerId;
    private ID calleeId;
    private String calleeSDP;
    private ID sdid;
    private DEVICE device;
    private SDK sdk;
    private String seq;

    public SDP_ANSWER(String cmd, ID callerId, ID calleeId, String calleeSDP, ID sdid, DEVICE device, SDK sdk, String seq) {
        this.cmd = cmd;
        this.callerId = callerId;
        this.calleeId = calleeId;
        this.calleeSDP = calleeSDP;
        this.sdid = sdid;
        this.device = device;
        this.sdk = sdk;
        this.seq = seq;
    }

    public String getCalleeSDP() {
        return calleeSDP;
    }

    public String getSeq() {
        return seq;
    }
}
