/*
 * Copies files and directory trees into a zip archive, extracts an archive into a directory, and
 * offers a command-line entry point that reads an XML run file naming the action, the archive and
 * the directory. Zipping walks the sources recursively: each directory extends the entry path
 * prefix, and each regular file becomes one entry stamped with its modification time. Extraction
 * resolves every entry name against the destination directory and throws for any name that
 * resolves outside it, then streams the entry's bytes out. main sets up the thread's logger with
 * an XML handler on standard error, parses options, reads the run file, and exits with 0 or 1.
 */
package MITI.util.file;

import MITI.util.cmd.CommandLineOption;
import MITI.util.cmd.CommandLineParser;
import MITI.util.cmd.HelpOption;
import MITI.util.cmd.MandatoryOption;
import MITI.util.cmd.TypedOption;
import MITI.util.log.LogEvent;
import MITI.util.log.MIRLogger;
import MITI.util.log.XmlLogEventHandler;
import MITI.util.text.MessageLiteral;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Element;
import org.xml.sax.SAXException;

/**
 * Copies files into or out of zip files.
 */
public class Zip {
	/**
	 * Buffer size shared by every copy loop, 32 KiB.
	 */
	private static final int BUFSIZE = 32768;
	
	private static String makeRelative(String n) {
		// Strips every leading slash, so "/docs/a.txt" becomes "docs/a.txt" and a root-level name
		// built as "" + "/" + "a.txt" becomes "a.txt".
		return n.replaceAll("^/*", "");
	}

	private static File entryFile(File destdir, String name) throws IOException {
		File f = new File(destdir, makeRelative(name));
		// Canonical paths resolve ".." and symlinks, so "../x" under base "/out" compares as "/x"
		// and fails the check below.
		String base = destdir.getCanonicalPath();
		String target = f.getCanonicalPath();
		// The trailing separator keeps "/outside/x" from passing as a child of "/out"; a target
		// equal to the base, such as an entry named ".", is allowed.
		String prefix = base.endsWith(File.separator) ? base : base + File.separator;
		if (!target.equals(base) && !target.startsWith(prefix))
			throw new IOException("Zip entry is outside of the target directory: " + name);
		return f;
	}

	/**
	 * Copies the current zip entry to the output stream.
	 */
	public static void unzip(ZipInputStream zin, OutputStream out) throws IOException {
		int len;
		// zin.read returns -1 at the end of the current entry, so the loop copies only that entry.
		byte[] buf = new byte[BUFSIZE];
		while (0 < (len = zin.read(buf))) out.write(buf, 0, len);
	}	

	/**
	 * Extract a zip file.
	 */
	public static void unzip(File zipsrc, File destdir) throws IOException {
		// try-with-resources closes the archive even when an entry throws.
		try (ZipInputStream zin = new ZipInputStream(new BufferedInputStream(new FileInputStream(zipsrc)))) {
			ZipEntry entry;
			while (null != (entry = zin.getNextEntry())) {
				if (entry.isDirectory())
					entryFile(destdir, entry.getName()).mkdirs();
				else {
					File out = entryFile(destdir, entry.getName());
					// Parent directories are created here because an archive may hold file entries
					// without matching directory entries.
					out.getParentFile().mkdirs();
					try (BufferedOutputStream bso = new BufferedOutputStream(new FileOutputStream(out))) {
						unzip(zin, bso);
					}
				}
				// Moves past any unread remainder of the entry before the next getNextEntry.
				zin.closeEntry(); //next ZipEntry
			}
		}
	}
	
	/**
	 * The entry name is the prefix plus the file name, e.g. path "/src" and file "Main.java" give
	 * "src/Main.java".
	 */
	private static void zip(ZipOutputStream zout, String path, File src) throws IOException {
		String fullname = makeRelative(path + "/" + src.getName());
		ZipEntry entry = new ZipEntry(fullname);
		entry.setTime(src.lastModified());
		zout.putNextEntry(entry);
		BufferedInputStream bis = null;
		try {
			bis = new BufferedInputStream(new FileInputStream(src));
			int len;
			byte[] buf = new byte[BUFSIZE];
			// A do-while is used so the final read of -1 ends the loop without a write.
			do {
				len = bis.read(buf);
				if (0 < len) zout.write(buf, 0, len);
			} while (0 < len);			
		} finally {
			// closeEntry runs in finally, so the entry is closed even when reading the file fails.
			if (null != bis) bis.close();
			zout.closeEntry();
		}
	}
	
