package com.melsanor.graphics;

import com.melsanor.core.PAN_CtlPoint;
import com.melsanor.core.PAN_CtlRange;
import com.melsanor.core.RenderOptions;
import com.melsanor.core.ViewState;
import com.melsanor.core.ViewState2D;
import com.melsanor.graphics2d.Transform2D;
import com.melsanor.util.Messages;

import java.awt.Rectangle;

/**
 * ViewportTransform represents a complete Transform for a
 * given view including rotation, clip and view ranges among others.
 */
public class ViewportTransform extends TransformPair
{

    /**
     * A compile-time constant that is not read in this class.
     */
    public static final boolean ENABLED = true;

    /**
     * Conversion factor from degrees to radians
     */
    private static final double DEG_TO_RAD = 3.14159265358979311600 / 180.0;

    /**
     * Current clipping range in 3D data space
     * (prior to applying the rotation or flip operation)
     */
    private PAN_CtlRange clipRange = null;

    /**
     * Current view range in screen space.
     */
    private final PAN_CtlRange viewRange = new PAN_CtlRange(0,0,0,1,1,1);

    /**
     * Current page size, used as the center for rotation and flip.
     */
    private final PAN_CtlRange pageSize = new PAN_CtlRange(0,0,0,1,1,1);

    /**
     * Rotation angle in degrees.
     */
    private double rotationAngle = 0.0;

    /**
     * Flip code (1 flips x, 2 flips y).
     */
    private int flip = 0;

    private final Object lock = new Object();

    public ViewportTransform()
    {
        // The first transform maps source space to view space, and the second holds its inverse.
        super(new Transform2D(), new Transform2D());
    }

    public ViewportTransform(ViewportTransform rhs)
    {
        this();
        copyFrom(rhs);
    }

    public void copyFrom(ViewportTransform rhs)
    {
        // Reads each field through rhs's own lock before taking this lock, so two threads copying
        // in opposite directions never hold one lock while waiting for the other.
        PAN_CtlRange rhsClip = rhs.getClipRange();
        PAN_CtlRange rhsView = rhs.getViewRange();
        PAN_CtlRange rhsPage = rhs.getPageSize();
        double rhsAngle = rhs.getRotationAngle();
        int rhsFlip = rhs.getFlip();
        synchronized(getLock())
        {
            assignClipRange(rhsClip);
            setViewRange(rhsView);
            setPageSize(rhsPage);
            setRotationAngle(rhsAngle);
            setFlip(rhsFlip);
        }
    }


    /**
       Always returns false.
    */
    public boolean isTransformed()
    {
        // This value is fixed and does not depend on rotation or flip.
        return false;
    }

    private final Object getLock()
    {
        return lock;
    }

    public Transform2D getTransform()
    {
        synchronized(getLock())
        {
            return (Transform2D)super.getFirst();
        }
    }

    public Transform2D getInverseTransform()
    {
        synchronized(getLock())
        {
            return (Transform2D)super.getSecond();
        }
    }

    /**
     * Rebuilds the forward transform and then its inverse; every setter that changes state calls
     * this.
     */
    private void updateTransform()
    {
        synchronized(getLock())
        {
            // The page size is passed as the rotation center; the clip range is the source range.
            PAN_CtlRange cliprange = getPageSize();

            computeTransformInto(getTransform(),
                                 getViewRange(),
                                 getClipRange(),
                                 cliprange,
                                 getRotationRadians(), this.flip);

            // The inverse is recomputed after every forward update, so the two stay paired.
            getTransform().inverse(getInverseTransform());
        }
    }

    public static final Transform2D computeTransform(RenderOptions opts)
    {
        return computeTransform(
            opts.getDestination(), opts.getSource(),
            opts.getPageSize(),
            toRadians(opts.getRotationAngle()),
            opts.getFlip());
    }


