import java.awt.BorderLayout;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingConstants;

// A panel that shows one centred text, such as 'channel not used'
class NotUsedPanel extends JPanel
{
	public NotUsedPanel()
	{
		super(new BorderLayout());
		label.setHorizontalAlignment(SwingConstants.CENTER);
		add(label, BorderLayout.CENTER);
	}
	public void setText(String text)
	{
		label.setText(text);
	}

	private JLabel label = new JLabel();
}
