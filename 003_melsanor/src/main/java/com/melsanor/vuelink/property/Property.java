package com.melsanor.vuelink.property;

import java.io.Serializable;
import java.util.Hashtable;

/**
 * A Property is a name/value(s) pair, possibly with child Properties, and
 * optional attributes.
 */

public class Property implements Serializable {

    /**
     * Kept fixed so instances serialized earlier can still be deserialized; changing it stops them
     * being read back.
     */
    static final long serialVersionUID = 6635821678596915138L;

    public static final String CSI_XREFS = "CSI_XREFS";
    public static final String CSI_Markups = "CSI_Markups";
    public static final String CSI_Permissions = "CSI_Permissions";

    public static final String CSI_DocID = "CSI_DocID";
    public static final String CSI_BaseDocID = "CSI_BaseDocID";
    public static final String CSI_IsDMSDoc = "CSI_IsDMSDoc";
    public static final String CSI_IsMultiContent = "CSI_IsMultiContent";
    public static final String CSI_MultiContentPage = "CSI_MultiContentPage";
    public static final String CSI_DocName = "CSI_DocName";
    public static final String CSI_DocSize = "CSI_DocSize";
    public static final String CSI_DocDateCreate = "CSI_DocDateCreate";
    public static final String CSI_DocDateLastModified = "CSI_DocDateLastModified";
    public static final String CSI_DocLocation = "CSI_DocLocation";
    public static final String CSI_DocReadOnly = "CSI_DocReadOnly";
    public static final String CSI_DocAuthor = "CSI_DocAuthor";
    public static final String CSI_OfflineDocAuthor = "CSI_OfflineDocAuthor";
    public static final String CSI_UserName = "CSI_UserName";

    public static final String CSI_Version = "CSI_Version";
    public static final String CSI_Versions = "CSI_Versions";

    public static final String CSI_ListItems = "CSI_ListItems";

    public static final String CSI_Search = "CSI_Search";
    public static final String CSI_ItemType = "CSI_ItemType";
    public static final String CSI_AllowBrowse = "CSI_AllowBrowse";
    public static final String CSI_AllowSearch = "CSI_AllowSearch";

    public static final String CSI_MarkupType = "CSI_MarkupType";
    public static final String CSI_MarkupPolicy = "CSI_MarkupPolicy";

    public static final String CSI_IntelliStamp = "CSI_IntelliStamp";
    public static final String CSI_IntelliStampDefinition = "CSI_IntelliStamp_Definition";
    public static final String CSI_IntelliStampImages = "CSI_IntelliStamp_Images";
    public static final String CSI_IntelliStampImage = "CSI_IntelliStamp_Image";

    public static final String CSI_ListAllProperties = "CSI_ListAllProperties";

    public static final String CSI_Renditions = "CSI_Renditions";
    public static final String CSI_RenditionType = "CSI_RenditionType";

    public static final String CSI_SymbolLibraries = "CSI_SymbolLibraries";

    public static final String CSI_Compression = "CSI_Compression";

    public static final String CSI_Notifications = "CSI_Notifications";

    public static final String CSI_DocumentPrinted = "CSI_DocumentPrinted";
    public static final String CSI_PagePrinted = "CSI_PagePrinted";

    public static final String PROP_VUELINK_ID = "VueLinkID";
    public static final String PROP_AUTHORIZATION = "Authorization";

    public static final String PROP_MARKUP = "Markup";
    public static final String PROP_MARKUP_SYMBOL = "MarkupSymbol";
    public static final String PROP_SYMBOL_LIBRARY = "SymbolLibrary";
    public static final String PROP_MARKUP_ID = "MarkupID";
    public static final String PROP_NAME = "Name";
    public static final String PROP_SHORT_NAME = "ShortName";
    public static final String PROP_FILE_PATH = "FilePath";
    public static final String PROP_DESCRIPTION = "Description";
    public static final String PROP_COMMENTS = "Comments";
    public static final String PROP_GROUP_NAME = "GroupName";
    public static final String PROP_SYMBOL_METAFILE = "SymbolMetafile";
    public static final String PROP_SYMBOL_ICONS = "SymbolIcons";
    public static final String PROP_XREF = "XREF";
    public static final String PROP_VERSION = "VERSION";

