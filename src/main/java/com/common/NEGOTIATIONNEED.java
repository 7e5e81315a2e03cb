/*
 * Message built only for sending: the constructor fixes the two parties and the common sdid,
 * device, sdk and seq fields, and no accessor reads them back.
 */
package com.common;

/**
 * The callee asks the caller for a new offer.
 */
public class NEGOTIATIONNEED {
    private String cmd;
    private ID callerId;
    private ID calleeId;
    private ID sdid;
    private DEVICE device;
    private SDK sdk;
    private String seq;

    public NEGOTIATIONNEED(String cmd, ID callerId, ID calleeId, ID sdid, DEVICE device, SDK sdk, String seq) {
        this.cmd = cmd;
        this.callerId = callerId;
        this.calleeId = calleeId;
        this.sdid = sdid;
        this.device = device;
        this.sdk = sdk;
        this.seq = seq;
    }
}
