/*
 * Places an overlay document over the base document of a VueBean and converts points between the
 * two coordinate spaces. A ViewState holds the overlay's page bounds and device bounds, and its
 * transform supplies the offsets (getOffset) and scales (M11, M22). Offset and scale setters
 * change the device bounds instead of the transform. When no state is given, the constructor
 * builds the initial placement from the documents' insertion info or from the bean's profile
 * options. overlayToBase and baseToOverlay apply the view transform together with an optional
 * insertion transform, and changes that move the overlay are reported through overlayChanged.
 */
package com.melsanor.vuebean;

import com.melsanor.core.DocumentInsertionInfo;
import com.melsanor.core.OverlayInfo;
import com.melsanor.core.PAN_CtlPoint;
import com.melsanor.core.PAN_CtlRange;
import com.melsanor.graphics.ViewState;
import com.melsanor.graphics2d.Transform2D;
import com.melsanor.model.FileModel;
import com.melsanor.util.Messages;
import com.melsanor.util.Util;

public class Overlay extends ImportedFile
{
    /**
     * Threshold used for the averaged base insertion scale in applyInsertion and for the squared
     * corner distances in processWarp.
     */
    private static final double EPSILON=1e-6;
    /**
     * Owning bean that supplies the profile, base document, page size and coordinate conversions,
     * and receives overlayChanged after scale, bounds or warp changes.
     */
    private VueBean vueBean;
    /**
     * Each overlay starts with its own ViewState instance; the copy constructor replaces it with
     * the other overlay's instance.
     */
    private ViewState state = new ViewState();
    //compensate for insert point transform on base image
    private Transform2D insertionTransform=null;
    /**
     * Stays -1 until setID is called, and clones do not copy it.
     */
    private long overlayId = -1;
    private boolean visible=true;

    Overlay(VueBean bean, FileModel doc)
    {
        this(bean, doc, null);
    }

    /**
     * With a null state, the placement is computed by resetBounds, which reads the bean's profile,
     * base document and page size, so the bean must already have them. With a non-null state,
     * resetBounds and the insertion transform are skipped.
     */
    Overlay(VueBean bean, FileModel doc, ViewState state)
    {
        // The -1 given to the superclass is separate from overlayId, which getID and setID
        // override.
        super(-1, doc);

        vueBean = bean;

        if (state == null)
        {
            resetBounds();

            // If insert point defined, set up base image transform
            if (usesInsertion())
            {
                DocumentInsertionInfo baseInsertionInfo = getDocument().getContent().getHeader().getInsertion();
                // Because && binds tighter than ||, a transform is built when either axis scale is
                // neither within the tolerance of zero nor within it of ±1. For example, scale
                // (2.0, 1.0) builds one, while (1.0, 1.0) leaves it null, and the conversions then
                // skip the insertion step.
                if (Math.abs(baseInsertionInfo.scale.x) > 1.1920928955078125e-07
                    && Math.abs(Math.abs(baseInsertionInfo.scale.x)-1.0) > 1.1920928955078125e-07
                    || Math.abs(baseInsertionInfo.scale.y) > 1.1920928955078125e-07
                    && Math.abs(Math.abs(baseInsertionInfo.scale.y)-1.0) > 1.1920928955078125e-07)
                {
                    // Holds only the insertion scale and offset; overlayToBase divides them out
                    // and baseToOverlay applies them.
                    insertionTransform = new Transform2D(baseInsertionInfo.scale.x,0.0,0.0,baseInsertionInfo.scale.y,baseInsertionInfo.offset.x,baseInsertionInfo.offset.y);
                }
            }
        }
        else
        {
            // The given state's values go into this overlay's own ViewState, not the caller's
            // object.
            this.state.copyFrom(state);
        }

    }

    public void setVisible(boolean vis)
    {
        visible = vis;
    }

    public boolean isVisible()
    {
        return visible;
    }

    /**
     * Shares the other overlay's ViewState object, so later offset or scale changes on either
     * overlay move both. overlayId stays -1 and insertionTransform stays null.
     */
    protected Overlay(Overlay other)
    {
        super(other);
        vueBean = other.getVueBean();
        state = other.getState();
        visible = other.isVisible();
    }

