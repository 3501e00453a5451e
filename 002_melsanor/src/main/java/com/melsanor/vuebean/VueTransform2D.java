/*
 * Keeps a world-to-device affine transform and a cached inverse. They are built from the view
 * extents (the source area), the destination extents (the device area), the page size, a rotation
 * in degrees and a flip bit mask. Each setter changes its field under one shared lock and calls
 * updateTransform, which rebuilds the forward transform through buildTransform (scale and offset,
 * then rotate and flip about the page centre) and inverts it. The worldToDevice and deviceToWorld
 * overloads apply the forward or inverse transform to points, ranges, rectangles and polygons. Any
 * rebuild while the view extents are null yields the identity.
 */
package com.melsanor.vuebean;

import com.melsanor.core.PAN_CtlPoint;
import com.melsanor.core.PAN_CtlPolygon;
import com.melsanor.core.PAN_CtlRange;
import com.melsanor.core.PAN_Rectangle;
import com.melsanor.core.PAN_RectangularShape;
import com.melsanor.graphics.AffineTransform2D;

import java.awt.Rectangle;

public class VueTransform2D implements VueTransform, VueTransformWrapper
{


	 public  static final boolean CENTER_POINT_IS_PAGE = true;

	 /**
	  * One instance is rebuilt in place by every update and is returned as is by getTransform, so
	  * callers hold a live reference rather than a snapshot.
	  */
	 private final AffineTransform2D transform = 
	   new AffineTransform2D();
	 /**
	  * Refilled by invertInto right after each rebuild of the forward transform; every
	  * deviceToWorld overload reads it.
	  */
	 private final AffineTransform2D inverseTransform =
	   new AffineTransform2D();
	 
	 /**
	  * Allocated on the first non-null set and then overwritten by copying; while it is null,
	  * buildTransform returns the identity.
	  */
	 private PAN_CtlRange viewExtents = null;
	 /**
	  * Starts as the unit range and is only ever overwritten by copying, so callers never share
	  * this object.
	  */
	 private final PAN_CtlRange destinationExtents =
	  new PAN_CtlRange(0.0,0.0,0.0, 1.0,1.0,1.0);
	 /**
	  * Its centre is the pivot for rotation and flip in addRotateFlip.
	  */
	 private final PAN_CtlRange pageSize =
	  new PAN_CtlRange(0.0,0.0,0.0, 1.0,1.0,1.0);
	 
	 /**
	  * Held in degrees and converted to radians only when the transform is built.
	  */
	 private double rotationAngle = 0.0;
	 /**
	  * Bit mask: bit 1 mirrors x and bit 2 mirrors y, so 3 mirrors both.
	  */
	 private int flip =0;

	 /**
	  * Guards every field that feeds the transform; the setters call updateTransform while already
	  * holding it, which works because Java monitors are reentrant.
	  */
	 private final Object lock = new Object();
	 
	 /** 
	  This polygon is used as an intermediary when transforming a rectangle
	  world --> device. Because the resulting shape is really a parallelogram,
	  we want a polygon to hold the parallelogram, but as a rectangle to
	  record the maximum and minimum points.
	  */
	 private final PAN_CtlPolygon scratchPolygon = new PAN_CtlPolygon();
	 
	 public VueTransform2D() {}

	 public VueTransform2D(VueTransform2D sourceTransform) 
	 {
	   setTransform(sourceTransform);
	 }

	 /**
	  * Copies each property through its own setter, so this can rebuild up to five times. The
	  * source's destination is read straight into this object's own range, which is then set onto
	  * itself. A null view in the source clears this view without a rebuild.
	  */
	 public void setTransform(VueTransform2D sourceTransform) {
	   synchronized (getLock())
	   {
	     setViewExtents(sourceTransform.getViewExtents());
	     setDestinationExtents(sourceTransform.getDestinationExtents(destinationExtents));
	     setPageSize(sourceTransform.getPageSize());
	     setRotationAngle(sourceTransform.getRotationAngle());
	     setFlip(sourceTransform.getFlip());
	   }
	 }
	 
	 private final Object getLock() { return lock; }
	 
	 public AffineTransform2D getTransform() 	 
	 {
	    synchronized (getLock())
	    {
	      return transform;
	    }
	 }
	 
	 public AffineTransform2D getInverseTransform() 
	 {
	   synchronized (getLock())
	   {
	     return inverseTransform;
	   }
	 }
	 /**
	  * Must run after any change to the inputs. It rebuilds the forward transform in place and
	  * then caches its inverse, so the two always match once the lock is released.
	  */
	 private void updateTransform()
	 {
           synchronized (getLock()) 
	   {
	     final PAN_CtlRange pageSize = getPageSize();
	     // This calculates the transform, including the rotate and flip.
	     buildTransform(transform, getDestinationExtents(),
                            getViewExtents(), pageSize,
	                    getRotationInRadians(), flip);
	     // Cache the inverse value.
	     transform.invertInto(inverseTransform);
	   }
	 }

