/*
 * Unit tests for the string helpers: Encryption round trips and hex conversion, chained digests,
 * alphanumeric ordering with and without case, joining, camel-casing, and the first-element and
 * set builders of CollectionUtil.
 */
package MITI.util;

import static org.junit.Assert.*;

import MITI.util.string.AlphaNumericComparator;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.TreeSet;

import org.junit.Test;

public class StringToolsTest {

	@Test
	public void encryptionRoundTrip() {
		String secret = "pa\u00dfword:42";
		String plain = Encryption.encrypt(secret);
		// The encrypted form differs from the input yet decrypts back. The masked variant
		// round-trips too and also decrypts plain encrypt output. Unencrypted text comes back
		// unchanged.
		assertNotEquals(secret, plain);
		assertEquals(secret, Encryption.decrypt(plain));
		String masked = Encryption.encrypt(secret, true);
		assertEquals(secret, Encryption.decrypt(masked, true));
		assertEquals(plain, Encryption.decrypt(plain, true));
		assertEquals("not encrypted", Encryption.decrypt("not encrypted"));
		assertEquals("", Encryption.encrypt(""));

		// Output is lowercase with two digits per byte, so -1 gives ff; uppercase input parses,
		// and an odd digit count throws.
		assertEquals("00ff10", Encryption.bytesToHex(new byte[] { 0, -1, 16 }));
		assertArrayEquals(new byte[] { 0, -1, 16 }, Encryption.hexToBytes("00FF10"));
		try {
			Encryption.hexToBytes("abc");
			fail();
		} catch (IllegalArgumentException e) {
			// odd count
		}
	}

	@Test
	public void digests() {
		assertEquals("900150983cd24fb0d6963f7d28e17f72", StringDigest.getMd5().update("abc").toString());
		// Chained updates hash the concatenation, so "a" followed by the bytes of "bc" matches the
		// standard SHA-256 digest of "abc".
		assertEquals("ba7816bf8f01cfea414140de5dae2223b00361a396177a9cb410ff61f20015ad",
				StringDigest.getSha256().update("a").update("bc".getBytes()).toString());
		assertEquals("e3b0c44298fc1c149afbf4c8996fb92427ae41e4649b934ca495991b7852b855", StringDigest.getSha256().update("").toString());
	}

	@Test
	public void alphaNumericOrdering() {
		List<String> names = Arrays.asList("x7", "file10", "File10", "x007", "file9");
		List<String> sensitive = new ArrayList<>(names);
		sensitive.sort(AlphaNumericComparator.CASE_SENSITIVE);
		// Case-sensitive order puts File10 before the lowercase names, compares digit runs by
		// value (file9 before file10), and puts x007 before x7.
		assertEquals(Arrays.asList("File10", "file9", "file10", "x007", "x7"), sensitive);
		TreeSet<String> insensitive = new TreeSet<>(AlphaNumericComparator.CASE_INSENSITIVE);
		insensitive.addAll(names);
		// The TreeSet keeps both File10 and file10, so the case-insensitive comparator never calls
		// them equal.
		assertEquals(Arrays.asList("file9", "File10", "file10", "x007", "x7"), new ArrayList<>(insensitive));
		// A null sorts before any string.
		assertEquals(-1, AlphaNumericComparator.CASE_SENSITIVE.compare(null, "a"));
	}

	@Test
	public void joinCamelCaseAndCollections() {
		// The default separator is a comma, and a null array joins to an empty string.
		assertEquals("a,b", StringUtil.join(new String[] { "a", "b" }));
		assertEquals("1 - 2", StringUtil.join(Arrays.asList(1, 2), " - "));
		assertEquals("", StringUtil.join((String[]) null));
		// Underscores and runs of spaces split the words, and each word is capitalized.
		assertEquals("My Table Name", StringUtil.toCamelCase("_MY_table  name"));

		assertEquals("b", CollectionUtil.first(Arrays.asList("b", "a")));
		// first follows iteration order, so the TreeSet yields a; on an empty list it returns
		// null.
		assertEquals("a", CollectionUtil.first(new TreeSet<>(Arrays.asList("b", "a"))));
		assertNull(CollectionUtil.first(new ArrayList<String>()));
		// setOf drops the duplicate 1 and iterates in ascending order.
		assertEquals(Arrays.asList(1, 2, 3), new ArrayList<>(CollectionUtil.setOf(new int[] { 3, 1, 2, 1 })));
		assertEquals(Arrays.asList("a", "b"), new ArrayList<>(CollectionUtil.setOf("b", "a")));
	}
}
