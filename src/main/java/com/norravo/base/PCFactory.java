/*
 * All members are static and synchronized on the class, so factory creation, ICE list changes and
 * disposal never interleave. instance() needs ClientContext's application context to be set first;
 * the EGL contexts are optional.
 */
package com.norravo.base;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

import org.webrtc.MediaConstraints;
import org.webrtc.PeerConnection;
import org.webrtc.PeerConnectionFactory;

/**
 * The one peer connection factory the channels and local streams share, made on first use and
 * dropped by dispose(), and the ICE servers every new peer connection gets.
 */
final class PCFactory {
    private static PeerConnectionFactory factory;
    private static final List<PeerConnection.IceServer> iceServers = new ArrayList<>();

    static synchronized void initializeAndroidGlobal(Context context) {
        PeerConnectionFactory.initializeAndroidGlobal(context);
    }

    static synchronized void addIceServer(PeerConnection.IceServer iceServer) {
        // Servers equal by IceServer.equals are ignored, so adding the same server twice keeps one
        // entry.
        if (!iceServers.contains(iceServer)) {
            iceServers.add(iceServer);
        }
    }

    static synchronized PeerConnectionFactory instance() {
        if (factory == null) {
            initializeAndroidGlobal(ClientContext.getApplicationContext());
            factory = new PeerConnectionFactory();
            RTCContext rtcContext = ClientContext.getRTCContext();
            if (rtcContext != null) {
                // Acceleration options are applied only when the factory is created. Setting them
                // in ClientContext later has no effect until dispose and re-creation.
                factory.setVideoHwAccelerationOptions(rtcContext.localEglContext(), rtcContext.remoteEglContext());
            }
        }
        return factory;
    }

    static synchronized PeerConnection createPeerConnection(PeerConnection.Observer observer) {
        // Each connection gets a copy of the current list, so servers added later affect only
        // connections created afterwards.
        return instance().createPeerConnection(new ArrayList<>(iceServers), new MediaConstraints(), observer);
    }

    static synchronized void dispose() {
        if (factory != null) {
            factory.dispose();
            factory = null;
        }
    }
}
