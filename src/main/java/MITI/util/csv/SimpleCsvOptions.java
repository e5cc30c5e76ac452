package MITI.util.csv;

/**
 * Separator, quote and escape characters of a CSV file.
 */
public class SimpleCsvOptions
{
	private char separator;
	private char quote;
	private char escape;

	/**
	 * Create {@link SimpleCsvOptions}.
	 *
	 * @param separator Character between values.
	 * @param quote     Character enclosing values that hold special characters.
	 * @param escape    Character put before a quote or escape character inside a quoted value.
	 */
	public SimpleCsvOptions(char separator, char quote, char escape)
	{
		this.separator = separator;
		this.quote = quote;
		this.escape = escape;
	}

	public char getSeparator()
	{
		return this.separator;
	}

	public char getQuote()
	{
		return this.quote;
	}

	public char getEscape()
	{
		return this.escape;
	}
}
