package com.melsanor.mrkaction.dialogs;

import com.melsanor.core.Property;
import com.melsanor.dialogs.FileBrowseDialog;
import com.melsanor.dialogs.InformationDialog;
import com.melsanor.dialogs.PropertyLoader;
import com.melsanor.gui.CCheckBox;
import com.melsanor.gui.CFileChooser;
import com.melsanor.gui.CPanel;
import com.melsanor.gui.CTextField;
import com.melsanor.gui.GUIFactory;
import com.melsanor.gui.StackLayout;
import com.melsanor.util.Base64;
import com.melsanor.util.Crypto;
import com.melsanor.util.Resources;
import com.melsanor.vueaction.dialogs.PasswordDialog2;
import com.melsanor.vueframe.VueFrame;

import java.awt.BorderLayout;
import java.awt.event.ActionEvent;
import java.io.File;

public class MarkupInfoDialog extends InformationDialog implements PropertyLoader
{
	// button names
	public static final String EXPORT_NAME = "EXPORT";
	public static final String BROWSE_NAME = "BROWSE";
	
	// translated names for various text labels
	private static final String DXF_FILTER_KEY = "MARKUP_EXPORT_DXF";
	private static final String DGN_FILTER_KEY = "MARKUP_EXPORT_DGN";
	private static final String DWG_FILTER_KEY = "MARKUP_EXPORT_DWG";
	
	// file filter labels
	private static final String ALL_FILES_FILTER = ".*";
	private static final String DXF_EXTENSION = ".dxf";
	private static final String DGN_EXTENSION = ".dgn";
	private static final String DWG_EXTENSION = ".dwg";
   	
	private static final int TEXT_FIELD_COLUMNS = 20;
	
	// keys
	private static final String INFO_KEY = "MARKUP_INFO";
	private static final String[] INFO_LABELS = new String[] {"USER", "DEPARTEMENT", "COMPANY", "LOCATION", "TELEPHONE" };
	private static final String MARKUP_EXPORT_KEY = "MARKUP_EXPORT";
	private static final String[] BUTTON_NAMES = new String[] {"OK", "CANCEL", EXPORT_NAME, "DMS"};
	
	// dialog buttons
	private boolean m_hasExport = false;
	private boolean m_hasAccept = true;
	private boolean m_hasPassword = false;
	
	// export file and format chosen through the file chooser
	private String m_exportFile = null;
	private int m_exportType = 0;
	
	// info panel
	private CTextField[] m_textField = null;
	private CPanel infoPanel = null;
		
	// browse stuff
	private Property m_browseUI = null;
	private boolean m_hasBrowse = false;
	private Property m_browseFolder = null;
	private CTextField m_browseTextField = null;
	
	// password stuff
	private CCheckBox m_pwdChkBox = null;
	
	// translated labels
	private String m_dxfFilter = null;
	private String m_dgnFilter = null;
	private String m_dwgFilter = null;
	
	// password
	private String m_password = null;
	
	static final long serialVersionUID = -5537505167119249004L;
	
	/**
	 * Constructor
	 * @param frame frame holding dialog
	 */
	public MarkupInfoDialog(VueFrame frame)
	{
		this(frame, INFO_KEY);
	}
	
	/**
	 * Constructor
	 * @param frame frame holding dialog
	 * @param key for dialog
	 */
	public MarkupInfoDialog(VueFrame frame, String key)
	{
		super(frame, key, BUTTON_NAMES, null, false);
		
		// allow resizing
		setResizable(true);
	}
	
