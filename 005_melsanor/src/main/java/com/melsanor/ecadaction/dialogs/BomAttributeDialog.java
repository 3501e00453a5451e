package com.melsanor.ecadaction.dialogs;

import com.melsanor.dialogs.VueBasicDialog;
import com.melsanor.gui.CCheckBox;
import com.melsanor.gui.CPanel;
import com.melsanor.gui.CScrollPane;
import com.melsanor.gui.CTable;
import com.melsanor.gui.CTableModel;
import com.melsanor.gui.CTextArea;
import com.melsanor.gui.GUIFactory;
import com.melsanor.gui.StackLayout;
import com.melsanor.job.Job;
import com.melsanor.jvue2d.Vue2DEntityDefinition;
import com.melsanor.jvue2d.Vue2DEntityDefinitionAttribute;
import com.melsanor.jvue2d.Vue2DEntityDefinitionEnumerator;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Enumeration;
import java.util.Vector;

/**
 * This implements generate bom dialog.
 * 
 */

public class BomAttributeDialog extends VueBasicDialog implements ActionListener{

    /**
     * Button order fixes the indices used everywhere below: 0 is generate, 1 is close or cancel, 2
     * is help.
     */
    private static final String[] BUTTON_KEYS = {"ECAD_GENERATE", "ECAD_CLOSE", "HELP"};

    private static final int SELECTION_COLUMN_WIDTH = 50;
    private static final int ATTRIBUTE_COLUMN_WIDTH = 250;
    private static final int SELECTION_COLUMN = 0;
    private static final int ATTRIBUTE_COLUMN = 1;
    private CTable table = null;
    private CTableModel tableModel = null;
    private CTextArea infoArea = null;
    private Vue2DEntityDefinitionAttribute refDesAttribute = null;

    /**
     * Flag if the dialog was opened in the wait-for-Bom state.
     */

    protected boolean loadingBom = false;
    /**
     * True only while an engine request for attributes is outstanding; cancel uses it to decide
     * whether to abort that task.
     */
    protected boolean waitingForBom = false;

    /**
     * Constructor.
     */

    public BomAttributeDialog(Window parent, boolean loadingBom) {
        // Passing true here is taken by the superclass; the dialog reports its outcome through
        // setResult, which buttonAction sets before closing.
        super(parent, "ECAD_GENERATING_BOM", BUTTON_KEYS, null, true);
        // 2: dispose on close
        setDefaultCloseOperation(2);
        this.loadingBom = loadingBom;
    }

    /**
     * Sets up the GUI for the dialog.
     */

    protected void buildDialog() {
        // The superclass must create the center panel and action buttons first, since this method
        // reads the panel's background and enables buttons.
        super.buildDialog();

        infoArea = GUIFactory.createTextArea();
        infoArea.setLineWrap(true);
        infoArea.setWrapStyleWord(true);
        infoArea.setText(getResource("ECAD_SELECT_ATTRIBUTES"));
        infoArea.setEditable(false);
        infoArea.setPreferredSize(new Dimension(300,30));
        // Matching the panel background makes the read-only text area look like a label rather
        // than an input field.
        infoArea.setBackground(getCenterPanel().getBackground());

        table = GUIFactory.createTable();
        table.addActionListener(this);
        table.setSelectionMode(0);
        Font font = table.getFont();
        if (font != null) {
            // Gives the message text the same font as the table rows.
            infoArea.setFont(font);
        }
        CScrollPane scrollPane = GUIFactory.createScrollPane();
        scrollPane.setPreferredSize(new Dimension(300, 250));
        scrollPane.setViewportView((Component) table);

        CPanel panel = GUIFactory.createPanel(new StackLayout(1, 5, 10, 10));
        panel.add((Component) infoArea);
        panel.add((Component) scrollPane);

        //add everything to the dialog.

        addToCenter(panel);
        // initTable may start the asynchronous request, so it must run after infoArea and the
        // buttons exist, because it changes their text and state.
        initTable();
        // While loading, tableModel is still null here and this call returns without touching the
        // generate button.
        updateOkButton();
    }

