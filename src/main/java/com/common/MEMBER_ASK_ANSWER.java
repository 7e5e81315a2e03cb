/*
 * Reply message with nine fields, all fixed by the constructor. Getters expose only agree, device
 * and seq, so handling code decides by the agree value and pairs a reply with its ask by seq.
 */
package com.common;

/**
 * The answer to a MEMBER_ASK, with the ask's seq: agree 0 accepts, 1 refuses.
 */
public class MEMBER_ASK_ANSWER {
    private String sessionId;
    private String cmd;
    private ID calleeId;
    private int agree;
    private ID callerId;
    private ID sdid;
    private DEVICE device;
    private SDK sdk;
    private String seq;

    /**
     * Argument order differs from the other messages: sessionId comes first, and calleeId comes
     * before callerId.
     */
    public MEMBER_ASK_ANSWER(String sessionId, String cmd, ID calleeId, int agree, ID callerId, ID sdid, DEVICE device, SDK sdk, String seq) {
        this.sessionId = sessionId;
        this.cmd = cmd;
        this.calleeId = calleeId;
        this.agree = agree;
        this.callerId = callerId;
        this.sdid = sdid;
        this.device = device;
        this.sdk = sdk;
        this.seq = seq;
    }

    public int getAgree() {
        return agree;
    }

    public DEVICE getDevice() {
        return device;
    }

    public String getSeq() {
        return seq;
    }
}
