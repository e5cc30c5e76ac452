package MITI.util.csv;

import java.io.Closeable;
import java.io.File;
import java.nio.charset.Charset;

/**
 * A {@link SimpleCsv} handles segmentation of the files content into lines and fields and transcoding of separator, quote and escape characters.
 *
 * @see SimpleCsvOptions
 */
public abstract class SimpleCsv implements Closeable
{
	/**
	 * Byte-order-mark in UTF-8, which is printed as first character in the file and should be skipped.
	 */
	protected static final int BOM = 0xfeff;

	/**
	 * Separator, quote and escape characters to be used.
	 */
	protected SimpleCsvOptions options;

	/**
	 * Forced number of columns, or zero if not forced.
	 */
	protected int columnCount;

	/**
	 * Current line number parsed.
	 */
	protected int lineNumber;

	/**
	 * Create a {@link SimpleCsv}.
	 *
	 * @param file    CSV source file.
	 * @param options Separator, quote and escape characters.
	 * @param charset Charset used to read the source file.
	 */
	public SimpleCsv(File file, SimpleCsvOptions options, Charset charset)
	{
		this.options = options;
	}

	/**
	 * Force columns count. Empty values will be pad, and extra values will be trim.
	 *
	 * @param count Columns count.
	 */
	public void setColumnCount(int count)
	{
		this.columnCount = count;
	}

	/**
	 * @return Current parsed line number (or printed line number when creating a CSV).
	 */
	public int getLineNumber()
	{
		return this.lineNumber;
	}

	/**
	 * Create a regular expression character class with the provided characters escaped if necessary.
	 *
	 * @param characters Characters to escape.
	 * @return Escaped and concatenated characters.
	 */
	protected String regexp(char... characters)
	{
		// Build the inside of a character class, dropping repeats and doubling only the backslash;
		// for example (';', '"', '"') gives ;" so a quote reused as escape appears once.
		String regexp = "";
		for (char character : characters)
		{
			if (regexp.indexOf(character) == -1)
			{
				regexp += character == '\\' ? "\\\\" : String.valueOf(character);
			}
		}
		return regexp;
	}

	/**
	 * Get a simple value regular expression.
	 *
	 * @param refuseQuote If {@code true}, match a whole value free of separator, quote, escape and end of line characters; if {@code false}, match
	 *                    a single one of these characters.
	 * @return A simple value regular expression.
	 */
	protected String getSimpleRegexp(boolean refuseQuote)
	{
		// With separator ',', quote '"' and escape '\\', true gives ([^,"\\ plus raw CR and LF]*+)
		// and false gives the same set without ^ or quantifier; the possessive *+ never backtracks
		// into a value.
		return "([" + (refuseQuote ? "^" : "") + this.regexp(this.options.getSeparator(), this.options.getQuote(),
			this.options.getEscape(), '\r', '\n') + "]" + (refuseQuote ? "*+" : "") + ")";
	}
}