	/**
	 * Builds the dialog.
	 */
	protected void buildDialog()
	{
		super.buildDialog();
		
		// add info fields
		CPanel panel = GUIFactory.createPanel(new StackLayout(1));
	
		// add/remove export button
		if (!getHasExport())
			getButtons()[2].setVisible(false);
		if (!getHasAccept())
			getButtons()[0].setVisible(false);
		// The DMS button is tied to the browse flag, so browse must be enabled before the dialog
		// is built for the button to show.
		if(!getHasBrowse())
			getButtons()[3].setVisible(false);
		
		// add info panel
		infoPanel = createTitledPanel(INFO_KEY);
		panel.add(infoPanel);
		m_textField = new CTextField[INFO_LABELS.length];
		
		// add text fields
		for (int i = 0; i < INFO_LABELS.length; i++)
		{
			m_textField[i] = GUIFactory.createTextField();
			m_textField[i].setPreferredSize(FIELD_SIZE);
			m_textField[i].setColumns(TEXT_FIELD_COLUMNS);
			infoPanel.add(createLabel(INFO_LABELS[i]));
			infoPanel.add(m_textField[i]);
		}
		
		// add profile component hook for export to dms and password protect checkbox
		if (getHasBrowse())
		{
			m_browseTextField = GUIFactory.createTextField();
			m_browseTextField.setEditable(false);
			m_browseTextField.setPreferredSize(FIELD_SIZE);
			m_browseTextField.setColumns(TEXT_FIELD_COLUMNS);
			CPanel elementPanel = null;
			// The browse field joins an existing element panel when the base dialog provides one;
			// otherwise a new two-column panel is created and added.
			if (m_elementPanel != null)
				elementPanel = m_elementPanel;
			else
			{
				elementPanel = GUIFactory.createPanel();
				elementPanel.setLayout(new StackLayout(2, 5, 10, 10));
				panel.add(elementPanel);
			}
			elementPanel.add(createLabel(BROWSE_NAME), ":");
			elementPanel.add(m_browseTextField);
		}
		if(getHasPassword())
		{
			m_pwdChkBox = createCheckBox("PASSWORD_PROTECTED");
			m_pwdChkBox.addActionListener(this);
			panel.add(m_pwdChkBox);
		}
		
		// set layout
		infoPanel.setLayout(new StackLayout(2, 5, 10, 10));
		addCenterComponentAt(panel, BorderLayout.SOUTH);
	
	}
	
	/**
	 * Get the has export flag
	 * @return boolean has export
	 */
	private boolean getHasExport()
	{
		return m_hasExport;
	}
	
	/**
	 * Set the has export dialog
	 * @param hasExport boolean
	 */
	public void setHasExport(boolean hasExport)
	{
		m_hasExport = hasExport;
	}
	
	/**
	 * Get the has accept flag
	 * @boolean has accept
	 */
	private boolean getHasAccept()
	{
		return m_hasAccept;
	}
	
	/**
	 * Set has accept
	 * @param hasAccept boolean
	 */
	public void setHasAccept(boolean hasAccept)
	{
		m_hasAccept = hasAccept;
	}
	
	/**
	 * Get has browse
	 * @return boolean has browse
	 */
	private boolean getHasBrowse()
	{
		return m_hasBrowse;
	}
	
	/**
	 * Set the has browse dialog
	 * @param hasBrowse boolean
	 */
	public void setHasBrowse(boolean hasBrowse)
	{
		m_hasBrowse = hasBrowse;
	}
	
	/**
	 * Get the has password property flag
	 * @return boolean has password
	 */
	private boolean getHasPassword()
	{
		return m_hasPassword;
	}
	
	/**
	 * Set the has password flag
	 * @param hasPassword boolean
	 */
	public void setHasPassword(boolean hasPassword)
	{
		m_hasPassword = hasPassword;
	}
	
	/**
	 * Build the markup from the values within the dialog, so that this can be set to the markup
	 * @return Property 
	 */
	public Property buildMarkupProperty()
	{
		// export reference
		if (m_exportFile != null)
		{
			// file type
			Property formatProperty = new Property("FORMAT", m_exportType + "");
			return new Property("EXPORT", m_exportFile, new Property[] {formatProperty});
		}
		
		Property[] properties = getProperties();
		// A null result from getProperties makes the whole markup property null, even if a
		// password or DMS folder was set.
		if (properties == null) return null;
		
		// look for password
		if(m_password != null)
		{
			// The password digest is appended after the field properties, so the array grows by
			// one and the original order is kept.
			Property[] temp = new Property[properties.length + 1];
			// make space for password
			System.arraycopy(properties, 0, temp, 0, properties.length);
			// encode password digest
			temp[properties.length] = new Property("MarkupPassword", encodePassword());
			properties = temp;
		}
		
		// only will have browse folder if to be exported to DMS
		if(m_browseFolder != null && "CSI_DocID".equals(m_browseFolder.getName()))
		{
			String docId = m_browseFolder.getValue();
			Property itemTypeProp = new Property("CSI_ItemType","CSI_Document",null);
			Property parentFolder = new Property("CSI_Folder",docId,null);
			// make space and return with new property array
			Property[] temp = new Property[properties.length + 2];
			System.arraycopy(properties, 0, temp, 0, properties.length);
			temp[properties.length] = itemTypeProp;
			temp[properties.length+1] = parentFolder;
			
			properties = temp;
		}
		
		// return it
		Property markupProperty = new Property("Markup", properties);
		return markupProperty;
	}
	
