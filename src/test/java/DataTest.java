/*
 * Checks Data.calculateAll on a synthetic sine whose spectrum is known in advance. The helper
 * builds an item with one channel of samples, runs the calculation and returns the item, and peak
 * picks the strongest line or band. The tests check that peak for each window type, for velocity
 * and RMS, for the bounds set by the range, and for empty input.
 */
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

// Data.calculateAll: the spectrum and octave bands of a sampled sine
class DataTest
{
	// 1000 samples at 500 Hz of a sine of amplitude 2 at 50 Hz: line 100 of the transform
	private static Data.Item sine(int windowType, int measureParam, int spectrumType, int range)
	{
		Data.Item item = new Data.Item();
		item.quantization = 500;
		item.windowType = windowType;
		item.measureParam = measureParam;
		item.spectrumType = spectrumType;
		item.range = range;
		item.channels[1] = new Data.Channel();
		// With 2000 counts of amplitude and a factor of 0.001 per count, the sine reads 2 in
		// physical units.
		item.channels[1].measureK = 0.001F;
		item.channels[1].entrySignal = new short[1000];
		for (int j = 0; j < 1000; j++)
		{
			// At 500 samples per second a 50 Hz sine has 10 samples per cycle, so the 1000 samples
			// hold exactly 100 cycles.
			item.channels[1].entrySignal[j] = (short) Math.round(2000D * Math.sin(2D * Math.PI * 50D * j / 500D));
		}
		Data.calculateAll(item);
		return item;
	}
	private static Spectrum peak(Spectrum[] lines)
	{
		Spectrum peak = lines[0];
		for (Spectrum line : lines)
		{
			// The comparison is strictly greater, so among equal amplitudes the first line is
			// kept.
			peak = (line.amplitude > peak.amplitude) ? line : peak;
		}
		return peak;
	}

	@Test
	void sineGivesOneLineOfItsAmplitudeInEachWindow()
	{
		float[] tolerance = {1E-3F, 0.02F, 0.02F};
		for (int window = 0; window < 3; window++)
		{
			Data.Channel channel = sine(window, 0, 0, 0).channels[1];
			assertEquals(50F, peak(channel.spectrum).frequency, 1E-4F);
			assertEquals(2F, peak(channel.spectrum).amplitude, tolerance[window]);
			// A band counts the window's leakage lines once, so it reads the sine's amplitude.
			assertEquals(2F, peak(channel.octave1).amplitude, tolerance[window]);
			assertEquals(2F, peak(channel.octave3).amplitude, tolerance[window]);
		}
		// The rectangular window keeps the sine in its line.
		assertEquals(0F, sine(0, 0, 0, 0).channels[1].spectrum[98].amplitude, 1E-3F);
	}

	@Test
	void velocityAndRmsScaleTheAmplitude()
	{
		// Velocity divides the amplitude by 2πf, giving 2 / (2π·50) ≈ 0.00637, and RMS divides it
		// by √2, giving ≈ 1.414.
		assertEquals(2F / (2F * Math.PI * 50F), peak(sine(0, 1, 0, 0).channels[1].spectrum).amplitude, 1E-5F);
		assertEquals(2F / Math.sqrt(2D), peak(sine(0, 0, 1, 0).channels[1].spectrum).amplitude, 1E-3F);
	}

	@Test
	void rangeBoundsTheSpectrumAndItsBands()
	{
		Spectrum[] low = sine(0, 0, 0, 0).channels[1].spectrum;
		assertEquals(0.5F, low[0].frequency, 1E-6F);
		assertEquals(100F, low[low.length - 1].frequency, 1E-4F);
		Spectrum[] high = sine(0, 0, 0, 1).channels[1].spectrum;
		assertEquals(249.5F, high[high.length - 1].frequency, 1E-4F);

		// Bands whose centre lies in 0.5..100 Hz: 1/1 from 0.98 to 62.5 Hz, 1/3 from 0.62 to 99.2 Hz
		Data.Channel channel = sine(0, 0, 0, 0).channels[1];
		assertEquals(7, channel.octave1.length);
		assertEquals(62.5F, channel.octave1[6].frequency, 1E-3F);
		// 1/3-octave centres are 1000·2^(k/3) Hz, so k = −32..−10 gives 23 bands from 0.62 to 99.2
		// Hz; the 1/1 centres 1000·2^k give 7 bands for k = −10..−4.
		assertEquals(23, channel.octave3.length);
		assertEquals(1000F * Math.pow(2D, -10D / 3D), channel.octave3[22].frequency, 1E-3F);
		for (Spectrum band : channel.octave3)
		{
			// Only the band centred on 1000·2^(−13/3) ≈ 49.6 Hz may hold the 50 Hz sine.
			assertTrue((band.amplitude < 0.01F) || (Math.abs(band.frequency - 49.6F) < 0.1F));
		}
	}

	@Test
	void noDotsGiveEmptyResults()
	{
		Data.Item item = new Data.Item();
		item.quantization = 2560;
		item.channels[0] = new Data.Channel();
		item.channels[0].entrySignal = new short[0];
		Data.calculateAll(item);
		assertEquals(0, item.channels[0].spectrum.length);
		assertEquals(0, item.channels[0].octave1.length);
		assertEquals(0, item.channels[0].octave3.length);
	}
}
