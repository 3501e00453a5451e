/*
 * Shows a month calendar panel: a header for stepping or choosing month and year, a grid of 42 day
 * labels, and a footer with a Today link and the current date. One Calendar holds the selected
 * date. Mouse, combo, popup-item and spinner handlers change it, many of them through trySetYear,
 * trySetMonth or trySetDay, which refuse dates before minDate, and then call refresh to redraw the
 * header and grid. showPopup places the panel in a DatePickerPopup that re-shows itself on hide
 * requests unless suppressPopupHide is set. For that reason hidePopup and refresh raise the flag
 * around real hides. A day click notifies the optional CChangeListener and closes the popup.
 */
package com.melsanor.gui.swing;

import com.melsanor.gui.CChangeListener;
import com.melsanor.gui.CDateChooser;
import com.melsanor.gui.IconCache;
import com.melsanor.util.Resources;
import com.melsanor.util.Util;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseEvent;
import java.text.DateFormat;
import java.text.DateFormatSymbols;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JSeparator;
import javax.swing.JSpinner;
import javax.swing.SpinnerNumberModel;
import javax.swing.SwingConstants;
import javax.swing.UIManager;
import javax.swing.border.Border;
import javax.swing.border.EmptyBorder;
import javax.swing.event.ChangeEvent;

/**
 * Date picker
 */
public class DatePicker extends JPanel implements CDateChooser, ActionListener, javax.swing.event.ChangeListener, java.awt.event.MouseListener
{
	/**
	 * Colors are read from the look and feel once, when the class loads, so a later look-and-feel
	 * switch does not change them.
	 */
	private static final Color activeTitleBackground	= UIManager.getColor("InternalFrame.activeTitleBackground");
	private static final Color	activeTitleForeground = UIManager.getColor("InternalFrame.activeTitleForeground");
	/**
	 * Darker variant of the active title background, used for the weekday headers and the Today
	 * link; null when the look and feel has no such color.
	 */
	private static final Color activeTitleShadow = (UIManager.getColor("InternalFrame.activeTitleBackground") != null) ? UIManager.getColor("InternalFrame.activeTitleBackground").darker() : null;
	private static final Color inactiveTitleBackground = UIManager.getColor("InternalFrame.inactiveTitleBackground");
	private static final Border emptyBorder = new EmptyBorder(1,1,1,1);
	private static final Border	selectedDayBorder = new RoundedLineBorder(activeTitleBackground, inactiveTitleBackground);
	private static final Border dayHoverBorder = new RoundedLineBorder(activeTitleBackground, null);
	private static final Border headerHoverBorder = new RoundedLineBorder(activeTitleForeground, null);
	private static final Font labelFont = UIManager.getFont("Label.font").deriveFont(Font.PLAIN);
	private static final Font dayFont = UIManager.getFont("Label.font").deriveFont(Font.PLAIN);
	/**
	 * Preferred cell size, applied to header and day labels only in compact layout.
	 */
	private static final Dimension cellSize = new Dimension(25,25);
	private CChangeListener		   changeListener = null;
	/**
	 * selectedDayLabel points at the grid label now framed with selectedDayBorder, so refresh can
	 * clear that frame before framing the new day.
	 */
	private JLabel								 prevButton,
													nextButton,
													yearLabel,
													monthLabel,
													selectedDayLabel = null,
													todayLabel;
	private JSpinner							 yearSpinner;
	private JComboBox						   monthCombo;
	private JPanel                 dayGrid;
	private Component							 owner;
	/**
	 * Created by showPopup and dropped by hidePopup, so null means the panel is not currently
	 * shown as a popup.
	 */
	private JPopupMenu						 popup = null;
	private JMenuItem							 yearItems[];
	/**
	 * Six rows of seven cells: at most six leading previous-month days plus 31 days fill 37 cells.
	 */
	private JLabel								 dayLabels[] = new JLabel[42];
	private JPopupMenu						 monthPopup, yearPopup;
	private String								 monthNames[];
	/**
	 * Read by DatePickerPopup through isSuppressingPopupHide; while true, a hide request really
	 * hides instead of turning into a re-show.
	 */
	private boolean								 suppressPopupHide = false;
	private Calendar							 calendar;
	/**
	 * Earliest selectable date, or null for no limit; only year, month and day are compared.
	 */
	private Calendar							 minDate = null;
	/**
	 * When set, refresh removes sixth-row labels that hold only next-month days.
	 */
	private boolean								 hideEmptyRows = false;
	private boolean                dayLabelsEnabled = true;
	private boolean                compactLayout = false;

