package MITI.util.cmd;

/**
 * A command line option that must be given.
 */
public class MandatoryOption extends Option
{
	public MandatoryOption(String[] keys, String description, TypedOption.Type type)
	{
		super(keys, description, type);
	}

	@Override
	protected boolean isMandatory() { return true; }
}
