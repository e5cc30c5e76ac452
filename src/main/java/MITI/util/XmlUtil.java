/*
 * Reads, writes and prints DOM trees. escapeXml replaces characters through the per-version table
 * of XmlVersion. printXml walks an element recursively, writing its attributes, child elements or
 * first text value, and getString uses it for a compact form. Parsed documents come from the
 * factory set up in getDocumentBuilderFactory, and the lookup helpers filter direct children
 * through isElementNode.
 */
package MITI.util;

import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.util.ArrayList;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

public class XmlUtil {

	/**
	 * Pairs a namespace prefix with its URI; it is used to filter nodes by URI and to build
	 * prefixed element names and xmlns declarations.
	 */
	public static class NsName {
		private String prefix;
		private String uri;

		public NsName(String prefix, String uri) {
			this.prefix = prefix;
			this.uri = uri;
		}

		public String getPrefix() {
			return prefix;
		}

		public String getUri() {
			return uri;
		}
	}

	public static final NsName NS_XMLNS_XSI = new NsName("xsi", "http://www.w3.org/2001/XMLSchema-instance");
	public static final NsName NS_XMI = new NsName("xmi", "http://www.omg.org/XMI");
	public static final NsName NS_MIR = new NsName("mir", "http://www.metaintegration.com/MIR_XMI_61");

	private static final String EOL = "\n";

	/**
	 * Escapes with the XML 1.0 table, where control characters other than tab, LF and CR are
	 * dropped rather than written as references.
	 */
	public static final String escapeXml(String name) {
		return escapeXml(name, XmlVersion.XML_10);
	}

	public static final String escapeXml11(String name) {
		return escapeXml(name, XmlVersion.XML_11);
	}

	/**
	 * Uses the configured version: under 1.0 any char below 0x20 counts as unprintable, including
	 * tab, LF and CR; under 1.1 only NUL does. The configuration is looked up again on each call.
	 */
	public static final boolean containsUnprintableXmlCharacters(String name) {
		if (name != null) {
			XmlVersion version = XmlVersion.get();
			for (int i = 0; i < name.length(); i++) {
				char c = name.charAt(i);
				if (c == 0x00 || version == XmlVersion.XML_10 && (c < 0x20)) {
					return true;
				}
			}
		}
		return false;
	}

	public static final String escapeXml(String name, XmlVersion version) {
		if (name != null) {
			StringBuffer sb = new StringBuffer(name.length() + 32);
			int start = 0; // last non-escaped character
			for (int i = 0; i < name.length(); i++) {
				char c = name.charAt(i);
				String escape = version.getEscape(c);
				if (escape != null) {
					// Copies the run since the last escape, then the replacement. An empty
					// replacement drops the char, e.g. "a<b" gives "a&lt;b".
					sb.append(name, start, i).append(escape);
					start = i + 1;
				}
			}
			// start moves past 0 only once an escape has happened, so a string that needs none is
			// returned as the same object without copying; null also comes back unchanged.
			if (start > 0) {
				return sb.append(name, start, name.length()).toString();
			}
		}
		return name;
	}

	public static void printXml(Element e, StringBuffer o) {
		printXml(e, o, "", true);
	}

