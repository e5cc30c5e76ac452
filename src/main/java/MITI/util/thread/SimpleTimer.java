package MITI.util.thread;

import MITI.util.log.MIRLogger;

import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class SimpleTimer extends ScheduledThreadPoolExecutor {

    /**
     * Captured on the constructing thread and applied before every run.
     */
    private ThreadVariable.ThreadState state = ThreadVariable.getState();

    /**
     * The buffered logger that beforeExecute installed for the run in progress.
     */
    private ThreadLocal<SimpleThreadLogger> taskLogger = new ThreadLocal<SimpleThreadLogger>();

    /**
     * Constructor
     *
     * @param name for the thread pool
     */
    public SimpleTimer(String name) {
        // A single thread, so scheduled tasks never overlap.
        super(1, new SimpleThreadFactory(name, false));
        // Delayed tasks not yet started are dropped on shutdown.
        setExecuteExistingDelayedTasksAfterShutdownPolicy(false);
    }

    public void scheduleOnce(final SimpleTask task) {
        schedule(task, 0, TimeUnit.SECONDS);
    }

    public void schedule(final SimpleTask task, int periodSeconds) {
        schedule(task, 0, periodSeconds);
    }

    public void schedule(final SimpleTask task, int delaySeconds, int periodSeconds) {
        // Each run starts periodSeconds after the previous one ends, and periodSeconds must be
        // positive. call() catches Exception, so a failing task keeps being rescheduled.
        scheduleWithFixedDelay(new Runnable() {
            public void run() { task.call(); }
        }, delaySeconds, periodSeconds, TimeUnit.SECONDS);
    }

    public void close() {
        if (!isShutdown()) {
            shutdown();
        }
        if (!isTerminated()) {
            try {
                while (!awaitTermination(10, TimeUnit.SECONDS)) {
                }
            } catch (InterruptedException e) {
                //Stop waiting when interrupted, and keep the interrupt for the caller
                Thread.currentThread().interrupt();
            }
        }
    }

    protected void beforeExecute (Thread t, Runnable r) {
        ThreadVariable.setState(state);
        // Each run gets a new buffered logger wrapping the current one.
        taskLogger.set(new SimpleThreadLogger(MIRLogger.getLogger()));
        MIRLogger.setLogger(taskLogger.get());
        super.beforeExecute(t, r);
    }

    protected void afterExecute(Runnable r, Throwable t) {
        // Emits what a run that is no SimpleTask logged; a SimpleTask has already flushed it.
        SimpleThreadLogger.unwrap(taskLogger.get());
        ThreadVariable.clear();
        super.afterExecute(r, t);
    }
}
