/*
 * Sends log events through XmlLogEventHandler into a MimbLogOutputStream and checks MIRLogger's
 * level filtering. The stream's processEvent is overridden to collect events in a list. The stream
 * parses XML events back into LogEvent objects and turns plain text written between them into
 * events of its own. The After method restores the global INFO level and clears the logger so
 * levels set here do not carry into other tests.
 */
package MITI.util.log;

import static org.junit.Assert.*;

import MITI.util.text.MessageLiteral;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Test;

public class LoggingTest {

	private List<LogEvent> events = new ArrayList<>();

	/**
	 * Overriding processEvent captures each decoded event in arrival order, which the assertions
	 * index into.
	 */
	private MimbLogOutputStream stream = new MimbLogOutputStream() {
		@Override
		protected void processEvent(LogEvent event) {
			events.add(event);
		}
	};

	@After
	public void resetLevels() {
		MIRLogger.setGlobalLevel(MessageLiteral.INFO);
		MIRLogger.clear();
	}

	@Test
	public void xmlEventsComeBackThroughTheStream() throws Exception {
		XmlLogEventHandler handler = new XmlLogEventHandler(stream);
		// The text holds XML special characters, quotes, a non-ASCII letter and a newline, and all
		// of them must come back unchanged.
		LogEvent sent = new LogEvent("Caf\u00e9 <&> \"done\"\nnext", MessageLiteral.ERROR, "MIR-1");
		sent.setThreadId("worker-1");
		sent.setStackTrace(new IllegalStateException("boom"));
		handler.log(sent);
		stream.write("plain line\r\n".getBytes("UTF-8"));
		handler.log(new LogEvent("second", MessageLiteral.WARNING, ""));
		stream.write("tail".getBytes("UTF-8"));
		// close delivers the trailing text, which has no line end, as its own event.
		stream.close();

		assertEquals(4, events.size());
		LogEvent back = events.get(0);
		assertEquals(sent.getText(), back.getText());
		assertEquals(MessageLiteral.ERROR, back.getLevel());
		assertEquals("MIR-1", back.getCode());
		assertEquals("worker-1", back.getThreadId());
		assertEquals(sent.getStackTrace(), back.getStackTrace());
		assertEquals(sent.getTime(), back.getTime());
		// The CR LF is stripped from the plain line.
		assertEquals("plain line", events.get(1).getText());
		assertEquals(MessageLiteral.WARNING, events.get(2).getLevel());
		// An event logged without an exception has a null stack trace, and an empty code is
		// accepted.
		assertNull(events.get(2).getStackTrace());
		assertEquals("tail", events.get(3).getText());
	}

	@Test
	public void aLargeEventKeepsItsSize() throws Exception {
		// Ten million characters check that a large event arrives whole; the newline-ended write
		// after it still comes through as a separate event.
		char[] text = new char[10 * 1000 * 1000];
		Arrays.fill(text, 'x');
		new XmlLogEventHandler(stream).log(new LogEvent(new String(text), MessageLiteral.INFO, "BIG"));
		stream.write("after\n".getBytes("UTF-8"));
		assertEquals(2, events.size());
		assertEquals(text.length, events.get(0).getText().length());
		assertEquals("after", events.get(1).getText());
	}

	@Test
	public void levelsFilterWhatReachesAHandler() throws Exception {
		BufferedLogEventHandler buffer = new BufferedLogEventHandler();
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		MIRLogger logger = MIRLogger.init(buffer, new PrintStreamLogEventHandler(new PrintStream(out, true, "UTF-8")));
		assertSame(logger, MIRLogger.getLogger());

		// Global WARNING drops INFO, but a local DEBUG level on this logger lets DEBUG through and
		// makes isDebug true. Setting -1 removes the local level, so STATUS is dropped again under
		// WARNING.
		MIRLogger.setGlobalLevel(MessageLiteral.WARNING);
		logger.log(new LogEvent("kept", MessageLiteral.ERROR, "E1"));
		logger.log(new LogEvent("dropped", MessageLiteral.INFO, "I1"));
		logger.setLocalLevel(MessageLiteral.DEBUG);
		assertTrue(MIRLogger.isDebug());
		logger.log(new LogEvent("local", MessageLiteral.DEBUG, "D1"));
		logger.setLocalLevel(-1);
		logger.log(new LogEvent("dropped again", MessageLiteral.STATUS, "S1"));

		// getEvents reads from the buffer handler, so clearing the buffer empties it too.
		assertEquals(2, logger.getEvents().size());
		assertEquals("kept", buffer.getEvents().get(0).getText());
		assertEquals("local", buffer.getEvents().get(1).getText());
		// The print handler writes level, code and text, one event per line.
		assertEquals("ERROR E1 kept" + System.lineSeparator() + "DEBUG D1 local" + System.lineSeparator(), out.toString("UTF-8"));
		buffer.clear();
		assertTrue(logger.getEvents().isEmpty());
	}
}
