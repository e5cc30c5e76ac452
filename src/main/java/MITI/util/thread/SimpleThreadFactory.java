package MITI.util.thread;

import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Puts the threads of a pool in one thread group named after the pool, and names them
 * name-1, name-2, ...
 */
public class SimpleThreadFactory implements ThreadFactory {

    private ThreadGroup group;
    private String name;
    private boolean daemon;
    private AtomicInteger count = new AtomicInteger();

    public SimpleThreadFactory(String name, boolean daemon) {
        this.group = new ThreadGroup(name);
        this.name = name;
        this.daemon = daemon;
    }

    @Override
    public Thread newThread(Runnable r) {
        Thread t = new Thread(group, r, name + "-" + count.incrementAndGet());
        t.setDaemon(daemon);
        return t;
    }
}