    /**
     * These aliases share the CSI_ key strings, so either constant finds the same property.
     */
    public static final String PROP_DOC_ID = Property.CSI_DocID;
    public static final String PROP_DOC_NAME = Property.CSI_DocName;
    public static final String PROP_DOC_AUTHOR = Property.CSI_DocAuthor;
    /**
     * The document date maps to the last-modified date, not the creation date.
     */
    public static final String PROP_DOC_DATE = Property.CSI_DocDateLastModified;
    public static final String PROP_DOC_LOCATION = Property.CSI_DocLocation;
    public static final String PROP_DOC_SIZE = Property.CSI_DocSize;
    public static final String PROP_DOC_READONLY = Property.CSI_DocReadOnly;

    public static final String PROP_BROWSE = "Browse";
    public static final String PROP_SEARCH = "Search";
    public static final String PROP_GUI = "GUI";
    public static final String PROP_GUI_DISPLAYOPTS = "DisplayOptions";
    public static final String PROP_GUI_DISPLAY = "Display";
    public static final String PROP_GUI_EDIT = "Edit";

    public static final String CSI_Folder = "CSI_Folder";
    public static final String CSI_Document = "CSI_Document";

    public static final String CSI_Collaboration = "CSI_Collaboration";
    public static final String CSI_ClbInitSession = "CSI_ClbInitSession";
    public static final String CSI_ClbCloseSession = "CSI_ClbCloseSession";
    public static final String CSI_ClbDMS = "CSI_ClbDMS";
    public static final String CSI_ClbInvitation = "Invitation";
    public static final String CSI_ClbSession = "session";
    public static final String CSI_ClbSessionData = "CSI_ClbSessionData";
    public static final String CSI_ClbSessionID = "CSI_ClbSessionID";
    public static final String CSI_ClbSessionSubject = "CSI_ClbSessionSubject";
    public static final String CSI_ClbSessionType = "CSI_ClbSessionType";
    public static final String CSI_ClbUsers = "CSI_ClbUsers";
    public static final String CSI_UserJoined = "CSI_UserJoined";
    public static final String CSI_UserLeft = "CSI_UserLeft";
    public static final String CSI_DocumentSet = "CSI_DocumentSet";
    public static final String CSI_MarkupSaved = "CSI_MarkupSaved";
    public static final String CSI_ClbSaveChat = "CSI_ClbSaveChat";
    public static final String CSI_ClbDocType = "CSI_ClbDocType";

    public static final String PROP_PICKLIST = "PickList";
    public static final String PROP_PICKVALUE = "PickValue";

    /**
     * Attribute keys: "type" holds a String, and "multi" and "constrained" hold Booleans, as the
     * getters cast them.
     */
    public static final String ATTRIB_VALUE_TYPE = "type";
    public static final String ATTRIB_MULTI_VALUE = "multi";
    public static final String ATTRIB_CONSTRAINED = "constrained";

    public static final String MARKUP_PASSWORD = "MarkupPassword";
    public static final String ORIGINAL_MARKUP = "Original";
    public static final String MODIFIED_MARKUP = "Modified";
    public static final String CSI_META = "CSI_META";

    private final String m_name;
    private final Hashtable<?, ?> m_attributes;
    private final String[] m_value;
    private final String[] m_origValues;
    private final Property[] m_children;

    /**
     * Create a Property with the specified name and no value or children.
     */
    public Property(String name) {
        // No values and no children: getValue() returns null and isSingleValue() returns false.
        this(name, (String[]) null, (Property[]) null);
    }

    /**
     * Create a single-valued Property with the specified name and value.
     * 
     * @param name Name of the Property.
     * @param value Value to set on the Property.
     */
    public Property(String name, String value) {
        this(name, value, (Property[]) null);
    }

    /**
     * Create a multi-valued Property with the specified name and values.
     * 
     * @param name Name of the Property.
     * @param values Values to set on the Property.
     */
    public Property(String name, String[] values) {
        this(name, values, (Property[]) null);
    }

    /**
     * Create a Property with the specified name, children and no value.
     * 
     * @param name Name of the Property.
     * @param children Children of the Property.
     */
    public Property(String name, Property[] children) {
        this(name, (String[]) null, children);
    }