	// Descends into directories, adding their contents under the directory's path
	private static void zip(ZipOutputStream zout, String path, File... src) throws IOException {
		// A directory with no files adds no entry at all, so empty directories are not kept in the
		// archive.
		for (File f: src) {
			if (f.isDirectory()) {
				// The directory's name is appended to the prefix, e.g. "" becomes "/lib", so its
				// files land under "lib/".
				zip(zout, path + "/" + f.getName(), f.listFiles());
			} else {
				zip(zout, path, f);
			}
		}
	}

	/**
	 * Writes into the caller's stream, which the caller still owns and must finish and close.
	 */
	public static void zip(ZipOutputStream zout, File... src) throws IOException {
		zip(zout, "", src);
	}
	
	/**
	 * Creates or overwrites dstzip with the sources at the archive root.
	 */
	public static void zip(File dstzip, File... src) throws IOException {
		try (ZipOutputStream zout = new ZipOutputStream(new FileOutputStream(dstzip))) {
			zip(zout, "", src);
		}
	}
	
	/**
	 * Puts every source under the given prefix, e.g. "lib" gives entries named "lib/x.jar".
	 */
	public static void zip(File dstzip, String path, File... src) throws IOException {
		try (ZipOutputStream zout = new ZipOutputStream(new FileOutputStream(dstzip))) {
			zip(zout, path, src);
		}
	}
	
	private static HelpOption helpOption = new HelpOption();
	private static MandatoryOption runXmlOption = new MandatoryOption(new String[] { "-r", "--runXml" }, "", TypedOption.Type.FILE);
	/**
	 * Only help and a mandatory run-file option are accepted.
	 */
	private static CommandLineOption[] options = { helpOption, runXmlOption };
	
	public static void main(String[] args) {
		// The first init also becomes the default logger for threads that never set one.
		MIRLogger.init(new XmlLogEventHandler(System.err));
		try {
			// A parse error prints its message and ends the process with status 1.
			CommandLineParser.process(args, 0, options);
		} catch (IllegalArgumentException iae) {
			System.err.println(iae.getMessage());
			System.exit(1);
		}
		if (helpOption.isSet()) {
			CommandLineParser.printUsage(options, System.out);
			System.exit(0);
		}

		String action = null;
		File zip = null;
		File dir = null;
		try {
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			// External entities are turned off before the run file is parsed.
			factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			factory.setExpandEntityReferences(false);
			DocumentBuilder builder = factory.newDocumentBuilder();
			// Expects attributes action, zip and dir on the root element; DOM returns "" for an
			// absent attribute, so action is never null here.
			Element root = builder.parse(runXmlOption.getFileValue()).getDocumentElement();
			action = root.getAttribute("action");
			zip = new File(root.getAttribute("zip"));
			dir = new File(root.getAttribute("dir"));
		} catch (ParserConfigurationException pcex) {
			throw new IllegalArgumentException(pcex);
		} catch (SAXException saxex) {
			throw new IllegalArgumentException(saxex);
		} catch (IOException ioex) {
			throw new IllegalArgumentException(ioex);
		}
				
        try {
	        // Any action other than "zip" or "unzip" does nothing and still exits 0.
	        if (action.equals("zip")) {
	        	// dir is passed as a single source, so its own name becomes the top-level folder
	        	// inside the archive.
	        	zip(zip, dir);
	        } else if (action.equals("unzip")) {
	        	unzip(zip, dir);
	        }
        } catch (IOException ioe) {
        	// I/O failures are logged as one fatal event with the stack trace through the thread
        	// logger, then the process exits 1.
        	LogEvent ev = new LogEvent("Fatal error", MessageLiteral.FATAL, "");
        	ev.setStackTrace(ioe);
        	MIRLogger.getLogger().log(ev);
        	System.exit(1);
        }          
        
		System.exit(0);
	}
}
