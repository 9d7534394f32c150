/*
 * Holds three charts in a card layout: a line spectrum, and bar charts of octave and third-octave
 * bands. A combo picks which card is shown. refresh clears all three and refills them from each
 * active channel's data in that channel's colour, so the bars of several channels share each
 * band's place. languageChanged refills the combo's items and keeps its selection.
 */
import java.awt.BorderLayout;
import java.awt.CardLayout;
import java.awt.Color;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.geom.Point2D;

import javax.swing.JComboBox;
import javax.swing.JPanel;

// The spectrum, 1/1 or 1/3 octave bands of every active channel, as its own combo chooses
class SpectrumFrame extends ChartFrame
{
	public SpectrumFrame()
	{
		for (int i = 0; i < Global.channelColor.length; i++)
		{
			// One line per channel, so that refresh reaches a channel's line by the channel's
			// index.
			spectrumChart.getLines().add(new TriChart.Line());
		}
		// Card names "0".."2" are the spectrum kind combo's indexes.
		chartsPanel.setLayout(new CardLayout());
		chartsPanel.add(spectrumChart, "0");
		chartsPanel.add(octave1Chart, "1");
		chartsPanel.add(octave3Chart, "2");
		mainPanel.setLayout(new BorderLayout());
		mainPanel.add(spectrumKindComboBox, BorderLayout.NORTH);
		mainPanel.add(chartsPanel, BorderLayout.CENTER);
		setContentPane(mainPanel);

		// The combo is filled before the listener is added, so this first fill fires no handler;
		// CardLayout shows the first card, the spectrum, at the start.
		languageChanged();
		spectrumKindComboBox.addActionListener(new ActionListener()
		{
			public void actionPerformed(ActionEvent e)
			{
				spectrumKindComboBox_actionPerformed(e);
			}
		});
		setSize(600, 400);
	}
	public void setSpectrumKindIndex(int index)
	{
		spectrumKindComboBox.setSelectedIndex(index);
	}
	public void languageChanged()
	{
		setTitle(Global.getResourceText(3848));

		// removeAllItems drops the selection, so the selection is saved and restored afterwards;
		// -1 before the first fill becomes 0.
		int sel = spectrumKindComboBox.getSelectedIndex();
		spectrumKindComboBox.removeAllItems();
		spectrumKindComboBox.addItem(Global.getResourceText(1228));
		spectrumKindComboBox.addItem(Global.getResourceText(1229));
		spectrumKindComboBox.addItem(Global.getResourceText(1230));
		spectrumKindComboBox.setSelectedIndex(Math.max(sel, 0));
	}
	private void spectrumKindComboBox_actionPerformed(ActionEvent e)
	{
		int index = spectrumKindComboBox.getSelectedIndex();
		// removeAllItems fires this with no selection, index -1, which is ignored.
		if (index >= 0)
		{
			((CardLayout) chartsPanel.getLayout()).show(chartsPanel, Integer.toString(index));
		}
	}
	protected void refresh()
	{
		// Bars are rebuilt from nothing, while the spectrum lines are reused and only emptied.
		octave1Chart.getBars().removeAll();
		octave3Chart.getBars().removeAll();
		for (int i = 0; i < Global.channelColor.length; i++)
		{
			TriChart.Line line = spectrumChart.getLines().get(i);
			line.setColor(Global.channelColor[i]);
			line.removeAllPoints();

			Data.Channel channel = getChannel(i);
			// An inactive or unmeasured channel keeps an empty line and adds no bars.
			if ((channel != null) && (channel.spectrum != null))
			{
				for (int j = 0; j < channel.spectrum.length; j++)
				{
					line.addPoint(new Point2D.Float(channel.spectrum[j].frequency, channel.spectrum[j].amplitude));
				}
				// Channels are added in index order, so within a band's place the bars stand in
				// channel order.
				addBars(octave1Chart, channel.octave1, Global.channelColor[i]);
				addBars(octave3Chart, channel.octave3, Global.channelColor[i]);
			}
		}
		spectrumChart.repaint();
		octave1Chart.repaint();
		octave3Chart.repaint();
	}
	// Each band's bars stand together; every other band is labelled with its frequency.
	private static void addBars(BarChart chart, Spectrum[] bands, Color color)
	{
		for (int j = 0; j < bands.length; j++)
		{
			BarChart.Bar bar = new BarChart.Bar();
			bar.setColor(color);
			bar.setPoint(new Point2D.Float(bands[j].frequency, bands[j].amplitude));
			// For bands at 62.5, 125 and 250 Hz, only 62.5 and 250 get labels; BarChart can still
			// skip a label that would overlap the previous one.
			if (j % 2 == 0)
			{
				bar.setTextX(Global.frequencyToStr(bands[j].frequency, 1));
			}
			chart.getBars().add(bar);
		}
	}

	private JPanel mainPanel = new JPanel();
	private JComboBox spectrumKindComboBox = new JComboBox();
	private JPanel chartsPanel = new JPanel();
	private TriChart spectrumChart = new TriChart();
	private BarChart octave1Chart = new BarChart();
	private BarChart octave3Chart = new BarChart();
}
