/*
 * Writes CSV through SimpleCsvWriter and reads it back with SimpleCsvReader under different
 * separator, quote and escape characters given to SimpleCsvOptions. roundTrip writes with the
 * column count it is given but always reads back with count 0, so any padding or cutting seen in
 * its result comes from the writer. readAll calls getNextLine until it returns null.
 */
package MITI.util.csv;

import static org.junit.Assert.*;

import MITI.util.file.FileUtil;

import java.io.File;
import java.util.Arrays;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class SimpleCsvTest
{
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private List<List<String>> roundTrip(SimpleCsvOptions options, int columns, String[]... lines) throws Exception
	{
		File file = tmp.newFile();
		try (SimpleCsvWriter writer = new SimpleCsvWriter(file, options))
		{
			writer.setColumnCount(columns);
			for (String[] line : lines)
			{
				writer.printLine(line);
			}
		}
		return readAll(file, options, 0);
	}

	private List<List<String>> readAll(File file, SimpleCsvOptions options, int columns) throws Exception
	{
		List<List<String>> result = new java.util.ArrayList<>();
		try (SimpleCsvReader reader = new SimpleCsvReader(file, options))
		{
			reader.setColumnCount(columns);
			for (List<String> line = reader.getNextLine(); line != null; line = reader.getNextLine())
			{
				result.add(line);
			}
		}
		return result;
	}

	@Test
	public void writesAndReadsLines() throws Exception
	{
		// The escape is the same as the quote, so an embedded quote is written doubled.
		SimpleCsvOptions options = new SimpleCsvOptions(',', '"', '"');
		List<List<String>> lines = roundTrip(options, 0,
			new String[] { "plain", "a,b", "say \"hi\"" },
			new String[] { "two\nlines", null, "" });
		// A null field comes back empty, and a quoted newline stays part of one field.
		assertEquals(Arrays.asList(Arrays.asList("plain", "a,b", "say \"hi\""), Arrays.asList("two\nlines", "", "")), lines);

		File file = tmp.newFile();
		try (SimpleCsvWriter writer = new SimpleCsvWriter(file, options))
		{
			writer.printLine("x", "a\"b");
		}
		byte[] content = FileUtil.readContent(file);
		// The file starts with a UTF-8 byte order mark; x stays bare, while a"b is quoted with its
		// inner quote doubled.
		assertEquals("\ufeffx,\"a\"\"b\"" + System.lineSeparator(), new String(content, FileUtil.UTF8));
	}

	@Test
	public void backslashEscapeRoundTrip() throws Exception
	{
		// With a backslash escape, both the quote and the backslash itself get a backslash before
		// them, and $1 passes through unquoted.
		SimpleCsvOptions options = new SimpleCsvOptions(',', '"', '\\');
		File file = tmp.newFile();
		try (SimpleCsvWriter writer = new SimpleCsvWriter(file, options))
		{
			writer.printLine("a\"b\\c", "$1");
		}
		assertEquals("\ufeff\"a\\\"b\\\\c\",$1", FileUtil.readContent(file, FileUtil.UTF8).trim());
		assertEquals(Arrays.asList(Arrays.asList("a\"b\\c", "$1")), readAll(file, options, 0));
	}

	@Test
	public void forcedColumnCount() throws Exception
	{
		SimpleCsvOptions options = new SimpleCsvOptions(';', '\'', '\'');
		// Writer column count 4 pads the two-field row with empty fields and cuts the five-field
		// row after its fourth field.
		assertEquals(Arrays.asList(Arrays.asList("a", "b", "", ""), Arrays.asList("1", "2", "3", "4")),
			roundTrip(options, 4, new String[] { "a", "b" }, new String[] { "1", "2", "3", "4", "5" }));

		File file = tmp.newFile();
		// Reader count 2 drops the third field of the first row, pads the one-field row, and keeps
		// the CR LF inside the quoted field.
		FileUtil.writeContent(file, "a;b;c\r\nd\r\n'e\r\nf';g\r\n", FileUtil.UTF8);
		assertEquals(Arrays.asList(Arrays.asList("a", "b"), Arrays.asList("d", ""), Arrays.asList("e\r\nf", "g")),
			readAll(file, options, 2));
	}

	@Test
	public void pipeSeparator() throws Exception
	{
		SimpleCsvOptions options = new SimpleCsvOptions('|', '"', '"');
		// A pipe inside a field forces quotes, and the trailing empty field is kept.
		assertEquals(Arrays.asList(Arrays.asList("a", "b|c", "")), roundTrip(options, 0, new String[] { "a", "b|c", "" }));
	}
}
