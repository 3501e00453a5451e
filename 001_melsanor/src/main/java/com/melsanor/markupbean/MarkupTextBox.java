/*
 * Implements a markup text box that works in one of two modes, chosen by the oldFormat flag. In
 * the old format, text, bounds and drawing come from the superclass, with plain text and a font.
 * In the new format, a page-coordinate rectangle anchored at the insertion point is paired with a
 * text pane holding RTF. Interactive creation goes through addPoint, movePoint and endMovePoint,
 * which collect two corners, order them for page rotation and flip, and then build the pane;
 * resetFromBox converts an old-format box to the new format. Drawing either places the live pane
 * over the canvas for editing or paints a scaled, flipped and rotated view of it, refitting the
 * rectangle height to the pane. Streams carry a flag word, two points, alignment, two doubles, an
 * optional font and a length-prefixed RTF block, parsed through one static converter shared by all
 * instances.
 */
package com.melsanor.markupbean;

import com.melsanor.core.PAN_CtlPoint;
import com.melsanor.core.PAN_CtlPolygon;
import com.melsanor.core.PAN_CtlRange;
import com.melsanor.core.PAN_Rectangle;
import com.melsanor.graphics2d.CFont;
import com.melsanor.graphics2d.CGraphics2D;
import com.melsanor.graphics2d.Graphics2DFactory;
import com.melsanor.graphics2d.Transform2D;
import com.melsanor.gui.CTextPane;
import com.melsanor.gui.GUIFactory;
import com.melsanor.io.ConvertedInputStream;
import com.melsanor.io.ConvertedOutputStream;
import com.melsanor.util.Messages;

import java.awt.BorderLayout;
import java.awt.Canvas;
import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Font;
import java.awt.Frame;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.ComponentListener;
import java.io.ByteArrayOutputStream;
import java.io.IOException;

class MarkupTextBox extends MarkupText implements PolylineEditor
{
    /**
     * Bit in the stream flag word that marks a box stored in the old format; write sets the whole
     * word to 1 or 0 to match.
     */
    private static final int FORMAT_VERSION_FLAG = 1;

    static final String  DEFAULT_FONT_NAME          = "Helvetica";
    static final int     DEFAULT_FLIP               = 0;
    static final int     DEFAULT_MARGIN             = 10;
    /**
     * Starting page width of a box built from text, before initFromText resizes it to the pane's
     * measured width.
     */
    static final int     DEFAULT_WIDTH              = 100;
    /**
     * Smallest device width and height that isFontSizeValid accepts for a new-format box.
     */
    static final double  MIN_DIMENSION              = 1;
    /**
     * One converter shared by every instance and every static helper here; each use loads RTF, or
     * a font and text, and then reads the result back at once, so a load and its read must stay
     * together.
     */
    static final RtfTextHolder rtfConverter = new RtfTextHolder();

    /**
     * Chooses the mode: when true, text, bounds, drawing, transform and spec come from the
     * superclass; when false, they come from rectangle and textPane.
     */
    private boolean oldFormat = false;
    private MarkupRectangle rectangle = null;
    CTextPane textPane = null;
    private Frame editorFrame = null;
    private String originalText = null;
    /**
     * Last pane height seen by drawPane while editing; -1 means none yet, so the first draw after
     * openEditor always refits the rectangle.
     */
    private double previousPaneHeight = -1;
    /**
     * Pane border thickness in device units, read in configurePane; drawPane pads the pane by it
     * on each side and takes twice it off the measured height.
     */
    private int borderWidth = 0;
    /**
     * File format version given at construction; versions below 4 make the constructor start in
     * the old format and make read use the inherited reader.
     */
    private transient int markupFileFormat = 4;
    /**
     * Set when the stored font cannot show the text and SansSerif was put in its place; drawShape
     * clears it and rebuilds the box in the new format.
     */
    private boolean fontSubstituted = false;

    private static final byte[] EMPTY_BYTES = new byte[0];

    /**
     * Used during creation to indicate the first point specified, ie see if a 
     * point has already been specified during creation. 
     */
    protected transient PAN_CtlPoint firstPoint = null;
    /**
     * Second creation corner; it follows the pointer during creation, and both corners are cleared
     * once creation ends.
     */
    protected transient PAN_CtlPoint secondPoint = null;

    /**
     * Creates a new-format box with an empty rectangle and no pane.
     */
    public MarkupTextBox() 
    {
        oldFormat = false;
        rectangle = new MarkupRectangle();
    }

    public MarkupTextBox(MarkupEntitySpec spec)
    {
        this(spec, 4);
    }

    /**
     * Versions below 4 mark the box as old format and reset its text flip to DEFAULT_FLIP; the
     * rectangle is built from this.spec, which the superclass constructor has already stored.
     */
    MarkupTextBox(MarkupEntitySpec spec, int fileFormat)
    {
        super(spec, false);
        markupFileFormat = fileFormat;

        if (markupFileFormat < 4)
        {
            oldFormat = true;
            setTextFlip(DEFAULT_FLIP);
        }
        else
        {
            oldFormat = false;
        }

        rectangle = new MarkupRectangle(this.spec);
    }

    /**
     * Creates a text pane for this text box and initializes
     * its location, width, height, editing behavior and nonScalingMode-to-scaling
     * factor.
     */
    private CTextPane createPane(MarkupEntitySpec spec, double scale, 
                int w, int x, int y)
    {
        // w is the width handed to the pane's height adjustment; initFromText passes
        // Integer.MAX_VALUE and later sizes the pane from its widest line, while endMovePoint
        // passes the dragged device width.
        CTextPane pane = GUIFactory.createTextPane();
        pane.setScalingEnabled(scale);
        pane.setOneStyleEnabled();
        pane.setHeightAdjustingEnabled(spec.getFont(), 
                resolveColor(spec), w);
        pane.setLocation(x, y);
        //TODO: remove cast.
        configurePane(pane);
        return pane;
    }

    /**
     * Like createPane, but the font, colour and text come from the RTF bytes, and no location is
     * set; drawPane places the pane through setPaneBounds when the box is drawn.
     */
    private CTextPane createPaneFromRtf(byte[] rtfbytes, double scale, int w)
    {
        CTextPane pane = GUIFactory.createTextPane();


        pane.setScalingEnabled(scale);
        pane.setOneStyleEnabled();
        pane.setHeightAdjustingEnabled(rtfbytes, w);

        //TODO: remove cast.
        configurePane(pane);
        return pane;

    }
    private void configurePane(CTextPane pane)
    {
        pane.setOpaque(false);
        pane.addFocusListener(new TextBoxFocusListener(this));
        pane.addKeyListener(new TextBoxKeyListener(this));
        pane.setBorder(GUIFactory.createEtchedBorder());
        // Cached for drawPane, which pads the pane by this width on every side.
        borderWidth = pane.getBorderWidth();

        // Snapshot of the starting text; isCustomDraw compares the current text against it, and
        // onLayoutChanged refreshes it.
        originalText = pane.getText();
    }

    public MarkupTextBox(MarkupTextBox box)
    {
        super(box);

        // A new-format source is copied field by field, with a copied pane; an old-format source
        // is rebuilt in the new format from its text and bounds.
        if (box.oldFormat == false)
        {
            oldFormat = box.oldFormat;
            rectangle = new MarkupRectangle(box.rectangle);

            if (box.textPane != null)
            {
                //TODO: remove cast.
                textPane = box.textPane.copyEntity();
                // The copied pane gets fresh listeners bound to this box, so its focus and key
                // events reach the copy rather than the source.
                textPane.addFocusListener(new TextBoxFocusListener(this));
                textPane.addKeyListener(new TextBoxKeyListener(this));
            }

            // The snapshot is taken from the source pane's current text, so the copy starts with
            // no pending change for isCustomDraw.
            originalText = (box.textPane != null ? box.textPane.getText() : null);

            previousPaneHeight = box.previousPaneHeight;
            borderWidth = box.borderWidth;
        }
        else
        {
            resetFromBox(box);
        }
    }

