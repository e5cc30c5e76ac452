package MITI.util.log;

import MITI.util.text.MessageLiteral;

import java.io.PrintWriter;
import java.io.StringWriter;

/**
 * @see LogEventHandler
 * @see MIRLogger
 *
 * One log message: its text, level (the MessageLiteral levels), code, thread id, creation time and
 * an optional stack trace.
 */
public class LogEvent {

	private String text;
	private int level;
	private String code;
	private String threadId = null;
	private long time = System.currentTimeMillis();
	private String stackTrace = null;

	public LogEvent() {
	}

	public LogEvent(String text, int level, String code) {
		this.text = text;
		this.level = level;
		this.code = code;
	}

	public String getText() {
		return text;
	}

	public void setText(String text) {
		this.text = text;
	}

	public int getLevel() {
		return level;
	}

	public void setLevel(int level) {
		this.level = level;
	}

	public String getCode() {
		return code;
	}

	public void setCode(String code) {
		this.code = code;
	}

	public String getThreadId() {
		return threadId;
	}

	public void setThreadId(String threadId) {
		this.threadId = threadId;
	}

	public long getTime() {
		return time;
	}

	public void setTime(long time) {
		this.time = time;
	}

	public String getStackTrace() {
		return stackTrace;
	}

	public void setStackTrace(String stackTrace) {
		this.stackTrace = stackTrace;
	}

	/**
	 * Stores the printed stack trace of the throwable.
	 */
	public void setStackTrace(Throwable throwable) {
		StringWriter sw = new StringWriter();
		throwable.printStackTrace(new PrintWriter(sw));
		this.stackTrace = sw.toString();
	}

	/**
	 * Turns a STATUS event into an INFO event.
	 */
	public void useInfoForStatus() {
		if (level == MessageLiteral.STATUS) {
			level = MessageLiteral.INFO;
		}
	}

	@Override
	public String toString() {
		return MessageLiteral.convertLevelToText(level) + " " + (code != null ? code : "") + " " + (text != null ? text : "");
	}
}
