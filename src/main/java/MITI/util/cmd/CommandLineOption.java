package MITI.util.cmd;

/**
 * An option supported by the command line. It defines the formal string(s) used to recognize the option, whether the option is required, and further additional
 * information about the option, such as its type.
 */
public abstract class CommandLineOption
{
	protected String[] keys;
	protected String description;

	/**
	 * Constructor.
	 * @param keys names used to recognize the option
	 * @param description the help description
	 */
	public CommandLineOption(String[] keys, String description)
	{
		this.keys = keys;
		this.description = description;
	}

	/**
	 * Process the current command line option.
	 *
	 * @param key the key value
	 * @param args the full set of command options.
	 * @param idx the index of the current option value.
	 * @return the number of options consumed during the processing.
	 * @throws IllegalArgumentException if the value is missing or invalid
	 */
	protected int processOption(final String key, final String[] args, final int idx) throws IllegalArgumentException
	{
		String value = null;
		// Only non-flag options read a value; a flag leaves it null, so it reports no argument
		// consumed.
		if (!(this instanceof FlagOption))
		{
			// idx is the slot after the key, so a value-taking key given as the last argument
			// fails here.
			if (args.length <= idx)
				throw new IllegalArgumentException("Missing \"" + key + "\" parameter value");

			value = args[idx];
		}
		try {
			this.setValue(value);
			// The count is added to the parser's loop index, so 1 skips the value argument and
			// keeps it from being read as a key.
			return (value != null ? 1 : 0);
		}
		catch (IllegalArgumentException ex)
		{
			// The message is rebuilt to name the key and value, e.g. "Invalid option [-n: abc]:
			// ...".
			throw new IllegalArgumentException("Invalid option [" + key + (value != null ? ": " + value : "") + "]: " + ex.getMessage());
		}
	}

	/**
	 * Set the value of an option.
	 * @param value the new value for the option.
	 */
	protected abstract void setValue(String value);

	/**
	 * Report whether an option was provided when parsing the arguments
	 * @return true if the option was set
	 */
	public abstract boolean isSet();

	protected String[] getSupportedKeys() { return this.keys; }
	public String getDescription() { return this.description; }
	protected boolean canRepeat () { return false; }
	protected boolean isMandatory() { return false; }
	protected boolean isHelpOption() { return false; }
	protected boolean isHiddenOption() { return false; }

	protected boolean isSupportedKey(String key)
	{
		String[] keys = this.getSupportedKeys();
		for (int i = 0; i < this.getSupportedKeys().length; ++i)
		{
			if (keys[i].equals(key))
				return true;
		}
		return false;
	}

	/**
	 * Display the list of command-line keys associated with this option.
	 * @return display string
	 */
	String getDisplayKeys ()
	{
		// If more than one synonym key, then enclose key value in braces (and separate with |)
		String usage = "";
		// For an optional option with keys "-h" and "--help" this builds "[{ -h | --help }]"; a
		// repeatable one adds "..." after it.
		if (!this.isMandatory())
			usage += "[";
		if (this.getSupportedKeys().length > 1)
			usage += "{";
		for (int i = 0; i < this.getSupportedKeys().length; ++i)
		{
			if (i > 0)
				usage += "|";
			usage += " " + this.getSupportedKeys()[i] + " ";
		}
		if (this.getSupportedKeys().length > 1)
			usage += "}";
		if (!this.isMandatory())
			usage += "]";

		if (this.canRepeat())
			usage += "...";
		return usage;
	}
}
