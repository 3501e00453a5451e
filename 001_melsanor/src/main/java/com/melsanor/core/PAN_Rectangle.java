/*
 * Holds an axis-aligned rectangle as a double origin plus width and height. Construction and
 * setRectangle turn negative sizes around so the stored origin is the minimum corner, and the
 * inherited min, max and center accessors read these fields through the getters. Point tests
 * produce outcode bit flags, which clipLine uses to clip segments, while intersect, union and add
 * build overlap and bounding boxes through setRectangle or setFrameFromDiagonal.
 */
package com.melsanor.core;

import java.awt.Rectangle;

/**
 * Represents a Rectangle in the pan coordinate
 * system.
 */
public class PAN_Rectangle extends PAN_RectangularShape {
   static final long serialVersionUID = -824778803053868685L;

   /**
    * setRectangle keeps width and height at zero or above; setX, setY, translate, scale and expand
    * write these fields directly and do not turn negative sizes around.
    */
   protected double x,y,width,height;
   
   /**
    * Bit flags that outcode ORs together, with 0 for a point inside; TOP marks a y below the
    * rectangle's y, so smaller y counts as the top side.
    */
   public static final int OUT_LEFT = 1;
   public static final int OUT_TOP = 2;
   public static final int OUT_RIGHT = 4;
   public static final int OUT_BOTTOM = 8;   
   
   /**
    * Initializes the rectangle to zero location and size
    */
   public PAN_Rectangle(){
      
   }
   
   /**
    * Initializes the rectangle to the given parameters
    * @param x The x coordinate to begin the rectangle
    * @param y The y coordinate to begin the rectangle
    * @param width The width of the rectangle
    * @param height The height of the rectangle
    */
   public PAN_Rectangle(double x, double y,
                        double width, double height) {
        setRectangle(x, y, width, height);
    }
   
   /**
    * Initializes the rectangle to the same dimensions
    * as the passed in parameter.
    */
   public PAN_Rectangle(PAN_Rectangle r){
      setRectangle(r);
   }
   
   /**
    * Initializes the rectangle to the dimensions of
    * the min and max
    */
   public PAN_Rectangle(PAN_CtlRange r){
      this.setFrameFromDiagonal(r.min, r.max);
   }
   
   public PAN_Rectangle(PAN_CtlPoint p, PAN_CtlDimensions d){
      setRectangle(p.x, p.y, d.getWidth(), d.getHeight());
   }
   
   public PAN_Rectangle(java.awt.Rectangle r){
      setRectangle(r);
   }
   
   public final int getType(){
      return TYPE_RECTANGLE;
   }
   
   public final double getX(){
      return x;
   }
   
   public final void setX(double _x){
      x=_x;
   }
   
   public final double getY(){
      return y;
   }
   
   public final void setY(double _y){
      y=_y;
   }
   
   public final double getWidth(){
      return width;
   }
   
   public final double getHeight(){
      return height;
   }
   
   public PAN_CtlPoint getLocation(){
      return new PAN_CtlPoint(x,y);
   }
   
   public PAN_CtlDimensions getSize(){
      return new PAN_CtlDimensions(width,height);
   }
   
   public boolean isEmpty(){
      return (width <= 0.0) || (height <= 0.0);
   }
   
   /**
    * Flips a negative size by moving the origin back by that amount, e.g. x=5, w=-10 becomes x=-5,
    * w=10, so afterwards the origin is the minimum corner.
    */
   public void setRectangle(double _x, double y, double w, double h){
      //negative width, launch into correct quadrant
      if(w<0){
         w=-w;
         _x-=w;
      }
      
      //negative height, launch into correct quadrant
      if(h<0){
         h=-h;
         y-=h;
      }
      
      //set new values
      width=w;
      height=h;
      x=_x;
      this.y=y;
   }
   
   public void setRectangle(PAN_Rectangle r){
      setRectangle(r.getX(), r.getY(), r.getWidth(), r.getHeight());
   }
   
