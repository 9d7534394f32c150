/*
 * Runs whole measurements through the Slave window against the emulated instrument and checks what
 * reaches the charts, the instrument and the data list. Each test sets the repeat and channel
 * boxes with setUp, starts a measurement, waits with measureOnce or its own waitFor, then reads
 * the window's fields by reflection while statuses records the status texts in order. On the high
 * range, which measureOnce selects, the instrument feeds channels 0 to 3 with sines of 100, 200,
 * 400 and 800 Hz, so each chart's peak is known.
 */
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.event.WindowEvent;
import java.awt.geom.Point2D;
import java.util.List;

import javax.swing.AbstractButton;
import javax.swing.JComboBox;
import javax.swing.JMenuItem;
import javax.swing.JTable;
import javax.swing.JTextArea;

import org.junit.jupiter.api.Test;

// Measuring through the Slave window's buttons, on the instrument's stand-in
class MeasureTest extends ProgramFixture
{
	@Test
	void measureOnceShowsEachActiveChannelAndEnablesSave() throws Exception
	{
		setUp(false, true, false, true, false);
		measureOnce();

		// A single measurement opens the instrument, measures, clears the status and closes the
		// instrument again.
		assertEquals(List.of("Connecting", "Measuring", ""), statuses);
		assertFalse(USBHandler.getInstance().isOpened());
		assertEquals(100F, peak((TriChart) get(slave, "spectrumChart", 0)).x, 1E-3F);
		assertEquals(400F, peak((TriChart) get(slave, "spectrumChart", 2)).x, 1E-3F);
		assertEquals(512, ((LineChart) get(slave, "signalChart", 2)).getLines().get(0).points.size());
		// Channel 1 is off, so its chart gets no points.
		assertTrue(((TriChart) get(slave, "spectrumChart", 1)).getLines().get(0).points.isEmpty());
		assertTrue(((BarChart) get(slave, "octave1Chart", 0)).getBars().getCount() > 0);
		assertTrue(((BarChart) get(slave, "octave3Chart", 2)).getBars().getCount() > 0);
	}

	@Test
	void parametersReachTheInstrumentAndTheCalculation() throws Exception
	{
		setUp(false, true, false, false, false);
		select(slave, "windowTypeComboBox", 1);
		select(slave, "spectrumTypeComboBox", 1);
		select(slave, "measureParamComboBox", 0);
		select(slave, "signalLevelChannelComboBox", 2, 0);
		measureOnce();

		Data.Item item = currentItem();
		// measureOnce picks the high range, index 1, and the other values are the selections made
		// above.
		assertEquals(1, item.range);
		assertEquals(1, item.windowType);
		assertEquals(1, item.spectrumType);
		assertEquals(0, item.measureParam);
		// Input range index 2 has a full scale of 10 m/s², which the instrument reports as 10 per
		// 32767 counts.
		assertEquals(10F / 32767F, item.channels[0].measureK, 1E-9F);
		// Spectrum type 1 is RMS, so the 5 m/s² sine reads 5/√2 ≈ 3.54.
		assertEquals(5F / Math.sqrt(2D), peak((TriChart) get(slave, "spectrumChart", 0)).y, 0.01F);

		// The narrowest input range clips the 5 m/s² sine at its full scale of 1 m/s².
		select(slave, "signalLevelChannelComboBox", 0, 0);
		measureOnce();
		assertEquals(1F, peak((LineChart) get(slave, "signalChart", 0)).y, 1E-3F);
	}

	@Test
	void repeatMeasuresWithDelayUntilStop() throws Exception
	{
		setUp(true, true, false, false, false);
		call(() ->
		{
			((javax.swing.JTextField) get(slave, "delayTextField")).setText("1");
			((javax.swing.JTextField) get(slave, "delayTextField")).postActionEvent();
			return null;
		});
		select(slave, "frequencyRangeComboBox", 1);
		click(slave, "startButton");
		// Delay appears after the first measurement, and a later Measuring shows that the delay
		// ended and the loop measured again.
		waitFor("a second measurement", () -> statuses.lastIndexOf("Measuring") > statuses.indexOf("Delay")
				&& statuses.indexOf("Delay") > 0, 20000);
		click(slave, "stopButton");

		AbstractButton start = get(slave, "startButton");
		assertTrue(start.isEnabled());
		assertFalse(((AbstractButton) get(slave, "stopButton")).isEnabled());
		int count = statuses.size();
		// The pause is longer than the 1 s delay, so a status count that does not change means the
		// loop has really ended.
		Thread.sleep(1500);
		assertEquals(count, statuses.size());
		assertFalse(USBHandler.getInstance().isOpened());
	}