	/**
	 * buildUi must run before setCalendar, because refresh writes into the labels that buildUi
	 * creates.
	 */
	public DatePicker(Component owner)
	{
		this.owner = owner;
		setLayout(new BorderLayout(3,3));
		setBorder(emptyBorder);
		buildUi();
		setCalendar(Calendar.getInstance());
	}
	
	/**
	 * Set currently selected date
	 */
	public void setCalendar(Calendar c) {
		// Null selects the current date; otherwise a clone is stored, so the caller's Calendar is
		// not shared with the picker.
		if (c == null)
			this.calendar = Calendar.getInstance();
		else
			this.calendar = (Calendar) c.clone();
		refresh();
	}
	
	/**
	 * Get currently selected date
	 */
	public Calendar getCalendar() {return (Calendar) calendar.clone();}
	
	/**
	 * Get the currently selected date
	 */
	public Date getDate() {return calendar.getTime();}
	
	/**
	 * Set the currently selected date
	 */
	public void setDate(Date d) {
		// Changes the stored Calendar in place and redraws.
		calendar.setTime(d);
		refresh();
	}
	
	/**
	 * Puts the calendar in a mode where the user
	 * can't select dates before this date
	 *
	 * @param d	 The earliest date the user may select
	 *
	 */
	public void setStartDate(Date d)
	{
		// The limit Calendar is created once and then reused; nothing is redrawn here, so the
		// limit applies from the next click or hover.
		if (minDate == null)
			minDate = Calendar.getInstance();
		minDate.setTime(d);
	}
	
	/**
	 * The CBorder must also be a Swing Border; otherwise the cast throws ClassCastException.
	 */
	public void setBorder(com.melsanor.gui.border.CBorder border) {super.setBorder((javax.swing.border.Border)border);}
	/**
	 * Sets the CChangeListener for the Change
	 * event which occurs when the user chooses a day.  If no CChangeListener
	 * is set, no change event is fired.
	 */
	public void setChangeListener(CChangeListener l) {changeListener = l;}

	/**
	 * Takes effect at the next refresh; labels already removed come back only once they hold
	 * current-month days again.
	 */
	public void setHideEmptyRows(boolean hide)
	{
		hideEmptyRows = hide;
	}
  
  public void setDayLabelsEnabled(boolean enabled)
  {
    dayLabelsEnabled = enabled;
  }
  
