/*
 * Holds the ICE server list, which starts empty. The setter rejects null, so getIceServers never
 * returns null.
 */
package com.norravo.base;

import java.util.ArrayList;
import java.util.List;

import org.webrtc.PeerConnection;

/**
 * Client configuration: the ICE servers the peer connections use.
 */
public class ClientConfiguration {
    private List<PeerConnection.IceServer> iceServers = new ArrayList<>();

    public void setIceServers(List<PeerConnection.IceServer> iceServers) throws WoogeenIllegalArgumentException {
        if (iceServers == null) {
            throw new WoogeenIllegalArgumentException("ICE servers cannot be null.");
        }
        // The caller's list is stored by reference, not copied, so later changes to it show
        // through getIceServers.
        this.iceServers = iceServers;
    }

    public List<PeerConnection.IceServer> getIceServers() {
        return iceServers;
    }
}
