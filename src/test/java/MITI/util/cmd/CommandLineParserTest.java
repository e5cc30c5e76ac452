/*
 * Drives CommandLineParser.process over option objects held in the test's fields, then reads each
 * parsed value back from those same instances. The start index passed to process skips leading
 * arguments, such as the program name in the first test. JUnit creates a new test instance for
 * each test method, so a flag set in one test does not carry into the next.
 */
package MITI.util.cmd;

import static org.junit.Assert.*;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;

import org.junit.Test;

public class CommandLineParserTest
{
	private Option name = new Option(new String[] { "-n", "--name" }, "The name");
	private FlagOption verbose = new FlagOption(new String[] { "-v" }, "Verbose");
	private MandatoryOption input = new MandatoryOption(new String[] { "-i" }, "The input", TypedOption.Type.FILE);
	private HiddenOption secret = new HiddenOption(new String[] { "--secret" });
	private HelpOption help = new HelpOption();
	private CommandLineOption[] options = { help, name, verbose, input, secret };

	@Test
	public void parsesAnArgumentList()
	{
		// Start index 1 skips "tool". Every other option is paired with the value after it, except
		// -v, which takes none.
		CommandLineParser.process(new String[] { "tool", "-i", "in/model.xml", "--name", "bridge", "-v", "--secret", "s3" }, 1, options);
		assertEquals(new File("in/model.xml"), input.getFileValue());
		assertEquals("bridge", name.getStringValue());
		assertTrue(verbose.isSet());
		assertEquals("s3", secret.getStringValue());
		assertFalse(help.isSet());
		assertSame(name, CommandLineParser.get(options, "-n"));
	}

	@Test
	public void refusesBadArgumentLists()
	{
		// Each row fails for its own reason and is matched by index to messages: an unknown
		// option, -n as the last argument with no value, a flag given twice, and a missing
		// mandatory -i.
		String[][] bad = { { "-i", "x", "-x" }, { "-i", "x", "-n" }, { "-i", "x", "-v", "-v" }, { "-n", "a" } };
		String[] messages = { "Unsupported option: -x", "Missing \"-n\" parameter value", "already defined", "Missing mandatory option:  -i " };
		for (int i = 0; i < bad.length; i++)
		{
			try
			{
				CommandLineParser.process(bad[i], 0, new CommandLineOption[] { help, name, verbose, input });
				fail(String.join(" ", bad[i]));
			}
			catch (IllegalArgumentException e)
			{
				// The actual message is passed as the assertion text, so a failing row shows the
				// wording the parser produced.
				assertTrue(e.getMessage(), e.getMessage().contains(messages[i]));
			}
		}
	}

	@Test
	public void helpStopsTheParseAndUsageHidesHiddenOptions() throws Exception
	{
		// After -? the parser stops, so the unknown -x that follows raises nothing and the
		// mandatory -i is not demanded.
		CommandLineParser.process(new String[] { "-?", "-x" }, 0, options);
		assertTrue(help.isSet());
		assertFalse(input.isSet());

		ByteArrayOutputStream out = new ByteArrayOutputStream();
		CommandLineParser.printUsage(options, new PrintStream(out, true, "UTF-8"));
		String usage = out.toString("UTF-8");
		// Optional options print in brackets with their aliases in braces, mandatory ones print
		// bare, and each is followed by its type and description.
		assertTrue(usage, usage.contains("[{ -n | --name }] <STRING> The name"));
		assertTrue(usage, usage.contains(" -i  <FILE>"));
		assertFalse(usage, usage.contains("--secret"));
	}
}
