/*
 * Drives the Slave window's controls one at a time, without measuring, and checks how the window
 * and its fields respond. Each change is made on the event thread, and the window's private fields
 * are then read by reflection. The cases cover opening and closing from the menu, the period list
 * of each range, the delay field, the channel tabs, the spectrum kind shared by every tab, the
 * language switch and a channel's colour.
 */
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Color;
import java.awt.Window;
import java.awt.event.WindowEvent;

import javax.swing.JButton;
import javax.swing.JColorChooser;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;

// The Slave window's parameters, tabs, language and colours, as a user sets them
class ProgramTest extends ProgramFixture
{
	@Test
	void menuOpensTheSlaveWindowOnceAtATime() throws Exception
	{
		JMenuItem item = get(Global.mainFrame, "slaveMenuItem");
		assertTrue(call(() -> slave.isVisible()));
		assertEquals("Slave functions", slave.getTitle());
		assertEquals("Start", ((JButton) get(slave, "startButton")).getText());
		// While the window is open its menu item stays disabled, so only one Slave window exists
		// at a time.
		assertFalse(call(() -> item.isEnabled()));
		select(slave, "windowTypeComboBox", 2);

		call(() ->
		{
			slave.dispatchEvent(new WindowEvent(slave, WindowEvent.WINDOW_CLOSING));
			return null;
		});
		// Closing re-enables the menu item and clears Global.slaveFrame.
		assertTrue(call(() -> item.isEnabled()));
		assertNull(Global.slaveFrame);

		// A new Slave window restores the choices of the last one.
		click(Global.mainFrame, "slaveMenuItem");
		slave = Global.slaveFrame;
		waitFor("the Slave window", () -> !item.isEnabled(), 5000);
		assertEquals(2, ((JComboBox) get(slave, "windowTypeComboBox")).getSelectedIndex());
	}

	@Test
	void frequencyRangeSwitchesThePeriodList() throws Exception
	{
		JComboBox periods = get(slave, "periodComboBox");
		select(slave, "frequencyRangeComboBox", 1);
		assertEquals(10, periods.getItemCount());
		// The high range lists 0.2 to 2.0 s in steps of 0.2 s with a decimal comma, and the period
		// starts at the first entry.
		assertEquals("0,2", periods.getItemAt(0));
		assertEquals("2,0", periods.getItemAt(9));
		assertEquals(0.2F, (float) get(slave, "period"), 1E-6F);

		select(slave, "periodComboBox", 4);
		// Index 4 is the fifth entry: 5 × 0.2 = 1 s.
		assertEquals(1F, (float) get(slave, "period"), 1E-6F);

		select(slave, "frequencyRangeComboBox", 0);
		assertEquals("20,0", periods.getItemAt(9));
		// On the low range the list goes up to 20 s, and after the switch the period is 2 s rather
		// than the 1 s chosen before.
		assertEquals(2F, (float) get(slave, "period"), 1E-6F);
	}

	@Test
	void delayIsANumberAndFollowsRepeat() throws Exception
	{
		JTextField delay = get(slave, "delayTextField");
		setUp(false, true, false, false, false);
		assertFalse(delay.isEnabled());
		setUp(true, true, false, false, false);
		assertTrue(delay.isEnabled());

		// Text that is not a number and negative numbers both become 0, a valid value is kept, and
		// the field is rewritten in timeToStr's format.
		String[][] typed = {{"abc", "0"}, {"-1", "0"}, {"1.5", "1.5"}};
		for (String[] entry : typed)
		{
			call(() ->
			{
				delay.setText(entry[0]);
				delay.postActionEvent();
				return null;
			});
			assertEquals(Float.parseFloat(entry[1]), (float) get(slave, "delay"), 1E-6F);
			assertEquals(Global.timeToStr(Float.parseFloat(entry[1])), delay.getText());
		}
	}

