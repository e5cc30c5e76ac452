package MITI.util.cmd;

/**
 * The help option: once given, the parser stops and the tool prints its usage.
 */
public class HelpOption extends FlagOption
{
	public HelpOption()
	{
		super(new String[] { "-?", "--help" }, "Print this help");
	}

	@Override
	protected boolean isHelpOption() { return true; }
}
