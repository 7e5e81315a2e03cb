package com.common;

/**
 * Sent once the socket is up; the server answers with CHECK_IN_REC.
 */
public class CHECK_IN {
    private String cmd;
    private ID uid;
    private ID sdid;
    private DEVICE device;
    private SDK sdk;
    private String seq;

    /**
     * Every field is fixed at construction. cmd is passed in, so the caller supplies the command
     * string.
     */
    public CHECK_IN(String cmd, ID uid, ID sdid, DEVICE device, SDK sdk, String seq) {
        this.cmd = cmd;
        this.uid = uid;
        this.sdid = sdid;
        this.device = device;
        this.sdk = sdk;
        this.seq = seq;
    }
}
