/*
 * Invitation message whose eight fields are fixed by the constructor. Getters expose callerId,
 * sessionId, device and seq, the values a receiver needs to build its answer. There is no calleeId
 * field, so the invitation names only its sender.
 */
package com.common;

/**
 * A call invitation from callerId.
 */
public class MEMBER_ASK {
    private String cmd;
    private ID callerId;
    private String askType;
    private String sessionId;
    private ID sdid;
    private DEVICE device;
    private SDK sdk;
    private String seq;

    public MEMBER_ASK(String cmd, ID callerId, String askType, String sessionId, ID sdid, DEVICE device, SDK sdk, String seq) {
        this.cmd = cmd;
        this.callerId = callerId;
        this.askType = askType;
        this.sessionId = sessionId;
        this.sdid = sdid;
        this.device = device;
        this.sdk = sdk;
        this.seq = seq;
    }

    public ID getCallerId() {
        return callerId;
    }

    public String getSessionId() {
        return sessionId;
    }

    public DEVICE getDevice() {
        return device;
    }

    public String getSeq() {
        return seq;
    }
}
