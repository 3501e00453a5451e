/*
 * Builds itself lazily: the first show or setVisible(true) runs construct() once. construct() sets
 * the title from the resource bundle, makes the primary and secondary button panels, calls the
 * subclass's buildDialog and attaches an EscapeCloseListener to the component tree. It then packs
 * and moves to the location saved for this class, or centres. Buttons made through addButton
 * report to actionPerformed, which maps each to its creation index; by default index 0 confirms,
 * any other cancels, and the dialog closes. close() saves the location per class for the next
 * instance.
 */
package com.melsanor.dialogs;

import com.melsanor.gui.CAbstractButton;
import com.melsanor.gui.CButton;
import com.melsanor.gui.CCheckBox;
import com.melsanor.gui.CComponent;
import com.melsanor.gui.CLabel;
import com.melsanor.gui.CPanel;
import com.melsanor.gui.CScrollPane;
import com.melsanor.gui.GUIFactory;
import com.melsanor.gui.StackLayout;
import com.melsanor.gui.border.CTitledBorder;
import com.melsanor.util.Messages;
import com.melsanor.util.Resources;
import com.melsanor.vueframe.VueFrame;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.FileDialog;
import java.awt.Insets;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyListener;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

public abstract class VuePlainDialog extends VueDialog
	implements ActionListener
{

	public VuePlainDialog(VueFrame frame, String frameTitle)
	{
		this(frame, frameTitle, DEFAULT_BUTTONS, null, true);
	}

	/**
	 * buttonTitles go to the secondary panel, and DEFAULT_BUTTONS become the primary set.
	 */
	public VuePlainDialog(VueFrame frame, String frameTitle, String buttonTitles[], boolean horiz)
	{
		this(frame, frameTitle, DEFAULT_BUTTONS, buttonTitles, horiz);
	}

	/**
	 * Nothing is built yet; the title key and label arrays are kept until construct(). Right
	 * alignment comes from the frame profile and defaults to true.
	 */
	public VuePlainDialog(VueFrame frame, String titleKey, String primaryButtonLabels[], String secondaryButtonLabels[], boolean horiz)
	{
		super(frame);
		m_result = false;
		m_buttons = new Vector();
		m_primaryPanel = null;
		m_secondaryPanel = null;
		m_buttonsRightAligned = false;
		m_titleRes = null;
		m_primary = null;
		m_secondary = null;
		m_horiz = true;
		m_constructed = false;
		m_bundleName = "VueDialog";
		m_rememberLocation = true;
		m_closeOnEsc = true;
		m_defaultButtonIndex = -1;
		m_titleRes = titleKey;
		m_primary = primaryButtonLabels;
		m_secondary = secondaryButtonLabels;
		m_horiz = horiz;
		m_buttonsRightAligned = frame.getProfile().getBoolean("Options", "DialogButtonsRightAligned", true);
	}

	protected final void setBundleName(String bundleName)
	{
		m_bundleName = bundleName;
	}

	protected final String getBundleName()
	{
		return m_bundleName;
	}

	public void setVisible(boolean show)
	{
		if(show && !m_constructed)
			construct();
		super.setVisible(show);
	}

	public void setRememberLocation(boolean flag)
	{
		m_rememberLocation = flag;
	}

	public void setCloseOnEsc(boolean flag)
	{
		m_closeOnEsc = flag;
	}

	/**
	 * Like setVisible(true), this builds the dialog on first use so it never appears empty.
	 */
	public void show()
	{
		if(!m_constructed)
			construct();
		super.show();
	}

	/**
	 * m_constructed is set first, so repeated or reentrant calls return at once. Buttons exist
	 * before buildDialog so the subclass can reach the panels. An exception from buildDialog is
	 * reported, and construction goes on with what was built. The Escape listener is attached
	 * after buildDialog so it reaches the components added there. pack comes before positioning so
	 * centring uses the final size.
	 */
	public final void construct()
	{
		if(m_constructed)
			return;
		m_constructed = true;
		if(m_titleRes != null)
			setTitle(getBundleString(m_titleRes));
		if(m_primary != null)
			addButtons(true, m_primary);
		if(m_secondary != null)
			addButtons(false, m_secondary);
		try
		{
			buildDialog();
		}
		catch(Exception e)
		{
			Messages.msg("Unable to build dialog", e);
		}
		if(m_closeOnEsc)
			addKeyListenerRecursive(this, createKeyListener());
		pack();
		if(m_rememberLocation)
		{
			String clsName = getClass().getName();
			Point pt = (Point)savedLocations.get(clsName);
			if(pt == null)
				center();
			else
				setLocation(pt);
		} else
		{
			center();
		}
	}

	protected abstract void buildDialog();

	/**
	 * Each panel is created when the first button of its kind is added.
	 */
	protected final void addButton(boolean primary, String label)
	{
		CButton button = createButton(label);
		CPanel panel = null;
		if(primary)
		{
			if(m_primaryPanel == null)
				m_primaryPanel = createPanel();
			panel = m_primaryPanel;
		} else
		{
			if(m_secondaryPanel == null)
				m_secondaryPanel = createPanel();
			panel = m_secondaryPanel;
		}
		addButtonToPanel(panel, button);
	}

	/**
	 * A button's position in m_buttons is the index buttonAction receives. The first button added,
	 * which is the first primary label when there is one, becomes the default button and index 0.
	 */
	protected final void addButtonToPanel(CPanel panel, CButton button)
	{
		panel.add((Component)button);
		m_buttons.addElement(button);
		button.addActionListener(this);
		if(m_buttons.size() == 1)
			setDefaultButton(button);
	}

	/**
	 * The index is -1 if the button was not added through addButtonToPanel.
	 */
	protected final void setDefaultButton(CButton button)
	{
		getRootPane().setDefaultButton(button);
		m_defaultButtonIndex = m_buttons.indexOf(button);
	}

	protected final int getDefaultButtonIndex()
	{
		return m_defaultButtonIndex;
	}

	protected final void addButtons(boolean primary, String labels[])
	{
		for(int i = 0; i < labels.length; i++)
			addButton(primary, labels[i]);

	}

	protected final CPanel getPrimaryPanel()
	{
		return m_primaryPanel;
	}

	protected final CPanel getSecondaryPanel()
	{
		return m_secondaryPanel;
	}

	protected final void setButtonsRightAligned(boolean flag)
	{
		m_buttonsRightAligned = flag;
	}

	protected final boolean isButtonsRightAligned()
	{
		return m_buttonsRightAligned;
	}

	protected final int getButtonCount()
	{
		return m_buttons.size();
	}

	/**
	 * An out-of-range index gives null instead of throwing.
	 */
	protected final CButton getButton(int index)
	{
		if(0 <= index && index < m_buttons.size())
			return (CButton)m_buttons.elementAt(index);
		else
			return null;
	}

	/**
	 * Returns a fresh array, so changing it leaves the dialog's list as it was.
	 */
	protected final CButton[] getButtons()
	{
		CButton buttons[] = new CButton[m_buttons.size()];
		m_buttons.copyInto(buttons);
		return buttons;
	}

	protected final void applyLayout()
	{
		layoutPanels(m_horiz);
	}

	protected final boolean isHorizontal()
	{
		return m_horiz;
	}

	/**
	 * The secondary panel gets the opposite orientation: with horiz true, primary buttons sit side
	 * by side and secondary ones stack.
	 */
	protected final void layoutPanels(boolean horiz)
	{
		layoutPanel(m_primaryPanel, horiz);
		layoutPanel(m_secondaryPanel, !horiz);
	}

	/**
	 * The layout is sized from the components present now, so call it after all buttons are added.
	 * Three buttons laid out horizontally give StackLayout(3, 5, 6, 6, true); vertically the first
	 * argument is 1.
	 */
	protected final void layoutPanel(CPanel panel, boolean horiz)
	{
		if(panel == null)
			return;
		Component gridComp[] = panel.getComponents();
		if(gridComp == null)
			return;
		int n = gridComp.length;
		StackLayout layout = null;
		int gap = 6;
		if(horiz)
			layout = new StackLayout(n, 5, gap, gap, true);
		else
			layout = new StackLayout(1, 5, gap, gap);
		panel.setLayout(layout);
	}

	protected FileDialog createFileDialog(String titleRes, int mode)
	{
		FileDialog fileDlg = new FileDialog(getFrame().getOwnerFrame(), getBundleString(titleRes), mode);
		fileDlg.setModal(true);
		return fileDlg;
	}

	/**
	 * Stays false until a button action or setResult changes it.
	 */
	public final boolean getResult()
	{
		return m_result;
	}

	public final boolean isConfirmed()
	{
		return getResult();
	}

	protected final void setResult(boolean result)
	{
		m_result = result;
	}

	/**
	 * Sources that are not buttons in m_buttons fall through to dialogAction.
	 */
	public final void actionPerformed(ActionEvent evt)
	{
		Object obj = evt.getSource();
		if(obj instanceof CButton)
		{
			int index = m_buttons.indexOf(obj);
			if(index >= 0)
			{
				buttonAction(index);
				return;
			}
		}
		dialogAction(evt);
	}

	/**
	 * With OK and CANCEL, pressing CANCEL gives index 1 and a false result; the dialog closes
	 * either way. Subclasses override this to handle other buttons.
	 */
	protected void buttonAction(int index)
	{
		switch(index)
		{
		case 0:
			setResult(true);
			break;

		default:
			setResult(false);
			break;
		}
		close();
	}

	protected void dialogAction(ActionEvent evt)
	{
	}

	public final void setButtonText(CAbstractButton button, String label)
	{
		String text[] = getButtonLabels(label);
		button.setText(text[0]);
		button.setMnemonic(text[1].charAt(0));
	}

	/**
	 * The key is first looked up in the bundle. The display text is Resources.getText of that
	 * label, or the key when that is null, passed through Resources.nextPart. The mnemonic is
	 * Resources.getMnemonic of the label as a string.
	 */
	public final String[] getButtonLabels(String name)
	{
		String label = getBundleString(name);
		String s[] = new String[2];
		s[0] = Resources.getText(label);
		if(s[0] == null)
			s[0] = name;
		s[0] = Resources.nextPart(new StringBuffer(s[0]));
		s[1] = (new StringBuffer()).append("").append(Resources.getMnemonic(label)).toString();
		return s;
	}

	public final String getText(String nameKey)
	{
		return Resources.getText(getBundleString(nameKey));
	}

	public final String[] getTexts(String names[])
	{
		String s[] = new String[names.length];
		for(int i = 0; i < names.length; i++)
			s[i] = getText(names[i]);

		return s;
	}

	/**
	 * Blank keys give an empty string, and a key missing from the bundle is returned unchanged, so
	 * the result is never null.
	 */
	public static final String loadString(String nameKey, String bundleName)
	{
		if(nameKey == null || nameKey.trim().length() == 0)
			return "";
		String result = Resources.loadString(nameKey, bundleName);
		if(result == null)
			result = nameKey;
		return result;
	}

	public static final String[] loadStrings(String names[], String bundleName)
	{
		String s[] = new String[names.length];
		for(int i = 0; i < names.length; i++)
			s[i] = loadString(names[i], bundleName);

		return s;
	}

	public final String getBundleString(String nameKey)
	{
		return loadString(nameKey, getBundleName());
	}

	public final String getString(String nameKey)
	{
		return getBundleString(nameKey);
	}

	public final String getResourceString(String nameKey)
	{
		return getBundleString(nameKey);
	}

	public final String[] getBundleStrings(String names[])
	{
		return loadStrings(names, getBundleName());
	}

	/**
	 * Only the width is raised, to at least MIN_BUTTON_WIDTH: a 52 x 23 preferred size becomes 75
	 * x 23, while a wider button keeps its size.
	 */
	public final CButton createButton(String nameKey)
	{
		CButton button = GUIFactory.createButton();
		setButtonText(button, nameKey);
		Dimension size = button.getPreferredSize();
		if(size.width < MIN_BUTTON_WIDTH)
		{
			size.width = MIN_BUTTON_WIDTH;
			button.setPreferredSize(size);
		}
		return button;
	}

	public final CCheckBox createCheckBox(String nameKey)
	{
		CCheckBox box = GUIFactory.createCheckBox();
		setButtonText(box, nameKey);
		return box;
	}

	public static final CPanel createPanel()
	{
		CPanel panel = GUIFactory.createPanel();
		panel.setBorder(null);
		return panel;
	}

	public final CPanel createTitledPanel(String titleKey)
	{
		CTitledBorder border = GUIFactory.createTitledBorder(getBundleString(titleKey));
		CPanel panel = GUIFactory.createPanel();
		panel.setBorder(border);
		return panel;
	}

	public final CPanel createScrollPanel(CComponent comp, String titleKey)
	{
		CScrollPane scroll = GUIFactory.createScrollPane();
		scroll.setViewportView((Component)comp);
		CPanel scrollPanel = createTitledPanel(titleKey);
		scrollPanel.setLayout(new BorderLayout());
		scrollPanel.add((Component)scroll, "Center");
		return scrollPanel;
	}

	public final CLabel createLabel(String nameKey)
	{
		return createLabel(nameKey, "");
	}

	/**
	 * Uses the text from getText, or the raw bundle string when that is null, then appends s,
	 * which is empty in the one-argument form.
	 */
	public final CLabel createLabel(String nameKey, String s)
	{
		CLabel label = GUIFactory.createLabel();
		if(getText(nameKey) != null)
			label.setText((new StringBuffer()).append(getText(nameKey)).append(s).toString());
		else
			label.setText((new StringBuffer()).append(getBundleString(nameKey)).append(s).toString());
		return label;
	}

	/**
	 * The label comes first, then the component; a null for either is skipped.
	 */
	public static CPanel createRowPanel(CLabel label, CComponent comp, boolean horiz)
	{
		CPanel rowPanel = GUIFactory.createPanel();
		if(horiz)
			rowPanel.setLayout(new StackLayout(2, 0, 10, 10, true));
		else
			rowPanel.setLayout(new StackLayout(1, 0, 10, 10));
		if(label != null)
			rowPanel.add((Component)label);
		if(comp != null)
			rowPanel.add((Component)comp);
		return rowPanel;
	}

	public final CPanel createRowPanel(String labelKey, CComponent comp, boolean horiz)
	{
		return createRowPanel(createLabel(labelKey), comp, horiz);
	}

	public final CPanel createRowPanel(String labelKey, CComponent comp)
	{
		return createRowPanel(labelKey, comp, false);
	}

	/**
	 * Called from close() so button events stop reaching actionPerformed once closing starts.
	 */
	protected void removeButtonListeners()
	{
		for(Enumeration en = m_buttons.elements(); en.hasMoreElements(); ((CButton)en.nextElement()).removeActionListener(this));
	}

	/**
	 * The container and every descendant get the same listener, so Escape works wherever focus is;
	 * components added after construct() do not get it.
	 */
	private void addKeyListenerRecursive(Container c, KeyListener l)
	{
		c.addKeyListener(l);
		Component children[] = c.getComponents();
		for(int i = 0; children != null && i < children.length; i++)
		{
			Component awtComp = children[i];
			if(awtComp instanceof Container)
				addKeyListenerRecursive((Container)awtComp, l);
			else
				awtComp.addKeyListener(l);
		}

	}

	private KeyListener createKeyListener()
	{
		return new EscapeCloseListener(this);
	}

	/**
	 * m_closing is true only while the base close runs, so code it triggers, such as dialog
	 * callbacks, can check isClosing. The location is stored under the class name before the base
	 * close, and construct() restores it for the next instance of the same class.
	 */
	public void close()
	{
		m_closing = true;
		removeButtonListeners();
		if(m_rememberLocation)
			savedLocations.put(getClass().getName(), getLocation());
		super.close();
		m_closing = false;
	}

	/** True while close() runs. */
	public boolean isClosing()
	{
		return m_closing;
	}

	/**
	 * Matches buttonAction, where only index 0 confirms.
	 */
	protected static final int CANCEL_INDEX = 1;
	protected static final int OK_INDEX = 0;
	public static final String DEFAULT_BUTTONS[] = {
		"OK", "CANCEL"
	};
	public static final String DEFAULT_BUNDLE = "VueDialog";
	public static final Insets EMPTY_INSETS = new Insets(0, 0, 0, 0);
	/**
	 * Minimum preferred width, in pixels, that createButton gives a button.
	 */
	private static final int MIN_BUTTON_WIDTH = 75;
	// Last screen location of each dialog class, keyed by class name
	private static final Hashtable savedLocations = new Hashtable();
	private boolean m_result;
	private Vector m_buttons;
	private CPanel m_primaryPanel;
	private CPanel m_secondaryPanel;
	private boolean m_buttonsRightAligned;
	private String m_titleRes;
	private String m_primary[];
	private String m_secondary[];
	private boolean m_horiz;
	private boolean m_constructed;
	private String m_bundleName;
	private boolean m_rememberLocation;
	private boolean m_closeOnEsc;
	/**
	 * -1 until a default button is set.
	 */
	private int m_defaultButtonIndex;
	private boolean m_closing;
	static final long serialVersionUID = 7004772302919650902L;

}
