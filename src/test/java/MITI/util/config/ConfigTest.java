/*
 * Checks how MitiConfig, XmlVersion, MitiDebug and MitiLocale read their settings. The settings
 * come from a home folder whose conf/conf.properties the test writes, and the
 * MimbConfiguration.MIMB_HOME system property points at that folder. Each test builds a fresh home
 * under a temporary folder, and the After method clears the property so later tests do not see it.
 * One test runs this class again in a child JVM through main, because an environment variable
 * cannot be set inside the running process.
 */
package MITI.util.config;

import static org.junit.Assert.*;

import MITI.util.Exec;
import MITI.util.XmlVersion;
import MITI.util.file.FileUtil;
import MITI.util.os.MachineInfo;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class ConfigTest
{
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@After
	public void clearHome()
	{
		System.clearProperty(MimbConfiguration.MIMB_HOME);
	}

	/**
	 * Writes the properties text as UTF-8 and points MIMB_HOME at the new folder. It returns the
	 * home as MimbConfiguration resolves it, which the tests then pass to loadConfig.
	 */
	private File home(String properties) throws Exception
	{
		File home = tmp.newFolder();
		new File(home, "conf").mkdir();
		FileUtil.writeContent(new File(home, "conf/conf.properties"), properties, FileUtil.UTF8);
		System.setProperty(MimbConfiguration.MIMB_HOME, home.getPath());
		return MimbConfiguration.getMimbHome();
	}

	@Test
	public void loadConfigFromTheHome() throws Exception
	{
		File data = tmp.newFolder("data");
		// The relative M_JAVA_HOME value jdk resolves against the canonical home, while the
		// absolute data and script paths are kept as given.
		File home = home("M_DATA_DIRECTORY=" + data + "\nM_SCRIPT_PATH=/opt/scripts\nM_JAVA_HOME=jdk\n");
		MitiConfig config = MitiConfig.loadConfig(home);
		assertEquals(data, config.getDataDirectory());
		// The download folder is derived as download/MIMB under the data folder.
		assertEquals(new File(data, "download/MIMB"), config.getDownloadDirectory());
		assertEquals(new File("/opt/scripts"), config.getScriptDir());
		assertEquals(new File(home.getCanonicalFile(), "jdk").getPath(), config.getJavaHome());
		assertEquals(config.getJavaHome() + File.separator + "bin" + File.separator + "java", config.getJavaExecutable());
		// A second load of an unchanged home returns the cached instance.
		assertSame(config, MitiConfig.loadConfig(home));

		// Rewriting the file with only M_XML_VERSION makes the next load build a new config. Each
		// unset key then falls back: scripts to home/bin, Java home to the running JVM's, options
		// to empty, and data to MetaIntegration/data under java.io.tmpdir.
		FileUtil.writeContent(new File(home, "conf/conf.properties"), "M_XML_VERSION=1.0\n", FileUtil.UTF8);
		MitiConfig reloaded = MitiConfig.loadConfig(home);
		assertNotSame(config, reloaded);
		assertEquals(new File(home.getCanonicalFile(), "bin"), reloaded.getScriptDir());
		assertEquals(MachineInfo.getJavaHome(), reloaded.getJavaHome());
		assertEquals("", reloaded.getJavaOptions());
		assertEquals(new File(System.getProperty("java.io.tmpdir"), "MetaIntegration/data"), reloaded.getDataDirectory());
		assertEquals(XmlVersion.XML_10, XmlVersion.get());
	}

	/**
	 * Prints the data directory of the home given, for a child JVM with an environment of its own.
	 */
	public static void main(String[] args)
	{
		// Prints without a newline, so the parent can compare the whole output with the path.
		System.out.print(MitiConfig.loadConfig(new File(args[0])).getDataDirectory());
	}

	@Test
	public void theDataDirectoryVariableOverridesTheFile() throws Exception
	{
		File data = tmp.newFolder("fromVariable");
		File home = home("M_DATA_DIRECTORY=" + tmp.newFolder("fromFile") + "\n");
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// The child runs this class's main on the same class path and gets M_DATA_DIRECTORY in its
		// environment, and that value must win over the folder named in the file.
		String[] cmd = { new File(System.getProperty("java.home"), "bin/java").getPath(), "-cp", System.getProperty("java.class.path"),
				ConfigTest.class.getName(), home.getPath() };
		assertEquals(0, Exec.exec(cmd, Collections.singletonMap("M_DATA_DIRECTORY", data.getPath()), null,
				new PrintStream(out, true, "UTF-8"), System.err, FileUtil.UTF8));
		assertEquals(data.getPath(), out.toString("UTF-8"));
	}

	@Test
	public void xmlVersionIs10OnlyWhenConfigured() throws Exception
	{
		// With no home configured the version is 1.1, and writing 1.1 keeps it; only the value 1.0
		// switches it.
		assertEquals(XmlVersion.XML_11, XmlVersion.get());
		home("M_XML_VERSION=1.1\n");
		assertEquals(XmlVersion.XML_11, XmlVersion.get());
		home("M_XML_VERSION=1.0\n");
		assertEquals(XmlVersion.XML_10, XmlVersion.get());
	}

	@Test
	public void debugFlagsAndLocalePerThread() throws Exception
	{
		// setFlags writes the set KEEP_TEMP_FILES flag into the map as
		// MITI_KEEP_MIMB_TEMP_FILES=ON and leaves the existing MITI_DEBUG_MIMB value as it was.
		MitiDebug.setFlag(MitiDebug.Flag.KEEP_TEMP_FILES, true);
		MitiDebug.setFlag(MitiDebug.Flag.CPP_DEBUG_STOP, false);
		Map<String, String> env = new HashMap<>();
		env.put("MITI_DEBUG_MIMB", "kept");
		MitiDebug.setFlags(env);
		assertEquals("ON", env.get("MITI_KEEP_MIMB_TEMP_FILES"));
		assertEquals("kept", env.get("MITI_DEBUG_MIMB"));
		// The flag is set back so later tests do not inherit it.
		MitiDebug.setFlag(MitiDebug.Flag.KEEP_TEMP_FILES, false);

		// The locale is kept per thread: a new thread does not see fr_CA, and getLang gives the
		// language part, fr.
		MitiLocale.setLocale("fr_CA");
		final String[] other = new String[1];
		Thread t = new Thread(() -> other[0] = MitiLocale.getLocale().getId());
		t.start();
		t.join();
		assertEquals("fr_CA", MitiLocale.getLocale().getId());
		assertEquals("fr", MitiLocale.getLang());
		assertNotEquals("fr_CA", other[0]);
		// Drops this thread's locale so it does not leak into other tests run on the same thread.
		MitiLocale.clear();
	}
}
