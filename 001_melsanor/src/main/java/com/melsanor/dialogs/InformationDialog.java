/*
 * Turns a configuration property into an input form and reads it back. applyProperty takes the
 * "Edit" children as GUIElements and the "Display" children as column widths, and buildDialog then
 * adds a label and an input component to a center panel for each element. Editable and
 * multi-valued elements are recorded as id/component pairs, which getProperties walks to build one
 * Property per entry, encrypting or digesting values of encrypted elements. resetDialog walks the
 * same pairs to restore defaults, where a value given to setCustomDefault wins over the element's
 * own default. Elements must be set before buildDialog runs, since rows are only created there.
 */
package com.melsanor.dialogs;

import com.melsanor.core.GUIElement;
import com.melsanor.core.GUIElementEdit;
import com.melsanor.core.Property;
import com.melsanor.gui.CComboBox;
import com.melsanor.gui.CComponent;
import com.melsanor.gui.CLabel;
import com.melsanor.gui.CPanel;
import com.melsanor.gui.CScrollPane;
import com.melsanor.gui.CTextArea;
import com.melsanor.gui.CTextField;
import com.melsanor.gui.GUIFactory;
import com.melsanor.gui.StackLayout;
import com.melsanor.util.Base64;
import com.melsanor.util.Crypto;
import com.melsanor.util.Messages;
import com.melsanor.vueframe.VueFrame;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.util.Hashtable;
import java.util.Vector;

/**
 * Dialog that shows a labeled input row for every configured
 * <code>GUIElement</code> and collects the entered values as properties.
 */
public class InformationDialog extends VueBasicDialog {    
    /**
     * Preferred size given to every single-line text field, whatever its column count.
     */
    protected final static Dimension FIELD_SIZE = new Dimension(210, 27);
    /**
     * Preferred size of the scroll pane that wraps a read-only text area.
     */
    protected final static Dimension AREA_SIZE = new Dimension(210, 108);

    /**
     * Column count used when no width is configured for a field.
     */
    protected final static int DEFAULT_COLUMNS = 20;

    /**
     * Maps an element id to an Integer column count; applyProperty replaces the whole table rather
     * than merging into it.
     */
    protected Hashtable propertyWidth = new Hashtable();

    protected CPanel m_elementPanel = null;

    /**
     * Each entry is an Object[] of {element id String, input CComponent}, in row order; read-only
     * text areas are never added, so they never appear in getProperties or resetDialog.
     */
    private Vector m_informationIDs = new Vector();

    /**
     * While this is null, buildDialog adds no element panel to the center.
     */
    private GUIElement[] m_guielements = null;

    /**
     * Element id to default value overrides, consulted by getValueFor before the element's own
     * default.
     */
    private Hashtable m_customDefault = new Hashtable();

    /**
     * Fallback used by getElements when the single "Edit" child has no children;
     * usesDefaultElements checks for this exact array.
     */
    private static final GUIElement[] DEFAULT_ELEMENTS = {
        new GUIElementEdit("MarkupID", "MARKUP_ID", "", false)};

    static final long serialVersionUID = -5501527487057767409L;

    /**
     * Creates a dialog with the specified frame and title.
     */
    public InformationDialog(VueFrame frame, String title) {
        super(frame, title);
    }

    /**
     * Creates a dialog with the specified frame, title, additional button
     * titles, and alignment.
     */
    public InformationDialog(VueFrame frame, String title, String[] primary,
        String[] secondary, boolean horizontal) {

        super(frame, title, primary, secondary, horizontal);
    }

    /**
     * Builds the basic dialog and, if elements were set, adds a panel with a
     * row for every element to the center of the dialog.
     */
    protected void buildDialog() {
        // The superclass creates the center panel that addCenterComponent fills, so it has to run
        // first.
        super.buildDialog();

        m_elementPanel = GUIFactory.createPanel();

        if (m_guielements != null) {
            addCenterComponent(m_elementPanel);

            buildElements(m_guielements);
        }
    }

    /**
     * Sets the <code>GUIElement</code>s to display. Must be called before the
     * dialog is built.
     */
    public final void setGuiElements(GUIElement[] elements) {
        m_guielements = elements;
    }

    /**
     * Takes the elements and the field widths from the specified property.
     */
    public final void applyProperty(Property prop) {
        // getElements may return null, which makes a later buildDialog skip the element panel.
        setGuiElements(getElements(prop));
        propertyWidth = getPropertyWidths(prop);
    }

    public final void setCustomDefault(String name, String defaultValue) {
        m_customDefault.put(name, defaultValue);
    }

