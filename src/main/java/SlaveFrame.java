/*
 * Runs a data acquisition device over USB from a Swing window that holds the measurement settings,
 * one tab of spectrum and signal charts for each of four channels, and Start, Stop and Save
 * buttons. Settings live in static fields, so they carry over to the next instance of the window.
 * A background worker runs a state machine keyed on slaveControlVerb. Start sets that verb to
 * connect, and the worker then connects, checks the device, configures it, measures, reads samples
 * into a Data.Item and loops if repeat is on. The worker reports progress by posting
 * SlaveControlEvents, which slaveControl_execute handles on the event thread to update the status
 * line and redraw the charts. Stop raises abortControlOperation and waits until the worker clears
 * it, and Save appends the current item to Global.data.
 */
import ch.ntb.usb.USBException;

import java.awt.BorderLayout;
import java.awt.CardLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.HeadlessException;
import java.awt.Insets;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.ComponentListener;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.awt.geom.Point2D;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.GregorianCalendar;
import java.util.Locale;

import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTabbedPane;
import javax.swing.JTable;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.SwingConstants;

// Окно Slave-функций
class SlaveFrame extends JFrame
{
	/**
	 * The order matters. The per-channel components are created first because the field
	 * initializers only allocate arrays of nulls. The component tree is built next, then
	 * languageChanged fills the combo boxes, and only after that can frame_windowOpened select the
	 * saved indexes in them. The worker thread starts last, in the idle state.
	 */
	public SlaveFrame() throws HeadlessException
	{
		super();
		int i;

		// Each array has channelsCount slots, and every create* helper below indexes into them, so
		// these loops must finish before createMainPanel runs.
		for (i=0; i<channelsCount; i++)
		{
			signalLevelChannelLabel[i] = new JLabel();
		}
		for (i=0; i<channelsCount; i++)
		{
			signalLevelChannelComboBox[i] = new JComboBox();
		}
		for (i=0; i<channelsCount; i++)
		{
			activeChannelCheckBox[i] = new JCheckBox();
		}
		for (i=0; i<channelsCount; i++)
		{
			chartsPanel01[i] = new JPanel();
			chartsPanel011[i] = new NotUsedPanel();
			chartsPanel012[i] = new JPanel();
			chartsSplitPane[i] = new JSplitPane();
			spectrumChartPanel0[i] = new JPanel();
			spectrumChartPanel01[i] = new JPanel();
			spectrumKindComboBox[i] = new JComboBox();
			spectrumChartButton[i] = new JButton();
			spectrumChartPanel02[i] = new JPanel();
			spectrumChart[i] = new TriChart();
			octave1Chart[i] = new BarChart();
			octave3Chart[i] = new BarChart();
			signalChartPanel0[i] = new JPanel();
			signalChartPanel01[i] = new JPanel();
			signalLabel[i] = new JLabel();
			signalChartButton[i] = new JButton();
			signalChart[i] = new LineChart();
		}
		// Stays null until the worker's readResult publishes the first measurement. The Save
		// button is only enabled after that has happened.
		currentItem = null;

		// Takes its icon from Global.mainFrame, so the main frame must already exist when this
		// window is constructed.
		setIconImage(Global.mainFrame.getIconImage());

		setContentPane(mainPanel);

		createMainPanel();
		createSlaveControl();

		// On this first call the combo boxes are still empty, so each saved selection reads as -1
		// and is restored as -1. That is a valid setSelectedIndex argument, and it leaves the
		// boxes with nothing selected.
		languageChanged();

		// Size and position come from static fields. By default the window is 680x580 and centred
		// on the screen size measured when the class was loaded.
		this.setSize(frameWidth, frameHeight);
		this.setLocation(frameLeft, frameTop);

		// Events

		this.addWindowListener(new WindowAdapter()
		{
			public void windowOpened(WindowEvent e)
			{
				frame_windowOpened(e);
			}
			public void windowActivated(WindowEvent e)
			{
				frame_windowActivated(e);
			}
			public void windowClosing(WindowEvent e)
			{
				frame_windowClosing(e);
			}
		});
		// Closing the window hides it, and this handler then refreshes the main menu and clears
		// Global.slaveFrame.
		this.addComponentListener(new ComponentAdapter()
		{
			public void componentHidden(ComponentEvent e)
			{
				frame_componentHidden(e);
			}
		});

		// Control part

		stopButton.setEnabled(false);
		// No acquisition is running yet, and no result exists to save, so only Start is enabled.
		saveButton.setEnabled(false);

		// Shows the static values as text so that a reopened window displays the delay and repeat
		// settings from its last use. The delay field is enabled only while repeat is on, because
		// delay is only read between repeated measurements.
		delayTextField.setText(Global.timeToStr(delay));
		delayTextField.setEnabled(repeat);
		repeatCheckBox.setSelected(repeat);
		periodTextField.setText(Global.timeToStr(period));

		// Control

		slaveControlVerb = SCV_IDLE;
		// The worker starts in SCV_IDLE and sleeps in 100 ms steps until
		// startButton_actionPerformed sets SCV_CONNECT.
		controlThread = new UsbControlWorker();
		controlThread.start();
	}
	/**
	 * Runs once the window is on screen. Proportional divider locations have no effect on a split
	 * pane that is not yet shown, so they are applied here rather than in the constructor.
	 */
	private void frame_windowOpened(WindowEvent e)
	{
		int i;

		mainSplitPane.setDividerLocation(mainSplitPaneDividerLocation);
		controlCommentsSplitPane.setDividerLocation(controlCommentsSplitPaneDividerLocation);

		// Each listener is detached while its saved index is selected and reattached afterwards,
		// so restoring the value does not run the handler and write back into the static settings.
		objectComboBox.removeActionListener(objectComboBoxActionListener);
		objectComboBox.setSelectedItem(obj);
		objectComboBox.addActionListener(objectComboBoxActionListener);
		measureParamComboBox.removeActionListener(measureParamComboBoxActionListener);
		measureParamComboBox.setSelectedIndex(measureParamIndex);
		measureParamComboBox.addActionListener(measureParamComboBoxActionListener);
		spectrumTypeComboBox.removeActionListener(spectrumTypeComboBoxActionListener);
		spectrumTypeComboBox.setSelectedIndex(spectrumTypeIndex);
		spectrumTypeComboBox.addActionListener(spectrumTypeComboBoxActionListener);
		windowTypeComboBox.removeActionListener(windowTypeComboBoxActionListener);
		windowTypeComboBox.setSelectedIndex(windowTypeIndex);
		windowTypeComboBox.addActionListener(windowTypeComboBoxActionListener);
		frequencyRangeComboBox.removeActionListener(frequencyRangeComboBoxActionListener);
		frequencyRangeComboBox.setSelectedIndex(frequencyRangeIndex);
		frequencyRangeComboBox.addActionListener(frequencyRangeComboBoxActionListener);
		// The period list is filled for the restored range by hand, because the range listener was
		// detached above. addItem on the emptied combo box selects its first entry, and that
		// selection reaches periodComboBox_periodChanged, so period becomes 2.0 or 0.2.
		fillPeriodComboBox(frequencyRangeIndex == 0);
		for (i=0; i<channelsCount; i++)
		{
			JComboBox combo = signalLevelChannelComboBox[i];
			combo.removeActionListener(signalLevelChannelComboBoxActionListener);
			combo.setSelectedIndex(signalLevelIndex[i]);
			combo.addActionListener(signalLevelChannelComboBoxActionListener);
		}
		for (i=0; i<channelsCount; i++)
		{
			// setSelected does not fire an ActionEvent, so the handler is called directly. That
			// switches the tab's card between the placeholder and the charts and passes the flag
			// to the shared frames.
			activeChannelCheckBox[i].setSelected(activeChannel[i]);
			ActionEvent event = new ActionEvent(
					activeChannelCheckBox[i],
					ActionEvent.ACTION_PERFORMED,
					"");
			activeChannelCheckBoxActionListener.actionPerformed(event);	// For correct operation spectrumFrame.setActiveChannel() and signalFrame.setActiveChannel()
		}

		// Lets the main frame update its menu now that this window is open.
		Global.mainFrame.setMenuItemsState();
	}
	/**
	 * Spectrum and signal frames are shared through Global. When this window is activated it
	 * retitles them, hands them its current item and active-channel flags, and becomes their
	 * supervisor. refreshComponents later checks getSupervisor() == this before it pushes new
	 * results to them.
	 */
	private void frame_windowActivated(WindowEvent e)
	{
		int i;

		if (Global.spectrumFrame != null)
		{
			Global.spectrumFrame.setTitle(Global.getResourceText(3848));
			Global.spectrumFrame.setCurrentItem(currentItem);
			for (i=0; i<channelsCount; i++)
			{
				Global.spectrumFrame.setActiveChannel(i, activeChannel[i]);
			}
			Global.spectrumFrame.setSupervisor(this);
		}
		if (Global.signalFrame != null)
		{
			Global.signalFrame.setTitle(Global.getResourceText(3849));
			Global.signalFrame.setCurrentItem(currentItem);
			for (i=0; i<channelsCount; i++)
			{
				Global.signalFrame.setActiveChannel(i, activeChannel[i]);
			}
			Global.signalFrame.setSupervisor(this);
		}
	}
	/**
	 * Hands activation back to the main frame, stops a running acquisition through the stop
	 * button, closes the USB connection, then ends the control thread.
	 */
	private void frame_windowClosing(WindowEvent e)
	{
		// Posts a WINDOW_ACTIVATED event to the system event queue with the main frame as its
		// source, so the main frame goes through its activation handling.
		WindowEvent event = new WindowEvent(Global.mainFrame, WindowEvent.WINDOW_ACTIVATED);
		Toolkit.getDefaultToolkit().getSystemEventQueue().postEvent(event);

		// doClick runs the Stop handler synchronously. That handler blocks until the worker
		// acknowledges the abort, so any measurement has ended before the connection is closed.
		if (stopButton.isEnabled())
		{
			stopButton.doClick();
		}
		// Once the flag is set, the worker's loop ends at its next check of abortControlThread.
		// The thread is not joined here.
		controlThread.closeConnection();
		abortControlThread = true;
	}
	/**
	 * Refreshes the main menu, then drops the global reference to this window.
	 */
	private void frame_componentHidden(ComponentEvent e)
	{
		Global.mainFrame.setMenuItemsState();
		Global.slaveFrame = null;
	}

	// Components