	/**
	 * A non-null indent puts each attribute on its own line, and children get the indent doubled
	 * ("  " then "    "), so "" keeps everything flush left. A null indent writes attributes
	 * inline and passes null down. With useQualifiedXmlName false, a node's local name is used
	 * when it has one.
	 */
	public static void printXml(Element e, StringBuffer o, String indent, boolean useQualifiedXmlName) {
		boolean indentEndTag = true;
		boolean hasContent = false; // start tag has been closed with '>'
		String qElemName = null; // qualified element name
		if (useQualifiedXmlName) {
			qElemName = e.getNodeName();
		} else {
			qElemName = e.getLocalName();
			if (qElemName == null) {
				qElemName = e.getNodeName(); // all nodes do not have local names
			}
		}
		String curIndent = indent != null ? indent : "";
		String attrEol = indent != null ? EOL : "";

		// begin
		o.append(curIndent).append('<').append(qElemName);

		// attributes
		NamedNodeMap attrs = e.getAttributes();
		String qAName = null; // qualified attribute name
		for (int j = 0; j < attrs.getLength(); j++) {
			Node a = attrs.item(j);
			if (useQualifiedXmlName) {
				qAName = a.getNodeName();
			} else {
				qAName = a.getLocalName();
				if (qAName == null) {
					qAName = a.getNodeName(); // all nodes do not have local names
				}
			}
			// Unqualified output leaves out attributes whose name contains "xmlns:"; qualified
			// output keeps every attribute.
			if (useQualifiedXmlName || qAName.indexOf("xmlns:") < 0) {
				String value = escapeXml(a.getNodeValue());
				o.append(attrEol).append(curIndent).append(' ').append(qAName).append("=\"").append(value).append('"');
			}
		}

		// check children
		boolean hasChildren = false;
		NodeList children = e.getChildNodes();
		Node child = null;
		String newIndent = null;
		for (int j = 0; j < children.getLength(); j++) {
			child = children.item(j);
			if (child.getNodeType() == Node.ELEMENT_NODE) {
				if (!hasChildren) {
					hasChildren = true;
					if (!hasContent) {
						o.append(">").append(EOL);
						hasContent = true;
					} else {
						o.append(EOL);
					}
					if (indent != null) {
						newIndent = curIndent + curIndent;
					}
					indentEndTag = true;
				}
				printXml((Element) child, o, newIndent, useQualifiedXmlName);
			}
		}

		// text value
		if (!hasChildren) {
			// Text is written only when there are no child elements, so mixed content keeps only
			// its elements; e.g. with a null indent <a><b>t</b></a> prints
			// "<a>\n<b>t</b>\n</a>\n".
			String value = getElementValue(e);
			if (value != null && value.length() > 0) {
				value = escapeXml(value);
				o.append('>').append(value);
				hasContent = true;
				indentEndTag = false;
			}
		}
		// end
		if (hasContent) {
			if (indentEndTag) {
				o.append(curIndent);
			}
			o.append("</").append(qElemName).append(">").append(EOL);
		} else {
			// With no child element and no non-empty text the tag closes itself, e.g. "<a
			// x=\"1\"/>".
			o.append("/>").append(EOL);
		}
	}

	/**
	 * Compact form: no attribute line breaks, no indentation, local names, and xmlns: attributes
	 * left out.
	 */
	public static String getString(Element e) {
		StringBuffer sb = new StringBuffer();
		printXml(e, sb, null, false);
		return sb.toString();
	}

	/**
	 * Only a TEXT_NODE child counts here, unlike getElementValue, which also reads CDATA; without
	 * one, a new text node is appended after the existing children.
	 */
	public static void setElementValue(Element e, String value) {
		NodeList children = e.getChildNodes();
		Node child = null;
		for (int j = 0; j < children.getLength(); j++) {
			child = children.item(j);
			if (child.getNodeType() == Node.TEXT_NODE) {
				child.setNodeValue(value);
				return;
			}
		}
		// otherwise add a text value
		e.appendChild(e.getOwnerDocument().createTextNode(value));
	}

	public static String getNodeName(Node n) {
		// Local names exist only on nodes created namespace-aware; other nodes fall back to their
		// full node name.
		return n.getLocalName() != null ? n.getLocalName() : n.getNodeName();
	}

	/**
	 * Returns the value of the first text or CDATA child and ignores any later text, e.g. "a" for
	 * <x>a<y/>b</x>; a null node or one without text gives null.
	 */
	public static String getElementValue(Node n) {
		if (n != null) {
			NodeList children = n.getChildNodes();
			Node child = null;
			for (int j = 0; j < children.getLength(); j++) {
				child = children.item(j);
				if (child.getNodeType() == Node.TEXT_NODE || child.getNodeType() == Node.CDATA_SECTION_NODE) {
					return child.getNodeValue();
				}
			}
		}
		return null;
	}

	public static String getNonNullElementValue(Element e) {
		String value = getElementValue(e);
		return value != null ? value : "";
	}

	public static Element getFirstElement(Element e, NsName namespace, String localName) {
		if (e != null) {
			NodeList children = e.getChildNodes();
			for (int j = 0; j < children.getLength(); j++) {
				Node n = children.item(j);
				if (isElementNode(n, namespace, localName)) {
					return (Element) n;
				}
			}
		}
		return null;
	}

	public static Element getFirstElement(Element e, String localName) {
		return getFirstElement(e, null, localName);
	}

	public static Element getFirstElement(Element e) {
		return getFirstElement(e, null, null);
	}

	/**
	 * A missing, empty or non-numeric attribute gives 0; DOM's getAttribute returns "" for an
	 * absent attribute, which the isEmpty check catches.
	 */
	public static int getIntAttribute(Element e, String name) {
		int value = 0;
		if (e != null) {
			String val = e.getAttribute(name);
			if (!val.isEmpty()) {
				try {
					value = Integer.parseInt(val);
				} catch (NumberFormatException err) {
					// do nothing
				}
			}
		}
		return value;
	}

