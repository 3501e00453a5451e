package com.melsanor.vuelink.propsaction;

import com.melsanor.vuelink.property.Property;

import java.util.Hashtable;

/**
 * A (potentially recursively nested) name-and-child-properties-plus-string-value-or-object-value structure.
 */
public class DMSProperty extends Property {
	private static final long serialVersionUID = -1986290203620516282L;

	public static final String CSI_AllowDelete = "AllowDelete";
	public static final String CSI_ShowPreviousVersions = "ShowPreviousVersions";
	public static final String CSI_AllowNew = "AllowNew";
	public static final String CSI_AllowImport = "AllowImport";
	public static final String CSI_AllowExport = "AllowExport";
	public static final String CSI_AllowNewLayers = "AllowNewLayers";
	public static final String CSI_AllowModifyLayers = "AllowModifiedLayers";

	public static final String CSI_MarkupType_Normal = "normal";
	public static final String CSI_MarkupType_Master = "master";
	public static final String CSI_MarkupType_Consolidated = "consolidated";

	public static final String CSI_DocReadOnly = "CSI_DocReadOnly";
	public static final String CSI_Redirected = "CSI_Redirected";

	public static final String PROP_DMS = "DMS";

	public static final String CSI_Revision = "Revision";
	public static final String PK = "PK";
	public static final String TICKET = "Ticket";
	public static final String TYPE = "Type";
	public static final String URL = "URL";
	public static final String SERVER = "Server";
	public static final String ORIGINALURL = "OriginalURL";
	public static final String REDIRECT = "Redirect";

	// A constant reference meaning we can only be set at construction time.
	private final Object[] m_value;

	public DMSProperty(String name) {
		this(name, (Object[]) null, (Property[]) null);
	}

	public DMSProperty(String name, Object value) {
		this(name, value, (Property[]) null);
	}

	public DMSProperty(String name, String value) {
		this(name, value, (Property[]) null);
	}

	public DMSProperty(String name, Object value[]) {
		this(name, value, (Property[]) null);
	}

	public DMSProperty(String name, Property[] subProperties) {
		this(name, (Object[]) null, subProperties);
	}

	public DMSProperty(String name, Object value, Property[] subProperties) {
		this(name, new Object[] { value }, subProperties);
	}

	public DMSProperty(String name, String value, Property[] subProperties) {
		// A single string value is stored both as the string form and as the object value.
		this(name, new String[] { value }, new Object[] { value }, subProperties);
	}

	public DMSProperty(String name, Object value[], Property[] subProperties) {
		// Object values carry no string form; the base class receives null strings.
		this(name, (String[]) null, value, subProperties);
	}

	public DMSProperty(String name, String value[], Property[] subProperties) {
		// The same array serves as both string values and object values, so it is not copied.
		this(name, value, value, subProperties);
	}

	public DMSProperty(String name, String props[], Object value[], Property[] subProperties) {
		super(name, props, subProperties);
		m_value = value;
	}

	public DMSProperty(String name, final Object[] value, String[] props, Property[] subProperties, Hashtable<?, ?> attribs) {
		// Here the string array is passed as the base class's second array argument and null as
		// the first, unlike the four-argument constructor.
		super(name, (String[]) null, props, subProperties, attribs);
		m_value = value;
	}

	public DMSProperty(DMSProperty template) {
		// Children are deep-copied only when they form a DMSProperty array; otherwise the copy has
		// no children.
		super(template.getName(), template.getValues(), copyChildren(template));

		// Also copy values:
		if (template.getObjectValues() != null) {
			int count = template.getObjectValues().length;
			m_value = new Object[count];
			// The copy has its own values array, but the elements themselves are shared with the
			// template.
			System.arraycopy(template.getObjectValues(), 0, m_value, 0, count);
		} else {
			m_value = null;
		}
	}

	private final DMSProperty[] getObjectChildren() {
		Property[] children = getChildren();
		// Checks the runtime type of the array itself, not its elements, so a Property array
		// holding DMSProperty objects still returns null.
		if (children instanceof DMSProperty[])
			return (DMSProperty[]) children;
		return null;
	}

	/** Copies the children as a list of {@link DMSProperty}s. */
	private static final DMSProperty[] copyChildren(DMSProperty template) {
		DMSProperty result[] = null;
		DMSProperty children[] = template.getObjectChildren();
		if (children != null) {
			result = new DMSProperty[children.length];
			for (int i = 0; i < children.length; i++)
				result[i] = (DMSProperty) children[i].copy();
		}
		return result;
	}

	@Override
	public Property copy() {
		return new DMSProperty(this);
	}

	/** Returns the first value among possible values, regardless of whether or not this is a multi-valued property. */
	public Object getObjectValue() {
		// Null or empty values both yield null.
		return m_value != null && m_value.length > 0 ? m_value[0] : null;

	}

	/**
	 * Returns all values for this property. In general, for the base class {@link Property}, there is only one element in the
	 * returned {@link Object} array, unless this is a multi-valued property.
	 */
	public Object[] getObjectValues() {
		return m_value;
	}

	@Override
	public boolean isSingleValue() {
		// Null values count as zero, so only exactly one value counts as single-valued.
		int length = m_value == null ? 0 : m_value.length;
		return length == 1;
	}

	/**
	 * Returns the value of one property with the given name from among the direct children of this instance, or throws an
	 * {@link Exception}.
	 * 
	 * @param name
	 *            the name of the child property you want.
	 * @return the value of a child property with the given name.
	 * @throws Exception
	 *             if no such child was found.
	 */
	public Object getSinglePropertyObjectValue(String name) throws Exception {
		Property property = getFirstChildWithName(name);
		if (property == null) {
			throw new Exception("No " + name + " specified in " + getName());
		}
		if (property instanceof DMSProperty) {
			return ((DMSProperty) property).getObjectValue();
		}
		return property.getValue();
	}

	public boolean isSingleValueAttribute() {
		Object attrValue = getAttribute("multi");
		// A missing "multi" attribute means single-valued; a non-Boolean value means multi-valued.
		return attrValue == null ? true : attrValue instanceof Boolean ? !((Boolean) attrValue).booleanValue() : false;
	}

	/** Convenience method for getting the string value out of the first property with the given name. */
	public String getFirstChildValue(String name) {
		return getFirstChildWithName(name) != null ? getFirstChildWithName(name).getValue() : null;

	}

	/** Returns up to the first three values joined by ", " in braces, or the empty string if none. */
	@Override
	public String getValueString() {
		String valueString = "";
		Object values[] = getObjectValues();
		if (values != null && values.length != 0) {
			// Four values 1,2,3,4 give "{1, 2, 3 , ...}".
			for (int i = 0; i < 3 && i < values.length; i++) {
				if (i != 0) {
					valueString += ", ";
				}
				valueString += values[i];
			}
			if (values.length > 3) {
				valueString += " , ...";
			}
			return "{" + valueString + "}";
		}

		return valueString;
	}
}