  /**
   * Builds the header, the day grid and the footer
   */
	private void buildUi()
  {
		JPanel topPanel = new JPanel(new BorderLayout(5,5));
		topPanel.setBorder(new EmptyBorder(2,2,2,2));
		topPanel.setBackground(activeTitleBackground);

		NamedImageIcon prevIcon = loadDialogIcon("PREV_OFF_ICON");
		NamedImageIcon nextIcon = loadDialogIcon("NEXT_OFF_ICON");
		String prevText = "";
		String nextText = "";
		// If either arrow icon is missing, both labels fall back to text arrows.
		if (prevIcon == null || nextIcon == null)
		{
			prevText = "<<";
			nextText = ">>";
		}
		prevButton = new JLabel(prevText, SwingConstants.CENTER);
		prevButton.setBackground(UIManager.getColor("Menu.selectionBackground"));
		prevButton.setIcon(prevIcon);
		prevButton.addMouseListener(this);
		topPanel.add(prevButton, BorderLayout.WEST);

		DateFormatSymbols myDateFormatSymbols = new DateFormatSymbols(Resources.getLocale());
		monthNames = myDateFormatSymbols.getMonths();
		// Keeps indexes 0 to 11 aligned with Calendar.MONTH values, which monthCombo, the month
		// popup and refresh rely on.
		if (monthNames.length == 13) // Remove empty month in last position
		{
			String tmp[] = new String[12];
			System.arraycopy(monthNames, 0, tmp, 0, 12);
			monthNames = tmp;
		}
		// The first month name is only initial text; refresh sets the real month.
		monthLabel = new JLabel(monthNames[0], SwingConstants.CENTER);
		monthLabel.setForeground(activeTitleForeground);
		monthLabel.setBackground(activeTitleBackground);
		monthLabel.setBorder(emptyBorder);
		monthLabel.addMouseListener(this);
		monthCombo = new JComboBox(monthNames);
		monthCombo.addActionListener(this);
		monthPopup = new JPopupMenu();
		for (int i = 0; i < monthNames.length; i++)
		{
			JMenuItem item = new JMenuItem(monthNames[i]);
			item.addActionListener(this);
			monthPopup.add(item);
		}

		// Placeholder year text, replaced by refresh.
		yearLabel = new JLabel("2006", SwingConstants.CENTER);
		yearLabel.setForeground(activeTitleForeground);
		yearLabel.setBorder(emptyBorder);
		yearLabel.addMouseListener(this);

		// The spinner starts at 2006 within the range 1972 to 2020; refresh sets it to the
		// selected year.
		yearSpinner = new JSpinner(new SpinnerNumberModel(2006,1972,2020,1));
		yearSpinner.setEditor(new JSpinner.NumberEditor(yearSpinner,"#"));
		yearSpinner.addChangeListener(this);

		yearPopup = new JPopupMenu();
		// Seven year items; their texts are rewritten each time the year popup opens.
		yearItems = new JMenuItem[7];
		for (int i = 0; i < 7; i++)
		{
			yearItems[i] = new JMenuItem(java.lang.Integer.toString(2006+i));
			yearItems[i].addActionListener(this);
			yearPopup.add(yearItems[i]);
		}
		
		JPanel monthYearPanel = new JPanel(new java.awt.GridLayout(1,0,5,0));
		monthYearPanel.setBackground(activeTitleBackground);
		monthYearPanel.add(monthLabel);
		monthYearPanel.add(yearLabel);		
		topPanel.add(monthYearPanel, BorderLayout.CENTER);

		nextButton = new JLabel(nextText, JLabel.CENTER);
		nextButton.setIcon(loadDialogIcon("NEXT_OFF_ICON"));
		nextButton.addMouseListener(this);
		topPanel.add(nextButton, BorderLayout.EAST);
		
		add(topPanel, BorderLayout.NORTH);

		//
		// create grid of *days*
		//
		JPanel dayHeaderGrid   = new JPanel(new BorderLayout(0,0));
		dayHeaderGrid.setBorder(new EmptyBorder(0,0,0,0));
		int horizontalGap = 10;
		int verticalGap   = 2; 
		// Compact layout shrinks the gaps of both grids to 1 and fixes cells at cellSize.
		if (compactLayout)
		{
			horizontalGap = 1;
			verticalGap   = 1;
		}
		JPanel labelGrid = new JPanel(new GridLayout(0,7,horizontalGap,verticalGap));
		labelGrid.setBorder(new EmptyBorder(0,5,0,5));
		// getShortWeekdays is indexed by Calendar day constants from 1 (Sunday) to 7, so the
		// header always starts on Sunday and index 0 is skipped.
		String myWeekdays[] = myDateFormatSymbols.getShortWeekdays();
		for (int i = 1; i < 8; i++)
		{
			String weekday = myWeekdays[i];
			// Names longer than two characters are cut to their first two.
			if (weekday.length() > 2)
				weekday = weekday.substring(0,2);
			JLabel tmpLabel = new JLabel(weekday, SwingConstants.CENTER);
			tmpLabel.setForeground(activeTitleShadow);
			if (compactLayout)
				tmpLabel.setPreferredSize(cellSize);
			tmpLabel.setFont(labelFont);
			labelGrid.add(tmpLabel);
		}
		dayHeaderGrid.add(labelGrid, BorderLayout.CENTER);
		dayHeaderGrid.add(new JSeparator(), BorderLayout.SOUTH);
		
		dayGrid = new JPanel(new GridLayout(0,7,horizontalGap,verticalGap));
		dayGrid.setBorder(new EmptyBorder(0,5,0,5));
		// Every day label shares this panel as its mouse listener; the handlers tell day labels
		// from header labels by identity.
		for (int i = 0; i < 42; i++)
		{
			JLabel label = new JLabel("", SwingConstants.CENTER);
			if (compactLayout)
				label.setPreferredSize(cellSize);
			label.setFont(dayFont);
			label.setBorder(emptyBorder);
			label.addMouseListener(this);
			dayGrid.add(label);
			dayLabels[i] = label;
		}

		//
		// create today label
		//
		JPanel footerPanel = new JPanel(new FlowLayout());
		// The locale is saved, set again to the same value and restored around loading the TODAY
		// string; if that resource is missing, the English word is used.
		Locale temp = Resources.getLocale();
		Resources.setLocale(Resources.getLocale());
		String todayText = Resources.loadDialogString("TODAY");
		if (todayText == null)
			todayText = "Today";
		// Underlined through HTML; clicking it jumps to the current date.
		todayLabel = new JLabel("<html> <u>" + todayText + "</u> </html>");
		Resources.setLocale(temp);
		todayLabel.setFont(labelFont);
		todayLabel.setForeground(activeTitleShadow);
		todayLabel.addMouseListener(this);
		footerPanel.add(todayLabel);

		//
		// create current date label
		//
		String currentDateString = DateFormat.getDateInstance(DateFormat.LONG, Resources.getLocale()).format(new Date());
		// This date is formatted once, when the panel is built, and is not updated afterward.
		JLabel currentDateLabel = new JLabel("<html> " + currentDateString + " </html>");
		currentDateLabel.setFont(labelFont);
		footerPanel.add(currentDateLabel);

		addCompletedPanel(dayHeaderGrid, dayGrid, footerPanel);
	}
	
