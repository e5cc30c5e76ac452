package MITI.util.file;

import MITI.util.StringDigest;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;

/**
 * Checksum computation.
 */
public class FileChecksum
{
	/**
	 * Compute MD5 checksum of the file.
	 *
	 * @param file File from which the MD5 checksum is computed.
	 * @return MD5 checksum of the file, or {@code null} if an error occurred.
	 */
	public static String getMd5(File file)
	{
		return getDigest(file, StringDigest.getMd5());
	}

	/**
	 * Compute SHA-1 checksum of the file.
	 *
	 * @param file File from which the SHA-1 checksum is computed.
	 * @return SHA-1 checksum of the file, or {@code null} if an error occurred.
	 */
	public static String getSha1(File file)
	{
		return getDigest(file, StringDigest.getSha1());
	}

	/**
	 * Compute SHA-256 checksum of the file.
	 *
	 * @param file File from which the SHA-256 checksum is computed.
	 * @return SHA-256 checksum of the file, or {@code null} if an error occurred.
	 */
	public static String getSha256(File file)
	{
		return getDigest(file, StringDigest.getSha256());
	}

	/**
	 * Update the provided digest with content of the file and return the checksum computed.
	 *
	 * @param file   File to be read and copied to the digest.
	 * @param digest Digest algorithm to be updated.
	 * @return Checksum computed, or {@code null} if an error occurred.
	 */
	private static String getDigest(File file, StringDigest digest)
	{
		try(FileInputStream fileInput = new FileInputStream(file))
		{
			FileChannel channel = fileInput.getChannel();
			// One 1 MiB direct buffer is reused for the whole file, so memory use does not grow
			// with file size.
			ByteBuffer buffer = ByteBuffer.allocateDirect(1048576);

			// read returns -1 only at end of file; each chunk is flipped for the digest and
			// cleared for the next read.
			while (channel.read(buffer) >= 0)
			{
				buffer.flip();
				digest.update(buffer);
				buffer.clear();
			}

			return digest.toString();
		}
		catch (IOException e)
		{
			// Any open or read failure, including a missing file, gives null rather than a partial
			// checksum.
			return null;
		}
	}
}