	private void createMainPanel()
	{
		JPanel panel = mainPanel;

		panel.setLayout(new BorderLayout());
		panel.add(mainSplitPane, BorderLayout.CENTER);

		createMainSplitPane();
	}
	private void createMainSplitPane()
	{
		JSplitPane split = mainSplitPane;

		split.setOneTouchExpandable(true);
		split.setLeftComponent(controlCommentsSplitPane);
		split.setRightComponent(chartsPanel0);

		createControlCommentsSplitPane();
		createChartsPanel0();
	}
	/**
	 * The comments text area sits below the controls. Its text is copied into the item when the
	 * result is saved.
	 */
	private void createControlCommentsSplitPane()
	{
		JSplitPane split = controlCommentsSplitPane;

		split.setOneTouchExpandable(true);
		split.setOrientation(JSplitPane.VERTICAL_SPLIT);
		split.setBottomComponent(commentsPanel0);
		split.setTopComponent(controlPanel0);

		createCommentsPanel0();
		createControlPanel0();
	}
		// Comments
	private void createCommentsPanel0()
	{
		JPanel panel = commentsPanel0;

		panel.setLayout(new BorderLayout());
		panel.add(commentsLabel, BorderLayout.NORTH);
		panel.add(commentsScrollPane, BorderLayout.CENTER);

		createCommentsScrollPane();
	}
	private void createCommentsScrollPane()
	{
		JScrollPane scroll = commentsScrollPane;

		scroll.setViewportView(commentsTextArea);
	}
		// Control
	public void createControlPanel0()
	{
		// The status line goes on top, the buttons and settings on the west side, and
		// channelsTablePanel0 in the centre.
		JPanel panel = controlPanel0;

		panel.setLayout(new BorderLayout());
		panel.add(statusPanel0, BorderLayout.NORTH);
		panel.add(controlPanel01, BorderLayout.WEST);
		panel.add(channelsTablePanel0, BorderLayout.CENTER);

		createStatusPanel0();
		createChannelsTablePanel0();
		createControlPanel01();
	}
	private void createStatusPanel0()
	{
		JPanel panel = statusPanel0;
		BzBorder border = new BzBorder();
		border.setOuterBevelType(2);
		panel.setBorder(border);

		// The width of 0 lets BorderLayout set the width. Giving the same minimum and preferred
		// height keeps the status strip 32 pixels tall.
		Dimension size = new Dimension(0, 32);
		panel.setMinimumSize(size);
		panel.setPreferredSize(size);
		panel.setLayout(new BorderLayout());
		panel.add(statusLabel, BorderLayout.CENTER);
	}
	private void createChannelsTablePanel0()
	{
		JPanel panel = channelsTablePanel0;
	}
	private void createControlPanel01()
	{
		JPanel panel = controlPanel01;

		panel.setLayout(new BorderLayout());
		panel.add(buttonsPanel0, BorderLayout.NORTH);
		panel.add(paramsScrollPane, BorderLayout.CENTER);

		createButtonsPanel0();
		createParamsScrollPane();
	}
	/**
	 * Start, Stop and Save form one column in grid rows 1 to 3, each stretched horizontally with
	 * 4-pixel insets.
	 */
	private void createButtonsPanel0()
	{
		JPanel panel = buttonsPanel0;
		GridBagLayout layout = new GridBagLayout();
		panel.setLayout(layout);

		GridBagConstraints c = null;
			c = new GridBagConstraints();
			c.gridx = 0;
			c.gridy = 1;
			c.gridwidth = 1;
			c.gridheight = 1;
			c.weightx = 1D;
			c.weighty = 0D;
			c.fill = GridBagConstraints.HORIZONTAL;
			c.insets = new Insets(4, 4, 4, 4);
			layout.setConstraints(startButton, c);
			panel.add(startButton);
			c = new GridBagConstraints();
			c.gridx = 0;
			c.gridy = 2;
			c.gridwidth = 1;
			c.gridheight = 1;
			c.weightx = 1D;
			c.weighty = 0D;
			c.fill = GridBagConstraints.HORIZONTAL;
			c.insets = new Insets(4, 4, 4, 4);
			layout.setConstraints(stopButton, c);
			panel.add(stopButton);
			c = new GridBagConstraints();
			c.gridx = 0;
			c.gridy = 3;
			c.gridwidth = 1;
			c.gridheight = 1;
			c.weightx = 1D;
			c.weighty = 0D;
			c.fill = GridBagConstraints.HORIZONTAL;
			c.insets = new Insets(4, 4, 4, 4);
			layout.setConstraints(saveButton, c);
			panel.add(saveButton);

		createButton(startButton);
		createButton(stopButton);
		createButton(saveButton);
	}
	/**
	 * All three buttons share one dispatcher, which tells them apart by event source.
	 */
	private void createButton(JButton button)
	{
		button.addActionListener(new ActionListener()
		{
			public void actionPerformed(ActionEvent e)
			{
				button_actionPerformed(e);
			}
		});
	}
	private void createParamsScrollPane()
	{
		JScrollPane scroll;

		scroll = paramsScrollPane;
		scroll.setViewportView(paramsPanel0);
		// With no horizontal scroll bar, the settings grid is squeezed to the viewport width,
		// while the vertical bar is always shown.
		scroll.setHorizontalScrollBarPolicy(JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);
		scroll.setVerticalScrollBarPolicy(JScrollPane.VERTICAL_SCROLLBAR_ALWAYS);

		createParamsPanel0();
	}
	/**
	 * The grid has labels in column 0, editors in column 1 and unit labels in column 2. Rows 0 to
	 * 2 hold repeat, delay and period, and rows 3 to 7 hold object, measure parameter, spectrum
	 * type, window type and frequency range.
	 */
	private void createParamsPanel0()
	{
		JPanel panel = paramsPanel0;
		GridBagLayout layout = new GridBagLayout();
		panel.setLayout(layout);

		GridBagConstraints c = null;
			c = new GridBagConstraints();
			c.gridx = 0;
			c.gridy = 0;
			c.gridwidth = 1;
			c.gridheight = 1;
			c.weightx = 1D;
			c.weighty = 0D;
			c.fill = GridBagConstraints.HORIZONTAL;
			c.insets = new Insets(4, 4, 4, 4);
			layout.setConstraints(repeatLabel, c);
			panel.add(repeatLabel);
			c = new GridBagConstraints();
			c.gridx = 1;
			c.gridy = 0;
			c.gridwidth = 1;
			c.gridheight = 1;
			c.weightx = 0D;
			c.weighty = 0D;
			c.fill = GridBagConstraints.NONE;
			c.anchor = GridBagConstraints.WEST;
			c.insets = new Insets(4, 0, 4, 4);
			layout.setConstraints(repeatCheckBox, c);
			panel.add(repeatCheckBox);
			c = new GridBagConstraints();
			c.gridx = 0;
			c.gridy = 2;
			c.gridwidth = 1;
			c.gridheight = 1;
			c.weightx = 1D;
			c.weighty = 0D;
			c.fill = GridBagConstraints.HORIZONTAL;
			c.insets = new Insets(4, 4, 4, 4);
			layout.setConstraints(periodLabel, c);
			panel.add(periodLabel);
			c = new GridBagConstraints();
			c.gridx = 1;
			c.gridy = 2;
			c.gridwidth = 1;
			c.gridheight = 1;
			c.weightx = 1D;
			c.weighty = 1D;
			c.fill = GridBagConstraints.BOTH;
			c.insets = new Insets(4, 4, 4, 4);
			layout.setConstraints(periodComboBox, c);
			panel.add(periodComboBox);
			c = new GridBagConstraints();
			c.gridx = 2;
			c.gridy = 2;
			c.gridwidth = 1;
			c.gridheight = 1;
			c.weightx = 1D;
			c.weighty = 0D;
			c.fill = GridBagConstraints.HORIZONTAL;
			c.insets = new Insets(4, 4, 4, 4);
			layout.setConstraints(periodUnitsLabel, c);
			panel.add(periodUnitsLabel);
			c = new GridBagConstraints();
			c.gridx = 0;
			c.gridy = 1;
			c.gridwidth = 1;
			c.gridheight = 1;
			c.weightx = 1D;
			c.weighty = 0D;
			c.fill = GridBagConstraints.HORIZONTAL;
			c.insets = new Insets(4, 4, 4, 4);
			layout.setConstraints(delayLabel, c);
			panel.add(delayLabel);
			c = new GridBagConstraints();
			c.gridx = 1;
			c.gridy = 1;
			c.gridwidth = 1;
			c.gridheight = 1;
			c.weightx = 1D;
			c.weighty = 1D;
			c.fill = GridBagConstraints.BOTH;
			c.insets = new Insets(4, 4, 4, 4);
			layout.setConstraints(delayTextField, c);
			panel.add(delayTextField);
			c = new GridBagConstraints();
			c.gridx = 2;
			c.gridy = 1;
			c.gridwidth = 1;
			c.gridheight = 1;
			c.weightx = 1D;
			c.weighty = 0D;
			c.fill = GridBagConstraints.HORIZONTAL;
			c.insets = new Insets(4, 4, 4, 4);
			layout.setConstraints(delayUnitsLabel, c);
			panel.add(delayUnitsLabel);
			c = new GridBagConstraints();
			c.gridx = 0;
			c.gridy = 3;
			c.gridwidth = 1;
			c.gridheight = 1;
			c.weightx = 1D;
			c.weighty = 0D;
			c.fill = GridBagConstraints.HORIZONTAL;
			c.insets = new Insets(4, 4, 4, 4);
			layout.setConstraints(objectLabel, c);
			panel.add(objectLabel);
			c = new GridBagConstraints();
			c.gridx = 1;
			c.gridy = 3;
			c.gridwidth = 2;
			c.gridheight = 1;
			c.weightx = 1D;
			c.weighty = 1D;
			c.fill = GridBagConstraints.BOTH;
			c.insets = new Insets(4, 4, 4, 4);
			layout.setConstraints(objectComboBox, c);
			panel.add(objectComboBox);
			c = new GridBagConstraints();
			c.gridx = 0;
			c.gridy = 4;
			c.gridwidth = 1;
			c.gridheight = 1;
			c.weightx = 1D;
			c.weighty = 0D;
			c.fill = GridBagConstraints.HORIZONTAL;
			c.insets = new Insets(4, 4, 4, 4);
			layout.setConstraints(measureParamLabel, c);
			panel.add(measureParamLabel);
			c = new GridBagConstraints();
			c.gridx = 1;
			c.gridy = 4;
			c.gridwidth = 2;
			c.gridheight = 1;
			c.weightx = 1D;
			c.weighty = 1D;
			c.fill = GridBagConstraints.BOTH;
			c.insets = new Insets(4, 4, 4, 4);
			layout.setConstraints(measureParamComboBox, c);
			panel.add(measureParamComboBox);
			c = new GridBagConstraints();
			c.gridx = 0;
			c.gridy = 5;
			c.gridwidth = 1;
			c.gridheight = 1;
			c.weightx = 1D;
			c.weighty = 0D;
			c.fill = GridBagConstraints.HORIZONTAL;
			c.insets = new Insets(4, 4, 4, 4);
			layout.setConstraints(spectrumTypeLabel, c);
			panel.add(spectrumTypeLabel);
			c = new GridBagConstraints();
			c.gridx = 1;
			c.gridy = 5;
			c.gridwidth = 2;
			c.gridheight = 1;
			c.weightx = 1D;
			c.weighty = 1D;
			c.fill = GridBagConstraints.BOTH;
			c.insets = new Insets(4, 4, 4, 4);
			layout.setConstraints(spectrumTypeComboBox, c);
			panel.add(spectrumTypeComboBox);
			c = new GridBagConstraints();
			c.gridx = 0;
			c.gridy = 6;
			c.gridwidth = 1;
			c.gridheight = 1;
			c.weightx = 1D;
			c.weighty = 0D;
			c.fill = GridBagConstraints.HORIZONTAL;
			c.insets = new Insets(4, 4, 4, 4);
			layout.setConstraints(windowTypeLabel, c);
			panel.add(windowTypeLabel);
			c = new GridBagConstraints();
			c.gridx = 1;
			c.gridy = 6;
			c.gridwidth = 2;
			c.gridheight = 1;
			c.weightx = 1D;
			c.weighty = 1D;
			c.fill = GridBagConstraints.BOTH;
			c.insets = new Insets(4, 4, 4, 4);
			layout.setConstraints(windowTypeComboBox, c);
			panel.add(windowTypeComboBox);
			c = new GridBagConstraints();
			c.gridx = 0;
			c.gridy = 7;
			c.gridwidth = 1;
			c.gridheight = 1;
			c.weightx = 1D;
			c.weighty = 0D;
			c.fill = GridBagConstraints.HORIZONTAL;
			c.insets = new Insets(4, 4, 4, 4);
			layout.setConstraints(frequencyRangeLabel, c);
			panel.add(frequencyRangeLabel);
			c = new GridBagConstraints();
			c.gridx = 1;
			c.gridy = 7;
			c.gridwidth = 2;
			c.gridheight = 1;
			c.weightx = 1D;
			c.weighty = 1D;
			c.fill = GridBagConstraints.BOTH;
			c.insets = new Insets(4, 4, 4, 4);
			layout.setConstraints(frequencyRangeComboBox, c);
			panel.add(frequencyRangeComboBox);
			c = new GridBagConstraints();
			c.gridx = 0;
			// Rows 8 to 11 hold no component, and GridBagLayout gives empty rows no height, so the
			// signal level header appears directly under the range row.
			c.gridy = 12;
			c.gridwidth = 3;
			c.gridheight = 1;
			c.weightx = 1D;
			c.weighty = 0D;
			c.fill = GridBagConstraints.HORIZONTAL;
			c.insets = new Insets(4, 4, 4, 4);
			layout.setConstraints(signalLevelLabel, c);
			panel.add(signalLevelLabel);

			for (int i=0; i<channelsCount; i++)
			{
				c = new GridBagConstraints();
				c.gridx = 0;
				// Each channel gets its own row from 13 upward. With four channels these are rows
				// 13 to 16, each with a right-aligned "n..." label and a combo box spanning two
				// columns.
				c.gridy = 13 + i;
				c.gridwidth = 1;
				c.gridheight = 1;
				c.weightx = 0D;
				c.weighty = 0D;
				c.fill = GridBagConstraints.NONE;
				c.anchor = GridBagConstraints.EAST;
				c.insets = new Insets(4, 4, 4, 4);
				layout.setConstraints(signalLevelChannelLabel[i], c);
				panel.add(signalLevelChannelLabel[i]);

				c = new GridBagConstraints();
				c.gridx = 1;
				c.gridy = 13 + i;
				c.gridwidth = 2;
				c.gridheight = 1;
				c.weightx = 1D;
				c.weighty = 1D;
				c.fill = GridBagConstraints.BOTH;
				c.insets = new Insets(4, 4, 4, 4);
				layout.setConstraints(signalLevelChannelComboBox[i], c);
				panel.add(signalLevelChannelComboBox[i]);
			}

		// Listeners are attached only after every component is in place. The combo boxes are still
		// empty at this point and are filled later by languageChanged.
		createRepeatCheckBox();
		createDelayTextField();
		createObjectComboBox();
		createFrequencyRangeComboBox();
		createPeriodComboBox();
		createWindowTypeComboBox();
		createMeasureParamComboBox();
		createSpectrumTypeComboBox();

		for (int i=0; i<channelsCount; i++)
		{
			createSignalLevelChannelComboBox(i);
		}
	}
	private void createRepeatCheckBox()
	{
		JCheckBox box = repeatCheckBox;

		box.addActionListener(new ActionListener()
		{
			public void actionPerformed(ActionEvent e)
			{
				repeatCheckBox_actionPerformed(e);
			}
		});
	}
	/**
	 * The worker reads the static repeat flag at every branch between steps. Unticking it during a
	 * run therefore ends the cycle after the current step, instead of starting another
	 * measurement.
	 */
	public void repeatCheckBox_actionPerformed(ActionEvent e)
	{
		repeat = repeatCheckBox.isSelected();
		delayTextField.setEnabled(repeat);
	}
	private void createDelayTextField()
	{
		JTextField textField;

		textField = delayTextField;
		textField.addActionListener(new ActionListener()
		{
			public void actionPerformed(ActionEvent e)
			{
				delayTextField_delayChanged();
			}
		});

		textField.addFocusListener(new FocusAdapter()
		{
			public void focusLost(FocusEvent e)
			{
				delayTextField_delayChanged();
			}
		});
	}
	/**
	 * Parses the text with the default locale. Text that does not parse leaves 0, and negative
	 * values are clamped to 0. NumberFormat.parse reads only the leading number, so "2.5s" gives
	 * 2.5 under an English locale. The value is reformatted through Global.timeToStr and stored in
	 * the static delay.
	 */
	private void delayTextField_delayChanged()
	{
		float temp = 0F;
		NumberFormat nf = NumberFormat.getInstance();

		try
		{
			// The text is read on Enter and again on focus loss, so a value typed without pressing
			// Enter still takes effect.
			temp = nf.parse(delayTextField.getText().trim()).floatValue();
		}
		catch (Exception e)
		{
		}
		if (temp < 0F)
		{
			temp = 0F;
		}

		delayTextField.setText(Global.timeToStr(temp));
		delay = temp;
	}
	/**
	 * Wires the period text field the same way as the delay field, so that Enter or loss of focus
	 * re-reads the text.
	 */
	private void createPeriodTextField()
	{
		JTextField textField;

		textField = periodTextField;
		textField.addActionListener(new ActionListener()
		{
			public void actionPerformed(ActionEvent e)
			{
				periodTextField_periodChanged();
			}
		});

		textField.addFocusListener(new FocusAdapter()
		{
			public void focusLost(FocusEvent e)
			{
				periodTextField_periodChanged();
			}
		});
	}
	/**
	 * The focus listener re-reads the selection when the box loses focus, in addition to the
	 * reading done on each selection change.
	 */
	private void createPeriodComboBox()
	{
		JComboBox comboBox;

		comboBox = periodComboBox;
		comboBox.addActionListener(new ActionListener()
		{
			public void actionPerformed(ActionEvent e)
			{
				periodComboBox_periodChanged();
			}
		});

		comboBox.addFocusListener(new FocusAdapter()
		{
			public void focusLost(FocusEvent e)
			{
				periodComboBox_periodChanged();
			}
		});
	}
	/**
	 * true means range index 0, which offers periods from 2,0 to 20,0 in steps of 2. Any other
	 * range offers 0,2 to 2,0 in steps of 0,2. The worker later checks the chosen period against
	 * the device's scan-time limits.
	 */
	private void fillPeriodComboBox(boolean bLowFreq)
	{
		periodComboBox.removeAllItems();

		if (bLowFreq)
		{
			for (int i = 0; i < PERIOD_LOW_FREQ_ARRAY.length; i++)
			{
				periodComboBox.addItem(PERIOD_LOW_FREQ_ARRAY[i]);
			}
		}
		else
		{
			for (int i = 0; i < PERIOD_HI_FREQ_ARRAY.length; i++)
			{
				periodComboBox.addItem(PERIOD_HI_FREQ_ARRAY[i]);
			}
		}
	}
	/**
	 * Converts the selected entry to a float, for example "0,4" to 0.4F. While the list is empty
	 * the selection is null, parsing throws, and period is left at 0. The fixed entries are all
	 * positive, so no clamping is needed here.
	 */
	private void periodComboBox_periodChanged()
	{
		float temp = 0F;
		// The list entries are written with a decimal comma, whatever the default locale.
		NumberFormat nf = NumberFormat.getInstance(Locale.GERMANY);

		try
		{
			temp = nf.parse((String) periodComboBox.getSelectedItem()).floatValue();
		}
		catch (Exception ignore)
		{
		}

		period = temp;
	}
	/**
	 * Applies the same parse, clamp at zero and reformat steps as the delay field, but stores the
	 * result in the static period.
	 */
	private void periodTextField_periodChanged()
	{
		float temp = 0F;
		NumberFormat nf = NumberFormat.getInstance();

		try
		{
			temp = nf.parse(periodTextField.getText().trim()).floatValue();
		}
		catch (Exception e)
		{
		}
		if (temp < 0F)
		{
			temp = 0F;
		}

		periodTextField.setText(Global.timeToStr(temp));
		period = temp;
	}
	private void createObjectComboBox()
	{
		JComboBox combo = objectComboBox;

		// The box is editable, so a name that is not in the list can be typed in.
		// saveButton_actionPerformed adds unknown names to Global.data.objList under the current
		// language.
		combo.setEditable(true);
		combo.addActionListener(objectComboBoxActionListener);
	}
	private void objectComboBox_actionPerformed(ActionEvent e)
	{
		// The static obj is what measure() copies into msrObj, so the object saved with a result
		// is the one chosen when that measurement started.
		obj = objectComboBox.getSelectedItem().toString();
	}
	private void createFrequencyRangeComboBox()
	{
		JComboBox combo = frequencyRangeComboBox;

		combo.addActionListener(frequencyRangeComboBoxActionListener);
	}
	/**
	 * Switching the range refills the period list for that range, and this replaces the period
	 * with the new list's first entry.
	 */
	private void frequencyRangeComboBox_actionPerformed(ActionEvent e)
	{
		frequencyRangeIndex = frequencyRangeComboBox.getSelectedIndex();
		fillPeriodComboBox(frequencyRangeIndex == 0);
	}
	private void createWindowTypeComboBox()
	{
		JComboBox combo = windowTypeComboBox;

		combo.addActionListener(windowTypeComboBoxActionListener);
	}
	private void windowTypeComboBox_actionPerformed(ActionEvent e)
	{
		windowTypeIndex = windowTypeComboBox.getSelectedIndex();
	}
	private void createMeasureParamComboBox()
	{
		JComboBox combo = measureParamComboBox;

		combo.addActionListener(measureParamComboBoxActionListener);
	}
	private void measureParamComboBox_actionPerformed(ActionEvent e)
	{
		measureParamIndex = measureParamComboBox.getSelectedIndex();
	}
	private void createSpectrumTypeComboBox()
	{
		JComboBox combo = spectrumTypeComboBox;

		combo.addActionListener(spectrumTypeComboBoxActionListener);
	}
	private void spectrumTypeComboBox_actionPerformed(ActionEvent e)
	{
		spectrumTypeIndex = spectrumTypeComboBox.getSelectedIndex();
	}
	private void createSignalLevelChannelComboBox(int channelIndex)
	{
		JComboBox combo = signalLevelChannelComboBox[channelIndex];

		combo.addActionListener(signalLevelChannelComboBoxActionListener);
	}
	/**
	 * Finds the channel by comparing the event source with each combo box, then stores the index
	 * that measure() turns into the device signal level.
	 */
	private void signalLevelChannelComboBox_actionPerformed(ActionEvent e)
	{
		JComboBox source = (JComboBox) e.getSource();
		int sel;

		for (int i=0; i<channelsCount; i++)
		{
			if (source == signalLevelChannelComboBox[i])
			{
				sel = source.getSelectedIndex();
				signalLevelIndex[i] = sel;
				break;
			}
		}
	}
		// Charts
	private void createChartsPanel0()
	{
		JPanel panel = chartsPanel0;

		panel.setLayout(new BorderLayout());
		panel.add(activeChannelsPanel0, BorderLayout.NORTH);
		panel.add(chartsTabbedPane, BorderLayout.CENTER);

		createActiveChannelsPanel0();
		createChartsTabbedPane();
	}
	/**
	 * The checkboxes share one row, one column per channel, each with equal horizontal weight and
	 * centred.
	 */
	private void createActiveChannelsPanel0()
	{
		JPanel panel = activeChannelsPanel0;
		GridBagLayout layout = new GridBagLayout();
		panel.setLayout(layout);

		GridBagConstraints c = null;
			for (int i=0; i<channelsCount; i++)
			{
				c = new GridBagConstraints();
				c.gridx = i;
				c.gridy = 0;
				c.gridwidth = 1;
				c.gridheight = 1;
				c.weightx = 1D;
				c.weighty = 0D;
				c.fill = GridBagConstraints.NONE;
				c.anchor = GridBagConstraints.CENTER;
				c.insets = new Insets(4, 0, 4, 0);
				layout.setConstraints(activeChannelCheckBox[i], c);
				panel.add(activeChannelCheckBox[i]);

				createActiveChannelCheckBox(i);
			}
	}
	private void createActiveChannelCheckBox(int channelIndex)
	{
		JCheckBox box = activeChannelCheckBox[channelIndex];

		box.setHorizontalTextPosition(SwingConstants.LEFT);
		// The labels read "1:", "2:" and so on, with the text to the left of the box.
		box.setText(Integer.toString(channelIndex + 1) + ":");
		box.addActionListener(activeChannelCheckBoxActionListener);
	}
	/**
	 * Updates the static activeChannel flag and switches the channel tab between card "0", the
	 * NotUsedPanel placeholder, and card "1", the charts. The flags only reach the device through
	 * measure(), which clones them at the start of each measurement.
	 */
	private void activeChannelCheckBox_actionPerformed(ActionEvent e)
	{
		int i;
		JCheckBox box = (JCheckBox) e.getSource();

		for (i = 0; i < channelsCount; i++)
		{
			if (box == activeChannelCheckBox[i])
			{
				activeChannel[i] = box.isSelected();
				JPanel panel = chartsPanel01[i];
				CardLayout layout = (CardLayout) panel.getLayout();
				if (!box.isSelected())
				{
					layout.show(panel, "0");
				}
				else
				{
					layout.show(panel, "1");
				}
				if (Global.spectrumFrame != null)
				{
					Global.spectrumFrame.setActiveChannel(i, box.isSelected());
				}
				if (Global.signalFrame != null)
				{
					Global.signalFrame.setActiveChannel(i, box.isSelected());
				}
				break;
			}
		}
	}
	/**
	 * Tabs are added with empty titles and then renamed "1" to "4", so tab i always holds channel
	 * i's panel.
	 */
	private void createChartsTabbedPane()
	{
		int i;
		JTabbedPane tabbed = chartsTabbedPane;

		for (i=0; i<chartsPanel01.length; i++)
		{
			tabbed.addTab("", chartsPanel01[i]);
		}
		for (i=0; i<channelsCount; i++)
		{
			tabbed.setTitleAt(i, Integer.toString(i + 1));
		}

		for (i=0; i<chartsPanel01.length; i++)
		{
			createChartsPanel01(i);
		}
	}
	private void createChartsPanel01(int channelIndex)
	{
		JPanel panel = chartsPanel01[channelIndex];
		// The card names "0" and "1" must match the names shown by
		// activeChannelCheckBox_actionPerformed.
		panel.setLayout(new CardLayout());
		panel.add(chartsPanel011[channelIndex], "0");
		panel.add(chartsPanel012[channelIndex], "1");

		createChartsPanel012(channelIndex);
	}
	private void createChartsPanel012(int channelIndex)
	{
		JPanel panel = chartsPanel012[channelIndex];
		panel.setLayout(new BorderLayout());
		panel.add(chartsSplitPane[channelIndex], BorderLayout.CENTER);

		createChartsSplitPane(channelIndex);
	}
	public void createChartsSplitPane(int channelIndex)
	{
		JSplitPane split = chartsSplitPane[channelIndex];
		split.setOrientation(JSplitPane.VERTICAL_SPLIT);
		split.setTopComponent(spectrumChartPanel0[channelIndex]);
		split.setBottomComponent(signalChartPanel0[channelIndex]);

		createSpectrumChartPanel0(channelIndex);
		createSignalChartPanel0(channelIndex);
	}
	private void createSpectrumChartPanel0(int channelIndex)
	{
		JPanel panel = spectrumChartPanel0[channelIndex];
		// A minimum of 0 lets the divider collapse the spectrum completely. The preferred height
		// of 200 sets the pane's first split.
		panel.setMinimumSize(new Dimension(0, 0));
		panel.setPreferredSize(new Dimension(0, 200));
		panel.setLayout(new BorderLayout());
		panel.add(spectrumChartPanel01[channelIndex], BorderLayout.NORTH);
		panel.add(spectrumChartPanel02[channelIndex], BorderLayout.CENTER);
		panel.addComponentListener(spectrumChartPanel0Listener);

		createSpectrumChartPanel01(channelIndex);
		createSpectrumChartPanel02(channelIndex);
	}
	/**
	 * Keeps the dividers of all channel tabs at the same height. When one spectrum panel is
	 * resized, the others get its size as their preferred size, with the signal pane's preferred
	 * size set to zero. resetToPreferredSizes then moves their dividers to match. If channel 2's
	 * spectrum grows to 300 pixels high, the other three are given a preferred height of 300.
	 */
	private void spectrumChartPanel0_componentResized(ComponentEvent e)
	{
		JPanel source = (JPanel) e.getSource();
		int i;

		for (i=0; i<channelsCount; i++)
		{
			// The shared listener is taken off every panel while the other panes are being resized
			// and is put back at the end.
			spectrumChartPanel0[i].removeComponentListener(spectrumChartPanel0Listener);
		}

		Dimension size = source.getSize();
		for (i=0; i<channelsCount; i++)
		{
			if (source != spectrumChartPanel0[i])
			{
				spectrumChartPanel0[i].setPreferredSize(size);
				signalChartPanel0[i].setPreferredSize(new Dimension(0, 0));
				chartsSplitPane[i].resetToPreferredSizes();
			}
		}

		for (i=0; i<channelsCount; i++)
		{
			spectrumChartPanel0[i].addComponentListener(spectrumChartPanel0Listener);
		}
	}
	private void createSpectrumChartPanel01(int channelIndex)
	{
		JPanel panel = spectrumChartPanel01[channelIndex];
		panel.setLayout(new BorderLayout());
		panel.add(spectrumKindComboBox[channelIndex], BorderLayout.CENTER);
		panel.add(spectrumChartButton[channelIndex], BorderLayout.EAST);

		createSpectrumKindComboBox(channelIndex);
		createSpectrumChartButton(channelIndex);
	}
	private void createSpectrumKindComboBox(int channelIndex)
	{
		JComboBox combo = spectrumKindComboBox[channelIndex];

		// Three empty entries reserve indexes 0 to 2. languageChanged replaces them with text, and
		// each index names a card in spectrumChartPanel02.
		combo.addItem("");
		combo.addItem("");
		combo.addItem("");
		combo.addActionListener(spectrumKindComboBoxListener);
	}
	/**
	 * A spectrum kind chosen in one tab applies to all of them. The other combo boxes are set with
	 * the listener detached, because setSelectedIndex fires an ActionEvent that would otherwise
	 * come back into this handler.
	 */
	private void spectrumKindComboBox_actionPerformed(ActionEvent e)
	{
		JComboBox source = (JComboBox) e.getSource();
		int selectedIndex = source.getSelectedIndex();

		for (int i = 0; i < channelsCount; i++)
		{
			JComboBox combo = spectrumKindComboBox[i];
			if (source != combo)
			{
				combo.removeActionListener(spectrumKindComboBoxListener);
				combo.setSelectedIndex(selectedIndex);
				combo.addActionListener(spectrumKindComboBoxListener);
			}

			// The index is also the card name: 0 shows the TriChart, 1 the first BarChart and 2
			// the second.
			JPanel panel = spectrumChartPanel02[i];
			CardLayout layout = (CardLayout) panel.getLayout();
			layout.show(panel, Integer.toString(selectedIndex));
		}
	}
	private void createSpectrumChartButton(int channelIndex)
	{
		JButton button = spectrumChartButton[channelIndex];

		Dimension size = new Dimension(19, 19);
		button.setPreferredSize(size);
		button.setMargin(new Insets(0, 0, 0, 0));
		button.setIcon(new ImageIcon(getClass().getResource("/resources/spectrumchartframe.gif")));
		button.addActionListener(new ActionListener()
		{
			public void actionPerformed(ActionEvent e)
			{
				spectrumChartButton_actionPerformed(e);
			}
		});
	}
	/**
	 * Creates the shared spectrum frame on first use and seeds it with the title, the current item
	 * and the active-channel flags. After that it only shows the frame and restores it if
	 * minimised.
	 */
	private void spectrumChartButton_actionPerformed(ActionEvent e)
	{
		SpectrumFrame frame = Global.spectrumFrame;
		if (frame == null)
		{
			frame = new SpectrumFrame();
			Global.spectrumFrame = frame;

			frame.setTitle(Global.getResourceText(3848));
			frame.setCurrentItem(currentItem);
			for (int i = 0; i < channelsCount; i++)
			{
				frame.setActiveChannel(i, activeChannel[i]);
			}
		}
		// The spectrum kind is copied only when the frame is hidden, so a kind already chosen in a
		// visible frame is left alone.
		if (!frame.isVisible())
		{
			frame.setSpectrumKindIndex(spectrumKindComboBox[0].getSelectedIndex());
		}

		frame.setVisible(true);

		// Clears only the ICONIFIED bit, which leaves any maximised state in place.
		int state = frame.getExtendedState();
		if ((state & Frame.ICONIFIED) == Frame.ICONIFIED)
		{
			frame.setExtendedState(state & ~Frame.ICONIFIED);
		}
	}
	private void createSpectrumChartPanel02(int channelIndex)
	{
		JPanel panel = spectrumChartPanel02[channelIndex];
		panel.setLayout(new CardLayout());
		panel.add(spectrumChart[channelIndex], "0");
		panel.add(octave1Chart[channelIndex], "1");
		panel.add(octave3Chart[channelIndex], "2");

		createSpectrumChart(channelIndex);
	}
	private void createSpectrumChart(int channelIndex)
	{
		TriChart chart = spectrumChart[channelIndex];
		TriChart.Line line = new TriChart.Line();

		line.setColor(Global.channelColor[channelIndex]);

		// Exactly one line is added. refreshSpectrumCharts and colorChanged always address it as
		// getLines().get(0).
		chart.getLines().add(line);
	}
	private void createSignalChartPanel0(int channelIndex)
	{
		JPanel panel = signalChartPanel0[channelIndex];
		panel.setMinimumSize(new Dimension(0, 0));
		panel.setLayout(new BorderLayout());
		panel.add(signalChartPanel01[channelIndex], BorderLayout.NORTH);
		panel.add(signalChart[channelIndex], BorderLayout.CENTER);

		createSignalChartPanel01(channelIndex);
		createSignalChart(channelIndex);
	}
	private void createSignalChartPanel01(int channelIndex)
	{
		JPanel panel = signalChartPanel01[channelIndex];

		panel.setMinimumSize(new Dimension(0, 0));
		panel.setLayout(new BorderLayout());
		panel.add(signalLabel[channelIndex], BorderLayout.CENTER);
		panel.add(signalChartButton[channelIndex], BorderLayout.EAST);

		createSignalChartButton(channelIndex);
	}
	private void createSignalChartButton(int channelIndex)
	{
		JButton button = signalChartButton[channelIndex];

		button.setIcon(new ImageIcon(getClass().getResource("/resources/signalchartframe.gif")));
		button.setPreferredSize(new Dimension(19, 19));
		button.setMargin(new Insets(0, 0, 0, 0));
		button.addActionListener(new ActionListener()
		{
			public void actionPerformed(ActionEvent e)
			{
				signalChartButton_actionPerformed(e);
			}
		});
	}
	public void signalChartButton_actionPerformed(ActionEvent e)
	{
		SignalFrame frame = Global.signalFrame;

		if (frame == null)
		{
			frame = new SignalFrame();
			Global.signalFrame = frame;

			frame.setTitle(Global.getResourceText(3849));
			frame.setCurrentItem(currentItem);
			for (int i = 0; i < channelsCount; i++)
			{
				frame.setActiveChannel(i, activeChannel[i]);
			}
		}

		frame.setVisible(true);

		int state = frame.getExtendedState();
		if ((state & Frame.ICONIFIED) == Frame.ICONIFIED)
		{
			frame.setExtendedState(state & ~Frame.ICONIFIED);
		}
	}
	private void createSignalChart(int channelIndex)
	{
		LineChart chart = signalChart[channelIndex];
		LineChart.Line line = new LineChart.Line();

		line.setColor(Global.channelColor[channelIndex]);

		chart.getLines().add(line);
	}

