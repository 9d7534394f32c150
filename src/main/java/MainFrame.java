/*
 * Builds the main window: a table of the saved measurements and menus that open the Slave window,
 * switch between English and Russian, and pick each channel's colour. A language or colour change
 * is pushed from here to each window that Global holds, through its languageChanged or
 * colorChanged. The table reads Global.data on every request, so dataAppended only has to tell it
 * to refresh. Closing this window ends the program.
 */
import java.awt.Color;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.text.DateFormat;

import javax.swing.JColorChooser;
import javax.swing.JFrame;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.table.AbstractTableModel;

// The main window: the saved measurements, and the menus of the functions, language and colours
class MainFrame extends JFrame
{
	public MainFrame()
	{
		super();

		setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
		setJMenuBar(menuBar);
		menuBar.add(functionsMenu);
		functionsMenu.add(slaveMenuItem);
		menuBar.add(languageMenu);
		languageMenu.add(englishMenuItem);
		languageMenu.add(russianMenuItem);
		menuBar.add(colorsMenu);
		// One colour item per channel, all sharing one listener, which tells them apart by their
		// index in this array.
		for (int i = 0; i < colorMenuItem.length; i++)
		{
			colorMenuItem[i] = new JMenuItem();
			colorMenuItem[i].addActionListener(colorMenuItemActionListener);
			colorsMenu.add(colorMenuItem[i]);
		}
		slaveMenuItem.addActionListener(new ActionListener()
		{
			public void actionPerformed(ActionEvent e)
			{
				slaveMenuItem_actionPerformed(e);
			}
		});
		englishMenuItem.addActionListener(languageMenuItemActionListener);
		russianMenuItem.addActionListener(languageMenuItemActionListener);

		dataTable.setModel(dataTableModel);
		setContentPane(new JScrollPane(dataTable));

		// Runs once the menus and the table model exist, because it sets their texts and the
		// table's column names.
		languageChanged();
		setSize(640, 400);
		setLocationRelativeTo(null);
	}
	// The Slave window is opened only while none is open.
	public void setMenuItemsState()
	{
		slaveMenuItem.setEnabled((Global.slaveFrame == null) || !Global.slaveFrame.isVisible());
	}
	public void dataAppended()
	{
		dataTableModel.fireTableDataChanged();
	}

	private void slaveMenuItem_actionPerformed(ActionEvent e)
	{
		// Each choice makes a new window and replaces whatever Global held before.
		Global.slaveFrame = new SlaveFrame();
		Global.slaveFrame.setVisible(true);
	}
	private void languageMenuItem_actionPerformed(ActionEvent e)
	{
		// Any source other than the Russian item means English, which is why both items can share
		// one listener.
		Global.languageResource.setLanguage((e.getSource() == russianMenuItem) ? "russian" : "english");

		// The texts are swapped before any window rereads them, and only windows that Global holds
		// are told.
		languageChanged();
		if (Global.slaveFrame != null)
		{
			Global.slaveFrame.languageChanged();
		}
		if (Global.spectrumFrame != null)
		{
			Global.spectrumFrame.languageChanged();
		}
		if (Global.signalFrame != null)
		{
			Global.signalFrame.languageChanged();
		}
	}
	private void colorMenuItem_actionPerformed(ActionEvent e)
	{
		for (int i = 0; i < colorMenuItem.length; i++)
		{
			if (e.getSource() == colorMenuItem[i])
			{
				// The chooser starts at the channel's current colour and takes the item's text as
				// its title.
				Color color = JColorChooser.showDialog(this, colorMenuItem[i].getText(), Global.channelColor[i]);
				// Cancelling gives null and returns before any window is told, since no colour
				// changed.
				if (color == null)
				{
					return;
				}
				Global.channelColor[i] = color;
			}
		}

		// Each chart window's refresh reads Global.channelColor again, so the windows only need to
		// be told.
		if (Global.slaveFrame != null)
		{
			Global.slaveFrame.colorChanged();
		}
		if (Global.spectrumFrame != null)
		{
			Global.spectrumFrame.colorChanged();
		}
		if (Global.signalFrame != null)
		{
			Global.signalFrame.colorChanged();
		}
	}
	private void languageChanged()
	{
		setTitle(Global.getResourceText(1000));
		functionsMenu.setText(Global.getResourceText(1001));
		slaveMenuItem.setText(Global.getResourceText(3800));
		languageMenu.setText(Global.getResourceText(1003));
		colorsMenu.setText(Global.getResourceText(1007));
		for (int i = 0; i < colorMenuItem.length; i++)
		{
			// Channels are numbered from 1, so index 0 shows as the text followed by 1.
			colorMenuItem[i].setText(Global.getResourceText(1008) + (i + 1));
		}
		// Makes the table ask again for its column names, now in the new language.
		dataTableModel.fireTableStructureChanged();
	}

	private JMenuBar menuBar = new JMenuBar();
	private JMenu functionsMenu = new JMenu();
	private JMenuItem slaveMenuItem = new JMenuItem();
	private JMenu languageMenu = new JMenu();
	private JMenuItem englishMenuItem = new JMenuItem("English");
	private JMenuItem russianMenuItem = new JMenuItem("Русский");
	private ActionListener languageMenuItemActionListener = new ActionListener()
	{
		public void actionPerformed(ActionEvent e)
		{
			languageMenuItem_actionPerformed(e);
		}
	};
	private JMenu colorsMenu = new JMenu();
	private JMenuItem[] colorMenuItem = new JMenuItem[4];
	private ActionListener colorMenuItemActionListener = new ActionListener()
	{
		public void actionPerformed(ActionEvent e)
		{
			colorMenuItem_actionPerformed(e);
		}
	};
	private JTable dataTable = new JTable();
	// A row a saved measurement: its number, date and time, and object
	private AbstractTableModel dataTableModel = new AbstractTableModel()
	{
		public int getRowCount()
		{
			// Read live from Global.data, so the rows follow dataList without a copy being kept
			// here.
			return Global.data.dataList.size();
		}
		public int getColumnCount()
		{
			return 3;
		}
		public String getColumnName(int column)
		{
			// Maps the column index to its text id.
			return Global.getResourceText(new int[] {1009, 1010, 3812}[column]);
		}
		public Object getValueAt(int row, int column)
		{
			Data.Item item = Global.data.dataList.get(row);
			if (column == 0)
			{
				return item.number;
			}
			if (column == 1)
			{
				// Formatted in the default locale's date and time style on every request.
				return DateFormat.getDateTimeInstance().format(item.date.getTime());
			}
			// The English object's id is used when it is set. With -1 in both fields, or an id
			// missing from objList, the cell is empty.
			int id = (item.objEng >= 0) ? item.objEng : item.objRus;
			for (Data.Obj obj : Global.data.objList)
			{
				if (obj.id == id)
				{
					return obj.name;
				}
			}
			return "";
		}
	};
}
