package t3.utils;

import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * A thread with a name, so background work shows up readably in logs and thread dumps. It is a
 * daemon: background work never keeps the program running after its window closed.
 */
public class NamedThread extends Thread {

    public NamedThread(Runnable task, String name) {
        super(task, name);
        setDaemon(true);
    }

    /**
     * Threads named "prefix-1", "prefix-2", ...
     */
    public static ThreadFactory threadFactory(String prefix) {
        AtomicInteger count = new AtomicInteger();
        return task -> new NamedThread(task, prefix + "-" + count.incrementAndGet());
    }
}
