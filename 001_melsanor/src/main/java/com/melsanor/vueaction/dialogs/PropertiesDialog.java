/*
 * Base for file properties dialogs: a tabbed pane whose first tab holds read-only name, size,
 * date, type and description components that subclasses arrange and fill, an optional DMS tab
 * showing a tree of document properties, and a helper that builds a table tab of format-specific
 * properties. The constructor creates the components through initComponents, and buildDialog
 * styles them and puts the tabbed pane in the centre. setProperties and loadDmsTab share a lock
 * and a loaded flag, so values stored before the tab is loaded are shown by it and later values
 * rebuild the tab on the GUI thread.
 */
package com.melsanor.vueaction.dialogs;

import com.melsanor.core.PAN_CtlFileInfo;
import com.melsanor.core.PAN_RESOURCEINFO;
import com.melsanor.core.Property;
import com.melsanor.dialogs.VueBasicDialog;
import com.melsanor.gui.CLabel;
import com.melsanor.gui.CPanel;
import com.melsanor.gui.CScrollPane;
import com.melsanor.gui.CTabbedPane;
import com.melsanor.gui.CTable;
import com.melsanor.gui.CTextField;
import com.melsanor.gui.GUIFactory;
import com.melsanor.gui.StackLayout;
import com.melsanor.gui.tree.CMutableTreeNode;
import com.melsanor.vueframe.VueFrame;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Insets;

import javax.swing.JTable;

/**
 * The Base properties dialog.
 */
public abstract class PropertiesDialog extends VueBasicDialog {
    /**
     * Stored by subclasses through setFileInfo and read when the dialog is built.
     */
    protected PAN_CtlFileInfo fileInfo = null;
    /**
     * Must be set before buildDialog runs, since it decides there whether the DMS panel is
     * prepared and, in subclasses, added as a tab.
     */
    private boolean dmsEnabled = false;
    /**
     * Latest DMS properties; it stays null until setProperties runs, and a null array makes the
     * tab show the loading text.
     */
    private Property[] properties = null;
    CTabbedPane tabbedPane;
    CPanel mainPanel;
    CLabel nameLabel;
    CTextField nameField;
    CLabel sizeLabel;
    CLabel dateLabel;
    CLabel typeLabel;
    CLabel sizeValue;
    CLabel dateValue;
    CTextField descriptionField;
    CPanel dmsPanel;
    /**
     * Guards properties and loaded together, so a new array and the loaded check cannot interleave
     * with loadDmsTab.
     */
    private Object lock = new Object();
    private boolean loaded = false;

    public PropertiesDialog( VueFrame frame )
    {
        super(frame, "PROPS");
        initComponents();
    }
    
    /**
     * Only creates components; the name, size and date labels get bundle captions, the others
     * start empty, and styling and placement wait for buildDialog.
     */
    protected void initComponents()
    {
        tabbedPane = GUIFactory.createTabbedPane();
        mainPanel = GUIFactory.createPanel();
        dmsPanel = GUIFactory.createPanel();
        
        nameField = GUIFactory.createTextField();
        nameLabel = createLabel( "FNAME" );
        sizeLabel = createLabel( "SIZE" );
        dateLabel = createLabel( "DATE" );
        typeLabel = GUIFactory.createLabel();
        sizeValue = GUIFactory.createLabel();
        dateValue = GUIFactory.createLabel();
        descriptionField = GUIFactory.createTextField();
    }
    
    /**
     * Builds the dialog.
     */
    public void buildDialog() {
        super.buildDialog();



        // Name and description are display-only: not editable, grey, and 40 columns wide.
        nameField.setEditable(false);
        nameField.setBackground(Color.lightGray);
        nameField.setColumns(40);
        descriptionField.setEditable(false);
        descriptionField.setBackground( Color.lightGray );
        descriptionField.setColumns(40);

        // The main panel is always tab 0, which subclasses rely on when adding later tabs at
        // indices 1 and 2.
        tabbedPane.add((Component) mainPanel);
        tabbedPane.setSelectedIndex(0);
        tabbedPane.setFont(m_fontPlain);
        tabbedPane.setSelectedComponent((Component) mainPanel);
        tabbedPane.setTitleAt(0, getBundleString("FPROPS"));

        if (isDmsEnabled()) {
            dmsPanel.setVisible(true);
            dmsPanel.setLayout(new StackLayout());
            dmsPanel.setFont(m_fontPlain);
        }
        addCenterComponent( tabbedPane );
    }
    
    /**
     * Sets the resource info objects to be displayed.
     */
    public void setResourceInfo( PAN_RESOURCEINFO[] resourceInfo )
    {
    }
    
    public abstract void setFileInfo(PAN_CtlFileInfo fileInfo);
    
    private CMutableTreeNode createNode(Object object) {
        return GUIFactory.createMutableTreeNode(object);
    }
    
