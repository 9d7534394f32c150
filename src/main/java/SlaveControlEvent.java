import java.awt.AWTEvent;
import java.awt.ActiveEvent;

/**
 * A control thread's message, posted on the AWT event queue. Its source is no component, so the
 * queue lets it dispatch itself: it hands itself to the listeners of its SlaveControl.
 */
class SlaveControlEvent extends AWTEvent implements ActiveEvent
{
	public SlaveControlEvent(SlaveControl source)
	{
		super(source, AWTEvent.RESERVED_ID_MAX + 1);
	}
	public void dispatch()
	{
		((SlaveControl) getSource()).fireExecute(this);
	}
	public int getMessage()
	{
		return message;
	}
	public void setMessage(int message)
	{
		this.message = message;
	}

	private int message;
}
