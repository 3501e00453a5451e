package com.melsanor.mrkaction.dialogs;

import com.melsanor.core.Property;
import com.melsanor.core.SymbolLibraryRequest;
import com.melsanor.dialogs.VueBasicDialog;
import com.melsanor.gui.CButton;
import com.melsanor.gui.CButtonGroup;
import com.melsanor.gui.CComboBox;
import com.melsanor.gui.CLabel;
import com.melsanor.gui.CList;
import com.melsanor.gui.CPanel;
import com.melsanor.gui.CRadioButton;
import com.melsanor.gui.CTabbedPane;
import com.melsanor.gui.GUIFactory;
import com.melsanor.gui.IconCache;
import com.melsanor.gui.StackLayout;
import com.melsanor.gui.event.CListSelectionListener;
import com.melsanor.io.ConvertedInputStream;
import com.melsanor.job.Job;
import com.melsanor.mrkaction.MrkActionSymbol;
import com.melsanor.vueaction.dialogs.CancelDialog;
import com.melsanor.vueframe.VueFrame;

import java.awt.BorderLayout;
import java.awt.CardLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Image;
import java.awt.Insets;
import java.awt.LayoutManager;
import java.awt.Point;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.Hashtable;
import java.util.Vector;

/*
 * Dialog for managing Symbol Libraries.
 */
