package com.melsanor.smaction.dialogs;

import com.melsanor.core.PAN_LAYER;
import com.melsanor.dialogs.VueBasicDialog;
import com.melsanor.gui.CLabel;
import com.melsanor.gui.CPanel;
import com.melsanor.gui.CScrollPane;
import com.melsanor.gui.CTable;
import com.melsanor.gui.GUIFactory;
import com.melsanor.jvue3d.EntityFilter;
import com.melsanor.jvue3d.VueEntity;
import com.melsanor.jvue3d.VueEntityAttributes;
import com.melsanor.jvue3d.VueEntityDefinition;
import com.melsanor.jvue3d.VueEntityDefinitionAttribute;
import com.melsanor.smaction.search.EntityTypeNames;
import com.melsanor.vuebean.VueBean;
import com.melsanor.vuebean.event.VueModelEvent;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Insets;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.Vector;

/**
 * AttributesPage shows all the attributes of the current entity
 * selection. If the selection includes more than one entity,
 * only the attributes of the first entity are shown.
 *
 */
public class AttributesPage {
    private static final int DEFAULT_NAME_COLUMN_WIDTH = 150;
    private static final int DEFAULT_TYPE_COLUMN_WIDTH = 75;
    private static final int DEFAULT_VALUE_COLUMN_WIDTH = 700;

    /**
     * These widths are static and shared by every page, so a width set through the setters applies
     * to tables built later by any instance.
     */
    private static int nameColumnWidth = DEFAULT_NAME_COLUMN_WIDTH;
    private static int typeColumnWidth = DEFAULT_TYPE_COLUMN_WIDTH;
    private static int valueColumnWidth = DEFAULT_VALUE_COLUMN_WIDTH;

    private Object[] columnTitles = null;

    /** The dialog associated with this page. */
    private VueBasicDialog dialog = null;

    /** An EntityFilter used to select entities to process. */
    private EntityFilter entityFilter = null;

    /** The page panel. */
    private CPanel page = null;

    /** The panel holding the attributes of the first selected entity. */
    private CPanel attributesPanel = null;

    /** The table for displaying attributes of an entity */
    private CTable table = null;


    /**
     * Creates an attributes page with the given parent dialog.
     *
     * @param owner the parent dialog for this page
     */
    public AttributesPage(VueBasicDialog owner) {
        dialog = owner;
        columnTitles = new Object[] {
            dialog.getString("NAME"),
            dialog.getString("DATA_TYPE"),
            dialog.getString("VALUE")
        };
    }

    /**
     * Creates and returns the page panel.
     *
     * @return the page panel
     */
    public CPanel getPage() {
        // Create a page panel
        page = GUIFactory.createPanel(new BorderLayout());
        page.setBorder(GUIFactory.createEmptyBorder(new Insets(5, 5, 5, 5)));
        return page;
    }

    /**
     * Creates a panel for a single entity.
     *
     * @param entity an entity
     *
     * @return a new panel initialized with attributes of the given entity
     */
    private CPanel createEntityPanel(final VueEntity entity) {
        // Create the panel to be returned
        CPanel ep = GUIFactory.createPanel(new BorderLayout(10, 10));
        ep.setBorder(GUIFactory.createEmptyBorder(new Insets(10, 10, 10, 10)));

        // The rows are built before the table exists, so the model holds a fixed snapshot of the
        // entity's attributes at this moment.
        List attribsRows = getAttributeRows(entity);
        AttributesTableModel tableModel = new AttributesTableModel(this, columnTitles, attribsRows);
        table = GUIFactory.createTable();
        table.setModel(tableModel);
        table.setPreferredColumnWidth(0, nameColumnWidth);
        table.setPreferredColumnWidth(1, typeColumnWidth);
        table.setPreferredColumnWidth(2, valueColumnWidth);
        // Mode 0 turns off auto-resize so the preferred widths hold and the table scrolls
        // horizontally instead of squeezing columns.
        table.setAutoResizeMode(0);
        table.setColumnReorderingAllowed(true);
        table.setRowSelectionAllowed(true);
        table.setColumnTitles(columnTitles);

        CScrollPane scrollPane = GUIFactory.createScrollPane();
        scrollPane.setOpaque(true);
        scrollPane.setViewportView((Component) table);

        ep.add((Component) scrollPane, BorderLayout.CENTER);

        // Get the entity's title
        int type = entity.getType();
        int subType = entity.getSubType();
        String typeString = EntityTypeNames.getDefinitionName(type, subType);
        String title = entity.toString();
        // For example an entity printing as "Part1" of type name "BODY" gives the title "Part1
        // <BODY>:".
        title = title + " <" + typeString + ">:";
        // Add the title to the panel
        CLabel label = GUIFactory.createLabel(title);
        ep.add((Component) label, BorderLayout.NORTH);

        return ep;
    }

