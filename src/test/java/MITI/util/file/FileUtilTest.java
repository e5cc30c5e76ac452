/*
 * Exercises FileUtil's tree copy, compare, move and delete, its path containment check,
 * FileChecksum digests and Zip packing. The data is a small tree with one UTF-8 text file and one
 * binary file in a subfolder. The binary file holds a 0xff byte, so any text decoding on the way
 * would show up as a change. Each test builds its own tree in a temporary folder.
 */
package MITI.util.file;

import static org.junit.Assert.*;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class FileUtilTest
{
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private File tree() throws IOException
	{
		File dir = tmp.newFolder("tree");
		new File(dir, "sub").mkdir();
		FileUtil.writeContent(new File(dir, "a.txt"), "caf\u00e9", FileUtil.UTF8);
		FileUtil.writeContent(new File(dir, "sub/b.bin"), new byte[] { 0, 1, 2, (byte) 0xff });
		return dir;
	}

	@Test
	public void copyCompareMoveAndDeleteATree() throws Exception
	{
		File dir = tree();
		File copy = new File(tmp.getRoot(), "copy");
		// copy creates the missing target folder and returns true once the tree, subfolder
		// included, is copied.
		assertTrue(FileUtil.copy(dir, copy));
		assertTrue(FileUtil.equals(new File(dir, "sub/b.bin"), new File(copy, "sub/b.bin")));
		assertEquals("caf\u00e9", FileUtil.readContent(new File(copy, "a.txt"), FileUtil.UTF8));
		assertArrayEquals(new byte[] { 0, 1, 2, (byte) 0xff }, FileUtil.readContent(new File(copy, "sub/b.bin")));

		FileUtil.writeContent(new File(copy, "a.txt"), "cafe!", FileUtil.UTF8);
		// equals compares content, so one rewritten file makes it false.
		assertFalse(FileUtil.equals(new File(dir, "a.txt"), new File(copy, "a.txt")));

		File moved = new File(tmp.getRoot(), "moved");
		assertTrue(FileUtil.move(copy, moved));
		assertFalse(copy.exists());
		assertTrue(new File(moved, "sub/b.bin").isFile());
		assertTrue(FileUtil.delete(moved));
		assertFalse(moved.exists());
		// readContent returns null for a missing file instead of throwing.
		assertNull(FileUtil.readContent(new File(moved, "a.txt"), FileUtil.UTF8));
	}

	@Test
	public void aFailedChildCopyFailsTheCopyAndAMoveOntoAFolderRemovesTheSource() throws Exception
	{
		File dir = tree();
		File blocked = tmp.newFolder("blocked");
		// A non-empty folder already sitting where a.txt must go makes that child's copy fail, and
		// copy then returns false for the whole tree.
		new File(blocked, "a.txt").mkdir();
		new File(blocked, "a.txt/keep").createNewFile();
		assertFalse(FileUtil.copy(dir, blocked));

		File target = tmp.newFolder("target");
		FileUtil.writeContent(new File(target, "old.txt"), "old", FileUtil.UTF8);
		// Moving onto an existing folder merges into it: the old file stays, the source's children
		// arrive, and the source is removed.
		assertTrue(FileUtil.move(dir, target));
		assertFalse(dir.exists());
		assertTrue(new File(target, "sub/b.bin").isFile());
		assertTrue(new File(target, "old.txt").isFile());
	}

	@Test
	public void isSubPath() throws Exception
	{
		File out = tmp.newFolder("out");
		File outer = tmp.newFolder("outer");
		// isSubPath resolves .. before checking, so a/../b.txt stays inside while ../x and an
		// absolute path in a sibling folder do not; null is refused.
		assertTrue(FileUtil.isSubPath(out, "a/b.txt"));
		assertTrue(FileUtil.isSubPath(out, "a/../b.txt"));
		assertFalse(FileUtil.isSubPath(out, "../x"));
		assertFalse(FileUtil.isSubPath(out, new File(outer, "x").getAbsolutePath()));
		assertFalse(FileUtil.isSubPath(out, null));
	}

	@Test
	public void checksums() throws Exception
	{
		File file = tmp.newFile();
		FileUtil.writeContent(file, "abc", FileUtil.UTF8);
		// Digests come back as lowercase hex of the file's bytes, and a missing file gives null.
		assertEquals("900150983cd24fb0d6963f7d28e17f72", FileChecksum.getMd5(file));
		assertEquals("a9993e364706816aba3e25717850c26c9cd0d89d", FileChecksum.getSha1(file));
		assertEquals("ba7816bf8f01cfea414140de5dae2223b00361a396177a9cb410ff61f20015ad", FileChecksum.getSha256(file));
		assertNull(FileChecksum.getMd5(new File(tmp.getRoot(), "missing")));
	}

	@Test
	public void zipRoundTripAndRefusalOfEntriesOutside() throws Exception
	{
		File dir = tree();
		File zip = new File(tmp.getRoot(), "tree.zip");
		// zip stores the folder under its own name, so entries unpack to target/tree/...
		Zip.zip(zip, dir);
		File target = tmp.newFolder("target");
		Zip.unzip(zip, target);
		assertTrue(FileUtil.equals(new File(dir, "a.txt"), new File(target, "tree/a.txt")));
		assertTrue(FileUtil.equals(new File(dir, "sub/b.bin"), new File(target, "tree/sub/b.bin")));

		File evil = new File(tmp.getRoot(), "evil.zip");
		try (ZipOutputStream zout = new ZipOutputStream(new FileOutputStream(evil)))
		{
			zout.putNextEntry(new ZipEntry("../escaped.txt"));
			zout.write(1);
			zout.closeEntry();
		}
		try
		{
			// An entry whose name climbs out of the target must raise an IOException mentioning
			// outside, and nothing may be written above the target.
			Zip.unzip(evil, target);
			fail();
		}
		catch (IOException e)
		{
			assertTrue(e.getMessage().contains("outside"));
		}
		assertFalse(new File(tmp.getRoot(), "escaped.txt").exists());
	}
}