    /**
     * Page flip and rotation are cleared first so that bounds and the insertion point are worked
     * out in plain page coordinates, and both are restored at the end. The order matters because
     * initFromText converts between page and device coordinates through the current page
     * transform.
     */
    private void resetFromBox(MarkupTextBox box)
    {
        // reset any rotation and flipping prior to using routines that
        // reference page coordinates.
        int flip = getMarkupBean().getFlip();
        if (flip != 0) 
        {
            getMarkupBean().setFlip(0);
        }
        double angle = getMarkupBean().getRotationAngle();
        if (angle != 0.0d)
        {
            getMarkupBean().setRotationAngle(0.0d);
        }
        if (box.getEntitySpec().getParent() != null) 
        {
            // On a flipped page the insertion point is the rectangle's top edge, its max Y, so the
            // min corner's y is replaced by it.
            PAN_Rectangle rectInPageCoords = box.computeTextBounds();
            PAN_CtlPoint deviceRectMin = rectInPageCoords.getMin();
            if (isPageFlipped()) 
            {
                deviceRectMin.y = rectInPageCoords.getMaxY();
            }
            setInsertionPoint(deviceRectMin);
        }
        // Builds the pane from the source text; the source may be this box itself, which is how
        // drawShape uses it.
        initFromText(box.spec, box.getText());

        // Moves the new rectangle down by its own height so that, on a flipped page, it hangs
        // below the insertion point.
        if (isPageFlipped()) 
        {
            rectangle.getRectangle().setY(rectangle.getRectangle().getY() -
                                                 rectangle.getRectangle().getHeight());
        }
        // Both the bounding box and the text flip are switched off for the converted box.
        spec.setBoundingBoxVisible(false);
        setTextFlip(0);
        if (angle != 0.0d)
        {
            getMarkupBean().setRotationAngle(angle);
        }
        if (flip != 0) 
        {
            getMarkupBean().setFlip(flip);
        }
        oldFormat = false;
    }

    /**
     * Creates a new text pane at the insertion point holding the specified text
     * and sizes the rectangle to fit it.
     */
    void initFromText(MarkupEntitySpec spec, String text)
    {
        // Switching to the new format first makes computeTextBounds use the rectangle instead of
        // the superclass.
        oldFormat = false;
        
        if (rectangle == null )
        {
        	rectangle = new MarkupRectangle(spec);
        }

        // A zero-height rectangle of the default width gives a starting size to convert; the real
        // size is set from the pane further down.
        double newtextboxwidth = DEFAULT_WIDTH;
        PAN_CtlPoint insPointPage = getInsertionPoint();
        setRectangle(new PAN_Rectangle(insPointPage.getX(), insPointPage.getY(), newtextboxwidth, 0));
        PAN_Rectangle textRectPage = computeTextBounds();
        PAN_Rectangle textRectDevice = toDeviceRectangle(textRectPage);
        adjustForRotation(textRectDevice);

        double scale = getMarkupBean().getScale();
        // The bean scale is multiplied by the device-to-page width ratio so the page transform's
        // zoom is folded into the pane scale; e.g. bean scale 1, page width 100 and device width
        // 200 give 2.
        scale = scale * textRectDevice.getWidth() / textRectPage.getWidth();
        textPane = createPane(spec, scale, Integer.MAX_VALUE,
                              (int) Math.round(textRectDevice.getX()),
                              (int) Math.round(textRectDevice.getY()));
        textPane.setText(text);


        // width depends on the longest text line
        int newDeviceWidth = textPane.getTextWidth() ;

        setPaneBounds((int) Math.round(textRectDevice.getX()),
                 (int) Math.round(textRectDevice.getY()),
                 newDeviceWidth,
                 (int) Math.round(textPane.getSize().getHeight()));

        // The pane's device size is converted back to world units; at 90 or 270 degrees the device
        // width runs along the page height, so width and height are swapped.
        PAN_Rectangle worldRect =
            new PAN_Rectangle(0, 0, textPane.getSize().getWidth(), textPane.getSize().getHeight());
        getMarkupBean().deviceToWorld(worldRect);
        double wwidth = worldRect.getWidth();
        double wheight = worldRect.getHeight();
        double rotation = getMarkupBean().getRotationAngle();
        if (rotation == 90 || rotation == 270)
        {
            wwidth = wheight;
            wheight = worldRect.getWidth();
        }
        setRectangle(new PAN_Rectangle(rectangle.getRectangle().getX(),
                                              rectangle.getRectangle().getY(),
                                              wwidth,
                                              wheight));
        // Giving the box the page rotation makes setRotationAngle set the pane's relative rotation
        // to zero.
        if (rotation != 0.0d)
        {
            setRotationAngle(getMarkupBean().getRotationInRadians());
        }
    }
    
    /**
     * Keeps the inherited text and the pane text in step, so both modes see the new text.
     */
    public void setText(String text)
    {
    	super.setText(text);
    	if(this.textPane!=null)
    	{
    		this.textPane.setText(text);
    	}
    }
    /**
     * Handles 0 to 3 are the rectangle corners, and any other handle goes to the superclass. The
     * dragged corner and its opposite, e.g. handle 1 with 3 or handle 0 with 2, pass through the
     * page transform and then back to world coordinates, and their bounds become the new
     * rectangle.
     */
    public void setEntityControlPoints(PAN_CtlPolygon poly, int hndle)
    {
        if (hndle < 0 || hndle > 3)
        {
            super.setEntityControlPoints(poly, hndle);
        }
        else// must be a corner hndle
        {
            PAN_CtlPolygon oppPoly = new PAN_CtlPolygon();

            int oppHndle = (hndle < 2 ? hndle + 2 : hndle - 2);
            oppPoly.addPoint(poly.points[hndle]);
            oppPoly.addPoint(poly.points[oppHndle]);
            getMarkupBean().getPageTransform().applyFirst( oppPoly);
            getMarkupBean().deviceToWorld(oppPoly);
            setBoundingRect(oppPoly.getBounds());
        }
    }

    /**
     * The pane keeps rotation relative to the page, so the page rotation in radians is subtracted;
     * with rotation disabled or no pane, only the inherited angle changes.
     */
    public void setRotationAngle(double rotationAngle)
    {
        super.setRotationAngle(rotationAngle);
        if (isRotationEnabled() && textPane != null)
        {
            // the pane's rotation is relative to the page rotation.
            //TODO: remove cast.
            textPane.setRotation(rotationAngle -  getMarkupBean().getRotationInRadians());
        }
    }

    /**
     * Reports whether the pane text differs from the snapshot in originalText; a null on either
     * side counts as the empty string.
     */
    boolean isCustomDraw()
    {
        //TODO: strings not fancy enough to decide if changed.
        String pane_text = (originalText != null ? originalText : "");
        String text = (textPane != null ? textPane.getText() : "");

        if (text == null) 
        {
            text = "";
        }

        return !pane_text.equals(text);
    }

    /** Remembers the current pane text as the original text. */
    void onLayoutChanged()
    {
        if (textPane != null)
        {
            originalText = textPane.getText();
        }
    }

    public MarkupEntityImpl copyEntity()
    {
        return new MarkupTextBox(this);
    }

    protected PAN_Rectangle getRectangle()
    {
        return rectangle.getRectangle();
    }

    protected void setRectangle(PAN_Rectangle dr)
    {
        rectangle.setRectangle(dr);
    }

