/*
 * Base dialog tied to a VueFrame: it starts hidden, modal and not resizable, and registers with
 * the frame's broadcaster so that a settings-file event closes it. close() drops that
 * registration, runs the registered Callbacks in order, then calls SDialog.close. The add* helpers
 * build GUIFactory widgets with a shared plain 12-point font, optional bounds and an optional
 * action listener, and add them to a loosely typed container group. getBean reaches the active
 * view's bean, which scheduleShow also uses to queue the dialog's display as a job.
 */
package com.melsanor.dialogs;

import com.melsanor.gui.CButton;
import com.melsanor.gui.CButtonGroup;
import com.melsanor.gui.CCheckBox;
import com.melsanor.gui.CComboBox;
import com.melsanor.gui.CContainer;
import com.melsanor.gui.CLabel;
import com.melsanor.gui.CRadioButton;
import com.melsanor.gui.CTextField;
import com.melsanor.gui.GUIFactory;
import com.melsanor.gui.SDialog;
import com.melsanor.util.Resources;
import com.melsanor.vuebean.VueBean;
import com.melsanor.vuebean.event.VueEvent;
import com.melsanor.vuebean.event.VueEventBroadcaster;
import com.melsanor.vuebean.event.VueFileListener;
import com.melsanor.vueframe.VueFrame;

import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Insets;
import java.awt.event.ActionListener;
import java.util.Vector;

