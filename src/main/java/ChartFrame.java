import javax.swing.JFrame;

/**
 * A window that shows the current measurement of the Slave window supervising it, for the
 * channels that window has active, each in its channel's colour. It hides when closed.
 */
abstract class ChartFrame extends JFrame
{
	public abstract void languageChanged();
	// Draws the current measurement anew
	protected abstract void refresh();

	public void setSupervisor(JFrame supervisor)
	{
		this.supervisor = supervisor;
	}
	public JFrame getSupervisor()
	{
		return supervisor;
	}
	public void setCurrentItem(Data.Item item)
	{
		currentItem = item;
		refresh();
	}
	public void setActiveChannel(int channel, boolean active)
	{
		activeChannel[channel] = active;
		refresh();
	}
	public void colorChanged()
	{
		refresh();
	}
	// The channel's data when it is active and was measured, else null
	protected Data.Channel getChannel(int channel)
	{
		if ((currentItem == null) || !activeChannel[channel])
		{
			return null;
		}
		return currentItem.channels[channel];
	}

	protected Data.Item currentItem = null;
	private boolean[] activeChannel = new boolean[4];
	private JFrame supervisor = null;
}
