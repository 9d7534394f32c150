/*
 * Loads one language's texts from a UTF-8 properties resource on the class path and answers them
 * by numeric id. setLanguage replaces the whole table at once, and the windows then reread their
 * texts.
 */
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.Properties;

// The program's texts in the current language, from /resources/<language>.properties
class LanguageResource
{
	public LanguageResource()
	{
		setLanguage("english");
	}
	public String getLanguage()
	{
		return language;
	}
	public void setLanguage(String language)
	{
		Properties properties = new Properties();
		try (InputStreamReader reader = new InputStreamReader(
				getClass().getResourceAsStream("/resources/" + language + ".properties"),
				StandardCharsets.UTF_8))
		{
			properties.load(reader);
		}
		catch (Exception e)
		{
			// A missing resource also ends here, because the reader cannot be built on a null
			// stream; the previous texts and language stay in force.
			throw new IllegalArgumentException("No texts for the language " + language, e);
		}
		texts = properties;
		this.language = language;
	}
	public String getText(int id)
	{
		// The key is the id in decimal, so 1000 is looked up as "1000"; an unknown id gives an
		// empty text.
		return texts.getProperty(Integer.toString(id), "");
	}

	private String language;
	private Properties texts;
}
