// The handle through which Usb reaches the instrument of USBHandler
class UsbDriverCaller
{
	static class Handle
	{
		public boolean isValid()
		{
			return USBHandler.getInstance().isOpened();
		}
	}
}
