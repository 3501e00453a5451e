package com.melsanor.gui;

import com.melsanor.gui.border.CBevelBorder;
import com.melsanor.gui.border.CBorder;
import com.melsanor.gui.border.CEtchedBorder;
import com.melsanor.gui.border.CTitledBorder;
import com.melsanor.gui.filechooser.FileChooserFilter;
import com.melsanor.gui.tree.CMutableTreeNode;
import com.melsanor.util.Messages;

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
import java.util.Hashtable;
import java.util.Locale;

/**
 * The GUIFactory object holds the GUIObjectCreator for the current toolkit.
 * The static methods of this class should be used to create GUI objects,
 * in the following manner:<BR><BR>
 * <CODE>GUIObject object = GUIFactory.create&lt;object name&gt;();</CODE><BR><BR>
 * for example:<BR><BR>
 * <CODE>CButton button = GUIFactory.createButton();</CODE><BR>
 * This will guarantee that the objects are of the correct toolkit class.
 */
public class GUIFactory
{
	/**
	 * Creators keyed by upper-case toolkit name; only the SWING key is ever filled here.
	 */
	private static final Hashtable creators = new Hashtable(2);

	public static final String SWING = "SWING";

	/**
	 * Active creator every create method delegates to; it stays null if the Swing creator could
	 * not be built, and then every create call throws NullPointerException.
	 */
	private static GUIObjectCreator factory = null;

	/**
	 * Cached utilities for the active creator, replaced whenever setFactory switches creators.
	 */
	private static CUtilities utilities = null;

	//A flag that reflects if all popup menus should be heavy weight
	private static boolean heavyWeightPopups = false;

	/**
	 * States of the cached Swing availability check; the test runs at most once.
	 */
	private final static int SWING_UNTESTED = 0;

	private final static int SWING_UNSTABLE = 1;

	private final static int SWING_WORKS_FINE = 2;

	//Initialize static variables which we use to determine
	//if we have JFC available.
	private static int swingState = SWING_UNTESTED;

	//Call the static initialization method
	static
	{
		// Runs once at class load, so a creator exists before any static create method is called.
		initFactories();
	}

	/**
	 * Sets whether all popups created through this factory should be heavy
	 * weight. The default is false, meaning light weight popups.
	 */
	public static final void setHeavyWeightPopups(boolean flag)
	{
		//Set the value
		heavyWeightPopups = flag;
	}

	/**
	 * Returns the value of the heavy weight popups flag
	 * @return the heavy weight popups flag
	 */
	public static final boolean isPopupHeavyWeight()
	{
		// Only reports the flag; nothing in this class applies it to created popups.
		return heavyWeightPopups;
	}

	/**
	 * Initializes the factories for the different display technologies.
	 */
	private static final synchronized void initFactories()
	{
		// Every Throwable is caught so a missing or broken Swing creator class logs a message
		// instead of failing class loading.
		try
		{
			// The creator class is loaded by name and built with its no-argument constructor, so
			// it must have one.
			creators.put(SWING, Class.forName("com.melsanor.gui.swing.SwingObjectCreator").newInstance());
		}
		catch (Throwable ex)
		{
			Messages.debugMsg(50, "Error creating gui factory for SWING", ex);
		}

		// Falls back to null when the put above failed, which the check below reports.
		factory = getSwingCreator();

		if (factory == null)
		{
			Messages.error("Unable to initialize UI.");
		}
	}

	/**
	 * Sets the current tool kit to the given tool kit. The factories creator and
	 * the util are chosed based on the tool kit.
	 * 
	 * @param s
	 *        The tool kit to use.
	 */
	public static synchronized void setToolKit(String s)
	{
		//Make sure the string isn't null
		if (s == null)
		{
			// A null name leaves the current creator unchanged.
			return;

		}
		//Make the string upper case
		String toolKit = s.toUpperCase();

		//Get the creator
		GUIObjectCreator creator = (GUIObjectCreator) creators.get(toolKit);

		//Ensure the creator isn't null
		if (creator == null)
		{
			//Get the default creator
			creator = getSwingCreator();

		}
		//Set the factories creator
		setFactory(creator);
	}