    /**
     * Moves the rectangle with the insertion point. On a flipped page the point is the top edge,
     * so y becomes the point's y minus the height; e.g. point y 100 and height 30 give 70.
     */
    protected void setInsertionPoint(PAN_CtlPoint ipt)
    {
        super.setInsertionPoint(ipt);

        // Nothing is moved while there is no rectangle or no point.
        if (rectangle != null && ipt != null)
        {
            PAN_Rectangle r = rectangle.getRectangle();

            if (r != null)
            {
                r.setX(ipt.getX());

                if (isPageFlipped())
                {
                    r.setY(ipt.getY() - r.getHeight());
                }
                else
                {
                    r.setY(ipt.getY());
                }

                setRectangle(r);
            }
        }       
    }

    /**
     * Creates the rectangle if there is none, stores the range as the rectangle, and moves a pane
     * that exists to the device form of the new text bounds.
     */
    public void setEntityBoundingRect(PAN_CtlRange range)
    {
        super.applyBoundingRect(range, false);

        if (rectangle == null)
        {
            rectangle = new MarkupRectangle(getEntitySpec());
        }

        setRectangle(new PAN_Rectangle(range));

        if (textPane != null)
        {
            PAN_Rectangle r = toDeviceRectangle(computeTextBounds());

            setPaneBounds((int) Math.round(r.getX()),
                                 (int) Math.round(r.getY()),
                                 (int) Math.round(r.getWidth()),
                                 (int) Math.round(r.getHeight()));
        }
    }

    public void setEntitySpec(MarkupEntitySpec spec)
    {
        // A spec whose class is named TextSpec puts the box in the old format and is stored as is;
        // every other spec takes the new-format path below.
        if (spec.getClass().getName().equals("com.melsanor.markupbean.TextSpec"))
        {
            oldFormat = true;
            super.setEntitySpec(spec);
        }
        else
        {
            // The incoming line width is read before the superclass call and written back after
            // it, so this.spec ends up with that line width.
            double lw = spec.getLineWidth();
            super.setEntitySpec(spec);
            this.spec.setLineWidth(lw);
	        if (textPane != null)
	        {
	        	CFont font = getStorageFont();
	        	// Resolves BYLAYER and HIDDEN against the spec just passed in, before the pane is
	        	// restyled.
	        	Color color = resolveColor(spec);
	        	//TODO: remove cast.
	        	textPane.setTextProperties(font, color);
	        }
	        
	        if (rectangle != null)
	        {
	            rectangle.setEntitySpec(spec);
	        }
	        else
	        {
	            rectangle = new MarkupRectangle(spec);
	        }

            // A TextBoxSpec carries its own RTF, so the pane is rebuilt with a width of
            // lower-right x minus insertion x; e.g. 50 and 170 give 120. Its angle is then offset
            // by the page rotation.
            if (spec instanceof TextBoxSpec)
            {
                TextBoxSpec tspec = (TextBoxSpec) spec;
                PAN_CtlPoint ins_point = tspec.getInsertionPoint();
                byte[] rtfbytes = tspec.getRtfText();
                PAN_CtlPoint low_right = tspec.getLowerRight();

                oldFormat = false;
                loadFromRtf(ins_point, rtfbytes,
                                        low_right.getX() - ins_point.getX());
                setRotationAngle(getRotationAngle() + getMarkupBean().getRotationInRadians());
            }
        }
    }

    /**
     * After the superclass applies the change, the pane's font and colour are refreshed from the
     * current font and the resolved colour.
     */
    protected void applySpecChange(MarkupGraphicSpec gspec,int changeFlags)
    {
        super.applySpecChange(gspec, changeFlags);

        if (textPane != null)
        {
            CFont font = getFont();
            Color color = resolveColor(spec);
            //TODO: remove cast
            textPane.setTextProperties(font, color);
        }
    }

    /**
     * Turns the BYLAYER marker into the layer's colour and HIDDEN into the background of the
     * graphics source; any other colour is returned unchanged.
     */
    private Color resolveColor(MarkupGraphicSpec spec)
    {
        Color color = spec.getColor();

        if (SpecialColor.BYLAYER.equals(color))
        {
            if (spec != null)
            {
                color = getMarkupLayer().getColor();
            }
        }
        else if (SpecialColor.HIDDEN.equals(color))
        {
            color = getMarkupBean().getGraphicsSource().getBackground();
        }

        return color;
    }

    /**
     * The old format returns the inherited spec. The new format builds a TextBoxSpec from the
     * insertion point, the current RTF and the lower-right corner of the text bounds; on a flipped
     * page that corner's y is the rectangle's min Y, since the insertion point is the top edge.
     */
    public MarkupEntitySpec getFullEntitySpec()
    {
        if (oldFormat)
        {
            return super.getFullEntitySpec();
        }
        else
        {
            PAN_CtlPoint lowerRight = computeTextBounds().getMax();
            if (isPageFlipped())
            {
				lowerRight.y = rectangle.getRectangle().getMinY();
            }

            return new TextBoxSpec(getEntitySpec(),
                    getInsertionPoint(),
                    getRtfBytes(),
                    lowerRight,
                    getAlignment(),
                    getRotationAngle(),
                    0);
        }
    }
    /**
     * Returns text from the underlying text-pane.
     */
    public String getText()
    {
        // Never returns null: a missing pane in the new format, or a null text from either source,
        // gives the empty string.
        String text = null;

        if (oldFormat)
        {
            text = super.getText();
        }
        else
        {
            if (textPane != null)
            {
                text = textPane.getText();
            }
        }

        if (text == null)
        {
            text = "";
        }

        return text;
    }

    /**
     * Boxes whose device size is below MIN_DIMENSION never count as intersecting.
     */
    private boolean intersectsBounds(PAN_Rectangle r)
    {
        if (isFontSizeValid())
        {
            return computeTextBounds().intersects(r);
        }

        return false;
    }

    /**
     * Computes the text bounds in page coordinates from the insertion point
     * and the size of the rectangle.
     */
    protected PAN_Rectangle computeTextBounds()
    {
        // Without a spec, the bounds collapse to a point at the insertion point. Otherwise the
        // rectangle's size, or 0 by 0 when there is none, is placed at the insertion point; on a
        // flipped page y drops by the height, e.g. insertion y 100 and height 30 give y 70.
        if (oldFormat)
        {
            return super.computeTextBounds();
        }
        else
        {
            PAN_Rectangle page_rect;
            if (getEntitySpec() == null)
            {                    
                PAN_CtlPoint ip = getInsertionPoint();
                page_rect = new PAN_Rectangle(ip.x, ip.y, 0, 0);

            }
            else
            {
            	double msf = 0.0d;
            	double mdf = 0.0d;
            	if (rectangle != null && rectangle.getRectangle() != null)
            	{
            		msf = rectangle.getRectangle().getWidth();
            		mdf = rectangle.getRectangle().getHeight();
            	}
            	
                page_rect = new PAN_Rectangle(0, 0, msf, mdf);
                page_rect.translate(getInsertionPoint());

                if (isPageFlipped())
                {
                    page_rect.setY(page_rect.getY() -
                                          page_rect.getHeight());
                }
            }

            return page_rect;
        }
    }

    /**
     * The font argument is used only in the old format; the new format converts the text bounds to
     * device coordinates.
     */
    protected PAN_Rectangle toDeviceRect(CFont font)
    {
        if (oldFormat)
        {
            return super.toDeviceRect(font);
        }
        else
        {
            return toDeviceRectangle(computeTextBounds());
        }
    }

    public int getEntityType()
    {
        return 3;
    }