    /**
     * Create a single-valued Property with the specified name, value and
     * children.
     * 
     * @param name Name of the Property.
     * @param value Value to set on the Property.
     */
    public Property(String name, String value, Property[] children) {
        // A null value still gives a one-element array {null}, so isSingleValue() is true while
        // getValue() returns null.
        this(name, new String[] { value }, children);
    }

    /**
     * Create a Property with the specified name, values and children.
     * 
     * @param name Name of the Property.
     * @param values Values to set on the Property.
     */
    public Property(String name, String[] values, Property[] children) {
        this(name, values, null, children);
    }

    public Property(
        String name,
        String[] values,
        String[] origValues,
        Property[] children) {
        // Attributes start as null, so getValueType() returns "string" and the Boolean attribute
        // checks return false.
        this(name, values, origValues, children, null);
    }

    /**
     * Create a Property with the specified name, values, children and
     * attributes.
     * 
     * @param name Name of the Property.
     * @param values Values to set on the Property.
     * @param attributes Attributes.
     */
    public Property(
        String name,
        String[] values,
        String[] origValues,
        Property[] children,
        Hashtable<?, ?> attributes) {
        // Arrays and the table are stored as given, not copied; a caller changing them later
        // changes this Property.
        m_name = name;
        m_value = values;
        m_origValues = origValues;
        m_children = children;
        m_attributes = attributes;
    }

    /**
     * Copy constructor: values and attributes get new containers, children are deep copied, and
     * the original values are not kept.
     */
    public Property(Property property) {
        this.m_origValues = null;
        this.m_name = property.getName();

        // Reads through getValues(), so a subclass override decides which values the copy gets;
        // GUIElement returns null here.
        if (property.getValues() != null) {
            int valuesLength = property.getValues().length;
            this.m_value = new String[valuesLength];
            System.arraycopy(property.getValues(), 0, this.m_value, 0, valuesLength);
        }
        else {
            this.m_value = null;
        }

        if (property.getChildren() != null) {
            Property[] children = property.getChildren();
            this.m_children = new Property[children.length];

            for (int i = 0; i < children.length; i++) {
                // copy() is virtual, so each child keeps its own subclass; every entry must be
                // non-null.
                m_children[i] = children[i].copy();
            }
        }
        else {
            this.m_children = null;
        }

        if (property.m_attributes != null) {
            // Hashtable.clone() is shallow: the copy has its own table but shares the keys and
            // values.
            this.m_attributes = (Hashtable<?, ?>) property.m_attributes.clone();
        }
        else {
            this.m_attributes = null;
        }
    }

    /**
     * Subclasses override this to return their own type; children are copied through it.
     */
    public Property copy() {
        return new Property(this);
    }

    /** Return the index of this property if it is in an indexed set. */
    public int getIndex() {
        // -1 means this property is not in an indexed set.
        return -1;
    }

    /**
     * Return the name of this Property.
     */
    public String getName() {
        return m_name;
    }

    /**
     * Return the value of the first item in values.
     */
    public String getValue() {
        // Null when there are no values or the array is empty.
        if (m_value != null && m_value.length > 0) {
            return m_value[0];
        }
        return null;
    }

    /**
     * The values of the property. Caller should not modify the returned value.
     */
    public String[] getValues() {
        return m_value;
    }

    /**
     * Return the original values.
     */
    public String[] getOriginalValues() {
        return m_origValues;
    }

    /**
     * Get the value type of this property from its attributes.
     * 
     * @return The type of the attribute.
     */
    public String getValueType() {
        // Null when attributes exist without a "type" entry; "string" only when there are no
        // attributes at all.
        if (m_attributes != null) {
            return (String) m_attributes.get(ATTRIB_VALUE_TYPE);
        }

        /*
         * don't know. default to string
         */
        return "string";
    }

    /**
     * Checks to see if this property is constrained or not,
     * 
     * @return True if this is a constrained property else false (i.e. if the
     *         constrained value is absent or false).
     */
    public boolean isConstrained() {
        if (m_attributes != null) {
            // A non-Boolean value under this key throws ClassCastException.
            Boolean constrained = (Boolean) m_attributes.get(ATTRIB_CONSTRAINED);
            if (constrained != null) {
                return constrained.booleanValue();
            }
        }
        return false;
    }

