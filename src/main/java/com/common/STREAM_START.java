/*
 * Message announcing a stream between callerId and calleeId; the constructor fixes all nine
 * fields. Getters expose streamId, streamType and seq, so a receiver can match an incoming stream
 * to its kind before the media arrives. streamType is stored as the string given, unchecked.
 */
package com.common;

/**
 * Announces a stream by id and type ("VIDEO" or "SCREEN") before its media arrives.
 */
public class STREAM_START {
    private String cmd;
    private ID callerId;
    private ID calleeId;
    private String streamId;
    private String streamType;
    private ID sdid;
    private DEVICE device;
    private SDK sdk;
    private String seq;

    public STREAM_START(String cmd, ID callerId, ID calleeId, String streamId, String streamType, ID sdid, DEVICE device, SDK sdk, String seq) {
        this.cmd = cmd;
        this.callerId = callerId;
        this.calleeId = calleeId;
        this.streamId = streamId;
        this.streamType = streamType;
        this.sdid = sdid;
        this.device = device;
        this.sdk = sdk;
        this.seq = seq;
    }

    public String getStreamId() {
        return streamId;
    }

    public String getStreamType() {
        return streamType;
    }

    public String getSeq() {
        return seq;
    }
}