    /**
     * Returns an empty table when prop is null, when there is not exactly one "Display" child, or
     * when that child has no children. Otherwise each child's value is converted to an Integer
     * under the child's name; a child whose value fails to convert is skipped by the catch, so a
     * value of "30" for "Name" gives Name -> 30 while a non-numeric value is dropped.
     */
    public final static Hashtable getPropertyWidths(Property prop) {

        Hashtable propertyWidths = new Hashtable();

        if (prop == null) {
            return propertyWidths;
        }

        Property[] displays = prop.getChildrenWithName("Display");

        if (displays.length != 1) {
            return propertyWidths;
        }

        Property[] disps = displays[0].getChildren();

        if (disps == null) {
            return propertyWidths;
        }

        for (int i = 0; i < disps.length; i++) {
            try {
                Messages.debugMsg(disps[i].getName());
                propertyWidths.put(disps[i].getName(),
                    new Integer(disps[i].getValue()));
            }
            catch (Throwable e) {}
        }

        return propertyWidths;
    }

    public boolean usesDefaultElements() {
        // Reference comparison: true only for the shared default array, not for another array with
        // equal contents.
        return m_guielements == DEFAULT_ELEMENTS;
    }

    /**
     * Returns null when prop is null or there is not exactly one "Edit" child. Children that are
     * not GUIElements leave null slots in the array.
     */
    public static GUIElement[] getElements(Property prop) {
        GUIElement[] gui_elements = null;

        if (prop != null) {
            Property[] gui = prop.getChildrenWithName("Edit");

            if ((gui != null) && (gui.length == 1)) {
                Property[] elements = gui[0].getChildren();

                if ((elements == null) || (elements.length == 0)) {
                    gui_elements = DEFAULT_ELEMENTS;
                }
                else {
                    gui_elements = new GUIElement[elements.length];

                    for (int i = 0; i < elements.length; i++) {
                        if (elements[i] instanceof GUIElement) {
                            gui_elements[i] = (GUIElement) elements[i];
                        }
                    }
                }
            }
        }

        return gui_elements;
    }

    private Integer getWidth(String element_id) {

        // A configured width wins; for "MarkupID" with none configured it is DEFAULT_COLUMNS, and
        // for any other unconfigured id null.
        Integer width = (Integer) propertyWidth.get(element_id);

        if ((width == null) && (element_id != null)) {
            if (element_id.equals("MarkupID")) {
                width = new Integer(InformationDialog.DEFAULT_COLUMNS);
            }
        }

        return width;
    }

    private void applyWidth(String element_id, CTextField text) {
        Integer width = getWidth(element_id);

        text.setPreferredSize(FIELD_SIZE);

        // Example: a width table holding Name -> 30 gives 30 columns for "Name"; an id with no
        // entry gets 20.
        int columns = InformationDialog.DEFAULT_COLUMNS;

        if (width != null) {
            columns = width.intValue();
        }

        text.setColumns(columns);
    }

    /**
     * Adds the specified components to the next available row.
     */
    protected void addRow(CComponent label, CComponent textfield) {

        // A missing label is replaced by an empty one so every row still adds two components to
        // the panel.
        if (label == null) {
            m_elementPanel.add((Component) GUIFactory.createLabel());
        }
        else {
            m_elementPanel.add((Component) label);
        }

        m_elementPanel.add((Component) textfield);
    }

    /**
     * Returns the array of <code>Property</code>'s from the applied GUI's
     * elements. Constructs an array of properties containing the values of
     * the input components which originated from a GUIElement.
     *
     * @return Constructed array of properties. Null if there are no input
     *         components.
     */
    public Property[] getProperties() {
        // No recorded input components, for example before the dialog is built, gives null rather
        // than an empty array.
        if (m_informationIDs.size() <= 0) {
            return null;
        }

        // One Property per recorded pair, in the same order as the rows; the element is looked up
        // again by id to find its encryption settings.
        Property[] params = new Property[m_informationIDs.size()];

        for (int i = 0; i < m_informationIDs.size(); i++) {
            Object[] object = (Object[]) m_informationIDs.elementAt(i);
            String value = getComponentText((CComponent) object[1]);
            GUIElement element = findElement((String) object[0]);

            params[i] = createProperty((String) object[0], value, element);
        }

        return params;
    }

    private Property createProperty(String id, String value,
        GUIElement element) {
        Property[] children = null;

        // With key data, the value is encrypted using the Base64-decoded key: result[0] becomes
        // the Base64 value and result[1] is attached as a "PK" child. Without key data the trimmed
        // value is replaced by its Base64 digest, or left as entered if the digest is null.
        if (element.isEncrypted()) {
            String data = element.getInternalData();

            if (data != null) {
            	try {
	                byte[][] result = Crypto.getEncrypter()
	                    .encrypt(value.getBytes(), Base64.decode(data));
	                
	                value = Base64.encode(result[0], result[0].length);
	
	                children = new Property[]{
	                    new Property("PK", Base64.encode(result[1],
	                        result[1].length))};
            	} catch (Exception e) {
            			Messages.error("Failed to encrypt data");
            	}
            }
            else {
                // without a key the value is replaced by its digest
                byte[] digest = Crypto.digest(value.trim());

                if (digest != null) {
                    value = Base64.encode(digest, digest.length);
                }
            }
        }

        return new Property(id, value, children);
    }

