package MITI.util.csv;

import MITI.util.file.FileUtil;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * A {@link SimpleCsvReader} allows reading files line by line instead of loading their whole content in memory.
 */
public class SimpleCsvReader extends SimpleCsv
{
	/**
	 * Source file to read.
	 */
	private BufferedReader reader;

	/**
	 * Separator pattern to parse lines into fields.
	 */
	private Pattern pattern;

	/**
	 * Create a {@link SimpleCsvReader} with default charset (UTF-8).
	 *
	 * @param file    CSV source file.
	 * @param options Separator, quote and escape characters.
	 * @throws IOException Exception thrown when accessing the file.
	 */
	public SimpleCsvReader(File file, SimpleCsvOptions options) throws IOException
	{
		this(file, options, FileUtil.UTF8);
	}

	/**
	 * Create a {@link SimpleCsvReader}.
	 *
	 * @param file    CSV source file.
	 * @param options Separator, quote and escape characters.
	 * @param charset Charset used to read the source file.
	 * @throws IOException Exception thrown when accessing the file.
	 */
	public SimpleCsvReader(File file, SimpleCsvOptions options, Charset charset) throws IOException
	{
		super(file, options, charset);
		this.reader = new BufferedReader(new InputStreamReader(new FileInputStream(file), charset));

		// Skip UTF-8 BOM
		this.reader.mark(2);
		// The UTF-8 decoder yields the BOM as the single character U+FEFF, so one read is enough;
		// any other first character, or end of file, is pushed back by reset.
		if (this.reader.read() != BOM)
		{
			this.reader.reset();
		}

		// Each match is a separator, then an unquoted value (group 1) or the inside of a quoted
		// value (group 2), then a separator or line end (group 3).
		String simpleValue = this.getSimpleRegexp(true);
		String closingEscapedCharacters = this.regexp(this.options.getQuote(), this.options.getEscape());
		String quotedValue = this.regexp(this.options.getQuote()) + "([^" + closingEscapedCharacters + "]*+(?:"
			+ this.regexp(this.options.getEscape()) + "[" + closingEscapedCharacters + "][^" + closingEscapedCharacters
			+ "]*+)*+)" + this.regexp(this.options.getQuote());
		// regexp escapes only for a character class, so the separator standing alone is quoted.
		String separator = "(?:" + Pattern.quote(String.valueOf(this.options.getSeparator())) + ")";
		// With separator ',' and quote and escape both '"', the text ,a,"b""c" yields a, then
		// b""c, which is unescaped to b"c.
		this.pattern = Pattern.compile(separator + "(?:" + simpleValue + "|" + quotedValue + ")(" + separator + "|$)",
			Pattern.MULTILINE);
	}

	/** {@inheritDoc} */
	@Override
	public void close() throws IOException
	{
		this.reader.close();
	}

	/**
	 * Return next line from the CSV file.
	 *
	 * @return Line read from file.
	 * @throws IOException Exception thrown when accessing the file.
	 */
	public List<String> getNextLine() throws IOException
	{
		// Null marks the end of input; ready() is false once all characters are consumed, so a
		// final line terminator does not yield an extra empty line.
		if (!this.reader.ready())
		{
			return null;
		}

		this.lineNumber++;

		List<String> fields = new ArrayList<>();
		StringBuilder line = new StringBuilder();
		StringBuilder carriageReturn = new StringBuilder(2);
		// Seeding with the separator puts one before the first field, as the pattern demands of
		// every field.
		carriageReturn.append(this.options.getSeparator());
		int position = 0;
		while (this.reader.ready())
		{
			this.readLine(line, carriageReturn);
			Matcher matcher = this.pattern.matcher(line);
			while (position < line.length() && matcher.find(position))
			{
				// A match further on means the text at position is not yet a whole field, such as
				// an unclosed quote, so another physical line is read.
				if (matcher.start() != position)
				{
					break;
				}

				// Drop the escape in front of a quote or escape character inside a quoted value.
				fields.add(matcher.group(1) != null ? matcher.group(1) : matcher.group(2).replaceAll(
					this.regexp(this.options.getEscape()) + "([" + this.regexp(this.options.getQuote(), this.options.getEscape()) + "])", "$1"));
				// Step back over the trailing separator so it serves as the leading separator of
				// the next match.
				position = matcher.end() - matcher.group(3).length();
			}

			// Unconsumed text means a field spans lines; readLine prepends the held line break so
			// the value keeps it.
			if (line.length() > position)
			{
				continue;
			}

			break;
		}

		if (this.columnCount != 0)
		{
			while (fields.size() < this.columnCount)
			{
				fields.add("");
			}
			// Short lines are padded with empty strings and extra fields are cut off; the result
			// is a view of the list.
			return fields.subList(0, this.columnCount);
		}

		return fields;
	}

	/**
	 * Read next line characters.
	 *
	 * @param line            Line where characters are appended.
	 * @param carriageReturns Previously parsed end of lines if any.
	 * @throws IOException Exception thrown when accessing the file.
	 */
	private void readLine(StringBuilder line, StringBuilder carriageReturns) throws IOException
	{
		// The line break held from the previous call goes in first, so a quoted value spanning
		// lines keeps its CR, LF or CRLF.
		line.append(carriageReturns);
		carriageReturns.setLength(0);
		int read;
		while (true)
		{
			// Reading stops at LF, at CR (taking an LF right after it too) or at end of file; the
			// terminator is held back rather than added to the line.
			read = this.reader.read();
			if (read == -1)
			{
				return;
			}
			if (read == '\n')
			{
				carriageReturns.append((char)read);
				return;
			}
			if (read == '\r')
			{
				break;
			}
			line.append((char)read);
		}

		// Keep a following '\n' together with the '\r'
		carriageReturns.append((char)read);
		this.reader.mark(1);
		int nextCharacter = this.reader.read();
		if (nextCharacter == '\n')
		{
			carriageReturns.append((char)nextCharacter);
		}
		else if (nextCharacter != -1)
		{
			// A lone CR ends the line; the character after it is pushed back for the next read.
			this.reader.reset();
		}
	}
}