	/**
	 * Stacks the weekday header, the day grid and the footer in one nested panel in this panel's
	 * center, below the header that buildUi placed north.
	 */
	private void addCompletedPanel(JPanel dayHeaderGrid, JPanel gridPanel, JPanel footerPanel)
  {
    JPanel mainPanel = new JPanel(new java.awt.BorderLayout());
    mainPanel.add(dayHeaderGrid, java.awt.BorderLayout.NORTH);
    mainPanel.add(gridPanel, java.awt.BorderLayout.CENTER);
    mainPanel.add(footerPanel, java.awt.BorderLayout.SOUTH);
    this.add(mainPanel, java.awt.BorderLayout.CENTER);
	}

	//
	// refresh display
	//
	private void refresh()
  {
		// Redraws from calendar: the month and year texts, the spinner and the combo, then all 42
		// labels filled from an offset derived from the selected day's week and weekday.
		Calendar currentCal = calendar;
		int y = currentCal.get(java.util.Calendar.YEAR);
		yearLabel.setText(Integer.toString(y));
		yearSpinner.setValue(new Integer(y));

		int m = currentCal.get(java.util.Calendar.MONTH);
		monthCombo.setSelectedIndex(m);
		monthLabel.setText(monthNames[m]);
		// Clears the old frame first; the loop below frames the new selected day.
		if (selectedDayLabel != null)
			selectedDayLabel.setBorder(emptyBorder);

		// Day d lands at index d + offset - 2, so the 1st sits in column offset - 1. For example,
		// with Sunday-first weeks, take a month starting on Wednesday with the 10th (a Friday in
		// week 2) selected: offset = 14 - (7 - 6) - 9 = 4, which puts day 1 at index 3, the
		// Wednesday column.
		int weekOfMonth = currentCal.get(Calendar.WEEK_OF_MONTH);
		int dayOfMonth = currentCal.get(Calendar.DAY_OF_MONTH);
		// calculate what the offset should be
		int offset = (7 * weekOfMonth) - ((7 - currentCal.get(Calendar.DAY_OF_WEEK))) - (dayOfMonth-1);
		// get last day of month
		Calendar c = (Calendar)currentCal.clone();
		// roll on MONTH wraps January to December without touching the year, so the year is
		// stepped back first to reach the previous year's December.
		if (c.get(java.util.Calendar.MONTH) == java.util.Calendar.JANUARY)
			c.roll(Calendar.YEAR, -1);
		c.roll(Calendar.MONTH, -1);
		int lastDayOfPreviousMonth = lastDayOfMonth(c);
		int lastDayOfMonth = lastDayOfMonth(currentCal);

		// Set whenever a label is removed from or re-added to dayGrid, meaning the grid's row
		// count changed.
		int rowsChanged = 0;
		for (int i = 0; i < 42; i++)
		{
			JLabel lab = dayLabels[i];
			// Values below 1 map onto the previous month's end. For example, with offset 4 and a
			// 30-day previous month, indexes 0 to 2 show 28, 29 and 30.
			int day = (i+2) - offset;
			if (day < 1)
			{
				// previous month numbers
				lab.setText(java.lang.Integer.toString(lastDayOfPreviousMonth + day));
				// Disabled labels mark days outside the shown month; mouseClicked and isDayAllowed
				// rely on this flag.
				lab.setEnabled(false);
			} 
      else if (day > lastDayOfMonth)
			{
				//next month numbers
				lab.setText(Integer.toString(day - lastDayOfMonth));
				lab.setEnabled(false);
        
				// don't display next month numbers in the 6th row
				if (hideEmptyRows && i > 34 && lab.isVisible())
				{
					// Indexes 35 to 41 form the sixth row. Removed labels always form a trailing
					// run of it, so re-adding them later in ascending index order restores their
					// positions.
					lab.setVisible(false);
					dayGrid.remove(lab);
					rowsChanged = 1;
				}
			} 
      else
			{
				// must be current month numbers
				lab.setText(Integer.toString(day));
				lab.setEnabled(true);
					
				// Always ensure that potentially hidden rows are shown again
				if (!lab.isVisible())
				{
					// A re-added label goes to the end of dayGrid.
					dayGrid.add(lab);
					lab.setVisible(true);
					rowsChanged = 1;
				}
				if (day == dayOfMonth)
				{
					selectedDayLabel = dayLabels[i];
					selectedDayLabel.setBorder(selectedDayBorder);
				}
			}
		} 
		// re-show the popup so that it adapts to the changed number of rows
		if (hideEmptyRows && rowsChanged > 0 && popup != null && popup.isVisible())
		{
			// The popup is hidden and shown again so it resizes to the new row count.
			// suppressPopupHide lets the hide pass through DatePickerPopup instead of turning into
			// a re-show.
			suppressPopupHide = true;
			popup.setVisible(false);
			suppressPopupHide = false;
			popup.setVisible(true);
		}
	}