    /**
     * Compute a new transform from source space coordinates into
     * dest space coordinates.
     *
     * @param dest The destination range (cliprange) suitable for rendering into.
     * @param source The source range  from which we want to render.
     * @param rotationRadians The desired rotation angle in radians.
     * @param flipCode Flip code (1 flips x, 2 flips y).
     * @param pageSize This is used to apply rotations around the
     *        center of the requested render area rather than the
     *        center of the source renderArea.
     *
     * @return The new transform. If any range is null then return
     *          the identity transform.
     */
    public static final Transform2D computeTransform(
        PAN_CtlRange dest, PAN_CtlRange source,
        PAN_CtlRange pageSize,
        double rotationRadians, int flipCode)
    {
        // Passing null makes computeTransformInto create a new transform.
        return computeTransformInto(null, dest, source, pageSize,
                                    rotationRadians, flipCode);
    }

    private static Transform2D computeTransformInto(
        Transform2D transform,
        PAN_CtlRange dest, PAN_CtlRange source,
        PAN_CtlRange pageSize, double rotationRadians,
        int flipCode)
    {
        if (transform == null)
        {
            transform = new Transform2D();
        }

        // Identity test. transform reset to identity.
        transform.identity();
        // An exception in mapping is logged, and the partly built transform is still returned.
        try
        {
            // Any null range gives the identity transform.
            if (source == null || dest == null || pageSize == null)
            {
                return transform;
            }

            // Compute scale and translate.
            transform = mapRange(transform, dest, source);

            // Apply rotation and flip.
            transform = applyRotationFlip(
                transform, pageSize, rotationRadians,
                flipCode);

        }
        catch (Exception e)
        {
            Messages.msg("Wrong values in transform", e);
        }

        return transform;
    }



    /**
     * Maps range b onto range a, e.g. b = [0,10] and a = [100,300] give sx = 20 and tx = 100. A
     * zero-width b divides by zero.
     */
    public static Transform2D mapRange(Transform2D transform,
                                       PAN_CtlRange a, PAN_CtlRange b)
    {
        // Identity test. transform reset to identity.
        transform.identity();

        // Compute scale and translate.
        double sx = a.width() / (b.width());
        double sy = a.height() / (b.height());
        double tx = a.min.x - b.min.x * sx;
        double ty = a.min.y - b.min.y * sy;

        transform.scale(sx, sy);
        transform.translate(tx, ty);

        return(transform);
    }

    // The transform that gets passed in gets modified and returned.
    public static Transform2D applyRotationFlip(Transform2D transform,
                                                PAN_CtlRange pageSize,
                                                double rotationRadians,
                                                int flipCode)
    {

        // Apply rotation and flip.
        if (rotationRadians != 0.0 ||
            flipCode != 0)
        {
            // The page center is mapped into destination space first, so rotation and flip pivot
            // about the image of the page center.
            PAN_CtlPoint center = new PAN_CtlPoint(pageSize.getCenterX(), pageSize.getCenterY());
            // Modifies center in place; centerTranslation is the same object.
            PAN_CtlPoint centerTranslation = transform.transform(center, center);
            // Get translation between page center and origin.
            transform.translate(-centerTranslation.x, -centerTranslation.y);

            // Apply rotation.
            transform.rotate(-rotationRadians);

            // Apply flip.
            transform.scale((flipCode & 1) != 0 ? -1 : 1,
                            (flipCode & 2) != 0 ? -1 : 1);

            // Add back translation between page center and origin.
            transform.translate(centerTranslation.x, centerTranslation.y);
        }

        return transform;
    }

    /**
     * Convert degrees to radians
     */
    public static final double toRadians(double angleDeg)
    {
        // For example, 90 degrees gives about 1.5708 radians.
        return(angleDeg * DEG_TO_RAD);
    }

    /**
     * Get the rotation angle in radians.
     */
    public double getRotationRadians()
    {
        // Convert the rotation angle to radians.
        synchronized(getLock())
        {
            // Converts on each call; only degrees are stored.
            return(toRadians(this.rotationAngle));
        }
    }

    /**
     * Set the current view rectangle
     */
    public void setViewRectangle(Rectangle rect)
    {
        setViewRange(rect);
    }

    /**
     * Retrieve the current view rectangle
     */
    public Rectangle getViewRectangle(Rectangle rect)
    {
        return(fillViewRectangle(rect));
    }

    /**
     * Return the current view rectangle in a new rectangle
     */
    public Rectangle getViewRectangle()
    {
        return(fillViewRectangle((Rectangle)null));
    }

