package com.melsanor.core;

import java.io.Serializable;
import java.util.Hashtable;

/**
 * A property of the viewer.
 * <P> A property has a name, optional values, optional children and
 * optional attributes.
 */

public class Property implements Serializable {

	static final long serialVersionUID = 6635821678596915138L;
	
	/*
     * Reserved viewer property types
     */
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

    /*
     * Markup Property Types
     */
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

    /*
     * Document Property Types
     */
    public static final String PROP_XREF = "XREF";
    public static final String PROP_VERSION = "VERSION";
    public static final String PROP_DOC_ID = "CSI_DocID";
    public static final String PROP_DOC_NAME = "CSI_DocName";
    public static final String PROP_DOC_AUTHOR = "CSI_DocAuthor";
    public static final String PROP_DOC_DATE = "CSI_DocDateLastModified";
    public static final String PROP_DOC_LOCATION = "CSI_DocLocation";
    public static final String PROP_DOC_SIZE = "CSI_DocSize";
    public static final String PROP_DOC_READONLY = "CSI_DocReadOnly";

	/*
	 * Properties used in the gui layer.
	 */
	public static final String PROP_BROWSE = "Browse";
	public static final String PROP_SEARCH = "Search";
	public static final String PROP_GUI = "GUI";
    public static final String PROP_GUI_DISPLAYOPTS = "DisplayOptions";
    public static final String PROP_GUI_DISPLAY = "Display";
    public static final String PROP_GUI_EDIT = "Edit";
	public static final String CSI_Folder =		"CSI_Folder";
	public static final String CSI_Document =	"CSI_Document";
	public static final String CSI_Collaboration =	"CSI_Collaboration";
	public static final String CSI_ClbInitSession =	"CSI_ClbInitSession";
	public static final String CSI_ClbCloseSession =	"CSI_ClbCloseSession";
	public static final String CSI_ClbDMS =	"CSI_ClbDMS";
	public static final String CSI_ClbInvitation =	"Invitation";
	public static final String CSI_ClbSession =	"session";
	public static final String CSI_ClbSessionData =	"CSI_ClbSessionData";
	public static final String CSI_ClbSessionID =	"CSI_ClbSessionID";
	public static final String CSI_ClbSessionSubject =	"CSI_ClbSessionSubject";
	public static final String CSI_ClbSessionType =	"CSI_ClbSessionType";
	public static final String CSI_ClbUsers =	"CSI_ClbUsers";
	public static final String CSI_UserJoined =	"CSI_UserJoined";
	public static final String CSI_UserLeft =	"CSI_UserLeft";
	public static final String CSI_DocumentSet =	"CSI_DocumentSet";
	public static final String CSI_MarkupSaved =	"CSI_MarkupSaved";
	public static final String CSI_ClbSaveChat =	"CSI_ClbSaveChat";
	public static final String CSI_ClbDocType =	"CSI_ClbDocType";
	public static final String PROP_PICKLIST = "PickList";
	public static final String PROP_PICKVALUE = "PickValue";
	

	public static final String ATTRIB_VALUE_TYPE = "type";



	public static final String ATTRIB_MULTI_VALUE = "multi";
	public static final String ATTRIB_CONSTRAINED = "constrained";

	/*
	 * Name of the property holding the markup password.
	 */
	public static final String MARKUP_PASSWORD = "MarkupPassword";
		
	/** Name used for the original markup. */
	public static final String ORIGINAL_MARKUP = "Original";



    private final String m_name;
    private final Hashtable m_attributes;
    private final String[] m_value;
    private final String[] m_origValues;
    private final Property[] m_children;

    public Property(String name) {
    	this(name,(String[])null,null);
    }

    public Property(String name, String value) {
    	this(name, value, null);
    }

    public Property(String name, String values[]) {
    	this(name, values, null);
    }

    public Property(String name, Property[] children) {
    	this(name, (String[])null, children);
    }

    public Property(String name, String value, Property[] children) {
    	// A single value is wrapped in a one-element array, even when the value is null.
    	this(name, new String[]{value}, children);
    }

