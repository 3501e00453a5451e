/*
 * Spec for a new sign-off markup: a rectangle spec extended with its own text spec, metafile
 * bytes, a history string and an approve/rescind/drop state, reported with the MarkupSignOff class
 * name. Both constructors pass the text spec and data through their setters. The text spec is
 * therefore stored as a fresh copy or as null, while the data array is kept by reference.
 */
package com.melsanor.markupbean;

import com.melsanor.core.PAN_Rectangle;

/**
 * A <code>SignoffSpec</code> is used to store the
 * attributes of a new MarkupSignoff.
 *
 */

public class SignOffSpec extends RectangleSpec
{
    static final int UNSET_STATE = -1;
    public static final int APPROVE_STATE = 0;
    public static final int RESCIND_STATE = 1;
    public static final int DROP_STATE = 2;
    /**
     * Starts at 0, which equals APPROVE_STATE, not UNSET_STATE; setState does not check the range.
     */
    private int m_state = 0;

    private TextSpec m_textSpec = null;
    private byte[] m_data = null;

    private String m_history = "";
    static final long serialVersionUID = 2185351944194967261L;

    public SignOffSpec(MarkupBean mb,
		       PAN_Rectangle pan_rect,
		       TextSpec ts,
		       byte[] data)
    {
	super(mb, pan_rect);

        setTextSpec(ts);
        setMetafileData(data);
     }

    public SignOffSpec(MarkupEntitySpec mes,
		       PAN_Rectangle pan_rect,
		       TextSpec ts,
		       byte[] data)
    {
	super(mes, pan_rect);

        setTextSpec(ts);
        setMetafileData(data);
     }

    public void setTextSpec(TextSpec textSpec)
    {
        // Null clears the spec. Otherwise the copy goes through the four-argument TextSpec
        // constructor, so rotation and obliqueness become 0, and a TextBoxSpec argument comes back
        // as a plain TextSpec.
        if(textSpec == null)
            m_textSpec = null;
        else
            m_textSpec = new TextSpec(textSpec,
				      textSpec.getInsertionPoint(),
				      textSpec.getText(),
    				      textSpec.getAlignment());

    }


    public TextSpec getTextSpec()
    {
        return m_textSpec;
    }

    public void setMetafileData(byte[] data)
    {
        m_data = data;
    }

    public byte[] getMetafileData()
    {
        return m_data;
    }

    public String getHistory()
    {
        return m_history;
    }

    public void setHistory (String history)
    {
        m_history = history;
    }

    public int getState()
    {
        return m_state;
    }

    public void setState(int state)
    {
        m_state = state;
    }

    public String paramString() {
        StringBuffer sb = new StringBuffer();
	sb.append(super.paramString()).
	    append(", SignOffSpec ...");
	return sb.toString();
    }

    public String getEntityClassName()
    {
	return "com.melsanor.markupbean.MarkupSignOff";
    }

}
