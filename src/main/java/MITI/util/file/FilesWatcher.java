package MITI.util.file;

import MITI.util.thread.SimpleTask;
import MITI.util.thread.SimpleTimer;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * Looks at the files of a folder about once a second and hands the new or changed ones to
 * {@link #updateFiles(Collection)}.
 */
public abstract class FilesWatcher
{
	/**
	 * Watched folder, {@code null} for none.
	 */
	private File folder;

	/**
	 * Whether sub-folders are watched too.
	 */
	private boolean recursive;

	/**
	 * The files seen, each kept while it is unchanged.
	 */
	private FileCache<File> seen = new FileCache<>();

	private SimpleTimer timer;

	/**
	 * Create a {@link FilesWatcher}.
	 *
	 * @param folder    Folder to be watched.
	 * @param recursive If sub-folders are watched too.
	 */
	public FilesWatcher(File folder, boolean recursive)
	{
		this.folder = folder;
		this.recursive = recursive;
	}

	/**
	 * Handle the files which are new or changed since the previous look.
	 *
	 * @param files New or changed files.
	 */
	protected abstract void updateFiles(Collection<File> files);

	/**
	 * Start watching; the files found now are the base of later comparisons.
	 */
	public synchronized void start()
	{
		if (this.timer == null)
		{
			this.scan(this.folder, new ArrayList<>());
			this.timer = new SimpleTimer("FilesWatcher");
			this.timer.schedule(new SimpleTask()
			{
				@Override
				protected Boolean internalCall()
				{
					List<File> changed = new ArrayList<>();
					FilesWatcher.this.scan(FilesWatcher.this.folder, changed);
					if (!changed.isEmpty())
					{
						FilesWatcher.this.updateFiles(changed);
					}
					return true;
				}
			}, 1, 1);
		}
	}

	/**
	 * Stop watching.
	 */
	public synchronized void stop()
	{
		if (this.timer != null)
		{
			this.timer.close();
			this.timer = null;
		}
	}

	/**
	 * Record the state of the files in the folder and collect those which are new or changed.
	 *
	 * @param directory Folder to be looked at.
	 * @param changed   New or changed files found.
	 */
	private void scan(File directory, List<File> changed)
	{
		if (directory == null)
		{
			return;
		}
		for (File file : FileUtil.list(directory))
		{
			if (file.isDirectory())
			{
				if (this.recursive)
				{
					this.scan(file, changed);
				}
			}
			else if (this.seen.get(file) == null)
			{
				this.seen.add(file, file);
				changed.add(file);
			}
		}
	}
}