    /**
     * Retrieve view rectangle into a preexisting one
     */
    public Rectangle fillViewRectangle(Rectangle rect)
    {
        synchronized(getLock())
        {
            return(viewRange.toRectangle(rect));
        }
    }


    /**
     * Set the current view range
     */
    public void setViewRange(Rectangle rect)
    {
        // A null rect is not handled here and reaches the PAN_CtlRange constructor.
        setViewRange(new PAN_CtlRange(rect));
    }


    /**
     * Retrieve the current view range.
     */
    public PAN_CtlRange getViewRange()
    {
        // Always returns a new copy, so callers cannot change the internal range.
        return fillViewRange(((PAN_CtlRange)null));
    }

    /**
     * Retrieve the current view range
     */
    public PAN_CtlRange fillViewRange(PAN_CtlRange range)
    {
        synchronized(getLock())
        {
            if (range == null)
            {
                range = new PAN_CtlRange(this.viewRange);
            }
            else
            {
                // Fills the caller's range with the view range and returns that range.
                range.setRange(this.viewRange);
            }

            return range;
        }
    }


    /**
     * Set the current view range (update transforms)
     */
    public void setViewRange(PAN_CtlRange range)
    {
        synchronized(getLock())
        {
            // A null range is ignored, and the transforms are left unchanged.
            if (range != null)
            {
                this.viewRange.setRange(range);
                updateTransform();
            }
        }
    }


    /**
     * Set the clip range.
     * A null range clears it.
     */
    public void setClipRange(PAN_CtlRange range)
    {
        assignClipRange(range);
    }


    /**
     * Retrieve the value of the clip range.
     */
    public PAN_CtlRange getClipRangeValue()
    {
        return getClipRange();
    }

    /**
     * Set the current clip range
     */
    public void assignClipRange(PAN_CtlRange range)
    {
        synchronized(getLock())
        {
            if (range != null)
            {
                if (this.clipRange == null)
                {
                    this.clipRange = new PAN_CtlRange();
                }
                this.clipRange.setRange(range);
                updateTransform();
            }
            else
            {
                // Clearing the clip range does not recompute the transforms, so the last computed
                // ones stay in effect.
                this.clipRange = null;
            }
        }
    }

    /**
     * Retrieve the current clip range
     */
    public PAN_CtlRange getClipRange()
    {
        synchronized(getLock())
        {
            if (clipRange == null)
            {
                return null;
            }
            // Returns a copy so callers cannot change the internal range.
            return new PAN_CtlRange(clipRange);
        }
    }

    /**
     * Set the rotation angle in degrees.
     */
    public void setRotation(int angleDeg)
    {
        setRotationAngle(angleDeg);
    }

    /**
     * Set the rotation angle in degrees.
     */
    public void setRotationAngle(double angleDeg)
    {
        synchronized(getLock())
        {
            // An unchanged angle skips the transform recompute.
            if (rotationAngle == angleDeg)
            {
                return;
            }

            rotationAngle = angleDeg;
            updateTransform();
        }
    }

    /**
     * Retrieve the rotation angle in degrees.
     */
    public int getRotationAngleInt()
    {
        // The angle is truncated toward zero, e.g. 45.9 gives 45.
        return (int) getRotationAngle();
    }

    /**
     * Retrieve the rotation angle in degrees.
     */
    public double getRotationAngle()
    {
        synchronized(getLock())
        {
            return rotationAngle;
        }
    }

    /**
     * Set the current flip code (1 flips x, 2 flips y).
     */
    public void setFlip(int flip)
    {
        synchronized(getLock())
        {
            // Only bits 1 and 2 are used, so a value of 3 flips both axes.
            if (this.flip == flip)
            {
                return;
            }

            this.flip = flip;
            updateTransform();
        }
    }

    /**
     * Retrieve the current flip code.
     */
    public int getFlip()
    {
        synchronized(getLock())
        {
            return flip;
        }
    }

    /**
     * Set the current page size.
     * Used as the center for rotation and flip.
     */
    public void setPageSize(PAN_CtlRange range)
    {
        synchronized(getLock())
        {
            // A null range is ignored, and the page size stays unchanged.
            if (range != null)
            {
                pageSize.setRange(range);
                updateTransform();
            }
        }
    }

