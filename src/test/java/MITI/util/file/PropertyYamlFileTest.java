/*
 * Covers PropertyFile, which loads, edits and saves a properties file while keeping its comments
 * and order, and YamlFile, which loads flat YAML maps of strings and refuses anything else.
 */
package MITI.util.file;

import static org.junit.Assert.*;

import java.io.File;
import java.util.LinkedHashMap;
import java.util.Map;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.yaml.snakeyaml.error.YAMLException;

public class PropertyYamlFileTest
{
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void propertyFileLoadSetSave() throws Exception
	{
		File file = tmp.newFile();
		// Values are trimmed, only the first = separates key from value, and an indented comment
		// holding = is not read as a key.
		FileUtil.writeContent(file, "# settings\nport = 80 \n    # default: retries=3\nhost=db=1\n# end\n", FileUtil.UTF8);
		PropertyFile properties = new PropertyFile(file);
		assertEquals(80, properties.getIntProperty("port"));
		assertEquals("db=1", properties.getStringProperty("host"));
		assertEquals("", properties.getStringProperty("missing"));
		assertEquals("[port, host]", properties.getProperties().keySet().toString());

		properties.setProperty("port", "80");
		long modified = file.lastModified();
		// Backdating the file shows that saving unchanged values leaves it untouched.
		file.setLastModified(modified - 10000);
		properties.save();
		assertEquals(modified - 10000, file.lastModified());

		properties.setProperty("port", "8080");
		properties.setProperty("user", "me");
		properties.save();
		// The changed key is rewritten in place without spaces, and the new key is appended after
		// a blank line with no final newline.
		assertEquals("# settings\nport=8080\n    # default: retries=3\nhost=db=1\n# end\n\nuser=me", FileUtil.readContent(file, FileUtil.UTF8));
		assertEquals("8080", new PropertyFile(file).getProperties().get("port"));

		File unwritten = new File(tmp.getRoot(), "missing/x.properties");
		PropertyFile later = new PropertyFile(unwritten);
		later.setProperty("a", "1");
		// This first save, with no parent folder yet, must not throw; the value stays in memory
		// and the second save writes it.
		later.save();
		unwritten.getParentFile().mkdir();
		later.save();
		assertEquals("1", new PropertyFile(unwritten).getProperties().get("a"));
	}

	@Test
	public void yamlFileLoadAndDump() throws Exception
	{
		File file = tmp.newFile();
		FileUtil.writeContent(file, "greeting: Hello\nfarewell: 'Bye: now'\n", FileUtil.UTF8);
		Map<String, String> map = YamlFile.load(file);
		assertEquals("Hello", map.get("greeting"));
		assertEquals("Bye: now", map.get("farewell"));
		assertEquals(map, YamlFile.load(YamlFile.toYaml(new LinkedHashMap<>(map))));

		// Duplicate keys and nested maps are both refused with YAMLException.
		for (String bad : new String[] { "a: 1\na: 2\n", "a:\n  b: 1\n" })
		{
			try
			{
				YamlFile.load(bad);
				fail(bad);
			}
			catch (YAMLException e)
			{
				// refused
			}
		}
	}
}
