/*
 * Message object whose eight fields are fixed by the constructor, since no setter exists. Getters
 * expose only candidateSDP and seq, so code reading a received candidate sees just the candidate
 * JSON text and the sequence string.
 */
package com.common;

/**
 * One ICE candidate, as the JSON text {"type":"candidates","candidate","sdpMLineIndex","sdpMid"}.
 */
public class CANDIDATE {
    private String cmd;
    private ID callerId;
    private ID calleeId;
    private String candidateSDP;
    private ID sdid;
    private DEVICE device;
    private SDK sdk;
    private String seq;

    public CANDIDATE(String cmd, ID callerId, ID calleeId, String candidateSDP, ID sdid, DEVICE device, SDK sdk, String seq) {
        this.cmd = cmd;
        this.callerId = callerId;
        this.calleeId = calleeId;
        this.candidateSDP = candidateSDP;
        this.sdid = sdid;
        this.device = device;
        this.sdk = sdk;
        this.seq = seq;
    }

    public String getCandidateSDP() {
        return candidateSDP;
    }

    public String getSeq() {
        return seq;
    }
}
