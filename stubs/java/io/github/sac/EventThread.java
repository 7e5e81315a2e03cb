// Replacement for the SocketCluster Java client (io.github.sac), which no registry serves: the one
// thread that connecting runs on.
package io.github.sac;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class EventThread {
    private static final ExecutorService service = Executors.newSingleThreadExecutor(r -> {
        Thread thread = new Thread(r, "EventThread");
        thread.setDaemon(true);
        return thread;
    });

    public static void exec(Runnable task) {
        service.execute(task);
    }
}
