/*
 * Spec for a new 3D text markup: a polyline spec plus a copied text spec, an attached-to value and
 * a maximum point count, reported with the Markup3DText class name.
 */
package com.melsanor.markupbean;

import com.melsanor.util.Messages;

/**
 * A <code>Text3DSpec</code> is used to store the
 * attributes of a new Markup3DText.
 *
 */

public class Text3DSpec extends PolyLineSpec
{

    private int m_attachedTo = 1;
    private short m_maxPoints = 2;
    TextSpec m_textSpec = null;
    private boolean m_oldFormat = true;

    static final long serialVersionUID = -9051819347870585541L;

    public Text3DSpec(PolyLineSpec pls, TextSpec ts)
    {
 	super(pls);

	// Matches the exact runtime class name, so a subclass of either spec falls to the else branch
	// and leaves the text spec null. A null ts throws NullPointerException here.
	String className = ts.getClass().getName();
	m_oldFormat = false;
	if(className.equals("com.melsanor.markupbean.TextSpec")) {
  	    // A plain text copy loses rotation and obliqueness, because this TextSpec constructor
  	    // fills both with 0; the TextBoxSpec copy below behaves the same way.
  	    m_oldFormat = true;
	    m_textSpec = new TextSpec(ts,
				      ts.getInsertionPoint(),
				      ts.getText(),
				      ts.getAlignment());
	} else if(className.equals("com.melsanor.markupbean.TextBoxSpec")) {
            m_oldFormat = false;
	    TextBoxSpec tbs = (TextBoxSpec) ts;
	    m_textSpec = new TextBoxSpec(tbs,
					 tbs.getInsertionPoint(),
					 tbs.getRtfText(),
					 tbs.getLowerRight(),
					 tbs.getAlignment());
	} else {
	    Messages.debugMsg("Text3DSpec(TextSpec,PAN_CtlPolygon): unrecognized spec class!");
	}

    }

    public TextSpec getTextSpec()
    {
        return m_textSpec;
    }


    public String paramString() {
        StringBuffer sb = new StringBuffer();
	sb.append(super.paramString()).
	    append(", NoteSpec ...");
	return sb.toString();
    }

    public void setAttachedTo(int attachedTo)
    {
	m_attachedTo = attachedTo;
    }

    public int getAttachedTo()
    {
	return m_attachedTo;
    }

    public void setMaxPoints(short maxPoints)
    {
	m_maxPoints = maxPoints;
    }

    public short getMaxPoints()
    {
	return m_maxPoints;
    }



    public String getEntityClassName()
    {
	return "com.melsanor.markupbean.Markup3DText";
    }

}
