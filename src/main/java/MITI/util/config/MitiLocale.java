/*
 * Keeps a current MitiLocale in a ThreadVariable, whose initial value comes from the MIR_I18N_LANG
 * environment variable, or EN when that is unset. The static methods read and replace that current
 * value, and each instance splits an id such as "fr_CA" into language and country.
 */
package MITI.util.config;

import MITI.util.thread.ThreadVariable;

import java.util.Locale;

/**
 * Identifies a locale
 */
public class MitiLocale
{
	public static final String ENV_LANG = "MIR_I18N_LANG";
	public static final MitiLocale EN = new MitiLocale("en");

	private static ThreadVariable<MitiLocale> locale;

	static
	{
		locale = new ThreadVariable<MitiLocale>()
		{
			@Override
			protected synchronized MitiLocale initialValue()
			{
				String lang = System.getenv(ENV_LANG);
				return lang != null ? new MitiLocale(lang) : EN;
			}
		};
	}

	public static void clear()
	{
		locale.remove();
	}

	/**
	 * @return the current language id.
	 */
	public static String getLang()
	{
		return locale.get().getLanguage();
	}

	/**
	 * @return locale.
	 */
	public static MitiLocale getLocale()
	{
		return locale.get();
	}
	/**
	 * Set the current language id.
	 * @param lang the locale id, language optionally followed by "_" and country
	 */
	public static void setLocale(String lang)
	{
		locale.set(new MitiLocale(lang));
	}

	private String language;

	private String country;

	public MitiLocale(String lang)
	{
		// For example, "fr_CA" gives "fr" and "CA", and "fr" gives country "". A bare "_" splits
		// into an empty array, so both parts become "".
		String[] tokens = lang.split("_");
		this.language = tokens.length > 0 ? tokens[0] : "";
		this.country = tokens.length > 1 ? tokens[1] : "";
	}

	public MitiLocale(Locale locale)
	{
		this.language = locale.getLanguage();
		this.country = locale.getCountry();
	}

	public String getId()
	{
		// An empty country yields the bare language, so ids built by the string constructor
		// round-trip, e.g. "fr_CA" to "fr_CA".
		return this.country.isEmpty() ? this.language : this.language + "_" + this.country;
	}
	public String getLanguage()
	{
		return this.language;
	}
	public String getCountry()
	{
		return this.country;
	}
}
