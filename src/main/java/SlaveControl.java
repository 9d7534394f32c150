import java.util.ArrayList;

// The source of the control thread's messages to the Slave window
class SlaveControl
{
	public void addSlaveControlListener(SlaveControlListener listener)
	{
		listeners.add(listener);
	}
	public void fireExecute(SlaveControlEvent e)
	{
		for (SlaveControlListener listener : listeners)
		{
			listener.execute(e);
		}
	}

	private ArrayList<SlaveControlListener> listeners = new ArrayList<SlaveControlListener>();
}