    /**
     * This method issues a request to the engine to provide the list
     * of BOM attributes. 
     */
    
    private void requestBomAttributes() {
        // this is done as an asynchronous job...
    	getPerformer().getRootJobGroup().add(new Job("BOMAttributes") {
            public void doWork() {
            	// Runs on the job thread, not the event thread; the returned array may be null,
            	// which populateTable accepts.
            	final Object[] attributes = BomAttributeDialog.this.getPerformer().getController().get2DController().getBOMAttributes(true);
                // The table model and buttons are updated on the event thread.
                GUIFactory.getUtilities().invokeLater(new Runnable() {
                    public void run() {
                        BomAttributeDialog.this.populateTable(attributes);
                    }
                });
            }
        });
    }

    /**
     * Called after attributes info is fetched from the engine.
     * The attribute table is populated based on attributes info and user can start 
     * interacting with it.
     */

    private void populateTable(Object[] attributes) {
        // On a null result the table stays empty and generate stays disabled, but the dialog still
        // leaves the waiting state below.
        if (attributes != null) {
            Vector tableData = new Vector();
            for (int i = 0; i < attributes.length; i++) {
                int bomStatus;
                // Each entry is expected to be an Object[] of {name String, status Integer}; any
                // other shape throws a ClassCastException here.
                Object[] info = (Object[]) attributes[i];
                boolean bom = false;
                bomStatus = ((Integer)info[1]).intValue();
                // Only a status of exactly 1 pre-checks the attribute; every other value leaves it
                // unchecked.
                if (bomStatus == 1) {
                    bom = true;
                }
                String propName = (String)info[0];
                tableData.addElement(new Object[]{new Boolean(bom), propName});
            }
            String[] COL_NAMES = {getResource("ECAD_SELECTION"), getResource("ECAD_ATTRIBUTE")};
            tableModel = new SelectionModel(tableData, COL_NAMES);
            table.setModel(tableModel);
            table.setPreferredColumnWidth(SELECTION_COLUMN, SELECTION_COLUMN_WIDTH);
            table.setPreferredColumnWidth(ATTRIBUTE_COLUMN, ATTRIBUTE_COLUMN_WIDTH);
            table.updateLayout();
            // Enabled whenever data arrives, even if no row is checked; updateOkButton corrects
            // this on the next table action.
            getActionButtons()[0].setEnabled(true);
        }
        // Cleared on both the success and null paths, so a later cancel no longer aborts an engine
        // task.
        waitingForBom = false;
        setButtonResource(getActionButtons()[1], "ECAD_CLOSE");
        infoArea.setText(getResource("ECAD_SELECT_ATTRIBUTES"));
    }
    
    /**
     * Initializes attribute table based on Component Instance's fields.
     * Note: RefDes field is neglected.
     *
     */