    public Property(String name, String values[], Property[] children) {

        this(name, values, null, children);
    }

    public Property(String name, String values[], String origValues[], Property[] children) {

        this(name, values, origValues, children, null);
    }

    /**
     * Arrays and the attribute table are stored as passed, not copied, so callers that change them
     * afterwards also change this property.
     */
    public Property(String name, String values[], String origValues[], Property[] children, Hashtable attributes) {
        m_name = name;
        m_value = values;
        m_origValues = origValues;
        m_children = children;
        m_attributes = attributes;
    }

	/**
	 * Copy constructor: copies the values, copies the children recursively,
	 * clones the attributes and drops the original values.
	 */
	public Property(Property other) {
		// The name is shared; strings are immutable, so no copy is needed.
		m_name = other.getName();
		
		if (other.getValues() != null) {
			int length = other.getValues().length;
			m_value = new String[length];
			System.arraycopy(other.getValues(), 0, m_value, 0, length);
		}else {
			m_value = null;
		}
		

		// The original values are dropped on purpose, so a copy cannot show an edit history
		// against older values.
		m_origValues = null;
		
		if (other.getChildren() != null) {
			Property[] children = other.getChildren();
			m_children = new Property[children.length];
			
			for (int i = 0; i < children.length; i++)  {
				// A null child stays null in the copy, as the lookup methods allow null entries.
				m_children[i] = children[i] == null ? null : children[i].copy();
			}
		}else {
			m_children = null;
		}
		
		if (other.m_attributes != null) {
			// The attribute table is cloned shallowly, so the keys and value objects stay shared.
			m_attributes = (Hashtable) other.m_attributes.clone();
		} else {
			m_attributes = null;
		}
		
	}

	/**
	 * Returns a copy of this property.
	 */
	public Property copy() {
		return new Property(this);
	}

    /**
     * Returns the index of this property; always -1.
     * @return -1
     */
    public int getIndex() {
        return -1;
    }

    /** Returns the name of the property. */
    public String getName() {
        return m_name;
    }

    /** Returns the first value of this property. */
    public String getValue() {
        if (m_value != null && m_value.length > 0) {
            return m_value[0];
        }
        return null;
    }

    /** Returns all values of this property. */
    public String[] getValues() {
        return m_value;
    }

	/** Returns the original values of this property. */
	public String[] getOriginalValues() {
		return m_origValues;
	}

	/** Return the value type of this property; "string" when there are no attributes. */
	public String getValueType() {
		String type = "string";

		if (m_attributes != null) {
			// When attributes exist but have no "type" entry, this returns null instead of
			// "string".
			type = (String)m_attributes.get(ATTRIB_VALUE_TYPE);
		}

		return type;
	}

	/** Return true if the property is marked as constrained. */
	public boolean isConstrained()  {
		boolean result = false;

		if (m_attributes != null) {
			// The attribute must hold a Boolean; any other type throws ClassCastException.
			Boolean constrained = (Boolean)m_attributes.get(ATTRIB_CONSTRAINED);

			if (constrained != null) {
				result = constrained.booleanValue();
			}

		}

		return result;
	}


	/** Test if this property can only be single value. */
	public boolean isSingleValue() {

		if (m_attributes != null) {

			Boolean multiVal = (Boolean)m_attributes.get(ATTRIB_MULTI_VALUE);

			// An explicit multi flag wins; without it, the property counts as single only when it
			// holds exactly one value, so a property with no values is not single.
			if (multiVal != null && multiVal.booleanValue()) {
				return false;
			}
		}

		// A property with no values, or with an empty array, reports false.
		return (m_value!=null&&m_value.length==1);
	}

	/**
	 * Return a single value for a sub property of this property, which is assumed to be
	 * single valued. Throws an exception if there is no sub property with that name.
	 */
	public String getSinglePropertyValue(String name) {
		String value = null;
		// The search is depth-first, so a grandchild can match as well as a direct child.
		Property property = getFirstChildWithName(name);
		if (property == null)
			throw new IllegalArgumentException("No " + name + " specified in " + getName());
		else {
			// A matching child with no value returns null rather than throwing.
			value = property.getValue();
		}
		return value;
	}


