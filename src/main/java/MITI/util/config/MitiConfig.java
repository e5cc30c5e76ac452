package MITI.util.config;

import MITI.util.file.FileCache;
import MITI.util.file.FileUtil;
import MITI.util.file.PropertyFile;
import MITI.util.os.MachineInfo;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;

/**
 * This class knows how to resolve a number of system-wide properties that describe the installation directories and temporary files and directories.
 */
public class MitiConfig
{
	/**
	 * A cache of MITI configurations.
	 */
	private static FileCache<MitiConfig> cache = new FileCache<MitiConfig>();

	/**
	 * The installation directory.
	 */
	private File mitiHomeDir;
	/**
	 * The base directory of the MetaIntegration Model Bridge data store.
	 * This is where the MIMB writes most of the files it produces.
	 */
	private File mitiDataDir;
	/**
	 * File where the downloaded MITI jars and resources will be stored.
	 */
	private File mitiDownloadDir;
	/**
	 * File where the script files will be stored.
	 */
	private File mitiScriptDir;
	/**
	 * The full path name of the Java executable.
	 */
	private String javaExe;

	/**
	 * MITI configuration properties resolved from the .properties file
	 */
	private HashMap<String, String> properties;

	private static final String DATA_DIRECTORY = "M_DATA_DIRECTORY";              // The data directory
	private static final String DOWNLOAD_DIRECTORY = "M_DOWNLOAD_DIRECTORY";      // The download directory
	private static final String BROWSE_PATH = "M_BROWSE_PATH";                    // The directories searched to find XML version of the buildtime bridges.
	private static final String SCRIPT_PATH = "M_SCRIPT_PATH";                    // The directory containing scripts
	private static final String JAVA_HOME = "M_JAVA_HOME";                        // The path where the java executable can be found.
	private static final String JAVA_OPTIONS = "M_JAVA_OPTIONS";                  // Options passed to the JVM if a new JVM needs to be instantiated.
	private static final String XML_VERSION = "M_XML_VERSION";                    // Default xml version used
	private static final String CONVERSATION_DIRECTORY = "M_CONVERSATION_DIRECTORY";// the path of the conversation_dir
	private static final String LOG_LEVEL = "MIR_LOG_LEVEL";                      // The MIMB log level

	/**
	 * Load the MIMB configuration information
	 *
	 * @param miti
	 *            the standard MIMB installation directory.
	 * @return the MITI configuration retrieved from the conf/conf.properties file.
	 */
	public static MitiConfig loadConfig(File miti)
	{
		File propertyFile = new File(miti, "conf/conf.properties");

		MitiConfig result;
		// Lookup and insert run under one lock, so concurrent callers for the same home directory
		// don't each build and add a configuration.
		synchronized (cache)
		{
			// If we didn't find the cached entries, the parse the file and add
			// it to the cache
			result = cache.get(propertyFile);
			if (result == null)
			{
				result = new MitiConfig(miti);
				cache.add(propertyFile, result);
			}
		}
		return result;
	}

	/**
	 * Constructor.
	 *
	 * @param homeDir
	 *            the installation directory
	 */
	private MitiConfig(File homeDir)
	{
		this.mitiHomeDir = new File(FileUtil.getCanonicalPath(homeDir));
		this.properties = new HashMap<String, String>();
		this.load();
	}

	/**
	 * Create a custom configuration. This method is protected as it should not
	 * be used directly but only by subclass to bypass the default loading of
	 * the mimb config file.
	 *
	 * @param config
	 *            the base MIMB configuration
	 */
	protected MitiConfig(MitiConfig config)
	{
		// Initialize internal parameters.
		this.mitiHomeDir = config.mitiHomeDir;
		this.mitiDataDir = config.mitiDataDir;
		this.javaExe = config.javaExe;
		this.properties = new HashMap<String, String>();
		// The map is copied so a subclass changing its properties leaves the base configuration
		// untouched.
		this.properties.putAll(config.properties);
		this.mitiDownloadDir = config.mitiDownloadDir;
		this.mitiScriptDir = config.mitiScriptDir;
	}