    /**
     * Sets the properties array for this dialog.
     */
    public void setProperties(Property[] newProperties) {
        synchronized (lock) {
            // A null array is stored as empty, so the tab then shows the no-properties text rather
            // than the loading text.
            if (newProperties == null) {
                newProperties = new Property[0];
            }
            properties = newProperties;
            // Before loadDmsTab runs, the array is only stored. After that, each new array
            // rebuilds the tab on the GUI thread, which also paints and lays it out.
            if (loaded) {
                // Copied into a final local so the anonymous Runnable can use it.
                final Property[] shown = newProperties;
                GUIFactory.getUtilities().invokeLater(new Runnable() {
                    public void run() {
                        buildPropertyTree(shown);
                    }
                });
            }
        }
    }
    
    /**
     * Returns temporary buffer of properties.
     */
    private Property[] getProperties() {
        return properties;
    }
    
    /**
     * Builds from whatever has been stored and sets loaded under the same lock, so a concurrent
     * setProperties either lands before this build or schedules its own rebuild.
     */
    protected void loadDmsTab() {
        synchronized (lock) {
            buildPropertyTree(getProperties());
            loaded = true;
        }
    }

    private void buildPropertyTree(Property[] properties) {
        // Null shows the loading text, empty shows the no-properties text, and anything else a
        // scrolled tree under a DMS_PROPERTIES root.
        Component comp;
        if (properties == null) {
            comp = (Component) GUIFactory.createLabel(getBundleString("DMS_LOADINGPROPERTIES"),
                    1);
        } else if (properties.length == 0) {
            comp = (Component) GUIFactory.createLabel(getBundleString("DMS_NOPROPERTIES"),
                    1);
        } else {
            CMutableTreeNode root = createNode(getBundleString("DMS_PROPERTIES"));
            addPropertyNodes(properties, root);
            CScrollPane scrollPane = GUIFactory.createScrollPane( GUIFactory.createTree(root) );
            
            scrollPane.setPreferredSize(new Dimension(500, 300));
            comp = (Component) scrollPane;
        }
        dmsPanel.removeAll();
        dmsPanel.add(comp);
        // The first build, run inside loadDmsTab before loaded is set, skips validate; later
        // rebuilds validate so the replaced content is laid out again.
        if (loaded) {
            dmsPanel.validate();
        }
    }
    
    public void setDmsEnabled(boolean enabled) {
        dmsEnabled = enabled;
    }
    
    protected boolean isDmsEnabled() {
        return dmsEnabled;
    }

    /**
     * A property with more than one value becomes a node named after it with one child per value;
     * otherwise one node reads name = value, e.g. "Status = Draft". Its children are then added
     * beneath that node, so nesting follows the property tree.
     */
    private void addPropertyNodes(Property[] properties,
            CMutableTreeNode parentNode) {
        if (properties == null) {
            return;
        }
        for (int i = 0; i < properties.length; i++) {
            Property property = properties[i];
            String[] values = property.getValues();
            CMutableTreeNode node = null;
            if (values != null && values.length > 1) {
                node = createNode(property.getName());
                for (int j = 0; j < values.length; j++) {
                    node.add(createNode(values[j]));
                }
            } else {
                node = createNode(property.getName() + " = " + property.getValue());
            }
            parentNode.add(node);
            addPropertyNodes(properties[i].getChildren(), node);
        }
    }
    
    /**
     * Creates a panel containing the properties specific to the document
     * format.
     */
    protected CPanel createCustomPropertiesPanel(PAN_CtlFileInfo fileInfo) {
        // Returns null when there is nothing to show, matching the check FilePropertiesDialog
        // makes before calling it.
        if (fileInfo == null || fileInfo.getCustomProperties() == null) {
            return null;
        }
        CustomPropertiesModel model = new CustomPropertiesModel(this,
                fileInfo.getCustomProperties());
        CTable table = GUIFactory.createTable();
        table.setModel(model);
        // Widths 100 and 400 add up to the 500-pixel preferred width of the scroll pane, and
        // auto-resize is off so those widths are kept.
        table.setPreferredColumnWidth(0, 100);
        table.setPreferredColumnWidth(1, 400);
        table.setAutoResizeMode(JTable.AUTO_RESIZE_OFF);
        table.setColumnReorderingAllowed(false);
        CScrollPane pane = GUIFactory.createScrollPane();
        pane.setOpaque(true);
        pane.setViewportView((Component) table);
        pane.setPreferredSize(new Dimension(500, 300));
        
        CPanel panel = GUIFactory.createPanel(new StackLayout(
                1, 0, 20, 20));
        panel.setBorder(GUIFactory.createEmptyBorder(new Insets(10, 10,
                10, 10)));
        CLabel label = GUIFactory.createLabel(getBundleString("NATIVE_PROPERTIES_"));
        CPanel propsPanel = GUIFactory.createPanel(new BorderLayout(10, 10));
        propsPanel.setBorder( null );
        propsPanel.add((Component) label, BorderLayout.NORTH);
        propsPanel.add((Component) pane, BorderLayout.CENTER);
        
        panel.add((Component) propsPanel);
        return panel;
    }
}
