/*
 * Abstract factory that builds the widgets, borders, icons and helpers of the GUI layer for one
 * toolkit. GUIFactory keeps a single current creator and forwards each of its create calls, and
 * its color lookups, to it unchanged. When its class loads, GUIFactory instantiates the Swing
 * implementation by class name with Class.newInstance, so an implementation needs an accessible
 * no-argument constructor; if that fails an error is logged and no creator is set. setToolKit
 * looks creators up by upper-cased name and falls back to the Swing one for unknown names.
 */
package com.melsanor.gui;

import com.melsanor.gui.border.CBevelBorder;
import com.melsanor.gui.border.CBorder;
import com.melsanor.gui.border.CEtchedBorder;
import com.melsanor.gui.border.CTitledBorder;
import com.melsanor.gui.filechooser.FileChooserFilter;
import com.melsanor.gui.tree.CMutableTreeNode;

import java.awt.Adjustable;
import java.awt.Color;
import java.awt.Component;
import java.awt.Frame;
import java.awt.Image;
import java.awt.Insets;
import java.awt.LayoutManager;
import java.awt.event.ActionListener;
import java.io.File;
import java.net.URL;
import java.util.Locale;

public interface GUIObjectCreator
{
	/**
	 * These three colors are what GUIFactory's getActiveCaptionColor, getButtonHighlightColor and
	 * getButtonDarkShadowColor return.
	 */
	public Color getActiveCaptionColor();

	public Color getButtonHighlightColor();

	public Color getButtonDarkShadowColor();

	public CButton createButton();

	public CButton createButton(String label);

	public CButtonMenu createButtonMenu(int align);

	public CButtonMenu createButtonMenu(boolean flat, int layoutMode, boolean wrapInPanel);

	public CCheckBoxMenuItem createCheckBoxMenuItem();

	public CComboBox createComboBox();

	public CComboBox createComboBox(Object[] data);

	public CLabel createLabel();

	public CLabel createLabel(String text);

	public CLabel createLabel(String text, int align);

	public CList createList();

	public CList createList(boolean multi);

	public CMenu createMenu();

	public CPopupMenu createPopupMenu();

  public CPopup createPopup(Component owner, Component contents, int x, int y);

  public CPopupMenuSeparator createPopupMenuSeparator();

  public CMenuBar createMenuBar();

	public CMenuItem createMenuItem();

	public CCheckBox createCheckBox();

	public CTriStateCheckBox createTriStateCheckBox();

	public CColorChooser createColorChooser();

	public CPanel createPanel();

	public CPanel createPanel(LayoutManager mgr);

	public CTitledPanel createTitledPanel(String title);

	public CTimer createTimer(int delay, ActionListener list);

	public CTextField createTextField();

	public CTextField createTextField(String text);

	public CToggleButton createToggleButton();

	public CToggleButton createToggleButton(String text);

	public CButtonGroup createButtonGroup();

	public CScrollPane createScrollPane();

	public CScrollPane createScrollPane(CComponent c);

	public CTextArea createTextArea();

	public CRTFEditorPane createRTFEditorPane();

	public CTitledBorder createTitledBorder(String title);

	public CRadioButton createRadioButton();

	public CTabbedPane createTabbedPane();

	public CTable createTable();

	public CTextPane createTextPane();

	public CTextScrollPane createTextScrollPane();

	public CSplitPane createSplitPane(int orientation, CComponent left, CComponent right);

	public CProgressBar createProgressBar();

	public CPasswordField createPasswordField(String text);

	public COptionPane createOptionPane();

	public CMutableTreeNode createMutableTreeNode();

	public CBorder createEmptyBorder(Insets insets);

	public CEtchedBorder createEtchedBorder();

	public CBevelBorder createBevelBorder(int type);

	public CBevelBorder createBevelBorder(int type, Color highlight, Color shadow);

	public CBevelBorder createBevelBorder(int type, Color outerHighlight, Color outerShadow,
			Color innerHighlight, Color innerShadow);

	public CToolBar createToolBar(Frame f);

	public CToolBar createTabbedPaneToolBar(Frame f);

	public CToolBarSeparator createToolBarSeparator();

	public CStatusBar createStatusBar();

	public CTree createTree(CMutableTreeNode root);

	public CTableTree createTableTree(CMutableTreeNode root);

	public CMutableTreeNode createMutableTreeNode(Object userObject);

	public CRootPane createRootPane();

	/**
	 * Three sources for an icon: a URL, raw image bytes, or an AWT Image.
	 */
	public CImageIcon createImageIcon(URL location);

	public CImageIcon createImageIcon(byte[] imageData);

	public CImageIcon createImageIcon(Image i);

	public CKeyStroke createKeyStroke();

	/**
	 * GUIFactory calls this after each switch to a non-null creator, then invokes a public
	 * no-argument init method on the result by reflection if one exists; a missing init is ignored
	 * and other failures are only logged. GUIFactory.getUtilities also calls it when no utilities
	 * are cached.
	 */
	public CUtilities createUtilities();

	public CSlider createSlider();

	public CResizer createResizer();

	public CResizer createResizer(int edges);

	/**
	 * Returns a plain AWT Adjustable rather than a toolkit C type.
	 */
	public Adjustable createScrollBar(int orientation);

	/**
	 * inits the font to be used dependent upon the locale
	 */
	public void initDefaultFont(Locale loc);

	/**
	 * Returns the default width of the text field
	 * @return the default width of the text field
	 */
	public int getDefaultTextFieldWidth();

	/**
	 * GUIFactory calls this only on the creator registered under SWING, and only after
	 * javax.swing.JButton has loaded; other creators never receive it from GUIFactory.
	 */
	public void setLookAndFeel(String laf);
	
	public CFileChooser createFileChooser();
  
	public CFileChooser createFileChooser(File currentDirectory);
  
  /**
   * One overload takes a single filter and the next an array of them; GUIFactory forwards both
   * unchanged.
   */
  public CFileChooser createFileChooser(File currentDirectory,
                                        FileChooserFilter filter);
  
  public CFileChooser createFileChooser(File currentDirectory,
                                        FileChooserFilter[] filter);

	public CDateChooser createDateChooser(Component parent);

	public CSeparator createSeparator();
}