	/**
	 * Sets the look and feel on the Swing creator, if Swing is available.
	 * 
	 * @param laf
	 *        The name of the Swing look and feel to set.
	 */
	public static synchronized void setLookAndFeel(String laf)
	{
		//Check for Swing
		if (isSwingAvailable())
		{
			//Get the creator
			GUIObjectCreator swingCreator = (GUIObjectCreator) creators.get(SWING);
			//Ensure the creator isn't null
			if (swingCreator != null)
			{
				//Set the look and feel
				swingCreator.setLookAndFeel(laf);
			}
		}
	}

	/**
	 * inits the font to be used dependent upon the locale
	 */
	public static synchronized void initDefaultFont(Locale loc)
	{
		// Throws NullPointerException if no creator was initialised.
		factory.initDefaultFont(loc);
	}

	/**
	 * Sets the factory to the given GUIObjectCreator. The utility is created form
	 * this new creator.
	 * 
	 * @param newFactory
	 *        - The new GUIObjectCreator.
	 */
	private final static synchronized void setFactory(GUIObjectCreator newFactory)
	{
		//Make sure the new factory isn't null
		if (newFactory != null)
		{
			//Set the factory
			factory = newFactory;
			//Use a try cacth block to create the utilities object
			try
			{
				//Get the utilities
				utilities = createUtilities();

				// Calls an optional no-argument init method by reflection, so utilities without
				// one are still accepted.
				if (utilities != null)
				{
					//Try to initialize the utildities
					try
					{
						// A NoSuchMethodException only means there is no init method and is
						// ignored; any other failure is logged and the utilities are kept.
						utilities.getClass().getMethod("init", null).invoke(utilities, null);
					}
					catch (NoSuchMethodException nsme)
					{
						// We don't have to do anything here.
					}
					catch (Exception ex)
					{
						//Message the error
						Messages.msg("Failed to init utilities", ex);
					}
				}

			}
			catch (Exception ex)
			{
				//Message the error
				Messages.msg("Invalid utilities object", ex);
			}
		}
		else
		{
			//Message the error
			Messages.msg("Tried to set NULL factory!!!");
		}
	}

	/**
	 * Returns the Swing creator from the creators mapping. This will only work if
	 * Swing exists.
	 * 
	 * @return The Swing creator.
	 */
	private final static synchronized GUIObjectCreator getSwingCreator()
	{
		// Returns null when the Swing creator failed to load during initialisation.
		return (GUIObjectCreator) creators.get(SWING);
	}

	/**
	 * Checks if Swing is available by trying to load the JButton class.
	 * 
	 * @return True if JButton could be loaded, false otherwise.
	 */
	private static boolean isSwingAvailable()
	{
		// The state is set to UNSTABLE before the lookup, so a failed lookup leaves UNSTABLE and
		// is never retried.
		if (swingState == SWING_UNTESTED)
		{
			try
			{
				swingState = SWING_UNSTABLE;
				// Only Exception is caught; an Error raised by this load propagates to the caller.
				Class.forName("javax.swing.JButton");
				swingState = SWING_WORKS_FINE;
			}
			catch (Exception ex)
			{
			}
		}

		return (swingState == SWING_WORKS_FINE);
	}

	/**
	 * Determines if swing is currently being used.
	 * 
	 * @return Whether or not the swing GUIObjectCreator is being used.
	 */
	public static boolean isSwing()
	{
		// Identity comparison; it is also true when both sides are null.
		return (factory == creators.get(SWING));

	}

	/**
	 * Returns the button highlight color.
	 */
	public static Color getButtonHighlightColor()
	{
		// Every accessor and create method below delegates directly to the active creator and
		// throws NullPointerException when none was initialised.
		return factory.getButtonHighlightColor();

	}

