import java.awt.Color;

import javax.swing.SwingUtilities;

// Starts the program: the objects the windows share, then the main window
class Main
{
	public static void main(String[] args)
	{
		SwingUtilities.invokeLater(new Runnable()
		{
			public void run()
			{
				Global.data = new Data();
				Global.languageResource = new LanguageResource();
				Global.channelColor = new Color[] {Color.BLUE, Color.RED, new Color(0, 128, 0), Color.MAGENTA};
				Global.mainFrame = new MainFrame();
				Global.mainFrame.setVisible(true);
			}
		});
	}
}
