/*
 * Decouples the P2P client from its transport: an implementation connects from a connection
 * string, sends messages for a sender, and reports incoming messages and server disconnects to the
 * observers registered with it.
 */
package com.norravo.p2p;

import com.norravo.base.ActionCallback;

/**
 * <br>
 * Signaling channel abstraction.
 *
 */
public interface SignalingChannelInterface {
    public interface SignalingChannelObserver {
        public abstract void onMessage(String sender, String message);

        public abstract void onServerDisconnected();
    }

    public void addObserver(SignalingChannelObserver observer);

    public  void removeObserver(SignalingChannelObserver observer);

    public void connect (String connection, ActionCallback<String> callback);

    public void disconnect (ActionCallback<Void> callback);

    public void sendMessage(String message, String sender, ActionCallback<Void> callback);

    public String getSessionId();
}