	/**
	 * Unlike the factory that parse uses, this builder is namespace-aware, so its nodes carry the
	 * local names and URIs that the namespace filter reads.
	 */
	public static DocumentBuilder getDocumentBuilder() throws ParserConfigurationException {
		DocumentBuilderFactory docBuilderFactory = getDocumentBuilderFactory();
		docBuilderFactory.setNamespaceAware(true);
		return docBuilderFactory.newDocumentBuilder();
	}

	/**
	 * Turns off DOCTYPE declarations, external entities, external DTD loading, XInclude and entity
	 * expansion. Each setFeature is tried on its own, so a parser that lacks one feature still
	 * gets the others.
	 */
	public static DocumentBuilderFactory getDocumentBuilderFactory() {
		DocumentBuilderFactory docBuilderFactory = DocumentBuilderFactory.newInstance();
		try {
			docBuilderFactory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
		} catch (ParserConfigurationException e) {
		}
		try {
			docBuilderFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
		} catch (ParserConfigurationException e) {
		}
		try {
			docBuilderFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		} catch (ParserConfigurationException e) {
		}
		try {
			docBuilderFactory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
		} catch (ParserConfigurationException e) {
		}
		docBuilderFactory.setXIncludeAware(false);
		docBuilderFactory.setExpandEntityReferences(false);
		return docBuilderFactory;
	}

	public static Element parseString(String text) {
		if (text != null && !text.isEmpty()) {
			return parse(new InputSource(new StringReader(text)));
		}
		return null;
	}

	public static Element parseStream(InputStream stream) {
		if (stream != null) {
			return parse(new InputSource(stream));
		}
		return null;
	}

	/**
	 * Any configuration, parse or I/O error is printed and becomes null, so callers see null for
	 * bad input.
	 */
	private static Element parse(InputSource is) {
		try {
			DocumentBuilder docBuilder = getDocumentBuilderFactory().newDocumentBuilder();
			Document doc = docBuilder.parse(is);
			return doc.getDocumentElement();
		} catch (ParserConfigurationException | SAXException | IOException e) {
			e.printStackTrace();
		}
		return null;
	}

	public static ArrayList<Element> getChildElements(Element parent) {
		return getChildElements(parent, null, null);
	}

	public static ArrayList<Element> getChildElements(Element parent, String localName) {
		return getChildElements(parent, null, localName);
	}

	/**
	 * Returns a new list that is empty rather than null when parent is null or nothing matches;
	 * only direct children are checked, in document order.
	 */
	public static ArrayList<Element> getChildElements(Element parent, NsName namespaceName, String localName) {
		ArrayList<Element> out = new ArrayList<>();
		if (parent != null) {
			NodeList children = parent.getChildNodes();
			for (int j = 0; j < children.getLength(); j++) {
				Node n = children.item(j);
				if (isElementNode(n, namespaceName, localName)) {
					out.add((Element) n);
				}
			}
		}
		return out;
	}

	/**
	 * A null namespaceName or localName matches anything, so getFirstElement(e) returns the first
	 * child element of any name; the name compared comes from getNodeName.
	 */
	public static boolean isElementNode(Node n, NsName namespaceName, String localName) {
		return n != null && n.getNodeType() == Node.ELEMENT_NODE
				&& (namespaceName == null || namespaceName.getUri().equals(n.getNamespaceURI()))
				&& (localName == null || localName.equals(getNodeName(n)));
	}

	public static Element appendNewElement(Node parent, NsName namespaceName, String qElemName) {
		Document document;
		// A Document has no owner document, so it creates the element itself.
		if (parent instanceof Document) {
			document = (Document) parent;
		} else {
			document = parent.getOwnerDocument();
		}
		Element e;
		if (namespaceName != null) {
			// An empty prefix leaves the name unprefixed; otherwise NS_XMI with "XMI" gives
			// "xmi:XMI" in that namespace.
			String qname = namespaceName.getPrefix().isEmpty() ? qElemName : namespaceName.getPrefix() + ":" + qElemName;
			e = document.createElementNS(namespaceName.getUri(), qname);
		} else {
			e = document.createElement(qElemName);
		}
		parent.appendChild(e);
		return e;
	}

	public static Element appendNewElement(Node parent, String qElemName) {
		return appendNewElement(parent, null, qElemName);
	}

	public static void addNamespaceAttribute(Element e, NsName namespace) {
		// Writes the declaration as an ordinary attribute, e.g. NS_MIR gives xmlns:mir on e.
		e.setAttribute("xmlns:" + namespace.getPrefix(), namespace.getUri());
	}
}