    private void initTable() {
        // when loading the BOM, we fetch the list of attributes from the engine and populate
        // the attribute list for the user to select...
        if (loadingBom) {
            getActionButtons()[0].setEnabled(false);
            setButtonResource(getActionButtons()[1], "CANCEL");
            infoArea.setText(getResource("ECAD_BOM_CFG_WAIT_MSG"));
            waitingForBom = true;
            requestBomAttributes();
            return;
        }

        Vector tableData = new Vector();        
        int refDesIndex = -1;
        // The enumerator asks for the single type "Component Instance" and gathers the attributes
        // of every definition it is handed.
        Vue2DEntityDefinitionEnumeratorImpl enumerator = new Vue2DEntityDefinitionEnumeratorImpl("Component Instance");
        getPerformer().getController().get2DController().enumEntityDefinitions(enumerator);
        Vector attributes = enumerator.getAttributes();
        for (int i = 0; i < attributes.size(); i++) {
            Vue2DEntityDefinitionAttribute attribute = (Vue2DEntityDefinitionAttribute)attributes.elementAt(i);
            // RefDes is kept aside for getRefDesNames and never shown as a selectable row, even
            // when it is displayable.
            if(attribute.getName().equals("RefDes")){
                refDesIndex = i;
                refDesAttribute = attribute;
            } else if(attribute.isDisplayable()) {
                tableData.addElement(new Object[]{new Boolean(attribute.isBom()), attribute.getName()});
            }
        }
        if (refDesIndex != -1) {
            // Only the last RefDes index is recorded, so if several attributes share that name
            // only one is removed from the local list; the table skips all of them either way.
            attributes.removeElementAt(refDesIndex);
        }
        String[] COL_NAMES = {getResource("ECAD_SELECTION"), getResource("ECAD_ATTRIBUTE")};
        tableModel = new SelectionModel(tableData, COL_NAMES);
        table.setModel(tableModel);
        table.setPreferredColumnWidth(SELECTION_COLUMN, SELECTION_COLUMN_WIDTH);
        table.setPreferredColumnWidth(ATTRIBUTE_COLUMN, ATTRIBUTE_COLUMN_WIDTH);
    }

    /**
     * When a button is pressed, this method is called.
     * The parameter buttonNumber is the button's index in the list of buttons.
     */
    protected void buttonAction(int buttonNumber) {
        switch(buttonNumber) {
        case 0: // ok
            setResult(true);
            close();
            break;
        case 2: // help
            // Help leaves the dialog open and its result unchanged.
            getFrame().help();
            break;
        // Index 1 and the window close path both land here, so any unexpected index also counts as
        // cancel.
        default: // cancel
            // if we are waiting for Bom info from the engine, attempt to cancel that request
            // first...
            if (waitingForBom) {
                // Aborts the attribute request so a closed dialog does not wait on the engine;
                // populateTable may still run afterward.
                getPerformer().getController().cancelCurrentTask();
            }
            setResult(false);
            close();
            break;
        }
    }

    /**
     * Enables or disables the ok button based on whether or not
     * any attribute is selected.
     * If they are all deselected, disable the ok button.
     */
    protected void updateOkButton() {
        //if there is no table model, return.  this can happen if the dialog is shown, while
        //we are waiting for the attribute info from the engine.
        if (tableModel == null) {
            return;
        }
        // 0 means at least one row is checked; the loop stops at the first checked row.
        int enable = 1;
        for(int i = 0; i < tableModel.getRowCount(); i++){
            // Column 0 holds Booleans, but SelectionModel.getValueAt wraps them in a CCheckBox, so
            // both forms are handled.
            Boolean value = false;
            if(tableModel.getValueAt(i, 0) instanceof Boolean){
                value = ((Boolean)tableModel.getValueAt(i, 0)).booleanValue();
            } else if(tableModel.getValueAt(i, 0) instanceof CCheckBox){
                value = ((CCheckBox)tableModel.getValueAt(i, 0)).isSelected();
            }
            if(value.booleanValue()){
                enable = 0;
                break;
            }
        }
        getActionButtons()[0].setEnabled(enable == 0);
    }

    /**
     * Handles dialog actions; updates the ok button when the table fires an action.
     */
    public void dialogAction(ActionEvent ae) {
        if (ae.getSource() == table) {
            updateOkButton();
        }
    }

    /**
     * This method returns the array of selected property names...
     */

