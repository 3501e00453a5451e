package com.melsanor.cmf.render;

import com.melsanor.cmf.model.FillSetting;
import com.melsanor.cmf.model.PatternFill;
import com.melsanor.cmf.model.SolidFill;
import com.melsanor.cmf.model.StyleRecord;
import com.melsanor.graphics2d.CGraphics2D;
import com.melsanor.util.Messages;

import java.awt.Color;

/**
 * A single object which manages all fill rendering functions.
 * 
 * A manager is created prior to any render call, which holds internal,
 * m_currentFillRenderer objects that are used for filling, which are created
 * based on current, fill settings. That is, each time the fill settings change,
 * the fill managers internal state is updated accordingly. Any rendering
 * elements that require FillRenderer objects call update on the manager prior
 * to any render calls. A RecordPainter object must be associated with manager.
 */
public class FillRenderManager {
    /** a transparent color. */
    public static final Color TRANSPARENT = new Color(0, 0, 0, 0);

    /** The factory used for creating colors. */
    private final RecordPainter colorFactory;

    // Each of the types of FillRenderers have a single instance memeber here
    // which are updated during update() method and then returned as the
    // m_currentFillRendeder.
    private SolidFillRenderer solidRenderer;

    private HatchFillRenderer hatchRenderer;

    private TextureFillRenderer textureRenderer;

    /** The internal current fill renderer. */
    private FillRenderer activeRenderer;

    /** The default fill. */
    FillSetting defaultFill;

    /** set to true to debug this class. */
    private static boolean debugEnabled = false;

    /****************************************************
     * Get the current fill renderer. It is created based on the fill settings
     * and current state when update() is called.
     * 
     * @return The current fill renderer.
     */
    public FillRenderer getActiveRenderer() {
        return activeRenderer;
    }

    /*******************************************************************
     * Called when a fill is required to be set. Sets the fill settings of the
     * current solid fill renderer. After setting the solid fill, it is set as
     * the current renderer.
     * 
     * @param fillSetting
     *            The fill setting.
     * @param color
     *            The color of the fill.
     */
    private void setSolidFill(FillSetting fillSetting, Color color) {
        // The solid renderer is a single shared instance, so setting it also changes any earlier
        // reference to it.
        solidRenderer.setSolidFill(fillSetting, color);
        activeRenderer = solidRenderer;
    }
    
    /**********************************************************************
     * Sets the fill settings of the current hatch fill renderer. After
     * setting the hatch fill, it is set as the current renderer.
     * @param fillSetting The fill setting.
     * @param foreColor The forecolor of the hatch fill.
     * @param backColor The backcolor of the hatch pattern.
     */
    private void setHatchFill(FillSetting fillSetting, Color foreColor, Color backColor) {
        hatchRenderer.setHatchFill(fillSetting, foreColor, backColor);
        activeRenderer = hatchRenderer;
    }
    
    /*******************************************************************
     * Called when a fill is required to be set. It is actually giving the
     * settings to the DIB fill renderer. After setting the DIB fill, it is set
     * as the current renderer.
     *
     * @param fillSetting
     *            The fill setting.
     * @param g2d
     *            The graphics whose transform places the texture.
     * @param alpha
     *            The alpha byte.
     */
    private void setTextureFill(FillSetting fillSetting, CGraphics2D g2d, byte alpha) {
        textureRenderer.setTextureFill(fillSetting, g2d, alpha);
        activeRenderer = textureRenderer;
    }

    /**************************************************************
     * Primarily Called before an element is rendered. It is a client
     * responsibility to ensure that this method is called prior to any render
     * call. Sets the fill renderer to the correct one and its settings to the
     * given values.
     * 
     * @param fillSetting
     *            The fill setting.
     * @param state
     *            The render state.
     * @param layerColor
     *            The layer colour.
     * @param visibilityOverride
     *            True if visibility should be overriden to full -- meaning a
     *            new, NON-transparent color needs to be created -- false if
     *            default visiblity should be used.
     * @param g2d The graphics2D object used for rendering.
     */
    public void updateFill(FillSetting fillSetting, StyleRecord state, int layerColor, boolean visibilityOverride,
            CGraphics2D g2d) {
        // The alpha byte comes from the state record and is passed along with the int
        // layerColor argument; the two are separate values.
        byte alpha = state.getAlpha();
        // if there is a fill set to work with, then go use it.
        if (fillSetting != null) {
            if (fillSetting.isSolid()) {
                SolidFill solidFill = fillSetting.getSolidFill();
                Color color = colorFactory.colorFor(solidFill.getColor(),
                        layerColor, alpha, visibilityOverride,
                        true);
                setSolidFill(fillSetting, color);
            } else if (fillSetting.isPattern()) {
                PatternFill pf = fillSetting.getPatternFill();
                Color fColor = colorFactory.colorFor(pf.getForegroundColor(),
                        layerColor, alpha, visibilityOverride,
                        true);
                // Background colors are requested with a final argument of false, while foreground
                // and solid colors pass true.
                Color bColor = colorFactory.colorFor(pf.getBackgroundColor(),
                        layerColor, alpha, visibilityOverride,
                        false);
                setHatchFill(fillSetting, fColor, bColor);
             } else if (fillSetting.isGradient()) {
                // A gradient fill is drawn through the texture renderer, which takes g2d so it can
                // place the image anchor under the current transform.
                setTextureFill(fillSetting, g2d, alpha);
            } else {
                // For an unrecognized fill type the active renderer is left as it was, still set
                // from the previous call.
                Messages
                        .debugMsg("RenderVisitor.updateColor: UNRECOGNIZED fill type!");
            }
        } else {
            // otherwise, use a transparent color.
            if (defaultFill == null) {
                defaultFill = FillSetting.createSolid();
            }
            setSolidFill(defaultFill, FillRenderManager.TRANSPARENT);
        }
    }

    /***************************************************
     * Creates a manager which accepts a RecordPainter object to allow colors
     * to be created appropriately based on style and override properties.
     * 
     * @param colorFactory
     *            The creator object used for creating colours.
     */
    public FillRenderManager(RecordPainter colorFactory) {
        super();
        // save the color factory
        this.colorFactory = colorFactory;
        // Creates each type of fill renderer, but primarily so that they are
        // ready to be set once updateFill is called during the rendering
        // process.
        solidRenderer = new SolidFillRenderer(this, null);
        // One instance of each renderer type is created up front; updateFill only reconfigures
        // these instances and switches which one is active.
        hatchRenderer = new HatchFillRenderer(this);
        textureRenderer = new TextureFillRenderer(this, null);
        // set the solid as the default mode of the paint
        activeRenderer = solidRenderer;
        defaultFill = null;
    }

    /**
     *@return true if debugging is turned on
     */
    static boolean isDebugEnabled() {
        return debugEnabled;
    }
}
