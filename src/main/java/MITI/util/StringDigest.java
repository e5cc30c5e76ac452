/*
 * Computes a lowercase hexadecimal digest of bytes and text with one of four message digest
 * algorithms. A factory method picks the algorithm, the update overloads feed input in any order
 * and chain by returning the same object, and toString finishes the hash.
 */
package MITI.util;

import MITI.util.file.FileUtil;

import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class StringDigest {
	private static final String MD5 = "MD5";
	private static final String SHA1 = "SHA-1";
	private static final String SHA256 = "SHA-256";
	private static final String SHA512 = "SHA-512";

	private MessageDigest md = null;

	private StringDigest(String algo) {
		try {
			md = MessageDigest.getInstance(algo);
		} catch (NoSuchAlgorithmException e) {
		}
	}

	public static StringDigest getMd5() {
		return new StringDigest(MD5);
	}

	public static StringDigest getSha1() {
		return new StringDigest(SHA1);
	}

	public static StringDigest getSha256() {
		return new StringDigest(SHA256);
	}

	public static StringDigest getSha512() {
		return new StringDigest(SHA512);
	}

	public StringDigest update(ByteBuffer input) {
		md.update(input);
		return this;
	}

	public StringDigest update(byte[] input) {
		md.update(input);
		return this;
	}

	public StringDigest update(byte input) {
		md.update(input);
		return this;
	}

	/**
	 * Text is encoded as UTF-8 in slices of at most this many chars, so 2.5M chars go as 1M, 1M
	 * and 0.5M.
	 */
	private static int MAX_SIZE = 1024 * 1024;

	public StringDigest update(CharSequence input) {
		int start = 0;
		int end = Math.min(MAX_SIZE, input.length());
		// Empty input still passes once with an empty slice, which adds no bytes.
		do {
			md.update(FileUtil.UTF8.encode(CharBuffer.wrap(input.subSequence(start, end))));
			start = end;
			end = Math.min(end + MAX_SIZE, input.length());
		} while (start < input.length());
		return this;
	}

	@Override
	public String toString() {
		StringBuilder output = new StringBuilder();
		// digest() resets the underlying MessageDigest, so a second call describes an empty input
		// rather than repeating the hash.
		for (byte b : md.digest()) {
			// Each byte gives two hex digits, e.g. 15 gives "0f" and -1 gives "ff".
			output.append(String.format("%02x", b));
		}
		return output.toString();
	}
}