	 /**
	  * Builds a new transform from render options without touching any instance state; the option
	  * angle is in degrees.
	  */
	 public static final AffineTransform2D createTransform(
	  com.melsanor.core.RenderOptions options) 
	 {
	   return createTransform(
	    options.getDestination(), options.getSource(), options.getPageSize(),
	    getRotationInRadians(options.getRotationAngle()), options.getFlip()
             );
	 }

	 public static final AffineTransform2D createTransform(
	  PAN_CtlRange destination, PAN_CtlRange view, PAN_CtlRange pageSize,
	  double rotateInRadians, int flip)
	 {
	   // Passing null makes buildTransform allocate a fresh transform, so the returned object is
	   // never shared.
	   return buildTransform(null, 
                                 destination, view, pageSize, rotateInRadians, flip);
	 }

	 /**
	  * Reuses t when given, otherwise allocates one, and resets it to the identity first. A
	  * missing destination, view or page size returns the identity. An exception is logged, and
	  * the transform is returned in whatever state it reached.
	  */
	 private static AffineTransform2D buildTransform(
	  AffineTransform2D t, 
	  PAN_CtlRange destination, PAN_CtlRange view, PAN_CtlRange pageSize,
	  double rotateInRadians, int flip)
	 {
	   if (t == null)
	   {
	     t = new AffineTransform2D();
	   }
	   // Start with an identity.
	   t.setToIdentity();
	   // In case anything goes wrong, we want the transform to have a value.
	   try 
	   {
	     if ((destination == null) || (view == null) || (pageSize == null))
	     {
	       return t;
	     }
	     // Order matters: the page centre is mapped through the scale and offset before it is used
	     // as the rotation pivot.
	     t = getScaleOffset(t, destination, view);
	     t = addRotateFlip(t, pageSize, rotateInRadians, flip);
	   }
	   catch (Exception e) 
	   {
	     com.melsanor.util.Messages.msg("Wrong values in transform", e);
	   }

	   return t;
	 }                     
	 /**
	  * The offsets are chosen so that x*scale+offset maps view.min onto destination.min. Example:
	  * destination 0..800 by 0..600 and view 100..300 by 50..200 give a scale of 4 on both axes
	  * and offsets of -400 and -200. A zero view width or height gives an infinite or NaN scale,
	  * not an exception.
	  */
	 public static AffineTransform2D getScaleOffset(
	  AffineTransform2D t, PAN_CtlRange destination, PAN_CtlRange view) 
	 {
	   // Start with an identity.
	   t.setToIdentity();
	   // Calculate the scale and offset for the final transform, based on the
	   // page view.
	   double scaleX = destination.width() / view.width();
	   double scaleY = destination.height() / view.height();
	   double offsetX = destination.min.x - view.min.x * scaleX;
	   double offsetY = destination.min.y - view.min.y * scaleY;
	   t.scale(scaleX, scaleY);
	   t.translate(offsetX, offsetY);
	   return t;
	 }
	 public static AffineTransform2D addRotateFlip(
	  AffineTransform2D t, PAN_CtlRange pageSize,
	  double rotateInRadians, int flip) 
	 {
	   // Now add in the rotation and flip.
	   // NOTE: This assumes the rotation/flip are all about the CENTER of the
	   // pageSize data.
	   PAN_CtlPoint center = new PAN_CtlPoint(pageSize.getCenterX(), pageSize.getCenterY());
	   // The page centre is mapped into device space by the scale and offset already in t, in
	   // place in the same point, so the pivot is where the centre appears on the device.
	   PAN_CtlPoint centerInWorld = 
             t.transformPoint(center, center);
                 
	   t.translate(-centerInWorld.x, -centerInWorld.y);
	   // The angle is negated before it is applied.
	   t.rotate(-rotateInRadians);
	   // The flip value 1 gives scale(-1,1), 2 gives (1,-1), 3 gives (-1,-1) and 0 leaves the axes
	   // unchanged; higher bits are ignored.
	   t.scale((flip & 1) != 0 ? -1.0 : 1.0, (flip & 2) != 0 ? -1.0 : 1.0);
	   t.translate(centerInWorld.x, centerInWorld.y);
	   return t;
	 }
	   /**
	    * Example: 90 degrees times this factor is about 1.5708 radians.
	    */
	   private static final double DEG_TO_RAD = 0.017453292519943295; // Math.PI / 180.0;
	 public static final double getRotationInRadians(double degrees) 
	 {
	   return degrees * DEG_TO_RAD;
	 }
	 public double getRotationInRadians() 
	 {
	   synchronized (getLock())
	   {
	     return getRotationInRadians(rotationAngle);
	   }
	 }

