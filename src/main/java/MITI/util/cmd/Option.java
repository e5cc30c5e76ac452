package MITI.util.cmd;

import java.io.File;

/**
 * A command line option with a value.
 */
public class Option extends TypedOption
{
	private String value = null;

	/**
	 * Constructor for a string option.
	 * @param keys names used to recognize the option
	 * @param description the help description
	 */
	public Option(String[] keys, String description)
	{
		this(keys, description, Type.STRING);
	}

	/**
	 * Constructor.
	 * @param keys names used to recognize the option
	 * @param description the help description
	 * @param type value type of the option
	 */
	public Option(String[] keys, String description, Type type)
	{
		super(keys, description, type);
	}

	@Override
	protected void setValue(String value)
	{
		this.value = value;
	}

	@Override
	public boolean isSet()
	{
		return this.value != null;
	}

	/**
	 * @return the value, or null if the option was not set
	 */
	public String getStringValue()
	{
		return this.value;
	}

	/**
	 * @return the value as a file, or null if the option was not set
	 */
	public File getFileValue()
	{
		return this.value != null ? new File(this.value) : null;
	}
}
