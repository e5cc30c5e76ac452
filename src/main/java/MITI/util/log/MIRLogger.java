package MITI.util.log;

import MITI.util.text.MessageLiteral;
import MITI.util.text.MessageLiteral.MessageLevel;
import MITI.util.thread.ThreadVariable;

import java.util.ArrayList;
import java.util.Collection;

/**
 * @see LogEvent
 * @see LogEventHandler
 *
 * ThreadLocal Logger for Log Events.
 *
 * Each Thread can have its own Logger. The Logger set using MIRLogger.setLogger(myLogger) will be "the one"
 */

public class MIRLogger {

	/**
	 * The fall back logger when none is given... it prints to System.out
	 */
	private static MIRLogger STD_OUT = new MIRLogger(PrintStreamLogEventHandler.STD_OUT);

	/**
	 * The default logger when loggers.initialValue is invoked the first time
	 */
	private static MIRLogger DEFAULT_LOGGER = null;

	/**
	 * Allows each thread to have its own logger.
	 */
	private static ThreadVariable<MIRLogger> loggers = new ThreadVariable<MIRLogger>(){
		@Override
		protected synchronized MIRLogger initialValue() {
			// A thread that never called setLogger gets the first logger created by init, or the
			// stdout logger if init has not run yet.
			return (DEFAULT_LOGGER != null) ? DEFAULT_LOGGER : STD_OUT;
		}
	};

	/**
	 * @param logger
	 *
	 *  Sets a thread specific logger.
	 */
	public static void setLogger(MIRLogger logger){
		loggers.set(logger);
	}

	/**
	 * @return The logger for this thread
	 */
	public static MIRLogger getLogger(){
		return loggers.get();
	}

	/**
	 * Removes the logger for this thread.
	 */
	public static void clear(){
		loggers.remove();
	}

    /**
     * ENV_MIR_LOG_LEVEL holds the name of the environment variable to look for the logger level.
     */
    public static final String ENV_MIR_LOG_LEVEL = "MIR_LOG_LEVEL";
	
	/**
	 * Gets the environment variable ENV_MIR_LOG_LEVEL and tries to convert it to an int.
	 * @return The value of the env var or INFO
	 */
	private static MessageLiteral.MessageLevel getEnvGlobalLogLevel(){	
		MessageLevel level = null;
		String logLevel = System.getenv(ENV_MIR_LOG_LEVEL);
		if (logLevel != null && !logLevel.isEmpty()) {
			try {
				// The variable holds an ordinal index, so "2" selects values()[2]. Text, or an
				// index that is negative or out of range, is ignored.
				level = MessageLevel.values()[Integer.parseInt(logLevel)]; 
			} catch (ArrayIndexOutOfBoundsException | NumberFormatException e) {
			}
		} 
		// NONE is also turned into INFO, so the variable can never switch logging off.
		if (level == null || level == MessageLevel.NONE ){
			level = MessageLevel.INFO;
		}
		return level;
	}

	/**
	 * The minimum message level to send to handlers.
	 */
	private static MessageLevel globalLevel = getEnvGlobalLogLevel();

	private ArrayList<LogEventHandler> handlers = new ArrayList<LogEventHandler>();
	private MessageLevel localLevel;

	public static MIRLogger getNullLogger(){
		// This logger has no handlers, so every event sent to it is dropped.
		return new MIRLogger();
	}
	/**
	 * @param handlers
	 * @return The newly created MIRLogger
	 *
	 * Method to instantiate a MIRLogger and set it as this thread's logger; the
	 * first one created also becomes the default logger.
	 */
	public static MIRLogger init(LogEventHandler... handlers){
		MIRLogger logger = new MIRLogger(handlers);
		// Only the first init sets the shared default. Later calls only replace the calling
		// thread's logger.
		if (MIRLogger.DEFAULT_LOGGER == null){
			DEFAULT_LOGGER = logger;
		}
		MIRLogger.setLogger(logger);
		return logger;
	}

	/**
	 * @param handlers
	 *
	 * Internal cons for initialization.
	 */
	protected MIRLogger(LogEventHandler... handlers){
		if (handlers != null) {
			for (LogEventHandler handler : handlers) {
				// Null handlers are skipped here, so log never has to check for them.
				if (handler != null) {
					this.handlers.add(handler);
				}
			}
		}
	}

	/**
	 * @see LogEvent
	 * @param event
	 *
	 * Sends the log event to all registered handlers
	 */
	public synchronized void log(LogEvent event){
		for (LogEventHandler handler : this.handlers){
			// Filtering uses this logger's effective level, which is the local level if set and
			// the global level otherwise.
			handler.log(event, getLevel());
		}
	}

	/**
	 * If there is a buffered handler returns the buffer from that handler
	 * @return The buffer of events from the BufferedLogEventHandler or null
	 */
	public synchronized Collection<LogEvent> getEvents(){
		for (LogEventHandler handler : this.handlers){
			// Returns the live list of the first buffered handler, or null when there is none.
			if (handler instanceof BufferedLogEventHandler){
				return ((BufferedLogEventHandler)handler).getEvents();
			}
		}
		return null;
	}

	/**
	 * @return indication of whether we are in debug
	 *
	 * A quick method for clients to check any debug config.
	 */
	public static boolean isDebug(){
		return getLogger().getLevel() >= MessageLiteral.DEBUG;
	}

	/**
	 * @return the global log level
	 */
	public static int getGlobalLevel(){
		return globalLevel.ordinal();
	}

	/**
	 * @param level
	 *
	 * Sets a new global log level
	 */
	public static void setGlobalLevel(int level){
		MessageLevel newLevel = MessageLevel.getById(level);
		// An unknown id leaves the global level unchanged. setLocalLevel instead stores null,
		// which falls back to the global level.
		if (newLevel != null){
			globalLevel = newLevel;
		}
	}

	/**
	 * @return the local log level
	 */
	public int getLocalLevel(){
		// -1 means no local level is set.
		return localLevel != null ? localLevel.ordinal() : -1;
	}

	/**
	 * @param level
	 *
	 * Sets a new local log level
	 */
	public void setLocalLevel(int level){
		localLevel = MessageLevel.getById(level);
	}

	/**
	 * @return the effective readable logging level
	 */
	public int getLevel(){
		return localLevel != null ? localLevel.ordinal() : globalLevel.ordinal();
	}
}
