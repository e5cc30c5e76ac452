/*
 * Runs external commands and parses command-line text. exec hands its arguments to this package's
 * ProcessBuilder. The ARGUMENTS pattern splits text on whitespace while keeping double-quoted runs
 * intact. splitCommandLine and getArguments build on ARGUMENTS, while getEnvVars uses its own
 * key=value pattern. is64bits inspects a binary's header, choosing the format by the host OS.
 */
package MITI.util;

import MITI.util.os.MachineInfo;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class Exec {
	
	public static int exec(String[] cmdarray, Map<String, String> env, File baseDir, PrintStream out, PrintStream err, Charset encoding) throws IOException {
		return exec(cmdarray, env, baseDir, null, out, err, encoding);
	}
	
	public static int exec(String[] cmdarray, Map<String, String> env, File baseDir, String input, PrintStream out, PrintStream err, Charset encoding) throws IOException {
		// When out and err are the same non-null stream, stderr is merged into stdout inside the
		// child, so only one copier thread writes to that stream.
		return new ProcessBuilder()
				.setArguments(cmdarray)
				.setEnvironmentVariables(env)
				.setBaseDirectory(baseDir)
				.setInputStream(input)
				.setOutputStream(out)
				.setErrorStream(err)
				.redirectErrToOut(out != null && out == err)
				.setCharset(encoding)
				.exec();
	}
	
	/**
	 * A token is a run of characters that are not spaces or quotes, mixed with whole quoted
	 * sections, and quotes are kept. So `a "b c"d` yields `a` and `"b c"d`. An unclosed quote
	 * character is skipped.
	 */
	private static final Pattern ARGUMENTS = Pattern.compile("(?:[^\\s\"]|\"[^\"]*\")+");
	
	public static List<String> splitCommandLine(String commands) {
		List<String> cmdList = new ArrayList<String>();
		Matcher m = ARGUMENTS.matcher(commands);
		while (m.find()) {
			cmdList.add(m.group());
		}
		return cmdList;
	}
	
	public static Map<String, String> getArguments(String commands) {
		return getArguments(commands, Collections.emptyList(), Collections.emptyList());
	}

	public static Map<String, String> getMiscellaneousArguments(String commands) {
		// -j and -java.parameters take every following token, while -v and -environment.variable
		// may repeat and accumulate.
		return getArguments(commands, Arrays.asList(new String[] { "-j", "-java.parameters" }), Arrays.asList(new String[] { "-v", "-environment.variable" }));
	}
	
	/**
	 * Each token starting with "-" opens a new key, and the tokens after it are joined by single
	 * spaces as its value. For a repeated key, the first value is kept unless the key is
	 * repeatable, in which case values are appended. For example, "-a 1 -b -a 2" gives {-a=1, -b=}
	 * normally, and -a="1 2" when -a is repeatable.
	 */
	private static Map<String, String> getArguments(String commands, Collection<String> multiValueArgs, Collection<String> repeatableArgs) {
		Map<String, String> argMap = new HashMap<String, String>();

		Matcher m = ARGUMENTS.matcher(commands);
		boolean collectMulti = false;
		String key = "";
		String value = "";
		while (m.find()) {
			if (m.group(0).startsWith("-") && !collectMulti) {
				if (!key.isEmpty()) {
					if (argMap.containsKey(key)) {
						if (repeatableArgs.contains(key)) {
							argMap.put(key, argMap.get(key) + " " + value); // overwrite with extended value
						}
					} else {
						argMap.put(key, value);
					}
				}
				
				key = m.group();
				value = "";
				// collectMulti is never reset, so a multi-value key swallows every later token,
				// dashes included, to the end.
				collectMulti = multiValueArgs.contains(key);
			} else {
				if (!value.isEmpty()) {
					value += ' ';
				}
				value += m.group();
			}
		}
		// The last pending key is stored after the loop under the same rules as inside it.
		if (!key.isEmpty()) {
			if (argMap.containsKey(key)) {
				if (repeatableArgs.contains(key)) {
					argMap.put(key, argMap.get(key) + " " + value); // overwrite with extended value
				}
			} else {
				argMap.put(key, value);
			}
		}

		return argMap;
	}
	
	/**
	 * Group 1 is the key and group 2 the value, which may be empty, with optional spaces around
	 * "=". For example, `A = 1 "B C"="x y"` yields A→1 and B C→x y.
	 */
	private static final Pattern ENV_VAR = Pattern.compile("((?:[^\\s=\"]|\"[^\"]*\")+)\\s*=\\s*((?:[^\\s=\"]|\"[^\"]*\")*)");
	
	public static Map<String, String> getEnvVars(String commands) {
		Map<String, String> envMap = new HashMap<String, String>();

		Matcher m = ENV_VAR.matcher(commands);
		while (m.find()) {
			String key = m.group(1);
			// Only one enclosing pair of quotes is removed, and inner quotes stay.
			if (key.startsWith("\"") && key.endsWith("\"")) {
				key = key.substring(1, key.length() - 1);
			}
			String value = (m.group(2) != null) ? m.group(2) : "";
			if (value.startsWith("\"") && value.endsWith("\"")) {
				value = value.substring(1, value.length() - 1);
			}
			envMap.put(key, value);
		}

		return envMap;
	}
	
	/**
	 * Returns false for a file that is missing, unreadable or empty, or whose header cannot be
	 * read.
	 */
	public static boolean is64bits(File program) {
		boolean is64bit = false;
		if (program.exists() && program.canRead()) {
			try (FileInputStream fin = new FileInputStream(program)) {
				byte[] header = new byte[1024];
				int read = fin.read(header, 0, header.length);
				if (read <= 0) {
					// do nothing
				} else if (MachineInfo.isWindows()) {
					// handle a Windows PE file
					int offset = Exec.getInt(header, 0x3C, 4);
					if (offset < read) {
						is64bit = (Exec.getInt(header, offset + 4, 2) == 0x8664); // 0x8664 in LE = 0x64 0x86 @ offset
					}
				} else {
					// handle a POSIX ELF file
					is64bit = (Exec.getInt(header, 4, 1) == 2);
				}
			} catch (ArrayIndexOutOfBoundsException | IOException e) {
				// do nothing
			}
		}
		return is64bit;
	}
	
	private static int getInt(byte[] arr, int idx, int len) {
		int value = 0;
		for (int i = 0; i != len; i++) {
			// Bytes are assembled little-endian, so {0x64, 0x86} gives 0x8664.
			value += (arr[idx + i] & 0xFF) << (8 * i);
		}
		return value;
	}
	
}
