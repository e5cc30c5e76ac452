package MITI.util.file;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.util.Collections;
import java.util.Map;

import org.yaml.snakeyaml.LoaderOptions;
import org.yaml.snakeyaml.Yaml;
import org.yaml.snakeyaml.constructor.SafeConstructor;

/**
 * YAML API wrapper protected against known vulnerabilities.
 */
public class YamlFile
{
	/**
	 * Relative classpath path of the YAML JAR file.
	 */
	public static final String YAML_LIB = "Yaml/snakeyaml-2.0.jar";

	/**
	 * Load YAML file.
	 *
	 * @param file File to be loaded as YAML.
	 * @return Map in the YAML file.
	 */
	public static Map<String, String> load(File file)
	{
		try(FileInputStream fileInput = new FileInputStream(file))
		{
			return YamlFile.load(fileInput);
		}
		catch (IOException e)
		{
			// Only failing to open or close the file gives an empty map; malformed or rejected
			// documents raise an unchecked YAMLException.
			return Collections.emptyMap();
		}
	}

	/**
	 * Load YAML from an input stream.
	 *
	 * @param inputStream Input stream to be loaded as YAML.
	 * @return Map in the YAML file.
	 */
	public static Map<String, String> load(InputStream inputStream)
	{
		Yaml yaml = YamlFile.getSafeYaml(1);
		Object result = yaml.load(inputStream);
		if (result instanceof Map)
		{
			// The cast is unchecked: scalars such as 5 or true stay Integer or Boolean, so
			// treating them as String fails only where the value is used.
			return (Map<String, String>)result;
		}
		// A scalar, list or empty document gives null, unlike the empty map returned when the file
		// cannot be opened.
		return null;
	}

	/**
	 * Load YAML from a String.
	 *
	 * @param yamlContent String to be loaded as YAML.
	 * @return Map in the YAML file.
	 */
	public static Map<String, String> load(String yamlContent)
	{
		Yaml yaml = YamlFile.getSafeYaml(1);
		Object result = yaml.load(new StringReader(yamlContent));
		if (result instanceof Map)
		{
			return (Map<String, String>)result;
		}
		return null;
	}

	/**
	 * Transform the provided map into a YAML String.
	 *
	 * @param yamlProperties Map to be transformed as YAML String.
	 * @return YAML String corresponding to provided map.
	 */
	public static String toYaml(Map<String, String> yamlProperties)
	{
		Yaml yaml = YamlFile.getSafeYaml(1);
		// dumpAsMap writes block style with no type tag on the top map.
		return yaml.dumpAsMap(yamlProperties);
	}

	/**
	 * Instantiate a YAML instance protected against known vulnerabilities.
	 *
	 * @param maximumNesting Maximum map nesting.
	 * @return YAML instance protected against known vulnerabilities.
	 */
	private static Yaml getSafeYaml(int maximumNesting)
	{
		LoaderOptions options = new LoaderOptions();
		// A repeated key raises an exception instead of letting the last value win.
		options.setAllowDuplicateKeys(false);
		options.setAllowRecursiveKeys(false);
		// Zero aliases for collections rejects documents that reuse collections by anchor, so a
		// small document cannot expand into a huge structure.
		options.setMaxAliasesForCollections(0);
		// Bounds how deeply collections may nest; every caller here passes 1 since only flat maps
		// are expected.
		options.setNestingDepthLimit(maximumNesting);
		// SafeConstructor builds only standard types such as maps, lists, strings and numbers,
		// never arbitrary classes named by tags.
		return new Yaml(new SafeConstructor(options));
	}
}
