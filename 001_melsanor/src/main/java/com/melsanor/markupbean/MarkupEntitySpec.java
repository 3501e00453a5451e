/*
 * Holds drawing attributes that several markup entities can share, together with links to the
 * owning bean, markup, layer, parent entity and child entities, a page number (starting at 1) and
 * a fireable flag. Constructors either start from a bean, optionally with markup, layer and
 * graphic attributes, or copy another spec; the copying forms differ in which bean they keep and
 * whether the children array is kept. loadProfile fills the font, colour, fill, line and arrow
 * attributes from the "MrkFont" and "Markup Options" sections of a Profile, falling back to the
 * class defaults for missing keys. saveProfile writes the font, colours, line type, fill type,
 * line width and arrow ends back under the same keys.
 */
package com.melsanor.markupbean;

import com.melsanor.graphics2d.CFont;
import com.melsanor.graphics2d.Graphics2DFactory;
import com.melsanor.util.Profile;

import java.awt.Component;

/**
 * The MarkupEntitySpec class contains all the entity attribute settings that
 * can be shared by several entities.
 * Some attributes are inherited from MarkupGraphicSpec.
 *
 */

public class MarkupEntitySpec extends MarkupGraphicSpec {

        // Defaults

    private static final String defaultFontFace = "SansSerif";
    /**
     * Fallbacks passed to the Profile getters in loadProfile; each is used only when its key is
     * absent from the profile.
     */
    private static final int defaultFontSize = 10;
    private static final int defaultBold = 0;
    private static final int defaultUnderline = 0;
    private static final int defaultItalic = 0;
    private static final int defaultColor = -1;
    private static final int defaultFillColor = -1;
    private static final int defaultFillType = 0;
    private static final double defaultArrowSize = 0.0;
    private static final double defaultLineWidth = 1.0;
    private static final int defaultArrowStart = -1;
    private static final int defaultArrowEnd = -1;

        // Instance Variables
    private transient MarkupBean markupBean = null;

        // An MarkupEntitySpec instance points to the Markup, the layer, and
        // the parent entity it belongs to.
    private transient Markup markup = null;
    /**
     * The bean, markup, layer, parent and children links are transient, so default Java
     * serialization skips them and they must be set again after deserialization; m_page and
     * m_fireable are not transient.
     */
    private transient MarkupLayer markupLayer = null;
    private int m_page = 1;

    private transient MarkupEntity parent = null;

    private boolean m_fireable = false;

    private transient MarkupEntity []children = null;

    static final long serialVersionUID = 9082527562808933L;

    public MarkupEntitySpec(MarkupBean parentBean) {
        markupBean = parentBean;
    }

    public MarkupEntitySpec(MarkupBean parentBean,
                            Markup parentMarkup,
                            MarkupLayer parentMarkupLayer) {
        markupBean = parentBean;
        markup = parentMarkup;
        markupLayer = parentMarkupLayer;
    }

    public MarkupEntitySpec(MarkupBean parentBean,
                            Markup parentMarkup,
                            MarkupLayer parentMarkupLayer,
                            MarkupGraphicSpec graphicSpec) {
        super(graphicSpec);
        markupBean = parentBean;
        markup = parentMarkup;
        markupLayer = parentMarkupLayer;
        m_page = 1;
        parent = null;
        children = null;
        m_fireable = false;
    }

    /**
     * Copies every field of spec and shares its children array itself (the same array reference),
     * not a copy of it.
     */
    public MarkupEntitySpec(MarkupEntitySpec spec) {
        this(spec, spec.getChildren());
    }

    /**
     * Package-private form that lets a caller copy spec but supply its own children array, which
     * may be null.
     */
    MarkupEntitySpec(MarkupEntitySpec spec, MarkupEntity []c) {
        super(spec);
        markupBean = spec.markupBean;
        markup = spec.markup;
        markupLayer = spec.markupLayer;
        m_page = spec.m_page;
        parent = spec.parent;
        m_fireable = spec.m_fireable;
        children = c;
    }