public class VueDialog extends SDialog
	implements VueFileListener
{

	/**
	 * The frame and its broadcaster are dereferenced here, so neither may be null; the file
	 * listener added on the last line is removed again in close().
	 */
	public VueDialog(VueFrame frame)
	{
		super(frame.getOwnerFrame());
		m_owner = null;
		frameSizeAdjusted = false;
		m_fontPlain = new Font("Dialog", 0, 12);
		setDefaultCloseOperation(2);
		m_frame = frame;
		setResizable(false);
		setVisible(false);
		setModal(true);
		m_frame.getVueBroadcaster().addFileListener(this);
	}

	public VueFrame getFrame()
	{
		return m_frame;
	}

	/**
	 * The list is created on first use; a callback added twice runs twice on each close.
	 */
	public void addDialogListener(Callback ml)
	{
		if(m_dlgListeners == null)
			m_dlgListeners = new Vector();
		m_dlgListeners.addElement(ml);
	}

	/**
	 * Callbacks run after the file listener is removed but before SDialog.close does its work.
	 */
	public void close()
	{
		VueEventBroadcaster broadcaster;
		if(m_frame != null && (broadcaster = m_frame.getVueBroadcaster()) != null)
			broadcaster.removeFileListener(this);
		notifyDialogListeners();
		super.close();
	}

	private void notifyDialogListeners()
	{
		if(m_dlgListeners != null)
		{
			for(int i = 0; i < m_dlgListeners.size(); i++)
			{
				Callback ml = (Callback)m_dlgListeners.elementAt(i);
				ml.perform();
			}

		}
	}

	public void setOwner(Component owner)
	{
		m_owner = owner;
	}

	public Component getOwnerComponent()
	{
		return m_owner;
	}

	/**
	 * Falls back to the frame's content pane when no owner was set with setOwner.
	 */
	public void center()
	{
		if(getOwnerComponent() != null)
			setLocationRelativeTo(getOwnerComponent());
		else
			setLocationRelativeTo(m_frame.getContentPane());
	}

	/**
	 * The size is read before super.addNotify, so it is the size asked for before insets are
	 * known. On the first call only, the insets are added so that size becomes the inner area: 300
	 * x 200 with insets left 4, right 4, top 30 and bottom 4 becomes 308 x 234. The flag stops a
	 * later addNotify from growing it again.
	 */
	public void addNotify()
	{
		Dimension size = getSize();
		super.addNotify();
		if(frameSizeAdjusted)
		{
			return;
		} else
		{
			frameSizeAdjusted = true;
			Insets insets = getInsets();
			setSize(insets.left + insets.right + size.width, insets.top + insets.bottom + size.height);
			return;
		}
	}

	/**
	 * Assumes the frame has an active view; there is no null check.
	 */
	protected VueBean getBean()
	{
		return m_frame.getActiveView().getVueBean();
	}

	/** The bean of the active view, the name many dialogs use for getBean(). */
	protected VueBean getViewer()
	{
		return getBean();
	}

	public Component getClientArea()
	{
		return getBean().getClientArea();
	}

	/**
	 * Only ONSETTINGFILE closes the dialog; other file events are ignored.
	 */
	public void onFileEvent(VueEvent e)
	{
		if(e.getEvent() == VueEvent.ONSETTINGFILE)
			close();
	}

	/**
	 * CContainer is tested before AWT Container. With a null group or any other type, the
	 * component is not added anywhere, and the caller must place it.
	 */
	protected void addToContainer(Object grp, Component c)
	{
		if(grp != null)
		{
			if(grp instanceof CContainer)
				((CContainer)grp).add(c);
			else
			if(grp instanceof Container)
				((Container)grp).add(c);
		}
	}

	public CButton addButton(Object grp, String text, ActionListener l)
	{
		return addButton(grp, text, ' ', 0, 0, 0, 0, l);
	}

	public CButton addButton(Object grp, String text, int x, int y, int w, int h, ActionListener l)
	{
		return addButton(grp, text, ' ', x, y, w, h, l);
	}

	public CButton addButton(String text, char mnemonic, int x, int y, int w, int h, ActionListener l)
	{
		return addButton(null, text, mnemonic, x, y, w, h, l);
	}

	/**
	 * A space mnemonic means none, and a mnemonic is set only when text is non-null. Bounds are
	 * set only when w or h is non-zero, so 0 and 0 leave sizing to the layout.
	 */
	public CButton addButton(Object grp, String text, char mnemonic, int x, int y, int w, int h, ActionListener l)
	{
		CButton button = GUIFactory.createButton();
		if(text != null)
		{
			button.setText(text);
			if(mnemonic != ' ')
				button.setMnemonic(mnemonic);
		}
		if((w | h) != 0)
			button.setBounds(x, y, w, h);
		button.setFont(m_fontPlain);
		if(l != null)
			button.addActionListener(l);
		addToContainer(grp, (Component)button);
		return button;
	}

	public CLabel addLabel(Object grp, String text, int x, int y, int w, int h)
	{
		return addLabel(grp, text, -1, x, y, w, h);
	}

	/**
	 * -1 means no mnemonic; the foreground is set to black after the label is added.
	 */
	public CLabel addLabel(Object grp, String text, int mnemonic, int x, int y, int w, int h)
	{
		CLabel label = GUIFactory.createLabel();
		if(text != null)
			label.setText(text);
		if(mnemonic != -1)
			label.setDisplayedMnemonic(mnemonic);
		if((w | h) != 0)
			label.setBounds(x, y, w, h);
		label.setFont(m_fontPlain);
		addToContainer(grp, (Component)label);
		label.setForeground(Color.black);
		return label;
	}

	public CComboBox addComboBox(Object grp, int x, int y, int w, int h, ActionListener l)
	{
		return addComboBox(grp, null, x, y, w, h, l, false);
	}

	public CComboBox addComboBox(Object grp, Object content[], int x, int y, int w, int h, ActionListener l)
	{
		return addComboBox(grp, content, x, y, w, h, l, false);
	}

	/**
	 * Unlike the other helpers, this one sets bounds even when all are zero, and it always sets
	 * the editable flag, which is false through the shorter overloads.
	 */
	public CComboBox addComboBox(Object grp, Object content[], int x, int y, int w, int h, ActionListener l, boolean bEditable)
	{
		CComboBox combobox;
		if(content == null)
			combobox = GUIFactory.createComboBox();
		else
			combobox = GUIFactory.createComboBox(content);
		addToContainer(grp, (Component)combobox);
		combobox.setFont(m_fontPlain);
		combobox.setBounds(x, y, w, h);
		if(l != null)
			combobox.addActionListener(l);
		combobox.setEditable(bEditable);
		return combobox;
	}

	/**
	 * Sets no font, so the field keeps the one the factory gave it.
	 */
	public CTextField addTextField(Object grp, String text, int x, int y, int w, int h, ActionListener l)
	{
		CTextField textField = GUIFactory.createTextField();
		if(text != null)
			textField.setText(text);
		if((w | h) != 0)
			textField.setBounds(x, y, w, h);
		if(l != null)
			textField.addActionListener(l);
		addToContainer(grp, (Component)textField);
		return textField;
	}

	public CCheckBox addCheckBox(Object grp, String text, int x, int y, int w, int h)
	{
		return addCheckBox(grp, text, 32, x, y, w, h, null);
	}

	/**
	 * 32 is the space character code and means no mnemonic; the action command is the raw text.
	 */
	public CCheckBox addCheckBox(Object grp, String text, int mnemonic, int x, int y, int w, int h, ActionListener l)
	{
		CCheckBox checkbox = GUIFactory.createCheckBox();
		if(text != null)
		{
			checkbox.setText(text);
			checkbox.setActionCommand(text);
			if(mnemonic != 32)
				checkbox.setMnemonic(mnemonic);
		}
		if((w | h) != 0)
			checkbox.setBounds(x, y, w, h);
		checkbox.setFont(m_fontPlain);
		addToContainer(grp, (Component)checkbox);
		if(l != null)
			checkbox.addActionListener(l);
		return checkbox;
	}

	public CRadioButton addRadioButton(String text, CButtonGroup grp, ActionListener l)
	{
		return addRadioButton(text, '\0', grp, l);
	}

	/**
	 * Here the text is a resource key, and the looked-up string becomes both label and action
	 * command. A mnemonic of 0 means none. The button joins the button group only and is never
	 * added to a container.
	 */
	public CRadioButton addRadioButton(String text, char mnemonic, CButtonGroup grp, ActionListener l)
	{
		CRadioButton radiobutton = GUIFactory.createRadioButton();
		String resource = Resources.loadDialogString(text);
		radiobutton.setText(resource);
		radiobutton.setActionCommand(resource);
		if(mnemonic != 0)
			radiobutton.setMnemonic(mnemonic);
		if(grp != null)
			grp.add(radiobutton);
		if(l != null)
			radiobutton.addActionListener(l);
		return radiobutton;
	}

	public CRadioButton addRadioButton(Object grp, String text, int x, int y, int w, int h, CButtonGroup cgrp, ActionListener l)
	{
		return addRadioButton(grp, text, 32, x, y, w, h, cgrp, l);
	}

	/**
	 * grp is the visual container and cgrp the selection group; either may be null.
	 */
	public CRadioButton addRadioButton(Object grp, String text, int mnemonic, int x, int y, int w, int h, CButtonGroup cgrp, ActionListener l)
	{
		CRadioButton radiobutton = GUIFactory.createRadioButton();
		if(text != null)
		{
			radiobutton.setText(text);
			radiobutton.setActionCommand(text);
			if(mnemonic != 32)
				radiobutton.setMnemonic(mnemonic);
		}
		if((w | h) != 0)
			radiobutton.setBounds(x, y, w, h);
		radiobutton.setFont(m_fontPlain);
		if(cgrp != null)
			cgrp.add(radiobutton);
		addToContainer(grp, (Component)radiobutton);
		if(l != null)
			radiobutton.addActionListener(l);
		return radiobutton;
	}

	/**
	 * Null or blank names give an empty string, and a name with no resource entry is returned as
	 * is, so callers never get null.
	 */
	public static String resolveDialogString(String name)
	{
		if(name == null || name.trim().length() == 0)
			return "";
		String result = Resources.loadString(name);
		if(result == null)
			result = name;
		return result;
	}

	/**
	 * Does not show the dialog now: it queues a DialogShowJob, named "Show dialog: " plus the
	 * class name, on the active bean's root job group.
	 */
	public void scheduleShow()
	{
		getBean().getRootJobGroup().add(new DialogShowJob(this, (new StringBuffer()).append("Show dialog: ").append(getClass().getName()).toString()));
	}

	protected VueFrame m_frame;
	private Component m_owner;
	private boolean frameSizeAdjusted;
	private Vector m_dlgListeners;
	protected Font m_fontPlain;
	/**
	 * The value the char overloads of addRadioButton treat as no mnemonic.
	 */
	public static final char NULL_CHAR = 0;
	static final long serialVersionUID = -3133609222744065203L;

}