	/**
	 * The worker's sendSlaveControlMessage posts events whose source is slaveControl, and this
	 * listener sends them to slaveControl_execute.
	 */
	private void createSlaveControl()
	{
		SlaveControl control = slaveControl;

		control.addSlaveControlListener(new SlaveControlListener()
		{
			public void execute(SlaveControlEvent e)
			{
				slaveControl_execute(e);
			}
		});
	}

	// Locale

	public void languageChanged()
	{
		int i;

		setTitle(Global.getResourceText(3800));

		commentsLabel.setText(Global.getResourceText(3803));

		startButton.setText(Global.getResourceText(3804));
		stopButton.setText(Global.getResourceText(3805));
		saveButton.setText(Global.getResourceText(3806));

		repeatLabel.setText(Global.getResourceText(3807));
		periodLabel.setText(Global.getResourceText(3818));
		periodUnitsLabel.setText(Global.getResourceText(3819));
		delayLabel.setText(Global.getResourceText(3808));
		delayUnitsLabel.setText(Global.getResourceText(3809));
		windowTypeLabel.setText(Global.getResourceText(3822));
		measureParamLabel.setText(Global.getResourceText(3832));
		frequencyRangeLabel.setText(Global.getResourceText(3834));
		spectrumTypeLabel.setText(Global.getResourceText(3821));
		objectLabel.setText(Global.getResourceText(3812));
		signalLevelLabel.setText(Global.getResourceText(3838));
		for (i=0; i<signalLevelChannelLabel.length; i++)
		{
			signalLevelChannelLabel[i].setText(Integer.toString(i + 1) + Global.getResourceText(3839));
		}

		// On the first call the boxes are empty, so getSelectedIndex returns -1, and that value is
		// restored.
		int sel = -1;
		sel = windowTypeComboBox.getSelectedIndex();
		windowTypeComboBox.removeActionListener(windowTypeComboBoxActionListener);
		windowTypeComboBox.removeAllItems();
		windowTypeComboBox.addItem(Global.getResourceText(3823));
		windowTypeComboBox.addItem(Global.getResourceText(3824));
		windowTypeComboBox.addItem(Global.getResourceText(3825));
		windowTypeComboBox.setSelectedIndex(sel);
		windowTypeComboBox.addActionListener(windowTypeComboBoxActionListener);

		sel = frequencyRangeComboBox.getSelectedIndex();
		frequencyRangeComboBox.removeActionListener(frequencyRangeComboBoxActionListener);
		frequencyRangeComboBox.removeAllItems();
		frequencyRangeComboBox.addItem(Global.getResourceText(3835));
		frequencyRangeComboBox.addItem(Global.getResourceText(3836));
		frequencyRangeComboBox.setSelectedIndex(sel);
		frequencyRangeComboBox.addActionListener(frequencyRangeComboBoxActionListener);

		sel = measureParamComboBox.getSelectedIndex();
		measureParamComboBox.removeActionListener(measureParamComboBoxActionListener);
		measureParamComboBox.removeAllItems();
		measureParamComboBox.addItem(Global.getResourceText(3840));
		measureParamComboBox.addItem(Global.getResourceText(3841));
		measureParamComboBox.setSelectedIndex(sel);
		measureParamComboBox.addActionListener(measureParamComboBoxActionListener);

		sel = spectrumTypeComboBox.getSelectedIndex();
		spectrumTypeComboBox.removeActionListener(spectrumTypeComboBoxActionListener);
		spectrumTypeComboBox.removeAllItems();
		spectrumTypeComboBox.addItem(Global.getResourceText(3826));
		spectrumTypeComboBox.addItem(Global.getResourceText(3827));
		spectrumTypeComboBox.setSelectedIndex(sel);
		spectrumTypeComboBox.addActionListener(spectrumTypeComboBoxActionListener);

		for (i=0; i<channelsCount; i++)
		{
			JComboBox combo = signalLevelChannelComboBox[i];
			sel = combo.getSelectedIndex();
			combo.removeActionListener(signalLevelChannelComboBoxActionListener);
			combo.removeAllItems();
			combo.addItem(Global.getResourceText(3842));
			combo.addItem(Global.getResourceText(3843));
			combo.addItem(Global.getResourceText(3844));
			combo.addItem(Global.getResourceText(3845));
			combo.addItem(Global.getResourceText(3846));
			combo.setSelectedIndex(sel);
			combo.addActionListener(signalLevelChannelComboBoxActionListener);
		}

		// The placeholder panels shown for inactive channels get their message text here.
		for (i=0; i<chartsPanel011.length; i++)
		{
			chartsPanel011[i].setText(Global.getResourceText(3847));
		}
		for (i=0; i<signalLabel.length; i++)
		{
			signalLabel[i].setText(Global.getResourceText(1234));
		}
		for (i=0; i<spectrumKindComboBox.length; i++)
		{
			JComboBox combo = spectrumKindComboBox[i];
			int selectedIndex = combo.getSelectedIndex();
			combo.removeActionListener(spectrumKindComboBoxListener);
			combo.removeAllItems();
			combo.addItem(Global.getResourceText(1228));
			combo.addItem(Global.getResourceText(1229));
			combo.addItem(Global.getResourceText(1230));
			combo.setSelectedIndex(selectedIndex);
			combo.addActionListener(spectrumKindComboBoxListener);
		}
		for (i=0; i<spectrumChartButton.length; i++)
		{
			spectrumChartButton[i].setToolTipText(Global.getResourceText(1236));
		}
		for (i=0; i<signalChartButton.length; i++)
		{
			signalChartButton[i].setToolTipText(Global.getResourceText(1231));
		}

		// Only objects whose language matches the current one are listed. The saved obj name is
		// then reselected. Because the box is editable, setSelectedItem accepts the name even when
		// no entry in the list matches it.
		objectComboBox.removeActionListener(objectComboBoxActionListener);
		objectComboBox.removeAllItems();
		for (i=0; i<Global.data.objList.getCount(); i++)
		{
			Data.Obj item = Global.data.objList.getItem(i);
			if (item.language.compareToIgnoreCase(Global.languageResource.getLanguage()) == 0)
			{
				objectComboBox.addItem(item.name);
			}
		}
		objectComboBox.setSelectedItem(obj);
		objectComboBox.addActionListener(objectComboBoxActionListener);
	}

