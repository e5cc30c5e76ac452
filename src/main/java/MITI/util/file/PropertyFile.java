package MITI.util.file;

import java.io.File;
import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Property file loading and saving API.
 */
public class PropertyFile
{
	/**
	 * Regular expression to parse properties.
	 */
	private static final Pattern PROPERTY = Pattern.compile("^\\s*+([^\\r\\n#=][^\\r\\n=]*)=([^\\r\\n]*).*$", Pattern.MULTILINE);

	/**
	 * File from which the configuration is loaded and saved.
	 */
	private File file;

	/**
	 * Property map.
	 */
	private Map<String, String> properties = new LinkedHashMap<>();

	/**
	 * Whether properties have been modified and the modification needs to be persisted.
	 */
	private boolean modified;

	/**
	 * Create a {@link PropertyFile}.
	 *
	 * @param propertyFile File from which the configuration is loaded and saved.
	 */
	public PropertyFile(File propertyFile)
	{
		this.file = propertyFile;
		if (this.file.isFile())
		{
			String content = FileUtil.readContent(this.file, FileUtil.UTF8);
			// A file that cannot be read gives no properties.
			Matcher matcher = PROPERTY.matcher(content != null ? content : "");
			while (matcher.find())
			{
				// The key ends at the first '=', so keys cannot hold '=' but values can; "  port =
				// 80 " gives port and 80 after trimming.
				String key = matcher.group(1).trim();
				String value = matcher.group(2).trim();
				// A later duplicate key replaces the earlier value but keeps the first position.
				this.properties.put(key, value);
			}
		}
	}

	/**
	 * @return The read properties.
	 */
	public Map<String, String> getProperties()
	{
		// This is the live map; changes made through it do not set the modified flag, so save
		// skips them unless setProperty also changed something.
		return this.properties;
	}

	/**
	 * Get a boolean property with the provided key.
	 *
	 * @param key Key of the property to get.
	 * @return The found boolean property, or {@code false} if property not found or not a boolean.
	 */
	public boolean getBooleanProperty(String key)
	{
		String value = this.properties.get(key);
		// Only "true", in any letter case, gives true.
		return value != null && !value.isEmpty() && Boolean.parseBoolean(value);
	}

	/**
	 * Get an integer property with the provided key.
	 *
	 * @param key Key of the property to get.
	 * @return The found integer property, or zero if property not found or not an integer.
	 */
	public int getIntProperty(String key)
	{
		String value = this.properties.get(key);
		if (value != null && !value.isEmpty())
		{
			try
			{
				return Integer.parseInt(value);
			}
			catch (NumberFormatException e)
			{

			}
		}
		return 0;
	}

	/**
	 * Get a String property with the provided key.
	 *
	 * @param key Key of the property to get.
	 * @return The found String property, or an empty string if property not found.
	 */
	public String getStringProperty(String key)
	{
		String value = this.properties.get(key);
		return value != null ? value : "";
	}

	/**
	 * Set a String property with the provided key.
	 *
	 * @param key   Key of the property to set.
	 * @param value New value of the property.
	 */
	public void setProperty(String key, String value)
	{
		if (value == null)
		{
			value = "";
		}
		String previous = this.properties.put(key, value);
		// Setting an equal value marks no change; once set, the flag stays until save.
		this.modified = this.modified || !value.equals(previous);
	}

	/**
	 * Persist changes to the configuration file.
	 */
	public void save()
	{
		// Perform save only if necessary
		if (this.modified)
		{
			if (!this.file.isFile())
			{
				try
				{
					// The file must exist so the read below yields content instead of null; if
					// creation fails, only the new keys are written.
					this.file.createNewFile();
				}
				catch (IOException e)
				{
				}
			}

			// Reuse properties currently in the file instead of overriding them
			Set<String> currentKeys = new LinkedHashSet<>();
			currentKeys.addAll(this.properties.keySet());
			StringBuffer contentBuffer = new StringBuffer();
			String content = FileUtil.readContent(this.file, FileUtil.UTF8);
			if (content != null && !content.isEmpty())
			{
				Matcher matcher = PropertyFile.PROPERTY.matcher(content);
				while (matcher.find())
				{
					String key = matcher.group(1).trim();
					// The matched text, including indentation and any blank lines just before the
					// property, becomes key=value with the current value; text between matches is
					// kept as is.
					matcher.appendReplacement(contentBuffer, "");
					contentBuffer.append(key).append("=").append(this.properties.get(key));
					currentKeys.remove(key);
				}
				matcher.appendTail(contentBuffer);
			}
			for (String key : currentKeys)
			{
				// Keys not yet in the file go at the end, one per line, in map order.
				contentBuffer.append("\n").append(key).append("=").append(this.properties.get(key));
			}
			// The flag stays set when the write fails, so a later save tries again.
			if (!FileUtil.writeContent(this.file, contentBuffer.toString(), FileUtil.UTF8))
			{
				return;
			}
		}
		this.modified = false;
	}
}