    /**
     * Versions below 4 use the inherited reader and then swap the font if it cannot show the text.
     * Newer versions read a flag word, the insertion point, the lower-right point, the alignment,
     * two doubles that are only logged, a font only in the old format, and the RTF block, in the
     * order write emits them.
     */
    public void read(ConvertedInputStream cis) throws IOException
    {
        Messages.debugMsg("TEXTBOX");
        //acount for old files
        if (markupFileFormat < 4)
        {
            super.read(cis);
            // TODO: why do we have to do this
            spec.setBoundingBoxVisible(false);

            if (!canDisplay(getFont(), getText()))
            {
                fontSubstituted = true;
                setFont(substituteFont(getFont()));
            }
        }
        else
        {
            int flags = cis.readInt();
            Messages.debugMsg("Flags   = 0x" + Integer.toHexString(flags));
            // Bit 1 set, e.g. flags 0x1, means the old format.
            oldFormat = (flags & FORMAT_VERSION_FLAG) == FORMAT_VERSION_FLAG;
            PAN_CtlPoint ip = cis.readPoint();
            setInsertionPoint(ip);
            Messages.debugMsg("Ins pt  =" + ip);
            PAN_CtlPoint br = cis.readPoint();
            Messages.debugMsg("box pt  =" + br);
            short align = cis.readShort();
            setAlignment(align);
            Messages.debugMsg("align   =" + getAlignment());
            Messages.debugMsg("rotation=" + cis.readDouble());
            Messages.debugMsg("oblique =" + cis.readDouble());

            if (oldFormat)
            {
                readFont(cis);
            }

            // RTF is read in both modes; the old format keeps only its plain text through loadRtf,
            // and the new format builds a pane whose width is br x minus ip x.
            byte[] rtfbytes = readRtfBytes(cis);

            if (oldFormat)
            {
                loadRtf(spec, ip, align, rtfbytes);
            }
            else
            {
                loadFromRtf(ip, rtfbytes,
                                        br.getX() - ip.getX());
            }
        }
    }

    /**
     * Parses through the shared converter, replacing whatever it held before.
     */
    static CFont fontFromRtf(byte[] rtf)
    {
        rtfConverter.loadRtf(rtf);
        return rtfConverter.getFont();
    }

    static String textFromRtf(byte[] rtf)
    {
        rtfConverter.loadRtf(rtf);
        return rtfConverter.getText();
    }

    /**
     * canDisplayUpTo returns -1 when every character can be shown and otherwise the first index
     * that cannot, so a value below 0 means the whole text fits. The AWT font is built from the
     * CFont's name, style and size.
     */
    static boolean canDisplay(CFont font, String text)
    {
        Font javafont = new Font(font.getName(),
                                     font.getStyle(), font.getSize());

        return javafont.canDisplayUpTo(text) < 0;
    }

    /**
     * Keeps the style, width and height, and replaces the family with the logical SansSerif font.
     */
    static CFont substituteFont(CFont font)
    {
        String l_fontName = "SansSerif";


        return Graphics2DFactory.createFont(l_fontName,
                font.getStyle(),
                font.getWidth(),
                font.getHeight());
    }

    /**
     * Reads an int length followed by that many bytes; a length of 0 or less yields the shared
     * empty array, and no bytes are read.
     */
    static byte[] readRtfBytes(ConvertedInputStream cis) throws IOException
    {
        byte[] rtfbytes = null;
        int numbytes = cis.readInt();

        if (numbytes > 0)
        {
            rtfbytes = readBytesInChunks(cis, numbytes);
        }
        else
        {
            //REVIEW: static declared so we do not have to
            //keep new-ing EMPTY_BYTES
            rtfbytes = EMPTY_BYTES;
        }

        return rtfbytes;
    }

    /**
     * Reads in pieces of at most 8192 bytes, so buffers grow with the data read rather than being
     * sized from the stated length; e.g. 20000 bytes come as 8192, 8192 and 3616, and the chunk
     * array is reallocated only for the shorter last piece.
     */
    private static byte[] readBytesInChunks(ConvertedInputStream cis, int numbytes)
            throws IOException
    {
        final int chunkSize = 8192;
        ByteArrayOutputStream out = new ByteArrayOutputStream(Math.min(numbytes, chunkSize));
        byte[] chunk = new byte[Math.min(numbytes, chunkSize)];
        int remaining = numbytes;

        while (remaining > 0)
        {
            int n = Math.min(remaining, chunkSize);
            if (chunk.length != n)
            {
                chunk = new byte[n];
            }
            cis.readFully(chunk);
            out.write(chunk, 0, n);
            remaining -= n;
        }

        return out.toByteArray();
    }

    /**
     * Loads the plain text of the given RTF bytes in the old format.
     */
    void loadRtf(MarkupEntitySpec spec,
                        PAN_CtlPoint ip,
                        int align,
                        byte[] rtfbytes)
    {
        // Only the plain text is taken from the RTF; the font stays the one the box already holds.
        rtfConverter.loadRtf(rtfbytes);

        final String text = rtfConverter.getText();

        loadText(spec, ip, align, getFont(), text);
    }

    /**
     * Puts the box in the old format at ip with the given alignment, swaps in SansSerif if the
     * font cannot show the text, and stores the text through the inherited setter, so any pane is
     * left untouched.
     */
    void loadText(MarkupEntitySpec spec, PAN_CtlPoint ip,
                         int align, CFont font, String text)
    {
        oldFormat = true;
        this.spec.setBoundingBoxVisible(false);
        setInsertionPoint(ip);
        setAlignment(align);

        if (!canDisplay(font, text))
        {
            fontSubstituted = true;
            font = substituteFont(font);
        }

        setFont(font);
        
        // drop a trailing newline
        if (text != null && text.length() > 1 && text.endsWith("\n"))
        {
            text = text.substring(0, text.length()-1); 
        }
        
        super.setText(text);
    }

    /**
     * Builds a box for the given file format and fills it in the old format from the RTF's plain
     * text.
     */
    static MarkupTextBox createFromRtf(MarkupEntitySpec spec,
    				int fileFormat, 
                    PAN_CtlPoint ip,
                    int align,
                    byte[] rtfbytes)
    {
        MarkupTextBox box = new MarkupTextBox(spec, fileFormat);
        box.loadRtf(spec, ip, align, rtfbytes);

        return box;
    }

    /**
     * Builds a box for the given file format and fills it in the old format from the given font
     * and text.
     */
    static MarkupTextBox createFromText(MarkupEntitySpec spec,
    				int fileFormat, 
                    PAN_CtlPoint ip,
                    int align,
                    CFont font,
                    String text)
    {
        MarkupTextBox box = new MarkupTextBox(spec, fileFormat);
        box.loadText(spec, ip, align, font, text);

        return box;
    }

    void loadFromRtf(PAN_CtlPoint ins,
                            byte[] rtfbytes,
                            double cw)
    {
        //init rectangle with the given width and 0 height,
        //create the textpane, then adjust the height to the pane.
        setInsertionPoint(ins);
        setRectangle(new PAN_Rectangle(ins.getX(), ins.getY(), cw, 0));
        PAN_Rectangle textRectPage = computeTextBounds(); //not oldFormat
        PAN_Rectangle textRectDevice = toDeviceRectangle(textRectPage);
        // The scale is the bean scale times device width over page width, and the pane's height
        // adjustment gets the rounded device width.
        textPane = createPaneFromRtf(rtfbytes,
                                getMarkupBean().getScale()
                                * textRectDevice.getWidth() / textRectPage.getWidth(),
                                (int) Math.round(textRectDevice.getWidth()));
        Messages.debugMsg("text =" + textPane.getText() +  "<|");

        // The pane's first font becomes the box font, with SansSerif put in its place when it
        // cannot show the pane text.
        CFont font = textPane.getFont(0);

        if (!canDisplay(font, textPane.getText()))
        {
            font = substituteFont(font);
        }

        setFont(font);
        // Fits the rectangle height to the pane's laid-out device height, converted to world
        // units.
        adjustHeight(textPane.getSize().getHeight());
    }