	/**
	 * Returns the button dark shadow color.
	 */
	public static Color getButtonDarkShadowColor()
	{
		return factory.getButtonDarkShadowColor();

	}

	/**
	 * Returns the active caption color.
	 */
	public static Color getActiveCaptionColor()
	{
		return factory.getActiveCaptionColor();

	}

	/**
	 * Uses the factory to create a GUI object of type CButton.
	 * @return The correct CButton for the current toolkit.
	 */
	public static CButton createButton()
	{
		return factory.createButton();

	}

	/**
	 * Uses the factory to create a GUI object of type CButton.
	 * @param label
	 *        - The label for the button.
	 * @return The correct Cbutton for the current toolkit.
	 */
	public static CButton createButton(String label)
	{
		return factory.createButton(label);

	}

	/**
	 * Uses the factory to create a GUI object of type CButtonMenu.
	 * @return The correct CButtonMenu for the current toolkit.
	 * @param align
	 *        - The alignment for the button menu.
	 */
	public static CButtonMenu createButtonMenu(int align)
	{
		return factory.createButtonMenu(align);

	}

	/**
	 * Uses the factory to create a GUI object of type CButtonMenu with the given look: a flat
	 * menu keeps its first item on the button, the layout mode lays the two buttons out
	 * side by side (0) or stacked, and the buttons can be wrapped in a panel of their own.
	 */
	public static CButtonMenu createButtonMenu(boolean flat, int layoutMode, boolean wrapInPanel)
	{
		return factory.createButtonMenu(flat, layoutMode, wrapInPanel);
	}

	/**
	 * Uses the factory to create a GUI object of type CCheckBoxMenuItem.
	 * @return The correct CCheckBoxMenuItem for the current toolkit.
	 */
	public static CCheckBoxMenuItem createCheckBoxMenuItem()
	{
		return factory.createCheckBoxMenuItem();

	}

	/**
	 * Uses the factory to create a GUI object of type CComboBox.
	 * @return The correct CComboBox for the current toolkit.
	 */
	public static CComboBox createComboBox()
	{
		return factory.createComboBox();

	}

	/**
	 * Uses the factory to create a GUI object of type CComboBox. The array is used
	 * to populate the combo box with items.
	 * 
	 * @param data
	 *        The items to place in the combo box.
	 * @return The correct CComboBox for the current toolkit.
	 */
	public static CComboBox createComboBox(Object[] data)
	{
		return factory.createComboBox(data);

	}

	/**
	 * Uses the factory to create a GUI object of type CLabel.
	 * @return The correct CLabel for the current toolkit.
	 */
	public static CLabel createLabel()
	{
		return factory.createLabel();

	}

	/**
	 * Uses the factory to create a GUI object of type CLabel. The text represents
	 * the label's text.
	 * 
	 * @param text
	 *        The text to be put on the label.
	 * @return The correct CLabel for the current toolkit.
	 */
	public static CLabel createLabel(String text)
	{
		return factory.createLabel(text);

	}

	/**
	 * Uses the factory to create a GUI object of type CLabel. The text is the text
	 * to be displayed on the label and the align value is the horizontal
	 * alignment.
	 * 
	 * @param text
	 *        The text to be placed on the new label.
	 * @param align
	 *        The alignment of the text.
	 * @return The correct CLabel for the current toolkit.
	 */
	public static CLabel createLabel(String text, int align)
	{
		return factory.createLabel(text, align);

	}

	/**
	 * Uses the factory to create a GUI object of type CList.
	 * @return The correct CList for the current toolkit.
	 */
	public static CList createList()
	{
		return factory.createList();

	}

	/**
	 * Uses the factory to create a GUI object of type CList. If multi is set to
	 * true multiple items can be selected.
	 * 
	 * @param multi
	 *        Sets whether or not multisection is allowed.
	 * @return The correct CList for the current tool kit.
	 */
	public static CList createList(boolean multi)
	{
		return factory.createList(multi);

	}

