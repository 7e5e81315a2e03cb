// Plain stand-in for WebRTC (org.webrtc), the native media engine, camera and renderer, which cannot
// run here: a data channel. A channel is paired with the remote connection's channel of the same
// negotiation (both peers run in one JVM here), and what one sends reaches the other's observers.
package org.webrtc;

import java.nio.ByteBuffer;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class DataChannel {
    public static class Init {
    }

    public static class Buffer {
        public final ByteBuffer data;
        public final boolean binary;

        public Buffer(ByteBuffer data, boolean binary) {
            this.data = data;
            this.binary = binary;
        }
    }

    public interface Observer {
        void onBufferedAmountChange(long previousAmount);

        void onStateChange();

        void onMessage(Buffer buffer);
    }

    final String label;
    volatile DataChannel peer;
    private volatile boolean closed;
    private final List<Observer> observers = new CopyOnWriteArrayList<>();

    DataChannel(String label) {
        this.label = label;
    }

    public void registerObserver(Observer observer) {
        observers.add(observer);
    }

    public boolean send(Buffer buffer) {
        DataChannel remote = peer;
        if (closed || remote == null || remote.closed) {
            return false;
        }
        for (Observer observer : remote.observers) {
            // Observers run on the sender's thread before send returns; WebRTC calls them later on
            // its own thread.
            observer.onMessage(new Buffer(buffer.data.duplicate(), buffer.binary));
        }
        return true;
    }

    public void close() {
        if (!closed) {
            closed = true;
            for (Observer observer : observers) {
                observer.onStateChange();
            }
        }
    }

    public void dispose() {
        close();
    }
}
