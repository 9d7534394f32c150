/*
 * Draws each line as straight segments between its points in order, over axes that Chart scales
 * from findRange. Callers fill the lines that getLines returns and then repaint. Subclasses may
 * override paintLine to draw the points another way.
 */
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.geom.Point2D;
import java.util.ArrayList;

// Lines of points, each in its own colour
class LineChart extends Chart
{
	static class Line
	{
		public void setColor(Color color)
		{
			this.color = color;
		}
		public void addPoint(Point2D point)
		{
			points.add(point);
		}
		public void removeAllPoints()
		{
			points.clear();
		}

		Color color = Color.BLACK;
		ArrayList<Point2D> points = new ArrayList<Point2D>();
	}

	public ArrayList<Line> getLines()
	{
		return lines;
	}

	protected void findRange()
	{
		boolean first = true;
		for (Line line : lines)
		{
			for (Point2D point : line.points)
			{
				// x starts from the first point rather than from zero, so a time axis fills the
				// width; y keeps the zero that Chart sets before this call.
				xMin = first ? point.getX() : Math.min(xMin, point.getX());
				xMax = first ? point.getX() : Math.max(xMax, point.getX());
				yMin = Math.min(yMin, point.getY());
				yMax = Math.max(yMax, point.getY());
				first = false;
			}
		}
	}
	protected void paintData(Graphics2D g)
	{
		for (Line line : lines)
		{
			g.setColor(line.color);
			paintLine(g, line);
		}
	}
	protected void paintLine(Graphics2D g, Line line)
	{
		// A line with fewer than two points draws nothing.
		for (int j = 1; j < line.points.size(); j++)
		{
			Point2D from = line.points.get(j - 1);
			Point2D to = line.points.get(j);
			g.drawLine(toX(from.getX()), toY(from.getY()), toX(to.getX()), toY(to.getY()));
		}
	}

	private ArrayList<Line> lines = new ArrayList<Line>();
}
