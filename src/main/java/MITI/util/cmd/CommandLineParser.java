package MITI.util.cmd;

import java.io.PrintStream;
import java.util.ArrayList;
import java.util.LinkedHashSet;

/**
 * Abstract command line class used to process command line arguments, in a similar way we would do with getopt in c.
 *
 */
public abstract class CommandLineParser
{
	/**
	 * Process the command line arguments and set the options values.
	 *
	 * @param args an array of strings that represents the raw unprocessed options. The parser assumes that the first parameter of the array represents the first command
	 * option.
	 * @param start the index of the first command line argument to process.
	 * @param options the array of command line options supported by the tool.
	 */
	public static void process (String[] args, int start, CommandLineOption[] options)
	{
		// The same option object is returned for all its synonym keys, so any of them counts as
		// one entry for the repeat and mandatory checks.
		LinkedHashSet<CommandLineOption> processed = new LinkedHashSet<CommandLineOption>();
		for (int i = start; i < args.length; ++i)
		{
			String arg = args[i];
			// Every argument not consumed as a value must be a key; the first option in array
			// order that accepts it wins.
			CommandLineOption option = get(options, arg);
			if (option == null)
				throw new IllegalArgumentException("Unsupported option: " + arg);

			if (!option.canRepeat() && processed.contains(option))
				throw new IllegalArgumentException("Option \"" + option.getDisplayKeys() + "\" was already defined.");
			processed.add(option);
			// Skip past any value the option consumed.
			i+= option.processOption(arg, args, i + 1);
			// A help option stops parsing at once: later arguments are ignored and the mandatory
			// check is skipped.
			if (option.isHelpOption())
				return;
		}
		// Check that all mandatory options are set
		for (CommandLineOption option : options)
		{
			if (option.isMandatory() && !processed.contains(option))
				throw new IllegalArgumentException("Missing mandatory option: " + option.getDisplayKeys());
		}
	}

	/**
	 * Return the command line option associated with a key.
	 *
	 * @param options the list of supported command line options.
	 * @param key the key value
	 * @return the command line option or null if none match.
	 */
	public static CommandLineOption get(CommandLineOption[] options, String key)
	{
		for (CommandLineOption option : options)
		{
			if (option.isSupportedKey(key))
				return option;
		}
		return null;
	}

	/**
	 * Print the usage of the command line options to the provided stream.
	 *
	 * @param options the options
	 * @param stream the stream where the usage is printed to.
	 */
	public static void printUsage(CommandLineOption[] options, PrintStream stream)
	{
		// Determine the maximum key usage length
		int max = 0;

		ArrayList<String[]> lines = new ArrayList<String[]>();
		for(CommandLineOption option : options)
		{
			// Hidden options are left out of the usage text but are still accepted by process.
			if(option.isHiddenOption())
				continue;
			// Decide on the display value
			String usage = option.getDisplayKeys();
			if(option instanceof TypedOption)
				usage += " <" + ((TypedOption)option).type.toString() + ">";

			if(usage.length() > max)
				max = usage.length();
			lines.add(new String[] {usage, option.getDescription()});
		}

		// The first column is padded to the widest usage, e.g. max 12 gives "%-12s %s".
		String format = "%-" + String.valueOf(max) + "s %s";

		for(String[] entry : lines)
			stream.printf(format, entry[0], entry[1]).println();
	}
}
