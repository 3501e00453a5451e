/*
 * Lets the user edit an array of DMS attribute specs in a table and keep them in step with a
 * PropertyHolder. The constructor snapshots each spec's DMS value, and show assembles the
 * components before displaying the dialog. The Update button sends only the attributes whose value
 * differs from that snapshot, then re-reads from the loader without overwriting the edited values.
 * The Reset button re-reads and also copies the DMS values into every editable attribute, and both
 * buttons are enabled by setPropertyLoader, so setReadOnly has to be called before it. The table
 * model and the cell editor are built with the dialog itself, which is why several members are
 * package-visible.
 */
package com.melsanor.markupbean.dialogs;

import com.melsanor.core.Property;
import com.melsanor.gui.CButton;
import com.melsanor.gui.CIcon;
import com.melsanor.gui.CLabel;
import com.melsanor.gui.CPanel;
import com.melsanor.gui.CScrollPane;
import com.melsanor.gui.CTable;
import com.melsanor.gui.GUIFactory;
import com.melsanor.gui.IconCache;
import com.melsanor.gui.StackLayout;
import com.melsanor.markupbean.DMSAttributeSpec;
import com.melsanor.markupbean.PropertyHolder;
import com.melsanor.util.Resources;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;

import javax.swing.JTable;

public class DMSAttributesDialog extends MarkupDialog implements ActionListener
{
    private CLabel          m_label          = GUIFactory.createLabel();
    CTable          m_table          = GUIFactory.createTable();

    private CButton         m_updateButton   = GUIFactory.createButton();
    private CButton         m_retreiveButton = GUIFactory.createButton();
    private CButton         m_okButton       = GUIFactory.createButton();
    private CButton         m_cancelButton   = GUIFactory.createButton();

    /**
     * Created in buildLayout, so it stays null until the dialog is first shown.
     */
    DMSAttributesTableModel     m_model;
    /**
     * The caller's array is stored as given, so edits made in the table are visible to the caller
     * through the same specs and through getAttributes.
     */
    DMSAttributeSpec     m_attributes[];
    /**
     * Snapshot of each spec's DMS value at the same index as m_attributes. commitToDms compares
     * against it so that only changed values are sent, and every retrieve retakes it.
     */
    private String              m_dmsValues[];

    /**
     * Stays null until setPropertyLoader is called; commit and retrieve return at once while it is
     * null or reports itself invalid.
     */
    private PropertyHolder   m_propertyLoader = null;
    private boolean             m_readOnly       = false;

    /**
     * Creates the dialog for the specified dms attributes.
     * @param owner java.awt.Frame
     * @param attributes the dms attributes to edit
     */
    public DMSAttributesDialog(
        Frame              owner,
        DMSAttributeSpec[] attributes
    ) {
        super(owner, "DMS Attributes");

        m_attributes = attributes;
        // Must come after the assignment because it reads m_attributes; a null attributes array
        // fails here with a NullPointerException.
        initDmsValues();

        applyLocalizedText();
        setResizable(true);
    }

    /**
     ***********************************************************
     ***********************************************************
     * Sets the read-only mode.  In read-only mode the dms
     * buttons are disabled when the property loader is set, so
     * this method must be called before setPropertyLoader.
     ***********************************************************
     ***********************************************************
     */
    public void setReadOnly(boolean readonly) {
        m_readOnly = readonly;
    }
    public boolean isReadOnly() {
        return (m_readOnly);
    }
    /**
     ***********************************************************
     ***********************************************************
     * Saves the current dms values to ensure that they are only
     * updated when modified.
     ***********************************************************
     ***********************************************************
     */
    private void initDmsValues(){
        m_dmsValues = new String[m_attributes.length];
        for(int i=0; i<m_attributes.length; i++)
            m_dmsValues[i] = m_attributes[i].getDmsValue();
    }

