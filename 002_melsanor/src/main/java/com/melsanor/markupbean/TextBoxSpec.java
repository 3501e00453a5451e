package com.melsanor.markupbean;

import com.melsanor.core.PAN_CtlPoint;
import com.melsanor.gui.CTextPane;
import com.melsanor.gui.GUIFactory;

/**
 * TextBoxSpec is a class that is used to create and hold Text Data for MarkupTextBox
 */
public class TextBoxSpec extends com.melsanor.markupbean.TextSpec
{
    // Alignment Constants for TextBox entity
    public static final int TEXTBOX_ALIGN_LEFT      = 0;
    /**
     * Box alignments use their own 0 to 2 range, distinct from the nine MRK_ALIGN values inherited
     * from TextSpec.
     */
    public static final int TEXTBOX_ALIGN_CENTER    = 1;
    public static final int TEXTBOX_ALIGN_RIGHT     = 2;

    public static final int TEXTBOX_ALIGN_DEFAULT = TEXTBOX_ALIGN_LEFT;

    byte[] m_rtfText = null;
    PAN_CtlPoint m_lowerRight = null;


    /**
     * Creates a Textbox object with new Textbox properties. 
     * @param p_markupBean              an instance of MarkupBean class
     * @param p_insPoint                the insertion point
     * @param p_rtfText                 rtf text
     * @param p_lowerRightPoint         the lower right point
     */
    public TextBoxSpec(MarkupBean p_markupBean, PAN_CtlPoint p_insPoint, byte[] p_rtfText, PAN_CtlPoint p_lowerRightPoint)
    {
        // Defaults to the text box default alignment with zero rotation and obliqueness.
        this(p_markupBean, p_insPoint, p_rtfText, p_lowerRightPoint, TEXTBOX_ALIGN_DEFAULT, 0, 0);
    }

    /**
     * Creates a Textbox object with new Textbox properties. 
     * @param p_markupBean              an instance of MarkupBean class
     * @param p_insPoint                the insertion point
     * @param p_rtfText                 rtf text
     * @param p_lowerRightPoint         the lower right point
     * @param p_alignment               the alignment value
     */
    public TextBoxSpec(MarkupBean p_markupBean, PAN_CtlPoint p_insPoint, byte[] p_rtfText, PAN_CtlPoint p_lowerRightPoint, int p_alignment)
    {
        this(p_markupBean, p_insPoint, p_rtfText, p_lowerRightPoint, p_alignment, 0, 0);
    }

    /**
     * Creates a Textbox object with new Textbox properties. 
     * @param p_markupEntitySpec        an instance of MarkupEntitySpec class
     * @param p_insPoint                the insertion point
     * @param p_rtfText                 rtf text
     * @param p_lowerRightPoint         the lower right point
     * @param p_alignment               the alignment value
     */
    public TextBoxSpec(MarkupEntitySpec p_markupEntitySpec, PAN_CtlPoint p_insPoint, byte[] p_rtfText, PAN_CtlPoint p_lowerRightPoint, int p_alignment)
    {
        this(p_markupEntitySpec, p_insPoint, p_rtfText, p_lowerRightPoint, p_alignment, 0, 0);
    }

    /**
     * Creates a Textbox object with new Textbox properties. 
     * @param p_markupBean           an instance of MarkupBean class
     * @param p_insPoint             the insertion point
     * @param p_rtfText              the rtf text
     * @param p_lowerRightPoint      the lower right point
     * @param p_alignment            the alignment value
     * @param p_rot                  the rotational value
     * @param p_obl                  the obliqural value
     */
    public TextBoxSpec(MarkupBean p_markupBean, PAN_CtlPoint p_insPoint, byte[] p_rtfText, PAN_CtlPoint p_lowerRightPoint, int p_alignment, double p_rot, double p_obl)
    {
        // The plain text is set to empty, so getText falls back to decoding the RTF bytes.
        super(p_markupBean, p_insPoint, "");
        // The RTF array is stored as given, so a caller that changes the array afterwards changes
        // this spec.
        m_rtfText        = p_rtfText;
        m_lowerRight     = p_lowerRightPoint;
        setAlignment(p_alignment);
        rotation         = p_rot;
        oblique          = p_obl;
    }

    /**
     * Creates a Textbox object with new Textbox properties. 
     * @param p_markupEntitySpec         an instance of MarkupEntitySpec class
     * @param p_insPoint                 the insertion point
     * @param p_rtfText                  the rtf text
     * @param p_lowerRightPoint          the lower right point
     * @param p_alignment                the alignment value
     * @param p_rot                      the rotational value
     * @param p_obl                      the obliqural value
     */
    public TextBoxSpec(MarkupEntitySpec p_markupEntitySpec, PAN_CtlPoint p_insPoint, byte[] p_rtfText, PAN_CtlPoint p_lowerRightPoint, int p_alignment, double p_rot, double p_obl)
    {
        // Bottom-center is passed only to satisfy the super constructor; setAlignment below
        // replaces it.
        super(p_markupEntitySpec, p_insPoint, "", MRK_ALIGN_BOTTOMCENTER);
        m_rtfText        = p_rtfText;
        m_lowerRight     = p_lowerRightPoint;
        setAlignment(p_alignment);
        rotation         = p_rot;
        oblique          = p_obl;
    }

    /**
     * Returns the text
     * @return the text
     */
    @Override
    public String getText()
    {
        String text = super.getText();
        // Both null and empty text trigger the RTF fallback, so a text box whose plain text is
        // empty always reports the decoded RTF.
        if (text == null || (text != null && text.length() == 0)) //if Text is not set then get from RTF
        {
            // A new text pane is created on every call, which makes this more costly than the
            // inherited getter.
            CTextPane textPane = GUIFactory.createTextPane();
            textPane.setRTF(getRtfText());
            text = textPane.getText();
        }
        return text;
    }

    /**
     * Returns Rich text format
     * @return the rtf text format
     */
    public byte[] getRtfText()
    {
        return m_rtfText;
    }

    /**
     * Returns the lower right point of the text box.
     * @return the lower right ctl point
     */
    public PAN_CtlPoint getLowerRight()
    {
        return m_lowerRight;
    }

    /**
     * Returns the markup class name
     * @return the markup class name
     */
    @Override
    public String getEntityClassName()
    {
        return "com.melsanor.markupbean.MarkupTextBox";
    }
}