	@Test
	void channelBoxSwitchesItsTab() throws Exception
	{
		// Index 1 is channel 1's tab: one panel says the channel is not used and the other holds
		// its charts, and only one of them is visible.
		JPanel notUsed = get(slave, "chartsPanel011", 1);
		JPanel charts = get(slave, "chartsPanel012", 1);
		setUp(false, true, true, false, false);
		assertTrue(call(() -> charts.isVisible() && !notUsed.isVisible()));
		assertTrue((boolean) call(() -> ((boolean[]) get(slave, "activeChannel"))[1]));

		setUp(false, true, false, false, false);
		assertTrue(call(() -> notUsed.isVisible() && !charts.isVisible()));
		assertEquals("Channel not used", find(notUsed, JLabel.class).getText());
	}

	@Test
	void spectrumKindIsTheSameOnEveryTab() throws Exception
	{
		// Choosing kind 2 on tab 3 sets it on every tab and shows each tab's 1/3-octave chart.
		select(slave, "spectrumKindComboBox", 2, 3);
		for (int i = 0; i < 4; i++)
		{
			JComboBox kind = get(slave, "spectrumKindComboBox", i);
			BarChart octave3 = get(slave, "octave3Chart", i);
			assertEquals(2, kind.getSelectedIndex());
			assertTrue(call(() -> octave3.isVisible()));
		}
		select(slave, "spectrumKindComboBox", 0, 1);
		assertTrue(call(() -> ((TriChart) get(slave, "spectrumChart", 3)).isVisible()));
	}

	@Test
	void languageRelabelsAndKeepsTheChoices() throws Exception
	{
		addObject(1, "Pump", "english");
		addObject(2, "Насос", "russian");
		select(slave, "windowTypeComboBox", 2);
		// The Russian labels replace the English ones, the window type stays at index 2, and the
		// object box lists only objects of the current language.
		click(Global.mainFrame, "russianMenuItem");

		JComboBox objects = get(slave, "objectComboBox");
		JComboBox window = get(slave, "windowTypeComboBox");
		assertEquals("Пуск", ((JButton) get(slave, "startButton")).getText());
		assertEquals("Хэмминга", window.getSelectedItem());
		assertEquals(1, objects.getItemCount());
		assertEquals("Насос", objects.getItemAt(0));

		click(Global.mainFrame, "englishMenuItem");
		assertEquals("Start", ((JButton) get(slave, "startButton")).getText());
		assertEquals(2, window.getSelectedIndex());
		assertEquals("Pump", objects.getItemAt(0));
	}

	@Test
	void newChannelColourRedrawsItsCharts() throws Exception
	{
		JMenuItem item = get(Global.mainFrame, "colorMenuItem", 1);
		// The click is queued with invokeLater rather than call, so the test thread can look for
		// the colour dialog while the click is still being handled.
		SwingUtilities.invokeLater(() -> item.doClick());
		JDialog[] dialog = new JDialog[1];
		waitFor("the colour chooser", () ->
		{
			for (Window window : Window.getWindows())
			{
				if ((window instanceof JDialog) && window.isVisible())
				{
					dialog[0] = (JDialog) window;
				}
			}
			return dialog[0] != null;
		}, 5000);
		call(() ->
		{
			find(dialog[0].getContentPane(), JColorChooser.class).setColor(Color.ORANGE);
			((JButton) dialog[0].getRootPane().getDefaultButton()).doClick();
			return null;
		});

		LineChart.Line line = ((LineChart) get(slave, "signalChart", 1)).getLines().get(0);
		// Colours are compared by reference, and the wait covers a change that arrives after the
		// dialog closes.
		waitFor("the new colour", () -> line.color == Color.ORANGE, 5000);
		assertEquals(Color.ORANGE, Global.channelColor[1]);
		assertEquals(Color.ORANGE, ((TriChart) get(slave, "spectrumChart", 1)).getLines().get(0).color);
	}

	private static void addObject(int id, String name, String language)
	{
		Data.Obj obj = new Data.Obj();
		obj.id = id;
		obj.name = name;
		obj.language = language;
		Global.data.objList.add(obj);
	}
}