	/**
	 * Uses the factory to create a GUI object of type CMenu.
	 * @return The correct CMenu for the current toolkit.
	 */
	public static CMenu createMenu()
	{
		return factory.createMenu();

	}

	/**
	 * Uses the factory to create a GUI object of type CPopupMenu.
	 * @return The correct CPopupMenu for the current toolkit.
	 */
	public static CPopupMenu createPopupMenu()
	{
		return factory.createPopupMenu();

	}

	public static CPopupMenuSeparator createPopupMenuSeparator()
	{
		return factory.createPopupMenuSeparator();

	}

	/**
	 * Uses the factory to create a GUI object of type CPopup.
	 * @param owner
	 *        the owner
	 * @param contents
	 *        the popup contents
	 * @param x
	 *        the x
	 * @param y
	 *        the y
	 * @return a CPopup that will handle displaying on the screen in the given
	 *         context
	 * @see CPopup
	 */
	public static CPopup createPopup(Component owner, Component contents, int x, int y)
	{
		return factory.createPopup(owner, contents, x, y);

	}

	/**
	 * Uses the factory to create a GUI object of type CMenuBar.
	 * @return The correct CMenuBar for the current toolkit.
	 */
	public static CMenuBar createMenuBar()
	{
		return factory.createMenuBar();

	}

	/**
	 * Uses the factory to create a GUI object of type CMenuItem.
	 * @return The correct CMenuItem for the current toolkit.
	 */
	public static CMenuItem createMenuItem()
	{
		return factory.createMenuItem();

	}

	/**
	 * Uses the factory to create a GUI object of type CCheckBox.
	 * @return The correct CCheckBox for the current toolkit.
	 */
	public static CCheckBox createCheckBox()
	{
		return factory.createCheckBox();

	}

	/**
	 * Uses the factory to create a GUI object of type CTriStateCheckBox.
	 * @return The correct CTriStateCheckBox for the current toolkit.
	 */
	public static CTriStateCheckBox createTriStateCheckBox()
	{
		return factory.createTriStateCheckBox();

	}

	/**
	 * Uses the factory to create a GUI object of type CColorChooser.
	 * @return The correct CColorChooser for the current toolkit.
	 */
	public static CColorChooser createColorChooser()
	{
		return factory.createColorChooser();

	}

	/**
	 * Uses the factory to create a GUI object of type CPanel.
	 * @return The correct CPanel for the current toolkit.
	 */
	public static CPanel createPanel()
	{
		return factory.createPanel();

	}

	/**
	 * Uses the factory to create a GUI object of type CPanel. The layout manager
	 * represents the layout for the new panel.
	 * 
	 * @param mgr
	 *        The layout manager to be used in the panel.
	 * @return The correct CPanel for the current toolkit.
	 */
	public static CPanel createPanel(LayoutManager mgr)
	{
		return factory.createPanel(mgr);

	}

	/**
	 * Uses the factory to create a GUI object of type CTitledPanel. The title
	 * represents the title for the panel.
	 * 
	 * @param title
	 *        The title to be displayed on the panel.
	 * @return The correct CTitledPanel for the current toolkit.
	 */
	public static CTitledPanel createTitledPanel(String title)
	{
		return factory.createTitledPanel(title);

	}

	/**
	 * Uses the factory to create a GUI object of type CTimer. The delay represents
	 * the initial delay before the firstEvent, listener represents the object for
	 * notification.
	 * 
	 * @param delay
	 *        Time delay in milliseconds.
	 * @param list
	 *        Listener for notification.
	 * @return The correct CTimer for the current toolkit.
	 */
	public static CTimer createTimer(int delay, ActionListener list)
	{
		return factory.createTimer(delay, list);

	}

	/**
	 * Uses the factory to create a GUI object of type CTextField.
	 * @return The correct CTextField for the current toolkit.
	 */
	public static CTextField createTextField()
	{
		return factory.createTextField();

	}