    /**
     * Because a state is passed, the constructor skips resetBounds and never builds an insertion
     * transform, so the transform is copied across explicitly (the same object is shared). A
     * failure to select page 1 is only logged and the clone is still returned.
     */
    @Override
    public ImportedFile createServerClone(VueBean newBean)
    {
        Overlay ovl = new Overlay(newBean,getDocument().createServerCopy(newBean),getState());
        ovl.insertionTransform = insertionTransform;

        ovl.visible = visible;

        try
        {
            ovl.getDocument().setPage(1);
        }
        catch (Throwable th)
        {
            Messages.error("Unable to set page on cloned overlay",th);
        }

        return ovl;
    }

    /**
     * Same as the server clone, but the document copy is made for the client, with forPrinting
     * passed through.
     */
    @Override
    public ImportedFile createClientClone(VueBean newBean, boolean forPrinting)
    {
        Overlay ovl = new Overlay(newBean,getDocument().createClientCopy(newBean, forPrinting),getState());
        ovl.insertionTransform = insertionTransform;
        ovl.visible = visible;

        try
        {
            ovl.getDocument().setPage(1);
        }
        catch (Throwable th)
        {
            Messages.error("Unable to set page on cloned overlay",th);
        }

        return ovl;
    }

    private final ViewState getState()
    {
        return state;
    }

    /**
     * Takes a snapshot of the source name, current offsets, scales, id and visibility. Later
     * changes to the overlay do not update it.
     */
    public final OverlayInfo getOverlayInfo()
    {
        OverlayInfo overlayInfo = new
                OverlayInfo(getDocument().getSource().getName(),
                getXOffset(), getYOffset(), getXScale(),
                getYScale());

        overlayInfo.id = overlayId;
        overlayInfo.visible= visible;

        return overlayInfo;
    }

    public double getXOffset()
    {
        return getState().getTransform().getOffset().x;
    }

    public double getYOffset()
    {
        return getState().getTransform().getOffset().y;
    }

    public double getXScale()
    {
        // Can be negative when the axis is flipped; setScale(double) keeps that sign.
        return getState().getTransform().getM11();
    }

    public double getYScale()
    {
        return getState().getTransform().getM22();
    }

    public void setXOffset(double offset)
    {
        setOffset(offset, getYOffset());
    }

    public void setYOffset(double offset)
    {
        setOffset(getXOffset(), offset);
    }

    public void setXScale(double scale)
    {
        setScale(scale, getYScale());
    }

    public void setYScale(double scale)
    {
        setScale(getXScale(), scale);
    }

    /**
     * The transform offset equals deviceMin minus pageMin times scale, so the device bounds are
     * shifted to reach the requested offset without being resized, which keeps the scale
     * unchanged. Example: pageMin.x 10, scale 2, requested offset 5 makes device min x 25.
     */
    public void setOffset(double xOffset, double yOffset)
    {
        PAN_CtlRange deviceBounds = getState().getDeviceBounds();
        PAN_CtlRange pageBounds = getState().getPageBounds();
        PAN_CtlPoint scale = this.getScalePoint();
        deviceBounds.translate(xOffset + pageBounds.min.x * scale.x - deviceBounds.min.x,
                               yOffset + pageBounds.min.y * scale.y - deviceBounds.min.y);

        getState().setDeviceBounds(deviceBounds);
    }

    /**
     * The device size is set to the page size times the new scale, and the bounds are then shifted
     * so the offset read before the resize is kept. Example: page width 100 with xScale 0.5 gives
     * a device width of 50.
     */
    public void setScale(double xScale, double yScale)
    {
        PAN_CtlRange pageBounds = getState().getPageBounds();
        PAN_CtlRange deviceBounds = getState().getDeviceBounds();
        PAN_CtlPoint offset = this.getOffsetPoint();
        deviceBounds.max.x = (deviceBounds.min.x + xScale * pageBounds.width());
        deviceBounds.max.y = (deviceBounds.min.y + yScale * pageBounds.height());
        deviceBounds.translate(offset.x + pageBounds.min.x * xScale - deviceBounds.min.x, offset.y + pageBounds.min.y * yScale - deviceBounds.min.y);
        getState().setDeviceBounds(deviceBounds);
    }

