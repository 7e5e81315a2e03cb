// Replacement for the SocketCluster Java client (io.github.sac), which no registry serves: the
// answer to a request (subscribe), called with the channel name, the server's error and data.
package io.github.sac;

public interface Ack {
    void call(String name, Object error, Object data);
}
