package MITI.util.csv;

import MITI.util.file.FileUtil;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.nio.charset.Charset;
import java.util.Arrays;
import java.util.Collection;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * A {@link SimpleCsvWriter} allows writing files line by line instead of writing their whole content at once.
 */
public class SimpleCsvWriter extends SimpleCsv
{
	/**
	 * Target file to write.
	 */
	private BufferedWriter writer;

	/**
	 * Pattern matching characters requiring the value to be quoted.
	 */
	private Pattern pattern;

	/**
	 * Create a {@link SimpleCsvWriter} with default charset (UTF-8).
	 *
	 * @param file    CSV target file.
	 * @param options Separator, quote and escape characters.
	 * @throws IOException Exception thrown when accessing the file.
	 */
	public SimpleCsvWriter(File file, SimpleCsvOptions options) throws IOException
	{
		this(file, options, false, FileUtil.UTF8);
	}

	/**
	 * Create a {@link SimpleCsvWriter}.
	 *
	 * @param file      CSV target file.
	 * @param options   Separator, quote and escape characters.
	 * @param appendLog If the content should be appended to the file instead of overriding it.
	 * @throws IOException Exception thrown when accessing the file.
	 */
	public SimpleCsvWriter(File file, SimpleCsvOptions options, boolean appendLog) throws IOException
	{
		this(file, options, appendLog, FileUtil.UTF8);
	}

	/**
	 * Create a {@link SimpleCsvWriter}.
	 *
	 * @param file      CSV target file.
	 * @param options   Separator, quote and escape characters.
	 * @param appendLog If the content should be appended to the file instead of overriding it.
	 * @param charset   Charset used to write the target file.
	 * @throws IOException Exception thrown when accessing the file.
	 */
	public SimpleCsvWriter(File file, SimpleCsvOptions options, boolean appendLog, Charset charset) throws IOException
	{
		super(file, options, charset);
		// Decided before the stream is opened, since opening without append truncates the file; a
		// BOM goes only at the start of a new, empty or overwritten UTF-8 file, never mid-file on
		// append.
		boolean writeBom = charset == FileUtil.UTF8 && (!file.exists() || file.length() == 0 || !appendLog);
		this.writer = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(file, appendLog), charset));
		if (writeBom)
		{
			this.writer.write(BOM);
		}

		// Matches one separator, quote, escape, CR or LF character; any hit makes the whole value
		// quoted.
		this.pattern = Pattern.compile(this.getSimpleRegexp(false));
	}

	/** {@inheritDoc} */
	@Override
	public void close() throws IOException
	{
		this.writer.flush();
		this.writer.close();
	}

	/**
	 * Print a line into the CSV file.
	 *
	 * @param values Values to be written in current line.
	 * @throws IOException Exception thrown when accessing the file.
	 */
	public void printLine(String... values) throws IOException
	{
		this.printLine(Arrays.asList(values));
	}

	/**
	 * Print a line into the CSV file.
	 *
	 * @param values Values to be written in current line.
	 * @throws IOException Exception thrown when accessing the file.
	 */
	public void printLine(Collection<String> values) throws IOException
	{
		this.lineNumber++;
		int columns = 0;
		for (String value : values)
		{
			if (columns++ != 0)
			{
				this.writer.append(this.options.getSeparator());
			}

			// A null value prints as an empty field.
			if (value != null)
			{
				this.writer.append(this.escape(value));
			}

			// Columns is at least 1 here, so a count of zero never stops the loop; otherwise
			// values past the count are dropped.
			if (columns == this.columnCount)
			{
				break;
			}
		}

		// Pad with empty fields, e.g. count 4 with values a and b prints a,b,,
		while (columns++ < this.columnCount)
		{
			this.writer.append(this.options.getSeparator());
		}
		this.writer.newLine();
		// Each line is flushed, so printed lines reach the file even before close.
		this.writer.flush();
	}

	/**
	 * Escape a value to be printed in a CSV.
	 *
	 * @param value Value to be escaped.
	 * @return Escaped value.
	 */
	private String escape(String value)
	{
		StringBuffer escaped = new StringBuffer();
		boolean escapeCommitted = false;
		Matcher matcher = this.pattern.matcher(value);
		// The quote opens on the first special character only; a value with none, including the
		// empty string, is written as is.
		while (matcher.find())
		{
			if (!escapeCommitted)
			{
				escapeCommitted = true;
				escaped.append(this.options.getQuote());
			}

			// Only quote and escape characters get an escape prefix; separators and line breaks
			// are just enclosed. With quote and escape both '"', a"b becomes "a""b".
			if (matcher.group().indexOf(this.options.getEscape()) != -1 || matcher.group().indexOf(this.options.getQuote()) != -1)
			{
				matcher.appendReplacement(escaped, Matcher.quoteReplacement(this.options.getEscape() + matcher.group()));
			}
		}
		matcher.appendTail(escaped);
		if (escapeCommitted)
		{
			escaped.append(this.options.getQuote());
		}
		return escaped.toString();
	}
}