	/**
	 * Gives each channel's signal line, spectrum line and every existing octave bar the colour
	 * from Global.channelColor, then repaints. Bars created later by refreshSpectrumCharts read
	 * the same array.
	 */
	public void colorChanged()
	{
		int i, j;

		for (i=0; i<channelsCount; i++)
		{
			Color color = Global.channelColor[i];

			LineChart.Line line0 = signalChart[i].getLines().get(0);
			line0.setColor(color);
			signalChart[i].repaint();

			TriChart.Line line1 = spectrumChart[i].getLines().get(0);
			line1.setColor(color);
			spectrumChart[i].repaint();

			BarChart.Bars bars = octave1Chart[i].getBars();
			for (j=0; j<bars.getCount(); j++)
			{
				bars.get(j).setColor(color);
			}
			octave1Chart[i].repaint();

			bars = octave3Chart[i].getBars();
			for (j=0; j<bars.getCount(); j++)
			{
				bars.get(j).setColor(color);
			}
			octave3Chart[i].repaint();
		}
	}

	// Main part

	private static final int channelsCount = 4;
	/**
	 * The window's geometry and settings are static, so they outlive a closed window and are used
	 * again by the next SlaveFrame created in the same JVM.
	 */
	private static int frameWidth = 680;
	private static int frameHeight = 580;
	/**
	 * Worked out once, when the class is loaded. On a 1280x1024 screen this gives left 300 and top
	 * 222.
	 */
	private static int frameLeft = (int) (Toolkit.getDefaultToolkit().getScreenSize().getWidth() - frameWidth) / 2;
	private static int frameTop = (int) (Toolkit.getDefaultToolkit().getScreenSize().getHeight() - frameHeight) / 2;
	/**
	 * These are fractions of the split pane size, applied in frame_windowOpened.
	 */
	private static double mainSplitPaneDividerLocation = 0.5D;
	private static double controlCommentsSplitPaneDividerLocation = 0.8D;
	private static String obj = "";
	/**
	 * Default indexes into the combo boxes. The measure parameter starts at its second entry, and
	 * every channel's signal level starts at index 4, the last of the five entries.
	 */
	private static int measureParamIndex = 1;
	private static int spectrumTypeIndex = 0;
	private static int windowTypeIndex = 0;
	private static int frequencyRangeIndex = 0;
	private static int signalLevelIndex[] = new int[channelsCount];
		static
		{
			for (int i = 0; i < signalLevelIndex.length; i++)
			{
				signalLevelIndex[i] = 4;
			}
		}
	/**
	 * By default only channel 1 is measured.
	 */
	private static boolean activeChannel[] = new boolean[channelsCount];
		static
		{
			activeChannel[0] = true;
			for (int i = 1; i < activeChannel.length; i++)
			{
				activeChannel[i] = false;
			}
		}
	/**
	 * The worker thread writes this in readResult. The event thread reads it when refreshing the
	 * charts, handing the item to the shared frames and saving.
	 */
	private Data.Item currentItem;
	/**
	 * The worker waits about 0.1 of this value per 100 ms sleep, so a delay of 1.5 means about
	 * fifteen sleeps between measurements.
	 */
	private static float delay = 0F;
	private static float period = 2F;
	private int rangeIndex;
	/**
	 * Read by the worker at every branching step, so changing it from the event thread affects the
	 * run in progress.
	 */
	private static boolean repeat = false;

