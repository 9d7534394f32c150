import java.nio.ByteBuffer;
import java.nio.ByteOrder;

import ch.ntb.usb.Device;
import ch.ntb.usb.USB;
import ch.ntb.usb.USBException;

/**
 * The instrument on USB. Each call sends one command by a bulk write, [command][arguments], and
 * reads its answer by a bulk read, [status][values], numbers little-endian, status 0 for done.
 * A failed call answers false, a negative number or null.
 */
class USBHandler
{
	public static synchronized USBHandler getInstance()
	{
		if (instance == null)
		{
			instance = new USBHandler();
		}
		return instance;
	}

	public void open() throws USBException
	{
		device.open(CONFIGURATION, INTERFACE, -1);
	}
	public void close() throws USBException
	{
		device.close();
	}
	public boolean isOpened()
	{
		return device.isOpen();
	}

	// Product id, version and model
	public int[] getProductSpecification()
	{
		ByteBuffer answer = call(CMD_GET_PRODUCT_SPECIFICATION, new byte[0], 12);
		if (answer == null)
		{
			return new int[] {-1, -1, -1};
		}
		return new int[] {answer.getInt(), answer.getInt(), answer.getInt()};
	}
	public boolean setRange(int range)
	{
		return call(CMD_SET_RANGE, new byte[] {(byte) range}, 0) != null;
	}
	public boolean setActiveChannels(boolean[] activeChannels)
	{
		byte mask = 0;
		for (int i = 0; i < activeChannels.length; i++)
		{
			if (activeChannels[i])
			{
				mask |= 1 << i;
			}
		}
		return call(CMD_SET_ACTIVE_CHANNELS, new byte[] {mask}, 0) != null;
	}
	public boolean setSignalLevel(int[] signalLevel)
	{
		byte[] arguments = new byte[signalLevel.length];
		for (int i = 0; i < signalLevel.length; i++)
		{
			arguments[i] = (byte) signalLevel[i];
		}
		return call(CMD_SET_SIGNAL_LEVEL, arguments, 0) != null;
	}
	public float getScanTimeRange100Min()
	{
		return getScanTime(0, 0);
	}
	public float getScanTimeRange100Max()
	{
		return getScanTime(0, 4);
	}
	public float getScanTimeRange1000Min()
	{
		return getScanTime(1, 0);
	}
	public float getScanTimeRange1000Max()
	{
		return getScanTime(1, 4);
	}
	// Scan time in steps of 2 s
	public boolean setScanTimeRange100(int scanTime)
	{
		return setScanTime(0, scanTime);
	}
	// Scan time in steps of 0.2 s
	public boolean setScanTimeRange1000(int scanTime)
	{
		return setScanTime(1, scanTime);
	}
	public boolean measure()
	{
		return call(CMD_MEASURE, new byte[0], 0) != null;
	}
	// Sampling frequency in Hz
	public int getQuantization()
	{
		return getInt(CMD_GET_QUANTIZATION);
	}
	public int getMsrNumberOfDots()
	{
		return getInt(CMD_GET_NUMBER_OF_DOTS);
	}
	// One factor a channel: a raw sample times its factor is the measured value
	public float[] getMsrK()
	{
		ByteBuffer answer = call(CMD_GET_K, new byte[0], 4 * CHANNELS_COUNT);
		if (answer == null)
		{
			return null;
		}
		float[] k = new float[CHANNELS_COUNT];
		for (int i = 0; i < k.length; i++)
		{
			k[i] = answer.getFloat();
		}
		return k;
	}
	public short[] getMsrDots(int channel, int count)
	{
		byte[] arguments = ByteBuffer.allocate(5).order(ByteOrder.LITTLE_ENDIAN).put((byte) channel).putInt(count).array();
		ByteBuffer answer = call(CMD_GET_DOTS, arguments, 2 * count);
		if (answer == null)
		{
			return null;
		}
		short[] dots = new short[count];
		answer.asShortBuffer().get(dots);
		return dots;
	}

	private float getScanTime(int range, int offset)
	{
		ByteBuffer answer = call(CMD_GET_SCAN_TIME_LIMITS, new byte[] {(byte) range}, 8);
		return (answer == null) ? -1F : answer.getFloat(1 + offset);
	}
	private boolean setScanTime(int range, int scanTime)
	{
		byte[] arguments = ByteBuffer.allocate(5).order(ByteOrder.LITTLE_ENDIAN).put((byte) range).putInt(scanTime).array();
		return call(CMD_SET_SCAN_TIME, arguments, 0) != null;
	}
	private int getInt(byte command)
	{
		ByteBuffer answer = call(command, new byte[0], 4);
		return (answer == null) ? -1 : answer.getInt();
	}
	/**
	 * Sends a command and reads its answer; the answer's values follow its status byte. Null when
	 * the transfer fails, the instrument refuses or the answer is short.
	 */
	private synchronized ByteBuffer call(byte command, byte[] arguments, int answerLength)
	{
		try
		{
			byte[] request = new byte[1 + arguments.length];
			request[0] = command;
			System.arraycopy(arguments, 0, request, 1, arguments.length);
			device.writeBulk(OUT_ENDPOINT, request, request.length, TIMEOUT, false);

			byte[] answer = new byte[1 + answerLength];
			int read = device.readBulk(IN_ENDPOINT, answer, answer.length, TIMEOUT, false);
			if ((read != answer.length) || (answer[0] != 0))
			{
				return null;
			}
			ByteBuffer buffer = ByteBuffer.wrap(answer).order(ByteOrder.LITTLE_ENDIAN);
			buffer.position(1);
			return buffer;
		}
		catch (USBException e)
		{
			e.printStackTrace();
			return null;
		}
	}

	private USBHandler()
	{
	}

	private static USBHandler instance = null;
	private Device device = USB.getDevice(VENDOR_ID, PRODUCT_ID);

	// The instrument's USB ids, configuration, interface and bulk endpoints
	private static final short VENDOR_ID = 0x1234;
	private static final short PRODUCT_ID = 0x0001;
	private static final int CONFIGURATION = 1;
	private static final int INTERFACE = 0;
	private static final int OUT_ENDPOINT = 0x01;
	private static final int IN_ENDPOINT = 0x82;
	private static final int TIMEOUT = 2000;
	private static final int CHANNELS_COUNT = 4;

	private static final byte CMD_GET_PRODUCT_SPECIFICATION = 1;
	private static final byte CMD_SET_RANGE = 2;
	private static final byte CMD_SET_ACTIVE_CHANNELS = 3;
	private static final byte CMD_SET_SIGNAL_LEVEL = 4;
	private static final byte CMD_GET_SCAN_TIME_LIMITS = 5;
	private static final byte CMD_SET_SCAN_TIME = 6;
	private static final byte CMD_MEASURE = 7;
	private static final byte CMD_GET_QUANTIZATION = 8;
	private static final byte CMD_GET_NUMBER_OF_DOTS = 9;
	private static final byte CMD_GET_K = 10;
	private static final byte CMD_GET_DOTS = 11;
}