    /**
     * Writes the text box to the stream.
     */
    public void write(ConvertedOutputStream cos) throws IOException
    {
        // Flag word of 1 for the old format and 0 otherwise, matching the bit that read tests.
        cos.writeInt(isOldFormat() ? 1 : 0);

        PAN_CtlPoint ip = getInsertionPoint();
        cos.writePoint(ip);
        // The old format writes the insertion point twice; the new format writes the rectangle's
        // max corner, using min Y on a flipped page.
        PAN_CtlPoint br = ip;

        if (isOldFormat() == false && rectangle != null)
        {
            br = rectangle.getRectangle().getMax();

            if (isPageFlipped())
            {
                br.y = rectangle.getRectangle().getMinY();
            }
        }

        cos.writePoint(br);
        cos.writeShort(getAlignment());
        // Two zero doubles fill the slots that read logs as rotation and oblique.
        cos.writeDouble(0);
        cos.writeDouble(0);

        if (isOldFormat())
        {
            writeFont(cos);
        }

        writeRtf(cos);
    }

    /**
     * Reads the bean property HARD_LINE_BREAKS; the result is false when there is no bean or the
     * property is unset.
     */
    boolean isHardLineBreaks()
    {
        //TODO: better place to put this
        boolean hard = false;
        if (getMarkupBean() != null)
        {
            Boolean aHard = (Boolean) getMarkupBean().getProperty("HARD_LINE_BREAKS");
            if (aHard != null)
            {
                hard = aHard.booleanValue();
            }
        }
        return hard;
    }
    void writeRtf(ConvertedOutputStream cos) throws IOException
    {
        byte[] rtfbytes = null;
        // With hard line breaks, the pane's wrapped text is written as RTF in its first font, so
        // the on-screen wrapping is stored in the text itself; otherwise getRtfBytes supplies the
        // bytes.
        if (textPane != null && isHardLineBreaks())
        {
            String wrappedText = textPane.getWrappedText();

            rtfConverter.setFontAndText(textPane.getFont(0), wrappedText);
            rtfbytes = rtfConverter.getRtf();
        }
        else
        {
            rtfbytes = getRtfBytes();
        }


        // A length prefix followed by the bytes, matching readRtfBytes.
        cos.writeInt(rtfbytes.length);
        cos.write(rtfbytes);
    }

    /**
     * The new format returns the pane's RTF, or the shared empty array when there is no pane or no
     * RTF; the old format builds RTF from the spec font and the inherited text through the shared
     * converter.
     */
    private byte[] getRtfBytes()
    {
        byte[] rtfbytes = null;

        if (isOldFormat() == false)
        {
            if (textPane != null)
            {
                rtfbytes = textPane.getRTF();
            }

            if (rtfbytes == null)
            {
                rtfbytes = EMPTY_BYTES;
            }
        }
        else
        {
            rtfConverter.setFontAndText(spec.getFont(), super.getText());
            rtfbytes = rtfConverter.getRtf();
        }

        return rtfbytes;
    }

    /**
     * In the new format a box is valid only when its device rectangle is at least MIN_DIMENSION,
     * 1, in both width and height; e.g. 0.5 by 20 is not valid.
     */
    boolean isFontSizeValid()
    {
        if (oldFormat)
        {
            return super.isFontSizeValid();
        }
        else 
        {
            boolean valid = false;
            PAN_Rectangle drect = toDeviceRect((CFont)null);
            if (drect.getHeight() >= MIN_DIMENSION
                    && drect.getWidth() >= MIN_DIMENSION)
            {
                valid = true;
            }

            return valid;
        }
    }

	/**
	 * A substituted font triggers one rebuild of the box from its own text in the new format; the
	 * flag is cleared first, so this happens only once.
	 */
	public void drawShape(CGraphics2D g)
    {
        if (fontSubstituted)
        {
            fontSubstituted = false;
            resetFromBox(this);
        }

        if (oldFormat)
        {
            super.drawShape(g);
        }
        else
        {
            if (textPane != null)
            {
            	// Content that is not XOR-able is painted in paint mode while the graphics is in
            	// XOR mode, and XOR mode is set again afterwards.
            	boolean savedCopyMode = g.isXORMode();
            	
                if (!isXorable() && savedCopyMode) 
                {
                    g.setPaintMode();
                }

                drawPane(g);

                if (savedCopyMode)
                {
                    g.setXORMode();
                }

            }
        }
    }

    /**
     * Rubber-band outline drawn with a stroke of width 1.0 and type 1 while the box is created.
     */
    protected void drawOutline(CGraphics2D g, PAN_Rectangle drect)
    {
        g.setStroke(
                MarkupStrokes.createStrokeOfType(1.0, 1));
        g.draw(drect);
    }

    /**
     * On an untransformed page a dashed line type is forced to 0, and creation starts with no
     * corners.
     */
    public void initEntity()
    {
        // force the dash style to zero.
        if (!getMarkupBean().getPageTransform().isTransformed() && isDashed())
        {
            spec.setLineType(0);
        }

        secondPoint = null;
        firstPoint = null;
    }

    /**
     * Forgets the creation corners, so the next point starts a new box.
     */
    private void resetIndices()
    {
        secondPoint = null;
        firstPoint = null;
    }

    public void addPoint(PAN_CtlPoint pnt)
    {
        addPoint(pnt, 0, 0);
    }

    /**
     * The first call stores the first corner, a zero-size rectangle and the insertion point; the
     * second stores the second corner and draws the outline; a third clears both corners so the
     * next call starts over.
     */
    public void addPoint(PAN_CtlPoint pnt, int modifiers, int clicks)
    {
        if (firstPoint == null)
        {
            firstPoint = new PAN_CtlPoint(pnt);
            setRectangle(new PAN_Rectangle(firstPoint.getX(), firstPoint.getY(), 0, 0));
            setInsertionPoint(pnt);
        }
        else if (secondPoint == null)
        {
            secondPoint = new PAN_CtlPoint(pnt);
            updateSecondPoint(pnt, false);
        }
        else
        {
            resetIndices();
        }
    }

    /**
     * Creation is aborted while there is no second corner; otherwise the point is passed to
     * addPoint.
     */
    public void endPoint(PAN_CtlPoint pnt)
    {
        if (secondPoint == null)
        {
            notifyCreationAborted();
        }
        else
        {
            addPoint(pnt);
        }
    }

    /**
     * A press is treated as the next corner.
     */
    public void startMovePoint(final PAN_CtlPoint pnt, int modifiers)
    {
        addPoint(pnt);
    }

    /**
     * Returns false until both corners exist. Bit 1 of modifiers constrains the box to a square.
     */
    public boolean movePoint(PAN_CtlPoint pnt, int modifiers)
    {
        if (firstPoint == null || secondPoint == null)
        {
            return false;
        }

        boolean square = (modifiers & 1) != 0;
        updateSecondPoint(pnt, square);

        return true;
    }

    

    /**
     * Assumes rotated coordinate location pt
     * @param origin assumes world coordinate system for point.
     * @param move assumes world coordinate system for point.
     * @return true if changes performed
     */
    private boolean normalizeRotated(PAN_CtlPoint origin, PAN_CtlPoint move, boolean flipY)
    {
        boolean result = false;
        double rot = getMarkupBean().getRotationAngle();
        if (rot == 0.0d)
        {
            result = normalizeOrder(origin, move, flipY);
        }
        else
        {
            double rotRadians = getMarkupBean().getRotationInRadians();
            if (rot == 270d)
            {
                orientPoints(origin, move, flipY, true, false, -rotRadians);
            }
            else if (rot == 90d)
            {
                orientPoints(origin, move, flipY, false, true, -rotRadians);
            }
            else if (rot == 180d)
            {
                orientPoints(origin, move, flipY, false, false, -rotRadians);
            }
            result = true;
            setRotationAngle(rotRadians);
        }
        return result;
    }

