// One line of a spectrum or one octave band: its frequency in Hz and its amplitude
class Spectrum
{
	public Spectrum(float frequency, float amplitude)
	{
		this.frequency = frequency;
		this.amplitude = amplitude;
	}

	public float frequency;
	public float amplitude;
}
