/*
 * Fluent wrapper around java.lang.ProcessBuilder that runs a command to completion and returns its
 * exit code. Setters only record values, and exec applies them: it starts the child, feeds
 * optional stdin text, and copies stdout and stderr on reader threads into PrintStreams. It then
 * waits and joins those threads. A missing output stream is replaced by an in-memory LocalStream
 * whose text getStdOut and getStdErr return. An optional shutdown file lets an interrupted wait
 * ask the child to stop through Shutdown before it is destroyed.
 */
package MITI.util;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.io.Reader;
import java.io.StringReader;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

public class ProcessBuilder {

	private List<String> cmd = new ArrayList<String>();
	/**
	 * A null value marks a variable to remove from the inherited environment.
	 */
	private Map<String, String> env = new HashMap<String, String>();
	private File baseDir = null;
	private Charset charset = null;
	private String stdin = null;
	private PrintStream stdout = null;
	private PrintStream stderr = null;
	private boolean redirect = false;
	private File shutdownFile = null;

	public ProcessBuilder addArgument(String arg) {
		cmd.add(arg);
		return this;
	}
	
	/**
	 * Replaces the whole command; null leaves it empty.
	 */
	public ProcessBuilder setArguments(String... cmdarray) {
		cmd.clear();
		if (cmdarray != null) {
			for (String s : cmdarray) {
				cmd.add(s);
			}
		}
		return this;
	}

	/**
	 * Merges into the entries already set rather than replacing them.
	 */
	public ProcessBuilder setEnvironmentVariables(Map<String, String> env) {
		if (env != null) {
			this.env.putAll(env);
		}
		return this;
	}

	public ProcessBuilder addEnvironmentVariable(String varName, String value) {
		this.env.put(varName, value);
		return this;
	}
	
	public ProcessBuilder removeEnvironmentVariable(String varName) {
		// The null is a removal marker that exec applies.
		this.env.put(varName, null);
		return this;
	}
	
	public ProcessBuilder setBaseDirectory(File baseDir) {
		this.baseDir = baseDir;
		return this;
	}
	
	public ProcessBuilder setCharset(Charset encoding) {
		this.charset = encoding;
		return this;
	}
	
	public ProcessBuilder setInputStream(String stdin) {
		this.stdin = stdin;
		return this;
	}
	
	public ProcessBuilder setOutputStream(PrintStream out) {
		this.stdout = out;
		return this;
	}
	
	public ProcessBuilder setErrorStream(PrintStream err) {
		this.stderr = err;
		return this;
	}
	
	public ProcessBuilder redirectErrToOut(boolean redirect) {
		this.redirect = redirect;
		return this;
	}
	
	public ProcessBuilder setShutdownFile(File file) {
		this.shutdownFile = file;
		return this;
	}
	