    /*
     * Interchanges x-coordinates of the given points.
     */
    private void swapX(PAN_CtlPoint origin, PAN_CtlPoint move)
    {
        double tmp = origin.getX();
        origin.setPoint(move.getX(), origin.getY());
        move.setPoint(tmp, move.getY());
    }

    /*
     * Interchanges y-coordinates of the given points.
     */
    private void swapY(PAN_CtlPoint origin, PAN_CtlPoint move)
    {
        double tmp = origin.getY();
        origin.setPoint(origin.getX(), move.getY());
        move.setPoint(move.getX(), tmp);
    }

    /*
     * Normalizes the points of a bounding box or rectangle generated on creation.
     * This method is only valid if the points are unrotated.
     * @param topltpt assumes page coordinate system for point.
     * @param botrtpt assumes page coordinate system for point.
     * @return true if changes performed
     */
    private boolean normalizeOrder(PAN_CtlPoint topltpt, PAN_CtlPoint botrtpt, boolean flipY)
    {
        // Makes the first point the low-x corner and, on an unflipped page, the low-y corner; a
        // flipped page wants high y first. E.g. (10,50) and (4,20) on an unflipped page become
        // (4,20) and (10,50).
        boolean changed = false;

        if (botrtpt.getX() < topltpt.getX())
        {
            swapX(topltpt, botrtpt);
            changed = true;
        }

        boolean swapY = botrtpt.getY() < topltpt.getY();
        if (flipY) swapY = !swapY;
        if (swapY)
        {
            swapY(topltpt, botrtpt);
            changed = true;
        }
        return changed;
    }

    /**
     * Orients points. Normalization and rotation.
     *
     * @param origin assumes rotated coordinate system (ie what the user sees) for point.
     * @param move assumes rotated coordinate system for point
     * @param flipY is y-axis inverted
     */
    private void orientPoints(PAN_CtlPoint origin, PAN_CtlPoint move, boolean flipY, boolean flipx, boolean flipy, double rotation)
    {
        // Swaps x so origin lies left of move, or right of it when flipx is set; y is handled the
        // same way with flipy, with the y test inverted when flipY is set.
        boolean curok = origin.getX() < move.getX();

        if (flipx && !curok || !flipx && curok)
        {
            swapX(origin, move);
        }

        curok = move.getY() > origin.getY();
        if (flipY) curok = !curok;

        if (flipy && !curok || !flipy && curok)
        {
            swapY(origin, move);
        }
        // Translating to origin, rotating and translating back rotates move about origin, with the
        // angle negated on an inverted y axis.
        Transform2D trans = new Transform2D();
        trans.translate(- origin.getX(), - origin.getY());
        trans.rotate(flipY ? -rotation : rotation);
        trans.translate(origin.getX(), origin.getY());
        trans.transform(move, move);
    }

    /**
     * A negative page height marks an inverted y axis.
     */
    private boolean isPageFlipped()
    {
        return getMarkupBean().getPageSize().height() < 0.0;
    }

    /**
     * Completes creation of the text box from the two defining points
     * and creates its text pane.
     */
    public boolean endMovePoint(PAN_CtlPoint pnt, int modifiers)
    {
        boolean isValid = (firstPoint != null && secondPoint != null);

        if (isValid)
        {
            boolean flippedPage = isPageFlipped();
            if (normalizeRotated(firstPoint, secondPoint, flippedPage))
            {
                setInsertionPoint(firstPoint);
                setRectangle(new PAN_Rectangle(new PAN_CtlRange(firstPoint, secondPoint)));
            }
    
            PAN_Rectangle textRectPage = computeTextBounds();

            if (textRectPage != null)
            {
                PAN_Rectangle textRectDevice = toDeviceRectangle(textRectPage);
                double scale = getMarkupBean().getScale();
                // Same scale rule as initFromText: bean scale times device width over page width.
                scale = scale * textRectDevice.getWidth() / textRectPage.getWidth();
                textPane = createPane(spec, scale,
                                      (int) Math.round(textRectDevice.getWidth()),
                                      (int) Math.round(textRectDevice.getX()),
                                      (int) Math.round(textRectDevice.getY())); 
            }

            setTextFlip(getMarkupBean().getFlip());

	    	resetIndices();
            getMarkupBean().setCursorPoint((Point)null);
        }

        return true;
    } 

    /**
     * Aborts creation and returns false.
     */
    public boolean cancelPoint(PAN_CtlPoint pnt, int modifiers)
    {
        notifyCreationAborted();
        return false;
    }

    /**
     * Does nothing.
     */
    public void setDisplayType(int displayType)
    {
        //deliberately empty.
    }

    /**
     * Updates second point, the subsequent defining-point.
     * Accepts a flag to indicate that the point needs constraining
     */
    private final void updateSecondPoint(PAN_CtlPoint pnt, boolean constrain)
    {
        CGraphics2D g = getCreationGraphics();
        try
        {
        	drawOutline(g, rectangle.getRectangle());

            if (pnt != null)
            {
                secondPoint.setPoint(pnt);
                if (constrain)
                {
                    double dX = Math.abs(secondPoint.x - firstPoint.x);
                    double dY = Math.abs(secondPoint.y - firstPoint.y);
                    if (dX > dY) 
                    {
                        if (secondPoint.getY() > firstPoint.getY()) 
                        {
                            secondPoint.y = firstPoint.y + dX;
                        }
                        else 
                        {
                            secondPoint.y = firstPoint.y - dX;
                        }
                    } 
                    else 
                    {
                        if (secondPoint.getX() > firstPoint.getX()) 
                        {
                            secondPoint.x = firstPoint.x + dY;
                        }
                        else 
                        {
                            secondPoint.x = firstPoint.x - dY;
                        }
                    }
                }
                setRectangle(new PAN_Rectangle(new PAN_CtlRange(firstPoint,
                                                               secondPoint)));
            	drawOutline(g, rectangle.getRectangle());
            }
        }
        finally
        {
        	g.dispose();
        }
    }

    /**
     * Shows the text pane for editing.
     */
    private void openEditor()
    {
        Component comp = getMarkupBean().getGraphicsSource();

        if (comp instanceof Canvas)
        {
            if (editorFrame == null)
            {
                editorFrame = createEditorFrame();
            }

            editorFrame.setVisible(true);
            ((Component)textPane).requestFocusInWindow();
        }
        else
        {
            Container parent = getMarkupBean().getContainer();

            // Removal runs from the last index down, so each removal leaves the indices still to
            // visit unchanged.
            for (int i = parent.getComponents().length - 1; i >= 0; i--)
            {
                parent.remove(i);
            }

            parent.add((Component) textPane, 0);
            parent.validate();
            parent.repaint();
            ((Component) textPane).requestFocus();
        }
        //pretend text is not rotated at start of editing
        textPane.setRotation(0d);
        previousPaneHeight = -1;
    }

    /**
     * Removes the text pane used for editing.
     */
    void closeEditor()
    {
        if (isRotationEnabled())
        {
            textPane.setRotation( getRotationAngle());
        }

        if (editorFrame != null)
        {
            editorFrame.remove((Component) textPane);
            // Clears every component listener on the pane, including the resize listener added by
            // createEditorFrame, before the frame is disposed.
            ComponentListener[] cls = ((Component) textPane).getComponentListeners();
            for(int i = 0; i < cls.length; i++)
            {
            	((Component) textPane).removeComponentListener(cls[i]);
            }
            editorFrame.setVisible(false);
            editorFrame.dispose();
            editorFrame = null;
        }
        else
        {
            Container parent = getMarkupBean().getContainer();
            parent.remove((Component) textPane);
            parent.validate();
            parent.repaint();
        }

        getMarkupBean().focusCanvas();
    }