public class SymbolLibraryDialog extends VueBasicDialog
		implements CListSelectionListener, MouseListener, MouseMotionListener {

	private static final boolean debugMode = false;

	private MrkActionSymbol action = null;
	private CComboBox libCombo = GUIFactory.createComboBox();
	private CList libList = GUIFactory.createList();
	private CLabel[] symDesc = null;
	private CLabel[] libDesc = null;

	private CPanel libDescription;
	private CPanel symDescription;
	private CPanel symbolPanel;
	private CardLayout symbolLayout = new CardLayout();

	private Hashtable libraryList = new Hashtable();
	private Hashtable symbolList = null;

	/**
	 * A Hashtable of String library names vs. String[] file names.
	 */
	private Hashtable m_libFiles = new Hashtable();

	private CRadioButton m_isotropicButton = null;
	private CRadioButton m_anisotropicButton = null;

	private CButton m_libCreateBtn = null;
	private CButton m_libEditBtn = null;
	private CButton m_libUpdateBtn = null;
	private CButton m_libDeleteBtn = null;

	private CancelDialog m_cancelDialog = null;
	private Job m_currentJob = null;

	// Keys for labels to be displayed in symbol description panel.
	private static final String[] symbolDescKeys = { "SYMBOL_SOURCE_FILE", "SYMBOL_NAME", "SYMBOL_DESCRIPTION" };

	// Keys for labels showing symbol library properties.
	private static final String[] libraryDescKeys = { "SYMBOL_LIB_NAME", "SYMBOL_LIB_DESCRIPTION", "SYMBOL_LIB_AUTHOR", "SYMBOL_LIB_KEYWORDS" };

	private static final String[] symbolButtonKeys = { "OK", "SYMBOL_ADD", "SYMBOL_EDIT", "SYMBOL_UPDATE", "DELETE" };
	private static final String[] libraryButtonKeys = { "SYMBOL_LIB_CREATE", "SYMBOL_LIB_EDIT", "SYMBOL_LIB_UPDATE",
			"DELETE" };

	// StackLayout used to build symbol & library description objects
	private static final StackLayout descLayout = new StackLayout(2, 4, 10, 10);

	// LayoutManager used to pack symbol buttons.
	private final LayoutManager symbolPanelLayout = new SymbolLayout(this, 10);

	private static final Property symbolIconsProperty = new Property("SymbolIcons");
	private static final Property[] symbolIconsFilter = { symbolIconsProperty };

	private static final Dimension labelSize = new Dimension(150, 19);

	private Property draggProperty = null;
	private java.awt.Window draggWindow = null;

	static final long serialVersionUID = 2156413355822356206L;

	/**
	 * Constructor
	 */
	public SymbolLibraryDialog(VueFrame frame, MrkActionSymbol action) {
		super(frame, "SYMBOLS", symbolButtonKeys, null, true);
		this.action = action;
		setModal(false); // Make this a non-modal dialog.
	}

	/**
	 * Builds the dialog. Only view the OK button.
	 */
	protected void buildDialog() {
		super.buildDialog();
		CButton[] buttons = getButtons();
		// Index 0 is OK. The symbol add/edit/update/delete keys still create buttons but are
		// hidden.
		for (int i = 1; i < buttons.length; i++)
			buttons[i].setVisible(false);

		CTabbedPane tabPanel = GUIFactory.createTabbedPane();

		addCenterComponent(tabPanel);

		Insets tabInsets = new Insets(5, 5, 5, 5);

		// Create symbols tab component + layout
		CPanel tab = GUIFactory.createPanel();
		tab.setLayout(new BorderLayout(10, 10));
		tab.setBorder(GUIFactory.createEmptyBorder(tabInsets));
		tabPanel.add(tab);
		tabPanel.setTitleAt(0, getBundleString("SYMBOLS"));

		// Create symbol libraries tab + layout
		CPanel libTab = GUIFactory.createPanel();
		libTab.setLayout(new BorderLayout(10, 10));
		libTab.setBorder(GUIFactory.createEmptyBorder(tabInsets));
		tabPanel.add(libTab);
		tabPanel.setTitleAt(1, getBundleString("LIBRARIES"));

		// Build symbols tab
		buildSymbolsTab(tab);

		// Build library tab
		buildLibrariesTab(libTab);

		setResizable(true); // Set dialog to be resizable.

		// Initial library loading. Refreshing is done from this point on.
		loadLibraries();
	}

	/**
	 * Builds the tab for the symbols.
	 */
	private void buildSymbolsTab(CPanel tabPanel) {
		CPanel symbolsPanel = GUIFactory.createPanel();
		symbolsPanel.setLayout(new BorderLayout());
		tabPanel.add(symbolsPanel, BorderLayout.CENTER);

		// Create the library choice dropdown.
		CPanel librariesPanel = createTitledPanel("SYMBOL_LIBRARY");
		librariesPanel.add(libCombo);
		libCombo.setMaximumRowCount(5);
		libCombo.addActionListener(this);
		symbolsPanel.add(librariesPanel, BorderLayout.NORTH);

		symbolPanel = GUIFactory.createPanel();
		CPanel symbolsViewPanel = createScrollPanel(symbolPanel, "DRAG_DROP_SYMBOL");
		symbolPanel.setLayout(symbolLayout);
		symbolsViewPanel.setPreferredSize(new Dimension(300, 200));
		CPanel buttonPanel = GUIFactory.createPanel();
		buttonPanel.setLayout(new BorderLayout());
		buttonPanel.add(symbolsViewPanel, BorderLayout.CENTER);
		symbolsPanel.add(buttonPanel, BorderLayout.CENTER);

		// Create the radio buttons for choosing the scaling setting.
		CButtonGroup buttonGroup = GUIFactory.createButtonGroup();
		m_isotropicButton = createScalingButton("ISOTROPIC");
		m_anisotropicButton = createScalingButton("ANISOTROPIC");
		buttonGroup.add(m_isotropicButton);
		buttonGroup.add(m_anisotropicButton);
		m_isotropicButton.setSelected(true);

		CPanel scalingPanel = createTitledPanel("SCALING");
		scalingPanel.setLayout(new StackLayout(2, 0, 4, 4));
		scalingPanel.add(m_isotropicButton);
		scalingPanel.add(m_anisotropicButton);
		buttonPanel.add(scalingPanel, BorderLayout.SOUTH);

		CPanel iconPanel = GUIFactory.createPanel();
		iconPanel.setLayout(new StackLayout(1, 1, 10, 10));
		addIconLabel(iconPanel, "SYMBOL_ICON");
		tabPanel.add(iconPanel, BorderLayout.EAST);

		CPanel innerIconPanel = getPrimaryPanel();
		innerIconPanel.setLayout(new StackLayout(1, 1, 10, 10));
		iconPanel.add(innerIconPanel);

		// Displays a description of the selected symbol
		symDescription = createTitledPanel("SELECTED_SYMBOL");
		symDescription.setLayout(descLayout);
		tabPanel.add(symDescription, BorderLayout.SOUTH);
		symDesc = createDescLabels(symDescription, symbolDescKeys);
	}

	/**
	 * Builds the tab for the symbol libraries.
	 */
	private void buildLibrariesTab(CPanel tabPanel) {
		tabPanel.add(createScrollPanel(libList, "SYMBOL_LIBRARIES"), BorderLayout.CENTER);

		CPanel iconPanel = GUIFactory.createPanel();
		iconPanel.setLayout(new StackLayout(1, 1, 10, 10));
		addIconLabel(iconPanel, "SYMBOL_LIBRARY_ICON");

		CPanel buttonPanel = createLibraryButtons();
		if (buttonPanel != null) {
			buttonPanel.setLayout(new StackLayout(1, 1, 10, 10));
			iconPanel.add(buttonPanel);
		}
		tabPanel.add(iconPanel, BorderLayout.EAST);

		// Displays a description of the selected library
		libDescription = createTitledPanel("SELECTED_LIBRARY");
		libDescription.setLayout(descLayout);
		libDesc = createDescLabels(libDescription, libraryDescKeys);
		libList.addListSelectionListener(this);
		tabPanel.add(libDescription, BorderLayout.SOUTH);
	}

	/**
	 * Creates the panel holding buttons for creating, editing and deleting
	 * symbol libraries.
	 * 
	 * @return The panel holding the buttons.
	 */
	private CPanel createLibraryButtons() {
		m_libCreateBtn = createButton(libraryButtonKeys[0]);
		m_libEditBtn = createButton(libraryButtonKeys[1]);
		m_libDeleteBtn = createButton(libraryButtonKeys[3]);

		m_libCreateBtn.addActionListener(this);
		m_libEditBtn.addActionListener(this);
		m_libDeleteBtn.addActionListener(this);

		m_libEditBtn.setEnabled(false);
		m_libDeleteBtn.setEnabled(false);

		int offset = 10;
		CPanel buttonPanel = GUIFactory
				.createPanel(new StackLayout(1, 5, offset, offset));
		buttonPanel.add(m_libCreateBtn);
		buttonPanel.add(m_libEditBtn);
		buttonPanel.add(m_libDeleteBtn);

		return buttonPanel;
	}

	/**
	 * Creates a radio button for scaling choices.
	 * 
	 * @param name
	 *            The bundle key for the text to display.
	 * @return The radio button with the resources from the bundle loaded.
	 */
	private CRadioButton createScalingButton(String name) {
		CRadioButton button = GUIFactory.createRadioButton();
		String text = name;
		try {
			text = getBundleString(name);
		} catch (Exception e) {
		}

		if (text == null)
			text = name;
		button.setText(text);
		button.setActionCommand(text);

		return button;
	}

	/**
	 * The public method that gets invoked when the selection changes.
	 */
	public void valueChanged(java.util.EventObject e) {
		boolean hasSelection = libList.getSelectedIndex() >= 0;
		m_libEditBtn.setEnabled(hasSelection);
		m_libDeleteBtn.setEnabled(hasSelection);

		SymbolLibraryItem item = (SymbolLibraryItem) libList.getSelectedValue();
		if (item != null)
			showLibraryDescription(item);
	}

	/**
	 * Adds the libraryDescKeys or the symbol Keys
	 */
	private CLabel[] createDescLabels(CPanel panel, String[] keys) {
		CLabel[] descLabels = new CLabel[keys.length];
		for (int i = 0; i < keys.length; i++) {
			descLabels[i] = addDescLabel(panel, keys[i]);
		}
		return descLabels;
	}

	/**
	 * Adds a row containing a text label key to the panel along with an
	 * associated label that contains no text but size information.
	 */
	private CLabel addDescLabel(CPanel panel, String key) {
		CLabel keyLabel = createLabel(key);
		CLabel label = GUIFactory.createLabel();
		panel.add(keyLabel);
		panel.add(label);
		label.setPreferredSize(labelSize);
		return label;
	}

	private void addIconLabel(CPanel panel, String key) {
		CLabel iconLabel = GUIFactory.createLabel();
		// The value 1 is passed as the horizontal alignment code.
		iconLabel.setCHorizontalAlignment(1);
		setLabelIcon(iconLabel, key);
		panel.add(iconLabel);
	}

	private void setLabelIcon(CLabel label, String key) {
		String iconFileName = getBundleString(key);
		if (iconFileName != null) {
			label.setIcon(IconCache.loadIcon(iconFileName));
		}
	}

	/**
	 * Loads from the bean the list of available symbol libraries.
	 */
	private void loadLibraries() {
		Property prop = getBean().getProperty("CSI_SymbolLibraries");
		Property[] props = prop.getChildrenWithName("SymbolLibrary");

		// Fetch the symbol library data for each property from the bean.
		Object[] propObjects = null;
		if (props != null) {
			propObjects = new Object[props.length];
			for (int i = 0; i < propObjects.length; i++) {
				Property p = createLibraryProperty(props[i].getValue());
				propObjects[i] = getBean().getPropertyObject(p);
			}
		}

		refreshLibraryList(props, propObjects);
	}

	/**
	 * Creates a property for the given library name.
	 */
	private final Property createLibraryProperty(String name) {
		return new Property("SymbolLibrary", name, symbolIconsFilter);
	}

	private void refreshLibraries(Property prop, Object[] propObjects) {
		refreshLibraryList(prop.getChildren(), propObjects);
	}

	/**
	 * Refreshes the library list using the given symbol library data.
	 */
	private void refreshLibraryList(Property[] props, Object[] propObjects) {
		// Listener comes off before the combo is emptied and refilled, so removeAllItems and
		// addItem fire no dialogAction, which would read libraryList mid-rebuild. It goes back on
		// at the end; an exception thrown in between would leave it off.
		libCombo.removeActionListener(this); // Don't fire own event.
		libCombo.removeAllItems();

		libraryList.clear();
		// Cleared here and set to the first library's button map in the loop, matching the card
		// CardLayout shows first. Stays null when there are no libraries.
		symbolList = null;

		showSymbolDescription((Property) null);

		symbolPanel.removeAll();
		symbolPanel.invalidate();
		symbolPanel.validate();

		m_libFiles.clear();

		Vector libItems = new Vector();

		if (props != null) {
			for (int i = 0; i < props.length; i++) {
				String[] libLabels = props[i].getValues();
				// The first value is the library name. It keys the combo, the card, libraryList
				// and m_libFiles, so two libraries with the same name overwrite each other's maps.
				String libName = libLabels[0];

				CPanel panel = GUIFactory.createPanel();

				libCombo.addItem(libName);
				libItems.addElement(new SymbolLibraryItem(this, libLabels));

				Property[] libProps = props[i].getChildren();
				panel.setLayout(symbolPanelLayout);
				// propObjects[i] is matched to props[i] by index, so both arrays must have the
				// same order and length. A null props skips the loop, so a null propObjects is
				// then never read.
				Hashtable hash = addSymbolButtons(panel, libProps, propObjects[i]);
				symbolPanel.add(panel, libName);
				libraryList.put(libName, hash);

				String[] fileNames = collectLibraryFiles(libProps);
				if (fileNames != null)
					m_libFiles.put(libName, fileNames);

				if (symbolList == null)
					symbolList = hash;
			}
		}

		libList.setListData(libItems); // Update the list

		if (libItems.size() > 0)
			showLibraryDescription((SymbolLibraryItem) libItems.elementAt(0));
		else
			showLibraryDescription((SymbolLibraryItem) null);

		libCombo.addActionListener(this); // Restore event listening.
	}

	/**
	 * Goes through the given symbol properties for a library and extracts the
	 * file names that were used in the library.
	 * 
	 * @param props
	 *            The symbol properties for a library.
	 * @return an array of file names (no duplicates) for this library.
	 */
	private String[] collectLibraryFiles(Property[] props) {
		if (props == null || props.length == 0)
			return null;

		Vector fileNames = new Vector();

		for (int i = 0; i < props.length; i++) {
			Property[] filePathProps = props[i].getChildrenWithName("FilePath");
			// We should really only find one here.
			String fileName = null;
			if (filePathProps != null && filePathProps.length > 0)
				fileName = filePathProps[0].getValue();

			if (fileName != null) {
				String baseFileName = baseFileName(fileName);
				// Duplicates are compared after cutting to the base name, so the same file name in
				// two folders counts once.
				if (!fileNames.contains(baseFileName))
					fileNames.addElement(baseFileName);
			}
		}

		if (fileNames.size() == 0)
			return null;

		String[] names = new String[fileNames.size()];
		fileNames.copyInto(names);
		return names;
	}

	/**
	 * Returns an Image decoded from the given WMF file data.
	 */
	private Image decodeWmfImage(byte[] wmfFile) {
		if (wmfFile == null)
			return null;

		ByteArrayInputStream bais = new ByteArrayInputStream(wmfFile);
		ConvertedInputStream cis = new ConvertedInputStream(bais);

		com.melsanor.wmf.WmfDib dib = new com.melsanor.wmf.WmfDib();
		try {
			dib.read(cis, false, true);
			return dib.getImage();
		} catch (IOException e) {
			e.printStackTrace();
			return null;
		}
	}

	/**
	 * Adds symbols buttons to a library panel.
	 */
	private Hashtable addSymbolButtons(CPanel libPanel, Property[] props, Object propObject) {
		// Only a byte[][] object yields buttons; any other value gives an empty map, and the
		// library shows no symbols.
		Hashtable hash = new Hashtable(); // Key: CButton, Value: Property

		if (propObject instanceof byte[][]) {
			byte[][] wmfFiles = (byte[][]) propObject;
			// Stops at the shorter of image data and symbol properties, so extra entries on either
			// side get no button. Button i is tied to property i by position.
			for (int i = 0; i < wmfFiles.length && i < props.length; i++) {
				CButton symBtn = GUIFactory.createButton();
				Image image = decodeWmfImage(wmfFiles[i]);

				if (image != null)
					symBtn.setIcon(GUIFactory.createImageIcon(image));
				else
					symBtn.setText("No image");

				symBtn.addMouseListener(this);
				symBtn.addMouseMotionListener(this);
				libPanel.add(symBtn);
				hash.put(symBtn, props[i]);
			}
		}
		return hash;
	}

	/**
	 * Changes the labels in the library description panel according to the
	 * current selection.
	 */
	private void showLibraryDescription(SymbolLibraryItem item) {
		// libDesc has four labels, and item.labels must have at least that many values or this
		// indexes past the end.
		for (int i = 0; i < libDesc.length; i++)
			libDesc[i].setText(item != null ? item.labels[i] : "");

		libDescription.invalidate();
		libDescription.validate();
	}

	/**
	 * Finds a child property in the given symbol properties object matching the
	 * given name. If it is found, its value is set as the text of the given
	 * label.
	 */
	private void setLabelFromProperty(Property prop, CLabel label, String propName) {
		Property[] matchingProps = prop.getChildrenWithName(propName);

		String value = "";
		if (matchingProps != null && matchingProps.length > 0) {
			value = matchingProps[0].getValue();
		}

		// FilePath values are cut to the bare file name so they match the names
		// collectLibraryFiles stores.
		if (value != null && propName.equals("FilePath")) {
			value = baseFileName(value);
		}

		label.setText(value);
	}

	/**
	 * Strips the filename out of a filepath and returns the base filename
	 * (without a leading slash or backslash). If no path information is
	 * present, the given path is returned as is.
	 */
	private String baseFileName(String filePath) {
		// A backslash wins over a forward slash: for "a/b\\c.wmf" the result is "c.wmf", and for
		// "x\\y/z" it is "y/z". A trailing separator returns the path unchanged.
		int lastSlash = filePath.lastIndexOf('\\');

		if (lastSlash < 0) {
			lastSlash = filePath.lastIndexOf('/');
		}

		// Guards the trailing-slash case, e.g. "dir/" keeps its full text rather than becoming
		// empty.
		if (lastSlash >= 0 && lastSlash + 1 < filePath.length()) {
			// +1 to skip the slash itself.
			return filePath.substring(lastSlash + 1, filePath.length());
		}

		return filePath;
	}

	/**
	 * Changes the labels in the symbol description panel according to the
	 * current selection.
	 * 
	 * @param symbol
	 *            The selected symbol property.
	 */
	private void showSymbolDescription(Property symbol) {
		if (symbol == null) {
			symDesc[0].setText("");
			symDesc[1].setText("");
			symDesc[2].setText("");
			return;
		}

		setLabelFromProperty(symbol, symDesc[0], "FilePath");
		setLabelFromProperty(symbol, symDesc[1], "Name");
		setLabelFromProperty(symbol, symDesc[2], "Description");

		symDescription.invalidate();
		symDescription.validate();
	}

	private String getSelectedLibraryName() {
		Object item = libCombo.getCSelectedItem();
		if (item instanceof String)
			return (String) item;
		else
			return null;
	}

	/**
	 * Gets invoked when the actions occur on the dialog.
	 */
	protected void dialogAction(java.awt.event.ActionEvent e) {
		Object src = e.getSource();

		if (src == libCombo) {
			String libName = getSelectedLibraryName();
			if (libName != null) {
				symbolLayout.show((java.awt.Container) symbolPanel, libName);

				if (libraryList != null)
					symbolList = (Hashtable) libraryList.get(libName);
				else
					symbolList = null;
				repaint();
			}
		} else if (src == m_libCreateBtn) {
			// Mode 0 is create; its job refreshes the libraries afterwards. The modal wait dialog
			// below stays until closed or canceled.
			SymbolLibraryDialog2 dialog2 = new SymbolLibraryDialog2(getFrame(), 0);
			dialog2.show();
			if (dialog2.isConfirmed()) {
				startLibraryJob("Create Symbol Library", dialog2.buildRequest(), true);
				showWaitDialog(true);
			}
		} else if (src == m_libEditBtn) {
			SymbolLibraryItem selectedItem = (SymbolLibraryItem) libList.getSelectedValue();

			if (selectedItem != null) {
				// Mode 1 is edit. The first label is the library name, which also keys the file
				// list saved by refreshLibraryList.
				SymbolLibraryDialog2 dialog2 = new SymbolLibraryDialog2(getFrame(), 1);
				dialog2.setInitialData((String[]) m_libFiles.get(selectedItem.labels[0]), selectedItem.labels[0], // libname
						selectedItem.labels[1], // description
						selectedItem.labels[2], // author
						selectedItem.labels[3] // keywords
				);
				dialog2.show();
				if (dialog2.isConfirmed()) {
					startLibraryJob("Edit Symbol Library", dialog2.buildRequest(), true);
				}
			}
		} else if (src == m_libDeleteBtn) {
			SymbolLibraryItem selectedItem = (SymbolLibraryItem) libList.getSelectedValue();

			if (selectedItem != null) {
				// Operation code 3 is sent with empty description fields; only the library name
				// matters to this request.
				SymbolLibraryRequest deleteRequest = new SymbolLibraryRequest(selectedItem.toString(), "", "", "",
						3, null);
				startLibraryJob("Delete Symbol Library", deleteRequest, true);
			}
		}
	}

	/**
	 * Starts a job to process library creation, editing or deleting.
	 * 
	 * @param jobName
	 *            The name of the job.
	 * @param request
	 *            The request describing the library operation.
	 * @param refreshAfter
	 *            Is true if symbol library data should be refreshed after the
	 *            job is complete or not.
	 */
	private void startLibraryJob(String jobName, SymbolLibraryRequest request, boolean refreshAfter) {
		m_currentJob = new SymbolLibraryProcessJob(this, jobName, request, refreshAfter);
		getBean().getRootJobGroup().add(m_currentJob);
	}

	/**
	 * To wake up or close the waiting dialog.
	 */
	private void showWaitDialog(boolean flag) {
		if (flag) {
			m_cancelDialog = new CancelDialog(getFrame(), "SYMBOL_LIBRARY", "SYMBOL_LIBRARY_WAIT_MSG");
			m_cancelDialog.show();
			// Note: Modal dialog, able to get results instantly.
			if (m_cancelDialog.isCanceled())
				cancelCurrentJob();

			m_cancelDialog = null;
		} else {
			if (m_cancelDialog == null)
				return;
			m_cancelDialog.close();
			m_cancelDialog = null;
		}
	}

	/**
	 * To cancel the current job
	 */
	private void cancelCurrentJob() {
		if (getBean() == null)
			return;

		// The field is cleared before cancel(), so a second cancel cannot reach the same job
		// twice.
		Job tempJob = m_currentJob;
		if (tempJob != null) {
			m_currentJob = null;
			tempJob.cancel();
		}
	}

	/**
	 * One window is built lazily and reused for every drag as the drag image. It is 50x50 and
	 * follows the cursor.
	 */
	private final java.awt.Window getDragWindow() {
		if (draggWindow == null)
			draggWindow = new java.awt.Window(this);
		return draggWindow;
	}

	/**
	 * A mouse button has been pressed.
	 *
	 * @param e
	 *            the mouse event
	 */
	public void mousePressed(java.awt.event.MouseEvent e) {
		if (e.isConsumed())
			return;

		// symbolList is null when no library is loaded. It is keyed by button, so a press on a
		// component that is not a symbol button gives null and no drag starts.
		draggProperty = (Property) symbolList.get(e.getSource());
		if (draggProperty != null)
			showSymbolDescription(draggProperty);
	}

	public void mouseClicked(java.awt.event.MouseEvent e) {
	}

	/**
	 * Returns the screen coordinates of the event in a newly created Point.
	 */
	private final Point screenPointOf(java.awt.event.MouseEvent e) {
		Point point = ((Component) e.getSource()).getLocationOnScreen();
		Point p1 = e.getPoint();
		point.translate(p1.x, p1.y);
		return point;
	}

	/**
	 * A mouse button has been released.
	 *
	 * @param e
	 *            the mouse event
	 */
	public void mouseReleased(java.awt.event.MouseEvent e) {
		if (e.isConsumed())
			return;
		// The drag window is hidden on every release, even one with no drag, so it never stays on
		// screen.
		getDragWindow().setVisible(false);
		if (action != null && draggProperty != null) {
			Point p = screenPointOf(e);
			Point l = getLocationOnScreen();

			l.x = p.x - l.x;
			l.y = p.y - l.y;
			// l is the release point relative to this dialog. A symbol is made only when the drop
			// lands outside the dialog, e.g. release at screen (900,300) with the dialog at
			// (100,100) size 400x300 gives l=(800,200), which is outside.
			if (!contains(l)) {
				String libName = getSelectedLibraryName();
				// p is passed in screen coordinates, not dialog coordinates.
				action.createSymbol(p, libName, draggProperty, m_isotropicButton.isSelected());
			}
		}
	}

	/**
	 * The mouse cursor has entered a symbol button.
	 *
	 * @param e
	 *            the mouse event
	 */
	public void mouseEntered(java.awt.event.MouseEvent e) {
	}

	/**
	 * The mouse cursor has exited a symbol button.
	 *
	 * @param e
	 *            the mouse event
	 */
	public void mouseExited(java.awt.event.MouseEvent e) {
	}

	/**
	 * A mouse button is pressed and the mouse cursor is dragged.
	 *
	 * @param e
	 *            the mouse event
	 */
	public void mouseDragged(java.awt.event.MouseEvent e) {
		if (e.isConsumed())
			return;

		if (draggProperty != null) {
			java.awt.Window w = getDragWindow();
			// Shown on each drag event, but only after a press on a symbol button set
			// draggProperty.
			w.setSize(50, 50);
			w.setLocation(screenPointOf(e));
			w.show();
		}
	}

	/**
	 * The mouse cursor has moved.
	 *
	 * @param e
	 *            the mouse event
	 */
	public void mouseMoved(java.awt.event.MouseEvent e) {
	}

	class SymbolLayout extends StackLayout {

		private final SymbolLibraryDialog owner;
		static final long serialVersionUID = -4826273619215424172L;

		SymbolLayout(SymbolLibraryDialog dialog, int width) {
			// The width argument, 10 here, is the first StackLayout argument, and the trailing
			// true is passed as well.
			super(width, 0, 0, 0, true);
			owner = dialog;
		}

		/**
		 * Returns the preferred size of the owning dialog.
		 */
		public Dimension dialogPreferredSize() {
			return owner.getPreferredSize();
		}
	}

	static com.melsanor.vuebean.VueBean getBeanOf(SymbolLibraryDialog dialog) {
		return dialog.getBean();
	}

	/** The library job is over: the wait dialog closes, the libraries are reloaded if refresh. */
	static void finishLibraryJob(SymbolLibraryDialog dialog, boolean refresh) {
		dialog.showWaitDialog(false);
		if (refresh)
			dialog.loadLibraries();
	}
}