	/**
	 * Uses the factory to create a GUI object of type CTextField. The text
	 * represents the text for the new field.
	 * 
	 * @param text
	 *        The text to be placed in the new field.
	 * @return The correct CTextField for the current toolkit.
	 */
	public static CTextField createTextField(String text)
	{
		return factory.createTextField(text);

	}

	/**
	 * Uses the factory to create a GUI object of type CToggleButton.
	 * @return The correct CToggleButton for the current toolkit.
	 */
	public static CToggleButton createToggleButton()
	{
		return factory.createToggleButton();

	}

	/**
	 * Uses the factory to create a GUI object of type CToggleButton. The text is
	 * the text for the new toggel button.
	 * 
	 * @param text
	 *        The text for the new button.
	 * @return The correct CToggleButton for the current toolkit.
	 */
	public static CToggleButton createToggleButton(String text)
	{
		return factory.createToggleButton(text);
	}

	/**
	 * Uses the factory to create a GUI object of type CButtonGroup.
	 * @return The correct CButtonGroup for the current toolkit.
	 */
	public static CButtonGroup createButtonGroup()
	{
		return factory.createButtonGroup();

	}

	/**
	 * Uses the factory to create a GUI object of type CScrollPane.
	 * @return The correct CScrollPane for the current toolkit.
	 */
	public static CScrollPane createScrollPane()
	{
		return factory.createScrollPane();

	}

	/**
	 * Uses the factory to create a GUI object of type CScrollPane. The view
	 * represents the CComponent for the contents of the scroll pane.
	 * 
	 * @param view
	 *        The component that implements the contents inside of the scroll pane.
	 * @return The correct CScrollPane for the current toolkit.
	 */
	public static CScrollPane createScrollPane(CComponent view)
	{
		return factory.createScrollPane(view);

	}

	/**
	 * Uses the factory to create a GUI object of type CTextArea.
	 * @return The correct CTextArea for the current toolkit.
	 */
	public static CTextArea createTextArea()
	{
		return factory.createTextArea();

	}

	/**
	 * Uses the factory to create a GUI objec of type CTitledBorder. The title is
	 * the title to be placed on the border.
	 * 
	 * @param title
	 *        The title to placed on the border.
	 * @return The correct CTitledBorder for the current toolkit.
	 */
	public static CTitledBorder createTitledBorder(String title)
	{
		return factory.createTitledBorder(title);

	}

	/**
	 * Uses the factory to create a GUI object of type CRadioButton.
	 * @return The correct CRadioButton for the current toolkit.
	 */
	public static CRadioButton createRadioButton()
	{
		return factory.createRadioButton();

	}

	/**
	 * Uses the factory to create a GUI object of type CTable.
	 * @return The correct CTable for the current toolkit.
	 */
	public static CTable createTable()
	{
		return factory.createTable();

	}

	public static CTabbedPane createTabbedPane()
	{
		return factory.createTabbedPane();

	}

	/**
	 * Uses the factory to create a GUI object of type CTextPane.
	 * @return The correct CTextPane for the current toolkit.
	 */
	public static CTextPane createTextPane()
	{
		return factory.createTextPane();

	}

	/**
	 * Uses the factory to create a GUI object of tyle CTextScrollPane.
	 * @return The correct CTextScrollPane for the current toolkit.
	 */
	public static CTextScrollPane createTextScrollPane()
	{
		return factory.createTextScrollPane();

	}

	/**
	 * Uses the factory to create a GUI object of type CSplitPane.
	 * @return The correct CSplitPane for the current toolkit.
	 */
	public static CSplitPane createSplitPane(int orientation, CComponent left, CComponent right)
	{
		return factory.createSplitPane(orientation, left, right);

	}

	/**
	 * Uses the factory to create a GUI object of type CProgressBar.
	 * @return The correct CProgressBar for the current toolkit.
	 */
	public static CProgressBar createProgressBar()
	{
		return factory.createProgressBar();

	}

