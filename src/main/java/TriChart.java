import java.awt.Graphics2D;
import java.awt.geom.Point2D;

// A spectrum chart: each point of its lines is drawn as a spectral line up from zero
class TriChart extends LineChart
{
	protected void paintLine(Graphics2D g, Line line)
	{
		for (Point2D point : line.points)
		{
			g.drawLine(toX(point.getX()), toY(0D), toX(point.getX()), toY(point.getY()));
		}
	}
}
