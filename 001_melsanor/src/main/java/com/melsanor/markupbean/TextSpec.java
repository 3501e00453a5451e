/*
 * Spec for a new text markup: an insertion-point spec plus the text string, rotation and
 * obliqueness. The shorter constructors fill in alignment 7 and zero rotation and obliqueness,
 * then hand off to one of the two six-argument constructors, which store all of these values.
 */
package com.melsanor.markupbean;

import com.melsanor.core.PAN_CtlPoint;

/**
 * A <code>TextSpec</code> is used to store the
 * attributes of a new MarkupText.
 *
 */

public class TextSpec extends InsertionPointSpec
{
    /**
     * Package-visible so TextBoxSpec can set rotation and obliqueness directly after its super
     * call.
     */
    double rotation = 0.0;
    double oblique = 0.0;
    String text = "";
    static final long serialVersionUID = -8902315534491270946L;

    public TextSpec(MarkupBean mb, 
		PAN_CtlPoint base_point,
		String text_stg)
    {
	this(mb, base_point, text_stg, 7, 0, 0);
    }

    public TextSpec(MarkupBean mb, 
		PAN_CtlPoint base_point,
		String text_stg,
		int alignmethod)
    {
	this(mb, base_point, text_stg, alignmethod, 0, 0);
    }

    public TextSpec(MarkupEntitySpec mes, 
		PAN_CtlPoint base_point,
		String text_stg,
		int alignmethod)
    {
	this(mes, base_point, text_stg, alignmethod, 0, 0);
    }

    public TextSpec(MarkupBean mb, 
		PAN_CtlPoint base_point,
		String text_stg,
		int alignmethod,
		double rotation1,
		double obliqueness)
    {
	super(mb, base_point);
	text = text_stg;
        // Alignment goes through the inherited setAlignment rather than a field here.
        setAlignment(alignmethod);
	rotation = rotation1;
	oblique = obliqueness;
    }

    public TextSpec(MarkupEntitySpec mes, 
		PAN_CtlPoint base_point,
		String text_stg,
		int alignmethod,
		double rotation1,
		double obliqueness)
    {
	super(mes, base_point);
	text = text_stg;
        setAlignment(alignmethod);
	rotation = rotation1;
	oblique = obliqueness;
    }

    public String getText() 
    {
	return text;
    }
    
    public double getRotation() 
    {
	return rotation;
    }

    public double getOblique() 
    {
	return oblique;
    }

    public String getEntityClassName()
    {
	return "com.melsanor.markupbean.MarkupTextBox";
    }

}
