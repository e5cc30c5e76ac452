package MITI.util.cmd;

/**
 * A command line option that takes a value of a given type.
 */
public abstract class TypedOption extends CommandLineOption
{
	/**
	 * Value types of an option.
	 */
	public enum Type
	{
		STRING,
		FILE
	}

	protected Type type;

	/**
	 * Constructor.
	 * @param keys names used to recognize the option
	 * @param description the help description
	 * @param type value type of the option
	 */
	public TypedOption(String[] keys, String description, Type type)
	{
		super(keys, description);
		this.type = type;
	}
}