    /** Returns the children of this property. */
    public Property[] getChildren() {
        return m_children;
    }

    /** Returns the named children of this property. */
    public Property[] getChildrenWithName(String name) {

        if (m_children == null) {
            return null;
        }

        Property[] namedKids = new Property[m_children.length];
        int namedKidCount = 0;
        for (int i = 0; i < m_children.length; i++)  {
            // Only direct children are checked, unlike getFirstChildWithName, which also searches
            // deeper.
            if (m_children[i] != null &&  m_children[i].getName().equals(name)) {
                namedKids[namedKidCount++] = m_children[i];
            }
        }

        if (namedKidCount > 0) {
            Property[] kids = new Property[namedKidCount];
            System.arraycopy(namedKids, 0, kids, 0, namedKidCount);
            return kids;
        } else {
            // When nothing matches, this returns null instead of an empty array, so callers must
            // check for null.
            return null;
        }
    }

	/** Return true if there is a 'first' child with the given name.  The 'first'
	 * is in tree order.  See getFirstChildWithName */
	public boolean hasChildWithName(String name) {
		return getFirstChildWithName(name) != null;
	}

    /** Returns the first child with a given name. */
    public Property getFirstChildWithName(String name)  {
        Property child = null;

        if (m_children != null) {
        	for (int i = 0; i < m_children.length; i++) {
        		if (m_children[i] != null) {
        			// getName() is called directly here, so a child with a null name throws
        			// NullPointerException.
        			if (m_children[i].getName().equals(name)) {
        				child = m_children[i];
        			}
        			else  {
        				// This branch compares the same strings again and can only match where
        				// equals already did.
        				if (name != null && name.length() == m_children[i].getName().length()) {
        					if ((new String(m_children[i].getName())).equals(new String(name))) {
        						child = m_children[i];
        					}
        				}
        			}
        			
        			// Check this child's own children.
        			if (child == null) {
        				// A child is searched in full before the next sibling, so the first match
        				// is in depth-first order.
        				child = m_children[i].getFirstChildWithName(name);
        			}
        		}

        		if (child != null) {
        			break;
        		}
            }
        }

        return child;
    }

    /** Get an attribute of this property. */
    public Object getAttribute(String key) {
    	Object value = null;

    	if (m_attributes != null) {
    		value = m_attributes.get(key);
    	}

    	return value;
    }


	/** Get the value as one string. */
	public String getValueString() {
		// A property with no values shows as "null"; a property with several values shows as its
		// first value plus " ...".
		return getValue() + (isSingleValue()?"":" ...");
	}



    /**
     * Returns a string representation of this property.
     * @param indentLevel the level of indentation to use.
     * @return a string representation of this property.
     */
    public String toString(int indentLevel) {
        StringBuffer b = new StringBuffer("[ Property : " + getName() + ", " + getValueString() + ", ");

        if (m_children != null && m_children.length > 0) {
            b.append(m_children.length == 1? "child:":"children:");
            // Each nesting level adds two spaces of indent; level 0 children get 2 spaces and
            // their children get 4.
            StringBuffer indentBuffer = new StringBuffer(2 * (indentLevel + 1));
            for (int i1 = 0; i1 < indentLevel + 1; i1++) {
                indentBuffer.append("  ");
            }
            String indent = indentBuffer.toString();

            for (int i1 = 0;  m_children != null && i1 < m_children.length; i1++) {
                Property property = m_children[i1];

                // Null child entries print as "null" rather than failing.
                b.append("\n" + indent + "[" + i1 + "]= " + (property != null? property.toString(indentLevel + 1):"null"));
            }
        } else {
            b.append("no children");
        }
        b.append(" ]");
        return b.toString();
    }

    /**
     * Returns a string representation of this property.
     * @return a string representation of this property.
     */
    public String toString() {
        return toString(0);
    }
}
