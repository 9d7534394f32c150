/*
 * Static references through which the windows reach the data, the current texts, the channel
 * colours and one another. Each field is null until something sets it, so a window that does not
 * exist yet is simply null here.
 */
import java.awt.Color;
import java.text.NumberFormat;

// Objects shared by the program's windows
class Global
{
	public static MainFrame mainFrame = null;
	public static SlaveFrame slaveFrame = null;
	public static SpectrumFrame spectrumFrame = null;
	public static SignalFrame signalFrame = null;
	public static Data data = null;
	public static LanguageResource languageResource = null;
	public static Color[] channelColor = null;

	public static String getResourceText(int id)
	{
		// Needs languageResource to be set first, as Main does at start-up.
		return languageResource.getText(id);
	}
	public static String timeToStr(float time)
	{
		NumberFormat nf = NumberFormat.getInstance();
		nf.setMinimumFractionDigits(1);
		nf.setMaximumFractionDigits(2);
		return nf.format(time);
	}
	public static String frequencyToStr(float frequency, int fractionDigits)
	{
		NumberFormat nf = NumberFormat.getInstance();
		// Grouping is off so 1000 Hz prints as 1000. Trailing zeros drop, so with one digit 125.0
		// prints as 125.
		nf.setGroupingUsed(false);
		nf.setMaximumFractionDigits(fractionDigits);
		return nf.format(frequency);
	}
}