	 /**
	  * The client rectangle and the device extents are the same state as the destination extents.
	  */
	 public void setClientRect(Rectangle clientRect) 
	 {
	   setDeviceExtents(clientRect);
	 }
	
	 public Rectangle getClientRect(Rectangle useW) 
	 {
	   return getDeviceExtents(useW);
	 }
	
	 
	 
	 public Rectangle getDeviceExtents()
	 {
            return getDeviceExtents(null);
	 }
	 
	 /**
	  * Converts the destination range to an AWT rectangle through toRectangle, handing useW to it.
	  */
	 public Rectangle getDeviceExtents(Rectangle useW)
	 {
	    synchronized (getLock())
	    {
	      return destinationExtents.toRectangle(useW);
	    }
	 }
	 
	 /**
	  * Sets the Extents rectangle.
	  * @param destRect the rectangle used as the destination extents.
	  */
	 public void setDeviceExtents(Rectangle destRect)
	 {
	   setDestinationExtents(new PAN_CtlRange(destRect));
	 }

	
	 public PAN_CtlRange getDestinationExtents() 
	 {
	   return getDestinationExtents(null);
	 }
	
	 /**
	  * Copies into useW when one is supplied, otherwise into a new range; the internal field is
	  * never returned.
	  */
	 public PAN_CtlRange getDestinationExtents(PAN_CtlRange useW) 
	 { 	 
	   synchronized (getLock())
	   {
	     if (useW == null)
	     {
	       useW = new PAN_CtlRange(destinationExtents);
	     }
	     else
	     {
	       useW.setRange(destinationExtents);
	     } 
	     return useW;
	   }
	 }
	
	 /**
	  * The destination coordinates to which the drawing area is transformed.
	  *
	  * @param destRect The coordinates(X,Y) to which the drawing area is 
	  * transformed.
	  */
	 public void setDestinationExtents(PAN_CtlRange destRect)
	 {
	   synchronized (getLock())
	   {
	     // A null range is ignored and triggers no rebuild.
	     if (destRect != null)
	     {
	       destinationExtents.setRange(destRect);
	       updateTransform();
	     }
	   }
	 }
	 public void setViewExtentsRange(PAN_CtlRange region)
	 {
	   setViewExtents(region);
	 }

	 public PAN_CtlRange getViewExtentsRange()
	 {
	   return getViewExtents();
	 }
	
	 public void setViewExtents(PAN_CtlRange region)
	 {
	    synchronized (getLock())
	    {
	      // A null region clears the view without a rebuild, so the transform keeps its last built
	      // value until another setter runs.
	      if (region != null)
	      {
	        if (viewExtents == null)
	        {
	          viewExtents = new PAN_CtlRange();
	        }
	        viewExtents.setRange(region);
	        updateTransform(); 
	      }
	      else 
	        {
	          this.viewExtents = null;
	        }
	    }
	 }
	
	 public PAN_CtlRange getViewExtents()
	 { 
	     // Returns a fresh copy, or null when no view is set.
	     synchronized (getLock())
	     {
	        if (this.viewExtents == null)
	        {
	          return null;
	        }
	        else
	        {
	          return new PAN_CtlRange(this.viewExtents);
	        }
	     }
	 }
	 
	
	 public void worldToDevice(PAN_CtlPoint point)
	 {
	   worldToDevice(point, point);
	 }

	
	 public PAN_CtlPoint worldToDevice(PAN_CtlPoint point, PAN_CtlPoint useW) 
	 {
          // The lock is held only while the reference is fetched; useW may be the same object as
          // point for in-place conversion.
          return getTransform().transformPoint(point, useW);    
	 } 
	 
	
	 /**
	  * A rotated rectangle maps to a parallelogram, so it is stored in the scratch polygon and
	  * replaced by that polygon's axis-aligned bounding box. Example: a unit square rotated 45
	  * degrees gives a box about 1.414 wide. Only x and y of min and max are rewritten.
	  */
	 public void worldToDevice(PAN_CtlRange rect)
	 {
	   // The scratch polygon has its own monitor, separate from the transform lock, so concurrent
	   // conversions do not overwrite each other's intermediate shape.
	   synchronized (scratchPolygon)
	   {
	     PAN_RectangularShape rectShape = 
                 getTransform().transformRange(rect, scratchPolygon).getBounds();
	     rect.min.setPoint(rectShape.getMinX(), rectShape.getMinY());
	     rect.max.setPoint(rectShape.getMaxX(), rectShape.getMaxY());
	   }
	 }
	
	 public void worldToDevice(PAN_Rectangle rect)
	 {
	   synchronized (scratchPolygon)
	   {
	     getTransform().transformRectangle(rect, scratchPolygon).getBounds(rect);
	   }
	 }
	