    /**
     ***********************************************************
     ***********************************************************
     * Show the dialog and sets its location relative to the
     * main frame.
     ***********************************************************
     ***********************************************************
     */
    public void show() {
        // The components are assembled here rather than in the constructor, so the model and the
        // listeners exist only once show has run.
        buildLayout();
        setLocationRelativeTo(getFrame());
        super.show();
    }
    /**
     ***********************************************************
     ***********************************************************
     * Build the dialog GUI components
     ***********************************************************
     ***********************************************************
     */
    private void buildLayout() {
        // Create the description panel
        CPanel panel1 = GUIFactory.createPanel(new BorderLayout(10,10));
        panel1.setBorder(null);
        panel1.add((Component) m_label, BorderLayout.NORTH);
        // With auto-resize off, the columns keep their preferred widths and the scroll pane
        // scrolls horizontally instead of squeezing them.
        m_table.setAutoResizeMode(JTable.AUTO_RESIZE_OFF);
        m_table.addMouseListener(new DialogClickListener(this));
        m_model = new DMSAttributesTableModel(this);
        m_table.setModel(m_model);
        // Registers the DMS editor for every String column. The class is cached lazily: on the
        // first call stringClass is null, so loadClass("java.lang.String") fills it, and later
        // calls reuse the cached value.
        m_table.setDefaultEditor((stringClass == null) ? (stringClass = loadClass("java.lang.String")) : stringClass, new DMSAttributeCellEditor(this));
        m_table.setPreferredColumnWidth(0, 120);
        m_table.setPreferredColumnWidth(1, 120);
        m_table.setPreferredColumnWidth(2, 120);
        CScrollPane p = GUIFactory.createScrollPane();
        // Fixes the visible table area at 370 by 150 pixels so that pack has a size to work from,
        // whatever the number of rows.
        p.setPreferredSize(new Dimension(370,150));
        p.setViewportView((Component) m_table);
        panel1.add((Component) p, BorderLayout.CENTER);

        // Create the button panel
        CPanel panel2 = GUIFactory.createPanel(new StackLayout(1, 5, 10, 10));
        panel2.setBorder(null);
        panel2.add((Component) m_retreiveButton);
        panel2.add((Component) m_updateButton);

        // Create the OK/Cancel panel
        CPanel panel3 = GUIFactory.createPanel(new StackLayout(2, 5, 20, 10, true));
        panel3.setBorder(null);
        panel3.add((Component) m_okButton);
        panel3.add((Component) m_cancelButton);

        // Create the main panel to hold all the sub-panels
        CPanel panel4 = GUIFactory.createPanel(new BorderLayout(10,10));
        panel4.setBorder(GUIFactory.createEmptyBorder(new Insets(10,10,10,10)));
        panel4.add((Component) panel1, BorderLayout.CENTER);
        panel4.add((Component) panel2, BorderLayout.EAST);
        panel4.add((Component) panel3, BorderLayout.SOUTH);

        // Put the main panel in the dialog's content pane
        getContentPane().add((Component) panel4, BorderLayout.CENTER);

        m_retreiveButton.addActionListener(this);
        m_updateButton.addActionListener(this);
        m_okButton.addActionListener(this);
        m_cancelButton.addActionListener(this);

        // Sizes the dialog from the preferred sizes before show centres it on the frame.
        pack();
    }
    /**
     ***********************************************************
     ***********************************************************
     * Method to handle events for the ActionListener interface.
     *
     * @param e java.awt.event.ActionEvent.
     ***********************************************************
     ***********************************************************
     */
    public void actionPerformed(java.awt.event.ActionEvent e) {

        // Buttons are told apart by object identity, because all four share this dialog as their
        // listener.
        Object src = e.getSource();

        if (src == m_okButton) {
            // Only OK marks the result as accepted. Neither OK nor Cancel writes to the DMS; only
            // the Update button does that.
            setResult(true);
            close();
        }
        else if (src == m_retreiveButton)
            retrieveFromDms(true);
        else if (src == m_updateButton)
            commitToDms();
        else if (src == m_cancelButton)
            close();
    }
    /**
     ***********************************************************
     ***********************************************************
     * Apply localized strings to labels, titles, etc.
     ***********************************************************
     ***********************************************************
     */
    private void applyLocalizedText() {

        setTitle(localize("DMS_ATTRIBUTES"));
        m_label.setText(localize("DMS_ATTRIBUTE_EDIT"));
        m_updateButton.setText(localize("COMMIT_TO_DMS"));
        m_retreiveButton.setText(localize("RESET_FROM_DMS"));
        m_okButton.setText(localize("OK"));
        m_cancelButton.setText(localize("CANCEL"));
    }
    /**
     ***********************************************************
     ***********************************************************
     * Localizes the text for the specified string.
     ***********************************************************
     ***********************************************************
     */
    String localize(String text) {
        // Falls back to the key itself when no resource is found, so localize("OK") returns "OK"
        // if the string is missing.
        String s = Resources.loadMrkDialogString(text);
        return ((s != null) ? s : text);
    }
    /**
     ***********************************************************
     ***********************************************************
     * Repaints the current table.
     ***********************************************************
     ***********************************************************
     */
    private void refreshTable() {
        // The specs may change underneath the table after a retrieve, so the table is re-laid out
        // and repainted to show their new values.
        m_table.invalidate();
        m_table.validate();
        m_table.repaint();
    }
    /**
     ***********************************************************
     ***********************************************************
     * Sets the property loader - the object used for loading
     * and updating properties of related dms objects.
     ***********************************************************
     ***********************************************************
     */
    public void setPropertyLoader(PropertyHolder propLoader) {
        m_propertyLoader = propLoader;
        // Reset is enabled only if the dialog is not read-only and the loader is non-null and
        // valid. In read-only mode both buttons stay disabled whatever the loader is.
        boolean enableBtns = (!isReadOnly() && ((m_propertyLoader != null) && m_propertyLoader.isValid()));
        m_retreiveButton.setEnabled(enableBtns);
        // Update additionally needs the loader to report modifications. Because && short-circuits,
        // isModified is never called on a null loader, since enableBtns is already false in that
        // case.
        enableBtns = (enableBtns && propLoader.isModified());
        m_updateButton.setEnabled(enableBtns);
    }
    /**
     ***********************************************************
     ***********************************************************
     * Gets the property loader - the object used for loading
     * and updating properties of related dms objects.
     ***********************************************************
     ***********************************************************
     */
    public PropertyHolder getPropertyLoader() {
        return (m_propertyLoader);
    }
    /**
     ***********************************************************
     ***********************************************************
     * Commits the changes to the dms, saves and sets the
     * property loader's current property
     ***********************************************************
     ***********************************************************
     */
    private void commitToDms() {
        // Without a usable loader there is nowhere to commit, so the values are left untouched.
        if((m_propertyLoader == null) || !m_propertyLoader.isValid())
            return;

        ArrayList list = new ArrayList(m_attributes.length);
        for(int i=0; i<m_attributes.length; i++){
            String val = m_attributes[i].getValue();
            // Null values and values equal to the snapshot are skipped. For example, with a
            // snapshot of "A", a value of "A" is not sent and a value of "B" is.
            if((val != null) && !val.equals(m_dmsValues[i])){
                Property p  = null;
                // A multi-value attribute is split into separate strings so that the Property
                // carries an array instead of the raw edited text.
                if(m_attributes[i].isMultiValue()){
                    String values[] = DMSAttributeSpec.parseMultiValue(val);
                    p = new Property(getAttributeKey(m_attributes[i]), values);
                }
                else
                    p = new Property(getAttributeKey(m_attributes[i]), val);

                list.add(p);
            }
        }
        // Nothing is sent to the loader, and nothing is re-read, when no attribute changed.
        if(list.size() > 0){
            Property properties[] = (Property[])list.toArray(new Property[list.size()]);
            m_propertyLoader.setProperties(properties);
            // Passing false refreshes each spec's DMS state and the snapshot but keeps the values
            // just committed. The next commit therefore compares against the post-commit DMS
            // state.
            retrieveFromDms(false);
        }
    }
    /**
     ***********************************************************
     ***********************************************************
     * Retreives the current dms attribute values and sets the
     * attribute values to the retrieved values
     ***********************************************************
     ***********************************************************
     */
    public void retrieveFromDms(boolean updateValues) {
        if((m_propertyLoader == null) || !m_propertyLoader.isValid())
            return;

        String dmsAttributeKeys[] = getAttributeKeys(m_attributes);
        // The keys follow the order of the attributes, but the results are matched back by name
        // through findSpec, not by position. Null entries, or names that match no spec, are
        // skipped.
        Property values[] = m_propertyLoader.getProperties(dmsAttributeKeys);
        for(int i=0; ((values != null) && (i<values.length)); i++){
            Property p  = values[i];
            if(p == null)
                continue;
            DMSAttributeSpec att = findSpec(p.getName());
            if(att == null)
                continue;

            // restore loads the retrieved property into the spec. The editable value is
            // overwritten only on a reset and only for specs that are not read-only.
            att.restore(p);
            if(updateValues && !att.isReadOnly())
                att.setValues(att.getDmsValues());
        }
        // The snapshot is retaken even when the loader returned no properties, so it always
        // matches the specs' current DMS values after a retrieve.
        initDmsValues();
        refreshTable();
    }
    /**
     ***********************************************************
     ***********************************************************
     * Gets a String [property] key for the specified dms
     * attribute.
     ***********************************************************
     ***********************************************************
     */
    private String getAttributeKey(DMSAttributeSpec attribute){
        String val = attribute.getDmsName();
        // An empty or null DMS name falls back to the spec name. For example, a DMS name of ""
        // with the name "title" gives the key "title".
        return ((val != null) && (val.length() > 0)) ? val : attribute.getName();
    }
    /**
     ***********************************************************
     ***********************************************************
     * Gets a String [property] key for each of the specified
     * dms attributes.
     ***********************************************************
     ***********************************************************
     */
    private String[] getAttributeKeys(DMSAttributeSpec attributes[]){
        // Passes null through so the caller receives null keys instead of an exception.
        if(attributes == null)
            return (null);

        String keys[] = new String[attributes.length];
        for(int i=0; i<attributes.length; i++)
            keys[i] = getAttributeKey(attributes[i]);

        return (keys);
    }
    /**
     ***********************************************************
     ***********************************************************
     * Matches the specified dms attribute name to a dms
     * attribute spec.
     ***********************************************************
     ***********************************************************
     */
    private DMSAttributeSpec findSpec(String attributeName){
        // Linear search in which the first spec whose key matches wins, so duplicate keys resolve
        // to the earliest spec. attributeName must not be null, since equals is called on it.
        DMSAttributeSpec specs[] = m_attributes;
        for(int i=0; ((specs != null) && (i<specs.length)); i++){
            DMSAttributeSpec att = specs[i];
            String name = getAttributeKey(att);
            if(attributeName.equals(name))
                return (att);
        }
        return (null);
    }
    /**
     ***********************************************************
     ***********************************************************
     * Gets the dms attributes for this dialog
     ***********************************************************
     ***********************************************************
     */
    public DMSAttributeSpec[] getAttributes() {
        return (m_attributes);
    }
    /**
     ***********************************************************
     ***********************************************************
     * Loads the icon named by the second part of the dialog
     * resource string for the specified key.
     *
     * @param  url   The dialog resource key.
     * @return Icon  The icon.
     ***********************************************************
     ***********************************************************
     */
    final CIcon loadDialogIcon(String url) {
        // The dialog resource string is read part by part: the first part is discarded and the
        // second is taken as the icon name passed to IconCache.
        StringBuffer buf = Resources.loadDialogStringBuffer(url);
        Resources.nextPart(buf);
        return (IconCache.loadIcon(Resources.nextPart(buf)));
    }
    final static long serialVersionUID = -4925639936872821957L;
    /**
     * Lazily filled cache for the String class used as the editor's column class in buildLayout.
     */
    static Class stringClass;
    static Class loadClass(String name)
    {
        try
        {
            return Class.forName(name);
        } catch (ClassNotFoundException e) {
        // Turns the checked ClassNotFoundException into an unchecked NoClassDefFoundError and
        // keeps the original exception as its cause.
        throw (NoClassDefFoundError) new NoClassDefFoundError().initCause(e);
    }
    }
}