	private JPanel mainPanel = new JPanel();
	private JSplitPane mainSplitPane = new JSplitPane();
	private JSplitPane controlCommentsSplitPane = new JSplitPane();
	private JPanel commentsPanel0 = new JPanel();
	private JLabel commentsLabel = new JLabel();
	private JScrollPane commentsScrollPane = new JScrollPane();
	private JTextArea commentsTextArea = new JTextArea();
	private JPanel controlPanel0 = new JPanel();
	private JPanel statusPanel0 = new JPanel();
	private JLabel statusLabel = new JLabel();
	private JPanel controlPanel01 = new JPanel();
	private JPanel buttonsPanel0 = new JPanel();
	private JButton startButton = new JButton();
	private JButton stopButton = new JButton();
	private JButton saveButton = new JButton();
	private JScrollPane paramsScrollPane = new JScrollPane();
	private JPanel paramsPanel0 = new JPanel();
	private JLabel repeatLabel = new JLabel();
	private JCheckBox repeatCheckBox = new JCheckBox();
	private JLabel periodLabel = new JLabel();
	private JTextField periodTextField = new JTextField();
	private JComboBox periodComboBox = new JComboBox();
	private JLabel periodUnitsLabel = new JLabel();
	private JLabel delayLabel = new JLabel();
	private JTextField delayTextField = new JTextField();
	private JLabel delayUnitsLabel = new JLabel();
	private JLabel objectLabel = new JLabel();
	private JComboBox objectComboBox = new JComboBox();
	/**
	 * These listeners are held in fields because several methods detach them and reattach the same
	 * instance around selections made in code.
	 */
	private ActionListener objectComboBoxActionListener = new ActionListener()
	{
		public void actionPerformed(ActionEvent e)
		{
			objectComboBox_actionPerformed(e);
		}
	};
	private JLabel measureParamLabel = new JLabel();
	private JComboBox measureParamComboBox = new JComboBox();
	private ActionListener measureParamComboBoxActionListener = new ActionListener()
	{
		public void actionPerformed(ActionEvent e)
		{
			measureParamComboBox_actionPerformed(e);
		}
	};
	private JLabel spectrumTypeLabel = new JLabel();
	private JComboBox spectrumTypeComboBox = new JComboBox();
	private ActionListener spectrumTypeComboBoxActionListener = new ActionListener()
	{
		public void actionPerformed(ActionEvent e)
		{
			spectrumTypeComboBox_actionPerformed(e);
		}
	};
	private JLabel windowTypeLabel = new JLabel();
	private JComboBox windowTypeComboBox = new JComboBox();
	private ActionListener windowTypeComboBoxActionListener = new ActionListener()
	{
		public void actionPerformed(ActionEvent e)
		{
			windowTypeComboBox_actionPerformed(e);
		}
	};
	private JLabel frequencyRangeLabel = new JLabel();
	private JComboBox frequencyRangeComboBox = new JComboBox();
	private ActionListener frequencyRangeComboBoxActionListener = new ActionListener()
	{
		public void actionPerformed(ActionEvent e)
		{
			frequencyRangeComboBox_actionPerformed(e);
		}
	};
	private JLabel signalLevelLabel = new JLabel();
	private JLabel[] signalLevelChannelLabel = new JLabel[channelsCount];
	private JComboBox[] signalLevelChannelComboBox = new JComboBox[channelsCount];
	private ActionListener signalLevelChannelComboBoxActionListener = new ActionListener()
	{
		public void actionPerformed(ActionEvent e)
		{
			signalLevelChannelComboBox_actionPerformed(e);
		}
	};
	private JPanel channelsTablePanel0 = new JPanel();
	private JScrollPane channelsTableScrollPane = new JScrollPane();
	private JTable channelsTable = new JTable();

	private JPanel chartsPanel0 = new JPanel();
	private JPanel activeChannelsPanel0 = new JPanel();
	private JCheckBox[] activeChannelCheckBox = new JCheckBox[channelsCount];
	/**
	 * The instance initializer blocks run in field order before the constructor body, so these
	 * listeners exist before any component uses them.
	 */
	private ActionListener activeChannelCheckBoxActionListener;
	{
		activeChannelCheckBoxActionListener = new ActionListener()
		{
			public void actionPerformed(ActionEvent e)
			{
				activeChannelCheckBox_actionPerformed(e);
			}
		};
	}
	private JTabbedPane chartsTabbedPane = new JTabbedPane();
	private JPanel[] chartsPanel01 = new JPanel[channelsCount];
	private NotUsedPanel[] chartsPanel011 = new NotUsedPanel[channelsCount];
	private JPanel[] chartsPanel012 = new JPanel[channelsCount];
	private JSplitPane[] chartsSplitPane = new JSplitPane[channelsCount];
	private JPanel[] spectrumChartPanel0 = new JPanel[channelsCount];
	/**
	 * One instance is shared by all spectrum panels, which lets
	 * spectrumChartPanel0_componentResized detach it from all of them and reattach it.
	 */
	private ComponentListener spectrumChartPanel0Listener;
	{
		spectrumChartPanel0Listener = new ComponentAdapter()
		{
			public void componentResized(ComponentEvent e)
			{
				spectrumChartPanel0_componentResized(e);
			}
		};
	}
	private JPanel[] spectrumChartPanel01 = new JPanel[channelsCount];
	private JComboBox[] spectrumKindComboBox = new JComboBox[channelsCount];
	private ActionListener spectrumKindComboBoxListener;
	{
		spectrumKindComboBoxListener = new ActionListener()
		{
			public void actionPerformed(ActionEvent e)
			{
				spectrumKindComboBox_actionPerformed(e);
			}
		};
	}
	private JButton[] spectrumChartButton = new JButton[channelsCount];
	private JPanel[] spectrumChartPanel02 = new JPanel[channelsCount];
	private TriChart[] spectrumChart = new TriChart[channelsCount];
	private BarChart[] octave1Chart = new BarChart[channelsCount];
	private BarChart[] octave3Chart = new BarChart[channelsCount];
	private JPanel[] signalChartPanel0 = new JPanel[channelsCount];
	private JPanel[] signalChartPanel01 = new JPanel[channelsCount];
	private JLabel[] signalLabel = new JLabel[channelsCount];
	private JButton[] signalChartButton = new JButton[channelsCount];
	private LineChart[] signalChart = new LineChart[channelsCount];

	// Controller part

	private ControlThread controlThread = null;
	/**
	 * Set once when the window closes. Both worker loops test it before each step and during their
	 * waits.
	 */
	private volatile boolean abortControlThread = false;
	/**
	 * A handshake between the two threads. The event thread sets it to true, and the worker clears
	 * it in abort() after the current step returns. stopButton_actionPerformed spins until it
	 * reads false again.
	 */
	private volatile boolean abortControlOperation = false;

	/**
	 * The base class for the workers. It has do-nothing connection methods and some shared
	 * helpers: a 100 ms sleep that ignores interruption, a pause of about one second that can be
	 * cut short, and sending status events.
	 */
	private class ControlThread extends Thread
	{
		public boolean isConnectionOpened()
		{
			return false;
		}
		public void openConnection()
		{
		}
		public void closeConnection()
		{
		}

		/**
		 * An instance overload of the static Thread.sleep. An interruption is ignored and ends
		 * only that one sleep.
		 */
		protected void sleep(int mls)
		{
			try
			{
				Thread.sleep(mls);
			}
			catch (InterruptedException e)
			{
			}
		}
		/**
		 * Waits up to ten sleeps of 100 ms, about one second, so a status message stays visible.
		 * It checks the abort flags before each sleep, so Stop or a window close shortens the
		 * wait.
		 */
		protected void visiblePause()
		{
			for (int i = 0; i < 10; i++)
			{
				if (abortControlThread || abortControlOperation)
				{
					break;
				}
				sleep(100);
			}
		}
		/**
		 * Status updates never touch Swing from the worker. They are posted to the system event
		 * queue and handled later on the event thread.
		 */
		protected void sendSlaveControlMessage(int message)
		{
			SlaveControlEvent event = new SlaveControlEvent(slaveControl);
			event.setMessage(message);
			Toolkit.getDefaultToolkit().getSystemEventQueue().postEvent(event);
		}
	}

	/**
	 * A worker that makes the same state transitions as UsbControlWorker through a
	 * UsbDriverCaller.Handle and static Usb calls. A connection counts as open only while the
	 * handle exists and reports itself valid.
	 */
	private class UsbControlThread extends ControlThread
	{
		private UsbDriverCaller.Handle handle = null;
		private UsbControlThread()
		{
		}
		public boolean isConnectionOpened()
		{
			if (handle == null)
			{
				return false;
			}
			else
			{
				return handle.isValid();
			}
		}
		public void openConnection()
		{
			if (!isConnectionOpened())
			{
				handle = Usb.open(null);
			}
		}
		public void closeConnection()
		{
			if (isConnectionOpened())
			{
				Usb.close(handle);
			}
		}

		/**
		 * Each pass runs the handler for the current verb, and that handler picks the next verb.
		 * Unknown verbs, including SCV_IDLE, sleep for 100 ms. The abort flag is checked only
		 * after the handler returns, so an abort takes effect between steps.
		 */
		public void run()
		{
			while (!abortControlThread)
			{
				switch (slaveControlVerb)
				{
					case SCV_CONNECT:
					{
						connect();
						break;
					}
					case SCV_DISCONNECT:
					{
						disconnect();
						break;
					}
					case SCV_MEASURE:
					{
						measure();
						break;
					}
					case SCV_DELAY:
					{
						delay();
						break;
					}
					case SCV_SHOW_NOCONNECTION:
					{
						showNoConnection();
						break;
					}
					case SCV_SHOW_NOT_SUPPORTED_DEVICE:
					{
						showNotSupportedDevice();
						break;
					}
					case SCV_SHOW_MEASURE_ERROR:
					{
						showMeasureError();
						break;
					}
					case SCV_READ_RESULT:
					{
						readResult();
						break;
					}
					case SCV_SHOW_SCANTIME_MIN_LESS:
					{
						showScanTimeMinLess();
						break;
					}
					case SCV_SHOW_SCANTIME_MAX_MORE:
					{
						showScanTimeMaxMore();
						break;
					}
					default:
					{
						idle();
					}
				}

				if (abortControlOperation)
				{
					abort();
				}
			}
		}

