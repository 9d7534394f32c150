import java.awt.Color;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.text.NumberFormat;

import javax.swing.JComponent;

/**
 * Scaled axes for LineChart, TriChart and BarChart: each finds the range of its values, this
 * draws the grid with its labels, and the chart draws its values through toX and toY.
 */
abstract class Chart extends JComponent
{
	protected abstract void findRange();
	protected abstract void paintData(Graphics2D g);

	protected void paintComponent(Graphics g)
	{
		Graphics2D g2 = (Graphics2D) g;
		g2.setColor(Color.WHITE);
		g2.fillRect(0, 0, getWidth(), getHeight());

		// The value range always holds zero, so a signal is seen about its axis and a spectrum from it.
		xMin = xMax = yMin = yMax = 0D;
		findRange();
		if (xMax <= xMin)
		{
			xMax = xMin + 1D;
		}
		if (yMax <= yMin)
		{
			yMax = yMin + 1D;
		}
		plotWidth = Math.max(getWidth() - LEFT - RIGHT, 1);
		plotHeight = Math.max(getHeight() - TOP - BOTTOM, 1);

		double step = tickStep(yMax - yMin, 10);
		for (double y = Math.ceil(yMin / step) * step; y <= yMax + step / 1000D; y += step)
		{
			g2.setColor(Color.LIGHT_GRAY);
			g2.drawLine(LEFT, toY(y), LEFT + plotWidth, toY(y));
			g2.setColor(Color.BLACK);
			g2.drawString(tickText(y, step), 2, toY(y) + 4);
		}
		if (numericX)
		{
			step = tickStep(xMax - xMin, 5);
			for (double x = Math.ceil(xMin / step) * step; x <= xMax + step / 1000D; x += step)
			{
				g2.setColor(Color.LIGHT_GRAY);
				g2.drawLine(toX(x), TOP, toX(x), TOP + plotHeight);
				g2.setColor(Color.BLACK);
				String text = tickText(x, step);
				g2.drawString(text, toX(x) - g2.getFontMetrics().stringWidth(text) / 2, TOP + plotHeight + 14);
			}
		}
		g2.setColor(Color.BLACK);
		g2.drawRect(LEFT, TOP, plotWidth, plotHeight);
		paintData(g2);
	}
	// 1, 2 or 5 times a power of ten, so that the span gets at most that many ticks
	private static double tickStep(double span, int ticks)
	{
		double step = Math.pow(10D, Math.floor(Math.log10(span / ticks)));
		for (double factor : new double[] {1D, 2D, 5D})
		{
			if (span / (step * factor) <= ticks)
			{
				return step * factor;
			}
		}
		return step * 10D;
	}
	private static String tickText(double value, double step)
	{
		NumberFormat nf = NumberFormat.getInstance();
		nf.setGroupingUsed(false);
		nf.setMaximumFractionDigits(Math.max(0, (int) -Math.floor(Math.log10(step))));
		return nf.format(value);
	}
	protected int toX(double x)
	{
		return LEFT + (int) Math.round((x - xMin) / (xMax - xMin) * plotWidth);
	}
	protected int toY(double y)
	{
		return TOP + plotHeight - (int) Math.round((y - yMin) / (yMax - yMin) * plotHeight);
	}

	protected static final int LEFT = 48;
	protected static final int RIGHT = 20;
	protected static final int TOP = 8;
	protected static final int BOTTOM = 20;
	protected boolean numericX = true;
	protected double xMin, xMax, yMin, yMax;
	protected int plotWidth, plotHeight;
}
