/*
 * Plots the samples of each active channel against time in one LineChart, with one line per
 * channel colour. ChartFrame runs refresh whenever the measurement, a channel's state or a colour
 * changes, and refresh rebuilds every line from the current measurement.
 */
import java.awt.geom.Point2D;

// The signal of every active channel against time
class SignalFrame extends ChartFrame
{
	public SignalFrame()
	{
		for (int i = 0; i < Global.channelColor.length; i++)
		{
			signalChart.getLines().add(new LineChart.Line());
		}
		setContentPane(signalChart);
		setSize(600, 400);
	}
	public void languageChanged()
	{
		setTitle(Global.getResourceText(3849));
	}
	protected void refresh()
	{
		for (int i = 0; i < Global.channelColor.length; i++)
		{
			LineChart.Line line = signalChart.getLines().get(i);
			line.setColor(Global.channelColor[i]);
			line.removeAllPoints();

			Data.Channel channel = getChannel(i);
			if ((channel != null) && (channel.entrySignal != null))
			{
				int n = channel.entrySignal.length;
				for (int j = 0; j < n; j++)
				{
					// Sample j lies at j * period / n: with a period of 2 s and 1000 samples, the
					// samples are 2 ms apart. The raw value is scaled by the channel's factor.
					line.addPoint(new Point2D.Float((j * currentItem.period) / n, channel.measureK * channel.entrySignal[j]));
				}
			}
		}
		signalChart.repaint();
	}

	private LineChart signalChart = new LineChart();
}
