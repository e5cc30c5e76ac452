package MITI.util.config;

import java.util.HashMap;
import java.util.Map;

/**
 * Identifies various flags that can be set to change the behaviour of the MITI process at run-time for debugging purposes (e.g. insert debug break points etc.).
 */
public class MitiDebug
{
	private static final String FLAG_ENABLED = "ON";

	public enum Flag
	{
		CPP_DEBUG_STOP("MITI_DEBUG_MIMB"),
		CPP_DEBUG_DIR("MITI_DEBUG_MIMB_DIR"),
		JAVA_DEBUG_STOP("MITI_DEBUG_MIMB_JAVA"),
		KEEP_TEMP_FILES("MITI_KEEP_MIMB_TEMP_FILES");
		String name;
		Flag(String name)
		{
			this.name = name;
		}
		public String getName()
		{
			return this.name;
		}
	}

	private static HashMap<Flag, Boolean> flags;

	/**
	 * Read once at class load: only the exact, case-sensitive value "ON" enables a flag, and later
	 * setFlag calls override it.
	 */
	static
	{
		flags = new HashMap<Flag, Boolean>();
		for (Flag flag : Flag.values())
			flags.put(flag, FLAG_ENABLED.equals(System.getenv(flag.getName())));
	}
	public static boolean getFlag(Flag flag)
	{
		return flags.getOrDefault(flag, false);
	}

	public static void setFlag(Flag flag, boolean value)
	{
		flags.put(flag, value);
	}

	/**
	 * Update the given map with the enabled flags with value "ON".
	 * @param environment map of string key/value pairs.
	 */
	public static void setFlags(Map<String, String> environment)
	{
		// Only enabled flags are written; a disabled flag does not remove an entry already in the
		// map.
		for (Map.Entry<Flag, Boolean> entry : flags.entrySet())
			if (entry.getValue())
				environment.put(entry.getKey().getName(), FLAG_ENABLED);
	}
}
