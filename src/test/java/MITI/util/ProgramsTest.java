/*
 * Each test prepares inputs in a temporary folder, launches a program's main through runJava and
 * then checks the exit code, the captured output and the files left behind. Zip takes its work
 * from a small XML run file. Its errors are read back as log events.
 */
package MITI.util;

import static org.junit.Assert.*;

import MITI.util.file.FileUtil;
import MITI.util.log.LogEvent;
import MITI.util.log.MimbLogOutputStream;
import MITI.util.os.HostFile;
import MITI.util.os.MachineInfo;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.OutputStream;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Runs the Zip and HostFile programs as their users do, in a child JVM.
 */
public class ProgramsTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * Runs a main class in a child JVM with the test class path and the build's --add-exports.
	 */
	static int runJava(File dir, OutputStream out, OutputStream err, String... mainAndArgs) throws Exception {
		// The child gets this JVM's launcher, the export flag, the test class path, and then the
		// main class with its arguments.
		List<String> cmd = new ArrayList<>(Arrays.asList(new File(System.getProperty("java.home"), "bin/java").getPath(),
				"--add-exports=java.base/sun.net.www.protocol.file=ALL-UNNAMED", "-cp", System.getProperty("java.class.path")));
		cmd.addAll(Arrays.asList(mainAndArgs));
		// A null environment and no stdin text are passed; dir becomes the working folder, and
		// both outputs are decoded as UTF-8.
		return Exec.exec(cmd.toArray(new String[0]), null, dir, new PrintStream(out, true, "UTF-8"),
				new PrintStream(err, true, "UTF-8"), FileUtil.UTF8);
	}

	private File runFile(String action, File zip, File dir) throws Exception {
		File run = tmp.newFile();
		// The single element carries the action, archive and folder as single-quoted attributes,
		// with the paths inserted as they are.
		FileUtil.writeContent(run, "<run action='" + action + "' zip='" + zip + "' dir='" + dir + "'/>", FileUtil.UTF8);
		return run;
	}

	@Test
	public void zipPacksAndUnpacksAFolder() throws Exception {
		File src = tmp.newFolder("src");
		new File(src, "sub").mkdir();
		FileUtil.writeContent(new File(src, "a.txt"), "alpha", FileUtil.UTF8);
		FileUtil.writeContent(new File(src, "sub/b.txt"), "beta", FileUtil.UTF8);
		File zip = new File(tmp.getRoot(), "out.zip");
		File back = new File(tmp.getRoot(), "back");

		ByteArrayOutputStream err = new ByteArrayOutputStream();
		// Zipping with -r and unzipping with --runXml covers both keys; stderr must stay empty
		// through both runs.
		assertEquals(0, runJava(tmp.getRoot(), System.out, err, "MITI.util.file.Zip", "-r", runFile("zip", zip, src).getPath()));
		assertEquals(0, runJava(tmp.getRoot(), System.out, err, "MITI.util.file.Zip", "--runXml", runFile("unzip", zip, back).getPath()));
		assertEquals("", err.toString("UTF-8"));
		// The copies land under back/src, so the archive keeps the source folder's name as its top
		// level.
		assertTrue(FileUtil.equals(new File(src, "a.txt"), new File(back, "src/a.txt")));
		assertTrue(FileUtil.equals(new File(src, "sub/b.txt"), new File(back, "src/sub/b.txt")));
	}

	@Test
	public void zipErrorPaths() throws Exception {
		final List<LogEvent> events = new ArrayList<>();
		// Events parsed from the child's stderr are collected in the list instead of being
		// printed.
		MimbLogOutputStream log = new MimbLogOutputStream() {
			@Override
			protected void processEvent(LogEvent event) {
				events.add(event);
			}
		};
		File missing = new File(tmp.getRoot(), "missing.zip");
		assertEquals(1, runJava(tmp.getRoot(), System.out, log, "MITI.util.file.Zip", "-r", runFile("unzip", missing, tmp.newFolder()).getPath()));
		log.close();
		// Exactly one event is expected: level 1, the text Fatal error, and a stack trace that
		// names the missing archive.
		assertEquals(1, events.size());
		assertEquals(1, events.get(0).getLevel());
		assertEquals("Fatal error", events.get(0).getText());
		assertTrue(events.get(0).getStackTrace().contains("missing.zip"));

		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ByteArrayOutputStream err = new ByteArrayOutputStream();
		// --help exits with 0 and lists --runXml; with no arguments the exit code is 1 and stderr
		// reports the mandatory option. The out and err buffers keep growing across the calls.
		assertEquals(0, runJava(tmp.getRoot(), out, err, "MITI.util.file.Zip", "--help"));
		assertTrue(out.toString("UTF-8").contains("--runXml"));
		assertEquals(1, runJava(tmp.getRoot(), out, err, "MITI.util.file.Zip"));
		assertTrue(err.toString("UTF-8").contains("Missing mandatory option"));
	}

	@Test
	public void hostFileWritesTheHostDescription() throws Exception {
		File file = new File(tmp.getRoot(), "host.xml");
		assertEquals(0, runJava(tmp.getRoot(), System.out, System.err, "MITI.util.os.HostFile", "-f", file.getPath(), "-h"));
		// The four-null HostFile is used only to read the written file back and render its text.
		HostFile hostFile = new HostFile(null, null, null, null);
		hostFile.read(FileUtil.readContent(file, FileUtil.UTF8));
		String text = hostFile.getText();
		assertNotNull(MachineInfo.getHostId());
		// The host id must equal the local one, and each System tag must hold non-empty text; (?s)
		// lets .* cross line breaks.
		assertTrue(text, text.contains("<HostId>" + MachineInfo.getHostId() + "</HostId>"));
		for (String tag : new String[] { "SystemHardware", "SystemSoftware", "SystemEncoding", "SystemJava" }) {
			assertTrue(text, text.matches("(?s).*<" + tag + ">[^<]+</" + tag + ">.*"));
		}
	}

	@Test
	public void hostFileErrorPaths() throws Exception {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ByteArrayOutputStream err = new ByteArrayOutputStream();
		// An unknown option gives exit code 1, an error and the usage text, and no default
		// HostInfo.xml appears in the working folder.
		assertEquals(1, runJava(tmp.getRoot(), out, err, "MITI.util.os.HostFile", "--bogus"));
		assertTrue(err.toString("UTF-8").contains("Unsupported option: --bogus"));
		assertTrue(out.toString("UTF-8").contains("HostInfo usage:"));
		assertFalse(new File(tmp.getRoot(), "HostInfo.xml").exists());
		// The parent folder does not exist, so writing the file fails with exit code 1.
		assertEquals(1, runJava(tmp.getRoot(), out, err, "MITI.util.os.HostFile", "-f", new File(tmp.getRoot(), "missing/host.xml").getPath()));
	}
}