		private void idle()
		{
			sleep(100);
		}
		/**
		 * Opens the device and reads three product values, which must be exactly 1, 768 and 1. Any
		 * other device is closed again and reported as unsupported. Without a connection, the path
		 * is a one-second pause, then the no-connection message, then disconnect.
		 */
		private void connect()
		{
			int productId, productVersion, productModel;
			int[] productSpecification;

			sendSlaveControlMessage(SCM_CONNECTING);

			openConnection();
			if (!isConnectionOpened())
			{
				visiblePause();
				slaveControlVerb = SCV_SHOW_NOCONNECTION;
				return;
			}
			// Elements 0, 1 and 2 of the returned array are read, so the device call must return
			// at least three values.
			productSpecification = Usb.getProductSpecification(handle);
			productId = productSpecification[0];
			productVersion = productSpecification[1];
			productModel = productSpecification[2];
			if ((productId == 1) && (productVersion == 768) && (productModel == 1))
			{
				slaveControlVerb = SCV_MEASURE;
			}
			else
			{
				closeConnection();
				visiblePause();
				slaveControlVerb = SCV_SHOW_NOT_SUPPORTED_DEVICE;
			}
		}
		/**
		 * The error paths all lead to disconnect. With repeat on, disconnect goes back to connect,
		 * so a missing device is retried roughly every two seconds until Stop is pressed.
		 */
		private void showNoConnection()
		{
			sendSlaveControlMessage(SCM_NOCONNECTION);
			visiblePause();
			slaveControlVerb = SCV_DISCONNECT;
		}
		private void showNotSupportedDevice()
		{
			sendSlaveControlMessage(SCM_NOT_SUPPORTED_DEVICE);
			visiblePause();
			slaveControlVerb = SCV_DISCONNECT;
		}
		/**
		 * A period outside the device's limits is reported. With repeat on, the worker then tries
		 * measure again straight away with whatever period is current at that moment.
		 */
		private void showScanTimeMinLess()
		{
			sendSlaveControlMessage(SCM_SCANTIME_MIN_LESS);
			visiblePause();
			if (repeat)
			{
				slaveControlVerb = SCV_MEASURE;
			}
			else
			{
				slaveControlVerb = SCV_DISCONNECT;
			}
		}
		private void showScanTimeMaxMore()
		{
			sendSlaveControlMessage(SCM_SCANTIME_MAX_MORE);
			visiblePause();
			if (repeat)
			{
				slaveControlVerb = SCV_MEASURE;
			}
			else
			{
				slaveControlVerb = SCV_DISCONNECT;
			}
		}
		private void showMeasureError()
		{
			sendSlaveControlMessage(SCM_MEASURE_ERROR);
			visiblePause();
			if (repeat)
			{
				slaveControlVerb = SCV_MEASURE;
			}
			else
			{
				slaveControlVerb = SCV_DISCONNECT;
			}
		}

		/**
		 * Copies the static settings into msr* fields so that later changes in the window do not
		 * alter a measurement already in progress. Each switch maps an index to the same number.
		 * An index outside the listed cases leaves the previous msr value unchanged.
		 */
		private void measure()
		{
			switch (frequencyRangeIndex)
			{
				case 0:
				{
					msrRange = 0;
					break;
				}
				case 1:
				{
					msrRange = 1;
					break;
				}
			}
			msrPeriod = period;
			// The flags are cloned so the array used for reading samples and building the item
			// cannot change halfway through.
			msrActiveChannel = activeChannel.clone();
			msrActiveChannelsCount = 0;
			for (int i = 0; i < msrActiveChannel.length; i++)
			{
				if (msrActiveChannel[i])
				{
					msrActiveChannelsCount++;
				}
			}
			switch (windowTypeIndex)
			{
				case 0:
				{
					msrWindowType = 0;
					break;
				}
				case 1:
				{
					msrWindowType = 1;
					break;
				}
				case 2:
				{
					msrWindowType = 2;
					break;
				}
			}
			switch (spectrumTypeIndex)
			{
				case 0:
				{
					msrSpectrumType = 0;
					break;
				}
				case 1:
				{
					msrSpectrumType = 1;
					break;
				}
			}
			switch (measureParamIndex)
			{
				case 0:
				{
					msrMeasureParam = 0;
					break;
				}
				case 1:
				{
					msrMeasureParam = 1;
					break;
				}
			}
			for (int ch = 0; ch < channelsCount; ch++)
			{
				switch (signalLevelIndex[ch])
				{
					case 0:
					{
						msrSignalLevel[ch] = 0;
						break;
					}
					case 1:
					{
						msrSignalLevel[ch] = 1;
						break;
					}
					case 2:
					{
						msrSignalLevel[ch] = 2;
						break;
					}
					case 3:
					{
						msrSignalLevel[ch] = 3;
						break;
					}
					case 4:
					{
						msrSignalLevel[ch] = 4;
						break;
					}
				}
			}
			msrObj = obj;

			// The device is configured in this order: range, active channels, signal levels. Any
			// call that fails sends the worker down the no-connection path.
			if (!Usb.setRange(handle, msrRange))
			{
				slaveControlVerb = SCV_SHOW_NOCONNECTION;
				return;
			}
			if (!Usb.setActiveChannels(handle, msrActiveChannel))
			{
				slaveControlVerb = SCV_SHOW_NOCONNECTION;
				return;
			}
			if (!Usb.setSignalLevel(handle, msrSignalLevel))
			{
				slaveControlVerb = SCV_SHOW_NOCONNECTION;
				return;
			}

			// A negative limit returned by the device is treated as a communication failure. The
			// period must then lie within the minimum and maximum scan times for the chosen range
			// before the scan time is set.
			float scanTimeMin = 0F;
			switch (msrRange)
			{
				case 0:
				{
					scanTimeMin = Usb.getScanTimeRange100Min(handle);
					break;
				}
				case 1:
				{
					scanTimeMin = Usb.getScanTimeRange1000Min(handle);
					break;
				}
			}
			if (scanTimeMin < 0F)
			{
				slaveControlVerb = SCV_SHOW_NOCONNECTION;
				return;
			}
			msrScanTimeMin = scanTimeMin;
			if (msrPeriod < scanTimeMin)
			{
				slaveControlVerb = SCV_SHOW_SCANTIME_MIN_LESS;
				return;
			}

			float scanTimeMax = 0F;
			switch (msrRange)
			{
				case 0:
				{
					scanTimeMax = Usb.getScanTimeRange100Max(handle);
					break;
				}
				case 1:
				{
					scanTimeMax = Usb.getScanTimeRange1000Max(handle);
					break;
				}
			}
			if (scanTimeMax < 0F)
			{
				slaveControlVerb = SCV_SHOW_NOCONNECTION;
				return;
			}
			msrScanTimeMax = scanTimeMax;
			if (msrPeriod > scanTimeMax)
			{
				slaveControlVerb = SCV_SHOW_SCANTIME_MAX_MORE;
				return;
			}

			// Here the period is passed to the device unchanged. UsbControlWorker converts it to
			// an integer count first.
			switch (msrRange)
			{
				case 0:
				{
					if (!Usb.setScanTimeRange100(handle, msrPeriod))
					{
						slaveControlVerb = SCV_SHOW_NOCONNECTION;
						return;
					}
					break;
				}
				case 1:
				{
					if (!Usb.setScanTimeRange1000(handle, msrPeriod))
					{
						slaveControlVerb = SCV_SHOW_NOCONNECTION;
						return;
					}
					break;
				}
			}

			// Wait 0.5 seconds
			sleep(500);

			if (!Usb.measure(handle))
			{
				slaveControlVerb = SCV_SHOW_NOCONNECTION;
				return;
			}
			sendSlaveControlMessage(SCM_MEASURE);
			// Waits the period plus one second in 100 ms steps, checking for an abort before each
			// one. A 2-second period means about 30 sleeps. An abort returns with the verb
			// unchanged, and run() then calls abort().
			for (float i = 0F; i < msrPeriod + 1F; i+=0.1F)
			{
				if (abortControlThread || abortControlOperation)
				{
					return;
				}
				sleep(100);
			}
			slaveControlVerb = SCV_READ_RESULT;
		}
		/**
		 * Reads the quantization, the number of samples and the per-channel coefficients. A
		 * negative count or a null array means the connection failed. It then reads the samples of
		 * each active channel and builds a new Data.Item from the msr snapshot.
		 */
		private void readResult()
		{
			int nOfDots = 0;

			msrQuantization = Usb.getQuantization(handle);
			if (msrQuantization < 0)
			{
				slaveControlVerb = SCV_SHOW_NOCONNECTION;
				return;
			}

			nOfDots = Usb.getMsrNumberOfDots(handle);
			if (nOfDots < 0)
			{
				slaveControlVerb = SCV_SHOW_NOCONNECTION;
				return;
			}

			float[] msrK;
			msrK = Usb.getMsrK(handle);
			if (msrK == null)
			{
				slaveControlVerb = SCV_SHOW_NOCONNECTION;
				return;
			}

			ArrayList dotsList = new ArrayList();
			short[] dots;
			// With one or two active channels, the samples are requested from device channels 0 up
			// to the count minus one. With three or four, each active channel's own index is used.
			// For example, if channels 2 and 4 are active, device channels 0 and 1 are read and
			// stored into item channels 1 and 3.
			switch (msrActiveChannelsCount)
			{
				case 1:
				case 2:
				{
					for (int ch = 0; ch < msrActiveChannelsCount; ch++)
					{
						dots = Usb.getMsrDots(handle, ch, nOfDots);
						if (dots == null)
						{
							slaveControlVerb = SCV_SHOW_NOCONNECTION;
							return;
						}
						dotsList.add(dots);
					}
					break;
				}
				default:
				{
					for (int ch = 0; ch < msrActiveChannel.length; ch++)
					{
						if (msrActiveChannel[ch])
						{
							dots = Usb.getMsrDots(handle, ch, nOfDots);
							if (dots == null)
							{
								slaveControlVerb = SCV_SHOW_NOCONNECTION;
								return;
							}
							dotsList.add(dots);
						}
					}
				}
			}

			// Samples are taken from dotsList in order, one per active channel. Coefficients are
			// indexed by the channel's own index, and inactive channels stay null.
			Data.Item item = new Data.Item();

			int channelIndex = 0;
			for (int ch = 0; ch < item.channels.length; ch++)
			{
				if (msrActiveChannel[ch])
				{
					item.channels[ch] = new Data.Channel();
					item.channels[ch].entrySignal = (short[]) dotsList.get(channelIndex);
					item.channels[ch].measureK = msrK[ch];
					channelIndex++;
				}
			}
			item.date = new GregorianCalendar();
			item.number = msrNumber;
			item.period = msrPeriod;
			item.range = msrRange;
			item.quantization = msrQuantization;
			item.windowType = msrWindowType;
			item.spectrumType = msrSpectrumType;
			item.measureParam = msrMeasureParam;
			item.objRus = -1;
			item.objEng = -1;
			Data.calculateAll(item);

			currentItem = item;

			resultEnabled = true;
			saveEnabled = true;
			sendSlaveControlMessage(SCM_REFRESH);

			if (repeat)
			{
				slaveControlVerb = SCV_DELAY;
			}
			else
			{
				slaveControlVerb = SCV_DISCONNECT;
			}
		}
		/**
		 * Shows the delay status only when the delay is above zero. Either way, repeat decides
		 * whether the next step measures again or disconnects. The connection stays open between
		 * repeated measurements.
		 */
		private void delay()
		{
			if (SlaveFrame.delay > 0F)
			{
				sendSlaveControlMessage(SCM_DELAY);
				for (float i = 0F; i < SlaveFrame.delay; i+=0.1F)
				{
					if (abortControlThread || abortControlOperation)
					{
						break;
					}
					sleep(100);
				}
			}
			if (repeat)
			{
				slaveControlVerb = SCV_MEASURE;
			}
			else
			{
				slaveControlVerb = SCV_DISCONNECT;
			}
		}
		/**
		 * Closes the device. With repeat on, the worker reconnects. Otherwise it goes idle and
		 * sends SCM_STOP, and the event thread answers that by clicking Stop.
		 */
		private void disconnect()
		{
			closeConnection();
			if (repeat)
			{
				slaveControlVerb = SCV_CONNECT;
			}
			else
			{
				slaveControlVerb = SCV_IDLE;
				sendSlaveControlMessage(SCM_STOP);
			}
		}

		/**
		 * Clears the handshake flag so the spinning Stop handler can carry on, returns the worker
		 * to idle and closes the device.
		 */
		private void abort()
		{
			abortControlOperation = false;
			slaveControlVerb = SCV_IDLE;
			closeConnection();
		}
	}

	/**
	 * The worker the constructor starts. It runs the same state machine through the USBHandler
	 * singleton and turns any exception thrown by a step into an application-error dialog followed
	 * by a disconnect.
	 */
	private class UsbControlWorker extends ControlThread 
	{
		/**
		 * A shared singleton, so the open or closed state of the connection belongs to USBHandler
		 * and not to this thread.
		 */
		USBHandler m_usbHandler = USBHandler.getInstance();
		
		private UsbControlWorker()
		{
		}
		
		public boolean isConnectionOpened()
		{
			return m_usbHandler.isOpened();
		}
		/**
		 * USB exceptions are printed and swallowed. connect() detects failure by calling
		 * isConnectionOpened() afterwards.
		 */
		public void openConnection()
		{
			if (isConnectionOpened())
			{
				try {
					m_usbHandler.close();
				} catch (USBException ex) {
					ex.printStackTrace();
				}
				return;
			}

			try {
				m_usbHandler.open();
			} catch (USBException ex) {
				ex.printStackTrace();
			} catch (Exception ex) {
				ex.printStackTrace();
			}
		}
		public void closeConnection()
		{
			try {
				if (isConnectionOpened())
				{
					m_usbHandler.close();
				}
			} catch (USBException ex) {
				ex.printStackTrace();
			}
		}

		/**
		 * Any exception from a step is caught inside the loop, so the thread keeps running. The
		 * message is shown, the verb becomes SCV_DISCONNECT, and the next pass closes the
		 * connection.
		 */
		public void run()
		{
			while (!abortControlThread)
			{
				try
				{
				switch (slaveControlVerb)
				{
					case SCV_CONNECT:
					{
						connect();
						break;
					}
					case SCV_DISCONNECT:
					{
						disconnect();
						break;
					}
					case SCV_MEASURE:
					{
						measure();
						break;
					}
					case SCV_DELAY:
					{
						delay();
						break;
					}
					case SCV_SHOW_NOCONNECTION:
					{
						showNoConnection();
						break;
					}
					case SCV_SHOW_NOT_SUPPORTED_DEVICE:
					{
						showNotSupportedDevice();
						break;
					}
					case SCV_SHOW_MEASURE_ERROR:
					{
						showMeasureError();
						break;
					}
					case SCV_READ_RESULT:
					{
						readResult();
						break;
					}
					case SCV_SHOW_SCANTIME_MIN_LESS:
					{
						showScanTimeMinLess();
						break;
					}
					case SCV_SHOW_SCANTIME_MAX_MORE:
					{
						showScanTimeMaxMore();
						break;
					}
					default:
					{
						idle();
					}
				}

				if (abortControlOperation)
				{
					abort();
				}
				}
				catch(Exception ex)
				{
					
					// The full stack trace is captured as text. It becomes the body of the error
					// dialog shown on the event thread.
					StringWriter writer = new StringWriter();
					ex.printStackTrace(new PrintWriter(writer));
					m_strErrorMessage = writer.toString();
					showApplicationError();

					ex.printStackTrace();
				}
			}
		}