    /**
     * Refreshes the entity panel with the current selected entity.
     */
    private void refresh() {
        // Make sure we have a valid 3D controller
        if (getBean().getController().get3DController() == null) {
            return;
        }

        // Get the selected entities
        VueEntity[] currentEntities = getSelectedEntities();
        if (currentEntities.length == 0) {
            return;
        }

        // Only the first selected entity is shown, even when several pass the filter.
        VueEntity entity = currentEntities[0];
        if (entity == null) {
            return;
        }

        // Rebuild the entity panel on the event thread
        AttributesRefreshTask doRefresh =  new AttributesRefreshTask(this, entity);
        GUIFactory.getUtilities().invokeLater(doRefresh);
    }

    /**
     * Returns the user friendly type name.
     *
     * @param attribute VueEntityAttribute object
     *
     * @return name for type of attribute's value
     */
    private String getTypeName(VueEntityDefinitionAttribute attribute) {
        return getTypeName(attribute.getType());
    }

    private String getTypeName(byte type) {
        String typeName = "OTHER";
        // The bits above the base type mark a vector value
        boolean isVector = ((type & ~0x7F) != 0);
        byte baseType = (byte) (type & 0x7F);
        switch (baseType) {
        case 0:
            typeName = "NONE";
            break;
        case 1:
            typeName = "INT";
            break;
        case 2:
            typeName = "LONG";
            break;
        case 3:
            typeName = "SHORT";
            break;
        case 4:
            typeName = "CHAR";
            break;
        case 5:
            typeName = "UINT";
            break;
        case 6:
            typeName = "ULONG";
            break;
        case 7:
            typeName = "USHORT";
            break;
        case 8:
            typeName = "UCHAR";
            break;
        case 9:
            typeName = "DOUBLE";
            break;
        case 10:
            typeName = "FLOAT";
            break;
        case 11:
            typeName = "BOOLEAN";
            break;
        case 12:
            typeName = "STRING";
            break;
        case 13:
            typeName = "WCHAR";
            break;
        case 14:
            typeName = "WSTRING";
            break;
        case 19:
            typeName = "COLOR";
            break;
        case 68:
            typeName = "PHYSICAL_LENGTH";
            break;
        case 69:
            typeName = "PHYSICAL AREA";
            break;
        case 70:
            typeName = "PHYSICAL VOLUME";
            break;
        case 75:
            typeName = "PHYSICAL ANGLE";
            break;
        case 80:
            typeName = "PHYSICAL DENSITY";
            break;
        case 83:
            typeName = "PHYSICAL MASS";
            break;
        case 85:
            typeName = "PHYSICAL INTERTIA";
            break;
        case 16:
            typeName = "POINT";
            break;
        // Unlisted base types keep the name "OTHER".
        default:
            break;
        }

        if (isVector) {
            typeName = typeName + " (vector)";
        }

        return typeName;
    }

