package MITI.util.file;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;

/**
 * Utility methods.
 */
public class FileUtil
{
	/**
	 * UTF-8 charset.
	 */
	public static final Charset UTF8 = Charset.forName("UTF-8");

	/**
	 * Recursively copy files or folders.
	 *
	 * @param file        File or folder to be copied.
	 * @param destination Target file or folder.
	 * @return If copy succeeded.
	 */
	public static boolean copy(File file, File destination)
	{
		if (file.isDirectory())
		{
			// An existing destination folder is reused, so its other content stays beside the
			// copies.
			if (!destination.exists())
			{
				destination.mkdir();
			}
			File[] subFiles = file.listFiles();
			// listFiles gives null when the folder cannot be read.
			if (subFiles == null)
			{
				return false;
			}
			// The first failure stops the copy.
			for (File subFile : subFiles)
			{
				if (!FileUtil.copy(subFile, new File(destination, subFile.getName())))
				{
					return false;
				}
			}
		}
		else
		{
			try
			{
				// An existing destination file is replaced.
				Files.copy(file.toPath(), destination.toPath(), StandardCopyOption.REPLACE_EXISTING);
			}
			catch (IOException e)
			{
				return false;
			}
		}
		return true;
	}

	/**
	 * Compare two files.
	 *
	 * @param a First file to be compared.
	 * @param b Second file to be compared.
	 * @return If both files have the same content.
	 */
	public static boolean equals(File a, File b)
	{
		// Different lengths settle the result without reading either file.
		if (a.length() != b.length())
		{
			return false;
		}

		FileInputStream aFileInput = null;
		FileInputStream bFileInput = null;

		try
		{
			aFileInput = new FileInputStream(a);
			bFileInput = new FileInputStream(b);

			FileChannel aChannel = aFileInput.getChannel();
			FileChannel bChannel = bFileInput.getChannel();

			ByteBuffer aBuffer = ByteBuffer.allocateDirect(8192);
			ByteBuffer bBuffer = ByteBuffer.allocateDirect(8192);

			while (true)
			{
				aBuffer.clear();
				int aRead = aChannel.read(aBuffer);
				// Flip so ByteBuffer.equals compares exactly the bytes just read.
				aBuffer.flip();

				bBuffer.clear();
				int bRead = bChannel.read(bBuffer);
				bBuffer.flip();

				// Both files ending together means every chunk matched.
				if (aRead == -1 && bRead == -1)
				{
					return true;
				}

				if (aRead == -1 || bRead == -1 || !aBuffer.equals(bBuffer))
				{
					return false;
				}
			}
		}
		catch (IOException e)
		{
			return false;
		}
		finally
		{
			if (aFileInput != null)
			{
				try
				{
					aFileInput.close();
				}
				catch (IOException e)
				{
				}
			}
			if (bFileInput != null)
			{
				try
				{
					bFileInput.close();
				}
				catch (IOException e)
				{
				}
			}
		}
	}

	/**
	 * Read file content using the provided charset.
	 *
	 * @param file    File to be read.
	 * @param charset Charset to be used.
	 * @return File content.
	 */
	public static String readContent(File file, Charset charset)
	{
		ByteBuffer content = FileUtil.read(file);
		if (content != null)
		{
			return charset.decode(content).toString();
		}
		// Null when the file cannot be opened or read.
		return null;
	}

	/**
	 * Read file content.
	 *
	 * @param file File to be read.
	 * @return File content.
	 */
	public static byte[] readContent(File file)
	{
		ByteBuffer content = FileUtil.read(file);
		if (content != null)
		{
			if (content.hasArray())
			{
				return content.array();
			}
			else
			{
				// Buffers from read are direct and have no accessible array, so the bytes are
				// copied out through get.
				byte[] array = new byte[content.remaining()];
				content.get(array);
				return array;
			}
		}
		return null;
	}

	/**
	 * Read a file and return its content.
	 *
	 * @param file File to be read.
	 * @return File content.
	 */
	private static ByteBuffer read(File file)
	{
		FileInputStream fileInput = null;

		try
		{
			fileInput = new FileInputStream(file);
			FileChannel channel = fileInput.getChannel();
			// The spare byte leaves room at end of file so read returns -1; a buffer sized exactly
			// to the file would fill up, read would return 0 and the loop would never end.
			ByteBuffer buffer = ByteBuffer.allocateDirect((int)channel.size() + 1);

			while (channel.read(buffer) >= 0) ;
			buffer.flip();

			return buffer;
		}
		catch (IOException e)
		{
			return null;
		}
		finally
		{
			if (fileInput != null)
			{
				try
				{
					fileInput.close();
				}
				catch (IOException e)
				{
				}
			}
		}
	}

	/**
	 * Write content into a file.
	 *
	 * @param file    File to be written.
	 * @param content Content to be written.
	 * @param charset Charset to be used.
	 * @return Whether the content has been written.
	 */
	public static boolean writeContent(File file, String content, Charset charset)
	{
		ByteBuffer buffer = charset.encode(content);
		return FileUtil.write(file, buffer);
	}

