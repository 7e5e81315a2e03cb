// Replacement for the SocketCluster Java client (io.github.sac), which no registry serves: event
// listeners by name, for events the server emits and the socket's own "disconnect" and "error".
package io.github.sac;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

public class Emitter {
    public interface Listener {
        void call(String event, Object data);
    }

    private final Map<String, List<Listener>> listeners = new ConcurrentHashMap<>();

    public Emitter on(String event, Listener listener) {
        List<Listener> list = listeners.get(event);
        if (list == null) {
            list = new CopyOnWriteArrayList<>();
            listeners.put(event, list);
        }
        list.add(listener);
        return this;
    }

    void handleEmit(String event, Object data) {
        List<Listener> list = listeners.get(event);
        if (list != null) {
            for (Listener listener : list) {
                listener.call(event, data);
            }
        }
    }
}
