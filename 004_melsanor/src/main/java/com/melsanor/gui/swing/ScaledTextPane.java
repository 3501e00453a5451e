package com.melsanor.gui.swing;

import com.melsanor.graphics2d.CFont;
import com.melsanor.graphics2d.CGraphics2D;
import com.melsanor.graphics2d.Graphics2DFactory;
import com.melsanor.gui.CTextPane;
import com.melsanor.gui.border.CBorder;
import com.melsanor.gui.swing.event.TextListenerAdapter;
import com.melsanor.util.Messages;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.Shape;
import java.awt.Stroke;
import java.awt.event.ActionEvent;
import java.awt.event.TextListener;
import java.awt.font.FontRenderContext;
import java.awt.font.LineMetrics;
import java.io.ByteArrayOutputStream;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.ActionMap;
import javax.swing.JTextPane;
import javax.swing.SwingUtilities;
import javax.swing.border.Border;
import javax.swing.event.CaretEvent;
import javax.swing.event.CaretListener;
import javax.swing.text.AbstractDocument;
import javax.swing.text.AttributeSet;
import javax.swing.text.BadLocationException;
import javax.swing.text.Document;
import javax.swing.text.DocumentFilter;
import javax.swing.text.MutableAttributeSet;
import javax.swing.text.Position;
import javax.swing.text.SimpleAttributeSet;
import javax.swing.text.StyleConstants;
import javax.swing.text.StyledDocument;
import javax.swing.text.View;

/**
 * ScaledTextPane extends the default JTextPane in that it accomodates
 * scaling of the rendered text.
 *
 */
