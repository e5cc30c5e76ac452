package MITI.util.thread;

import MITI.util.log.MIRLogger;

import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * Custom implementation of ThreadPoolExecutor that names and groups threads
 * from the same thread pool.
 *
 */
public class SimpleThreadPool extends ThreadPoolExecutor {

    /**
     * Captured on the thread that constructs the pool. Every task starts with these values.
     */
    private ThreadVariable.ThreadState state = ThreadVariable.getState();

    /**
     * The buffered logger that beforeExecute installed for the task running on each worker.
     */
    private ThreadLocal<SimpleThreadLogger> taskLogger = new ThreadLocal<SimpleThreadLogger>();

    /**
     * Constructor
     *
     * @param name for the thread pool
     */
    public SimpleThreadPool(String name, int numThreads) {
        this(name, numThreads, false);
    }
    public SimpleThreadPool(String name, int numThreads, boolean daemon) {
        // Fixed size with an unbounded queue: extra tasks wait instead of being rejected, and the
        // keep-alive never applies.
        super(numThreads, numThreads, 0l,
              TimeUnit.MILLISECONDS, new LinkedBlockingQueue<Runnable>(),
              new SimpleThreadFactory(name, daemon));
    }

    /**
     * Shuts the pool down and waits until all its tasks have terminated.
     */
    public void close() {
        if (!isShutdown())
            shutdown();
        if (!isTerminated()) {
            try {
                // Waits in 10-second steps until all tasks finish. An interrupt ends the wait
                // while tasks may still be running.
                while (!awaitTermination(10, TimeUnit.SECONDS)) {
                }
            } catch (InterruptedException e) {
                //Stop waiting when interrupted, and keep the interrupt for the caller
                Thread.currentThread().interrupt();
            }
        }
    }

    protected SimpleThreadLogger newLogger(MIRLogger main){
       return new SimpleThreadLogger(main);
    }

    protected void beforeExecute (Thread t, Runnable r) {
        ThreadVariable.setState(state);
        // Each task gets a new buffered logger wrapping the worker thread's current logger.
        taskLogger.set(newLogger(MIRLogger.getLogger()));
        MIRLogger.setLogger(taskLogger.get());
        super.beforeExecute(t, r);
    }

    protected void afterExecute(Runnable r, Throwable t) {
        // Emits what a task that is no SimpleTask logged; a SimpleTask has already flushed it.
        SimpleThreadLogger.unwrap(taskLogger.get());
        // Clears values so they do not carry over to the next task on the same thread.
        ThreadVariable.clear();
        super.afterExecute(r, t);
    }
}