    /**
     * Creates an undecorated frame holding the text pane.
     */
    private Frame createEditorFrame()
    {
        Component guiComp = getMarkupBean().getGraphicsSource();
        Frame parentFrame = new Frame();
        parentFrame.setUndecorated(true);

        // With a null layout, the pane keeps the bounds set on it just below.
        parentFrame.setLayout(null);
        Rectangle bounds = ((Component) textPane).getBounds();
        ((Component) textPane).setBounds(Math.min(bounds.x, 0), Math.min(bounds.y, 0), bounds.width, bounds.height);
        Point p = guiComp.getLocationOnScreen();
        bounds.translate(p.x, p.y);
        clipToComponent(bounds, guiComp);

        parentFrame.setBounds(bounds);

        parentFrame.add((Component) textPane, BorderLayout.CENTER);

        ((Component) textPane).addComponentListener(new FrameResizeAdapter(this, parentFrame, guiComp));
        return parentFrame;
    }

    /**
     * Trims screen bounds to a clip made of the component's bounds offset by its screen location.
     * A bottom or right overshoot shrinks the height or width, and a top or left overshoot moves
     * that edge in and shrinks by the same amount; e.g. y 90 and height 50 against a clip starting
     * at 100 become y 100 and height 40.
     */
    static void clipToComponent(Rectangle bounds, Component comp)
    {
        //TODO: Need to properly clip
        Rectangle clip = comp.getBounds();
        Point p = comp.getLocationOnScreen();
        clip.setLocation(clip.x + p.x, clip.y + p.y);
        double diff = bounds.getY() + bounds.getHeight() - (clip.getY() + clip.getHeight());

        if (diff > 0)
        {
        	bounds.height = (int)(bounds.height - diff);
        }

        diff = bounds.getX() + bounds.getWidth() - (clip.getX() + clip.getWidth());

        if (diff > 0)
        {
        	bounds.width = (int)(bounds.width - diff);
        }
        
        diff = clip.getY() - bounds.getY();
        if (diff > 0)
        {
        	bounds.y = (int) (bounds.y + diff);
        	bounds.height = (int)(bounds.height - diff);
        }
        
        diff = clip.getX() - bounds.getX();

        if (diff > 0)
        {
        	bounds.x = (int) (bounds.x + diff);
        	bounds.width = (int)(bounds.width - diff);
        }
    }

    /**
     * x and y are relative to the graphics source. With an editor frame, the frame is moved to
     * those screen coordinates and clipped, and the pane sits inside it at min(x,0), min(y,0);
     * otherwise the pane is placed directly.
     */
    private void setPaneBounds(int x, int y, int w, int h)
    {
        if (editorFrame != null)
        {
            Component delegate = getMarkupBean().getGraphicsSource();
            Point p = delegate.getLocationOnScreen();
            Rectangle bounds = new Rectangle(p.x + x, p.y + y, w, h);
            clipToComponent(bounds, getMarkupBean().getGraphicsSource());
            editorFrame.setBounds(bounds);
            ((Component) textPane).setBounds(Math.min(x, 0), Math.min(y, 0), w, h);
        }
        else
        {
            ((Component) textPane).setBounds(x, y, w, h);
        }
    }

    /**
     * Flip codes are 0 for none, 1 for x, 2 for y and 3 for both, as isTextXFlipped and
     * isTextYFlipped read them.
     */
    public void setTextFlip(int i)
    {
        spec.setFlip(i);
    }

    public int getTextFlip()
    {
        return spec.getFlip();
    }

    public boolean isTextXFlipped()
    {
        int flip = getTextFlip();
        return (flip == 1 || flip == 3);
    }

    public boolean isTextYFlipped()
    {
        int flip = getTextFlip();
        return (flip == 2 || flip == 3);
    }

    /**
     * Draws the underlying text pane on the graphics owner. If the text pane has a different
     * size than previously initialized, it modifies the boundaries of the entity. Takes into account
     * rotation and flip
     */
	private void drawPane(CGraphics2D g)
    {
        try
        {
            // Device text bounds get the page rotation applied, and the scale is the bean scale
            // times device width over page width; the path then depends on whether the pane is on
            // screen.
            PAN_Rectangle textboundpage = computeTextBounds();
            PAN_Rectangle textboundsdevice = toDeviceRectangle(textboundpage);
            adjustForRotation(textboundsdevice);
            
            double scale = getMarkupBean().getScale();
            scale = scale * textboundsdevice.getWidth() / textboundpage.getWidth();

            // Editing path: the live pane is placed over the text bounds and padded by the border
            // on every side, and its height decides the box height.
            if (isPaneDisplayed())
            {
                textPane.setScale(scale);

                double h = textPane.getSize().getHeight();
                setPaneBounds((int) Math.round(textboundsdevice.getX() - borderWidth),
                                     (int) Math.round(textboundsdevice.getY() - borderWidth),
                                      (int) Math.round(textboundsdevice.getWidth() + 2 * borderWidth),
                                      (int) Math.round(h));

                // Only a change in pane height refits the rectangle, to the height less both
                // borders, and notifies selection and markup listeners; e.g. a 64-unit pane with
                // border 2 gives 60.
                if (h != previousPaneHeight)
                {
                    previousPaneHeight = h;
                    getMarkupBean().selectionSetEntity(this);
                    adjustHeight(h - 2 * borderWidth);
                    getMarkupBean().selectionNotify();
                    getMarkupBean().notifyMarkupChanged();
                }

                if (spec.isBoundingBoxVisible())
                {
                    rectangle.drawShape(g);
                }
            }
            else
            {
                // Painting path: page flip and text flip combine per axis like exclusive-or, e.g.
                // page flip 1 with text flip 1 gives no x flip, and each flipped axis gets a
                // negative scale.
                int flip = getMarkupBean().getFlip();
                boolean flipX = (flip == 1 || flip == 3);
                if (isTextXFlipped())
                {
                    flipX = !flipX;
                }
                
                boolean flipY = (flip == 2 || flip == 3);
                if (isTextYFlipped())
                {
                    flipY = !flipY;
                }
                textPane.setScale(flipX ? - scale : scale, flipY ? -scale : scale);
                textPane.setFlip(flip);
                
                // the pane's rotation is relative to the page rotation.
                textPane.setRotation(getRotationAngle() -  getMarkupBean().getRotationInRadians());
                
                double h = textPane.getSize().getHeight();
                setPaneBounds((int) Math.round(textboundsdevice.getX() - borderWidth),
                                     (int) Math.round(textboundsdevice.getY() - borderWidth),
                                     (int) Math.round(textboundsdevice.getWidth() + 2 * borderWidth),
                                     (int) Math.round(h));
                // Refits the height on every paint, unlike the editing path, which refits only on
                // change.
                adjustHeight(textPane.getSize().getHeight() - 2 * borderWidth);

                if (spec.isBoundingBoxVisible())
                {
                    rectangle.drawShape(g);
                }
                Rectangle bounds = new Rectangle((int) Math.round(textboundsdevice.getX()),
                        (int) Math.round(textboundsdevice.getY()),
                        (int) Math.round(textboundsdevice.getWidth()), (int) Math.round(h));
                // Paints the pane into the unpadded text bounds, using the height measured above.
                textPane.paintScaledView(g, bounds);
            }

        }
        catch (Exception e)
        {
            Messages.error("Unable to access transform");
        }
    }

