/*
 * Holds one document attribute as a name, a list of string values, a value type and an optional
 * position, plus a second name/value pair for the DMS side and the read-only, hidden, pick-list,
 * multi-value and constrained flags. Values can be read or written either as arrays or as one flat
 * string; the static getFlatValue and parseMultiValue convert between the two using the semicolon
 * separator. restore refills the DMS values, value type and pick-list settings from a Property
 * tree.
 */
package com.melsanor.markupbean;

import com.melsanor.core.PAN_CtlPoint;
import com.melsanor.core.Property;

import java.io.Serializable;
import java.util.StringTokenizer;

/**
 * A DMSAttributeSpec object describes the state of an DocMarkup's attribute. The
 * application uses this spec to create a DocMarkup's attribute (i.e. createAttribute)
 * or to modify the state of an existing DocMarkup's attribute (i.e. modifyAttribute)
 */


public class DMSAttributeSpec implements Serializable
{
    //*********************************************************************
    //attributes
    //*********************************************************************

    public static final String SEPARATOR  = ";";
    
    private String             m_name;

    private String[]           m_values;

    private String             m_valueType;

    private PAN_CtlPoint       m_pos;

    private boolean            m_readOnly          = true;
    
    private String             m_dmsName           = null;

    private String[]           m_dmsValues         = null;

    private boolean            m_hidden            = false;

    private String[]           m_pickList          = null;
    
    private boolean            m_isMultiValue      = false;

    private boolean            m_isConstrained     = false;
	
    static final long serialVersionUID = -2885452223618714941L;

    public DMSAttributeSpec(String name, String[] values, PAN_CtlPoint pos) 
    {
        // Defaults the value type to "string".
        this(name, values, "string", pos);
    }

    public DMSAttributeSpec(String name, String[] values, String valueType, PAN_CtlPoint pos) 
    {
        this.m_name = name;
        setValues(values);
        setValueType(valueType);
        setLocation(pos);
    }

    public DMSAttributeSpec(DMSAttributeSpec spec) {
        
        // The position goes through setLocation, so the copy gets its own point, but the value,
        // DMS value and pick-list arrays below are the same array objects as in the source;
        // changing an element through one spec shows in the other.
        this(spec.m_name, spec.m_values, spec.m_valueType, spec.m_pos);
        
        m_readOnly        = spec.m_readOnly;
        m_dmsName         = spec.m_dmsName;
        m_dmsValues       = spec.m_dmsValues;
        m_hidden          = spec.m_hidden;
        m_pickList        = spec.m_pickList;
        m_isMultiValue    = spec.m_isMultiValue;
        m_isConstrained   = spec.m_isConstrained;
    }

    public String getName()
    {
        return m_name;
    }

    public void setName(String name) 
    {
        this.m_name = name;
    }

    public String[] getValues()
    {
        return m_values;
    }

    public void setValues(String[] values)
    {
        this.m_values = values;
    }

    // set value as a semicolon (;) separated string
    public void setValue(String value) 
    {
        // Splits on semicolons and trims each part, so "a; b" stores {"a", "b"}; a null value
        // stores null.
        this.m_values = parseMultiValue(value);
    }

    // get value as a semicolon (;) separated string
    public String getValue() 
    {
        return getFlatValue(m_values);
    }

    public PAN_CtlPoint getLocation(PAN_CtlPoint pos)
    {
        // With a null argument a new point is returned; otherwise the caller's point is filled in
        // and returned, which lets callers reuse one object.
        if (pos == null) {
            pos = new PAN_CtlPoint(m_pos);
        }
        else {
            pos.setPoint(m_pos);
        }
        return pos;        
    }

    private void setLocation(PAN_CtlPoint pos) 
    {
        // The incoming point is copied, never stored, so later changes to the caller's object do
        // not move this attribute; an existing m_pos is updated in place.
        if (pos == null) {
            m_pos = null;
        }
        else if (m_pos == null) {
            m_pos = new PAN_CtlPoint(pos);
        }
        else {
            m_pos.setPoint(pos);
        }
    }

    //Translate to property NAME
    public String getDmsName()
    {
        return m_dmsName;
    }

    public void setDmsName(String dmsName) 
    {
        this.m_dmsName = dmsName;
    }