    /**
     * Resets the form: every input field gets its element's default value again.
     */
    protected void resetDialog() {
        // Text fields receive the default even when it is null; combo boxes are only changed when
        // a default exists.
        for (int i = 0; i < m_informationIDs.size(); i++) {
            Object[] object = (Object[]) m_informationIDs.elementAt(i);
            String value = getValueFor(findElement((String) object[0]));

            if (object[1] instanceof CTextField) {
                ((CTextField) object[1]).setText(value);
            }
            else if ((object[1] instanceof CComboBox) && (value != null)) {
                ((CComboBox) object[1]).setSelectedItem(value);
            }
        }
    }

    /**
     * Linear search by id; with duplicate ids the first element wins, and an unknown id gives
     * null.
     */
    private GUIElement findElement(String id) {
        GUIElement element = null;

        for (int i = 0; i < m_guielements.length; i++) {
            if (id.equals(m_guielements[i].getID())) {
                element = m_guielements[i];

                break;
            }
        }

        return element;
    }

    // ////////////////////////////////////////////////////////////////////////////
    // Layout members
    // ////////////////////////////////////////////////////////////////////////////
    /** Builds up the GUIElements into the dialog. */
    private void buildElements(GUIElement[] elements) {
        if (elements == null) {
            return;
        }

        for (int i = 0; i < elements.length; i++) {
            addElement(elements[i]);
        }

        // The layout is set only after all rows have been added.
        m_elementPanel.setLayout(new StackLayout(2, 5, 10,
                10));
    }

    /** Adds the specified GUIElement. */
    private void addElement(GUIElement el) {
        if (el == null) {
            return;
        }

        // The row label text is looked up in the resource bundle using the element's label as key.
        CLabel label = GUIFactory.createLabel(getBundleString(el.getLabel()));
        CComponent field = null;

        // Multi-valued elements get a combo box; editable single-valued ones a text field, a
        // password field if hidden; others a read-only text area that shows the label itself, so
        // the row label is blanked to avoid showing it twice.
        if (el.isMultiValued()) {
            field = createComboBoxFor(el);
        }
        else {
            if (el.isEditable()) {
                field = createTextFieldFor(el);
            }
            else {
                field = createTextAreaFor(el);
                label.setText("");
            }
        }

        if (el.isMultiValued() || el.isEditable()) {
            m_informationIDs.addElement(new Object[] {el.getID(), field});
        }

        addRow(label, field);
    }

    private CComponent createComboBoxFor(GUIElement el) {
        CComponent field = null;

        // create a combo box
        if (el.getValues() != null) {

            // A default is only preselected when the element supplies values; a combo box without
            // values starts empty.
            field = GUIFactory.createComboBox(el.getValues());

            String defValue = getValueFor(el);

            if (defValue != null) {
                ((CComboBox) field).setSelectedItem(defValue);
            }
        }
        else {
            field = GUIFactory.createComboBox();
        }

        ((CComboBox) field).setEditable(el.isEditable());

        return field;
    }

    private CComponent createTextFieldFor(GUIElement el) {
        CTextField field;

        if (el.isHidden()) {
            field = GUIFactory.createPasswordField(getValueFor(el));
        }
        else {
            field = GUIFactory.createTextField(getValueFor(el));
        }

        applyWidth(el.getID(), field);

        return field;
    }

    private String getValueFor(GUIElement el) {
        // Example: after setCustomDefault("MarkupID", "A1") the MarkupID field starts as "A1"
        // instead of the element's default.
        String value = (String) m_customDefault.get(el.getID());

        if (value != null) {
            return value;
        }

        return el.getDefaultValue();
    }

    private CComponent createTextAreaFor(GUIElement el) {
        CTextArea field = GUIFactory.createTextArea();

        // The area shows the raw label, not the bundle lookup used for row labels.
        field.setText(el.getLabel());
        field.setEditable(false);
        field.setBackground(Color.lightGray);
        field.setLineWrap(true);

        Dimension elemSize = field.getPreferredSize();
        Messages.debugMsg(20, "static elem = " + elemSize);

        // wrap the text area in a scroll pane
        CScrollPane scrollPane = GUIFactory.createScrollPane(field);
        // The fixed size goes on the scroll pane, so longer wrapped text scrolls inside it.
        scrollPane.setPreferredSize(AREA_SIZE);

        return scrollPane;
    }

    /**
     * Helper method to get the text from the specified component. This is used
     * by <code>getProperties()</code> to retrieve the values for the
     * applied GUI elements.
     *
     * @param field The component to get the text from.
     * @return String representation of the component's text.
     */
    private String getComponentText(CComponent field) {
        if (field == null) {
            return null;
        }

        String value = null;

        // Components other than text fields and combo boxes yield null.
        if (field instanceof CTextField) {
            value = ((CTextField) field).getText();
        }
        else if (field instanceof CComboBox) {
            value = (String) ((CComboBox) field).getCSelectedItem();
        }

        return value;
    }
}