public class ScaledTextPane extends JTextPane
        implements CTextPane {
    private static int instanceCount = 0;

    private static final Float indent = new Float(12f);

    private boolean scalingEnabled = false;
    private boolean heightAdjustingEnabled = false;
    private boolean oneStyleEnabled = false;

    protected Position endPosition = null;
    protected double scaleX = 1;
    protected double scaleY = 1;
    protected double rotation = 0;
    protected int flip = 0;

    protected SimpleAttributeSet attributes = new SimpleAttributeSet();
    protected int scaledWidth = 0;
    protected double zoom = 0.0;


    private int instanceId;
    private int alignment = -1;

    /**
     * Constructor
     */
    public ScaledTextPane() {
        super();
        setContentType("text/rtf");
        // Each instance takes the next counter value; the counter is not synchronized.
        instanceId = instanceCount++;
        // A Position follows document edits, so this offset stays one past the last character.
        endPosition = getDocument().getEndPosition();
        addCaretListener(new PaneCaretListener());

        attributes.addAttribute(
                StyleConstants.ParagraphConstants.LeftIndent, indent);
        attributes.addAttribute(
                StyleConstants.ParagraphConstants.RightIndent, indent);
    }

    /**
     * Copy constructor
     */
    public CTextPane copyEntity() {
        return new ScaledTextPane(this);
    }

    /**
     * Copy constructor
     */
    private ScaledTextPane(ScaledTextPane src) {
        // The source's document is shared with this copy, so edits made in either pane show in
        // both.
        super(src.getStyledDocument());
        instanceId = instanceCount++;

        this.scalingEnabled = src.scalingEnabled;
        this.heightAdjustingEnabled = src.heightAdjustingEnabled;
        this.oneStyleEnabled = src.oneStyleEnabled;

        setEditorKit(new ScaledEditorKit());
        getDocument().putProperty("i18n", Boolean.TRUE);
        setScale(src.scaleX, src.scaleY);
        setRotation(src.rotation);
        setFlip(src.flip);
        setOpaque(src.isOpaque());
        endPosition = getDocument().getEndPosition();

        StyledDocument document = getStyledDocument();
        if (document instanceof AbstractDocument) {
            ((AbstractDocument) document).setDocumentFilter(
                    new DocumentAttributeFilter());
        } else {
            Messages.error("STextPane ctor: document is not AbstractDocument!");
        }
        this.setSize(src.getSize());

        // The stored attributes are cloned so that style changes in the copy do not affect the
        // source.
        attributes = (SimpleAttributeSet) src.attributes.clone();

        this.scaledWidth = src.scaledWidth;
        this.zoom = src.zoom;

        StyledDocument doc = getStyledDocument();
        try {
            String text = src.getDocument().getText(0,
                    src.getDocument().getLength());
            // The text is inserted again into the shared document, so after the insert it holds
            // the source text twice.
            getDocument().insertString(0, text, attributes);
        } catch (BadLocationException e) {
            Messages.error("STextPane ctor exception: " + e);
        }
        doc.setCharacterAttributes(0, endPosition.getOffset(), attributes, true);
        doc.setParagraphAttributes(0, endPosition.getOffset(), attributes,
                false);

        super.setBounds(src.getBounds());
        this.setPreferredSize(src.getPreferredSize());
        this.setCaretPosition(src.getCaretPosition());
        this.setBorder(src.getBorder());

        addCaretListener(new PaneCaretListener());

        // Install a paste action that pastes only plain text, wrapping
        // the existing one.
        final ActionMap actionMap = this.getActionMap();
        final String pasteName = "paste-from-clipboard";
        final Action pasteAction = actionMap.get(pasteName);
        // The existing paste action is kept as the delegate, so PlainPasteAction must be installed
        // after the editor kit sets up its actions.
        actionMap.put(pasteName, new PlainPasteAction(pasteAction));
    }


    /**
     * Sets the text content of the pane.
     *
     * @param  strText  String containing text to be displayed in the pane
     * @see    #getText
     */
    public void setText(String strText) {
        setText(strText, true);
    }


    /**
     * Sets the text content of the pane, with optional font formatting.
     *
     * @param  strText  String containing text to be displayed in the pane
     * @param  applyFontChanges  If true, the height and scaled width
     *         are recomputed after the text is set.
     * @see    #getText
     */
    public void setText(String strText, boolean applyFontChanges) {
        StyledDocument doc = getStyledDocument();
        try {
            // A null strText leaves the document empty, because insertString ignores null or empty
            // text.
            doc.remove(0, doc.getLength());
            doc.insertString(0, strText, attributes);
            endPosition = doc.getEndPosition();
        } catch (BadLocationException e) {
            Messages.error("STextPane setText exception: " + e);
        }
        doc.setCharacterAttributes(0, endPosition.getOffset(), attributes, true);
        if (applyFontChanges) {
            fitHeight();
            updateScaledWidth();
        }
        setCaretPosition(endPosition.getOffset() - 1);
    }


    /**
     * Returns the text contained in this ScaledTextPane.
     *
     * @return  a String containing the text
     * @see  #setText
     */
    public String getText() {
        return getText(0, getDocument().getLength());
    }


    /**
     * Returns the text contained in this ScaledTextPane.
     *
     * @param offs0  starting offset
     * @param offs1  length of the text, limited to the document length
     * @return  a String containing the text in the given range
     */
    public String getText(int offs0, int offs1) {
        Document doc = getDocument();
        String retval = "";
        try {
            if (offs1 > doc.getLength()) {
                offs1 = doc.getLength();
            }
            retval = doc.getText(offs0, offs1);
        } catch (Exception e) {
            Messages.error("Bad location exception in getText", e);
        }
        return retval;
    }


    /**
     * Returns the text contained in this ScaledTextPane.
     *
     * @return  a byte[] containing the text (encoded in Rich Text Format)
     */
    public byte[] getRTF() {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try {
            getEditorKit().write(out, getDocument(), 0, getDocument().getLength());
        } catch (Exception e) {
            Messages.error("Unable to write doc", e);
        }
        return out.toByteArray();
    }


    /**
     * Set the contents of the pane to the RTF.
     *
     * @param  aRTF  Set the contents to this.
     */
    public void setRTF(byte[] aRTF) {
        AbstractDocument doc = null;
        String s = "";
        if (aRTF != null) {
            s = new String(aRTF);
        }

        if (oneStyleEnabled) {
            // With one-style editing on, the filter would force the stored attributes onto the
            // loaded text and lose its formatting, so it is removed while the RTF is read.
            doc = (AbstractDocument) getStyledDocument();
            doc.setDocumentFilter(null);
        }

        super.setText(s);

        int len = this.getDocument().getLength();
        if (len > 0) {
            String endString = getText(0, len);
            // The reader leaves a trailing line break; it is removed so the end position sits
            // right after the last visible character.
            if (endString.charAt(endString.length() - 1) == '\n') {
                try {
                    this.getDocument().remove(len - 1, 1);
                } catch (Exception e) {
                    Messages.error("Unable to eliminate new line character");
                }
            }
        }
        endPosition = getDocument().getEndPosition();

        if (oneStyleEnabled) {
            // The caret is moved to offset 0 so that getCharacterAttributes reads the style of the
            // first character, which then becomes the stored style for the whole text.
            setCaretPosition(0);
            AttributeSet as = super.getCharacterAttributes();
            attributes = new SimpleAttributeSet(as);
            // The filter goes back on only after the stored attributes are rebuilt, so later input
            // takes the style of the loaded text.
            doc.setDocumentFilter(new DocumentAttributeFilter());
            StyledDocument styledDoc = getStyledDocument();
            styledDoc.setCharacterAttributes(0, endPosition.getOffset(),
                                             attributes, true);
        }
        fitHeight();
        // The end position is one past the last character, so the caret lands at the end of the
        // text.
        setCaretPosition(endPosition.getOffset() - 1);
        // The zoom base comes from the font width at offset 0; note that getFont moves the caret
        // there as a side effect.
        setZoom(getFont(0).getWidth());
        updateScaledWidth();
    }


    /**
     * Return the font used at the given location.
     *
     * @param  location  Get the font used at this location.
     */
    public CFont getFont(int location) {

        // Fall back to location 0 if the location is out of range.
        try {
            // Moving the caret is how the attributes at a location are read, so this method
            // changes the caret position; callers that care must restore it.
            setCaretPosition(location);
        } catch (IllegalArgumentException e) {
            Messages.error("Bad location exception in getFont.  Using location 0.  ", e);
            setCaretPosition(0);
        }

        // The attributes are read from the caret position.
        SimpleAttributeSet attributes =
                new SimpleAttributeSet(super.getCharacterAttributes());
        StyledDocument doc = getStyledDocument();
        java.awt.Font font = doc.getFont(attributes);

        // underline is not part of the awt Font, so we need to check
        // the attributes for it.
        int style = font.getStyle();
        int underlineStyle = 0;
        if (attributes.containsAttribute(StyleConstants.CharacterConstants.Underline, Boolean.TRUE)) {
            // The value 4 is this pane's underline bit, the same one applyFontStyle tests in the
            // extended style; it lies outside the awt Font style bits.
            underlineStyle = 4;
        }
        return Graphics2DFactory.createFont(font.getName(),
                style | underlineStyle, font.getSize());
    }


    /**
     * Sets the border for this ScaledTextPane.
     */
    public void setBorder(CBorder cborder) {
        super.setBorder((Border) cborder);
    }


    /**
     * Does nothing in this pane.
     */
    public void onToggle(boolean isOpen) {
    }


    /**
     * Sets the alignment used for the text pane.
     *
     * @param alignment  the requested alignment (1 center, 2 right, otherwise left)
     */
    public void setAlignment(int alignment) {
        int newAlignment = StyleConstants.ALIGN_LEFT;
        switch (alignment) {
            case 1:
                newAlignment = StyleConstants.ALIGN_CENTER;
                break;
            case 2:
                newAlignment = StyleConstants.ALIGN_RIGHT;
                break;
            default:
                break;
        }
        // The stored alignment starts at -1, which matches no StyleConstants value, so the first
        // call always applies.
        if (newAlignment == this.alignment) {
            return;
        }

        this.alignment = newAlignment;

        // The input attributes are changed in place, so text typed afterwards also gets the new
        // alignment.
        final MutableAttributeSet attr = getInputAttributes();
        attr.addAttribute(StyleConstants.ParagraphConstants.Alignment,
                new Integer(this.alignment));
        StyledDocument doc = getStyledDocument();
        // Replacing the paragraph attributes (last argument true) drops the paragraph's other
        // settings in the range, including the indents.
        doc.setParagraphAttributes(0, endPosition.getOffset(), attr, true);

    }


    /**
     * Does nothing; appending text is not supported.
     */
    public void append(String strText) {
    }


    /**
     * Add the <code>TextListener</code> for notifications
     *
     * @param	listener	A TextListener to be notified with changes
     */
    public void addTextListener(TextListener listener) {
        getDocument().addDocumentListener(new TextListenerAdapter(listener));
    }


    /**
     * Turn on editor scaling mode.  Note: This is irreversible.  That is,
     * scaling remains enabled while this object exists.
     *
     * @param	pcsScale	The scale factor with which all text is to be
     *			scaled.
     *
     */
    public void setScalingEnabled(double pcsScale) {
        scalingEnabled = true;
        setEditorKit(new ScaledEditorKit());
        getDocument().putProperty("i18n", Boolean.TRUE);
        setScale(pcsScale);
    }


    /** Enable one-style editing.  This is set one time and not altered after
     * that.  All text inserted or replaced in the document is given the
     * pane's stored attributes, so the whole text is presented in a
     * single style.
     */
    public void setOneStyleEnabled() {
        oneStyleEnabled = true;

        // Install a filter that applies the stored attributes to all input.
        StyledDocument doc = getStyledDocument();
        if (doc instanceof AbstractDocument) {
            ((AbstractDocument) doc).setDocumentFilter(
                    new DocumentAttributeFilter());
        } else {
            System.err.println("ScaledTextPane's document isn't an AbstractDocument!");
        }
    }


    /**
     * Turn on editor height adjusting mode.  Note: This is irreversible.  That
     * is, height adjusting remains enabled while this object exists.
     *
     * @param	cfont	The font with which text is to appear in the pane.
     *
     * @param	textColor	The color of the text in the pane.
     *
     * @param	width		The width of the the pane.
     *
     */
    public void setHeightAdjustingEnabled(CFont cfont, Color textColor,
                                          int width) {
        heightAdjustingEnabled = true;

        Font f = new Font(cfont.getName(), cfont.getStyle(), cfont.getSize());
        FontRenderContext frc = new FontRenderContext(null, false, false);
        LineMetrics lineMetrics =
            f.getLineMetrics("The quick brown fox jumps over the lazy dog.", frc);

        // Compute height
        int height = (int) ((lineMetrics.getHeight() + lineMetrics.getDescent() * 2.5) * scaleY + 0.5);

        setSize(new Dimension(width, height));
        setTextProperties(cfont, textColor);
    }


    /**
     * Turn on editor height adjusting mode.  Note: This is irreversible.  That
     * is, height adjusting remains enabled while this object exists.
     *
     * @param	rtf		The rtf to use to determine the minimum height.
     *
     * @param	width		The width of the the pane.
     *
     */
    public void setHeightAdjustingEnabled(byte[] rtf, int width) {
        heightAdjustingEnabled = true;

        // A height of 1 keeps the preferred height small, so fitHeight grows the pane only to what
        // the loaded text needs.
        Dimension origDimension = new Dimension(width, 1);

        // Minimize preferred height.
        setSize(origDimension);
        setRTF(rtf);
    }


    /**
     * Get an ID, unique to this STextPane instance.
     *
     * @return	int	The ID.	The first one used is 0.
     */
    public int getId() {
        return instanceId;
    }


    /**
     * Set the dimensions of the pane (React to changes from outside).
     */
    public void setBounds(int x, int y, int width, int height) {
        // An unchanged call returns early so fitHeight, which itself calls setSize, does not run
        // again for the same bounds.
        boolean sizeChanged = (getWidth() != width || getHeight() != height);
        boolean locationChanged = (getX() != x || getY() != y);
        if (!sizeChanged && !locationChanged) {
            return;	// Nothing changed.
        }

        super.setBounds(x, y, width, height);

        fitHeight();
    }


    /**
     * Set the scale factor of the pane.
     *
     * @param	scale	The factor by which to zoom the text
     */
    public void setScale(double scale) {
        setScale(scale, scale);
    }


    /**
     * Set the scale factors of the pane.
     *
     * @param	scaleX	The horizontal factor by which to zoom the text
     * @param	scaleY	The vertical factor by which to zoom the text
     */
    public void setScale(double scaleX, double scaleY) {
        // The zoom and transform factors are passed to the views as document properties, so the
        // property must be set before the refresh below.
        getDocument().putProperty("ZOOM_FACTOR_X", new Double(scaleX));
        this.scaleX = scaleX;
        // The scaled width uses scaleX, so it is updated as soon as scaleX changes.
        updateScaledWidth();

        getDocument().putProperty("ZOOM_FACTOR_Y", new Double(scaleY));
        this.scaleY = scaleY;

        // Refresh the text to cause font size recalculation.
        if (scalingEnabled) {
            try {
                // Inserting an empty string fires no document change itself, but it runs the
                // filter and insert path the views rely on to recompute font sizes.
                getDocument().insertString(0, "", null);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }


    /**
     * Rotate the pane
     *
     * @param	rotation	The angle by which to rotate the text.
     */
    public void setRotation(double rotation) {
        getDocument().putProperty("ROTATE_FACTOR", new Double(rotation));
        this.rotation = rotation;

        // Refresh the text to cause regeneration.
        try {
            // Empty insert used as a refresh, as in setScale, so the rotation factor is picked up.
            getDocument().insertString(0, "", null);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    /**
     * Flip the pane.
     *
     * @param	flip	The flip factor by which to flip the text.
     */
    public void setFlip(int flip) {
        getDocument().putProperty("FLIP_FACTOR", new Integer(flip));
        this.flip = flip;

        // Refresh the text to cause regeneration.
        try {
            getDocument().insertString(0, "", null);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    /**
     * When scaling is enabled, repaint the whole pane rather than only
     * the damaged region.
     */
    public void repaint(int x, int y, int width, int height) {
        if (scalingEnabled) {
            // Scaled text can draw outside the damaged rectangle Swing reports, so the whole pane
            // is repainted.
            super.repaint(0, 0, getWidth(), getHeight());
        } else {
            super.repaint(x, y, width, height);
        }
    }


    /**
     * Set the style for the whole text of the pane.
     *
     * @param	cfont	The font with which text is to appear in the pane.
     *
     * @param	textColor	The color of the text in the pane.
     *
     */
    public void setTextProperties(final CFont cfont, final Color textColor) {
        // The attribute changes touch the document and the views, so they are run on the event
        // dispatch thread; invokeAndWait makes the call finish before it returns.
        if (SwingUtilities.isEventDispatchThread()) {
            applyFontStyle(cfont, textColor);
        } else {
            try {
                SwingUtilities.invokeAndWait(new Runnable() {
                    public void run() {
                        applyFontStyle(cfont, textColor);
                    }
                });
            } catch (Exception e) {
                // Not much we can do here.
                Messages.debugMsg("setTextProperties failed:  ", e);
            }
        }
    }


    /**
     * Do the real work of applying the style to the whole text.  This
     * must be called on the event dispatching thread.
     */
    private void applyFontStyle(CFont cfont, Color textColor) {
        StyleConstants.setFontFamily(attributes, cfont.getName());
        StyleConstants.setFontSize(attributes, cfont.getSize());

        // Arbitrary margin added to both indents, derived from the font size.
        float margin = cfont.getSize() / 9;
        StyleConstants.ParagraphConstants.setLeftIndent(attributes, margin);
        StyleConstants.ParagraphConstants.setRightIndent(attributes, margin);

        int style = cfont.getExtendedStyle();
        // Only bold, italic and underline of the extended style are
        // applied to the text attributes.
        if ((style & java.awt.Font.BOLD) == java.awt.Font.BOLD) {
            StyleConstants.setBold(attributes, true);
        } else {
            StyleConstants.setBold(attributes, false);
        }
        if ((style & java.awt.Font.ITALIC) == java.awt.Font.ITALIC) {
            StyleConstants.setItalic(attributes, true);
        } else {
            StyleConstants.setItalic(attributes, false);
        }
        if ((style & 4) == 4) {
            StyleConstants.setUnderline(attributes, true);
        } else {
            StyleConstants.setUnderline(attributes, false);
        }
        StyleConstants.setForeground(attributes, textColor);
        StyledDocument doc = getStyledDocument();
        // Merge mode (false) keeps the other character attributes already on the text and
        // overrides only the ones set above.
        doc.setCharacterAttributes(0, endPosition.getOffset(), attributes, false);
        doc.setParagraphAttributes(0, endPosition.getOffset(), attributes,
                false);
        // The height is refitted first and then the width base is updated, because both depend on
        // the new font.
        fitHeight();
        setZoom(cfont.getWidth());
        updateScaledWidth();
    }


    /** Apply the new color to the entire document */
    private void applyColor(Color textColor) {
        StyleConstants.setForeground(attributes, textColor);
        StyledDocument doc = getStyledDocument();
        doc.setCharacterAttributes(0, endPosition.getOffset(), attributes, false);
        doc.setParagraphAttributes(0, endPosition.getOffset(), attributes,
                false);

    }


    public void paintScaledView(CGraphics2D g, Shape bounds) {
        // The view is painted only when the pane is wider than the scaled width; otherwise nothing
        // is drawn.
        if (getWidth() > scaledWidth) {
            View view = getUI().getRootView(this);
            // The text color follows the graphics color, so the stored attributes and the document
            // change on every paint.
            applyColor(g.getColor());
            Graphics2D g2d = (Graphics2D) g.getGraphics();
            // A 1-pixel stroke is set for the view paint and the caller's stroke is restored
            // afterwards.
            Stroke origStroke = setStrokeWidth(g2d, 1.0f);
            view.paint(g2d, bounds);
            g2d.setStroke(origStroke);
        }
    }


    private Stroke setStrokeWidth(Graphics2D g, float width) {
        Stroke origStroke = g.getStroke();
        g.setStroke(new BasicStroke(width, BasicStroke.CAP_BUTT,
                BasicStroke.JOIN_BEVEL));
        return origStroke;
    }


    /**
     * Sets the location of the pane.
     */
    public void setLocation(int x, int y) {
        super.setLocation(x, y);
    }


    /**
     * Get the width of the border, also checking for null.
     *
     * @return The border width
     */
    public int getBorderWidth() {
        int borderWidth = 0;
        Border border = getBorder();
        if (border != null) {
            // Only the left inset is taken as the border width; fitHeight counts it twice, for top
            // and bottom.
            borderWidth = border.getBorderInsets(this).left;
        }
        return borderWidth;
    }


    /** Verify that the height is big enough for the text, plus the border */
    private void fitHeight() {
        if (!heightAdjustingEnabled) {
            return;
        }

        Dimension origSize = getSize();
        int textHeight = getTextHeight() + (2 * getBorderWidth());
        // getTextHeight returns -1 when the text position cannot be mapped, and then the size is
        // left unchanged.
        if (textHeight <= 0) {
            return;
        }
        if (textHeight == origSize.getHeight()) {
            return;
        }
        origSize.height = textHeight;
        // super.setSize is used here so the overridden setBounds does not call fitHeight again.
        super.setSize(origSize);
        revalidate();
    }


    /**
     * Return the height of the text.
     */
    private int getTextHeight() {
        int retval = -1;
        int offset = endPosition.getOffset() - 1;
        try {
            Rectangle rect = modelToView(offset);
            if (rect != null) {
                // The bottom of the last character's box plus a quarter of its height gives some
                // space below the text; for example y 30 and height 16 give 50.
                double textBottom = rect.y + 1.25 * rect.height;
                retval = (int) Math.round(textBottom);
            }
        } catch (BadLocationException e) {
            Messages.error("STextPane.getTextHeight: BAD text position " +
                    offset + ", " + e);
        }
        return retval;
    }


    /**
     * Return the approximate width of the longest line of text.
     */
    public int getTextWidth() {
        int retval = 0;
        String text = getText();
        int pos = text.indexOf('\n');
        while (pos >= 0) {
            int realWidth = getXAt(pos);
            if (realWidth > retval) {
                retval = realWidth;
            }
            pos = text.indexOf('\n', pos + 1);
        }
        int realWidth = getXAt(text.length());
        if (realWidth > retval) {
            retval = realWidth;
        }

        // The x position of offset 0 is added as the left margin, so the result covers the margin
        // plus the longest line.
        return retval + getXAt(0);
    }


    /**
     * Return the x pixel position of the text position, or -1 if unknown.
     */
    private int getXAt(int pos) {
        int retval = -1;
        try {
            Rectangle rect = modelToView(pos);
            if (rect != null) {
                retval = rect.x;
            }
        } catch (BadLocationException e) {
            Messages.error("STextPane.getTextWidth(int): BAD text position " + pos + ", " + e);
        }
        return retval;
    }


    private void updateScaledWidth() {
        // For example scaleX 1.5 and zoom 10 give a scaled width of 15.
        scaledWidth = (int) Math.round(scaleX * getZoom());
    }


    private void setZoom(double zoom) {
        this.zoom = zoom;
    }


    private double getZoom() {
        return zoom;
    }

    /**
     * If there are words that wrap, add '\n' characters to the text so
     * that the wrapped text appears in a droppable text editing situation.
     * That is, the text returned by this method displays just like the
     * text in this text pane, but without any reliance on the Component
     * that displays the text in this pane.
     *
     * @returns     the text the same as this.getText(), but with new lines added.
     */
    public String getWrappedText() {
        String text = getText();
        int textLen = text.length();
        StringBuffer retval = new StringBuffer(text);

        int lineCount = 0;
        int prevXPos = -1;
        int bufIndex = 0;
        for (int i = 0; i < textLen; i++) {
            int xPos = getXAt(i);
            // A drop in x position between neighbouring characters means the view wrapped onto a
            // new line; i is at least 1 here because prevXPos starts at -1.
            if (xPos < prevXPos) {
                lineCount++;

                // A drop in x position means a new line; insert a line
                // break unless the text already has one there.
                boolean nlFound = (text.charAt(i - 1) == '\n' ||
                                   text.charAt(i - 1) == '\r');
                if (!nlFound) {
                    retval.insert(bufIndex, '\n');
                    // bufIndex tracks the position in the growing buffer, so each inserted break
                    // shifts every later index by one.
                    bufIndex++;
                }
            }
            prevXPos = xPos;
            bufIndex++;
        }
        return retval.toString();
    }

    /**
     * Action class for "paste-from-clipboard" that will paste
     * just plain text.  This is invoked whenever the default paste is invoked.
     *
     */
    private class PlainPasteAction extends AbstractAction {
        private Action delegate = null;

        PlainPasteAction(Action plainPasteAction) {
            this.delegate = plainPasteAction;
        }

        /**
         * What happens when the user pastes.
         *
         * @param e
         */
        public void actionPerformed(ActionEvent e) {
            // Pasting into a plain-text pane holding a copy of the text and selection strips any
            // styles from the clipboard content; the result is copied back as text.
            final JTextPane quickTextPane = new JTextPane();
            quickTextPane.setContentType("text/plain");
            quickTextPane.setText(getText());
            quickTextPane.setSelectionStart(getSelectionStart());
            quickTextPane.setSelectionEnd(getSelectionEnd());
            e.setSource(quickTextPane);
            delegate.actionPerformed(e);
            setText(quickTextPane.getText());
            setSelectionStart(quickTextPane.getSelectionStart());
            setSelectionEnd(quickTextPane.getSelectionEnd());
        }
    }

    /**
     * Attribute filter for the Document.  It makes all text inserted or
     * replaced in the document use the pane's stored attributes.
     * Thus, if the stored attributes are italic, anything else
     * entered, pasted, etc. will be italic - even if you turn off the italic
     * button.
     *
     */
    class DocumentAttributeFilter extends DocumentFilter {
        boolean debug = false;


        public DocumentAttributeFilter() {
        }


        public void insertString(DocumentFilter.FilterBypass fb,
                                 int offs,
                                 String str,
                                 AttributeSet a)
                throws BadLocationException {
            if (debug) {
                System.out.
                        println("in DocumentAttributeFilter's insertString method.");
            }
            // Just replace everything entered with the global attributes.
            super.insertString(fb, offs, str, attributes);
        }


        public void remove(DocumentFilter.FilterBypass fb,
                           int offs,
                           int length)
                throws BadLocationException {
            if (debug) {
                System.out.
                        println("in DocumentAttributeFilter's remove method");
            }
            super.remove(fb, offs, length);
        }


        public void replace(DocumentFilter.FilterBypass fb,
                            int offs,
                            int length,
                            String str,
                            AttributeSet a)
                throws BadLocationException {
            if (debug) {
                System.out.println("in DocumentAttributeFilter's replace method. offs=" + offs +
                        " length=" + length + " str=" + str);
            }

            super.replace(fb, offs, length, str, attributes);
        }
    }

    /**
     * A CaretListener that refits the pane's height after the caret moves.
     *
     */
    private class PaneCaretListener
            implements CaretListener {
        static final boolean debug = false;


        /**
         * Required function for interface.
         *
         * @param e  the caret movement
         */
        public void caretUpdate(CaretEvent e) {
            // The refit is deferred so it runs after the caret move and any layout change that
            // came with it.
            SwingUtilities.invokeLater(new Runnable() {
                public void run() {
                    fitHeight();
                }
            });
            if (debug) {
                printSelection(e.getDot(), e.getMark());
            }
        }


        /**
         * Prints the caret position or the selection range.
         *
         * @param pos1           the start (or dot) of the selection
         * @param pos2           the end (or mark) of the selection
         */
        protected void printSelection(int pos1, int pos2) {
            String msg = null;
            Rectangle rect = null;
            if (pos1 == pos2) {
                try {
                    rect = modelToView(pos1);
                    msg = "caret: text position: " + pos1 +
                            ", view location = [" + rect.x + ", " +
                            rect.y + ", " + rect.width + ", " +
                            rect.height + "]" + "\n";
                } catch (BadLocationException e) {
                    msg = "caret: text position: " + pos1 + "\n";
                }
            } else if (pos1 < pos2) {
                msg = "selection from: " + pos1 + " to " + pos2 + "\n";
            } else {
                msg = "selection from: " + pos2 + " to " + pos1 + "\n";
            }
            System.out.print(msg);
        }
    }
}