		private void idle()
		{
			sleep(100);
		}
		/**
		 * Follows the same sequence and the same product check, 1, 768 and 1, as the handle-based
		 * worker, with each call made through m_usbHandler.
		 */
		private void connect()
		{
			int productId, productVersion, productModel;
			int[] productSpecification;

			sendSlaveControlMessage(SCM_CONNECTING);

			openConnection();
			if (!isConnectionOpened())
			{
				visiblePause();
				slaveControlVerb = SCV_SHOW_NOCONNECTION;
				return;
			}
			productSpecification = m_usbHandler.getProductSpecification();
			productId = productSpecification[0];
			productVersion = productSpecification[1];
			productModel = productSpecification[2];
			if ((productId == 1) && (productVersion == 768) && (productModel == 1))
			{
				slaveControlVerb = SCV_MEASURE;
			}
			else
			{
				closeConnection();
				visiblePause();
				slaveControlVerb = SCV_SHOW_NOT_SUPPORTED_DEVICE;
			}
		}
		private void showNoConnection()
		{
			sendSlaveControlMessage(SCM_NOCONNECTION);
			visiblePause();
			slaveControlVerb = SCV_DISCONNECT;
		}
		private void showNotSupportedDevice()
		{
			sendSlaveControlMessage(SCM_NOT_SUPPORTED_DEVICE);
			visiblePause();
			slaveControlVerb = SCV_DISCONNECT;
		}
		private void showScanTimeMinLess()
		{
			sendSlaveControlMessage(SCM_SCANTIME_MIN_LESS);
			visiblePause();
			if (repeat)
			{
				slaveControlVerb = SCV_MEASURE;
			}
			else
			{
				slaveControlVerb = SCV_DISCONNECT;
			}
		}
		private void showScanTimeMaxMore()
		{
			sendSlaveControlMessage(SCM_SCANTIME_MAX_MORE);
			visiblePause();
			if (repeat)
			{
				slaveControlVerb = SCV_MEASURE;
			}
			else
			{
				slaveControlVerb = SCV_DISCONNECT;
			}
		}
		private void showMeasureError()
		{
			sendSlaveControlMessage(SCM_MEASURE_ERROR);
			visiblePause();
			if (repeat)
			{
				slaveControlVerb = SCV_MEASURE;
			}
			else
			{
				slaveControlVerb = SCV_DISCONNECT;
			}
		}
		
		/**
		 * Posts the error message with no pause. The dialog itself is modal on the event thread,
		 * while the worker goes straight on to disconnect.
		 */
		private void showApplicationError()
		{
			sendSlaveControlMessage(SCM_APPLICATION_ERROR);
			slaveControlVerb = SCV_DISCONNECT;
		}

		/**
		 * Takes the same settings snapshot and runs the same configuration order and limit checks
		 * as the other worker. It differs in converting the period to an integer count before
		 * setting it, and in waiting two seconds longer afterwards.
		 */
		private void measure()
		{
			switch (frequencyRangeIndex)
			{
				case 0:
				{
					msrRange = 0;
					break;
				}
				case 1:
				{
					msrRange = 1;
					break;
				}
			}
			msrPeriod = period;
			msrActiveChannel = activeChannel.clone();
			msrActiveChannelsCount = 0;
			for (int i = 0; i < msrActiveChannel.length; i++)
			{
				if (msrActiveChannel[i])
				{
					msrActiveChannelsCount++;
				}
			}
			switch (windowTypeIndex)
			{
				case 0:
				{
					msrWindowType = 0;
					break;
				}
				case 1:
				{
					msrWindowType = 1;
					break;
				}
				case 2:
				{
					msrWindowType = 2;
					break;
				}
			}
			switch (spectrumTypeIndex)
			{
				case 0:
				{
					msrSpectrumType = 0;
					break;
				}
				case 1:
				{
					msrSpectrumType = 1;
					break;
				}
			}
			switch (measureParamIndex)
			{
				case 0:
				{
					msrMeasureParam = 0;
					break;
				}
				case 1:
				{
					msrMeasureParam = 1;
					break;
				}
			}
			for (int ch = 0; ch < channelsCount; ch++)
			{
				switch (signalLevelIndex[ch])
				{
					case 0:
					{
						msrSignalLevel[ch] = 0;
						break;
					}
					case 1:
					{
						msrSignalLevel[ch] = 1;
						break;
					}
					case 2:
					{
						msrSignalLevel[ch] = 2;
						break;
					}
					case 3:
					{
						msrSignalLevel[ch] = 3;
						break;
					}
					case 4:
					{
						msrSignalLevel[ch] = 4;
						break;
					}
				}
			}
			msrObj = obj;

			if (!m_usbHandler.setRange(msrRange))
			{
				slaveControlVerb = SCV_SHOW_NOCONNECTION;
				return;
			}
			if (!m_usbHandler.setActiveChannels(msrActiveChannel))
			{
				slaveControlVerb = SCV_SHOW_NOCONNECTION;
				return;
			}
			if (!m_usbHandler.setSignalLevel(msrSignalLevel))
			{
				slaveControlVerb = SCV_SHOW_NOCONNECTION;
				return;
			}

			float scanTimeMin = 0F;
			switch (msrRange)
			{
				case 0:
				{
					scanTimeMin = m_usbHandler.getScanTimeRange100Min();
					break;
				}
				case 1:
				{
					scanTimeMin = m_usbHandler.getScanTimeRange1000Min();
					break;
				}
			}
			if (scanTimeMin < 0F)
			{
				slaveControlVerb = SCV_SHOW_NOCONNECTION;
				return;
			}
			msrScanTimeMin = scanTimeMin;
			if (msrPeriod < scanTimeMin)
			{
				slaveControlVerb = SCV_SHOW_SCANTIME_MIN_LESS;
				return;
			}

			float scanTimeMax = 0F;
			switch (msrRange)
			{
				case 0:
				{
					scanTimeMax = m_usbHandler.getScanTimeRange100Max();
					break;
				}
				case 1:
				{
					scanTimeMax = m_usbHandler.getScanTimeRange1000Max();
					break;
				}
			}
			if (scanTimeMax < 0F)
			{
				slaveControlVerb = SCV_SHOW_NOCONNECTION;
				return;
			}
			msrScanTimeMax = scanTimeMax;
			if (msrPeriod > scanTimeMax)
			{
				slaveControlVerb = SCV_SHOW_SCANTIME_MAX_MORE;
				return;
			}

			switch (msrRange)
			{
				case 0:
				{
					// The count is the period divided by 2 for range 0 and by 0.2 for range 1,
					// then cut to an integer. A 10.0 period in range 0 and a 1.0 period in range 1
					// both give 5.
					if (!m_usbHandler.setScanTimeRange100((int)(msrPeriod/2F)))
					{
						slaveControlVerb = SCV_SHOW_NOCONNECTION;
						return;
					}
					break;
				}
				case 1:
				{
					if (!m_usbHandler.setScanTimeRange1000((int)(msrPeriod/0.2F)))
					{
						slaveControlVerb = SCV_SHOW_NOCONNECTION;
						return;
					}
					break;
				}
			}

			// Wait 0.5 seconds
			sleep(500);

			if (!m_usbHandler.measure())
			{
				slaveControlVerb = SCV_SHOW_NOCONNECTION;
				return;
			}
			sendSlaveControlMessage(SCM_MEASURE);
			// Waits the period plus three seconds. A 2-second period means about 50 sleeps of 100
			// ms, each preceded by an abort check.
			for (float i = 0F; i < msrPeriod + 1F + 2F; i+=0.1F)
			{
				if (abortControlThread || abortControlOperation)
				{
					return;
				}
				sleep(100);
			}
			slaveControlVerb = SCV_READ_RESULT;
		}
		/**
		 * Builds the result the same way as the other worker. Here the samples are always read by
		 * each active channel's own index, so dotsList keeps channel order.
		 */
		private void readResult()
		{
			int nOfDots = 0;

			msrQuantization = m_usbHandler.getQuantization();
			if (msrQuantization < 0)
			{
				slaveControlVerb = SCV_SHOW_NOCONNECTION;
				return;
			}

			nOfDots = m_usbHandler.getMsrNumberOfDots();
			// Prints the sample count to the console on every read and adds a warning line when
			// the count is zero. A zero count is still accepted.
			if (nOfDots == 0)
				System.out.println("Внимание!!! Число точек равно нулю!!!");
			else
				System.out.println("Число точек равно: " + nOfDots);

			if (nOfDots < 0)
			{
				slaveControlVerb = SCV_SHOW_NOCONNECTION;
				return;
			}

			float[] msrK;
			msrK = m_usbHandler.getMsrK();
			if (msrK == null)
			{
				slaveControlVerb = SCV_SHOW_NOCONNECTION;
				return;
			}

			ArrayList dotsList = new ArrayList();
			short[] dots;
				{
					for (int ch = 0; ch < msrActiveChannel.length; ch++)
					{
						if (msrActiveChannel[ch])
						{
							dots = m_usbHandler.getMsrDots(ch, nOfDots);
							if (dots == null)
							{
								slaveControlVerb = SCV_SHOW_NOCONNECTION;
								return;
							}
							dotsList.add(dots);
						}
					}
				}

			Data.Item item = new Data.Item();

			int channelIndex = 0;
			// The nth entry in dotsList belongs to the nth active channel, which is why
			// channelIndex advances only for active channels.
			for (int ch = 0; ch < item.channels.length; ch++)
			{
				if (msrActiveChannel[ch])
				{
					item.channels[ch] = new Data.Channel();
					item.channels[ch].entrySignal = (short[]) dotsList.get(channelIndex);
					item.channels[ch].measureK = msrK[ch];
					channelIndex++;
				}
			}
			item.date = new GregorianCalendar();
			// msrNumber only increases when a result is saved, so measurements that are not saved
			// reuse the same number. objRus and objEng stay -1 until Save assigns an object id.
			item.number = msrNumber;
			item.period = msrPeriod;
			item.range = msrRange;
			item.quantization = msrQuantization;
			item.windowType = msrWindowType;
			item.spectrumType = msrSpectrumType;
			item.measureParam = msrMeasureParam;
			item.objRus = -1;
			item.objEng = -1;
			Data.calculateAll(item);
			// Publishes the result before SCM_REFRESH is posted, so refreshComponents finds the
			// new item when it runs on the event thread.
			currentItem = item;

			resultEnabled = true;
			saveEnabled = true;
			sendSlaveControlMessage(SCM_REFRESH);

			// With repeat on, the worker goes to the delay step and then measures again on the
			// same connection. Without repeat, it disconnects and stops.
			if (repeat)
			{
				slaveControlVerb = SCV_DELAY;
			}
			else
			{
				slaveControlVerb = SCV_DISCONNECT;
			}
		}
		/**
		 * Works like the other worker's delay step. It sleeps about delay x 10 times at 100 ms,
		 * breaking out early on an abort.
		 */
		private void delay()
		{
			if (SlaveFrame.delay > 0F)
			{
				sendSlaveControlMessage(SCM_DELAY);
				for (float i = 0F; i < SlaveFrame.delay; i+=0.1F)
				{
					if (abortControlThread || abortControlOperation)
					{
						break;
					}
					sleep(100);
				}
			}
			if (repeat)
			{
				slaveControlVerb = SCV_MEASURE;
			}
			else
			{
				slaveControlVerb = SCV_DISCONNECT;
			}
		}
		/**
		 * After disconnecting, the worker reconnects when repeat is on. Otherwise it goes idle and
		 * asks the event thread to click Stop.
		 */
		private void disconnect()
		{
			closeConnection();
			if (repeat)
			{
				slaveControlVerb = SCV_CONNECT;
			}
			else
			{
				slaveControlVerb = SCV_IDLE;
				sendSlaveControlMessage(SCM_STOP);
			}
		}

		/**
		 * Abort always ends with the worker idle and the connection closed, whatever step it was
		 * in.
		 */
		private void abort()
		{
			abortControlOperation = false;
			slaveControlVerb = SCV_IDLE;
			closeConnection();
		}
	}
	
	// Messages
	private static final int SCV_IDLE = 0;
	/**
	 * The worker's states. The event thread writes slaveControlVerb on Start, the worker writes it
	 * at the end of every step, and run() dispatches on it.
	 */
	private static final int SCV_CONNECT = 1;
	private static final int SCV_DISCONNECT = 2;
	private static final int SCV_MEASURE = 3;
	private static final int SCV_DELAY = 4;
	private static final int SCV_SHOW_NOCONNECTION = 5;
	private static final int SCV_SHOW_NOT_SUPPORTED_DEVICE = 6;
	private static final int SCV_SHOW_MEASURE_ERROR = 7;
	private static final int SCV_READ_RESULT = 8;
	private static final int SCV_SHOW_SCANTIME_MIN_LESS = 9;
	private static final int SCV_SHOW_SCANTIME_MAX_MORE = 10;
	private int slaveControlVerb = SCV_IDLE;