	/**
	 * Uses the factory to create a GUI object of type CPasswordField. The text is
	 * the text for the new password field.
	 * 
	 * @param text
	 *        The text for the new password field.
	 * @return The correct CPasswordField for the current toolkit.
	 */
	public static CPasswordField createPasswordField(String text)
	{
		return factory.createPasswordField(text);

	}

	/**
	 * Uses the factory to create a GUI object of type COptionPane.
	 * @return The correct COptionPane for the current toolkit.
	 */
	public static COptionPane createOptionPane()
	{
		return factory.createOptionPane();

	}

	/**
	 * Uses the factory to create a GUI object of type MutableTreeNode.
	 * @return The correct MutableTreeNode for the current toolkit.
	 */
	public static CMutableTreeNode createMutableTreeNode()
	{
		return factory.createMutableTreeNode();

	}

	/**
	 * Uses the factory to create a GUI object of type CBorder. The insets are the
	 * insets to be used for the new border.
	 * 
	 * @param insets
	 *        The insets to use.
	 * @return The correct CBorder for the current toolkit.
	 */
	public static CBorder createEmptyBorder(Insets insets)
	{
		return factory.createEmptyBorder(insets);

	}

	/**
	 * Uses the factory to create a GUI object of type CEtchedBorder.
	 * @return The correct CEtchedBorder for the current toolkit.
	 */
	public static CEtchedBorder createEtchedBorder()
	{
		return factory.createEtchedBorder();

	}

	/**
	 * Uses the factory to create a GUI object of type CBevelBorder of the given type.
	 */

	public static CBevelBorder createBevelBorder(int type)
	{
		return factory.createBevelBorder(type);

	}

	public static CBevelBorder createBevelBorder(int type, Color highlight, Color shadow)
	{
		return factory.createBevelBorder(type, highlight, shadow);

	}

	public static CBevelBorder createBevelBorder(int type, Color outerHighlight,
			Color outerShadow, Color innerHighlight, Color innerShadow)
	{
		return factory.createBevelBorder(type, outerHighlight, outerShadow, innerHighlight,
				innerShadow);
	}

	/**
	 * Uses the factory to create a GUI object of type CToolBar.
	 * 
	 * @param f
	 *        The frame to use.
	 * @return The correct CToolBar for the current toolkit.
	 */
	public static CToolBar createToolBar(Frame f)
	{
		return factory.createToolBar(f);

	}

	public static CToolBar createTabbedPaneToolBar(Frame f)
	{
		return factory.createTabbedPaneToolBar(f);

	}

	public static CToolBarSeparator createToolBarSeparator()
	{
		return factory.createToolBarSeparator();

	}

	/**
	 * Uses the factory to create a GUI object of type CStatusBar.
	 * @return The correct CStatusBar for the current toolkit.
	 */
	public static CStatusBar createStatusBar()
	{
		return factory.createStatusBar();

	}

	/**
	 * Uses the factory to create a GUI object of type CTree.
	 * @return The correct CTree for the current toolkit.
	 */
	public static CTree createTree(CMutableTreeNode root)
	{
		return factory.createTree(root);

	}

	/**
	 * Uses the factory to create a GUI object of type CTableTree.
	 * @return The correct CTableTree for the current toolkit.
	 */
	public static CTableTree createTableTree(CMutableTreeNode root)
	{
		return factory.createTableTree(root);

	}

	/**
	 * Uses the factory to create a GUI object of type CMutableTreeNode. The
	 * UserObject represents the user object for the new node.
	 * 
	 * @param userObject
	 *        The user object for the new node.
	 * @return The correct CMutableTreeNode for the current toolkit.
	 */
	public static CMutableTreeNode createMutableTreeNode(Object userObject)
	{
		return factory.createMutableTreeNode(userObject);

	}

	/**
	 * Uses the factory to create a GUI object of type CRootPane.
	 * @return The correct CRootPane for the current toolkit.
	 */
	public static CRootPane createRootPane()
	{
		return factory.createRootPane();

	}

