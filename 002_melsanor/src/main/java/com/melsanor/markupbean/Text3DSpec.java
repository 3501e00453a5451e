package com.melsanor.markupbean;

import com.melsanor.util.Messages;

/**
 * Text3DSpec is a class that is used to create 3DText
 */
public class Text3DSpec extends PolyLineSpec
{
    /**
     * Defaults stay in force until setAttachedTo or setMaxPoints are called; the constructor does
     * not touch them.
     */
    private int m_attachedTo = 1;
    private short m_maxPoints = 2;
    TextSpec m_textSpec = null;
    private boolean m_oldFormat = true; // true when built from a plain TextSpec

    /**
     * Creates a 3D text spec from a polyline spec and a copy of the given text spec.
     */
    public Text3DSpec(PolyLineSpec p_PolyLineSpec, TextSpec p_textSpec)
    {
        super(p_PolyLineSpec);
        // The exact runtime class name is compared, so a subclass of TextSpec or TextBoxSpec
        // matches neither branch and leaves m_textSpec null.
        String clsName = p_textSpec.getClass().getName();

        m_oldFormat = false;
        // A plain TextSpec is copied, so later changes to the argument do not reach this spec.
        if (clsName.equals("com.melsanor.markupbean.TextSpec"))
        {
            m_oldFormat = true;
            m_textSpec = new TextSpec(p_textSpec, p_textSpec.getInsertionPoint(),
                p_textSpec.getText(), p_textSpec.getAlignment(), p_textSpec.getRotation(), p_textSpec.getOblique());
        }
        else if (clsName.equals("com.melsanor.markupbean.TextBoxSpec"))
        {
            m_oldFormat = false;
            // The cast holds because the class name was just matched exactly.
            TextBoxSpec textBox = (TextBoxSpec)p_textSpec;
            m_textSpec = new TextBoxSpec(textBox, textBox.getInsertionPoint(), 
                textBox.getRtfText(), textBox.getLowerRight(), textBox.getAlignment(), textBox.getRotation(), textBox.getOblique());
        }
        else
        {
            // Unrecognized classes only log; getTextSpec then returns null and m_oldFormat stays
            // false.
            Messages.debugMsg("Text3DSpec(TextSpec,PAN_CtlPolygon): unrecognized spec class!");
        }
    }

    /**
     * Returns the instance of TextSpec that is used to create 3DText
     */
    public TextSpec getTextSpec()
    {
        // May be null when the constructor met an unrecognized spec class.
        return m_textSpec;
    }

    /**
     * paramString() of the super class, overridden here to include
     * the parameters associated with this class Text3DSpec.
     */
    @Override
    public String paramString()
    {
        return super.paramString() + ", NoteSpec ...";
    }

    /**
     * Sets the attachment mode.
     * @param p_mode the attachment mode
     */
    public void setAttachedTo(int p_mode)
    {
        m_attachedTo = p_mode;
    }

    /*
     * Returns the attachment mode
     */
    public int getAttachedTo()
    {
        return m_attachedTo;
    }
    
    /**
     * Sets the maximum limit for the entries in vertices
     */
    public void setMaxPoints(short pointsInsize)
    {
        m_maxPoints = pointsInsize;
    }
    
    /**
     * Returns the maximum limit for the entries in vertices
     */
    public short getMaxPoints()
    {
        return m_maxPoints;
    }

    /**
     * Returns the markup class name
     * @return the markup class name
     */
    @Override
    public String getEntityClassName()
    {
        return "com.melsanor.markupbean.Markup3DText";
    }

}
