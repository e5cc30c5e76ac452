/*
 * Routes log events either into a per-thread buffer or straight to the logger it wraps, and
 * replays a buffer into that logger on flush. wrap installs a pass-through instance unless a
 * SimpleThreadLogger is already current. Each wrap must be matched by an unwrap, which flushes the
 * buffer and restores the wrapped logger.
 */
package MITI.util.thread;

import MITI.util.log.BufferedLogEventHandler;
import MITI.util.log.LogEvent;
import MITI.util.log.MIRLogger;

import java.util.concurrent.ConcurrentLinkedQueue;

public class SimpleThreadLogger extends MIRLogger {

    private MIRLogger mainLogger;
    private BufferedLogEventHandler handler;
    private boolean useInfoForStatus;

    SimpleThreadLogger(MIRLogger mainLogger) {
        this(mainLogger, new BufferedLogEventHandler());
    }
    protected SimpleThreadLogger(MIRLogger mainLogger, BufferedLogEventHandler handler) {
        super(handler);
        this.mainLogger = mainLogger;
        this.handler = handler;
    }

    public void setUseInfoForStatus(boolean use) {
        this.useInfoForStatus=use;
    }

    @Override
    public synchronized void log(LogEvent event) {
        if (useInfoForStatus)
            event.useInfoForStatus();
        // A null handler marks a pass-through instance made by wrap. Buffered instances also stamp
        // each event with the thread name.
        if (handler != null) {
            event.setThreadId(Thread.currentThread().getName());
            super.log(event);
        } else {
            mainLogger.log(event);
        }
    }

    private void flush() {
        if (handler != null) {
            // Locking the main logger keeps flushes from several threads from interleaving their
            // events.
            synchronized(mainLogger) {
                for (LogEvent event : handler.getEvents())
                    mainLogger.log(event);
                handler.clear();
            }
        }
    }

    private static ConcurrentLinkedQueue<SimpleThreadLogger> loggers = new ConcurrentLinkedQueue<SimpleThreadLogger>();
    static {
        // Flushes any loggers still registered when the JVM exits, so buffered events are not
        // lost.
        Runtime.getRuntime().addShutdownHook(new Thread() {
            public void run() {
                for (SimpleThreadLogger logger : loggers)
                    logger.flush();
            }
        });
    }

    public static SimpleThreadLogger wrap(MIRLogger current) {
        // Reusing an existing instance lets a task's events go into the buffer that a pool
        // installed before it ran.
        if (!(current instanceof SimpleThreadLogger)) {
            current = new SimpleThreadLogger(current, null);
            MIRLogger.setLogger(current);
        }
        loggers.add((SimpleThreadLogger)current);
        return (SimpleThreadLogger)current;
    }

    public static MIRLogger unwrap(SimpleThreadLogger logger) {
        loggers.remove(logger);
        logger.flush();
        MIRLogger.setLogger(logger.mainLogger);
        return logger.mainLogger;
    }
}
