package MITI.util.file;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

/**
 * Values read from files, kept while their file is unchanged.
 *
 * @param <T> Type of the cached values.
 */
public class FileCache<T>
{
	/**
	 * A cached value with the state of its file when it was added.
	 */
	private class Entry
	{
		private T value;
		private long lastModified;
		private long length;

		private Entry(File file, T value)
		{
			this.value = value;
			this.lastModified = file.lastModified();
			this.length = file.length();
		}

		/**
		 * A missing file has time and length zero, so it stays unchanged while it is still absent.
		 */
		private boolean isCurrent(File file)
		{
			return this.lastModified == file.lastModified() && this.length == file.length();
		}
	}

	private Map<File, Entry> entries = new HashMap<>();

	/**
	 * @param file File from which the value was read.
	 * @return The cached value, or {@code null} if there is none or the file changed since.
	 */
	public T get(File file)
	{
		Entry entry = this.entries.get(file);
		return entry != null && entry.isCurrent(file) ? entry.value : null;
	}

	/**
	 * @param file  File from which the value was read.
	 * @param value Value to be cached.
	 */
	public void add(File file, T value)
	{
		this.entries.put(file, new Entry(file, value));
	}
}