   public void setRectangle(java.awt.Rectangle r){
      setRectangle(r.x,r.y,r.width, r.height);
   }
   

   
   /**
    * Cohen-Sutherland style classification: each axis adds at most one side flag, but a zero or
    * negative width or height sets both flags of that axis, so no point counts as inside. Points
    * on an edge get no flag, e.g. for (0,0,10,10) the point (10,5) returns 0.
    */
   public int outcode(double _x, double _y){
      int out = 0;
      if (width <= 0) {
         out |= OUT_LEFT | OUT_RIGHT;
      } else if (_x < x) {
         out |= OUT_LEFT;
      } else if (_x > x + width) {
         out |= OUT_RIGHT;
      }
      if (height <= 0) {
         out |= OUT_TOP | OUT_BOTTOM;
      } else if (_y < y) {
         out |= OUT_TOP;
      } else if (_y > y + height) {
         out |= OUT_BOTTOM;
      }
      return out;
   }
   
   public final PAN_Rectangle getBounds(){
      return new PAN_Rectangle(x,y,width,height);
   }
   
   public final PAN_Rectangle createIntersection(PAN_Rectangle r){
      return intersect(r,null);
   }
   
   
   public final PAN_Rectangle createUnion(PAN_Rectangle r){
      PAN_Rectangle u = new PAN_Rectangle();
      this.union(this,r,u);
      return u;
   }
   
   public final String toString() {
      return "PAN_Rectangle[x="+x+",y="+y+",w="+width+",h="+height+"]";
  }
   
   public final PAN_Line clipLine(double x1, double y1, double x2, double y2) {
      PAN_Line line = new  PAN_Line();
      return ( clipLine(x1, y1, x2, y2, line) ? line : null);
   }
   
   
   /**
    * While the endpoint codes share no flag, the outside endpoint is moved along the segment onto
    * the edge it violates and is coded again. The method returns false once both ends lie beyond
    * the same side, and true once both codes are 0. result may be null to only test. An inside
    * first endpoint is swapped with the second, so result can hold the endpoints in reverse order.
    */
   public boolean clipLine(double x1, double y1, double x2, double y2, PAN_Line result){
      int out1 = outcode(x1, y1);
      int out2 = outcode(x2, y2);
      double t;
      
      // clip the first end point against the borders until both ends are inside
      while ((out1 & out2) == 0) {
          if (out1 == 0) {
              if (out2 == 0) {
                  if(result!=null)
                     result.setLine(x1,y1,x2,y2);
                  return true;
              }
              t=x1; x1=x2; x2=t;
              t=y1; y1=y2; y2=t;
              int o=out1; out1=out2; out2=o;
          }
          
          if ((out1 & (OUT_LEFT | OUT_RIGHT)) != 0) {
              double x = this.getX();
              if ((out1 & OUT_RIGHT) != 0) {
                  x += this.getWidth();
              }
              // Interpolates y on the vertical edge; x2 differs from x1 here, because equal x
              // values would give both ends the same left or right flag and end the loop.
              y1 = y1 + (x - x1) * (y2 - y1) / (x2 - x1);
              x1 = x;
          } else if ((out1 & (OUT_TOP | OUT_BOTTOM)) != 0) {
              double y = this.getY();
              if ((out1 & OUT_BOTTOM) != 0) {
                  y += this.getHeight();
              }
              x1 = x1 + (y - y1) * (x2 - x1) / (y2 - y1);
              y1 = y;
          }
          out1 = outcode(x1, y1);
      }
      
      return false;
   }
   
   public final boolean intersectsLine(double x1, double y1, double x2, double y2) {
      return clipLine(x1,y1,x2,y2,null);
  }
   
   public final boolean intersectsLine(PAN_Line l) {
       return intersectsLine(l.getX1(), l.getY1(), l.getX2(), l.getY2());
  }
   
   public int outcode(PAN_CtlPoint p){
      return outcode(p.getX(),p.getY());
   }
   
   public void setFrame(double x, double y, double w, double h){
      this.setRectangle(x, y, w, h);
   }
   