    // Translate to property VALUES
    public void setDmsValues(String[] dmsValues)
    {
        this.m_dmsValues = dmsValues;
    }

    public String[] getDmsValues()
    {
        return m_dmsValues;
    }

    // Translate one property VALUE
    public void setDmsValue(String value) 
    {
        this.m_dmsValues = parseMultiValue(value);
    }

    public String getDmsValue() 
    {
        return getFlatValue(m_dmsValues);
    }


    // Is attribute READ ONLY
    public void setReadOnly(boolean readOnly)
    {
        this.m_readOnly = readOnly;
    }

    public boolean isReadOnly()
    {
        return m_readOnly;
    } 

    // IS Attribute HIDDEN
    public void setHidden(boolean hidden)
    {
        this.m_hidden = hidden;
    }

    public boolean isHidden()
    {
        return m_hidden;
    } 

    // pick list choices
    public void setPickList(String[] values)
    {
        this.m_pickList = values;
    }

    public String[] getPickList() 
    {
        return m_pickList;
    }

    // constraint flag
    public void setConstrained(boolean isConstrained)
    {
        this.m_isConstrained = isConstrained;
    }

    public boolean isConstrained() 
    {
        return m_isConstrained;
    }


    // MultiValue
    public void setMultiValue(boolean isMultiValue)
    {
        this.m_isMultiValue = isMultiValue;
    }

    public boolean isMultiValue() 
    {
        return m_isMultiValue;
    }

    public String getValueType()
    {
        return m_valueType;
    }

    public void setValueType(String valueType) 
    {
        this.m_valueType = valueType;
    }

    public static final String getFlatValue(String[] values)
    {
        // Joins with a semicolon and a space between items, so {"a","b","c"} gives "a; b; c" and a
        // one-item array gives just that item; a null or zero-length array gives a result with no
        // characters.
        String value = "";
        if (values != null) {
            for (int i = 0 ; i < values.length ; i++) {
                value +=values[i];
                if ((values.length > 1) && (i < values.length -1)) {
                    value += SEPARATOR + " ";
                }
            }
        }
        return value;
    }

    public static final String[] parseMultiValue(String value)

    {
        String[] values = null;
        if (value != null) {
            // StringTokenizer skips empty tokens, so "a;;b" yields two values, and text made only
            // of separators yields null rather than a zero-length array; a value that itself
            // contains a semicolon is split apart after a round trip through getFlatValue.
            StringTokenizer st = new StringTokenizer(value, SEPARATOR);
            int count = st.countTokens();
            if (count > 0) {
                values = new String[count];
                for (int i = 0; i < count; i++) {
                    values[i] = ((String) st.nextElement()).trim();
                }
            }
        }
        return values;
    }


    /**
     * Only the DMS values, value type and pick-list settings are replaced; name, display values,
     * position, read-only and hidden flags stay as they were.
     */
    public void restore(Property property)
    {
        setDmsValues(property.getValues()); // get all values
        setValueType(property.getValueType()); // get value type
        // get PickList values
        Property pickList = property.getFirstChildWithName("PickList");
        // With a PickList child, the choices, multi flag and constraint come from it; without one
        // the choices are cleared, the multi flag is read from the property itself and the
        // constraint is turned off.
        if (pickList != null) {
            setPickList(readPickValues(pickList));
            setMultiValue(readMultiValueFlag(pickList));
            setConstrained(pickList.isConstrained());
        } else {
            setPickList(null);            
            setMultiValue(readMultiValueFlag(property));
            setConstrained(false);            
        }
    }

    private String[] readPickValues(Property pickList) {

        Property[] list = pickList.getChildrenWithName("PickValue");
        // No PickValue children gives null; otherwise the values keep the children's order.
        if (list == null) {
            return null;
        }
        String[] values = new String[list.length];
        for (int i = 0; i < values.length; i++) {
            values[i] = list[i].getValue();
        }
        return values;
    }

    private boolean readMultiValueFlag(Property property) {

        Object multi = property.getAttribute("multi");
        // Only a Boolean TRUE attribute counts; a missing attribute or a String such as "true"
        // gives false.
        return (Boolean.TRUE.equals(multi));
    }

}