    private PAN_CtlPoint getScalePoint()
    {
        return new PAN_CtlPoint(this.getXScale(), this.getYScale());
    }

    private PAN_CtlPoint getOffsetPoint()
    {
        return getState().getTransform().getOffset();
    }

    /**
     * Applies one magnitude to both axes and keeps each axis's current sign. Example: current
     * scales (-2, 1) with scale 3 become (-3, 3). The bean is notified afterwards.
     */
    public void setScale(double scale)
    {
        double xScale = scale;
        double yScale = scale;

        if (getXScale() < 0)
        {
            xScale = -scale;
        }

        if (getYScale() < 0)
        {
            yScale = -scale;
        }

        setScale(xScale,yScale);
        vueBean.overlayChanged(this);
    }

    VueBean getVueBean()
    {
        return vueBean;
    }

    /**
     * Both the reference and page bounds become the page size. Insertion placement is tried first;
     * if it does not apply, the MatchExtents option chooses between scaling by units and fitting
     * into the bean's page size.
     */
    protected void resetBounds()
    {
        PAN_CtlRange pageSize = getPageSize();

        getState().setReferenceBounds(pageSize);
        getState().setPageBounds(pageSize);

        // Apply insert point
        if(this.applyInsertion())
        {
            return;
        }

        if (!getVueBean().getProfile().getBoolean("Overlay Options","MatchExtents",true))
        {
            DocumentInsertionInfo overlayInsertInfo = getVueBean().getBaseDocument().getContent().getHeader().getInsertion();
            DocumentInsertionInfo baseInsertInfo = getDocument().getContent().getHeader().getInsertion();

            // Ratio of the unit conversion factors from the base document's header
            // (overlayInsertInfo) and the overlay document's header (baseInsertInfo), applied
            // equally to both axes.
            double scale = Util.getConversionFactor(overlayInsertInfo.units) / Util.getConversionFactor(baseInsertInfo.units);
            pageSize.scale(new PAN_CtlPoint(scale,scale));

            setBounds(pageSize);
        }
        else
        {
            PAN_CtlRange baseSize = getVueBean().getPageSize();

            // Aspect fitting only happens for an overlay page with positive width and negative
            // height; otherwise the bean's page size is used unchanged.
            if (pageSize.width() > 0 && pageSize.height() < 0)
            {
                double baseAspectRatio;
                double overlayAspectRatio;
                // The sign of overlayAspectRatio follows the sign of the base height, so the ratio
                // compared below is normally positive.
                if (baseSize.height() < 0)
                {
                    baseAspectRatio = 1.0;
                    overlayAspectRatio = pageSize.width() / pageSize.height();
                }
                else
                {
                    baseAspectRatio = 1.0;
                    overlayAspectRatio = -pageSize.width() / pageSize.height();
                }

                if (baseSize.height() != 0)
                {
                    baseAspectRatio = baseSize.width() / baseSize.height();
                }

                // Example: a base of 200 by 100 gives a ratio of 2, and an overlay page of 100 by
                // -100 gives 1. Since 2/1 > 1, the base width is cut to 1 × 100 = 100. Otherwise
                // the height is trimmed from min.y to width divided by the ratio.
                if (Math.abs(baseAspectRatio / overlayAspectRatio) > 1.0)
                {
                    baseSize.max.x = baseSize.min.x + overlayAspectRatio * baseSize.height();
                }
                else
                {
                    baseSize.min.y = baseSize.max.y - baseSize.width()
                            / overlayAspectRatio;
                }
            }

            // setBounds also evens the two axis scales to the smaller magnitude.
            setBounds(baseSize);
        }
    }

    /**
     * True only when the profile does not disable insertion points, both insertion x scales are
     * non-zero, the bean's file type is 1 and the overlay descriptor type is 2. getPageSize and
     * the constructor use it.
     */
    private boolean usesInsertion()
    {
        // Use insert point option

        boolean disableInsertionPoint = getVueBean().getProfile()
                .getBoolean("Overlay Options", "DisableInsertPt", false);

        DocumentInsertionInfo overlayInfo = getVueBean().getBaseDocument().getContent()
                .getHeader().getInsertion();
        DocumentInsertionInfo baseInfo = getDocument().getContent()
                .getHeader().getInsertion();

        if (disableInsertionPoint
                || (overlayInfo.scale.x == 0.0)
                || (baseInfo.scale.x == 0.0) 
                || getVueBean().getFileType() != 1
                || getDocument().getDescriptor().getType() != 2)
        {
            return false;
        }

        return true;
    }