   /**
    * Half-open test: the left and top edges are inside and the right and bottom edges are not, so
    * with (0,0,10,10) the point (0,0) is contained and (10,5) is not.
    */
   public final boolean contains(double X, double Y) {
      double _x = this.getX();
      double _y = this.getY();
      return (X >= _x) && (Y >= _y) && (X < _x + this.getWidth()) && (Y < _y + this.getHeight());
   }
   
   public final boolean contains(PAN_CtlPoint p) {
      return contains(p.x,p.y);
   }
   
   public final boolean intersects(PAN_Rectangle r) {
      return intersects(r.getX(), r.getY(), r.getWidth(), r.getHeight());
  }
   
   /**
    * Strict overlap on both axes, so rectangles that only share an edge, e.g. (0,0,10,10) and
    * (10,0,5,5), do not intersect.
    */
   public final boolean intersects(double X, double Y, double W, double H) {
      double _x = this.getX();
      double _y = this.getY();
      return (X + W > _x) && (Y + H > _y) && (X < _x + this.getWidth()) && (Y < _y + this.getHeight());
  }
   
   public boolean intersects(PAN_CtlPoint p, PAN_CtlDimensions d) {
      return intersects(p.x, p.y, d.getWidth() , d.getHeight());
  }
   
   /**
    * Builds the four edge segments of this rectangle in turn around the frame and tests each
    * against r with PAN_Line.intersects, stopping at the first one that reports a hit.
    */
   public final boolean intersectsBorder(PAN_Rectangle r){
      double _x = this.getX();
      double _y = this.getY();
      double _w = this.getWidth();
      double _h = this.getHeight();
      PAN_Line l1 = new PAN_Line(_x,_y,_x,_y+_h);
      PAN_Line l2 = new PAN_Line(_x,_y+_h,_x+_w,_y+_h);
      PAN_Line l3 = new PAN_Line(_x+_w,_y+_h,_x+_w,_y);
      PAN_Line l4 = new PAN_Line(_x+_w,_y,_x,_y);
      return (l1.intersects(r) || l2.intersects(r) || l3.intersects(r) || l4.intersects(r));
   }
   
   /**
    * Unlike the point test, the far edges are inclusive here, so a rectangle equal to this one is
    * contained.
    */
   public boolean contains(double X, double Y, double W, double H) {
      double _x = this.getX();
      double _y = this.getY();
      return (X >= _x) && (Y >= _y) && (X + W <= _x + this.getWidth()) && (Y + H <= _y + this.getHeight());
  }
   
   public boolean contains(PAN_CtlPoint p, PAN_CtlDimensions d) {
      return contains(p.x,p.y,d.getWidth(),d.getHeight());
  }
   
   /**
    * Takes the larger minimums and the smaller maximums and clamps a missing overlap to zero size,
    * e.g. (0,0,10,10) with (20,0,5,5) gives (20,0,0,5). A null dest is replaced by a new
    * rectangle.
    */
   public static PAN_Rectangle intersect(PAN_Rectangle src1, PAN_Rectangle src2, PAN_Rectangle dest) {
      if(dest ==null) dest = new PAN_Rectangle();
      double x1 = Math.max(src1.getMinX(), src2.getMinX());
      double y1 = Math.max(src1.getMinY(), src2.getMinY());
      double x2 = Math.min(src1.getMaxX(), src2.getMaxX());
      double y2 = Math.min(src1.getMaxY(), src2.getMaxY());
      dest.setRectangle(x1, y1, Math.max(x2-x1, 0), Math.max(y2-y1, 0));
      return dest;
  }
   
   public final PAN_Rectangle intersect(PAN_Rectangle src2, PAN_Rectangle dest) {
      return intersect(this, src2, dest);
  }
   
   /**
    * Writes the bounding box of both sources into dest; unlike intersect, no rectangle is created
    * for a null dest.
    */
   public static void union(PAN_Rectangle src1, PAN_Rectangle src2, PAN_Rectangle dest) {
      double x2 = Math.max(src1.getMaxX(), src2.getMaxX());
      double y2 = Math.max(src1.getMaxY(), src2.getMaxY());
      double x1 = Math.min(src1.getMinX(), src2.getMinX());
      double y1 = Math.min(src1.getMinY(), src2.getMinY());
      dest.setFrameFromDiagonal(x1, y1, x2, y2);
  }
   
