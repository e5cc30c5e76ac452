/*
 * Builds a record of component name, version number and build date. The data comes from the
 * manifest of the jar or classes folder that holds a given class, or from a patch readme file.
 * loadMitiJar finds the manifest and hands it to loadManifest, which accepts it only when all
 * three custom attributes are present. loadPatch parses the readme text instead, and an unreadable
 * manifest gives null.
 */
package MITI.util;

import MITI.util.file.FileUtil;
import MITI.util.reflect.ReflectUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.JarURLConnection;
import java.net.URLConnection;
import java.net.URLDecoder;
import java.util.jar.Attributes;
import java.util.jar.JarFile;
import java.util.jar.Manifest;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import sun.net.www.protocol.file.FileURLConnection;

public class VersionInfo {
	public static final String MANIFEST = "/META-INF/MANIFEST.MF";

	private String component = null;
	private VersionNumber version = null;
	private String date = null;

	private VersionInfo(String component, String version, String date) {
		this.component = component;
		this.version = VersionNumber.parse(version != null ? version : "");
		this.date = date;
	}

	public static VersionInfo loadMitiJar(Class<?> klass) {
		Manifest mf = null;
		try {
			// Class resource path, e.g. a.b.C becomes "/a/b/C.class".
			String resourceName = "/" + klass.getName().replace('.', '/') + ".class";
			URLConnection con = ReflectUtil.getUrlConnection(klass, resourceName);

			if (con instanceof JarURLConnection) {
				// Without caches the connection opens its own JarFile, so closing it in the try
				// block cannot close a copy shared with the class loader.
				con.setUseCaches(false);
				try (JarFile jar = ((JarURLConnection) con).getJarFile()) {
					mf = jar.getManifest();
				}
			} else if (con instanceof FileURLConnection) {
				String path = con.getURL().getPath();
				path = URLDecoder.decode(path, "UTF-8");
				// the class path less the resource name is the compiled classes folder
				File jarDir = new File(path.substring(0, path.length() - resourceName.length()));
				// e.g. decoded path "/app/WEB-INF/classes/a/C.class" minus "/a/C.class" leaves
				// "/app/WEB-INF/classes"; this check then climbs two levels to "/app", so the
				// manifest read is "/app/META-INF/MANIFEST.MF".
				if (path.endsWith("/WEB-INF/classes" + resourceName)) {
					jarDir = new File(jarDir, "../.."); // war file
				}
				File file = new File(jarDir, MANIFEST);
				if (!file.exists()) {
					// A classes folder without a manifest yields a placeholder named after the
					// class, with version "0.0.0" and the current date, instead of null.
					return new VersionInfo(klass.getSimpleName(), "0.0.0", DateUtil.formatSimpleDate(System.currentTimeMillis(), false));
				}
				try (FileInputStream in = new FileInputStream(file)) {
					mf = new Manifest(in);
				}
			} else {
				InputStream in = klass.getClassLoader().getResourceAsStream(MANIFEST);
				if (in != null) {
					mf = new Manifest(in);
					in.close();
				}
			}
			return loadManifest(mf);
		} catch (IOException e) {
			// do nothing
		}
		return null;
	}

	public static VersionInfo loadManifest(Manifest mf) {
		if (mf != null) {
			Attributes mainAttrs = mf.getMainAttributes();
			String component = mainAttrs.getValue("Miti-Component");
			String version = mainAttrs.getValue("Miti-Version");
			String date = mainAttrs.getValue("Miti-BuildDate");
			if (version != null && date != null && component != null) {
				return new VersionInfo(component, version, date);
			}
		}
		return null;
	}

	private static final Pattern PATCH_DATE = Pattern.compile("\\-CumulativePatch\\-[0-9]+\\-([0-9]{4})([0-9]{2})([0-9]{2})\\-[0-9]+\\.zip");
	private static final Pattern PATCH_VERSION = Pattern.compile("Version ([0-9]+\\.[0-9]+\\.[0-9]+)");

	/**
	 * Reads "<component>-ReadMe.txt" from dir; a missing file gives null, while missing matches
	 * leave an empty date and version "0.0.0".
	 */
	public static VersionInfo loadPatch(File dir, String component) {
		File readme = new File(dir, component + "-ReadMe.txt");
		if (readme.isFile()) {
			String text = FileUtil.readContent(readme, FileUtil.UTF8);
			String date = "";
			Matcher dateM = PATCH_DATE.matcher(text);
			if (dateM.find()) {
				// The four-, two- and two-digit groups from the patch archive name are joined with
				// hyphens as year-month-day.
				date = dateM.group(1) + "-" + dateM.group(2) + "-" + dateM.group(3);
			}
			String version = "0.0.0";
			Matcher verM = PATCH_VERSION.matcher(text);
			if (verM.find()) {
				version = verM.group(1);
			}
			return new VersionInfo(component, version, date);
		}
		return null;
	}

	public String getComponent() {
		return component;
	}

	public VersionNumber getVersionNumber() {
		return version;
	}

	public String getVersionString() {
		return version.toString();
	}

	public String getDate() {
		return date;
	}

	@Override
	public String toString() {
		return component + ": " + version.toString() + " - " + date;
	}
}