	private int lastDayOfMonth(Calendar c)
	{
		// Starts at day 28, which every month has, and rolls forward one day at a time until the
		// roll wraps to 1. In a 30-day month, days 28, 29 and 30 pass, the next roll gives 1 with
		// i = 31, and 30 is returned. If an exception occurs, 28 is returned.
		int i = 28;
		try
		{
			Calendar cc = (Calendar) c.clone();
			cc.set(Calendar.DAY_OF_MONTH, i);
			while (i <= cc.get(Calendar.DAY_OF_MONTH))
			{
				cc.roll(Calendar.DAY_OF_MONTH,1);
				i++;
			}
			return i-1;
		} catch (Exception ex) {}
		return i;
	}

	/**
	 * A month or year was chosen from the combo box or a popup menu
	 */
	public void actionPerformed(ActionEvent e) {
		// month clicked
		if (e.getSource() == monthCombo) {
			// The combo index equals the Calendar.MONTH value, because monthNames holds 12 names
			// in calendar order.
			int index = monthCombo.getSelectedIndex();
			if (trySetMonth(index))
				refresh();
		// menu item clicked
		} else {
			JMenuItem item = (JMenuItem) e.getSource();
			String text = item.getText();
			// Popup items are told apart by their first character: a digit means a year item,
			// anything else is a month name matched against monthNames.
			if (Character.digit(text.charAt(0),10) < 0) {
				// month
				for (int i=0; i < monthNames.length; i++)
					if (text.equals(monthNames[i])) {
						int index = i;
						if (trySetMonth(index))
							refresh();
						return;
					}
			} else {
				try {
					// A year item whose text does not parse is ignored.
					int y = Integer.parseInt(text);
					if (trySetYear(y))
						refresh();
				} catch (NumberFormatException ex) {}
			}
		}
	}