    /**
     * Runs the same profile and zero-scale checks as usesInsertion, but checks the type pair
     * later. A false result lets resetBounds continue with extent-based placement.
     */
    private boolean applyInsertion()
    {
        // Use insert point option

        boolean disableInsertionPoint = getVueBean().getProfile()
                .getBoolean("Overlay Options", "DisableInsertPt", false);

        DocumentInsertionInfo overlayInfo = getVueBean().getBaseDocument().getContent()
                .getHeader().getInsertion();
        DocumentInsertionInfo baseInfo = getDocument().getContent()
                .getHeader().getInsertion();

        if (disableInsertionPoint
                || (overlayInfo.scale.x == 0.0)
                || (baseInfo.scale.x == 0.0))
        {
            return false;
        }

        // Averages the base document's x and y insertion scales; an average at or below EPSILON,
        // including a negative one, falls back to 1.
        double baseScale = 0.5 * (overlayInfo.scale.x + overlayInfo.scale.y);
        double overlayScale = 1.0;
        PAN_CtlPoint insertOffset = overlayInfo.offset;
        PAN_CtlPoint origin = new PAN_CtlPoint(0.0, 0.0);

        if (baseScale <= EPSILON)
        {
            baseScale = 1.0;
        }

        if (overlayScale <= EPSILON)
        {
            overlayScale = 1.0;
        }

        if (getVueBean().getFileType() == 1
            && getDocument().getDescriptor().getType() == 2)
        {
            double angle = 1.0;

            PAN_CtlPoint offetPoint = new PAN_CtlPoint(0.0, 0.0);

            double scale = baseScale / overlayScale;

            // With the origin at zero, this is minus the insertion offset times the scale.
            // Example: offset.x 10 with baseScale 2 gives -20.
            offetPoint.x = -(insertOffset.x * baseScale + origin.x * scale);
            offetPoint.y = -(insertOffset.y * baseScale + origin.y * scale);

            PAN_CtlRange coordinates = getVueBean().getFileInfo().getCoordinates();
            
            // The y offset is mirrored against the bean's coordinate extents, using max.x when the
            // view is rotated 90 or 270. Example: max.y 500 and y -20 give 520.
            if(getVueBean().getRotate()==90 || getVueBean().getRotate()==270)
                offetPoint.y = coordinates.max.x - offetPoint.y;
            else
                offetPoint.y = coordinates.max.y - offetPoint.y;
            

            // A dpi.z of 0 or 1 leaves the scale as it is; any other value divides it.
            if (baseInfo.dpi.z != 0.0 && baseInfo.dpi.z != 1.0)
            {
                scale /= baseInfo.dpi.z;
            }

            // The offset is set first because setScale keeps the current offset while resizing,
            // and it also notifies the bean.
            setOffset(offetPoint.x, offetPoint.y);
            setScale(scale);

            return true;
        }

        return false;
    }

    /**
     * After the device bounds are replaced, both axes take the smaller absolute scale, with signs
     * kept. Example: scales 2 and 3 become 2 and 2, so the overlay keeps its aspect ratio inside
     * the given bounds.
     */
    public void setBounds(PAN_CtlRange bounds)
    {
        getState().setDeviceBounds(bounds);
        setScale(Math.min(Math.abs(getXScale()), Math.abs(getYScale())));
        vueBean.overlayChanged(this);
    }

