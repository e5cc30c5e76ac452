package MITI.util.log;

/**
 * @see LogEvent
 * @see BufferedLogEventHandler
 * @see MIRLogger
 *
 * Base class for any log event handler.
 */
public abstract class LogEventHandler {
	
	protected abstract void log(LogEvent event);
	
	/**
	 * Passes the event on only when its level is at or below the threshold. A threshold of 3
	 * passes levels 0 to 3.
	 */
	protected void log(LogEvent event, int level) {
		if (event.getLevel() <= level) log(event);
	}

	/**
	 * Informs handler that the stream is closing.
	 */
	public void close(){
		// nil op
	}
}
