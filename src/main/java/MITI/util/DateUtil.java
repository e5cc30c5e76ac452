package MITI.util;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

/**
 * Date formatting and parsing.
 */
public class DateUtil {
	private static final String UTC_FORMAT = "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'";

	private static SimpleDateFormat getUtcFormat() {
		SimpleDateFormat format = new SimpleDateFormat(UTC_FORMAT);
		format.setTimeZone(TimeZone.getTimeZone("UTC"));
		return format;
	}

	/**
	 * ISO-8601 UTC time with milliseconds, e.g. 2026-01-31T12:00:00.123Z.
	 */
	public static String formatUtcDate(long time) {
		return getUtcFormat().format(new Date(time));
	}

	/**
	 * The inverse of formatUtcDate.
	 */
	public static Date parseUtcDate(String text) throws ParseException {
		return getUtcFormat().parse(text);
	}

	/**
	 * Local date as yyyy-MM-dd, followed by HH:mm:ss when withTime.
	 */
	public static String formatSimpleDate(long time, boolean withTime) {
		return new SimpleDateFormat(withTime ? "yyyy-MM-dd HH:mm:ss" : "yyyy-MM-dd").format(new Date(time));
	}
}