	/**
	 * Load the configuration.
	 */
	private void load()
	{

		String dataDirectory = System.getenv(DATA_DIRECTORY);
		File propertyFile = new File(this.mitiHomeDir, "conf/conf.properties");
		PropertyFile property = new PropertyFile(propertyFile);
		// File values are loaded first; the defaults below apply only to keys that are absent or,
		// for the directory and java home keys, empty. A non-empty M_DATA_DIRECTORY environment
		// variable overrides the file's data directory.
		properties.putAll(property.getProperties());

		String propertyDataDirectory = dataDirectory != null && !dataDirectory.isEmpty() ? dataDirectory : properties.get(DATA_DIRECTORY);
		if (propertyDataDirectory != null && !propertyDataDirectory.isEmpty())
		{
			this.mitiDataDir = new File(propertyDataDirectory);
		}
		else
		{
			this.mitiDataDir = new File(this.mitiHomeDir, "data");
		}

		// Fall back to the system temporary directory if the data directory is not writable
		File temp = null;
		try
		{
			// Probes whether the data directory is writable; an IOException leaves temp null and
			// selects the fallback.
			temp = File.createTempFile("test", null, mitiDataDir);
		}
		catch (IOException e)
		{
		}
		if (temp == null)
		{
			this.mitiDataDir = new File(System.getProperty("java.io.tmpdir"),
					"MetaIntegration/data");
		}
		else
		{
			// Removes the probe file once writability is confirmed.
			temp.delete();
		}

		String propertyDownloadDirectory = properties.get(DOWNLOAD_DIRECTORY);
		if (propertyDownloadDirectory != null && !propertyDownloadDirectory.isEmpty())
		{
			this.mitiDownloadDir = new File(propertyDownloadDirectory);
		}
		else
		{
			// Relies on mitiDataDir after the writability fallback, so this must stay below that
			// step.
			this.mitiDownloadDir = new File(this.mitiDataDir, "download/MIMB");
		}

		// Load the script directory.
		String scriptPaths = properties.get(SCRIPT_PATH);
		if (scriptPaths != null && !scriptPaths.isEmpty())
		{
			// The whole value is used as one directory, not split as a path list.
			this.mitiScriptDir = new File(scriptPaths);
		}
		else
		{
			this.mitiScriptDir = new File(this.mitiHomeDir, "bin");
		}

		// Load the java home.
		String javaHome = properties.get(JAVA_HOME);
		// Relative to a java home, e.g. "bin/java", or "bin\java.exe" on Windows.
		String javaExecutable = "bin" + File.separator + (MachineInfo.isWindows() ? "java.exe" : "java");

		if(javaHome == null || javaHome.isEmpty())
		{
			// Default home is either miti/jre or miti/../jre or miti/../jdk/jre. Choose the first one that is valid.
			javaHome = new File(this.mitiHomeDir, "jre").getPath();
			// With home /opt/miti the candidates are /opt/miti/jre, /opt/jre, then /opt/jdk/jre,
			// and finally MachineInfo.getJavaHome().
			if(!new File(javaHome, javaExecutable).exists())
			{
				javaHome = new File(this.mitiHomeDir.getParentFile(), "jre").getPath();
				if(!new File(javaHome, javaExecutable).exists())
				{
					javaHome = new File(this.mitiHomeDir.getParentFile(), "jdk/jre").getPath();
					if(!new File(javaHome, javaExecutable).exists())
					// For whatever reason, we couldn't find the jre
						javaHome = MachineInfo.getJavaHome();
				}
			}
		}
		else
		{
			File javaHomeDir = new File(javaHome);
			// A relative configured java home is resolved against the installation directory, not
			// the working directory; its existence is not checked.
			if(!javaHomeDir.isAbsolute())
				javaHome = new File(this.mitiHomeDir, javaHome).getPath();
		}
		// Stored back so getJavaHome returns the resolved path rather than the raw setting.
		this.properties.put(JAVA_HOME, javaHome);

		this.javaExe = javaHome + File.separator + javaExecutable;

		// Load the java options
		if (!this.properties.containsKey(JAVA_OPTIONS))
			this.properties.put(JAVA_OPTIONS, "");

		if (!this.properties.containsKey(CONVERSATION_DIRECTORY))
			this.properties.put(CONVERSATION_DIRECTORY, "");

		if (!this.properties.containsKey(LOG_LEVEL))
			this.properties.put(LOG_LEVEL, "");
	}

	/**
	 * @return the browse path.
	 */
	public String getBrowsePath()
	{
		return this.properties.get(BROWSE_PATH);
	}

	/**
	 * @return the value of the java home property.
	 */
	public String getJavaHome()
	{
		return this.properties.get(JAVA_HOME);
	}

	/**
	 * @return the full path of the JVM executable.
	 */
	public String getJavaExecutable()
	{
		return this.javaExe;
	}

	/**
	 * @return the java options.
	 */
	public String getJavaOptions()
	{
		return this.properties.get(JAVA_OPTIONS);
	}

	/**
	 * @return the version of XML files.
	 */
	public String getXmlVersion()
	{
		return this.properties.get(XML_VERSION);
	}

	public String getModelBridgeXmlConversationDirectory() {
		return this.properties.get(CONVERSATION_DIRECTORY);
	}
	public String getLogLevel() {
		return this.properties.get(LOG_LEVEL);
	}

	/**
	 * @return the installation directory.
	 */
	public File getHomeDirectory()
	{
		return this.mitiHomeDir;
	}

	/**
	 * @return the data directory.
	 */
	public File getDataDirectory()
	{
		return this.mitiDataDir;
	}

	/**
	 * @return the download directory.
	 */
	public File getDownloadDirectory()
	{
		return this.mitiDownloadDir;
	}

	/**
	 * @return the script directory.
	 */
	public File getScriptDir()
	{
		return this.mitiScriptDir;
	}
}
