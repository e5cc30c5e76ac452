package MITI.util.cmd;

/**
 * A command line option that takes no value.
 */
public class FlagOption extends CommandLineOption
{
	private boolean set = false;

	/**
	 * Constructor.
	 * @param keys names used to recognize the option
	 * @param description the help description
	 */
	public FlagOption(String[] keys, String description)
	{
		super(keys, description);
	}

	@Override
	protected void setValue(String value)
	{
		this.set = true;
	}

	@Override
	public boolean isSet()
	{
		return this.set;
	}
}
