/*
 * Gives the program one static call per instrument operation, and each call goes straight to the
 * single USBHandler instance while the Handle argument is only passed along. open must come first:
 * it opens the device and returns a Handle whose isValid asks USBHandler whether the device is
 * open, and close ends the session. Between the two, the setters prepare a measurement, measure
 * runs it, and the getters read back its quantization, dot count, scale factors and the dots of
 * one channel.
 */
import ch.ntb.usb.USBException;

// A static face of USBHandler: each call takes the handle that open gave
class Usb
{
	// The device name is not used: there is one instrument, that of USBHandler.
	public static UsbDriverCaller.Handle open(String deviceName)
	{
		try
		{
			USBHandler.getInstance().open();
		}
		catch (USBException e)
		{
			e.printStackTrace();
		}
		// A Handle is returned even when open failed, because the exception is only printed; a
		// caller learns of the failure from Handle.isValid, which asks USBHandler whether the
		// device is open.
		return new UsbDriverCaller.Handle();
	}
	public static void close(UsbDriverCaller.Handle handle)
	{
		try
		{
			USBHandler.getInstance().close();
		}
		catch (USBException e)
		{
			e.printStackTrace();
		}
	}
	public static int[] getProductSpecification(UsbDriverCaller.Handle handle)
	{
		return USBHandler.getInstance().getProductSpecification();
	}
	public static boolean setRange(UsbDriverCaller.Handle handle, int range)
	{
		return USBHandler.getInstance().setRange(range);
	}
	public static boolean setActiveChannels(UsbDriverCaller.Handle handle, boolean[] activeChannels)
	{
		return USBHandler.getInstance().setActiveChannels(activeChannels);
	}
	public static boolean setSignalLevel(UsbDriverCaller.Handle handle, int[] signalLevel)
	{
		return USBHandler.getInstance().setSignalLevel(signalLevel);
	}
	public static float getScanTimeRange100Min(UsbDriverCaller.Handle handle)
	{
		return USBHandler.getInstance().getScanTimeRange100Min();
	}
	public static float getScanTimeRange100Max(UsbDriverCaller.Handle handle)
	{
		return USBHandler.getInstance().getScanTimeRange100Max();
	}
	public static float getScanTimeRange1000Min(UsbDriverCaller.Handle handle)
	{
		return USBHandler.getInstance().getScanTimeRange1000Min();
	}
	public static float getScanTimeRange1000Max(UsbDriverCaller.Handle handle)
	{
		return USBHandler.getInstance().getScanTimeRange1000Max();
	}
	// The period in seconds, sent in the instrument's steps of 2 s
	public static boolean setScanTimeRange100(UsbDriverCaller.Handle handle, float period)
	{
		// The cast truncates toward zero, so 20 s gives 10 steps and 5 s gives 2 rather than 2.5.
		return USBHandler.getInstance().setScanTimeRange100((int) (period / 2F));
	}
	// The period in seconds, sent in the instrument's steps of 0.2 s
	public static boolean setScanTimeRange1000(UsbDriverCaller.Handle handle, float period)
	{
		// The same truncation applies in steps of 0.2 s, so any fraction of a step is dropped.
		return USBHandler.getInstance().setScanTimeRange1000((int) (period / 0.2F));
	}
	public static boolean measure(UsbDriverCaller.Handle handle)
	{
		return USBHandler.getInstance().measure();
	}
	public static int getQuantization(UsbDriverCaller.Handle handle)
	{
		return USBHandler.getInstance().getQuantization();
	}
	public static int getMsrNumberOfDots(UsbDriverCaller.Handle handle)
	{
		return USBHandler.getInstance().getMsrNumberOfDots();
	}
	public static float[] getMsrK(UsbDriverCaller.Handle handle)
	{
		return USBHandler.getInstance().getMsrK();
	}
	public static short[] getMsrDots(UsbDriverCaller.Handle handle, int channel, int count)
	{
		return USBHandler.getInstance().getMsrDots(channel, count);
	}
}