	/**
	 * Uses the factory to create a GUI object of type CImageIcon. The location is
	 * the location for the new icon.
	 * 
	 * @param location
	 *        The location of the icon.
	 * @return The correct CImageIcon for the current toolkit.
	 */
	public static CImageIcon createImageIcon(URL location)
	{
		return factory.createImageIcon(location);
	}

	/**
	 * Uses the factory to create a GUI object of type CImageIcon from image data.
	 * 
	 * @param data
	 *        Byte data of an image.
	 * @return The correct CImageIcon for the current toolkit.
	 */
	public static CImageIcon createImageIcon(byte[] data)
	{
		return factory.createImageIcon(data);
	}

	/**
	 * Uses the factory to create a GUI object of type CImageIcon.
	 * @param image
	 *        The image to use.
	 * @return The correct CImageIcon for the current toolkit.
	 */
	public static CImageIcon createImageIcon(Image image)
	{
		return factory.createImageIcon(image);

	}

	/**
	 * Uses the factory to create a GUI object of type CKeyStroke
	 * @return The correct CKeyStroke for the current toolkit.
	 */
	public static CKeyStroke createKeyStroke()
	{
		return factory.createKeyStroke();

	}

	/**
	 * Uses the factory to create a GUI object of type CUtilities.
	 * @return The correct CUtilities for the current toolkit.
	 */
	public static CUtilities createUtilities()
	{
		// Each call builds a new object; getUtilities returns the cached one.
		return factory.createUtilities();

	}

	/**
	 * Gets the CUtilities for the given toolkit. If there are no utilities a new
	 * one is created.
	 * 
	 * @return The CUtilities for the toolkit.
	 */
	public static CUtilities getUtilities()
	{
		//Return the utilities if we already have them
		if (utilities != null)
		{
			//Return the utilities
			return utilities;
		}
		//Create the utilities
		utilities = createUtilities();

		//Return the new utilities
		return utilities;
	}

	/**
	 * Creates a rich text pane through the active creator.
	 */
	public static CRTFEditorPane createRTFEditorPane()
	{
		return factory.createRTFEditorPane();
	}

	public static CSlider createSlider()
	{
		return factory.createSlider();
	}

	public static CResizer createResizer()
	{
		return factory.createResizer();
	}

	public static CResizer createResizer(int edges)
	{
		return factory.createResizer(edges);
	}

	/**
	 * Creates a SrollBar with given orientation
	 */

	public static Adjustable createScrollBar(int orientation)
	{
		return factory.createScrollBar(orientation);
	}

	/**
	 * Create a FileChooser
	 */

	public static CFileChooser createFileChooser()
	{
		return factory.createFileChooser();
	}

	/**
	 * Opens in the given directory instead of the default one.
	 */
	public static CFileChooser createFileChooser(File currentDirectory)
	{
		return factory.createFileChooser(currentDirectory);
	}

	public static CFileChooser createFileChooser(File currentDirectory, FileChooserFilter filter)
	{
		return factory.createFileChooser(currentDirectory, filter);
	}
	
  /**
   * Offers several filters in one chooser.
   */
  public static CFileChooser createFileChooser(File currentDirectory, FileChooserFilter[] filter)
  {
    return factory.createFileChooser(currentDirectory, filter);
  }
  
	public static CDateChooser createDateChooser(Component parent)
	{
		return factory.createDateChooser(parent);
	}
	
	/**
	 * Uses the factory to create a GUI object of type CSeparator.
	 * @return The correct CSeparator for the current toolkit.
	 */
	public static CSeparator createSeparator()
	{
		return factory.createSeparator();

	}
	
	/**
	 * This will return the default text field width of the current UI look and
	 * feel.
	 * @return the default text field width of the current UI look and feel
	 */
	public static int getDefaultTextFieldWidth()
	{
		return factory.getDefaultTextFieldWidth();
	}
}
