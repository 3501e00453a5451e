/*
 * Holds the drawing attributes of a markup shape: stroke and fill colors, fill and line types,
 * line width and its zoom behavior, font, text alignment and size, arrow ends and flip. Each
 * instance starts from the same fixed defaults. A spec can be cloned whole through the copy
 * constructor or copyFrom, or in part through copyFields with a bit mask. diffFlags builds a mask
 * in that same bit layout by comparing two specs, so its bits name the compared fields that
 * differ. The font is transient, so Java serialization skips it and a deserialized spec has a null
 * font; all other fields are serialized.
 */
package com.melsanor.markupbean;

import com.melsanor.graphics2d.CFont;

import java.awt.Color;
import java.io.Serializable;

public class MarkupGraphicSpec
    implements ShapeModes, Serializable
{
	
	
    /**
     * Defaults: both colors are SpecialColor.BYLAYER, fill type 0 (not filled) and line type 0.
     * Line width is 2.0, absolute and not zoomable. There is no font, leader alignment is 7 and
     * the bounding box is visible. Arrow size is -7.2, scale and text size are zero, and both
     * arrow ends are -1.
     */
    public MarkupGraphicSpec()
    {
        m_color = SpecialColor.BYLAYER;
        m_fillingColor = SpecialColor.BYLAYER;
        m_fillType = 0;
        m_lineType = 0;
        m_lineWidth = 2D;
        m_lineWidthAbsolute = true;
        m_lineStyleZoomable = false;
        m_lineWidthZoomable = false;
        font = null;
        m_alignment = 0;
        m_leaderAlignment = 7;
        m_boundingBoxVisible = true;
        m_arrowSize = -7.2000000000000002D;
        m_worldClientScale = 0.0D;
        m_textWidth = 0.0D;
        m_textHeight = 0.0D;
        m_arrowStart = -1;
        m_arrowEnd = -1;
        m_flip = 0;
    }

    /**
     * Sets the same defaults as the no-argument constructor and then overwrites them from the
     * source. For a null source copyFrom changes nothing, so the result is a default spec.
     */
    public MarkupGraphicSpec(MarkupGraphicSpec markupgraphicspec)
    {
        m_color = SpecialColor.BYLAYER;
        m_fillingColor = SpecialColor.BYLAYER;
        m_fillType = 0;
        m_lineType = 0;
        m_lineWidth = 2D;
        m_lineWidthAbsolute = true;
        m_lineStyleZoomable = false;
        m_lineWidthZoomable = false;
        font = null;
        m_alignment = 0;
        m_leaderAlignment = 7;
        m_boundingBoxVisible = true;
        m_arrowSize = -7.2000000000000002D;
        m_worldClientScale = 0.0D;
        m_textWidth = 0.0D;
        m_textHeight = 0.0D;
        m_arrowStart = -1;
        m_arrowEnd = -1;
        m_flip = 0;
        copyFrom(markupgraphicspec);
    }

    /**
     * Copies all nineteen fields. It reads them through the source's getters, not its fields, so a
     * subclass that overrides a getter decides what is copied. Colors and font are assigned by
     * reference as the getters return them. Returns false and leaves this spec untouched for a
     * null source, true otherwise.
     */
    protected boolean copyFrom(MarkupGraphicSpec markupgraphicspec)
    {
        if(markupgraphicspec == null)
            return false;
        m_color = markupgraphicspec.getColor();
        m_fillingColor = markupgraphicspec.getFillColor();
        m_fillType = markupgraphicspec.getFillType();
        m_lineWidth = markupgraphicspec.getLineWidth();
        m_lineType = markupgraphicspec.getLineType();
        m_lineWidthAbsolute = markupgraphicspec.isLineWidthAbsolute();
        font = markupgraphicspec.getFont();
        m_alignment = markupgraphicspec.getAlignment();
        m_leaderAlignment = markupgraphicspec.getLeaderAlignment();
        m_boundingBoxVisible = markupgraphicspec.isBoundingBoxVisible();
        m_arrowSize = markupgraphicspec.getArrowSize();
        m_worldClientScale = markupgraphicspec.getWorldToClientScale();
        m_lineWidthZoomable = markupgraphicspec.isLineWidthZoomable();
        m_lineStyleZoomable = markupgraphicspec.isLineStyleZoomable();
        m_textWidth = markupgraphicspec.getTextWidth();
        m_textHeight = markupgraphicspec.getTextHeight();
        m_arrowStart = markupgraphicspec.getArrowStart();
        m_arrowEnd = markupgraphicspec.getArrowEnd();
        m_flip = markupgraphicspec.getFlip();
        return true;
    }

    /**
     * Copies only the fields whose bit is set in i, using the values of the FLAG_ constants below;
     * for example, i = 0x41 (1 | 0x40) copies the stroke color and the font and nothing else.
     * Arrow size, scale, zoom flags and text size have no bit and are never copied here. A null
     * source returns false; a zero mask returns true with nothing changed.
     */
    protected final boolean copyFields(MarkupGraphicSpec markupgraphicspec, int i)
    {
        if(markupgraphicspec == null)
            return false;
        if(i == 0)
            return true;
        if((i & 1) != 0)
            m_color = markupgraphicspec.getColor();
        if((i & 2) != 0)
            m_fillingColor = markupgraphicspec.getFillColor();
        if((i & 4) != 0)
            m_fillType = markupgraphicspec.getFillType();
        if((i & 8) != 0)
            m_lineWidth = markupgraphicspec.getLineWidth();
        if((i & 0x10) != 0)
            m_lineType = markupgraphicspec.getLineType();
        if((i & 0x20) != 0)
            m_lineWidthAbsolute = markupgraphicspec.isLineWidthAbsolute();
        if((i & 0x40) != 0)
            font = markupgraphicspec.getFont();
        if((i & 0x200) != 0)
            m_alignment = markupgraphicspec.getAlignment();
        if((i & 0x1000) != 0)
            m_leaderAlignment = markupgraphicspec.getLeaderAlignment();
        if((i & 0x400) != 0)
            m_boundingBoxVisible = markupgraphicspec.isBoundingBoxVisible();
        if((i & 0x80) != 0)
            m_arrowStart = markupgraphicspec.getArrowStart();
        if((i & 0x100) != 0)
            m_arrowEnd = markupgraphicspec.getArrowEnd();
        if((i & 0x800) != 0)
            m_flip = markupgraphicspec.getFlip();
        return true;
    }

    /**
     * Sets one bit for each compared field that differs and returns 0 if either spec is null;
     * specs that differ only in flip yield 0x800. Colors and fonts are compared with !=, so two
     * distinct but equal objects still set their bit. Line width uses double !=, so a NaN width
     * always counts as different.
     */
    static int diffFlags(MarkupGraphicSpec markupgraphicspec, MarkupGraphicSpec markupgraphicspec1)
    {
        if(markupgraphicspec == null || markupgraphicspec1 == null)
            return 0;
        int i = 0;
        if(markupgraphicspec.getColor() != markupgraphicspec1.getColor())
            i |= 1;
        if(markupgraphicspec.getFillColor() != markupgraphicspec1.getFillColor())
            i |= 2;
        if(markupgraphicspec.getFillType() != markupgraphicspec1.getFillType())
            i |= 4;
        if(markupgraphicspec.getLineWidth() != markupgraphicspec1.getLineWidth())
            i |= 8;
        if(markupgraphicspec.getLineType() != markupgraphicspec1.getLineType())
            i |= 0x10;
        if(markupgraphicspec.getLineType() != markupgraphicspec1.getLineType())
            i |= 0x10;
        if(markupgraphicspec.isLineWidthAbsolute() != markupgraphicspec1.isLineWidthAbsolute())
            i |= 0x20;
        if(markupgraphicspec.getFont() != markupgraphicspec1.getFont())
            i |= 0x40;
        if(markupgraphicspec.getAlignment() != markupgraphicspec1.getAlignment())
            i |= 0x200;
        if(markupgraphicspec.isBoundingBoxVisible() != markupgraphicspec1.isBoundingBoxVisible())
            i |= 0x400;
        if(markupgraphicspec.getArrowStart() != markupgraphicspec1.getArrowStart())
            i |= 0x80;
        if(markupgraphicspec.getArrowEnd() != markupgraphicspec1.getArrowEnd())
            i |= 0x100;
        if(markupgraphicspec.getFlip() != markupgraphicspec1.getFlip())
            i |= 0x800;
        return i;
    }

    public void setColor(Color color1)
    {
        m_color = color1;
    }

    public Color getColor()
    {
        return m_color;
    }

    public void setFillColor(Color color1)
    {
        m_fillingColor = color1;
    }

    public Color getFillColor()
    {
        return m_fillingColor;
    }

    public void setFillType(int i)
    {
        m_fillType = i;
    }

    public int getFillType()
    {
        return m_fillType;
    }

    /**
     * Turning fill on keeps any nonzero fill type already chosen and changes only type 0 to 1.
     * Turning it off resets the type to 0, so the earlier nonzero type is lost.
     */
    public void setFilled(boolean flag)
    {
        if(flag)
        {
            if(m_fillType == 0)
                m_fillType = 1;
        } else
        {
            m_fillType = 0;
        }
    }

    /**
     * Filled means any nonzero fill type, so setFillType with a nonzero value also makes this
     * true.
     */
    public boolean isFilled()
    {
        return m_fillType != 0;
    }

    public void setLineType(int i)
    {
        m_lineType = i;
    }

    public int getLineType()
    {
        return m_lineType;
    }

    public void setLineWidth(double d)
    {
        m_lineWidth = d;
    }

    public double getLineWidth()
    {
        return m_lineWidth;
    }

    public double getArrowSize()
    {
        return m_arrowSize;
    }

    public void setArrowSize(double d)
    {
        m_arrowSize = d;
    }

    public double getWorldToClientScale()
    {
        return m_worldClientScale;
    }

    public void setWorldToClientScale(double d)
    {
        m_worldClientScale = d;
    }

    public void setLineWidthAbsolute(boolean flag)
    {
        m_lineWidthAbsolute = flag;
    }

    public boolean isLineWidthAbsolute()
    {
        return m_lineWidthAbsolute;
    }

    public void setLineWidthZoomable(boolean flag)
    {
        m_lineWidthZoomable = flag;
    }

    public boolean isLineWidthZoomable()
    {
        return m_lineWidthZoomable;
    }

    public void setLineStyleZoomable(boolean flag)
    {
        m_lineStyleZoomable = flag;
    }

    public boolean isLineStyleZoomable()
    {
        return m_lineStyleZoomable;
    }

    public void setFont(CFont cfont)
    {
        font = cfont;
    }

    public CFont getFont()
    {
        return font;
    }

    public void setAlignment(int i)
    {
        m_alignment = i;
    }

    public int getAlignment()
    {
        return m_alignment;
    }

    public void setLeaderAlignment(int i)
    {
        m_leaderAlignment = i;
    }

    public int getLeaderAlignment()
    {
        return m_leaderAlignment;
    }

    public void setBoundingBoxVisible(boolean flag)
    {
        m_boundingBoxVisible = flag;
    }

    public boolean isBoundingBoxVisible()
    {
        return m_boundingBoxVisible;
    }

    public void setTextWidth(double d)
    {
        m_textWidth = d;
    }

    public double getTextWidth()
    {
        return m_textWidth;
    }

    public void setTextHeight(double d)
    {
        m_textHeight = d;
    }

    public double getTextHeight()
    {
        return m_textHeight;
    }

    public void setArrowStart(int i)
    {
        m_arrowStart = i;
    }

    public int getArrowStart()
    {
        return m_arrowStart;
    }

    public int getArrowEnd()
    {
        return m_arrowEnd;
    }

    public void setArrowEnd(int i)
    {
        m_arrowEnd = i;
    }

    public int getFlip()
    {
        return m_flip;
    }

    public void setFlip(int i)
    {
        m_flip = i;
    }

    /**
     * Builds a comma-separated "label: value" list of the main attributes for diagnostic text.
     */
    public String paramString()
    {
        return (new StringBuffer()).append("color     : ").append(m_color).append(", ").append("font      : ").append(font).append(", ").append("fill Color: ").append(m_fillingColor).append(", ").append("fill Type : ").append(m_fillType).append(", ").append("line Type : ").append(m_lineType).append(", ").append("line Width: ").append(m_lineWidth).append(", ").append("arrow Start:").append(m_arrowStart).append(", ").append("arrow End:  ").append(m_arrowEnd).append(", ").append("line Absol: ").append(m_lineWidthAbsolute).append(", ").append("flip:       ").append(m_flip).toString();
    }

    public String toString()
    {
        // Output has the form "[fully.qualified.ClassName :…]", so a subclass shows its own class
        // name.
        return (new StringBuffer()).append("[").append(getClass().getName()).append(" :").append(paramString()).append("]").toString();
    }

    private Color m_color;
    private Color m_fillingColor;
    private int m_fillType;
    private int m_lineType;
    private double m_lineWidth;
    private boolean m_lineWidthAbsolute;
    private boolean m_lineStyleZoomable;
    private boolean m_lineWidthZoomable;
    /**
     * Transient: serialization does not write it, so a deserialized spec has no font until setFont
     * is called.
     */
    private transient CFont font;
    private int m_alignment;
    private int m_leaderAlignment;
    private boolean m_boundingBoxVisible;
    private double m_arrowSize;
    private double m_worldClientScale;
    private double m_textWidth;
    private double m_textHeight;
    /**
     * Public as well as reachable through getters and setters, so code can change the arrow ends
     * directly.
     */
    public int m_arrowStart;
    public int m_arrowEnd;
    private int m_flip;
    /**
     * Bit values for the masks of copyFields and diffFlags. Those methods write the same numbers
     * as literals, so a change here must be made there too.
     */
    private static final int FLAG_COLOR = 1;
    private static final int FLAG_FILLING_COLOR = 2;
    private static final int FLAG_FILL_TYPE = 4;
    private static final int FLAG_LINE_WIDTH = 8;
    private static final int FLAG_LINE_TYPE = 16;
    private static final int FLAG_LINE_WIDTH_ABSOLUTE = 32;
    private static final int FLAG_FONT = 64;
    private static final int FLAG_ARROW_START = 128;
    private static final int FLAG_ARROW_END = 256;
    private static final int FLAG_ALIGNMENT = 512;
    private static final int FLAG_BOUNDING_BOX_VISIBLE = 1024;
    private static final int FLAG_FLIP = 2048;
    private static final int FLAG_LEADER_ALIGNMENT = 4096;
    /**
     * Fixed serial version, so streams written earlier still match while the class's fields stay
     * compatible.
     */
    static final long serialVersionUID = 2565503382751187478L;
}
