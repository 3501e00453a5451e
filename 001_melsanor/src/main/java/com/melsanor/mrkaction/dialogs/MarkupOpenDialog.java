package com.melsanor.mrkaction.dialogs;

import com.melsanor.core.MarkupPolicy;
import com.melsanor.core.Property;
import com.melsanor.dialogs.FileBrowseDialog;
import com.melsanor.dialogs.PropertyLoader;
import com.melsanor.dialogs.VueTableDialog;
import com.melsanor.gui.CCheckBox;
import com.melsanor.gui.CComboBox;
import com.melsanor.gui.CPanel;
import com.melsanor.gui.GUIFactory;
import com.melsanor.gui.StackLayout;
import com.melsanor.mrkaction.MarkupHost;
import com.melsanor.util.Resources;
import com.melsanor.vueframe.VueFrame;

import java.awt.Dimension;
import java.awt.FileDialog;
import java.awt.event.ActionEvent;
import java.util.ArrayList;

import javax.swing.JTable;

/**
 * Table dialog for choosing markups to open; besides picking rows it can start a new markup,
 * import a file, delete rows or browse a document store, and callers read the outcome through
 * getSelectedMarkups and getActiveMarkup.
 */
public class MarkupOpenDialog extends VueTableDialog
	implements PropertyLoader {

	//--------------------------- internal constants ------------------------------------
	public static final String IMPORT_NAME = "IMPORT";
	private static final int DEFAULT_LABEL_WIDTH = 130;
	private static final int MULTILOAD_COLUMN_WIDTH = 25;
	private static final int PREFERRED_HEIGHT = 300;
	private static final int PREFERRED_WIDTH = 480;
	private static final boolean FLAG_ENABLED = true;
	private static final boolean FLAG_DISABLED = false;
	//------------------------- instance variables---------------------------------------
	private MarkupHost m_action = null;	
	private Property m_markupTree = null;	
	private PropertyTableModel m_tableModel = null;
	private CComboBox m_activeCombo = null;
	private CPanel m_comboPanel = null;
	private CCheckBox m_multiLoadBox = null;
	private CCheckBox m_showRevisionBox = null;
	private CCheckBox m_sessionChkBox = null;
	private CCheckBox m_origMarkupChkBox = null;
	
	private boolean m_newMarkup = false;
	private String m_importFile = null;
	
	private boolean m_allowDelete = false;
	private boolean m_showRevision = false;
	private boolean m_allowImport = false;
	private boolean m_allowNew = false;
	private boolean m_allowMultipleSelection = true;
	private boolean m_showSessionChkBox = false;
	private int m_lastSelected = -1;
	
	private String[] m_names = null;			//names
	private String[] m_propNames = null;		//property names	
	private int[] m_widths = null;				//column widths
	
	private Property[] m_browseMarkups = null;	//markups returned via browser
	private Property m_browseUI = null;
	
	private boolean m_allowBrowse = false;
	
	static final long serialVersionUID = -1942659673146114506L;

	/**
	 *   Create a new Markup Open Dialog.
	 *   
	 *   @param host host frame.
	 *   @param action associated MarkupAction object.
	 **/
	public MarkupOpenDialog(VueFrame host, MarkupHost action) {
		// Button indices follow this array: 0 OK, 1 Cancel, 2 New, 3 Import, 4 Delete; the browse
		// button added later becomes index 5, and buttonAction and buildDialog rely on this order.
		super(host,"TITLE_OPEN_MARKUP","SELECT_MARKUP",
				new String[] {"OK","CANCEL","NEW_LABEL","IMPORT","DELETE"},
				null,FLAG_DISABLED);
		m_action = action;
		setResizable(true);	
	}
	
	public void setAllowDelete(boolean allow) {
		m_allowDelete = allow;
	}
	
	public void setShowRevision(boolean show) {
		m_showRevision = show;
	}

	/**
	 *   Set flag to determine whether or not to allow import of new markup
	 *   			 
	 *   @param allow true to allow import ; false otherwise.
	 **/
	public void setAllowImport(boolean allow) {
		m_allowImport = allow;
	}

	public void setAllowBrowse(boolean allow) {
		m_allowBrowse = allow;
	}
	
	/**
	 *   Set flag to determine whether or not to allow creation of new markup
	 *   			 
	 *   @param allow true to allow creation ; false otherwise.
	 **/
	public void setAllowNew(boolean allow) {
		m_allowNew = allow;
	}
	
	/**
	 *   Set flag to determine whether or not to allow multiple markups
	 *   to be selected.
	 *   			 
	 *   @param allow true to allow multiple selections; false otherwise.
	 **/	
	public void setAllowMultipleSelection(boolean allow) {		
		m_allowMultipleSelection = allow;
	}
	
	public void setShowSessionChkBox(boolean show) {
		m_showSessionChkBox = show;
	}

   	/**
	 *   Build the dialog.  Override of dialog class method.
	 *
	**/
	protected void buildDialog() {
		super.buildDialog();
        getEastPanel().setMinimumSize(new Dimension(256,300 + 20));		
		// OK stays disabled until updateOkButton sees at least one checked row.
		getButton(0).setEnabled(false);
		
		if(!m_allowNew)
			getButton(2).setVisible(false);	//new		
		
		if(!m_allowImport)
			getButton(3).setVisible(false);	//import
			
		if(!m_allowDelete)
			getButton(4).setVisible(false);	//delete
		else
			getButton(4).setEnabled(false); //default to disabled
			
		// The revision checkbox is never created for package files, so isShowRevision and
		// removeButtonListeners must tolerate a null box.
		if (m_showRevision && !getBean().getDocID().isPackageFile()) {
			m_showRevisionBox = createCheckBox("ALL_REVISIONS");
			addEastComponent(m_showRevisionBox);
			m_showRevisionBox.addActionListener(this);
		}
		
		//construct dialog objects
		m_tableModel = new PropertyTableModel();
		m_activeCombo = GUIFactory.createComboBox();
		m_comboPanel = createRowPanel("ACTIVE_MARKUP",m_activeCombo,false);			
		m_multiLoadBox = createCheckBox("MULTILOAD");
		
		//layout dialog
		getEastPanel().setLayout(new StackLayout(1,1,0,10));
		addEastComponent(m_multiLoadBox);
		addEastComponent(m_comboPanel);
		
		if(m_showSessionChkBox) {
			m_sessionChkBox = createCheckBox("CLB_SESSION_MARKUP");
			addEastComponent(m_sessionChkBox);			
		}
		
		// This asks the frame's active bean about package files, while the revision check above
		// uses getBean.
		if(getFrame().getActiveBean().getDocID().isPackageFile()) {
			// Include original markups
			m_origMarkupChkBox = createCheckBox("SHOW_ORIGIANL_MARKUPS");
			m_origMarkupChkBox.addActionListener(this);
			addSouthComponent(m_origMarkupChkBox);
		}
		
		//hookup listeners
		table.setAutoResizeMode(JTable.AUTO_RESIZE_OFF);										
		m_tableModel.setChangeListener(this);		

		m_multiLoadBox.addActionListener(this);		
		
		// Multiload is always on; its controls start out hidden
		m_multiLoadBox.setSelected(true);
		m_multiLoadBox.setVisible(false);
		m_comboPanel.setVisible(false);		
	
			
	} //buildDialog
	
	
	private boolean isMultiLoad()	{
		if (m_multiLoadBox != null) {
			return (m_multiLoadBox.isSelected());
		}
		return false;
	}

	private boolean isShowRevision()	{
		if (m_showRevisionBox != null) {
			return (m_showRevisionBox.isSelected());
		}
		return false;
	}


	/**
	 * Initialize this dialog using the available markups.
	 *  
	 * @param root root markup property object that contains all markup objects.
	 **/
	public void loadMarkups(Property root) {				
		// Must run before loadTableModel, because construct is what builds table and the east
		// panel controls that are used below.
		construct();
		
		loadTableModel(root);
		m_tableModel.getRows();
		
		Dimension pSize = new Dimension(PREFERRED_WIDTH,PREFERRED_HEIGHT);							
		getRootPane().setPreferredSize(pSize);
		// The first pack gives tablePanel a real size, which sizeColumns (called from updateTable)
		// uses to share out column widths.
		pack();
		updateTable(this.isMultiLoad());
		
		// Added after the other buttons, so the browse button gets index 5.
		if(m_allowBrowse)
			addButton(true,"DMS"); //add browse button
		
		pack();
		center();				
	} //loadMarkups
	
	/**
	 * Returns null and leaves the model untouched unless the root has exactly one GUI child with
	 * exactly one Display child.
	 */
	private Property[] loadTableModel(Property root) {
		Property[] guis = root.getChildrenWithName("GUI");
		if(guis.length != 1)
			return null;
		
		if(!readDisplayColumns(guis[0]))
			return null;
		
		Property[] rows = root.getChildrenWithName("Markup");		
				
		m_tableModel.setData(m_names,m_propNames,rows);
		table.setModel(m_tableModel);		
		return rows;	
	}
	
	
	/**
	 * Width per column is charWidth times the configured character count plus 10; for example 8 px
	 * times 12 plus 10 gives 106 px. The last column takes whatever width remains, but never less
	 * than its own computed width.
	 */
	private void sizeColumns() {
        int charWidth = 8;
        try {
            // If font metrics fail, the 8 px default is kept.
            charWidth = getFontMetrics(table.getFont()).charWidth('a');
        }
        catch(Throwable t) {}
		int colStart = 0;
		
        int padding = tablePanel.getInsets().left + tablePanel.getInsets().right + 2;
        int tableWidth = tablePanel.getSize().width - padding;
		
		if(m_multiLoadBox.isSelected())	{
		// Reserve space for sel column
			colStart = 1; //offset display columns
			table.setPreferredColumnWidth(0,MULTILOAD_COLUMN_WIDTH);
			tableWidth -= MULTILOAD_COLUMN_WIDTH;
		}
		
		for(int x=0;x<m_widths.length;x++) {
			int colWidth = charWidth * m_widths[x] + 10;
			if(x == m_widths.length - 1) {
				//last column gets the extra space
				if(tableWidth > colWidth)
					table.setPreferredColumnWidth(x+colStart,tableWidth);
				else
					table.setPreferredColumnWidth(x+colStart,colWidth);
			}
			else {
				table.setPreferredColumnWidth(x+colStart,colWidth);
				tableWidth -= colWidth;
			}				
		}
		
        //now tell the tablePanel to re-calc it's properties
        tablePanel.setPreferredSize(null);
        tablePanel.invalidate();
        this.invalidate();
        this.validate();
	}
	
	private boolean readDisplayColumns(Property gui) {
		Property[] disp = gui.getChildrenWithName("Display");
		if(disp.length != 1)
			return false;
		Property[] cols = disp[0].getChildren();
		if(cols == null)
			return false;
		
		m_widths = new int[cols.length];		
		m_names = new String[cols.length];
		m_propNames = new String[cols.length];
		
		// A column with a bad width value keeps width 0 and the loop continues; loading the other
		// columns does not stop.
		for(int x=0;x<cols.length;x++) {
			try {
				m_propNames[x] = cols[x].getName();
				m_names[x] = loadString(m_propNames[x],"VueFrame");
				m_widths[x] = new Integer(cols[x].getValue()).intValue();
			}
			catch(Throwable t) {}
		}				
		return true;		
	}
	

	public Property[] getSelectedMarkups() {		
		return collectMarkups(true);						     
	} //getSelectedMarkups
	

	private Property[] collectMarkups(boolean allowImport)
	{
		// A browse result overrides every other choice; only the first browsed item is returned,
		// wrapped in a Markup node.
		if(m_browseUI != null && m_browseMarkups != null && m_browseMarkups.length > 0) {
			return new Property[]{new Property("Markup","",new Property[]{m_browseMarkups[0]})};
		}
		
		// Delete passes false here so that a pending import file is never sent for deletion.
		if(allowImport && m_importFile != null) {
			Property markup = new Property(IMPORT_NAME,m_importFile);			
			return new Property[]{markup};
		}

		// An empty array with a true result means a new markup is wanted.
		if(m_newMarkup) {			
			return new Property[0];
		}
		
		if(m_multiLoadBox.isSelected()) {
			return m_tableModel.getSelectedProperties();		
		}
		
		Property selProperty = getSelectedProperty();
		if (selProperty == null) {
			return new Property[0];
		}
		else {
			return new Property[]{selProperty};
		}
	}
	
	/**
	 * Returns the currently selected markup.
	 * @return selected markup property.
	 **/
	public Property getSelectedProperty() {
		int sel = table.getSelectedRow();
		if(sel < 0)
			return null;

		MarkupComboItem[] rows = m_tableModel.getRows();		
		// The table row index is used as the model index as-is, so this assumes the table is not
		// sorted or filtered.
		MarkupComboItem md = rows[sel];		
		Property prop = md.getProperty();
		return prop;
	} //getSelectedProperty
	
	
	/**
	 * Get the markup currently selected as the active markup.
	 * @return the active markup property, or null.
	**/
	public Property getActiveMarkup() {
		// Once a browse has run, only its first item can be the active markup; the table combo is
		// ignored.
		if(m_browseUI != null && m_browseMarkups != null) {
			if(m_browseMarkups.length > 0)
				return new Property("Markup","",new Property[]{m_browseMarkups[0]});
			else
				return null;
		}

		Property activeMarkup = null;		
		if(m_multiLoadBox.isSelected()) {
			Object temp = m_activeCombo.getCSelectedItem();
			if(temp != null) {
				activeMarkup = ((MarkupComboItem)temp).getProperty();
			}		
		}
		
		return activeMarkup;
	} //getActiveMarkup
	
	public boolean isSessionMarkup() {
		if(m_sessionChkBox == null) 
			return false;
		
		return m_sessionChkBox.isSelected();
	}

	/**
	 * Choose an external file to use.
	 */
	public boolean chooseImportFile()	{

		// Use the dialog bundle while creating the file dialog
		Resources.setBundleName("VueDialog");
		FileDialog fileDlg = createFileDialog("MARKUP_IMPORT",FileDialog.LOAD);
		// Restore bundle name for other dialogs
		Resources.setBundleName("");

		setEnabled(false);

		// null means cancel.
		boolean result = false;
		fileDlg.show();
		String dir = fileDlg.getDirectory();
		String file = fileDlg.getFile();
		fileDlg.dispose();
		// A null file means the user cancelled; m_importFile and the result stay unchanged.
		if (file != null) {
			setResult(true);		
			m_importFile = dir+file;
			result = true;
		}
		setEnabled(true);
		return result;
	} //chooseImportFile	

	/**
	 *
	 * Gets called each time a button is pressed, with the index
	 * of the pressed button.
	 */
	protected void buttonAction(int index) { 
		switch(index)
		{
			case 0: //ok
				setResult(true);
				close();				
				break;
			case 1: //cancel				
				setResult(false);
				close();
				break;
			case 2: //new
				m_newMarkup = true;
				setResult(true);
				close();
				break;
			case 3: //import				
				// The import is started on a separate thread instead of directly on the event
				// thread.
				new DialogCloserThread(this).start();				
				break;
			case 4: //delete								
				Property[] selected = collectMarkups(false);
				// If no rows are checked, fall back to the highlighted row.
				if(selected == null || selected.length < 1) {
					Property selProp = getSelectedProperty();
					if (selProp != null) selected = new Property[]{selProp}; //Single
					else selected = null;
				}				
								
				if(selected != null) {
					Property resulting = m_action.deleteMarkups(this,selected,isShowRevision());	
					// The delete call returns the new markup tree, and the table is rebuilt from
					// it; a null return leaves the table as it was.
					applyMarkups(resulting);
				}
				break;
			case 5:	//DMS 
				m_browseUI = m_action.getProperty(new Property("GUI","Browse"));
				if(m_browseUI != null) {
					FileBrowseDialog dlg = new FileBrowseDialog(getFrame().getOwnerFrame(),this,null,"CSI_Document");					
					String title = null;
					try {
						title = Resources.loadDialogString("DMS") + ": " 
								+ Resources.loadDialogString("TITLE_OPEN_MARKUP");
					} catch(Exception exc) {
						title = "";
					}
					dlg.setTitle(title);
					dlg.loadItems(m_browseUI);
					dlg.pack();
					setEnabled(false);
					dlg.setModal(true);
					dlg.show();
					// Cleared before checking, so a cancelled browse does not leave an earlier
					// selection that would override the table.
					m_browseMarkups = null;
										
					setEnabled(true);
					if(dlg.isSelectionValid()) {
						Property[] browseProps = dlg.getSelectedItems();
						if(browseProps != null && browseProps.length > 0) {
							m_browseMarkups = browseProps;
							setResult(true);
							close();
						}
					}
					
				}
				break;
			default:
				break;
		}
	} //buttonAction
	
	private void applyMarkups(Property root) {
		if(root == null)
			return;

		loadTableModel(root);
		
		this.updateTable();
	    this.updateActiveCombo(); 										
	}
	
	
	private void updateTable(boolean multiLoad) {
		m_tableModel.setCheckable(multiLoad);
		table.setModel(m_tableModel);
		this.sizeColumns();
		this.updateActiveCombo();
		this.refreshTable();
		this.updateOkButton();
	}
	
	private void updateOkButton() {
		//enable ok button if at least one row selected
		boolean enabled = false;
		if(m_tableModel != null)
			enabled = m_tableModel.countSelected() > 0;
		getButton(0).setEnabled(enabled);
	    
	}	

	private void updateActiveCombo() 	{
		// The active combo only appears when two or more rows are checked.
		boolean enable = m_multiLoadBox.isSelected() && m_tableModel.countSelected() > 1;												
		MarkupComboItem activeItem = null;
		// The current choice is saved before the list is rebuilt, so it can be selected again
		// afterwards.
		if(m_comboPanel.isVisible())
			activeItem = (MarkupComboItem)m_activeCombo.getCSelectedItem();
	    
	    if(enable) {	    	
	    	m_activeCombo.removeAllItems();
	    	int max = 30;													    	
	    	MarkupComboItem[] cItems = m_tableModel.getSelectedRows();
	    	for(int c=0;c<cItems.length;c++) {
	    		String name = cItems[c].getName();
	    		// Names over 30 characters are shortened to the first 6 characters, then "~1",
	    		// then at most 4 characters of extension; "quarterly_review_markup.xml" becomes
	    		// "quarte~1.xml". This changes the stored row name itself, not just the text
	    		// shown.
	    		if(name.length() > max) {							    			
	    			//temp shorten the name	    						    							    			
	    			int extIndex = name.lastIndexOf(".");
	    			String ext = extIndex > 0 ? name.substring(extIndex) : "";
	    			if(ext.length() > 4)
	    				ext = ext.substring(0,4);
	    			name = name.substring(0,6) + "~1" + ext;
	    		}			    		
	    		cItems[c].setName(name);
	    		m_activeCombo.addItem(cItems[c]);			    						    		
	    	}				    	
	    } 
	    
	    m_comboPanel.setVisible(enable);
	    m_activeCombo.setEnabled(enable);
	    if(activeItem != null) //select active item if it still exists
	    	m_activeCombo.setSelectedItem(activeItem);
	    
	    getEastPanel().invalidate();
	    this.invalidate();
	    
	    getEastPanel().getPreferredSize();
	    getEastPanel().getSize();
	    
	    this.validate();	    
	}
	private void updateTable()	{		
		this.updateTable(isMultiLoad());
	}
	
	/**
	 * Handles actions performed in lower area of dialog.
	 */
	protected void dialogAction(ActionEvent e) {
		Object source = e.getSource();
		if (source == table || source == m_tableModel) {
			// Enable the ActiveMarkup selection combo.
			
			// Limit multiselection if applicable
			if(!m_allowMultipleSelection) {					
				boolean[] sels = m_tableModel.getSelections();
				int selCount = 0;
				int newLast = -1;
				for(int m=0;m<sels.length;m++) {
					if(sels[m]) {
						selCount++;
						if(m != this.m_lastSelected || newLast < 0)
							newLast = m;
					}
				}
				
				if(selCount == 2) { //disallow multiselect, unselect last selection
					// This assumes m_lastSelected points to a checked row; two selections with
					// m_lastSelected still at -1 would index out of bounds.
					MarkupComboItem md = m_tableModel.getRows()[m_lastSelected];
					md.setChecked(false);
					refreshTable();
				}
				m_lastSelected = newLast;				


			} else {
				this.updateActiveCombo(); 										
			}
						
			this.updateOkButton();
						
			if(m_allowDelete) {
				Property[] deleteProps = m_tableModel.getSelectedProperties();
				if(deleteProps == null)
					return;
				
				boolean enable = true;
				MarkupPolicy policy = getBean().getController().getMarkupPolicy(false);
				if(policy != null) {					
					// Delete is enabled only if the markup policy allows DeleteMarkup for every
					// checked markup's CSI_DocName.
					for(int k=0;k<deleteProps.length;k++) {
						if(!policy.isActionAllowed("DeleteMarkup"
							,deleteProps[k].getFirstChildWithName("CSI_DocName").getValue())) {
							enable = false;
							break;
						}								
					}
				}
				getButton(4).setEnabled(enable);
			}							
									    
		} else if (source == m_multiLoadBox) {
			updateTable();														
		} else if (source == m_showRevisionBox) {
			boolean showRevs = this.isShowRevision();
			Property resulting = m_action.getMarkupProperty(showRevs);
			applyMarkups(resulting);
		
		} else if (source == m_origMarkupChkBox) {
			Property resulting = m_action.getMarkupProperty(false);
			// When the box is unchecked, markups whose Original child is exactly "true" are removed.
			if (!m_origMarkupChkBox.isSelected())
				resulting = withoutOriginals(resulting);
			applyMarkups(resulting);
		}	
	} //dialogAction
	
	/**
	 * Builds a new root that keeps every non-Markup child and every Markup child not flagged as
	 * original; the input is not modified.
	 */
	private Property withoutOriginals(Property prop) {
		Property[] markups = prop.getChildren();
		if ((markups == null) || (markups.length == 0)) {
			return prop;
		}
		// Create a new list of non-original markup properties:
		ArrayList nonOriginals = new ArrayList(markups.length);
		for (int i = 0; i < markups.length; ++i) {
			if (!markups[i].getName().equals("Markup")) {
				nonOriginals.add(markups[i]);
				continue;
			}
			// Check if this markup is an original one:
			Property origProp = markups[i].getFirstChildWithName("Original");
			if (origProp == null) {
				nonOriginals.add(markups[i]);
				continue;
			}
			String origValue = origProp.getValue();
			if (origValue == null || !origValue.equals("true")) {
				nonOriginals.add(markups[i]);
			}
		}
		// Create new markups:
		Property[] markupProps = (Property[])
								 nonOriginals.toArray(
										 				new Property[nonOriginals.size()]);
		Property returnProp = new Property(prop.getName(), prop.getValues(),
										   markupProps);
		return returnProp;					
	}

	/**
	 * Perform any required clean up, remove all event listeners -> let GC 
	 * take this object.
	 **/
	protected void removeButtonListeners() {
		super.removeButtonListeners();
		m_tableModel.removeChangeListener(this);
		m_multiLoadBox.removeActionListener(this);
		if(m_showRevisionBox != null) {
			m_showRevisionBox.removeActionListener(this);
		}		
	} //removeButtonListeners
	
	/** 
	 * From PropertyLoader interface. Loads the given Property through
	 * the associated markup action.
	 * @param aProperty
	 * @return Property resulting from loading the source property
	**/
	public Property loadProperty(Property aProperty) throws Exception{
		Property returnedProperty = m_action.getProperty(aProperty);		
		return returnedProperty;
	}
	
	
} //MarkupOpenDialog
