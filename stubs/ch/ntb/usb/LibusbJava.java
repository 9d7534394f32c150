package ch.ntb.usb;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Arrays;

/**
 * Stand-in for the JNI binding of libusb, for the tests and the stand-in start: in place of the
 * USB bus it holds one emulated four-channel vibration instrument, which answers USBHandler's
 * protocol from its own state. Debian's Device and USB classes run on it unchanged.
 * The system property instrument takes it off the bus (none) or makes it another model (other).
 */
public class LibusbJava
{
	public static int ERROR_TIMEDOUT = -110;

	public static void usb_init()
	{
	}
	public static int usb_find_busses()
	{
		return 1;
	}
	public static int usb_find_devices()
	{
		return isOnBus() ? 1 : 0;
	}
	public static Usb_Bus usb_get_busses()
	{
		return new Usb_Bus()
		{
			public Usb_Device getDevices()
			{
				return isOnBus() ? INSTRUMENT : null;
			}
		};
	}
	public static long usb_open(Usb_Device dev)
	{
		error = isOnBus() ? "" : "no such device";
		return isOnBus() ? HANDLE : 0L;
	}
	public static int usb_close(long handle)
	{
		return 0;
	}
	public static int usb_set_configuration(long handle, int configuration)
	{
		return 0;
	}
	public static int usb_claim_interface(long handle, int iface)
	{
		return 0;
	}
	public static int usb_set_altinterface(long handle, int alternate)
	{
		return 0;
	}
	public static int usb_release_interface(long handle, int iface)
	{
		return 0;
	}
	public static String usb_strerror()
	{
		return error;
	}
	// The instrument takes a command [command][arguments] and keeps its answer [status][values].
	public static synchronized int usb_bulk_write(long handle, int endpoint, byte[] data, int size, int timeout)
	{
		try
		{
			answer = execute(ByteBuffer.wrap(data, 0, size).order(ByteOrder.LITTLE_ENDIAN));
		}
		catch (RuntimeException e)
		{
			// A short command or a value out of its bounds is refused.
			answer = new byte[] {1};
		}
		return size;
	}
	public static synchronized int usb_bulk_read(long handle, int endpoint, byte[] data, int size, int timeout)
	{
		if (answer == null)
		{
			error = "timeout";
			return ERROR_TIMEDOUT;
		}
		int length = Math.min(size, answer.length);
		System.arraycopy(answer, 0, data, 0, length);
		answer = null;
		return length;
	}

	private static byte[] execute(ByteBuffer command)
	{
		ByteBuffer out = ByteBuffer.allocate(1 + 2 * 5120).order(ByteOrder.LITTLE_ENDIAN);
		out.put((byte) 0);
		int r;
		switch (command.get())
		{
			case 1:
				out.putInt(1).putInt(768).putInt("other".equals(System.getProperty("instrument")) ? 2 : 1);
				break;
			case 2:
				range = valid(command.get(), 0, 1);
				break;
			case 3:
				activeChannels = command.get();
				break;
			case 4:
				for (int ch = 0; ch < 4; ch++)
				{
					signalLevel[ch] = valid(command.get(), 0, FULL_SCALE.length - 1);
				}
				break;
			case 5:
				r = valid(command.get(), 0, 1);
				out.putFloat(SCAN_TIME_STEP[r]).putFloat(SCAN_TIME_STEP[r] * 10);
				break;
			case 6:
				r = valid(command.get(), 0, 1);
				scanTime[r] = valid(command.getInt(), 1, 10);
				break;
			case 7:
				measure();
				break;
			case 8:
				out.putInt(QUANTIZATION[range]);
				break;
			case 9:
				out.putInt(numberOfDots);
				break;
			case 10:
				for (int ch = 0; ch < 4; ch++)
				{
					out.putFloat(FULL_SCALE[signalLevel[ch]] / 32767F);
				}
				break;
			case 11:
				short[] channelDots = dots[valid(command.get(), 0, 3)];
				int count = valid(command.getInt(), 0, channelDots.length);
				for (int j = 0; j < count; j++)
				{
					out.putShort(channelDots[j]);
				}
				break;
			default:
				throw new IllegalArgumentException();
		}
		return Arrays.copyOf(out.array(), out.position());
	}
	// A value out of its bounds makes the instrument refuse the command
	private static int valid(int value, int min, int max)
	{
		if ((value < min) || (value > max))
		{
			throw new IllegalArgumentException();
		}
		return value;
	}
	/**
	 * On each active channel a sine of the channel's own frequency, 10, 20, 40 and 80 Hz on the
	 * low range and ten times that on the high one, of 5 m/s², through the channel's input range,
	 * clipped at the converter's full scale.
	 */
	private static void measure()
	{
		int n = Math.round(QUANTIZATION[range] * SCAN_TIME_STEP[range] * scanTime[range]);
		numberOfDots = n;
		for (int ch = 0; ch < 4; ch++)
		{
			dots[ch] = new short[((activeChannels >> ch) & 1) == 1 ? n : 0];
			double frequency = (range == 0 ? 10D : 100D) * (1 << ch);
			for (int j = 0; j < dots[ch].length; j++)
			{
				double value = AMPLITUDE * Math.sin(2D * Math.PI * frequency * j / QUANTIZATION[range]);
				double raw = Math.round(value / FULL_SCALE[signalLevel[ch]] * 32767D);
				dots[ch][j] = (short) Math.max(-32767D, Math.min(32767D, raw));
			}
		}
	}
	private static boolean isOnBus()
	{
		return !"none".equals(System.getProperty("instrument"));
	}

	private static final long HANDLE = 1L;
	private static final int[] QUANTIZATION = {256, 2560};
	private static final float[] SCAN_TIME_STEP = {2F, 0.2F};
	private static final float[] FULL_SCALE = {1F, 3F, 10F, 30F, 100F};
	private static final double AMPLITUDE = 5D;
	private static int range = 0;
	private static int activeChannels = 1;
	private static int[] signalLevel = {4, 4, 4, 4};
	private static int[] scanTime = {1, 1};
	private static int numberOfDots = 0;
	private static short[][] dots = {new short[0], new short[0], new short[0], new short[0]};
	private static byte[] answer = null;
	private static String error = "";

	// The instrument's descriptors, as USB.getDevice(0x1234, 0x0001) looks for them
	private static final Usb_Device INSTRUMENT = new Usb_Device()
	{
		public Usb_Device_Descriptor getDescriptor()
		{
			return new Usb_Device_Descriptor()
			{
				public short getIdVendor()
				{
					return 0x1234;
				}
				public short getIdProduct()
				{
					return 0x0001;
				}
			};
		}
		public Usb_Config_Descriptor[] getConfig()
		{
			final Usb_Endpoint_Descriptor endpoint = new Usb_Endpoint_Descriptor()
			{
				public short getWMaxPacketSize()
				{
					return 512;
				}
			};
			final Usb_Interface_Descriptor setting = new Usb_Interface_Descriptor()
			{
				public Usb_Endpoint_Descriptor[] getEndpoint()
				{
					return new Usb_Endpoint_Descriptor[] {endpoint};
				}
			};
			final Usb_Interface iface = new Usb_Interface()
			{
				public Usb_Interface_Descriptor[] getAltsetting()
				{
					return new Usb_Interface_Descriptor[] {setting};
				}
			};
			return new Usb_Config_Descriptor[] {new Usb_Config_Descriptor()
			{
				public Usb_Interface[] getInterface()
				{
					return new Usb_Interface[] {iface};
				}
			}};
		}
	};
}