	public int exec() throws IOException {
		java.lang.ProcessBuilder pb = new java.lang.ProcessBuilder(cmd);
		// Entries are applied over the copy of this JVM's environment that
		// java.lang.ProcessBuilder starts with.
		for (Map.Entry<String, String> entry : env.entrySet()) {
			if (entry.getValue() == null) {
				pb.environment().remove(entry.getKey());
			} else {
				pb.environment().put(entry.getKey(), entry.getValue());
			}
		}
		if (baseDir != null) { pb.directory(baseDir); }
		if (redirect) { pb.redirectErrorStream(true); }
		
		// Set default character encoding to default system encoding
		if (charset == null) {
			// The default is stored in the field, as are the capture streams below, so a second
			// exec on this instance reuses them.
			charset = Charset.defaultCharset();
		}
		
		// Launch process
		Process process = pb.start();
		
		// Write input to the process
		if (stdin != null) {
			// Input is written on its own thread, which closes the pipe afterwards so the child
			// sees end of input.
			redirectStream(new BufferedReader(new StringReader(stdin)), new PrintStream(process.getOutputStream(), false, charset.name()), true);
		} else {
			try {
				// Closing stdin at once gives the child end of input instead of leaving it blocked
				// on a read.
				process.getOutputStream().close();
			} catch (IOException e) {
				// do nothing
			}
		}
		
		// Read output
		if (stdout == null) {
			stdout = new LocalStream();
		}
		Thread t1 = redirectStream(new BufferedReader(new InputStreamReader(process.getInputStream(), charset)), stdout, false);
		
		// Read error output
		if (stderr == null) {
			stderr = new LocalStream();
		}
		// With merged output no error reader is needed. The placeholder thread is never started,
		// so joining it returns immediately.
		Thread t2 = (!redirect) ? redirectStream(new BufferedReader(new InputStreamReader(process.getErrorStream(), charset)), stderr, false) : new Thread(new Runnable() {public void run() {}});
		
		int exitCode = -1;
		
		// The thread is null when there is no usable shutdown file, and every Shutdown helper
		// accepts null.
		Thread shutdown = Shutdown.create(shutdownFile);
		
		// Wait for process to finish
		try {
			exitCode = process.waitFor();
		} catch (InterruptedException e) {
			// If a shutdown thread exists, it is told to raise the flag, and the child gets 5
			// seconds to exit on its own. A child still alive after that is destroyed. exitCode
			// stays -1 when no code is collected.
			if (Shutdown.message(shutdown)) {
				try {
					if (process.waitFor(5, TimeUnit.SECONDS)) { exitCode = process.exitValue(); }
				} catch (InterruptedException e2) {
					// do nothing
				}
			}
			if (process.isAlive()) {
				process.destroy();
			}
			// Interrupting lets the copier loops stop after their current read returns.
			t1.interrupt();
			if (t2 != null) {
				t2.interrupt();
			}
		} finally {
			// Interrupting the shutdown thread ends its wait or sleep, after which it deletes the
			// file.
			Shutdown.close(shutdown);
	
			try {
				// Joining makes sure all output has been copied before the streams are flushed and
				// the code returned.
				t1.join();
			} catch (InterruptedException e) {
				// do nothing
			}
			try {
				t2.join();
			} catch (InterruptedException e) {
				// do nothing
			}
		}

		stdout.flush();
		stderr.flush();
		
		return exitCode;
	}

	/**
	 * Copies characters one at a time until end of stream, a read error or an interrupt, sleeping
	 * 10 ms on a zero-length read. Only the stdin writer closes its output, so the caller's
	 * streams stay open.
	 */
	private static Thread redirectStream(final Reader reader, final PrintStream output, final boolean closeOutput) throws IOException {
		Thread t = new Thread(new Runnable() {
			public void run() {
				int count = 0;
				char[] cbuf = new char[1024];
				do {
					try {
						count = reader.read(cbuf);
					} catch (IOException e) {
						// A failed read ends the stream.
						count = -1;
					}
					// A null output discards what is read.
					if (count > 0 && output != null) {
						for (int i = 0; i < count; i++) {
							output.print(cbuf[i]);
						}
					} else if (count == 0) {
						try {
							Thread.sleep(10);
						} catch (InterruptedException e) {
							// do nothing
						}
					}
				} while (count != -1 && !Thread.currentThread().isInterrupted());

				if (closeOutput) {
					output.flush();
					output.close();
				}
			}
		});
		t.start();

		return t;
	}
	
	// used as a temporary buffer to contain output from the process
	private class LocalStream extends PrintStream {
		private StringBuilder sb = new StringBuilder();
		
		public LocalStream() {
			super(new ByteArrayOutputStream());
		}
		
		@Override
		public void print(char c) {
			sb.append(c);
		}
		
		@Override
		public void flush() {}
		
		@Override
		public void close() {}
		
		@Override
		public String toString() {
			return sb.toString();
		}
	}
	
	/**
	 * Null when the caller supplied its own stream, or when exec has not yet run.
	 */
	public String getStdOut() {
		if (stdout instanceof LocalStream) {
			return stdout.toString();
		} else {
			return null;
		}
	}
	
	public String getStdErr() {
		if (stderr instanceof LocalStream) {
			return stderr.toString();
		} else {
			return null;
		}
	}
	
}
