/*
 * Splits bytes written to it into log events and hands each one to processEvent. The input may mix
 * plain text lines with framed XML records; a frame is a fixed header holding an 8-character
 * decimal byte count, followed by exactly that many bytes of XML, the layout XmlLogEventHandler
 * writes. A three-state parser keeps one byte buffer across calls, so a line or frame may be split
 * over any number of writes. close emits leftover bytes as a text event.
 */
package MITI.util.log;

import MITI.util.DateUtil;
import MITI.util.XmlUtil;
import MITI.util.text.MessageLiteral;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Element;

/**
 * Parses the stream pushed into it for MIR XML log format.
 * Does not close the stream in order to allow repeated writing to it.
 */
public abstract class MimbLogOutputStream extends OutputStream {
	/**
	 * Parser states: matching a header, collecting a text line, or collecting an XML body of known
	 * length.
	 */
	private static final int PROCESSING_HEADER = 1;
	private static final int PROCESSING_TEXT   = 2;
	private static final int PROCESSING_XML    = 3;
	
	public final static byte[] MIR_LOG_EVENT_HEADER_START;
	public final static byte[] MIR_LOG_EVENT_HEADER_END;
	/**
	 * Width of the size field; the digits are left-aligned and padded with spaces.
	 */
	public final static int MIR_LOG_EVENT_HEADER_SIZE_LEN = 8;
	private static final int MIR_LOG_EVENT_HEADER_TOTAL_LEN;
	static {
		try {
			MIR_LOG_EVENT_HEADER_START = "<!-- MIRLog size=".getBytes("UTF-8");
		} catch (UnsupportedEncodingException ex) {
			throw new IllegalStateException(ex);
		}
		try {
			MIR_LOG_EVENT_HEADER_END = " -->".getBytes("UTF-8");
		} catch (UnsupportedEncodingException ex) {
			throw new IllegalStateException(ex);
		}
		// With the current markers this is 17 + 8 + 4 = 29 bytes.
		MIR_LOG_EVENT_HEADER_TOTAL_LEN = MIR_LOG_EVENT_HEADER_START.length + MIR_LOG_EVENT_HEADER_SIZE_LEN + MIR_LOG_EVENT_HEADER_END.length;
	}

	/**
	 * Holds header bytes, a text line or an XML body, depending on state.
	 */
	private ByteArrayOutputStream buffer = new ByteArrayOutputStream(100*1024);
	private int state = PROCESSING_HEADER;
	/**
	 * Size parsed from the header's digits; it is the exact byte length of the XML body that
	 * follows.
	 */
	private int bytesToProcess = 0;
	private DocumentBuilder documentBuilder;
	
	protected MimbLogOutputStream() {
		try {
			// One builder is reused to parse each XML frame.
			this.documentBuilder = XmlUtil.getDocumentBuilder();
		} catch (ParserConfigurationException ex) {
			throw new IllegalStateException(ex);
		}
	}
	
	@Override
	public void close() throws IOException {
		// Forcing text state and feeding a newline emits any partial header, line or XML body as a
		// text event; reset then empties the buffer, so the loop runs once.
		while (buffer.size() > 0) {
			state = PROCESSING_TEXT;
			append(new byte[]{0x0a}, 0, 1);	//append a new line to force processing of the remnants
		}
	}
	
	@Override
	public void write(byte[] data, int off, int len) throws IOException {
		append(data, off, len);
	}
	
	@Override
	public void write(byte[] data) throws IOException {
		this.write(data, 0, data.length);
	}
	
	@Override
	public void write(int b) throws IOException {
		byte[] data = new byte[1];
		data[0] = (byte)b;
		this.write(data);
	}

	protected abstract void processEvent(LogEvent event);

	private void append(byte[] data, int off, int len) throws UnsupportedEncodingException {
		byte b;
		//Transfer to buffer all the bytes we wish to append
		for (int i = 0; i < len; i += 1) {
			// Positions past the end of data are skipped, not treated as an error.
			if ((i + off) < data.length) {
				b = data[i + off];
				if (state == PROCESSING_HEADER) {
					if (buffer.size() < MIR_LOG_EVENT_HEADER_START.length) {
						// A byte that breaks the header match switches to text, keeping the bytes
						// already matched, and falls through so this byte is handled as text too.
						if (b != MIR_LOG_EVENT_HEADER_START[buffer.size()]) {
							state = PROCESSING_TEXT;
						}
					}
					if (state == PROCESSING_HEADER) {
						buffer.write(b);
						// Inside the size field only digits count and padding spaces are ignored,
						// e.g. "512     " gives 512.
						if (buffer.size() > MIR_LOG_EVENT_HEADER_START.length && buffer.size() <= MIR_LOG_EVENT_HEADER_START.length + MIR_LOG_EVENT_HEADER_SIZE_LEN) {
							int digit = b - 0x30;
							if (digit >= 0 && digit <= 9) {
								bytesToProcess = (bytesToProcess * 10) + digit;
							}
						} else if (buffer.size() == MIR_LOG_EVENT_HEADER_TOTAL_LEN) {
							buffer.reset();
							state = PROCESSING_XML;
							continue;
						}
					}
				}
				if (state == PROCESSING_TEXT) {
					// A newline ends the line, a carriage return is dropped so CRLF input works,
					// and an empty line produces no event.
					if (b == 0x0a) {
						if (buffer.size() > 0) {
							LogEvent event = new LogEvent();
							event.setText(buffer.toString("UTF-8"));
							processEvent(event);
						}
						reset();
					} else if (b != 0x0d) {
						buffer.write(b);
					}
				} else if (state == PROCESSING_XML) {
					buffer.write(b);
					// The body is complete only when exactly the announced number of bytes has
					// been buffered.
					if (buffer.size() == bytesToProcess) {
						LogEvent event = new LogEvent();
						// If the body cannot be parsed, its raw text becomes the event text.
						if (! deserializeLogEvent(event, buffer.toByteArray(), 0, buffer.size())) {
							event.setText(buffer.toString("UTF-8"));
						}
						processEvent(event);
						reset();
					}
				}
			}
		}
	}
	
	private void reset() {
		state = PROCESSING_HEADER;
		bytesToProcess = 0;
		buffer.reset();
	}
	
	/**
	 * Reads back the attributes and element text of the Message element; any exception during
	 * parsing or conversion makes it return false.
	 */
	private boolean deserializeLogEvent(LogEvent event, byte[] buf, int off, int len) {
		try {
			Element root = documentBuilder.parse(new ByteArrayInputStream(buf, off, len)).getDocumentElement();
			if (root == null) return false;
			event.setThreadId(root.getAttribute("threadId"));
			event.setCode(root.getAttribute("code"));
			event.setLevel(MessageLiteral.MessageLevel.getId(root.getAttribute("type")));
			if (root.hasAttribute("stackTrace")) event.setStackTrace(root.getAttribute("stackTrace"));
			String time = root.getAttribute("timestamp");
			// Timestamp is optional; when present it is parsed as a UTC date.
			if (time != null && time.length() > 0) event.setTime(DateUtil.parseUtcDate(time).getTime());
			event.setText(XmlUtil.getElementValue(root));
			return true;
		} catch (Exception e) {
		}
		return false;
	}
}