    /**
     * Retrieve the current page size.
     */
    public PAN_CtlRange getPageSize()
    {
        return fillPageSize(null);
    }

    /**
     * Retrieve the current page size into a preexisting range.
     */
    public PAN_CtlRange fillPageSize(PAN_CtlRange pageSize)
    {
        synchronized(getLock())
        {
            if (pageSize == null)
            {
                pageSize = new PAN_CtlRange(this.pageSize);
            }
            else
            {
                pageSize.setRange(this.pageSize);
            }

            return pageSize;
        }
    }

    /**
     * Set the clip range and the page size.
     * A null argument leaves the corresponding value unchanged.
     */
    public void setRanges(PAN_CtlRange cliprange, PAN_CtlRange pageSize)
    {
        synchronized(getLock())
        {
            if (cliprange != null)
            {
                if (this.clipRange == null)
                {
                    this.clipRange = new PAN_CtlRange();
                }

                this.clipRange.setRange(cliprange);
            }

            if (pageSize != null)
            {
                this.pageSize.setRange(pageSize);
            }

            // Recomputes even when both arguments are null.
            updateTransform();
        }
    }

    /**
     * Set the source (clip) range; same as assignClipRange.
     */
    public void setSource(PAN_CtlRange range)
    {
        assignClipRange(range);
    }

    /**
     * Set the destination (view) range; same as setViewRange.
     */
    public void setDestination(PAN_CtlRange range)
    {
        setViewRange(range);
    }

    /**
     * Set the view bounds; same as setViewRange.
     */
    public void setViewBounds(PAN_CtlRange range)
    {
        setViewRange(range);
    }

    /**
     * Convert a point from client (view) coordinates to world (source) coordinates, in place.
     */
    public void clientToWorld(PAN_CtlPoint pt)
    {
        synchronized(getLock())
        {
            applySecond(pt);
        }
    }

    /**
     * Convert a range from client coordinates to world coordinates, in place; the result is the
     * bounding range of the mapped corners.
     */
    public void clientToWorld(PAN_CtlRange range)
    {
        synchronized(getLock())
        {
            applySecond(range);
        }
    }

    /**
     * Convert a point from world (source) coordinates to client (view) coordinates, in place.
     */
    public void worldToClient(PAN_CtlPoint pt)
    {
        synchronized(getLock())
        {
            applyFirst(pt);
        }
    }

    /**
     * Convert a range from world coordinates to client coordinates, in place; the result is the
     * bounding range of the mapped corners.
     */
    public void worldToClient(PAN_CtlRange range)
    {
        synchronized(getLock())
        {
            applyFirst(range);
        }
    }

    /**
     * Same as clientToWorld(PAN_CtlPoint).
     */
    public void mapToWorld(PAN_CtlPoint pt)
    {
        clientToWorld(pt);
    }

    /**
     * Same as worldToClient(PAN_CtlRange).
     */
    public void worldToDevice(PAN_CtlRange range)
    {
        worldToClient(range);
    }

    /**
     * Maps a range from the page (view) side back to the source side, in place; same as
     * clientToWorld(PAN_CtlRange). Here "page" is the page being laid out, i.e. the view range.
     */
    public void pageToDevice(PAN_CtlRange range)
    {
        clientToWorld(range);
    }

    /**
     * Maps a range from the source side onto the page (view) side, in place; same as
     * worldToClient(PAN_CtlRange).
     */
    public void deviceToPage(PAN_CtlRange range)
    {
        worldToClient(range);
    }

    /**
     * Maps the world extents to client coordinates in place; same as worldToClient(PAN_CtlRange).
     */
    public void setExtents(PAN_CtlRange range)
    {
        worldToClient(range);
    }

    /**
     * Maps a client range back to world coordinates in place; same as clientToWorld(PAN_CtlRange).
     */
    public void applyRange(PAN_CtlRange range)
    {
        clientToWorld(range);
    }

    public ViewState getViewState()
    {
        // getClipRange may be null, which is passed on as is.
        ViewState2D vs = new ViewState2D(getClipRange());
        vs.setRotationAngle(getRotationAngle());
        vs.setFlip(getFlip());

        return vs;
    }
}
