/*
 * Reversibly scrambles bytes with a fixed mask used as a cycling key, and carries the result as
 * Base64 or hex text. The byte-level encrypt XORs each byte with the following input byte and the
 * next mask byte. decrypt walks backwards to undo that chaining. The String overloads encode UTF-8
 * bytes to Base64 and back. They can prefix the mask so decrypt can tell its own output from plain
 * text. Little-endian long/byte conversion is also provided.
 */
package MITI.util;

import MITI.util.file.FileUtil;

import java.util.Base64;

public class Encryption {
	
	private static final String MASK = "(c) 2006, Acme Data Works Ltd.";
	private static final byte[] BYTE_MASK = MASK.getBytes();
	
	public static void convertLongToBytes(long lNum, byte[] aBuffer, int aIndex) {
		// Least significant byte first (little-endian).
		for (int i = 0; i != 8; ++i) {
			// Each pass isolates byte i and shifts it down, so 0x0102 writes 0x02, 0x01, then six
			// zeros; aBuffer needs 8 bytes from aIndex.
			aBuffer[aIndex + i] = (byte)(((lNum & (0xFFL << i*8)) >> i*8) & 0xFF);
		}		
	}
	
	public static long convertBytesToLong(byte[] aBuffer, int aIndex) {
		// Least significant byte first (little-endian).
		long lNum = 0;
		for (int i = 0; i != 8; ++i) {
			// The & 0xFF keeps a negative byte from sign-extending before the shift.
			lNum += (long)(aBuffer[aIndex + i] & 0xFF) << (i*8);
		}		
		return lNum;
	}
	
	/**
	 * data must hold at least one byte, since the last byte is always written; the String overload
	 * never passes an empty array.
	 */
	public static byte[] encrypt(byte[] data) {
		byte[] result = new byte[data.length];
		
		// Encode the data using the Mask as a key
		int j = 0;
		for (int i = 1; i < data.length; i++) {
			// result[i-1] = data[i-1] ^ data[i] ^ mask[j], so every output byte except the last
			// depends on the next plain byte.
			result[i - 1] = (byte) ((data[i - 1] ^ data[i] ^ BYTE_MASK[j++]) & 0xFF);
			if (j >= BYTE_MASK.length) j = 0;
		}
		result[data.length - 1] = (byte) ((data[data.length - 1] ^ BYTE_MASK[j]) & 0xFF);
		
		return result;
	}
	
	public static byte[] decrypt(byte[] data) {
		byte[] result = new byte[data.length];
		
		// Decode the data using the Mask as a key
		for (int i = data.length - 1, j = (BYTE_MASK.length > data.length) ? data.length - 1 : (data.length % BYTE_MASK.length) - 1; i >= 0; i--) {
			if (j < 0) j = BYTE_MASK.length - 1;
			result[i] = (i == data.length - 1) ? (byte) ((data[i] ^ BYTE_MASK[j--]) & 0xFF) : (byte) ((data[i] ^ BYTE_MASK[j--] ^ result[i + 1]) & 0xFF) ;
		}
		
		return result;
	}
	
	public static String encrypt(String text) {
		return encrypt(text, false);
	}
	
	public static String encrypt(String text, boolean mask) {
		// Null text counts as empty. An empty string, possible only without the mask, is returned
		// as it is, not encoded.
		String test = ((mask) ? MASK : "") + ((text != null) ? text : "");
		
		if (test.isEmpty()) {
			return test;
		}
		
		byte[] result = encrypt(test.getBytes(FileUtil.UTF8));
		return Base64.getEncoder().encodeToString(result);
	}
	
	public static String decrypt(String pwd) {
		return decrypt(pwd, false);
	}
	
	public static String decrypt(String pwd, boolean verify) {
		byte[] data = null;
		try {
			// Pick out data (will not exist if not encrypted)
			if (pwd != null && !pwd.isEmpty()) {
				data = Base64.getDecoder().decode(pwd);
			}
		} catch (IllegalArgumentException e) {
			// fall through
		}
		
		// Text that is empty or not valid Base64 is returned unchanged, so plain values pass
		// through.
		if (data == null) {
			return pwd;
		}
		
		// Decrypt the data
		String test = new String(decrypt(data), FileUtil.UTF8);
		if (verify) {
			// With verify, only output that starts with the mask counts as decrypted; the mask is
			// stripped, and otherwise the original pwd is returned.
			return (test.startsWith(MASK)) ? test.substring(MASK.length()) : pwd;
		} else {
			return test;
		}		
	}
	
	public static String bytesToHex(byte[] bytes) {
		StringBuffer hex = new StringBuffer();
		for (int i = 0; i < bytes.length; i++) {
			String temp = Integer.toHexString(bytes[i] & 0xFF);
			// toHexString drops a leading zero, so 0x0A gives "a", padded here to "0a".
			if (temp.length() < 2) {
				hex.append('0');
			}
			hex.append(temp);
		}
		return hex.toString();
	}
	
	public static byte[] hexToBytes(String hex) {
		if (hex.length() % 2 != 0) {
			throw new IllegalArgumentException("Odd count of characters.");
		}
		byte[] bytes = new byte[hex.length() / 2];
		for (int i = 0; i < bytes.length; i++) {
			// Each two-character pair is parsed in base 16, and the cast wraps values above 127,
			// so "ff" becomes -1; non-hex characters throw NumberFormatException.
			bytes[i] = (byte) Integer.parseInt(hex.substring(i * 2, (i + 1) * 2), 16);
		}
		return bytes;
	}		
	
}
