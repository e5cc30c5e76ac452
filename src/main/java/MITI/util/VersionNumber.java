/*
 * Splits trimmed version text at each dot, so " 11.2.0 " holds 11, 2 and 0, and joins them back
 * with dots.
 */
package MITI.util;

/**
 * A dotted version number such as 11.2.0.
 */
public class VersionNumber {
	private String[] parts;

	private VersionNumber(String[] parts) {
		this.parts = parts;
	}

	public static VersionNumber parse(String version) {
		return new VersionNumber(version.trim().split("\\."));
	}

	@Override
	public String toString() {
		return String.join(".", parts);
	}
}
