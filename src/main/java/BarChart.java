import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.geom.Point2D;
import java.util.ArrayList;

/**
 * Bars of values at named places, such as octave bands. Bars of the same x stand side by side
 * in one place, so that several channels share the chart.
 */
class BarChart extends Chart
{
	static class Bar
	{
		public void setColor(Color color)
		{
			this.color = color;
		}
		public void setPoint(Point2D point)
		{
			this.point = point;
		}
		public void setTextX(String textX)
		{
			this.textX = textX;
		}

		Color color = Color.BLACK;
		Point2D point;
		String textX;
	}
	static class Bars extends ArrayList<Bar>
	{
		public int getCount()
		{
			return size();
		}
		public void removeAll()
		{
			clear();
		}
	}

	public BarChart()
	{
		numericX = false;
	}
	public Bars getBars()
	{
		return bars;
	}

	protected void findRange()
	{
		for (Bar bar : bars)
		{
			yMax = Math.max(yMax, bar.point.getY());
		}
	}
	protected void paintData(Graphics2D g)
	{
		ArrayList<Double> places = new ArrayList<Double>();
		ArrayList<Integer> counts = new ArrayList<Integer>();
		for (Bar bar : bars)
		{
			int place = places.indexOf(bar.point.getX());
			if (place < 0)
			{
				places.add(bar.point.getX());
				counts.add(0);
				place = places.size() - 1;
			}
			counts.set(place, counts.get(place) + 1);
		}

		int[] drawn = new int[places.size()];
		int labelEnd = 0;
		for (Bar bar : bars)
		{
			int place = places.indexOf(bar.point.getX());
			double placeWidth = (double) plotWidth / places.size();
			int width = Math.max((int) (placeWidth * 0.8D / counts.get(place)), 1);
			int left = LEFT + (int) (place * placeWidth + placeWidth * 0.1D) + drawn[place] * width;
			int top = toY(bar.point.getY());
			g.setColor(bar.color);
			g.fillRect(left, top, width, toY(0D) - top);
			// A label that would run into the one before it is left out.
			if ((bar.textX != null) && (drawn[place] == 0) && (left > labelEnd))
			{
				g.setColor(Color.BLACK);
				g.drawString(bar.textX, left, TOP + plotHeight + 14);
				labelEnd = left + g.getFontMetrics().stringWidth(bar.textX) + 4;
			}
			drawn[place]++;
		}
	}

	private Bars bars = new Bars();
}