   /**
    * Grows the rectangle just enough to take in the point, e.g. (0,0,10,10) plus (15,-5) becomes
    * (0,-5,15,15).
    */
   public final void add(double _x, double _y) {
      double x1 = Math.min(getMinX(), _x);
      double x2 = Math.max(getMaxX(), _x);
      double y1 = Math.min(getMinY(), _y);
      double y2 = Math.max(getMaxY(), _y);
      setRectangle(x1, y1, x2 - x1, y2 - y1);
  }
   
   public final void add(PAN_CtlPoint _p){
         add(_p.getX(),_p.getY());
   }
   
   public final void add(PAN_Rectangle r) {
      double x1 = Math.min(getMinX(), r.getMinX());
      double x2 = Math.max(getMaxX(), r.getMaxX());
      double y1 = Math.min(getMinY(), r.getMinY());
      double y2 = Math.max(getMaxY(), r.getMaxY());
      setRectangle(x1, y1, x2 - x1, y2 - y1);
  }

   
   
   public final boolean equals(Object _obj) {
      if (_obj == this) {
          return true;
      }
      if (_obj instanceof PAN_Rectangle) {
          PAN_Rectangle _r = (PAN_Rectangle) _obj;
          return ((this.getX() == _r.getX()) &&
                  (this.getY() == _r.getY()) &&
                  (this.getWidth() == _r.getWidth()) &&
                  (this.getHeight() == _r.getHeight()));
      }
      return false;
  }
   
   
   public final void translate(double _x, double _y){
      x+=_x;
      y+=_y;
   }
   
   /**
    * Multiplies the origin as well as the size, so this scales about (0,0) rather than about the
    * rectangle; scaleCentered keeps the center instead.
    */
   public final  void scale(double scale){
      x*=scale;
      y*=scale;
      width*=scale;
      height*=scale;
   }
   
   public final void scale(double w, double h){
      x*=w;
      y*=h;
      width*=w;
      height*=h;
   }
   
   public final void scale(PAN_CtlPoint p){
      x*=p.x;
      y*=p.y;
      width*=p.x;
      height*=p.y;
   }
   
   /**
    * Keeps the center fixed: (0,0,10,10) scaled by 2 and 2 keeps center (5,5) and becomes
    * (-5,-5,20,20).
    */
   public final void scaleCentered(double w,double h){
      double centerx=this.getCenterX();
      double centery=this.getCenterY();
      
      width*=w;
      height*=h;
      x=centerx-(0.5*width);
      y=centery-(0.5*height);
   }
   
   /**
    * Rounds each field on its own with Math.rint, which takes halves to the even integer, e.g. 2.5
    * to 2 and 3.5 to 4.
    */
   public final Rectangle getRectangle(){
      return new Rectangle((int) Math.rint(this.getX()), (int) Math.rint(this.getY()), 
                           (int)Math.rint(this.getWidth()), (int)Math.rint(this.getHeight()));
   }
   
   /**
    * Reuses p when given, clearing its points and cached bounds first, then adds the origin
    * corner, the max-x corner, the max corner and the max-y corner in that order.
    */
   public final PAN_CtlPolygon to2DPolygon(PAN_CtlPolygon p){
      if(p==null){
         p=new PAN_CtlPolygon(4);
      } else{
         p.ensureCapacity(4);
         p.npoints=0;
         p.bounds=null;
      }
      p.addPoint(getX(),getY());
      p.addPoint(getMaxX(),getY());
      p.addPoint(getMaxX(),getMaxY());
      p.addPoint(getX(),getMaxY());
      return p;
   }
   
   /*
    * Gives this rectangle equal expansion
    */
   public final void expand(double d){
      this.expand(d,d);
   }
   
   /**
    * Moves each side outward by dx or dy, so the size grows by twice the amount, whereas dilate in
    * PAN_RectangularShape grows the total size by r.
    */
   public final void expand(double dx, double dy){
      x=x-dx;
      y=y-dy;
      width=width+(2*dx);
      height=height+(2*dy);
   }
}
