/*
 * Abstract base for shapes framed by a rectangle: subclasses supply getX, getY, getWidth,
 * getHeight, isEmpty and setFrame(x,y,w,h), and every min, max, center and frame accessor here is
 * computed from those four getters. All other setFrame forms, the diagonal and center builders,
 * erode and dilate go through the abstract setFrame, so a subclass's handling of sizes there
 * applies to them all.
 */
package com.melsanor.core;

/**
 * Base class for shapes described by a rectangular frame.
 */
public abstract class PAN_RectangularShape implements PAN_Shape, Cloneable {
   static final long serialVersionUID = -1842779009024732873L;
   
   protected PAN_RectangularShape(){
   }
   
   
   // Frame accessors
   
   public abstract double getX();

   public abstract double getY();
   
   public abstract double getWidth();
   
   public abstract double getHeight();
   
   public double getMinX() {
           return getX();
   }
   
   public double getMinY() {
           return getY();
   }
   
   public PAN_CtlPoint getMin(){
      return new PAN_CtlPoint(this.getMinX(), this.getMinY());
   }
   
   public double getMaxX() {
           return getX() + getWidth();
   }
   
   public double getMaxY() {
           return getY() + getHeight();
   }
   
   public PAN_CtlPoint getMax(){
      return new PAN_CtlPoint(this.getMaxX(),this.getMaxY());
   }

   public double getCenterX() {
           return getX() + getWidth() * 0.5;
   }
   
   public double getCenterY() {
           return getY() + getHeight() * 0.5;
   }
   
   public PAN_CtlPoint getCenter(){
      return new PAN_CtlPoint(this.getCenterX(), this.getCenterY());
   }
   
   /**
    * Returns a new PAN_Rectangle, so changing it does not move this shape.
    */
   public PAN_Rectangle getFrame() {
           return new PAN_Rectangle(getX(), getY(), getWidth(), getHeight());
   }
   
   public abstract boolean isEmpty();


   // PAN_RectangularShape methods
   
   public abstract void setFrame(double x, double y, double w, double h);

   public void setFrame(PAN_CtlPoint loc, PAN_CtlDimensions size) {
           setFrame(loc.getX(), loc.getY(), size.getWidth(), size.getHeight());
   }

   public void setFrame(PAN_Rectangle r) {
           setFrame(r.getX(), r.getY(), r.getWidth(), r.getHeight());
   }
   
   public void setFrame(PAN_CtlRange r){
      this.setFrameFromDiagonal(r.min, r.max);
   }
   
   /**
    * Orders the coordinates so the size is never negative: corners (10,2) and (4,8) give x=4, y=2,
    * w=6, h=6.
    */
   public void setFrameFromDiagonal(double x1, double y1, double x2, double y2) {
           setFrame(Math.min(x1, x2), Math.min(y1, y2), Math.abs(x1 - x2), Math.abs(y1 - y2));
   }
   
   public void setFrameFromDiagonal(PAN_CtlPoint p1, PAN_CtlPoint p2) {
           setFrameFromDiagonal(p1.getX(), p1.getY(), p2.getX(), p2.getY());
   }
   
   /**
    * The corner may lie on any side of the center: center (5,5) with corner (8,1) gives half sizes
    * 3 and 4 and the frame (2,1,6,8).
    */
   public void setFrameFromCenter(double centerX, double centerY,
                                  double cornerX, double cornerY){
           double halfHeight = Math.abs(cornerY - centerY);
           double halfWidth = Math.abs(cornerX - centerX);
           setFrame(centerX - halfWidth, centerY - halfHeight,
                    halfWidth * 2.0, halfHeight * 2.0);
   }
   
   public void setFrameFromCenter(PAN_CtlPoint loc, PAN_CtlPoint corner) {
           setFrameFromCenter(loc.getX(), loc.getY(), corner.getX(), corner.getY());
   }

   
   /**
    * r is the total shrink, with half taken from each side: erode(4) on (0,0,10,10) gives
    * (2,2,6,6), and an r larger than a size passes a negative size to setFrame.
    */
   public void erode(double r){
      double halfr = 0.5 * r;
      setFrame(getX() + halfr, getY() + halfr, getWidth() - r, getHeight() - r);
   }
   
   /**
    * Inverse of erode: dilate(4) on (0,0,10,10) gives (-2,-2,14,14).
    */
   public void dilate(double r){
      double halfr = 0.5 * r;
      setFrame(getX() - halfr, getY() - halfr, getWidth() + r, getHeight() + r);
   }
   
   public void translate(PAN_CtlPoint loc){
      translate(loc.x,loc.y);
   }
   
   public boolean contains(PAN_CtlPoint loc){
      return contains(loc.getX(),loc.getY());
   }
   
   public boolean intersects(PAN_Rectangle r){
      return intersects(r.getX(),r.getY(),r.getWidth(),r.getHeight());
   }
   
   public boolean contains(PAN_Rectangle r){
      return contains(r.getX(),r.getY(),r.getWidth(),r.getHeight());
   }
   
   // Object methods

   public Object clone() {
           // Object.clone copies the fields into a new instance of the runtime subclass, and
           // fields that hold objects are shared rather than copied.
           try {
                   return super.clone();
           } catch (CloneNotSupportedException e) {
                   // this should never happen since PAN_RectangularShape implements Cloneable
                   throw new InternalError();
           }
   }
}
