package MITI.util;

import static org.junit.Assert.*;

import org.junit.Test;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class XmlUtilTest {

	@Test
	public void escapeUnder10And11() {
		String text = "a<b>&'\"\u0001\t\n\u0085\u2028";
		assertEquals("a&lt;b&gt;&amp;&apos;&quot;&#09;&#10;\u0085\u2028", XmlUtil.escapeXml(text));
		assertEquals("a&lt;b&gt;&amp;&apos;&quot;&#x01;&#09;&#10;&#x85;&#x2028;", XmlUtil.escapeXml11(text));
		String plain = "caf\u00e9";
		assertSame(plain, XmlUtil.escapeXml(plain, XmlVersion.XML_11));
		assertEquals("<?xml version='1.1' encoding='UTF-8'?>", XmlVersion.XML_11.getDecl("UTF-8"));
		assertEquals("<?xml version='1.0'?>", XmlVersion.XML_10.getDecl());
	}

	@Test
	public void buildPrintAndParse() throws Exception {
		Document doc = XmlUtil.getDocumentBuilder().newDocument();
		Element root = XmlUtil.appendNewElement(doc, "root");
		root.setAttribute("a", "1&2");
		XmlUtil.setElementValue(XmlUtil.appendNewElement(root, "item"), "x<y");
		XmlUtil.appendNewElement(root, "empty");
		String xml = XmlUtil.getString(root);
		assertEquals("<root a=\"1&amp;2\">\n<item>x&lt;y</item>\n<empty/>\n</root>\n", xml);

		StringBuffer indented = new StringBuffer();
		XmlUtil.printXml(root, indented, "  ", true);
		assertEquals("  <root\n   a=\"1&amp;2\">\n    <item>x&lt;y</item>\n    <empty/>\n  </root>\n", indented.toString());

		Element parsed = XmlUtil.parseString(xml);
		assertEquals("x<y", XmlUtil.getElementValue(XmlUtil.getFirstElement(parsed, "item")));
		assertEquals(2, XmlUtil.getChildElements(parsed).size());
		assertNull(XmlUtil.parseString("<a><b></a>"));
		assertNull(XmlUtil.parseString("<!DOCTYPE a [<!ENTITY e 'x'>]><a>&e;</a>"));
	}

	@Test
	public void namespaceMatching() throws Exception {
		Document doc = XmlUtil.getDocumentBuilder().newDocument();
		Element root = XmlUtil.appendNewElement(doc, XmlUtil.NS_MIR, "Model");
		XmlUtil.appendNewElement(root, XmlUtil.NS_XMI, "Class");
		Element mirClass = XmlUtil.appendNewElement(root, XmlUtil.NS_MIR, "Class");
		XmlUtil.appendNewElement(root, XmlUtil.NS_MIR, "Attribute");

		assertSame(mirClass, XmlUtil.getFirstElement(root, XmlUtil.NS_MIR, "Class"));
		assertEquals(2, XmlUtil.getChildElements(root, "Class").size());
		assertEquals(2, XmlUtil.getChildElements(root, XmlUtil.NS_MIR, null).size());
		assertNull(XmlUtil.getFirstElement(root, XmlUtil.NS_XMLNS_XSI, null));
		assertEquals("mir:Model", root.getNodeName());
	}
}