    /**
     * Retrieves the attributes for the current entity as table rows.
     *
     * @param entity an entity
     *
     * @return the list of attribute rows
     */
    private List getAttributeRows(VueEntity entity) {
        // Create a list of the entity attributes
        boolean debug = false;
        List attribs = new ArrayList();

        // Retrieve the entity attributes
        VueEntityDefinition entityDef;
        // The definition is looked up by the same type name shown in the panel title, so an entity
        // whose type has no definition shows no rows.
        entityDef = getBean().getController().get3DController().getEntityDefinition(
            EntityTypeNames.getDefinitionName(entity.getType(), entity.getSubType()));
        if (entityDef == null) {
            return attribs;
        }

        Enumeration attList = entityDef.getAttributes();
        if (attList == null) {
            return attribs;
        }

        // Get the attributes from this entity
        VueEntityAttributes vea = entity.getEntityAttributes();
        if (vea == null) {
            return attribs;
        }

        // Walk the list of attributes
        while (attList.hasMoreElements()) {
            VueEntityDefinitionAttribute thisAtt = (VueEntityDefinitionAttribute) attList.nextElement();
            if (debug) {
                System.out.println("AttributesPage.getAttributes: "
                        + thisAtt.getDisplayName() + " (" + thisAtt.getName() + ")"
                        + ", type=" + thisAtt.getType()
                        + ", type name=" + getTypeName(thisAtt)
                );
            }
            // Ignore undisplayable attributes
            if (!thisAtt.isDisplayable()) {
                continue;
            }
            // ignore file properties
            if (thisAtt.getName().equals(VueEntityAttributes.ATTRIB_FILE_PROPERTIES)) {
                   continue;
            }

            // Attributes with no effective value are dropped, so an entity with nothing set yields
            // an empty table.
            Object value = vea.getEffectiveAttribute(thisAtt.getName());
            byte type = thisAtt.getType();
            if (value == null) {
                // Skip attributes without a value
                continue;
            }

            // Get the value as a string if its of the right type
            String label = "";
            if (VueEntityAttributes.ATTRIB_RENDERMODE.equals(thisAtt.getName())) {
                label = getShadeModeName(value);
            } else if (VueEntityAttributes.ATTRIB_COLOR.equals(thisAtt.getName())
                    && value instanceof Color) {
                Color color = (Color) value;
                int r = color.getRed();
                int g = color.getGreen();
                int b = color.getBlue();
                label = "(" + r + ", " + g + ", " + b + ")";
            } else if (VueEntityAttributes.ATTRIB_LAYERINDEX.equals(thisAtt.getName())) {
                // A null label stops the generic row from being added below; the layer branch adds
                // its own rows instead.
                label = null;
                if (value != null && value instanceof Integer) {
                    int layerNumber = ((Integer) value).intValue();
                    // A negative layer index adds no rows at all. A valid one adds the index row
                    // and, when the layer state covers it, an extra string-typed row (type 12)
                    // with the layer name.
                    if (layerNumber >= 0) {
                        attribs.add(new AttributeRow(this, thisAtt.getDisplayName(), type, value.toString()));
                        PAN_LAYER[] layerState = getBean().getLayersState();
                        if (layerState != null && layerNumber < layerState.length) {
                            PAN_LAYER layer = layerState[layerNumber];
                            if (layer != null) {
                                attribs.add(new AttributeRow(this, "Layer", (byte) 12, layer.getName()));
                            }
                        }
                    }
                }
            } else if (VueEntityAttributes.ATTRIB_MESHRESOLUTION.equals(thisAtt.getName())) {
                label = null;
                if (value instanceof Number) {
                    int val = ((Number)value).intValue();
                    switch (val) {
                        case 0: label = "Low";
                            break;
                        case 1: label = "Medium";
                            break;
                        case 2: label = "High";
                            break;
                        case 3: label = "Very High";
                            break;
                        default: break;
                    }
                }
                // Unknown or non-numeric resolutions fall back to the raw value text.
                if (label == null) {
                    label = value.toString();
                }
            } else if (type == 13) {
                // Type 13 is shown as its numeric code, not as the character; for example 'A'
                // shows as 65. The value must be a Character or the cast throws.
                label = Integer.toString(((Character) value).charValue());
            } else {
                label = value.toString();
            }
            if (label != null) {
                attribs.add(new AttributeRow(this, thisAtt.getDisplayName(), type, label));
            }
        }
        return attribs;
    }

    /**
     * Gets the width of the dialog in digits.
     *
     * @return dialog's width based on maximum number of digits
     */
    private int getDialogWidth() {
        return dialog.getIntegralDigitsNumber();
    }

    /**
     * Gets the height of the dialog in digits.
     *
     * @return dialog's height based on maximum number of digits
     */
    private int getDialogHeight() {
        return dialog.getDigitsNumber();
    }

    /**
     * Returns the selected entities that pass the entity filter. If nothing
     * is selected, an array holding the controller's entity is returned.
     */
    private VueEntity[] getSelectedEntities() {
        VueEntity[] entities = getBean().getController().get3DController().getSelector().get();
        if (entities == null) {
            // If nothing is selected, the controller's own entity is used without filtering. That
            // entry may be null, and refresh then stops.
            entities = new VueEntity[]{getBean().getController().get3DController().getVueEntity()};
        } else {
            if (entityFilter != null) {
                // Eliminate entities that aren't ok.
                EntityFilter entityFilterIn = entityFilter;
                Vector list = new Vector(entities.length);
                for (int ii = 0; ii < entities.length; ++ii) {
                    if (entityFilterIn.ok(entities[ii])) {
                        list.addElement(entities[ii]);
                    }
                }
                // A new array is made only when the filter removed something; otherwise the
                // selector's array is returned as it is.
                if (list.size() != entities.length) {
                    entities = new VueEntity[list.size()];
                    list.copyInto(entities);
                }
            }
        }
        return entities;
    }

