/*
 * Base for geometry visitors that hit-test a point against shapes within a tolerance. Every visit
 * method does nothing here, so subclasses override the shapes they handle and record results in
 * hitDistance, hitPoint and closestPoint. hasHit reports a hit once hitDistance leaves -1.
 * hitTestLine and hitTestArc return a distance or -1 and write the nearest point into their last
 * argument, reusing scratch points and a lazily made ArcWorkspace held by the instance.
 */
package com.melsanor.cmf.displaylist;

import com.melsanor.core.PAN_CtlPoint;
import com.melsanor.core.Pan2DArc;
import com.melsanor.core.Pan2DGeometry;
import com.melsanor.core.Pan2DGeometryVisitor;
import com.melsanor.core.Pan2DLine;
import com.melsanor.core.Pan2DPath;
import com.melsanor.core.Pan2DPoint;
import com.melsanor.core.Pan2DPoly;
import com.melsanor.core.Pan2DPolyPolygon;
import com.melsanor.core.Pan2DRectangle;
import com.melsanor.core.Pan2DTextBBox;
import com.melsanor.util.ArcWorkspace;
import com.melsanor.util.GeometryUtil;

abstract class GeometryHitTester
  implements Pan2DGeometryVisitor
{
  /**
   * Returned by the hit tests on a miss and held in hitDistance until something is hit; hasHit
   * compares against it.
   */
  public static final double NO_HIT = -1.0D;
  public static final double EPSILON = 1.0E-007D;
  /**
   * Starts at Double.MAX_VALUE and is changed only through setMinDistance.
   */
  protected double minDistance;
  protected PAN_CtlPoint hitPoint;
  protected PAN_CtlPoint closestPoint;
  protected PathHelper pathHelper;
  private GeometryHelper geometryHelper;
  protected double hitDistance;
  private ArcWorkspace arcHelper;
  private PAN_CtlPoint tempDirection;
  private PAN_CtlPoint tempOffset;
  private PAN_CtlPoint tempCenter;
  private Pan2DLine tempLine;
  
  protected abstract Pan2DGeometry getGeometry();
  
  GeometryHitTester()
  {
    minDistance = Double.MAX_VALUE;
    
    hitPoint = new PAN_CtlPoint();
    closestPoint = new PAN_CtlPoint();
    pathHelper = null;
    geometryHelper = null;
    hitDistance = -1.0D;arcHelper = null;
    
    tempDirection = new PAN_CtlPoint();
    tempOffset = new PAN_CtlPoint();
    tempCenter = new PAN_CtlPoint();
    tempLine = new Pan2DLine();
  }
  
  public void setMinDistance(double paramDouble)
  {
    minDistance = paramDouble;
  }
  
  public boolean hasHit()
  {
    return hitDistance != -1.0D;
  }
  
  public PAN_CtlPoint getHitPoint()
  {
    return hitPoint;
  }
  
  public PAN_CtlPoint getClosestPoint()
  {
    return closestPoint;
  }
  
  public double getHitDistance()
  {
    return hitDistance;
  }
  
  public void visitPoint(Pan2DPoint paramPan2DPoint) {}
  
  public void visitLine(Pan2DLine paramPan2DLine) {}
  
  public void visitArc(Pan2DArc paramPan2DArc) {}
  
  public void visitPoly(Pan2DPoly paramPan2DPoly) {}
  
  public void visitPolyPolygon(Pan2DPolyPolygon paramPan2DPolyPolygon) {}
  
  public void visitRectangle(Pan2DRectangle paramPan2DRectangle) {}
  
  public void visitTextBBox(Pan2DTextBBox paramPan2DTextBBox) {}
  
  public void visitPath(Pan2DPath paramPan2DPath) {}
  
  /**
   * Created on first request and reused afterwards, as is the geometry helper below.
   */
  protected PathHelper getPathHelper()
  {
    if (pathHelper == null) {
      pathHelper = new PathHelper();
    }
    return pathHelper;
  }
  
  protected GeometryHelper getGeometryHelper()
  {
    if (geometryHelper == null) {
      geometryHelper = new GeometryHelper();
    }
    return geometryHelper;
  }
  
  // Mode 0 clamps to the segment, mode 2 only clamps before the start point
  protected double hitTestLine(Pan2DLine paramPan2DLine, PAN_CtlPoint paramPAN_CtlPoint1, int paramInt, double paramDouble, PAN_CtlPoint paramPAN_CtlPoint2)
  {
    // Returns the distance from the point to the line, or -1 when it is beyond the tolerance, and
    // writes the nearest point into the last argument; mode values other than 0 and 2 measure
    // against the unbounded line. In mode 0, a point outside the segment's bounding box widened by
    // the tolerance is rejected before any arithmetic.
    if ((paramInt == 0) && ((paramPAN_CtlPoint1.x + paramDouble < Math.min(paramPan2DLine.p1.x, paramPan2DLine.p2.x)) || (paramPAN_CtlPoint1.x - paramDouble > Math.max(paramPan2DLine.p1.x, paramPan2DLine.p2.x)) || (paramPAN_CtlPoint1.y + paramDouble < Math.min(paramPan2DLine.p1.y, paramPan2DLine.p2.y)) || (paramPAN_CtlPoint1.y - paramDouble > Math.max(paramPan2DLine.p1.y, paramPan2DLine.p2.y)))) {
      return -1.0D;
    }
    double d2;
    // A zero-length line has no direction to divide by, so its first point is the nearest point,
    // with parameter 0.
    if ((paramPan2DLine.p1.x == paramPan2DLine.p2.x) && (paramPan2DLine.p1.y == paramPan2DLine.p2.y))
    {
      paramPAN_CtlPoint2.setPoint(paramPan2DLine.p1);
      d2 = 0.0D;
    }
    else
    {
      tempDirection.setPoint(paramPan2DLine.p2);
      tempDirection.offset(paramPan2DLine.p1);
      
      PAN_CtlPoint localPAN_CtlPoint1 = tempDirection;
      
      tempOffset.setPoint(paramPAN_CtlPoint1);
      tempOffset.offset(paramPan2DLine.p1);
      
      PAN_CtlPoint localPAN_CtlPoint2 = tempOffset;
      
      // Projection parameter of the point onto the line
      d2 = (localPAN_CtlPoint1.x * localPAN_CtlPoint2.x + localPAN_CtlPoint1.y * localPAN_CtlPoint2.y) / (localPAN_CtlPoint1.x * localPAN_CtlPoint1.x + localPAN_CtlPoint1.y * localPAN_CtlPoint1.y);
      // Scaling the direction by the parameter and adding it to the first point gives the
      // projected point.
      localPAN_CtlPoint1.scale(d2);
      paramPAN_CtlPoint2.setPoint(paramPan2DLine.p1.x + localPAN_CtlPoint1.x, paramPan2DLine.p1.y + localPAN_CtlPoint1.y);
    }
    double d1 = paramPAN_CtlPoint1.distanceFrom(paramPAN_CtlPoint2);
    if (d1 <= paramDouble)
    {
      // A parameter below 0 lies before the first point, which then becomes the nearest point and
      // must be strictly inside the tolerance. Take a segment from (0,0) to (10,0) and the point
      // (-2,1) with tolerance 3: the parameter is -0.2, and the result is the distance to (0,0),
      // about 2.24.
      if (((paramInt == 0) || (paramInt == 2)) && (d2 < 0.0D))
      {
        d1 = paramPAN_CtlPoint1.distanceFrom(paramPan2DLine.p1);
        if (d1 < paramDouble) {
          paramPAN_CtlPoint2.setPoint(paramPan2DLine.p1);
        } else {
          d1 = -1.0D;
        }
      }
      else if ((paramInt == 0) && (d2 > 1.0D))
      {
        d1 = paramPAN_CtlPoint1.distanceFrom(paramPan2DLine.p2);
        if (d1 < paramDouble) {
          paramPAN_CtlPoint2.setPoint(paramPan2DLine.p2);
        } else {
          d1 = -1.0D;
        }
      }
    }
    else {
      d1 = -1.0D;
    }
    return d1;
  }
  
  /**
   * Returns the distance to the nearest arc point or -1, writing that point into the last
   * argument. findClosestPoint is given the arc's filled flag. For an open arc, the nearest point
   * must then lie on the arc itself, or the fill mode decides which extra edges may take the hit.
   */
  protected double hitTestArc(Pan2DArc paramPan2DArc, PAN_CtlPoint paramPAN_CtlPoint1, double paramDouble, PAN_CtlPoint paramPAN_CtlPoint2)
  {
    if ((!GeometryUtil.findClosestPoint(paramPan2DArc, paramPAN_CtlPoint1, paramDouble, paramPAN_CtlPoint2, paramPan2DArc.isFilled(), 
      getArcHelper())) || (paramPAN_CtlPoint1.distanceSquareFrom(paramPAN_CtlPoint2) > paramDouble * paramDouble)) {
      return -1.0D;
    }
    if (!paramPan2DArc.isClosed())
    {
      int i = 0;
      // A nearest point that lies on the arc counts as a hit without testing any edges.
      if (paramPan2DArc.contains(paramPAN_CtlPoint2))
      {
        i = 1;
      }
      else
      {
        PAN_CtlPoint localPAN_CtlPoint = tempCenter;
        // Fill mode 2 tests the two lines from the centre. A hit on the first lowers the tolerance
        // to its distance, so the second line only counts when it is no farther.
        if (paramPan2DArc.getFillMode() == 2)
        {
          localPAN_CtlPoint.setPoint(paramPan2DArc.getEndPoint());
          localPAN_CtlPoint.offset(paramPan2DArc.getCenter());
          
          Pan2DLine localPan2DLine1 = tempLine;
          localPan2DLine1.setLine(paramPan2DArc.getCenter(), localPAN_CtlPoint, (byte)0);
          
          double d1 = hitTestLine(localPan2DLine1, paramPAN_CtlPoint1, 0, paramDouble, 
            paramPAN_CtlPoint2);
          if (d1 != -1.0D)
          {
            paramDouble = d1;
            i = 1;
          }
          localPAN_CtlPoint.setPoint(paramPan2DArc.getStartPoint());
          localPAN_CtlPoint.offset(paramPan2DArc.getCenter());
          localPan2DLine1.setLine(paramPan2DArc.getCenter(), localPAN_CtlPoint, (byte)0);
          if (hitTestLine(localPan2DLine1, paramPAN_CtlPoint1, 0, paramDouble, paramPAN_CtlPoint2) != -1.0D) {
            i = 1;
          }
        }
        else if (paramPan2DArc.getFillMode() == 1)
        {
          localPAN_CtlPoint.setPoint(paramPan2DArc.getEndPoint());
          localPAN_CtlPoint.offset(paramPan2DArc.getStartPoint());
          
          Pan2DLine localPan2DLine2 = tempLine;
          localPan2DLine2.setLine(paramPan2DArc.getStartPoint(), paramPan2DArc.getEndPoint(), (byte)0);
          if (hitTestLine(localPan2DLine2, paramPAN_CtlPoint1, 0, paramDouble, paramPAN_CtlPoint2) != -1.0D) {
            i = 1;
          }
        }
        else
        {
          // Any other fill mode accepts an endpoint strictly inside the tolerance and picks the
          // nearer of the two; comparing squared distances avoids square roots.
          double d2 = paramPAN_CtlPoint1.distanceSquareFrom(paramPan2DArc.getStartPoint());
          double d3 = paramPAN_CtlPoint1.distanceSquareFrom(paramPan2DArc.getEndPoint());
          double d4 = paramDouble * paramDouble;
          if ((d2 < d4) || (d3 < d4))
          {
            paramPAN_CtlPoint2.setPoint(d2 < d3 ? paramPan2DArc.getStartPoint() : paramPan2DArc.getEndPoint());
            i = 1;
          }
        }
      }
      if (i == 0) {
        return -1.0D;
      }
    }
    // Closed arcs skip the edge checks and take the distance straight from the point found by
    // findClosestPoint.
    return paramPAN_CtlPoint1.distanceFrom(paramPAN_CtlPoint2);
  }
  
  /**
   * Created on the first arc test and reused by every later one.
   */
  private ArcWorkspace getArcHelper()
  {
    if (arcHelper == null) {
      arcHelper = new ArcWorkspace(2);
    }
    return arcHelper;
  }
}