    /**
     * Adjusts the given device rectangle for the rotation and flip of the page.
     */
    private void adjustForRotation(PAN_Rectangle rect)
    {
        // Leaves the rectangle unchanged at rotation 0. At 90, 180 or 270 degrees, the tables
        // below pick for each page flip the x and y order orientPoints should enforce and whether
        // the rotation is reversed, and the rectangle is then rebuilt from its two corners.
        double rot = getMarkupBean().getRotationAngle();

        if (rot == 0)
        {
            return;
        }

        int flip = getMarkupBean().getFlip();

        double rotRadians = getMarkupBean().getRotationInRadians();

        PAN_CtlPoint c1 = rect.getMin();
        PAN_CtlPoint c2 = rect.getMax();
        //carefully choose flips to maintain correct rotations.
        boolean flipx = true;
        boolean flipy = true;

        // flip: 0 none, 1 x, 2 y, 3 both
        if (rot == 270)
        {
            switch(flip)
            {
            case 1 :
                flipy = true;
                flipx = true;
                rotRadians = -rotRadians;
                break;
            case 2 :
                flipy = false;
                flipx = false;
                rotRadians = -rotRadians;
                break;
            case 3 :
                flipx = true;
                flipy = false;
                break;
            case 0 :
                flipx = false;
                flipy = true;
                break;
            }
        }
        else if (rot == 90)
        {
            switch(flip)
            {
            case 1 :
                flipy = false;
                flipx = false;
                rotRadians = -rotRadians;
                break;
            case 2 :
                flipy = true;
                flipx = true;
                rotRadians = -rotRadians;
                break;
            case 3 :
                flipx = false;
                flipy = true;
                break;
            case 0 :
                flipx = true;
                flipy = false;
                break;
            }
        }
        else if (rot == 180)
        {
            switch(flip)
            {
            case 1 :
                flipx = true;
                flipy = false;
                rotRadians = -rotRadians;
                break;
            case 2 :
                flipx = false;
                flipy = true;
                rotRadians = -rotRadians;
                break;
            case 3 :
                flipx = true;
                flipy = true;
                break;
            case 0 :
                flipx = false;
                flipy = false;
                break;
            }
        }
        
        orientPoints(c1, c2, false, flipx, flipy, rotRadians);
        rect.setFrameFromDiagonal(c1, c2);
    }

    /**
     * Translates the specified device height into user (world) coordinates
     * and sets it as the height of the rectangle.
     */
    private void adjustHeight(double height)
    {
        // Converts a device height to world units, taking the converted width at 90 or 270 degrees
        // because the axes swap. On a flipped page the top edge, y plus height, stays fixed: y 10,
        // height 40 and new height 60 give y -10; otherwise only the height changes.
        PAN_Rectangle drect = new PAN_Rectangle(0, 0, 0, height);
        getMarkupBean().deviceToWorld(drect);

        double newHeight = drect.getHeight();
        double rot = getMarkupBean().getRotationAngle();
        if (rot == 90 || rot == 270)
        {
            newHeight = drect.getWidth();
        }


        if (isPageFlipped())
        {
            double newY = rectangle.getRectangle().getY() + rectangle.getRectangle().getHeight() - newHeight;
            setRectangle(new PAN_Rectangle(rectangle.getRectangle().getX(),
                                                  newY,
                                                  rectangle.getRectangle().getWidth(),
                                                  newHeight));
            
        }
        else
        {
			setRectangle(new PAN_Rectangle(rectangle.getRectangle().getX(),
											rectangle.getRectangle().getY(),
											rectangle.getRectangle().getWidth(),
											newHeight));
	    }
    }

    private Frame findFrame(Component c)
    {
        Class parentWindow = null;

        try
        {
            parentWindow = Class.forName("java.awt.Frame");
        }
        catch (ClassNotFoundException cnfe)
        {
            Messages.debugMsg("MarkupTextBox.getFrame FAILED.", cnfe);
            c = null;
        }

        Frame frame = null;
        int level = 0;

        while (c != null && !parentWindow.isInstance(c))
        {
            c = c.getParent();
            level++;
        }

        frame = (Frame) c;

        return frame;
    }

    /**
     * Look how many levels it takes to find frame
     */
    private void printParentContainers(Component c)
    {
        int level = 0;

        while (c != null)
        {
            System.out.println("MarkupTextBox.print_parentContainers: level " +
                               level + ", class is " + c.getClass().getName());
            c = c.getParent();
            level++;
        }
    }

    /**
     * Opens the text editor.
     */
    public boolean defaultFire()
    {
        openEditor();

        return false;
    }

    public int getId()
    {
        // -1 stands for no pane.
        int id = -1;

        if (textPane != null)
        {
        	//TODO: remove cast.
            id = textPane.getId();
        }
        
        return id;
    }

    /***************************************************************************
    * @return true if old format
    */
    public boolean isOldFormat()
    {
        return oldFormat;
    }
    
	boolean hasPane()
	{
	    return (this.textPane != null);
	}

	/**
	 * Appends this class's fields, one per line, to the inherited description.
	 */
	public String toString()
	{
	    StringBuffer sb = new StringBuffer(super.toString());
	    sb.append("\nm_oldFormat=" + oldFormat);
	    sb.append("\nm_rect.rect=" + (rectangle == null ? "null" : 
	            rectangle.getRectangle() + ""));
	    sb.append("\nm_textPane=" + textPane);
	    sb.append("\nm_originalText=" + originalText);
	    sb.append("\nm_previousPaneHeight=" + previousPaneHeight);
	    sb.append("\nm_borderWidth=" + borderWidth);
	    sb.append("\nm_markupFileFormat=" + markupFileFormat);
	    
	    return sb.toString();
	}

	boolean isCutAllowed()
	{
	    return false;
	}

    /**
     * True only while the pane has a parent, which openEditor gives it and closeEditor removes.
     */
    public boolean isPaneDisplayed()
    {
        return (textPane != null && textPane.getParent() != null);
    }

    /**
     * The old format defers to the superclass. Otherwise the box's angle is used, or the page
     * rotation while the pane is shown, and a rotation about the rotation point is returned only
     * when free rotation is enabled and the angle is not 0, negated when rotation is reversed;
     * every other case returns null.
     */
    public Transform2D getEntityTransform()
    {
        if (oldFormat)
        {
            return super.getEntityTransform();
        }

        double angle = getRotationAngle();
        if (isPaneDisplayed())
        {
            angle = getMarkupBean().getRotationInRadians();
        }

        if (angle == 0.0d)
        {
            return null;
        }

        PAN_CtlPoint rotationPoint = getRotationPoint();
        if (rotationPoint != null && isFreeRotationEnabled())
        {
            Transform2D trans = new Transform2D();
            trans.translate(- rotationPoint.x, - rotationPoint.y);
            if (isRotationReversed())
            {
                angle = -angle;
            }
            trans.rotate(angle);
            trans.translate(rotationPoint.x, rotationPoint.y);
            return trans;
        }

        return null;
    }

    /**
     * Reads the flag from the spec passed in, not from this box's own spec.
     */
    public Boolean getBoundingBoxVisibility(MarkupGraphicSpec gspec)
    {
        return new Boolean(gspec.isBoundingBoxVisible());
    }

    public Integer getEntityFlip(MarkupGraphicSpec gspec)
    {
        return new Integer(gspec.getFlip());
    }

    /**
     * Deselecting a box whose pane is on screen closes the editor.
     */
    public void setSelected(boolean selected)
    {
        super.setSelected(selected);

        if (!selected && isPaneDisplayed())
        {
            closeEditor();
        }
    }

    boolean isShearAllowed()
    {
        return false;
    }

    /**
     * Goes through the same shared converter as fontFromRtf.
     */
    static CFont getFontFromRtf(byte[] rtfbytes)
    {
        rtfConverter.loadRtf(rtfbytes);
        return rtfConverter.getFont();
    }

    static String getTextFromRtf(byte[] rtfbytes)
    {
        rtfConverter.loadRtf(rtfbytes);
        return rtfConverter.getText();
    }
}
