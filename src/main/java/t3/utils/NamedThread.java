package t3.utils;

import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * A thread with a name, so background work shows up readably in logs and thread dumps.
 */
public class NamedThread extends Thread {

    public NamedThread(Runnable task, String name) {
        super(task, name);
    }

    /**
     * Threads named "prefix-1", "prefix-2", ...; they are daemons so an idle pool never keeps
     * the program running.
     */
    public static ThreadFactory threadFactory(String prefix) {
        AtomicInteger count = new AtomicInteger();
        return task -> {
            Thread thread = new NamedThread(task, prefix + "-" + count.incrementAndGet());
            thread.setDaemon(true);
            return thread;
        };
    }
}