	/**
	 * Write content into a file.
	 *
	 * @param file    File to be written.
	 * @param content Content to be written.
	 * @return Whether the content has been written.
	 */
	public static boolean writeContent(File file, byte[] content)
	{
		ByteBuffer buffer = ByteBuffer.wrap(content);
		return FileUtil.write(file, buffer);
	}

	/**
	 * Write content into a file.
	 *
	 * @param file   File to be written.
	 * @param buffer Buffer containing the content to be written.
	 * @return Whether the content has been written.
	 */
	public static boolean write(File file, ByteBuffer buffer)
	{
		FileOutputStream fileOutput = null;

		try
		{
			// Opening truncates existing content; an I/O error gives false.
			fileOutput = new FileOutputStream(file);
			FileChannel channel = fileOutput.getChannel();
			// A channel write may take only part of the buffer, so repeat until it is drained.
			while (buffer.hasRemaining())
			{
				channel.write(buffer);
			}
		}
		catch (IOException e)
		{
			return false;
		}
		finally
		{
			if (fileOutput != null)
			{
				try
				{
					fileOutput.close();
				}
				catch (IOException e2)
				{
				}
			}
		}
		return true;
	}

	/**
	 * Recursively delete files and directories.
	 *
	 * @param file File to delete, or directory to be recursively deleted.
	 * @return Whether deletion has been successful.
	 */
	public static boolean delete(File file)
	{
		// A null or already missing file counts as deleted.
		if (file == null || !file.exists())
		{
			return true;
		}

		if (file.isDirectory())
		{
			// Children go first because a folder must be empty to be deleted; the first failure
			// stops the walk and leaves the rest in place, as does a folder that cannot be read.
			File[] subFiles = file.listFiles();
			if (subFiles == null)
			{
				return false;
			}
			for (File subFile : subFiles)
			{
				if (!FileUtil.delete(subFile))
				{
					return false;
				}
			}
		}
		return file.delete();
	}

	/**
	 * Move file. In contrary of {@link File#renameTo(File)}, it also allows moving files between different file partitions.
	 *
	 * @param file        File to be moved.
	 * @param destination Future file location.
	 * @return Whether moving has been successful.
	 */
	public static boolean move(File file, File destination)
	{
		try
		{
			Files.move(file.toPath(), destination.toPath(), StandardCopyOption.REPLACE_EXISTING);
		}
		catch (IOException e)
		{
			// When the move fails, the source is copied, then deleted once the copy succeeded.
			return FileUtil.copy(file, destination) && FileUtil.delete(file);
		}
		return true;
	}

	/**
	 * Check if the provided path references a file which is contained in the provided folder.
	 *
	 * @param parentFolder Folder in which the sub path should be contained.
	 * @param subPath      Sub path which should reference a file in the provided folder.
	 * @return If the path references a file which is contained in the provided folder.
	 */
	public static boolean isSubPath(File parentFolder, String subPath)
	{
		if (subPath != null)
		{
			File subFile = new File(subPath);
			if (!subFile.isAbsolute())
			{
				// Relative paths resolve against the folder; absolute ones are checked as given.
				subFile = new File(parentFolder, subPath);
			}
			try
			{
				// Canonical paths resolve '..' and links, so a path like ../x leading out of the
				// folder is rejected; the folder itself counts as contained.
				String parentPath = parentFolder.getCanonicalPath();
				String subFilePath = subFile.getCanonicalPath();
				// Require a separator after the folder so sibling folders sharing a name prefix are rejected
				String prefix = parentPath.endsWith(File.separator) ? parentPath : parentPath + File.separator;
				return subFilePath.equals(parentPath) || subFilePath.startsWith(prefix);
			}
			catch (IOException e)
			{

			}
		}
		// A null or unresolvable path is never contained.
		return false;
	}

	/**
	 * Try to get canonical path of the provided file. If access blocked, use absolute path instead.
	 *
	 * @param file File to be canonized.
	 * @return File canonical or absolute path.
	 */
	public static String getCanonicalPath(File file)
	{
		try
		{
			return file.getCanonicalPath();
		}
		catch (IOException ignore)
		{
			// The absolute path keeps any '..' and links unresolved.
			return file.getAbsolutePath();
		}
	}

	/**
	 * List files or sub-directories in the provided directory.
	 *
	 * @param directory Directory in which the files or sub-directories are listed.
	 * @return Files or sub-directories listed.
	 */
	public static Collection<File> list(File directory)
	{
		File[] subFiles = directory.listFiles();
		// listFiles gives null when the path is not a readable directory; that becomes an empty
		// list.
		return subFiles != null ? Arrays.asList(subFiles) : Collections.emptyList();
	}

	/**
	 * Get file name.
	 *
	 * @param file File from which the name is requested.
	 * @return File name.
	 */
	public static String getName(File file)
	{
		String name = file.getName();
		if (name.isEmpty() && file.getParentFile() == null)
		{
			// Workaround for root "/" directories
			name = file.getAbsolutePath().replace(File.separator, "");
			// A Unix root "/" strips to empty and falls back to "/"; a Windows root such as "C:\"
			// gives "C:".
			if (name.isEmpty())
			{
				name = "/";
			}
		}
		return name;
	}
}
