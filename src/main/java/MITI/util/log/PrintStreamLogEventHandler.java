package MITI.util.log;

import java.io.PrintStream;

/**
 * @see LogEvent
 * @see LogEventHandler
 * @see MIRLogger
 *
 * Prints a one line text version of the event using the e.toString() to a PrintStream (stdout by default)
 */
public class PrintStreamLogEventHandler extends LogEventHandler {

	/**
	 * StdOut impl
	 */
	public static PrintStreamLogEventHandler STD_OUT = new PrintStreamLogEventHandler(System.out);

	/**
	 * The stream to write to
	 */
	private PrintStream out;

	/**
	 * @param stream to write to
	 *
	 * Cons for the impl
	 */
	public PrintStreamLogEventHandler(PrintStream stream){
		this.out = stream;
	}

	@Override
	public void log(LogEvent event) {
		// After close, out is null and later events are dropped silently.
		if (this.out != null){
			out.println(format(event));
			if (event.getStackTrace() != null) {
				out.println(event.getStackTrace());
			}
			// Flushes each event so it appears immediately.
			out.flush();
		}
	}

	/**
	 * @param event
	 * @return String the e.toString()
	 */
	protected String format(LogEvent event){
		return event.toString();
	}

	@Override
	public void close() {
		if (this.out != null){
			out.flush();
			// This also closes the wrapped stream. Closing STD_OUT closes System.out for the whole
			// process.
			out.close();
		}
		this.out = null;
	}
}
