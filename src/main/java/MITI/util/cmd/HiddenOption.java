package MITI.util.cmd;

/**
 * Class used to describe a command line hidden option
 */
public class HiddenOption extends Option
{
	/**
	 * Constructor
	 * @param keys tag used to identify the option.
	 */
	public HiddenOption(String[] keys) { super(keys, "", TypedOption.Type.STRING); }

	/**
	 * Constructor
	 * @param keys tag used to identify the option.
	 * @param type value type of the option
	 */
	public HiddenOption(String[] keys, TypedOption.Type type)
	{
		super(keys, "", type);
	}

	/**
	 * Keeps this option out of printUsage while process still accepts it; its description is
	 * always empty.
	 */
	@Override
	protected boolean isHiddenOption() { return true; }
}