	/**
	 * Utility to encode the password digest in base-64
	 * 
	 * @return encoded password string
	 */
	private String encodePassword()
	{
		// get bytes of password
		byte[] digest = null;
		// A null or all-whitespace password yields an empty string instead of a digest; otherwise
		// the trimmed password is digested and base-64 encoded.
		if(m_password != null && !m_password.trim().equals(""))
			digest = Crypto.digest(m_password.trim());
		
		if(digest != null)
			return Base64.encode(digest);
		else
			return "";
	}
	
	/**
	 * Set the information panel visible flag
	 * @param visible flag
	 */
	public void setInfoPanelVisible(boolean visible)
	{
		if (infoPanel != null)
		{
			infoPanel.setVisible(visible);
			pack();
		}
	}
	
	/**
	 * Set the info values from the array of strings
	 * @param infos string[] array of info
	 */
	public void setInfoValues(String[] infos)
	{
		// The dialog is built first so that m_textField exists before values are written into it.
		construct();
		
		if (infos == null) return;
		// Extra values beyond the five info fields are ignored, and null entries are replaced with
		// empty strings in the caller's array.
		for (int i = 0;i < infos.length && i < m_textField.length;i++)
		{
			if (infos[i] == null) infos[i] = "";
			m_textField[i].setText(infos[i].trim());
		}
	}
	
	/**
	 * Get the info values within the dialog
	 * @return String[] info strings
	 */
	public String[] getInfoValues()
	{
		// Returns null until the dialog has been built.
		if (m_textField == null) return null;
		
		// go through text fields
		String[] infos = new String[m_textField.length];
		for (int i = 0;i < m_textField.length;i++)
		{
			infos[i] = m_textField[i].getText();
		}
		return infos;
	}
	
	/**
	 * Go throug the file chooser to choose the export file
	 */
	public void chooseExportFile()
	{
		// dont respond to input while choosing
		setEnabled(false);
				
		// make sure filters are set
		CFileChooser fileChooser = GUIFactory.createFileChooser();
		fileChooser.setAcceptAllFileFilterUsed(false);
		String title = getString("TITLE_OPEN_MARKUP");
		fileChooser.addExtensionFilter(ALL_FILES_FILTER, title + " (*.*)");
		// Format filters are offered only when the page is not 3D; on a 3D page m_exportType keeps
		// its earlier value.
		boolean map3D = !getViewer().is3dPage();
		if (map3D)
		{
			if (m_dxfFilter == null)
			{
				m_dxfFilter = getString(DXF_FILTER_KEY) + " (" + DXF_EXTENSION + ")";
			}
			if (m_dgnFilter == null)
			{
				m_dgnFilter = getString(DGN_FILTER_KEY) + " (" + DGN_EXTENSION + ")";
			}
			if (m_dwgFilter == null)
			{
				m_dwgFilter = getString(DWG_FILTER_KEY) + " (" + DWG_EXTENSION + ")";
			}
			// add filters
			fileChooser.addExtensionFilter(DXF_EXTENSION, m_dxfFilter);
			fileChooser.addExtensionFilter(DGN_EXTENSION, m_dgnFilter);
			fileChooser.addExtensionFilter(DWG_EXTENSION, m_dwgFilter);
		}
		fileChooser.setFileFilter(ALL_FILES_FILTER);
		
		// display the dialog
		String approve = getString("SAVEAS");
		int result = fileChooser.showSaveDialog(getFrame(), approve);
		// A result of 0 means the user approved the save dialog; accepting closes this dialog
		// without the OK button.
		if (result == 0)
		{
			// choose selected file
			File exportFile = fileChooser.getSelectedFile();
			if (exportFile != null)
			{
				// set export file
				m_exportFile = exportFile.getPath();
				
				// set filter
				if (map3D)
					m_exportType = getExportTypeForFilter(fileChooser.getFilterDescription());
					
				// make it accept
				setResult(true);
				close();
			}
		}
		else
			setEnabled(true);
		
		// respond to input again
		setEnabled(true);
	}
	