	/**
	 * Copies only year, month and day; the target keeps its own time of day.
	 */
	private void copyDate(Calendar cTarget, Calendar cSrc)
	{		
		cTarget.set(cSrc.get(Calendar.YEAR),
								cSrc.get(Calendar.MONTH),
								cSrc.get(Calendar.DAY_OF_MONTH));  													
	}

	/**
	 * Refused when the new year, combined with the current month and day, falls before minDate.
	 */
	private boolean trySetYear(int y)
	{
		if (isBeforeMinDate(y, calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH)))
			return false;
		calendar.set(Calendar.YEAR, y);
		return true;
	}

	private boolean trySetMonth(int m)
	{
		// The clone is moved to day 1 before its month changes so it cannot overflow; the new
		// month's length then caps the day, so day 31 moved to a 30-day month becomes 30.
		Calendar target = (Calendar) calendar.clone();
		target.set(Calendar.DAY_OF_MONTH, 1);
		target.set(Calendar.MONTH, m);
		int d = Math.min(calendar.get(Calendar.DAY_OF_MONTH), target.getActualMaximum(Calendar.DAY_OF_MONTH));
		if (isBeforeMinDate(calendar.get(Calendar.YEAR), m, d))
			return false;
		calendar.set(calendar.get(Calendar.YEAR), m, d);
		return true;
	}

	private boolean trySetDay(int d)
	{
		if (isBeforeMinDate(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), d))
			return false;
		calendar.set(Calendar.DAY_OF_MONTH, d);
		return true;
	}

	private boolean isDisabledDate(Calendar c)
	{
		return isBeforeMinDate(c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DAY_OF_MONTH));		
	}

	/**
	 * Compares year, then month, then day; a date equal to minDate is allowed, and every date is
	 * allowed when minDate is null.
	 */
	private boolean isBeforeMinDate(int y, int m, int d)
	{
		if (minDate == null)
			return false;
		
		if (y < minDate.get(Calendar.YEAR))
			return true;
		else if (y > minDate.get(Calendar.YEAR))
			return false;

		// same year
		if (m < minDate.get(Calendar.MONTH))
			return true;
		else if (m > minDate.get(Calendar.MONTH))
			return false;

		// same month
		if (d < minDate.get(Calendar.DATE))
			return true;
		
		return false;
	}
	
	
	/**
	 * Spinner was spun
	 */
	public void stateChanged(ChangeEvent e) {
		if (e.getSource() == yearSpinner) {
			// Writes the spinner's year into calendar and redraws.
			int y = ((Integer)yearSpinner.getValue()).intValue();
			calendar.set(Calendar.YEAR, y);
			refresh();
		}
	}

	/**
	 * Fired when the user clicks on a label to select a
	 * specific date
	 */
	public void mouseClicked(MouseEvent e)
  {		
		if (e.getSource() instanceof JLabel) {
			JLabel lab = (JLabel) e.getSource();
			if (lab == prevButton)
      {								
				Calendar previousMonthDate = previousMonthCalendar();

				// Stepping back into minDate's month raises the day to minDate's day, so the step
				// lands on the earliest allowed date instead of being refused.
				if (minDate != null &&
						previousMonthDate.get(Calendar.YEAR) == minDate.get(Calendar.YEAR) &&
						previousMonthDate.get(Calendar.MONTH) == minDate.get(Calendar.MONTH) &&
						previousMonthDate.get(Calendar.DATE) <= minDate.get(Calendar.DATE))
				{					
					previousMonthDate.set(Calendar.DATE, minDate.get(Calendar.DATE));
				}

				// Still refused when the whole previous month lies before minDate.
				if (isDisabledDate(previousMonthDate))
					return;
				copyDate(calendar, previousMonthDate);
				refresh();

			}
      else if (lab == nextButton)
      {
				advanceMonth();
				refresh();
			}
      else if (lab == todayLabel)
      {
				// Jumps to the current date and time.
				calendar.setTime(new Date());
				refresh();
			}
      else if (lab == monthLabel || lab == yearLabel)
      {
				// handled in mouseReleased
			}
      else
      {
				// Enabled labels hold days of the shown month.
				if (lab.isEnabled())
				{
					if (!trySetDay(Integer.parseInt(lab.getText())))
						return;
					refresh();
				}
				else
				{
					// check for previous date
					int dayOfMonthClicked = Integer.parseInt(lab.getText());
					
					// A disabled number below 15 can only be a next-month day: at most 14 cells
					// remain after 28 or more month days. Previous-month numbers are at least 23,
					// since at most six come from a month of 28 or more days.
					if (dayOfMonthClicked < 15)
					{	// next month
						// advanceMonth moves to the following month, and the clicked day is then
						// set in it.
						advanceMonth();
						calendar.set(Calendar.DAY_OF_MONTH, dayOfMonthClicked);
						refresh();
					}
					else
					{
						Calendar previousMonthDate = previousMonthCalendar();
						previousMonthDate.set(Calendar.DAY_OF_MONTH, dayOfMonthClicked);
						if (isDisabledDate(previousMonthDate))
							return;
						copyDate(calendar, previousMonthDate);
						refresh();
					}
				}
				
				// notify changelistener that date was changed
				if (changeListener != null)
					changeListener.stateChanged(new java.util.EventObject(this));
				// close up shop
				hidePopup();
			}
		} 
    else if (e.getSource() == popup)
    {
			// hide popup on any mouse click
			if (Util.isRightButtonPressed(e))
				hidePopup();
			else
			{	// make sure other popups go away
				// Any other click on the popup only closes the month or year menus that are open.
				if (monthPopup.isVisible())
					monthPopup.setVisible(false);
				if (yearPopup.isVisible())
					yearPopup.setVisible(false);
			}
		}
	}

	/**
	 * roll on MONTH wraps December to January within the same year, so in that case the year is
	 * rolled forward as well.
	 */
	private void advanceMonth()
	{
		Calendar currentCal = calendar;
		int y = currentCal.get(java.util.Calendar.YEAR);
		currentCal.roll(Calendar.MONTH,1);
		if (currentCal.get(java.util.Calendar.MONTH) == java.util.Calendar.JANUARY && currentCal.get(java.util.Calendar.YEAR) == y)
			currentCal.roll(Calendar.YEAR,1);
	}

	/**
	 * Builds a separate Calendar one month before the selected date, leaving calendar unchanged;
	 * callers check it against minDate before copying it back.
	 */
	private Calendar previousMonthCalendar()
	{
		Calendar previousMonthDate = Calendar.getInstance();
		copyDate(previousMonthDate, calendar);
		int y = previousMonthDate.get(java.util.Calendar.YEAR);
		previousMonthDate.roll(Calendar.MONTH,-1);
		if (previousMonthDate.get(java.util.Calendar.MONTH) == java.util.Calendar.DECEMBER && previousMonthDate.get(java.util.Calendar.YEAR) == y)
			previousMonthDate.roll(Calendar.YEAR,-1);
		return previousMonthDate;
	}

	public void mousePressed(MouseEvent e) {if (e.isConsumed()) return;}
	/**
	 * Month and year menus open on mouse release, not on click.
	 */
	public void mouseReleased(MouseEvent e) {if (e.isConsumed()) return; handlePopupClick(e);}
	private void handlePopupClick(MouseEvent e) {
		if (e.getSource() == monthLabel) {
			if (monthPopup.isVisible())
				monthPopup.setVisible(false);
			else
				monthPopup.show(e.getComponent(), 0, monthLabel.getBounds().height);
		} else if (e.getSource() == yearLabel) {
			if (yearPopup.isVisible())
				yearPopup.setVisible(false);
			else {
				// Year items are relabelled around the selected year: for year Y they read Y-3
				// through Y+3.
				int y = calendar.get(java.util.Calendar.YEAR);
				for (int i = 0; i < 7; i++) {
					yearItems[i].setText(java.lang.Integer.toString(y-3+i));
				}
				yearPopup.show(e.getComponent(), 0, yearLabel.getBounds().height);
			}
		} else {
			// A release anywhere else closes whichever of the two menus is open.
			if (monthPopup.isVisible())
				monthPopup.setVisible(false);
			if (yearPopup.isVisible())
				yearPopup.setVisible(false);
		}
	}

	/**
	 * Fired when the mouse enters a day label
	 */
	public void mouseEntered(MouseEvent e) {
		// Hover feedback: the arrows switch to their ON icons, Today shows a hand cursor, and
		// header labels and allowed day labels get a hover frame.
		if (e.getSource() instanceof JLabel)
     {
			JLabel lab = (JLabel) e.getSource();
			if (lab == prevButton)
				lab.setIcon(loadDialogIcon("PREV_ON_ICON"));
			else if (lab == nextButton)
				lab.setIcon(loadDialogIcon("NEXT_ON_ICON"));
			else if (lab == todayLabel)
				setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
			else if (lab == yearLabel || lab == monthLabel)
				lab.setBorder(headerHoverBorder);
			else if (lab.getText().length() > 0 && isDayAllowed(lab))
				lab.setBorder(dayHoverBorder);
		}
	}
	
	/**
	 * Restricts only while the shown month is minDate's month: days before minDate's day are
	 * refused, and so are disabled numbers above 15, which are previous-month days.
	 */
	private boolean	isDayAllowed(JLabel lab)
	{
		if (minDate != null &&
			calendar.get(Calendar.YEAR) == minDate.get(Calendar.YEAR) &&
			calendar.get(Calendar.MONTH) == minDate.get(Calendar.MONTH))
		{
			int day = Integer.parseInt(lab.getText());
			if (day < minDate.get(Calendar.DATE))
				return false;
			// deny days of the previous month
			if (lab.isEnabled() == false && day > 15)
				return false;
		}
		return true;
	}

	/**
	 * Fired when the mouse leaves a day label
	 */
	public void mouseExited(MouseEvent e) {
		// Undoes each hover change; the selected day gets its selection frame back instead of an
		// empty border.
		if (e.getSource() instanceof JLabel)
     {
			JLabel lab = (JLabel) e.getSource();
			if (lab == prevButton)
				lab.setIcon(loadDialogIcon("PREV_OFF_ICON"));
			else if (lab == nextButton)
				lab.setIcon(loadDialogIcon("NEXT_OFF_ICON"));
			else if (lab == todayLabel)
				setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
			else if (lab == yearLabel || lab == monthLabel)
				lab.setBorder(emptyBorder);
			else if (lab == selectedDayLabel)
				lab.setBorder(selectedDayBorder);
			else if (lab.getText().length() > 0 && isDayAllowed(lab))
				lab.setBorder(emptyBorder);
		}
	}

	/**
	 * This pops up the DatePicker panel
	 * at the x and y coordinates specified
	 */
	public void showPopup(int x, int y) {

    // The popup and its content are built once and kept until hidePopup drops them.
    if(popup == null )
		{
			popup = new DatePickerPopup(this);
			popup.add(this);
		}

		popup.setLightWeightPopupEnabled(true);
		popup.addMouseListener(this);
		// Cleared before showing, so DatePickerPopup turns ordinary hide requests into re-shows
		// while the picker is open.
		suppressPopupHide = false;
		popup.show(owner, x, y);
    
	}

	/**
	 * Hides the DatePicker panel
	 */
	public void hidePopup()
	{
        // Setting popup to null makes the next showPopup create a new DatePickerPopup.
        if(popup != null)
		{
			suppressPopupHide = true;
			popup.setVisible(false);
			suppressPopupHide = false;
			popup = null;
		}
	}

	/**
	 * Reads a dialog resource, skips its first part and passes only the second to IconCache; the
	 * result is cast to NamedImageIcon.
	 */
	private NamedImageIcon loadDialogIcon(String key)
	{
		StringBuffer parts = Resources.loadDialogStringBuffer(key);
		Resources.nextPart(parts);
		return (NamedImageIcon)IconCache.loadIcon(Resources.nextPart(parts));
	}

	/**
	 * Static accessor through which DatePickerPopup reads the flag.
	 */
	static boolean isSuppressingPopupHide(DatePicker c)
	{
		return c.suppressPopupHide;
	}
}
