import static org.junit.jupiter.api.Assertions.fail;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.awt.event.WindowEvent;
import java.lang.reflect.Field;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import javax.swing.AbstractButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;

/**
 * Starts the program as a user does, with the instrument's stand-in on the bus, and opens the
 * Slave window from the main window's menu; the tests drive the windows' own parts on the event
 * thread. statuses holds every status text the Slave window showed, in order.
 */
abstract class ProgramFixture
{
	protected SlaveFrame slave;
	protected List<String> statuses = new CopyOnWriteArrayList<String>();

	@BeforeEach
	void startProgram() throws Exception
	{
		System.clearProperty("instrument");
		Main.main(new String[0]);
		click(call(() -> Global.mainFrame), "slaveMenuItem");
		slave = Global.slaveFrame;
		// The window restores its stored choices once it has opened, and then disables the menu item.
		AbstractButton item = get(Global.mainFrame, "slaveMenuItem");
		waitFor("the Slave window", () -> !item.isEnabled(), 5000);
		JLabel status = get(slave, "statusLabel");
		status.addPropertyChangeListener("text", e -> statuses.add(((String) e.getNewValue()).trim()));
	}
	@AfterEach
	void closeProgram() throws Exception
	{
		call(() ->
		{
			if (slave.isVisible())
			{
				slave.dispatchEvent(new WindowEvent(slave, WindowEvent.WINDOW_CLOSING));
			}
			for (Window window : Window.getWindows())
			{
				window.dispose();
			}
			Global.spectrumFrame = null;
			Global.signalFrame = null;
			return null;
		});
	}

	static <T> T call(Callable<T> callable) throws Exception
	{
		Object[] result = new Object[1];
		SwingUtilities.invokeAndWait(() ->
		{
			try
			{
				result[0] = callable.call();
			}
			catch (Exception e)
			{
				throw new RuntimeException(e);
			}
		});
		return (T) result[0];
	}
	// A field of the object, private ones too; an index picks from an array
	static <T> T get(Object object, String name, int... index) throws Exception
	{
		for (Class<?> c = object.getClass(); c != null; c = c.getSuperclass())
		{
			try
			{
				Field field = c.getDeclaredField(name);
				field.setAccessible(true);
				Object value = field.get(object);
				return (T) ((index.length == 0) ? value : ((Object[]) value)[index[0]]);
			}
			catch (NoSuchFieldException e)
			{
			}
		}
		throw new NoSuchFieldException(name);
	}
	static void click(Object object, String button, int... index) throws Exception
	{
		AbstractButton b = get(object, button, index);
		call(() ->
		{
			b.doClick();
			return null;
		});
	}
	static void select(Object object, String combo, int selected, int... index) throws Exception
	{
		JComboBox box = get(object, combo, index);
		call(() ->
		{
			box.setSelectedIndex(selected);
			return null;
		});
	}
	static void waitFor(String what, BooleanSupplier condition, long milliseconds) throws Exception
	{
		long end = System.currentTimeMillis() + milliseconds;
		while (!call(() -> condition.getAsBoolean()))
		{
			if (System.currentTimeMillis() > end)
			{
				fail("Timed out waiting for " + what);
			}
			Thread.sleep(50);
		}
	}
	static <T extends Component> T find(Container container, Class<T> type)
	{
		for (Component component : container.getComponents())
		{
			if (type.isInstance(component))
			{
				return (T) component;
			}
			if (component instanceof Container)
			{
				T found = find((Container) component, type);
				if (found != null)
				{
					return found;
				}
			}
		}
		return null;
	}

	// Sets the repeat box and the channel boxes as a user clicks them
	void setUp(boolean repeat, boolean... channels) throws Exception
	{
		JCheckBox box = get(slave, "repeatCheckBox");
		if (box.isSelected() != repeat)
		{
			click(slave, "repeatCheckBox");
		}
		for (int i = 0; i < 4; i++)
		{
			box = get(slave, "activeChannelCheckBox", i);
			if (box.isSelected() != channels[i])
			{
				click(slave, "activeChannelCheckBox", i);
			}
		}
	}
	// Start on the high range, then waits until the measurement is done and Start is back
	void measureOnce() throws Exception
	{
		select(slave, "frequencyRangeComboBox", 1);
		AbstractButton start = get(slave, "startButton");
		AbstractButton save = get(slave, "saveButton");
		click(slave, "startButton");
		waitFor("the measurement", () -> start.isEnabled() && save.isEnabled(), 20000);
	}
	Data.Item currentItem() throws Exception
	{
		return call(() -> get(slave, "currentItem"));
	}
}