    /**
     * Copies rhs but attaches it to a different bean and starts with no children, so the copy does
     * not share rhs's child entities.
     */
    public MarkupEntitySpec(MarkupBean markupBean,
                            MarkupEntitySpec rhs) {
        super(rhs);
        this.markupBean = markupBean;
        markup = rhs.markup;
        markupLayer = rhs.markupLayer;
        m_page = rhs.m_page;
        parent = rhs.parent;
        m_fireable = rhs.m_fireable;
        children = null;
    }

    public Object getExtendedData(String key) {
        // Returns null for every key.
        return null;
    }

    /**
     * Ignores both arguments.
     */
    public void setExtendedData(String key, Object object) {
    }

    public void setMarkupBean(MarkupBean markupBean) {
        this.markupBean = markupBean;
    }

    public MarkupBean getMarkupBean() {
        return markupBean;
    }

    public Component getCapturedMouseEventsSource() {
        // With no bean attached there is no source to ask, so the result is null.
        if (markupBean != null) {
            return markupBean.getCapturedMouseEventsSource();
        }
        return null;
    }

    /**
     * Sets the page number.
     *
     * @param page the page number.
     */
    public void setPage(int page) {
        m_page = page;
    }

    /**
     * Returns the page number.
     *
     * @return a page number.
     */
    public int getPage() {
        return m_page;
    }

    public void setParent(MarkupEntity parent) {
        this.parent = parent;
    }

    public MarkupEntity getParent() {
        return parent;
    }

    public MarkupEntity []getChildren() {
        return children;
    }

    public void setChildren(MarkupEntity []children) {
        this.children = children;
    }

    public void setFireable(boolean fireable) {
        this.m_fireable = fireable;
    }

    public boolean isFireable() {
        return m_fireable;
    }

    public void setMarkup(Markup markup) {
        this.markup = markup;
    }

    public Markup getMarkup() {
        return markup;
    }

    /**
     * Sets the MarkupLayer in which the MarkupEntity lies.  Unlike the
     * markup instance, the layer instance is
     * set for every graphical object, not just the top level one.
     *
     * @param layer a MarkupLayer.
     */
    public void setMarkupLayer(MarkupLayer layer) {
        // The layer is stored here first, then handed to each child through its own
        // setMarkupLayer, so a whole entity tree moves to the new layer in one call.
        markupLayer = layer;
        MarkupEntity []children = getChildren();
        if (children == null || children.length == 0) {
            return;
        }
        // Every child must be a MarkupEntityImpl; any other MarkupEntity type makes the cast throw
        // ClassCastException.
        for (int i = 0; i < children.length; i++) {
            ((MarkupEntityImpl) children[i]).setMarkupLayer(layer);
        }
    }

    /**
     * Returns the MarkupLayer in which the MarkupEntity lies.  The layer
     * instance is set for every graphical object, not just the top level one.
     *
     * @return a MarkupLayer.
     */
    public MarkupLayer getMarkupLayer() {
        return markupLayer;
    }

    /**
     * Returns the name of the class implementing the entity that uses
     * this MarkupEntitySpec.
     *
     * @return the name of the class.
     */
    public String getEntityClassName() {
        // Fixed name, returned whatever state this spec is in.
        return "com.melsanor.markupbean.MarkupEntityImpl";
    }

