import java.util.ArrayList;
import java.util.GregorianCalendar;

// The saved measurements, the objects measured, and the calculation of a measurement's spectra
class Data
{
	public ObjList objList = new ObjList();
	public ArrayList<Item> dataList = new ArrayList<Item>();

	// One measurement; a channel that was not measured is null
	static class Item
	{
		public Channel[] channels = new Channel[4];
		public GregorianCalendar date;
		public int number;
		public float period;
		public int range;
		public int quantization;
		public int windowType;
		public int spectrumType;
		public int measureParam;
		public int objRus = -1;
		public int objEng = -1;
		public String comments = "";
	}
	static class Channel
	{
		public short[] entrySignal;
		public float measureK;
		public Spectrum[] spectrum;
		public Spectrum[] octave1;
		public Spectrum[] octave3;
	}
	// An object measured; its name belongs to one language
	static class Obj
	{
		public int id;
		public String name;
		public String language;
	}
	static class ObjList extends ArrayList<Obj>
	{
		// The id of the object of that name and language, or -1
		public int find(String name, String language)
		{
			for (Obj obj : this)
			{
				if (obj.name.equals(name) && (obj.language.compareToIgnoreCase(language) == 0))
				{
					return obj.id;
				}
			}
			return -1;
		}
		public int getLastId()
		{
			int lastId = 0;
			for (Obj obj : this)
			{
				lastId = Math.max(lastId, obj.id);
			}
			return lastId;
		}
		public int getCount()
		{
			return size();
		}
		public Obj getItem(int index)
		{
			return get(index);
		}
	}

	public static void calculateAll(Item item)
	{
		// The window's equivalent noise bandwidth in lines, N * sum(w^2) / sum(w)^2, which for the
		// windows of calculateSpectrum is the same for every N that gives a line
		double bandwidth = (item.windowType == 1) ? 1.5D : (item.windowType == 2) ? (0.54D * 0.54D + 0.46D * 0.46D / 2D) / (0.54D * 0.54D) : 1D;
		for (int i = 0; i < item.channels.length; i++)
		{
			Channel channel = item.channels[i];
			if (channel != null)
			{
				channel.spectrum = calculateSpectrum(item, channel);
				channel.octave1 = calculateOctave(channel.spectrum, 1, bandwidth);
				channel.octave3 = calculateOctave(channel.spectrum, 3, bandwidth);
			}
		}
	}
	/**
	 * A discrete Fourier transform of any number of samples, taken only for the lines from the
	 * first above 0 Hz up to the range's top (100 or 1000 Hz) and below half the sampling
	 * frequency.
	 */
	private static Spectrum[] calculateSpectrum(Item item, Channel channel)
	{
		short[] signal = channel.entrySignal;
		int n = signal.length;
		double maxFrequency = (item.range == 0) ? 100D : 1000D;
		double[] x = new double[n];
		double[] cos = new double[n];
		double[] sin = new double[n];
		double windowSum = 0D;

		for (int j = 0; j < n; j++)
		{
			double angle = 2D * Math.PI * j / n;
			double w = 1D;
			if (item.windowType == 1)
			{
				w = 0.5D - 0.5D * Math.cos(angle);
			}
			if (item.windowType == 2)
			{
				w = 0.54D - 0.46D * Math.cos(angle);
			}
			windowSum += w;
			x[j] = w * channel.measureK * signal[j];
			cos[j] = Math.cos(angle);
			sin[j] = Math.sin(angle);
		}

		ArrayList<Spectrum> lines = new ArrayList<Spectrum>();
		for (int k = 1; (2 * k < n) && (k * (double) item.quantization / n <= maxFrequency); k++)
		{
			double re = 0D;
			double im = 0D;
			for (int j = 0; j < n; j++)
			{
				int m = (int) ((long) k * j % n);
				re += x[j] * cos[m];
				im -= x[j] * sin[m];
			}
			double frequency = k * (double) item.quantization / n;
			// A sine of amplitude A on line k gives |X| = A * windowSum / 2.
			double amplitude = 2D * Math.sqrt(re * re + im * im) / windowSum;
			if (item.measureParam == 1)
			{
				amplitude /= 2D * Math.PI * frequency;
			}
			if (item.spectrumType == 1)
			{
				amplitude /= Math.sqrt(2D);
			}
			lines.add(new Spectrum((float) frequency, (float) amplitude));
		}
		return lines.toArray(new Spectrum[0]);
	}
	/**
	 * Bands of 1/bandsPerOctave octave centred on 1000 * 2^(k / bandsPerOctave) Hz, each centre
	 * within the spectrum's span; a band is the root of the sum of the squared lines inside it,
	 * divided by the window's bandwidth, so that a windowed line's leakage into its neighbours is
	 * not counted on top of it.
	 */
	private static Spectrum[] calculateOctave(Spectrum[] spectrum, int bandsPerOctave, double bandwidth)
	{
		if (spectrum.length == 0)
		{
			return new Spectrum[0];
		}
		ArrayList<Spectrum> bands = new ArrayList<Spectrum>();
		double first = Math.log(spectrum[0].frequency / 1000D) / Math.log(2D) * bandsPerOctave;
		double last = Math.log(spectrum[spectrum.length - 1].frequency / 1000D) / Math.log(2D) * bandsPerOctave;
		for (int k = (int) Math.ceil(first - 1E-6); k <= (int) Math.floor(last + 1E-6); k++)
		{
			double centre = 1000D * Math.pow(2D, (double) k / bandsPerOctave);
			double low = centre * Math.pow(2D, -0.5D / bandsPerOctave);
			double high = centre * Math.pow(2D, 0.5D / bandsPerOctave);
			double sum = 0D;
			for (int j = 0; j < spectrum.length; j++)
			{
				if ((spectrum[j].frequency >= low) && (spectrum[j].frequency < high))
				{
					sum += spectrum[j].amplitude * spectrum[j].amplitude;
				}
			}
			bands.add(new Spectrum((float) centre, (float) Math.sqrt(sum / bandwidth)));
		}
		return bands.toArray(new Spectrum[0]);
	}
}
