/*
 * Holds how a drawing image is placed: extent, type, calibration, offset, scale, dpi, rotation and
 * anchor. The point setters and the copy constructor build new points from the given ones, and
 * they replace null with defaults: the origin for offset and 1.0 by 1.0 for scale and dpi.
 * setFromFileInfo refreshes offset, scale, dpi and rotation from file info and leaves the other
 * fields unchanged.
 */
package com.melsanor.markupbean;

import com.melsanor.core.PAN_CtlFileInfo;
import com.melsanor.core.PAN_CtlPoint;
import com.melsanor.core.PAN_Rectangle;

/**
 *   Track placement of drawing image
 */

public class  PlacementInfo
{
        public PAN_Rectangle   extent;
        public short                    type;
        public double                   calibration;
        public PAN_CtlPoint    offset;
        public PAN_CtlPoint    scale;
        public PAN_CtlPoint    dpi;
        public double                   rotation;
        public short                    anchor;

    /**
     * Defaults are an empty extent, TYPE_TWO, a calibration of 1.0, an origin offset, a scale and
     * dpi of 1.0 by 1.0, zero rotation and an anchor of -1.
     */
    public    PlacementInfo()
        {
                extent = new PAN_Rectangle();
                type = ShapeModes.TYPE_TWO;
                calibration = 1.0;
                offset = new PAN_CtlPoint();
                scale = new PAN_CtlPoint(1.0, 1.0);
                dpi = new PAN_CtlPoint(1.0, 1.0);
                rotation = 0.0;
                anchor = -1;
        }

    /**
     * copy must not be null. A null extent in copy becomes an empty rectangle here, whereas
     * setExtent(null) stores null. The point fields go through the setters so that their null
     * defaults apply.
     */
    public    PlacementInfo(PlacementInfo copy)
        {
                if ( copy.extent != null )
                {
                        extent = new PAN_Rectangle(copy.extent);
                }
                else
                {
                        extent = new PAN_Rectangle();
                }
                type = copy.type;
                calibration = copy.calibration;
                setOffset(copy.offset);
                setScale(copy.scale);
                setDpi (copy.dpi);
                rotation = copy.rotation;
                anchor = copy.anchor;
        }

    /**
     * Passing null clears the extent, so code that reads extent must allow it to be null.
     */
    public void  setExtent (PAN_Rectangle rect)
        {
                if ( rect != null )
                {
                        extent = new PAN_Rectangle(rect);       //  set new extent to place rect into drawing
                }
                else
                {
                        extent = null;  //  allow rectangle to be cleared
                }
        }

    public void    setOffset(PAN_CtlPoint pt)
        {
                if ( pt != null )
                {
                        offset = new PAN_CtlPoint(pt);
                }
                else
                {
                        offset = new PAN_CtlPoint();
                }
        }

    public void    setScale(PAN_CtlPoint pt)
        {
                if ( pt != null )
            {
                        scale = new PAN_CtlPoint(pt);
                }
                else
                {
                        scale = new PAN_CtlPoint(1.0, 1.0);
                }
        }

    public void    setDpi(PAN_CtlPoint pt)
        {
                if ( pt != null )
                {
                        dpi = new PAN_CtlPoint(pt);
                }
                else
                {
                        dpi = new PAN_CtlPoint(1.0, 1.0);
                }
        }

        /**
         * info must not be null, but any null point inside it falls back to the setter default.
         * Extent, type, calibration and anchor are not touched.
         */
        public void setFromFileInfo(PAN_CtlFileInfo.Ins info)
        {
                setOffset (info.offset);
                setScale  (info.scale);
                setDpi    (info.dpi);
                rotation = info.rot;    //  set local version
        }

        /**
         * The anchor field is not part of this text.
         */
        public String toString() {
                return "Ext = " + extent +
                                ", type = "       + type +
                                ", cal = "        + calibration +
                                ", off = "        + offset +
                                " scale = "       + scale +
                                ", dpi = "        + dpi +
                                ", rot = "        + rotation;
        }
}