	 public void worldToDevice(PAN_CtlPolygon poly) 
	 {
	   // Transforms the polygon's own points in place, so no scratch shape is needed.
	   getTransform().transformPolygon(poly, poly);
	 }	

	
	 public void deviceToWorld(PAN_CtlPoint point)
	 {
	   deviceToWorld(point, point);
	 }

	
	 public PAN_CtlPoint deviceToWorld(PAN_CtlPoint fromDevice, PAN_CtlPoint toWorld) 
	 {
          return getInverseTransform().transformPoint(fromDevice, toWorld);    
	 }

	
	 /**
	  * Mirrors the range version of worldToDevice through the inverse transform, with the same
	  * bounding-box widening under rotation.
	  */
	 public void deviceToWorld(PAN_CtlRange rect)
	 {
	   synchronized (scratchPolygon)
	   {
	     PAN_RectangularShape rectShape = 
               getInverseTransform().transformRange(rect, scratchPolygon).getBounds(null);
	     rect.min.setPoint(rectShape.getMinX(), rectShape.getMinY());
	     rect.max.setPoint(rectShape.getMaxX(), rectShape.getMaxY());
	   }
	 }
	 
	 public void deviceToWorld(PAN_Rectangle rect)
	 {
	   synchronized (scratchPolygon)
	   {
	     getInverseTransform().transformRectangle(rect, scratchPolygon).getBounds(rect);
	   }
	 }

	
	 public void deviceToWorld(PAN_CtlPolygon poly)
	 {
	   getInverseTransform().transformPolygon(poly, poly); 
	 }
	
	 /**
	  * Sets the rotation angle in degrees.
	  */
	 public void setRotate(int rarg) 
	 {
	   setRotationAngle(rarg);
	 }
	
	 public void setRotationAngle(double angle)
	 {
	   synchronized (getLock())
	   {
	     // An exact double comparison; an equal angle skips the rebuild.
	     if ( angle == rotationAngle )
	     {
	     return;
	     }
	   rotationAngle = angle;
	   updateTransform();
	   }
	 }

	
	 public int getRotate() 
	 {
	   // The cast truncates toward zero: 89.9 gives 89 and -45.5 gives -45.
	   return (int)getRotationAngle();
	 }

	
	 public double getRotationAngle() 
	 {
	   synchronized (getLock())
	   {
	     return rotationAngle;
	   }
	 }
	
	 public void setFlip(int argFlip)
	 {
	   synchronized (getLock())
	   {
	     // An unchanged mask returns early with no rebuild.
	     if ( flip == argFlip )
	     {
	       return;
	     }
	     flip = argFlip;
	     updateTransform();
	   }
	 }
	
	 public int getFlip()
	 { 
	    synchronized (getLock())
	    {
	      return flip;
	    }
	 }
	 
	 /**
	  * Establishes a new size of a page.
	  */
	 public void setPageSize(PAN_CtlRange size)
	 {
	   synchronized (getLock())
	   {
	     // A null size is ignored and triggers no rebuild.
	     if (size != null)
	     {
	       pageSize.setRange(size);
	       updateTransform();
	     }
	   }
	 }
	
	 /**
	  * Returns a copy of the page size.
	  */
	 public PAN_CtlRange getPageSize()
	 {
	   return getPageSize(null);
	 }
	
	 public PAN_CtlRange getPageSize(PAN_CtlRange useW) 
	 {
	   // Same copy rule as getDestinationExtents: the page size field itself is never returned.
	   synchronized (getLock())
	   {
	     if (useW == null)
	     {
	       useW = new PAN_CtlRange(pageSize);
	     }
	     else
	     {
	       useW.setRange(pageSize);
	     }
	     return useW;
	   }
	 }

	
	 /**
	  * Sets the view extents and the page size, then recomputes the
	  * transformation.
	  *
	  * @param viewExtents The coordinates(X,Y) of the left top and the right bottom 
	  * corners of the source image displayed in the drawing area.
	  * @param pageSize The size of the page (document).
	  */
	 public void setExtents(PAN_CtlRange viewExtents,
	                        PAN_CtlRange pageSize) 
	{
	   // Null arguments leave the matching field unchanged, and a single rebuild covers both
	   // changes. Unlike the single setters, the fields are written before the lock is taken
	   // inside updateTransform.
	   if (viewExtents != null) 
	   {
	     if (this.viewExtents == null) 
	     {
	       this.viewExtents = new PAN_CtlRange();
	     }
	     this.viewExtents.setRange(viewExtents);
	   }
	   
	   if (pageSize != null) 
	   {
	     this.pageSize.setRange(pageSize);
	   }
	   
		   // Runs even when both arguments are null, which recomputes the current state.
		   updateTransform();
	}

}