    /**
     * Range of page 1, mapped back through the overlay's own insertion info when usesInsertion
     * holds.
     */
    public PAN_CtlRange getPageSize()
    {
        PAN_CtlRange size = getDocument().getPageRange(1);

        // Apply insertion point information to the page coordinates

        if(this.usesInsertion())
        {
            DocumentInsertionInfo insertInfo = getDocument().getContent().getHeader().getInsertion();


            // An axis is converted only when its insertion scale is neither near zero nor near ±1.
            // Example: min.x 110, offset 10 and scale 2 give 50.
            if(Math.abs(insertInfo.scale.x) > 1.1920928955078125e-07 && Math.abs(Math.abs(insertInfo.scale.x) - 1.0) > 1.1920928955078125e-07)
            {
                size.min.x = (size.min.x - insertInfo.offset.x)/insertInfo.scale.x;
                size.max.x = (size.max.x - insertInfo.offset.x)/insertInfo.scale.x;
            }

            if(Math.abs(insertInfo.scale.y) > 1.1920928955078125e-07 && Math.abs(Math.abs(insertInfo.scale.y) - 1.0) > 1.1920928955078125e-07)
            {
                size.min.y = (size.min.y - insertInfo.offset.y)/insertInfo.scale.y;
                size.max.y = (size.max.y - insertInfo.offset.y)/insertInfo.scale.y;
            }

        }

        return size;
    }

    public PAN_CtlRange getBounds()
    {
        return getState().getDeviceBounds();
    }

    @Override
    public void setID(long overlay_id)
    {
        overlayId = overlay_id;
    }

    @Override
    public long getID()
    {
        return overlayId;
    }

    /**
     * All four corners are converted from client to world in place, so the caller's ranges are
     * modified.
     */
    public void processWarp(PAN_CtlRange source, PAN_CtlRange dest)
    {
        vueBean.clientToWorld(source.min);
        vueBean.clientToWorld(source.max);

        vueBean.clientToWorld(dest.min);
        vueBean.clientToWorld(dest.max);

        double x = 0.0;
        double y = 0.0;

        // The distances moved by the two corners give a scale ratio; a squared distance below
        // EPSILON counts as 1. Example: min moves (3, 4) and max does not move, so the ratio is 5
        // / 1 = 5.
        double minDistSq = (source.min.x-dest.min.x)*(source.min.x-dest.min.x) + (source.min.y-dest.min.y)*(source.min.y-dest.min.y);
        double maxDistSq = (source.max.x-dest.max.x)*(source.max.x-dest.max.x) + (source.max.y-dest.max.y)*(source.max.y-dest.max.y);
        double ratio1;
        double ratio2;

        // avoid working with near-zero distances
        if (minDistSq < EPSILON)
        {
            ratio1 = 1.0;
        }
        else
        {
            ratio1 = Math.sqrt(minDistSq);
        }

        if (maxDistSq < EPSILON)
        {
            ratio2 = 1.0;
        }
        else
        {
            ratio2 = Math.sqrt(maxDistSq);
        }

        double ratio = ratio1 / ratio2;

        x = source.max.x - source.min.x;
        y = source.max.y - source.min.y;

        // The page bounds are shifted back by the source diagonal, scaled by the ratio and then
        // stored again.
        PAN_CtlRange extents = state.getPageBounds();
        extents.translate(-x, -y);
        extents.scale(ratio);

        this.state.setPageBounds(extents);

        vueBean.overlayChanged(this);
    }

    /**
     * Works in place: the insertion scale and offset are removed first, then the view transform is
     * applied. Example: insertion scale 2 and offset 10 turn x = 30 into 10 before the transform.
     */
    public void overlayToBase(PAN_CtlPoint pnt)
    {
        if(insertionTransform!=null)
        {
            PAN_CtlPoint insOffset = insertionTransform.getOffset();
            pnt.x = (pnt.x - insOffset.x) / insertionTransform.getM11();
            pnt.y = (pnt.y - insOffset.y) / insertionTransform.getM22();
        }

        getState().getTransform().transform(pnt,pnt);
    }

    public void overlayToBase(PAN_CtlRange rng)
    {
        overlayToBase(rng.min);
        overlayToBase(rng.max);
    }

    /**
     * Applies the inverse view transform and then the base insertion transform, if one exists.
     * overlayToBase applies the reverse of that insertion step before the view transform.
     */
    public void baseToOverlay(PAN_CtlPoint pnt)
    {
        PAN_CtlPoint transVal = getState().getInverseTransform().transform(pnt,pnt);

        if(insertionTransform!=null)
            insertionTransform.transform(transVal,transVal);
    }

    public void baseToOverlay(PAN_CtlRange rng)
    {
        baseToOverlay(rng.min);
        baseToOverlay(rng.max);
    }

}
