package MITI.util.log;

import java.util.ArrayList;
import java.util.List;

/**
 * Buffers events in memory... waits for someone to read the buffer.
 */
public class BufferedLogEventHandler extends LogEventHandler {

	/**
	 * The log event buffer.
	 */
	private List<LogEvent> buffer = new ArrayList<LogEvent>();
	
	@Override
	public void log(LogEvent event) {
		buffer.add(event);
	}

	/**
	 * @return The event buffer.
	 */
	public List<LogEvent> getEvents() {
		// Returns the live list, not a copy, so it grows with later events and is emptied by
		// clear.
		return buffer;
	}
	
	/**
	 * @see LogEvent
	 * @see LogEventHandler
	 * @see MIRLogger
	 *
	 * Clears event buffer.
	 */
	public void clear() {
		buffer.clear();
	}
}