	@Test
	void saveAddsTheMeasurementWithItsObject() throws Exception
	{
		Data.Obj pump = new Data.Obj();
		pump.id = 5;
		pump.name = "Pump";
		pump.language = "english";
		Global.data.objList.add(pump);
		setUp(false, true, false, false, false);
		JComboBox objects = get(slave, "objectComboBox");
		call(() ->
		{
			objects.setSelectedItem("Bridge");
			((JTextArea) get(slave, "commentsTextArea")).setText("north pier");
			return null;
		});
		measureOnce();
		click(slave, "saveButton");

		Data.Item item = Global.data.dataList.get(0);
		assertEquals("north pier", item.comments);
		// The list held only Pump with id 5, so Bridge, typed in as a new name, is expected to get
		// id 6 and to be stored under english.
		assertEquals(6, item.objEng);
		assertEquals(6, Global.data.objList.find("Bridge", "english"));
		assertFalse(((AbstractButton) get(slave, "saveButton")).isEnabled());
		JTable table = get(Global.mainFrame, "dataTable");
		// Saving adds a row to the main window's table, with the item's number in column 0 and its
		// object's name in column 2.
		assertEquals(1, table.getRowCount());
		assertEquals(item.number, table.getValueAt(0, 0));
		assertEquals("Bridge", table.getValueAt(0, 2));
	}

	@Test
	void errorsAreShownAndStartWorksAgain() throws Exception
	{
		setUp(false, true, false, false, false);
		AbstractButton start = get(slave, "startButton");
		String[][] cases = {{"none", "No connection"}, {"other", "Device is not supported"}};
		for (String[] entry : cases)
		{
			// With the property at none the instrument leaves the bus; at other it reports a
			// second model in its product specification, which the program rejects.
			System.setProperty("instrument", entry[0]);
			click(slave, "startButton");
			waitFor(entry[1], () -> statuses.contains(entry[1]) && start.isEnabled(), 10000);
			assertFalse(USBHandler.getInstance().isOpened());
		}

		System.clearProperty("instrument");
		measureOnce();
		assertTrue(statuses.contains("Measuring"));
	}

	@Test
	void spectrumAndSignalWindowsFollowTheSlaveWindow() throws Exception
	{
		setUp(false, true, true, false, false);
		measureOnce();
		click(slave, "spectrumChartButton", 0);
		click(slave, "signalChartButton", 0);
		SpectrumFrame spectrum = Global.spectrumFrame;
		SignalFrame signal = Global.signalFrame;
		List<LineChart.Line> spectrumLines = ((TriChart) get(spectrum, "spectrumChart")).getLines();
		List<LineChart.Line> signalLines = ((LineChart) get(signal, "signalChart")).getLines();
		assertTrue(spectrum.isVisible() && signal.isVisible());
		assertEquals("Spectrum", spectrum.getTitle());
		assertEquals(512, signalLines.get(1).points.size());
		assertFalse(spectrumLines.get(0).points.isEmpty() || spectrumLines.get(1).points.isEmpty());

		setUp(false, true, false, false, false);
		assertTrue(spectrumLines.get(1).points.isEmpty() && signalLines.get(1).points.isEmpty());
		assertFalse(signalLines.get(0).points.isEmpty());

		select(spectrum, "spectrumKindComboBox", 1);
		assertTrue(call(() -> ((BarChart) get(spectrum, "octave1Chart")).isVisible()));
		// Kind 1 shows the 1/1-octave chart, which the high-range measurement fills with 8 bands.
		assertEquals(8, ((BarChart) get(spectrum, "octave1Chart")).getBars().getCount());

		Data.Item first = currentItem();
		// The user comes back to the Slave window, which takes the windows over again.
		call(() ->
		{
			slave.dispatchEvent(new WindowEvent(slave, WindowEvent.WINDOW_ACTIVATED));
			return null;
		});
		measureOnce();
		// Once the Slave window is active again, the new measurement replaces the item that both
		// frames show.
		assertNotSame(first, spectrum.currentItem);
		assertEquals(currentItem(), spectrum.currentItem);
		assertEquals(currentItem(), signal.currentItem);
	}

	@Test
	void closingWhileRepeatingStopsAndClosesTheInstrument() throws Exception
	{
		setUp(true, true, false, false, false);
		select(slave, "frequencyRangeComboBox", 1);
		click(slave, "startButton");
		waitFor("measuring", () -> statuses.contains("Measuring"), 10000);
		call(() ->
		{
			slave.dispatchEvent(new WindowEvent(slave, WindowEvent.WINDOW_CLOSING));
			return null;
		});

		// By the time the close event has been handled, the repeat loop is stopped and the
		// instrument is closed.
		assertFalse(((AbstractButton) get(slave, "stopButton")).isEnabled());
		assertFalse(USBHandler.getInstance().isOpened());
		JMenuItem item = get(Global.mainFrame, "slaveMenuItem");
		waitFor("the menu item", () -> item.isEnabled() && (Global.slaveFrame == null), 5000);
		// Waiting past the repeat's pause shows that no further measurement reopens the instrument
		// and that the control thread has ended.
		Thread.sleep(1500);
		assertFalse(USBHandler.getInstance().isOpened());
		assertFalse(((Thread) get(slave, "controlThread")).isAlive());
	}

	// The point of a chart's first line that lies farthest from zero
	private static Point2D.Float peak(LineChart chart)
	{
		// The search starts at (0, 0), so a chart without points gives the origin; ties keep the
		// earlier point, and each point is cast to Point2D.Float.
		Point2D.Float peak = new Point2D.Float();
		for (Point2D point : chart.getLines().get(0).points)
		{
			if (Math.abs(point.getY()) > Math.abs(peak.y))
			{
				peak = (Point2D.Float) point;
			}
		}
		return peak;
	}
}
