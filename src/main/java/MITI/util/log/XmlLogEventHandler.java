/*
 * Writes each log event as one framed XML Message element that MimbLogOutputStream can parse back.
 * A frame is the header start, the UTF-8 byte length of the XML padded to eight characters, the
 * header end, then the XML bytes with no trailing newline. One Document serves as the element
 * factory for every event. If the document cannot be built in the constructor, out stays null and
 * events are dropped.
 */
package MITI.util.log;

import MITI.util.DateUtil;
import MITI.util.XmlUtil;
import MITI.util.text.MessageLiteral;

import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintStream;

import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class XmlLogEventHandler extends LogEventHandler {
	private PrintStream out;
	private Document eventDoc;
	
	public XmlLogEventHandler(OutputStream out) {
		try {
			this.eventDoc = XmlUtil.getDocumentBuilder().newDocument();
			// close closes this PrintStream and with it the wrapped stream.
			this.out = new PrintStream(out);
		} catch (ParserConfigurationException e) {
			//do nothing....
		}
	}
	
	@Override
	public void log(LogEvent event) {
		// out is null after close or a failed constructor, and the event is then dropped.
		if (out != null){
			writeLogEventXml(event);
			out.flush();
		}
	}

	@Override
	public void close() {
		if (out != null){
			out.flush();
			out.close();
		}
		out = null;
	}
	
	private void writeLogEventXml(LogEvent event) {
		try {
			Element eventElement = eventDoc.createElement("Message");
			if (event.getThreadId() != null) eventElement.setAttribute("threadId", event.getThreadId());
			eventElement.setAttribute("type", MessageLiteral.convertLevelToText(event.getLevel()));
            eventElement.setAttribute("code", event.getCode());
            eventElement.setAttribute("timestamp", DateUtil.formatUtcDate(event.getTime()));
			if (event.getStackTrace() != null) eventElement.setAttribute("stackTrace", event.getStackTrace());
			XmlUtil.setElementValue(eventElement, event.getText());
			StringBuffer sb = new StringBuffer();
			XmlUtil.printXml(eventElement, sb, null, false);

			// The length counts UTF-8 bytes, not characters, matching the byte count the reader
			// waits for.
			byte[] buf = sb.toString().getBytes("UTF-8");
			out.write(MimbLogOutputStream.MIR_LOG_EVENT_HEADER_START);
			// Pads the decimal length with spaces and cuts it to eight characters, e.g. 512
			// becomes "512     ".
			String lenStr = (Integer.toString(buf.length) + "        ").substring(0, MimbLogOutputStream.MIR_LOG_EVENT_HEADER_SIZE_LEN);
			out.write(lenStr.getBytes("UTF-8"));
			out.write(MimbLogOutputStream.MIR_LOG_EVENT_HEADER_END);
			out.write(buf);
		} catch (IOException e) {
			//do nothing...
		}
	}
}
