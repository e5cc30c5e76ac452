/*
 * String helpers: they join arrays or collections into one string with a separator, and rewrite a
 * phrase as capitalized words.
 */
package MITI.util;

import java.util.Collection;

public class StringUtil {
	public static final String SEPARATOR = "\u2028";

	public static <T> String join(T[] array) {
		return join(array, ",");
	}

	/**
	 * Appends each element's toString plus the separator, then trims the trailing separator, e.g.
	 * {"a","b"} with "," gives "a,b"; a null or empty array gives "".
	 */
	public static <T> String join(T[] array, String separator) {
		StringBuilder sb = new StringBuilder();
		if (array != null) {
			for (T elem : array) {
				sb.append(elem.toString()).append(separator);
			}
			if (sb.length() > 0 && separator.length() > 0) {
				sb.setLength(sb.length() - separator.length());
			}
		}
		return sb.toString();
	}

	public static <T> String join(Collection<T> collection) {
		return join(collection, ",");
	}

	public static <T> String join(Collection<T> collection, String separator) {
		StringBuilder sb = new StringBuilder();
		if (collection != null) {
			for (T elem : collection) {
				sb.append(elem.toString()).append(separator);
			}
			if (sb.length() > 0 && separator.length() > 0) {
				sb.setLength(sb.length() - separator.length());
			}
		}
		return sb.toString();
	}

	/**
	 * return the string into camel case format - each word starts with an uppercase
	 * character
	 */
	public static String toCamelCase(String st) {
		// strings to camel case
		StringBuilder name = new StringBuilder();
		// Runs of spaces or underscores split the words; a leading separator yields an empty first
		// token, which is skipped, so "_my__NAME" gives "My Name".
		for (String w : st.split("[ _]+")) {
			if (!w.isEmpty()) {
				if (name.length() > 0)
					name.append(" ");
				name.append(w.substring(0, 1).toUpperCase()).append(w.substring(1).toLowerCase());
			}
		}
		return name.toString();
	}
}