	/**
	 * Get the export type index for a filter string
	 * @param filter string description
	 * @return int export index (1 dxf, 3 dgn, 2 dwg, 0 none)
	 */
	private int getExportTypeForFilter(String filter)
	{
		int type = 0;
		if (filter == null) return type;
		
		// Filters are matched by their translated description strings, so these must be the same
		// strings that were handed to the chooser; they are built once and cached so the text
		// compares equal on every call.
		if (filter.equals(m_dxfFilter))
			type = 1;
		else if (filter.equals(m_dgnFilter))
			type = 3;
		else if (filter.equals(m_dwgFilter))
			type = 2;
			
		return type;
	}
	
	/**
	 * Handle an action
	 * @param e action event
	 */
	protected void dialogAction(ActionEvent e)
	{
		// Unchecking the box or cancelling the password dialog clears the stored password, and a
		// cancel also unchecks the box so the two stay in step.
		if (e.getSource() == m_pwdChkBox)
		{
			// pull up dialog to get password if checked
			if (m_pwdChkBox.isSelected())
			{
				PasswordDialog2 pwdDialog = new PasswordDialog2(getFrame());				
				pwdDialog.show();
				
				if(pwdDialog.getResult())
				{
					m_password = pwdDialog.getPassword();
				}
				else
				{
					m_password = null;
					m_pwdChkBox.setSelected(false);
				}
			}
			else
			{
				m_password = null;
			}
		}
	}

	/**
	 * Handle a button pressed
	 * @param index button index
	 */
	protected void buttonAction(int index)
	{
		// choose export file
		if (index == 2)
		{
			chooseExportFile();
		}
		else if (index == 3)
		{
			// export to dms
			m_browseUI = getViewer().getController().getProperty(new Property("GUI", "Browse"));
			// Without a browse UI from the controller the button does nothing and the dialog stays
			// enabled.
			if (m_browseUI == null)		// no browse UI available
			{
				return;
			}
			setEnabled(false);
			
			// build and display the browse dialog
			FileBrowseDialog browseDialog = new FileBrowseDialog(getFrame().getOwnerFrame(), this, "CSI_Folder");
			String dialogTitle = "";
			try
			{
				dialogTitle = Resources.loadDialogString("DMS") + ": " + Resources.loadDialogString("SAVE_MARKUP");
			}
			catch (Exception ex)
			{
				// A missing resource string leaves the title empty instead of aborting the browse.
				dialogTitle = "";
			}
			browseDialog.setTitle(dialogTitle);
			
			// populate from dms
			browseDialog.loadItems(m_browseUI);
			browseDialog.pack();
			browseDialog.setModal(true);
			browseDialog.show();
			
			// forget any previous selection
			m_browseFolder = null;
			if (browseDialog.isSelectionValid())
			{
				// get the selected folder
				Property[] property = browseDialog.getSelectedItems();
				if(property != null && property.length > 0)
				{
					m_browseFolder = property[0];
					String docName = null;
					try
					{
						// A failed lookup of the document name leaves the text field unchanged
						// while the folder is still kept.
						docName = m_browseFolder.getSinglePropertyValue("CSI_DocName");
					}
					catch(Exception e)
					{
						docName = null;
					}
					if(docName != null)
					{
						// The field is made editable only for the moment the text is set.
						m_browseTextField.setEditable(true);
						m_browseTextField.setText(docName);
						// don't let people change this in Markup Dialog
						// they must use Browse dialog to change name
						m_browseTextField.setEditable(false);
					}
				}
			}
			
			setEnabled(true); // can reclick
		}
		else
			super.buttonAction(index);
	}
	
	/**
	 * Load property from the controller
	 * @param prop property to load
	 * @return Property loaded
	 */
	public Property loadProperty(Property prop) throws Exception
	{
		// Lets FileBrowseDialog fetch DMS items through the viewer's controller.
		return getViewer().getController().getProperty(prop);
	}

	/**
	 * Returns the password property of a markup's linked property information
	 * @param linkedProperty linked property information, may be null
	 * @return the MarkupPassword child property, or null if there is none
	 */
	public static Property getPasswordProperty(Property linkedProperty)
	{
		if (linkedProperty == null)
			return null;
		return linkedProperty.getFirstChildWithName(Property.MARKUP_PASSWORD);
	}
}
