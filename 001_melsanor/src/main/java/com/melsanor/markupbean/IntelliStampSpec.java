/*
 * Describes a stamp entity laid out in a rectangle. It carries a name, a metafile name and bytes,
 * a DMS attribute array, an optional text spec, a ratio and a read-only flag. Two constructors
 * take a bean or parent spec plus a rectangle and a name, and the third copies another stamp into
 * a new rectangle.
 */
package com.melsanor.markupbean;

import com.melsanor.core.PAN_Rectangle;

public class IntelliStampSpec extends RectangleSpec
{
    private String m_name;
    private String m_metafileName = "";
    private byte m_data[] = null;
    private int m_ratio = 1;
    private DMSAttributeSpec m_attributes[] = null;
    private TextSpec m_textSpec = null;
    private boolean m_readOnly = false;
    static final long serialVersionUID = -1363480004029651302L;

    public IntelliStampSpec(MarkupBean markupbean, PAN_Rectangle pan_rectangle, String s)
    {
        super(markupbean, pan_rectangle);
        setName(s);
    }

    public IntelliStampSpec(MarkupEntitySpec markupentityspec, PAN_Rectangle pan_rectangle, String s)
    {
        super(markupentityspec, pan_rectangle);
        setName(s);
    }

    /**
     * The null check is needed because setTextSpec reads the argument's fields and would throw on
     * null. Metafile bytes and attributes are shared by reference with the source, while m_ratio
     * is not copied and stays 1.
     */
    public IntelliStampSpec(IntelliStampSpec intellistampspec, PAN_Rectangle pan_rectangle)
    {
        super(intellistampspec, pan_rectangle);
        setName(intellistampspec.getName());
        if (intellistampspec.getTextSpec() != null)
            setTextSpec(intellistampspec.getTextSpec());
        setMetafileName(intellistampspec.getMetafileName());
        setMetafileData(intellistampspec.getMetafileData());
        setAttributes(intellistampspec.getAttributes());
        setEntityReadOnly(intellistampspec.isEntityReadOnly());
    }

    public void setName(String s)
    {
        m_name = s;
    }

    public String getName()
    {
        return m_name;
    }

    /**
     * Stores a new TextSpec built from the argument's insertion point, text and alignment, so the
     * stored object is distinct from the caller's. A TextBoxSpec argument is therefore stored as a
     * plain TextSpec.
     */
    public void setTextSpec(TextSpec textspec)
    {
        m_textSpec = new TextSpec(textspec, textspec.getInsertionPoint(), textspec.getText(), textspec.getAlignment());
    }

    public TextSpec getTextSpec()
    {
        return m_textSpec;
    }

    public void setMetafileName(String s)
    {
        m_metafileName = s;
    }

    public String getMetafileName()
    {
        return m_metafileName;
    }

    /**
     * The array is kept as passed, not copied.
     */
    public void setMetafileData(byte data[])
    {
        m_data = data;
    }

    public byte[] getMetafileData()
    {
        return m_data;
    }

    public void setAttributes(DMSAttributeSpec attributes[])
    {
        m_attributes = attributes;
    }

    public DMSAttributeSpec[] getAttributes()
    {
        return m_attributes;
    }

    public void setRatio(int i)
    {
        m_ratio = i;
    }

    public int getRatio()
    {
        return m_ratio;
    }

    public String paramString()
    {
        return super.paramString() + ", IntelliStampSpec ...";
    }

    public String getEntityClassName()
    {
        return "com.melsanor.markupbean.MarkupIntelliStamp";
    }

    public boolean isEntityReadOnly()
    {
        return m_readOnly;
    }

    public void setEntityReadOnly(boolean flag)
    {
        m_readOnly = flag;
    }
}