	// Statuses
	private static final int SCM_CONNECTING = 0;
	/**
	 * Status codes sent from the worker to slaveControl_execute. They are a separate set from the
	 * verbs, and codes 5, 7 and 10 trigger actions rather than plain status text.
	 */
	private static final int SCM_NOCONNECTION = 1;
	private static final int SCM_NOT_SUPPORTED_DEVICE = 2;
	private static final int SCM_DELAY = 3;
	private static final int SCM_MEASURE = 4;
	private static final int SCM_STOP = 5;
	private static final int SCM_MEASURE_ERROR = 6;
	private static final int SCM_REFRESH = 7;
	private static final int SCM_SCANTIME_MIN_LESS = 8;
	private static final int SCM_SCANTIME_MAX_MORE = 9;
	private static final int SCM_APPLICATION_ERROR = 10;

	private boolean resultEnabled = false;
	/**
	 * Set by the worker once a result exists. The Stop handler reads it to decide whether to
	 * enable Save, and Save clears it so that one item cannot be stored twice.
	 */
	private boolean saveEnabled = false;

	private SlaveControl slaveControl = new SlaveControl();
	private Object semaphore = new Object();	// Синхронизация
	/**
	 * Static, so numbering carries across windows. saveButton_actionPerformed increments it after
	 * each saved item.
	 */
	private static int msrNumber = 1;

	/**
	 * The device's limits are kept here so the status text for an out-of-range period can display
	 * them.
	 */
	private float msrScanTimeMin = 0.0f;
	private float msrScanTimeMax = 0.0f;

	private int msrRange = 0;
	/**
	 * Copied from the static period when the window is constructed. measure() overwrites it at the
	 * start of every measurement.
	 */
	private float msrPeriod = period;
	private boolean[] msrActiveChannel = new boolean[channelsCount];
		{
			for (int i = 0; i < msrActiveChannel.length; i++)
			{
				msrActiveChannel[i] = false;
			}
		}
	private int msrActiveChannelsCount = 0;
	private int msrQuantization = 1;
	private int msrWindowType = 0;
	private int msrMeasureParam = 1;
	private int msrSpectrumType = 0;
	/**
	 * Starts at 4 for every channel, matching the default signalLevelIndex.
	 */
	private int msrSignalLevel[] = new int[channelsCount];
		{
			for (int i = 0; i < msrSignalLevel.length; i++)
			{
				msrSignalLevel[i] = 4;
			}
		}
	private String msrObj = "";
	
	/**
	 * Parsed with a NumberFormat whose decimal separator is the comma, whatever the default
	 * locale.
	 */
	private static final String PERIOD_LOW_FREQ_ARRAY[] = 
	{
		"2,0",
		"4,0",
		"6,0",
		"8,0",
		"10,0",
		"12,0",
		"14,0",
		"16,0",
		"18,0",
		"20,0"
	};
	
	/**
	 * The high-range list. Its entries use the same decimal-comma format as the low-range list.
	 */
	private static final String PERIOD_HI_FREQ_ARRAY[] = 
	{
		"0,2",
		"0,4",
		"0,6",
		"0,8",
		"1,0",
		"1,2",
		"1,4",
		"1,6",
		"1,8",
		"2,0"
	};	
	
	/**
	 * Written by the worker when a step throws. It is read on the event thread when the error
	 * dialog is built.
	 */
	private String m_strErrorMessage = "";
	private String getErrorMessage()
	{
		return m_strErrorMessage;
	}
	
	/**
	 * Runs on the event thread for each status code posted by the worker. Most codes only set the
	 * status text. SCM_STOP clicks Stop, and doClick has no effect if Stop is already disabled.
	 * SCM_REFRESH redraws the charts.
	 */
	private void slaveControl_execute(SlaveControlEvent e)
	{
		switch (e.getMessage())
		{
			case SCM_CONNECTING:
			{
				setStatusText(Global.getResourceText(4001));
				break;
			}
			case SCM_NOCONNECTION:
			{
				setStatusText(Global.getResourceText(4000));
				break;
			}
			case SCM_NOT_SUPPORTED_DEVICE:
			{
				setStatusText(Global.getResourceText(4006));
				break;
			}
			case SCM_DELAY:
			{
				setStatusText(Global.getResourceText(4002));
				break;
			}
			case SCM_MEASURE:
			{
				setStatusText(Global.getResourceText(4003));
				break;
			}
			case SCM_STOP:
			{
				stopButton.doClick();
				break;
			}
			case SCM_MEASURE_ERROR:
			{
				setStatusText(Global.getResourceText(4005));
				break;
			}
			case SCM_REFRESH:
			{
				refreshComponents();
				break;
			}
			case SCM_SCANTIME_MIN_LESS:
			{
				// Adds the device limit to the message with exactly one decimal in the default
				// locale. A limit of 2 shows as "2.0" under an English locale.
				NumberFormat nf = NumberFormat.getInstance();
				nf.setMinimumFractionDigits(1);
				nf.setMaximumFractionDigits(1);
				setStatusText(Global.getResourceText(3828) + nf.format(msrScanTimeMin) + Global.getResourceText(3829));
				break;
			}
			case SCM_SCANTIME_MAX_MORE:
			{
				NumberFormat nf = NumberFormat.getInstance();
				nf.setMinimumFractionDigits(1);
				nf.setMaximumFractionDigits(1);
				setStatusText(Global.getResourceText(3830) + nf.format(msrScanTimeMax) + Global.getResourceText(3831));
				break;
			}
			case SCM_APPLICATION_ERROR:
			{
				// A single localized button. The text of the stack trace captured by
				// UsbControlWorker.run becomes the message.
				Object[] buttons =
				{ Global.getResourceText(1006) };
				JOptionPane optionPane = new JOptionPane(
						getErrorMessage(),
						JOptionPane.ERROR_MESSAGE,
						JOptionPane.DEFAULT_OPTION,
						null, buttons, buttons[0]);
				
				optionPane.createDialog(this, Global.getResourceText(2103)).setVisible(true);
				break;
			}
		}
	}
	/**
	 * A leading space keeps the text away from the edge of the bevelled status border.
	 */
	private void setStatusText(String text)
	{
		statusLabel.setText(" " + text);
	}
	/**
	 * Redraws this window's charts from currentItem. The shared frames get the item and the
	 * active-channel flags only while this window is their supervisor.
	 */
	private void refreshComponents()
	{
		Data.Item item;
		// Reads currentItem once into a local, so both refresh calls and the shared frames all see
		// the same item.
		synchronized(semaphore)
		{
			item =  currentItem;
		}

		refreshSignalCharts(item);
		refreshSpectrumCharts(item);

		if (Global.spectrumFrame != null)
		{
			if (Global.spectrumFrame.getSupervisor() == this)
			{
				Global.spectrumFrame.setCurrentItem(item);

				for (int i=0; i<channelsCount; i++)
				{
					Global.spectrumFrame.setActiveChannel(i, activeChannel[i]);
				}
			}
		}

		if (Global.signalFrame != null)
		{
			if (Global.signalFrame.getSupervisor() == this)
			{
				Global.signalFrame.setCurrentItem(item);

				for (int i=0; i<channelsCount; i++)
				{
					Global.signalFrame.setActiveChannel(i, activeChannel[i]);
				}
			}
		}
	}
	/**
	 * Clears each line before plotting, so a channel with no data shows an empty chart. Sample j
	 * is plotted at x = j x period / n and y = measureK x sample. With 1000 samples over a
	 * 2-second period, sample 500 lands at x = 1.0.
	 */
	private void refreshSignalCharts(Data.Item item)
	{
		for (int i=0; i<channelsCount; i++)
		{
			LineChart chart = signalChart[i];
			LineChart.Line line = chart.getLines().get(0);

			line.removeAllPoints();
			if ((item != null) && (item.channels[i] != null))
			{
				float period = item.period;
				short[] signal = item.channels[i].entrySignal;
				if (signal != null)
				{
					int n = signal.length;
					float k = item.channels[i].measureK;

					for (int j=0; j<n; j++)
					{
						line.addPoint(new Point2D.Float((j * period) / n, k * signal[j]));
					}
				}
			}

			chart.repaint();
		}
	}
	/**
	 * Rebuilds the spectrum line and both sets of octave bars from the item's spectrum, octave1
	 * and octave3 arrays. Any of them that is null leaves its chart empty.
	 */
	private void refreshSpectrumCharts(Data.Item item)
	{
		for (int i=0; i<channelsCount; i++)
		{
			spectrumChart[i].getLines().get(0).removeAllPoints();
			octave1Chart[i].getBars().removeAll();
			octave3Chart[i].getBars().removeAll();

			if (item != null)
			{
				Data.Channel channel = item.channels[i];
				if (channel != null)
				{
					if (channel.spectrum != null)
					{
						Spectrum[] spectrum = channel.spectrum;
						TriChart.Line line = spectrumChart[i].getLines().get(0);
						for (int j=0; j<spectrum.length; j++)
						{
							Point2D point = new Point2D.Float(spectrum[j].frequency, spectrum[j].amplitude);
							line.addPoint(point);
						}
					}

					if (channel.octave1 != null)
					{
						Spectrum[] octave1 = channel.octave1;
						BarChart.Bars bars = octave1Chart[i].getBars();
						for (int j=0; j<octave1.length; j++)
						{
							BarChart.Bar bar = new BarChart.Bar();
							bar.setColor(Global.channelColor[i]);
							bar.setPoint(new Point2D.Float(octave1[j].frequency, octave1[j].amplitude));
							// Only bars with an even index get a frequency label, so labels appear
							// under bars 0, 2, 4 and so on.
							if (j%2 == 0)
							{
								bar.setTextX(Global.frequencyToStr(octave1[j].frequency, 1));							
							}
							bars.add(bar);
						}
					}

					if (channel.octave3 != null)
					{
						Spectrum[] octave3 = channel.octave3;
						BarChart.Bars bars = octave3Chart[i].getBars();
						for (int j=0; j<octave3.length; j++)
						{
							BarChart.Bar bar = new BarChart.Bar();
							bar.setColor(Global.channelColor[i]);
							bar.setPoint(new Point2D.Float(octave3[j].frequency, octave3[j].amplitude));
							if (j%2 == 0)
							{
								bar.setTextX(Global.frequencyToStr(octave3[j].frequency, 1));
							}
							bars.add(bar);
						}
					}
				}
			}

			spectrumChart[i].repaint();
			octave1Chart[i].repaint();
			octave3Chart[i].repaint();
		}
	}

	// Buttons

	private void button_actionPerformed(ActionEvent e)
	{
		// The checks are separate ifs, each matching one button by identity, and each event has a
		// single source.
		Object o = e.getSource();
		if (o == startButton)
		{
			startButton_actionPerformed(e);
		}
		if (o == stopButton)
		{
			stopButton_actionPerformed(e);
		}
		if (o == saveButton)
		{
			saveButton_actionPerformed(e);
		}
	}
	/**
	 * The abort flag is cleared before the verb is set, so a new run does not start out aborted.
	 * The worker picks up SCV_CONNECT on its next pass, within about 100 ms when idle.
	 */
	private void startButton_actionPerformed(ActionEvent e)
	{
		abortControlOperation = false;
		startButton.setEnabled(false);
		saveButton.setEnabled(false);
		stopButton.setEnabled(true);
		slaveControlVerb = SCV_CONNECT;
	}
	/**
	 * Blocks the event thread until the worker clears the flag. That happens after the worker's
	 * current step returns: within about 100 ms when idle or waiting, or later if a device call is
	 * in progress. Save is re-enabled only when a result is waiting to be saved.
	 */
	private void stopButton_actionPerformed(ActionEvent e)
	{
		abortControlOperation = true;
		// While this loop spins, the event thread handles no other events. That includes events
		// the worker posts, which stay queued until it finishes.
		while (abortControlOperation)
		{
		}

		stopButton.setEnabled(false);
		startButton.setEnabled(true);
		if (saveEnabled)
		{
			saveButton.setEnabled(true);
		}

		setStatusText("");	// Clear
	}
	/**
	 * Only reachable after a result has been published, because saveEnabled is set only in
	 * readResult, after currentItem is assigned.
	 */
	private void saveButton_actionPerformed(ActionEvent e)
	{
		saveButton.setEnabled(false);
		saveEnabled = false;

		// The comments currently in the text area are written into the item that is about to be
		// stored.
		currentItem.comments = commentsTextArea.getText();

		String language = Global.languageResource.getLanguage();
		// The object is the one recorded at the start of the measurement, looked up under the
		// current language. A new object gets the last id plus one.
		int itemId = Global.data.objList.find(msrObj, language);
		if (itemId < 0)
		{
			Data.Obj obj = new Data.Obj();
			obj.name = msrObj;
			obj.language = language;
			obj.id = Global.data.objList.getLastId() + 1;
			Global.data.objList.add(obj);
			itemId = obj.id;
		}

		// The id goes into objEng or objRus depending on the language. Any other language leaves
		// both at -1.
		if (language.compareToIgnoreCase("english") == 0)
		{
			currentItem.objEng = itemId;
		}
		if (language.compareToIgnoreCase("russian") == 0)
		{
			currentItem.objRus = itemId;
		}

		Global.data.dataList.add(currentItem);
		// The item is appended as it stands, and the counter moves on so the next measurement gets
		// the next number. The main frame is then told that data was added.
		msrNumber++;
		Global.mainFrame.dataAppended();
	}
}