    public String[] getSelectedAttributeNames() {
        // Two passes: the first sizes the result array exactly and the second fills it, so the
        // order follows the table rows. Throws if called before tableModel exists.
        int attributeCount = 0;
        for (int i = 0; i < tableModel.getRowCount(); i++) {
            Boolean value = false;
            if (tableModel.getValueAt(i, SELECTION_COLUMN) instanceof Boolean) {
                value = ((Boolean) tableModel.getValueAt(i, SELECTION_COLUMN)).booleanValue();
            } else if (tableModel.getValueAt(i, SELECTION_COLUMN) instanceof CCheckBox) {
                value = ((CCheckBox) tableModel.getValueAt(i, SELECTION_COLUMN)).isSelected();
            }
            if (value) {
                attributeCount++;
            }
        }
        String[] selectedAttributes = new String[attributeCount];
        int index = 0;
        for (int i = 0; i < tableModel.getRowCount(); i++) {
            Boolean value = false;
            if (tableModel.getValueAt(i, SELECTION_COLUMN) instanceof Boolean) {
                value = ((Boolean) tableModel.getValueAt(i, SELECTION_COLUMN)).booleanValue();
            } else if(tableModel.getValueAt(i, SELECTION_COLUMN) instanceof CCheckBox) {
                value = ((CCheckBox) tableModel.getValueAt(i, SELECTION_COLUMN)).isSelected();
            }
            if (value) {
                // The attribute name is taken from each checked row; with nothing checked the
                // result is an empty array.
                selectedAttributes[index++] = tableModel.getValueAt(i, ATTRIBUTE_COLUMN).toString();
            }
        }
        return selectedAttributes;
    }

    /**
     * This method returns Component Instance's RefDes field name... 
     */
    
    public String[] getRefDesNames(){
        if(refDesAttribute == null){
            // Null when the dialog loaded the attribute list from the engine or no RefDes
            // attribute was found.
            return null;
        }
        return new String[]{ refDesAttribute.getName() };
    }

    class Vue2DEntityDefinitionEnumeratorImpl implements Vue2DEntityDefinitionEnumerator {

        private Vector attributes = new Vector();
        private String entityType = null;

        public Vue2DEntityDefinitionEnumeratorImpl(String type) {
            entityType = type;
        }

        public int getNumTypes() {
            // Only one type is ever requested, and getType returns it for any index.
            return 1;
        }

        public String getType(int index) {
            return entityType;
        }

        public void nextDefinition(Vue2DEntityDefinition entityDef) {
            if (entityDef != null) {
                for (Enumeration e = entityDef.getAttributes(); e.hasMoreElements(); ) {
                    Vue2DEntityDefinitionAttribute attribute = (Vue2DEntityDefinitionAttribute)e.nextElement();
                    // Null attributes are dropped, so every element of the list can be cast and
                    // read without a check.
                    if (attribute != null) {
                        attributes.addElement(attribute);
                    } 
                }
            }
        }
                
        public Vector getAttributes() {
            return attributes;
        }
    }
    
    private class SelectionModel implements CTableModel{

        private Vector rows = null;
        private String[] columnNames = null;
    
        public SelectionModel(Vector rows, String[] columnNames){
            this.rows = rows;
            this.columnNames = columnNames;
        }

        public Object getValueAt(int row, int column) {
            Object[] rowArray = (Object[])rows.elementAt(row);
            // A fresh checkbox is built on each read, so changing it does not change the model;
            // edits only persist through setValueAt.
            if(rowArray[column] instanceof Boolean){
                CCheckBox checkBox = GUIFactory.createCheckBox();
                checkBox.setSelected(((Boolean)rowArray[column]).booleanValue());
                return checkBox;
            } else {
                return rowArray[column];
            }
        }

        public void setValueAt(Object value, int row, int column) {
            Object[] rowArray = (Object[])rows.elementAt(row);
            // Stores whatever value the editor passes in, so a row may later hold a CCheckBox
            // instead of a Boolean; readers handle both.
            rowArray[column] = value;
        }

        public int getColumnCount() {
            return columnNames.length;
        }

        public int getRowCount() {
            return rows.size();
        }

        public String getColumnName(int column) {
            return columnNames[column];
        }

        public Class getColumnClass(int column) {
            // Uses row 0 to get the type, so this throws on an empty table.
            return getValueAt(0, column).getClass();
        }

        public boolean isCellEditable(int row, int column) {
            // Only the check column can be edited; attribute names are read-only.
            return column == SELECTION_COLUMN;
        }
    }
}
