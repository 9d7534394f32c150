import java.util.EventListener;

// Takes the control thread's messages to the Slave window on the event thread
interface SlaveControlListener extends EventListener
{
	public void execute(SlaveControlEvent e);
}
