package MITI.util.config;

import java.io.File;

/**
 * Locates the installation home.
 */
public class MimbConfiguration
{
	public static final String MIMB_HOME = "MIMB_HOME";

	/**
	 * @return the installation home: the system property MIMB_HOME, else the environment variable
	 *         MIMB_HOME, else null.
	 */
	public static File getMimbHome()
	{
		String home = System.getProperty(MIMB_HOME);
		if (home == null)
			home = System.getenv(MIMB_HOME);
		return home != null ? new File(home) : null;
	}
}
