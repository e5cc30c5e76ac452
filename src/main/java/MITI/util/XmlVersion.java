package MITI.util;

import MITI.util.config.MimbConfiguration;
import MITI.util.config.MitiConfig;

import java.io.File;
import java.util.TreeSet;

/**
 * Escape tables indexed by char: 128 entries for 1.0, 256 for 1.1. A null entry means the char is
 * written as is, and "" means it is dropped.
 */
public enum XmlVersion {
	XML_10("1.0", new String[128]), XML_11("1.1", new String[256]);

	private String version;
	private String[] escapedCharacters;
	private TreeSet<Character> normalizedCharacters;

	private XmlVersion(String version, String[] escapedCharacters) {
		this.version = version;
		this.escapedCharacters = escapedCharacters;
		this.normalizedCharacters = new TreeSet<>();
	}

	static {
		// excluded in both xml 1.0 and 1.1 -> NUL character
		XML_10.escapedCharacters[0x00] = XML_11.escapedCharacters[0x00] = "";

		// ASCII Control + ASCII C0 characters except TAB, LF, CR
		for (int i = 0x01; i < 0x20; i++) {
			// XML 1.0 drops these controls. XML 1.1 writes them as references, e.g. 0x01 gives
			// "&#x01;".
			XML_10.escapedCharacters[i] = "";
			XML_11.escapedCharacters[i] = String.format("&#x%02X;", i);
		}

		// tab + new line + carriage return
		XML_11.escapedCharacters[0x09] = XML_10.escapedCharacters[0x09] = "&#09;";
		// Tab, LF and CR must be set after the loop, which would otherwise drop them in 1.0.
		XML_11.escapedCharacters[0x0A] = XML_10.escapedCharacters[0x0A] = "&#10;";
		XML_11.escapedCharacters[0x0D] = XML_10.escapedCharacters[0x0D] = "&#13;";

		// xml entity characters
		XML_11.escapedCharacters['"'] = XML_10.escapedCharacters['"'] = "&quot;";
		XML_11.escapedCharacters['&'] = XML_10.escapedCharacters['&'] = "&amp;";
		XML_11.escapedCharacters['\''] = XML_10.escapedCharacters['\''] = "&apos;";
		XML_11.escapedCharacters['<'] = XML_10.escapedCharacters['<'] = "&lt;";
		XML_11.escapedCharacters['>'] = XML_10.escapedCharacters['>'] = "&gt;";

		// DEL and C1 control characters
		for (int i = 0x7F; i < 0xA0; i++) {
			// Only the 1.1 table reaches 0x9F. In 1.0 every char from 0x7F up passes unchanged.
			XML_11.escapedCharacters[i] = String.format("&#x%02X;", i);
		}
		// special characters not printable in xml 1.1
		XML_11.normalizedCharacters.add('\u0085'); // Unicode [UNICODE] <next-line>
		XML_11.normalizedCharacters.add('\u2028'); // Unicode [UNICODE] <line-separator>
	}

	public String getVersion() {
		return version;
	}

	/**
	 * Returns the live array, so writes to it change escaping for every caller.
	 */
	public String[] getEscapes() {
		return escapedCharacters;
	}

	/**
	 * Returns the escape sequence of the character, or null if it is written as is
	 */
	public String getEscape(char c) {
		// The table wins below its size. For 1.1 the set is only reached for U+2028, e.g.
		// "&#x2028;".
		if (c < escapedCharacters.length) {
			return escapedCharacters[c];
		} else if (normalizedCharacters.contains(c)) {
			return String.format("&#x%02X;", (int) c);
		}
		return null;
	}

	public String getDecl() {
		return getDecl(null);
	}

	public String getDecl(String encoding) {
		// e.g. XML_11 with "UTF-8" gives <?xml version='1.1' encoding='UTF-8'?>.
		return "<?xml version='" + version + "'"
				+ (encoding != null ? " encoding='" + encoding + "'" : "")
				+ "?>";
	}

	/**
	 * Reloads the config on every call. Only an exact "1.0" selects XML 1.0. Anything else,
	 * including no home, gives 1.1.
	 */
	public static XmlVersion get() {
		File home = MimbConfiguration.getMimbHome();
		if (home != null) {
			MitiConfig config = MitiConfig.loadConfig(home);
			if (config != null && XmlVersion.XML_10.getVersion().equals(config.getXmlVersion())) {
				return XmlVersion.XML_10;
			}
		}
		return XmlVersion.XML_11;
	}
}