    /**
     * True only for exactly one value, and a "multi" attribute set to true forces false even then.
     * Null or empty values give false.
     */
    public boolean isSingleValue() {
        if (m_attributes != null) {
            Boolean multi = (Boolean) m_attributes.get(ATTRIB_MULTI_VALUE);
            if (multi != null && multi.booleanValue()) {
                return false;
            }
        }

        return m_value != null && m_value.length == 1;
    }

    /**
     * Get the value of the first child with the specified name.
     */
    public String getSinglePropertyValue(String name) {
        // Searches all descendants, not just direct children. A missing name throws
        // IllegalArgumentException; a match without values returns null.
        Property prop = getFirstChildWithName(name);
        if (prop == null) {
            throw new IllegalArgumentException("No " + name + " specified in " + getName());
        }
        return prop.getValue();
    }

    /**
     * Return the children attached to this Property.
     */
    public Property[] getChildren() {
        return m_children;
    }

    /**
     * Return a Property[] of children with a specific name.
     */
    public Property[] getChildrenWithName(String name) {
        // Direct children only; null entries are skipped. Returns null rather than an empty array
        // when nothing matches, including when there are no children.
        if (m_children == null) {
            return null;
        }

        // Sized for the case where every child matches, then trimmed to the j matches below.
        Property[] works = new Property[m_children.length];
        int i, j;
        for (i = 0, j = 0; i < m_children.length; i++) {
            if (m_children[i] != null && m_children[i].getName().equals(name)) {
                works[j++] = m_children[i];
            }
        }

        if (j > 0) {
            Property[] children = new Property[j];
            System.arraycopy(works, 0, children, 0, j);
            return children;
        }
        return null;
    }

    /**
     * Indicate if a given child property exists and is set
     */
    public boolean hasChildWithName(String name) {
        // Also true for deeper descendants, since the search recurses.
        return (getFirstChildWithName(name) != null);
    }

    /**
     * Return a Property with a specific name from the children, searching
     * their descendants as well.
     */
    public Property getFirstChildWithName(String name) {
        // Depth-first: each child's own name is checked, then its subtree, before the next
        // sibling. With children [A containing X, X], the X inside A is returned.
        Property property = null;

        if (m_children != null) {
            for (int i = 0; i < m_children.length; i++) {
                if (m_children[i] != null) {
                    if (m_children[i].getName().equals(name)) {
                        property = m_children[i];
                    }

                    // Recurses only when this child itself did not match.
                    if (property == null) {
                        property = m_children[i].getFirstChildWithName(name);
                    }
                }

                if (property != null) {
                    return property;
                }
            }
        }

        return property;
    }

    /**
     * Return the attribute for this property with the key.
     * 
     * @param key The attribute name.
     * @return object The attribute value.
     */
    public Object getAttribute(String key) {
        // Null both when there are no attributes and when the key is absent.
        if (m_attributes != null) {
            return m_attributes.get(key);
        }

        return null;
    }

    public String getValueString() {
        // Several or missing values append " ...": {"a","b"} gives "a ...", and null values give
        // "null ...".
        return getValue() + (isSingleValue() ? "" : " ...");
    }

    /**
     * depth sets the indentation: children get two spaces per level, depth+1 levels, so depth 0
     * gives two spaces.
     */
    public String toString(int depth) {
        StringBuffer s = new StringBuffer("[ Property : " + getName() + ", "
            + getValueString()
            + ", ");

        if (m_children == null || m_children.length <= 0) {
            s.append("no children");
        }
        else {
            s.append(m_children.length == 1 ? "child:" : "children:");

            // Capacity matches the final indent length, 2 * (depth + 1) characters.
            StringBuffer indentBuffer = new StringBuffer(2 * (depth + 1));
            for (int i = 0; i < depth + 1; i++) {
                indentBuffer.append("  ");
            }

            String indent = indentBuffer.toString();

            for (int i = 0; m_children != null && i < m_children.length; i++) {
                Property property = m_children[i];
                // Null children print as "null" instead of recursing.
                s.append("\n" + indent
                    + "["
                    + i
                    + "]= "
                    + (property != null ? property.toString(depth + 1) : "null"));
            }
        }

        s.append(" ]");

        return s.toString();
    }

    /**
     * Return a full String representation of this Property.
     */
    @Override
    public String toString() {
        return toString(0);
    }
}