    /**
     * Looks up the effective value of an attribute of an entity.
     *
     * @param vea a non-null VueEntityAttributes
     * @param attributeName name of attribute being looked up.
     *
     * @return the looked up attribute or null if not found.
     */
    private Object getEffectiveAttribute(VueEntityAttributes vea, Object attributeName) {
        return vea.getEffectiveAttribute(attributeName);
    }

    /**
     * Returns a user friendly name for the given shadeMode value.
     *
     * @param modeObject an Integer based on the shading mode used in
     *                   an attribute set
     *
     * @return name for the given shading mode value
     */
    private String getShadeModeName(Object modeObject) {
        // A missing or non-Integer mode is treated as mode 1, shaded.
        int shadeMode = 1;
        if ((modeObject != null) && (modeObject instanceof Integer)) {
            shadeMode = ((Integer) modeObject).intValue();
        }
        String key = null;

        switch (shadeMode) {
        case 1:
            key = dialog.getString("SMVIEW_SHADED");
            break;
        case 2:
            key = dialog.getString("SMVIEW_WIREPOLYGONS");
            break;
        case 4:
            key = dialog.getString("SMVIEW_WIREFRAME");
            break;
        case 8:
            key = dialog.getString("SMVIEW_HIDDENLINE");
            break;
        case 16:
            key = dialog.getString("SMVIEW_SILHOUETTE");
            break;
        case 32:
            key = dialog.getString("SMVIEW_SHADEDWIRE");
            break;
        case 16384:
            key = dialog.getString("SMVIEW_REFLECTIVE");
            break;
        case 32768:
            key = dialog.getString("SMVIEW_REFLECTIVEWIRE");
            break;
        // Unknown modes return null, which then appears as an empty row that is not dropped.
        default:
            break;
        }

        return key;
    }

    /**
     * Returns the bean shown by the dialog's frame.
     *
     * @return the bean of the frame
     */
    private VueBean getBean() {
        return dialog.getFrame().getActiveBean();
    }


    /**
     * Updates the attributes for the current entity.
     */
    public void update() {
        refresh();
    }

    /**
     * Handles model events.
     *
     * @param event Model Event
     */
    public void onModelEvent(VueModelEvent event) {
        switch (event.getType()) {
        // Only model events of type 5 trigger a refresh; all others are ignored.
        case VueModelEvent.ONENTITYATTRIBUTE:
            refresh();
            break;
        default:
            break;
        }
    }

    /**
     * Sets a filter used to qualify the entities selected in the 3D view.
     *
     * @param filter the filter to use to qualify the entities to be processed.
     */
    public void setEntityFilter(EntityFilter filter) {
        entityFilter = filter;
    }

    static VueBean getBeanOf(AttributesPage ap) {
        return ap.getBean();
    }

    static int setNameColumnWidth(int anInt) {
        return nameColumnWidth = anInt;
    }

    static int setTypeColumnWidth(int anInt) {
        return typeColumnWidth = anInt;
    }

    static int setValueColumnWidth(int anInt) {
        return valueColumnWidth = anInt;
    }

    static CPanel setAttributesPanel(AttributesPage ap, CPanel anPanel) {
        return ap.attributesPanel = anPanel;
    }

    static CPanel getAttributesPanel(AttributesPage ap) {
        return ap.attributesPanel;
    }

    static CTable getTable(AttributesPage ap) {
        return ap.table;
    }

    static CPanel getPagePanel(AttributesPage ap) {
        return ap.page;
    }

    static String typeNameOf(AttributesPage ap, byte type) {
        return ap.getTypeName(type);
    }

    static CPanel createEntityPanelOf(AttributesPage ap, VueEntity ve) {
        return ap.createEntityPanel(ve);
    }

    /**
     * A missing class is rethrown as an unchecked error that keeps the original exception as its
     * cause.
     */
    static Class loadClass(String className) {
        try {
            return Class.forName(className);
        } catch (ClassNotFoundException cnf) {
            throw (NoClassDefFoundError) new NoClassDefFoundError().initCause(cnf);
        }
    }
}