    /**
     * Loads properties from a Profile, like default color and font.
     */
    public void loadProfile(Profile mrk3pro) {
        // A missing face or size falls back to "SansSerif" and 10.
        String defFontFaceName = mrk3pro.getString(
            "MrkFont", "Face", defaultFontFace);
        int defFontSize = mrk3pro.getInteger(
            "MrkFont", "Size", defaultFontSize);
        int be = mrk3pro.getInteger("MrkFont", "IsBold", defaultBold);
        int ue = mrk3pro.getInteger(
            "MrkFont", "IsUnderLine", defaultUnderline);
        int ie = mrk3pro.getInteger("MrkFont", "IsItalic", defaultItalic);
        // Each style flag counts only when stored as exactly 1. For example, IsBold=1, IsItalic=1
        // and IsUnderLine=0 give 1 | 2 = 3, while IsBold=2 leaves the bold bit clear.
        int fontStyle = 0;
        if (be == 1) {
            fontStyle |= 1; // bold
        }
        if (ue == 1) {
            fontStyle |= 4; // underline
        }
        if (ie == 1) {
            fontStyle |= 2; // italic
        }
        CFont font = Graphics2DFactory.createFont(
            defFontFaceName, fontStyle, defFontSize);
        // If the factory returns no font, the spec keeps the font it already had.
        if (font != null) {
            setFont(font);
        }
        // Colours are kept in the profile in the form SpecialColor.fromWinColor reads, and
        // saveProfile writes them back with toWinColor, so a load after a save sees the same
        // value.
        setColor(SpecialColor.fromWinColor(mrk3pro.getInteger(
            "Markup Options", "DEF_COLOR", defaultColor)));
        setFillColor(SpecialColor.fromWinColor(mrk3pro.getInteger(
            "Markup Options", "DEF_FILLCOLOR", defaultFillColor)));
        setFillType(mrk3pro.getInteger(
            "Markup Options", "DEF_FILLTYPE", defaultFillType));
        setLineType(mrk3pro.getInteger(
            "Markup Options", "DEF_LSTYLE", 0));
        setLineWidth(mrk3pro.getDouble(
            "Markup Options", "DEF_LWIDTH", defaultLineWidth));
        // Arrow size and the two zoomable flags are read here but are not among the keys
        // saveProfile writes, so they keep whatever value the profile already holds. A zoomable
        // flag is true only when its stored integer is exactly 1.
        setArrowSize(mrk3pro.getDouble(
            "Markup Options", "ARROW_SIZE", -7.2));
        setLineWidthZoomable(mrk3pro.getInteger(
            "Markup Options", "LINETHICKNESS_ZOOMABLE", 0) == 1);
        setLineStyleZoomable(mrk3pro.getInteger(
            "Markup Options", "LINESTYLE_ZOOMABLE", 0) == 1);
        setArrowStart(mrk3pro.getInteger(
            "Markup Options", "DEF_ARROW_START", defaultArrowStart));
        setArrowEnd(mrk3pro.getInteger(
            "Markup Options", "DEF_ARROW_END", defaultArrowEnd));
    }

    /**
     * Saves properties to a Profile, like default color and font.
     */
    public void saveProfile(Profile mrk3pro) {
        // Writes to the same sections and keys that loadProfile reads, so the saved values are
        // used the next time a profile is loaded.
        saveFont(getFont(), mrk3pro);
        mrk3pro.addInteger("Markup Options", "DEF_COLOR",
            SpecialColor.toWinColor(getColor()));
        mrk3pro.addInteger("Markup Options", "DEF_FILLCOLOR",
            SpecialColor.toWinColor(getFillColor()));
        mrk3pro.addInteger("Markup Options", "DEF_LSTYLE", getLineType());
        mrk3pro.addInteger("Markup Options", "DEF_FILLTYPE", getFillType());
        mrk3pro.addDouble("Markup Options", "DEF_LWIDTH", getLineWidth());
        mrk3pro.addInteger("Markup Options", "DEF_ARROW_START", getArrowStart());
        mrk3pro.addInteger("Markup Options", "DEF_ARROW_END", getArrowEnd());
    }

    /**
     * Saves the font to a profile
     */
    private void saveFont(CFont font, Profile mrk3pro) {
        // With no font set, no "MrkFont" entries are written, and any already in the profile stay
        // as they were.
        if (font == null) {
            return;
        }
        mrk3pro.addString("MrkFont", "Face", font.getName());
        mrk3pro.addInteger("MrkFont", "Size", font.getSize());
        // Booleans are stored as 1 or 0, the only values loadProfile treats as on and off.
        mrk3pro.addInteger("MrkFont", "IsBold", font.isBold() ? 1 : 0);
        mrk3pro.addInteger("MrkFont", "IsItalic", font.isItalic() ? 1 : 0);
        mrk3pro.addInteger("MrkFont", "IsUnderLine", font.isUnderline() ? 1 : 0);
    }

    public String toString() {
        // Lists the layer, markup and parent after the inherited text; the page, fireable flag and
        // children are not shown.
        return super.toString()+" [ layer:"+markupLayer
                +" markup:"+markup
                +" parent:"+parent
                +" ]";
    }

}
