/*
 * Spec for a new text box: a text spec whose plain text is left empty while the content is held as
 * RTF bytes, plus a lower-right corner point, reported with the MarkupTextBox class name. Every
 * constructor ends in one of the two seven-argument ones. Those store the RTF and the corner by
 * reference, then set alignment, rotation and obliqueness.
 */
package com.melsanor.markupbean;

import com.melsanor.core.PAN_CtlPoint;

/**
 * A <code>TextBoxSpec</code> is used to store the
 * attributes of a new MarkupTextBox.
 *
 */

public class TextBoxSpec extends TextSpec 
{
    byte[] m_rtfText = null;
    PAN_CtlPoint m_lowerRight = null;
    static final long serialVersionUID = 6796921743281991282L;

    public TextBoxSpec(MarkupBean mb, 
		       PAN_CtlPoint base_point,
		       byte[] rtfText,
		       PAN_CtlPoint lowerright_point)
    {
	// Defaults are alignment 7 and rotation and obliqueness 0.
	this(mb, base_point, rtfText, lowerright_point, 7, 0, 0);
    }

    public TextBoxSpec(MarkupBean mb, 
		       PAN_CtlPoint base_point,
		       byte[] rtfText,
		       PAN_CtlPoint lowerright_point,
		       int alignmethod)
    {
	this(mb, base_point, rtfText, lowerright_point, alignmethod, 0, 0);
    }

    public TextBoxSpec(MarkupEntitySpec mes, 
		       PAN_CtlPoint base_point,
		       byte[] rtfText,
		       PAN_CtlPoint lowerright_point,
		       int alignmethod)
    {
	this(mes, base_point, rtfText, lowerright_point, alignmethod, 0, 0);
    }

    public TextBoxSpec(MarkupBean mb, 
		       PAN_CtlPoint base_point,
		       byte[] rtfText,
		       PAN_CtlPoint lowerright_point,
		       int alignmethod,
		       double rotation,
		       double obliqueness)
    {
	super(mb, base_point, "");
	m_rtfText = rtfText;
	m_lowerRight = lowerright_point;
        // The super chain has already set alignment 7, rotation 0 and obliqueness 0; these lines
        // replace all three with the caller's values.
        setAlignment(alignmethod);
	this.rotation = rotation;
	this.oblique = obliqueness;
    }

    public TextBoxSpec(MarkupEntitySpec mes, 
		       PAN_CtlPoint base_point,
		       byte[] rtfText,
		       PAN_CtlPoint lowerright_point,
		       int alignmethod,
		       double rotation,
		       double obliqueness)
    {
	// Passes alignment 7 up, then replaces it just below.
	super(mes, base_point, "", 7);
	m_rtfText = rtfText;
	m_lowerRight = lowerright_point;
        setAlignment(alignmethod);
	this.rotation = rotation;
	this.oblique = obliqueness;
    }

    public byte[] getRtfText() 
    {
	return m_rtfText;
    }
    
    public PAN_CtlPoint getLowerRight() 
    {
	return m_lowerRight;
    }

    public String getEntityClassName()
    {
	return "com.melsanor.markupbean.MarkupTextBox";
    }

}
