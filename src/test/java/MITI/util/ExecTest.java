/*
 * Runs real child processes to test Exec, ProcessBuilder and Shutdown: stdin, environment, working
 * folder, separate or merged output, exit codes, command-line splitting, 64-bit detection and
 * stopping a child through a shutdown file. The shell tests call /bin/sh and /usr/bin/env, so they
 * need a Unix-like host.
 */
package MITI.util;

import static org.junit.Assert.*;

import MITI.util.file.FileUtil;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Collections;
import java.util.Map;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class ExecTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * Each part of this script feeds one assertion: it echoes one stdin line with GREETING and the
	 * working folder, writes oops to stderr and exits with 3.
	 */
	private static final String[] SCRIPT = { "/bin/sh", "-c", "read line; echo \"$line $GREETING $(pwd)\"; echo oops >&2; exit 3" };

	@Test
	public void execRunsACommand() throws Exception {
		// Canonical, so that the path matches the one the shell's pwd prints.
		File dir = tmp.newFolder().getCanonicalFile();
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ByteArrayOutputStream err = new ByteArrayOutputStream();
		// The non-ASCII GREETING value checks that the environment and the output both pass
		// through as UTF-8.
		int code = Exec.exec(SCRIPT, Collections.singletonMap("GREETING", "caf\u00e9"), dir, "in\n",
				new PrintStream(out, true, "UTF-8"), new PrintStream(err, true, "UTF-8"), FileUtil.UTF8);
		assertEquals(3, code);
		assertEquals("in caf\u00e9 " + dir + "\n", out.toString("UTF-8"));
		assertEquals("oops\n", err.toString("UTF-8"));

		ByteArrayOutputStream both = new ByteArrayOutputStream();
		PrintStream bothStream = new PrintStream(both, true, "UTF-8");
		// With a null environment GREETING is unset, hence the two spaces after x; one shared
		// stream shows stdout arriving before stderr.
		assertEquals(3, Exec.exec(SCRIPT, null, dir, "x\n", bothStream, bothStream, FileUtil.UTF8));
		assertEquals("x  " + dir + "\noops\n", both.toString("UTF-8"));
	}

	@Test
	public void processBuilderKeepsOutputAndRemovesVariables() throws Exception {
		// env is given by absolute path, so it still runs once PATH is removed from the child's
		// environment.
		ProcessBuilder pb = new ProcessBuilder().setArguments("/usr/bin/env").addEnvironmentVariable("MITI_A", "1")
				.removeEnvironmentVariable("PATH");
		assertEquals(0, pb.exec());
		// The leading newline lets the first output line match the "\nNAME=" checks too.
		String env = "\n" + pb.getStdOut();
		assertTrue(env.contains("\nMITI_A=1\n"));
		assertFalse(env.contains("\nPATH="));
		assertEquals("", pb.getStdErr());
	}

	@Test
	public void commandLineParsing() {
		// Splitting on whitespace keeps the quotes, and a quoted space stays inside its token, so
		// b"c d" is one token.
		assertEquals(Arrays.asList("run", "-a", "\"x y\"", "b\"c d\""), Exec.splitCommandLine(" run -a \"x y\"  b\"c d\""));

		// An option's value runs to the next option, the first of two -a values is kept, and a
		// bare -c maps to "".
		Map<String, String> args = Exec.getArguments("-a 1 -b \"x y\" z -a 2 -c");
		assertEquals("1", args.get("-a"));
		assertEquals("\"x y\" z", args.get("-b"));
		assertEquals("", args.get("-c"));

		// Repeated -v values are joined with a space, while -j takes the rest of the line, dashes
		// included.
		Map<String, String> misc = Exec.getMiscellaneousArguments("-v A=1 -m x -v B=2 -j -Xmx1g -Dy=\"a b\"");
		assertEquals("A=1 B=2", misc.get("-v"));
		assertEquals("x", misc.get("-m"));
		assertEquals("-Xmx1g -Dy=\"a b\"", misc.get("-j"));

		// Quotes are stripped from names and values, spaces around = are allowed, and D= yields an
		// empty value.
		Map<String, String> env = Exec.getEnvVars("A=1 \"B C\" = \"x y\" D=");
		assertEquals("1", env.get("A"));
		assertEquals("x y", env.get("B C"));
		assertEquals("", env.get("D"));
		assertEquals(3, env.size());
	}

	@Test
	public void is64bits() throws Exception {
		// The running JVM's launcher must test as 64-bit; plain text or a missing file give false
		// and throw nothing.
		assertTrue(Exec.is64bits(new File(System.getProperty("java.home"), "bin/java")));
		File text = tmp.newFile();
		FileUtil.writeContent(text, "plain text", FileUtil.UTF8);
		assertFalse(Exec.is64bits(text));
		assertFalse(Exec.is64bits(new File(tmp.getRoot(), "missing")));
	}

	@Test
	public void shutdownAsksTheChildToStop() throws Exception {
		File file = tmp.newFile("shutdown");
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ProcessBuilder pb = new ProcessBuilder()
				.setArguments(new File(System.getProperty("java.home"), "bin/java").getPath(), "-cp",
						System.getProperty("java.class.path"), ShutdownChild.class.getName(), file.getPath())
				.setOutputStream(new PrintStream(out, true, "UTF-8")).setShutdownFile(file);
		// A one-element array lets the lambda hand back the exit code; -2 marks an exception.
		int[] code = { 0 };
		Thread runner = new Thread(() -> {
			try {
				code[0] = pb.exec();
			} catch (Exception e) {
				code[0] = -2;
			}
		});
		runner.start();
		// Polls for up to 200 × 50 ms = 10 s until the child says it is listening, so the
		// interrupt comes after it does.
		for (int i = 0; i < 200 && !out.toString("UTF-8").contains("listening"); i++) {
			Thread.sleep(50);
		}
		long start = System.currentTimeMillis();
		runner.interrupt();
		runner.join(20000);
		// Exit code 12 within 5 s, far below the child's 60 s sleep, shows that interrupting exec
		// made the child stop.
		assertEquals(12, code[0]);
		assertTrue(System.currentTimeMillis() - start < 5000);
	}

	@Test
	public void aMessageSentBeforeTheThreadWaitsIsKept() throws Exception {
		File file = tmp.newFile("early");
		Thread thread = Shutdown.create(file);
		// The message is sent before any thread waits; the loop waits up to 5 s for the file to
		// reach 8 bytes with a first byte of 1.
		assertTrue(Shutdown.message(thread));
		for (int i = 0; i < 100 && (file.length() < 8 || Files.readAllBytes(file.toPath())[0] != 1); i++) {
			Thread.sleep(50);
		}
		assertEquals(1, Files.readAllBytes(file.toPath())[0]);
		Shutdown.close(thread);
	}
}
