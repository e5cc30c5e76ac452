/*
 * Checks that VersionInfo reads the component, version and build date from the manifest next to a
 * class, whether the class comes from a jar or a class folder. It falls back when no manifest
 * applies, rejects an incomplete manifest and reads a patch ReadMe.
 */
package MITI.util;

import static org.junit.Assert.*;

import MITI.util.file.FileUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.jar.Attributes;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;
import java.util.jar.Manifest;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class VersionInfoTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * The build date is optional, so a test can build a manifest without one.
	 */
	private static Manifest manifest(String component, String version, String date) {
		Manifest mf = new Manifest();
		Attributes attrs = mf.getMainAttributes();
		attrs.put(Attributes.Name.MANIFEST_VERSION, "1.0");
		attrs.putValue("Miti-Component", component);
		attrs.putValue("Miti-Version", version);
		if (date != null) {
			attrs.putValue("Miti-BuildDate", date);
		}
		return mf;
	}

	@Test
	public void loadMitiJarFromAJarAndFromAClassFolder() throws Exception {
		File jar = new File(tmp.getRoot(), "probe.jar");
		// StringUtil's class bytes go into the jar under their package path, so a separate loader
		// can load the class from that jar.
		try (JarOutputStream out = new JarOutputStream(new FileOutputStream(jar), manifest("Probe", "11.2.0", "2026-01-31"));
				InputStream in = StringUtil.class.getResourceAsStream("StringUtil.class")) {
			out.putNextEntry(new JarEntry("MITI/util/StringUtil.class"));
			in.transferTo(out);
		}
		// The platform loader as parent keeps the test class path out, so StringUtil is loaded
		// from the jar and the jar's manifest is used.
		try (URLClassLoader loader = new URLClassLoader(new URL[] { jar.toURI().toURL() }, ClassLoader.getPlatformClassLoader())) {
			VersionInfo info = VersionInfo.loadMitiJar(loader.loadClass("MITI.util.StringUtil"));
			// The text form is "component: version - date".
			assertEquals("Probe: 11.2.0 - 2026-01-31", info.toString());
		}

		// The same check for a class folder that holds META-INF/MANIFEST.MF beside the package
		// folders.
		File classes = tmp.newFolder("cls");
		new File(classes, "META-INF").mkdir();
		try (FileOutputStream out = new FileOutputStream(new File(classes, "META-INF/MANIFEST.MF"))) {
			manifest("Folder", "11.3.0", "2026-02-28").write(out);
		}
		new File(classes, "MITI/util").mkdirs();
		try (InputStream in = StringUtil.class.getResourceAsStream("StringUtil.class")) {
			java.nio.file.Files.copy(in, new File(classes, "MITI/util/StringUtil.class").toPath());
		}
		try (URLClassLoader loader = new URLClassLoader(new URL[] { classes.toURI().toURL() }, ClassLoader.getPlatformClassLoader())) {
			VersionInfo info = VersionInfo.loadMitiJar(loader.loadClass("MITI.util.StringUtil"));
			assertEquals("Folder: 11.3.0 - 2026-02-28", info.toString());
		}

		// With no manifest of its own, the component falls back to the class's simple name, the
		// version to 0.0.0 and the date to today.
		VersionInfo folder = VersionInfo.loadMitiJar(VersionInfoTest.class);
		assertEquals("VersionInfoTest", folder.getComponent());
		assertEquals("0.0.0", folder.getVersionString());
		assertEquals(java.time.LocalDate.now().toString(), folder.getDate());
	}

	@Test
	public void manifestAndPatchRules() throws Exception {
		// A manifest without a build date, or no manifest at all, gives null.
		assertNull(VersionInfo.loadManifest(manifest("Probe", "1.0.0", null)));
		assertNull(VersionInfo.loadManifest(null));

		// With no ReadMe the result is null.
		assertNull(VersionInfo.loadPatch(tmp.getRoot(), "Bridge"));
		FileUtil.writeContent(new File(tmp.getRoot(), "Bridge-ReadMe.txt"),
				"Bridge Version 11.2.3 (build 4)\nArchive: Bridge-CumulativePatch-7-20260131-2.zip\nVersion 9.9.9\n", FileUtil.UTF8);
		VersionInfo patch = VersionInfo.loadPatch(tmp.getRoot(), "Bridge");
		// The version comes from the first Version line (11.2.3, not 9.9.9), and the date from the
		// archive's 20260131, rewritten as 2026-01-31.
		assertEquals("11.2.3", patch.getVersionNumber().toString());
		assertEquals("2026-01-31", patch.getDate());
	}
}
