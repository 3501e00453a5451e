package com.melsanor.markupbean;

import com.melsanor.core.PAN_CtlPoint;

/**
 * TextSpec is a class that is used to create and hold Text Data for MarkupText
 */
public class TextSpec extends InsertionPointSpec
{
    /**
     * Rotation and oblique start at zero; constructors without these arguments pass zero
     * explicitly.
     */
    double rotation = 0.0;
    double oblique = 0.0;
    String text = "";

    /**
     * The nine values run row by row: top, center, bottom, each left, center, right, so value = 3
     * * row + column, e.g. bottom-center is 3 * 2 + 1 = 7.
     */
    public static final int MRK_ALIGN_TOPLEFT      = 0;
    public static final int MRK_ALIGN_TOPCENTER    = 1;
    public static final int MRK_ALIGN_TOPRIGHT     = 2;
    public static final int MRK_ALIGN_CENTERLEFT   = 3;
    public static final int MRK_ALIGN_CENTERCENTER = 4;
    public static final int MRK_ALIGN_CENTERRIGHT  = 5;
    public static final int MRK_ALIGN_BOTTOMLEFT   = 6;
    public static final int MRK_ALIGN_BOTTOMCENTER = 7;
    public static final int MRK_ALIGN_BOTTOMRIGHT  = 8;


    /**
     * Creates a Text object with new Text properties. 
     * @param p_markupBean      an instance of MarkupBean class
     * @param p_point           the control point
     * @param p_text            the text
     */
    public TextSpec(MarkupBean p_markupBean, PAN_CtlPoint p_point, String p_text)
    {
        // Defaults to bottom-center alignment with no rotation or obliqueness.
        this(p_markupBean, p_point, p_text, MRK_ALIGN_BOTTOMCENTER, 0, 0);
    }

    /**
     * Creates a Text object with new Text properties. 
     * @param p_markupBean      an instance of MarkupBean class
     * @param p_point           the control point
     * @param p_text            the text
     * @param p_alignment       the alignment value
     */
    public TextSpec(MarkupBean p_markupBean, PAN_CtlPoint p_point, String p_text, int p_alignment)
    {
        this(p_markupBean, p_point, p_text, p_alignment, 0, 0);
    }

    /**
     * Creates a Text object with new Text properties. 
     * @param p_markupEntitySpec    an instance of MarkupEntitySpec class
     * @param p_point               the control point
     * @param p_text                the text
     * @param p_alignment           the alignment value
     */
    public TextSpec(MarkupEntitySpec p_markupEntitySpec, PAN_CtlPoint p_point, String p_text, int p_alignment)
    {
        this(p_markupEntitySpec, p_point, p_text, p_alignment, 0, 0);
    }

    /**
     * Creates a Text object with new Text properties. 
     * @param p_markupBean      an instance of MarkupBean class
     * @param p_point           the control point
     * @param p_text            the text
     * @param p_alignment       the alignment value
     * @param p_rot             the rotational value
     * @param p_obl             the obliqural value
     */
    public TextSpec(MarkupBean p_markupBean, PAN_CtlPoint p_point, String p_text, int p_alignment, double p_rot, double p_obl)
    {
        super(p_markupBean, p_point);
        // The text is stored unchecked, so null is kept and toString prints it as "null".
        text         = p_text;
        // Alignment goes through setAlignment rather than a field, so any range handling in that
        // setter applies here too.
        setAlignment(p_alignment);
        rotation     = p_rot;
        oblique      = p_obl;
    }

    /**
     * Creates a Text object with new Text properties. 
     * @param p_markupEntitySpec    an instance of MarkupEntitySpec class
     * @param p_point               the control point
     * @param p_text                the text
     * @param p_alignment           the alignment value
     * @param p_rot                 the rotational value
     * @param p_obl                 the obliqural value
     */
    public TextSpec(MarkupEntitySpec p_markupEntitySpec, PAN_CtlPoint p_point, String p_text, int p_alignment, double p_rot, double p_obl)
    {
        super(p_markupEntitySpec, p_point);
        text         = p_text;
        setAlignment(p_alignment);
        rotation     = p_rot;
        oblique      = p_obl;
    }

    /**
     * Returns the text
     * @return the text
     */
    public String getText()
    {
        return text;
    }

    /**
     * Returns the rotational value
     * @return the rotational value
     */
    public double getRotation()
    {
        return rotation;
    }

    /**
     * Returns the obliqural value
     * @return the obliqural value
     */
    public double getOblique()
    {
        return oblique;
    }

    /**
     * Returns the markup class name
     * @return the markup class name
     */
    @Override
    public String getEntityClassName()
    {
        // This returns the same class name as TextBoxSpec, not a separate plain-text entity name.
        return "com.melsanor.markupbean.MarkupTextBox";
    }

    
	@Override
	public String toString()
	{
		// Appends this class's fields to the inherited description, so the output starts with the
		// insertion-point details.
		return super.toString() + ", rotation = " + rotation + ", oblique = "
				+ oblique + ", text = " + text;
	}
}
