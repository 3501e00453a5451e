package com.melsanor.jvue3d.gl;

import com.melsanor.core.PAN_CtlPoint;
import com.melsanor.util.Util;

import java.awt.Color;

import javax.media.opengl.GL;

/**
 * This class provides utility methods used for generating primitives in
 * OpenGL applications.
 */
public class GlPrimitives{

    /**
     * Returns the specified color as a vector of four float values.
     */
    public static final float[] toRgbaFloats(Color color,double alpha) throws IllegalArgumentException{
        // Alpha must lie in [0,1]; the message names the color when both the color and the alpha
        // are bad.
        if(color==null||alpha<0.0||alpha>1.0) throw new IllegalArgumentException("Invalid "+((color==null)? "color object":"transparency"));
        // Color channels are 0..255, so 255 maps to 1.0f and 128 maps to about 0.502f.
        float r=color.getRed()/255.0f;
        float g=color.getGreen()/255.0f;
        float b=color.getBlue()/255.0f;
        return new float[]{r,g,b,(float)alpha};

    }//toRgbaFloats

    /**
     * Returns the specified color as a vector of four float values.
     */
    public static final float[] rgbCodeToRgbaFloats(int rgb,double alpha) throws IllegalArgumentException{
        // Rejects codes that Util.isRGB refuses before building a Color, so bad codes fail with
        // IllegalArgumentException.
        if(Util.isRGB(rgb)==false) throw new IllegalArgumentException("Invalid RGB code");
        return GlPrimitives.toRgbaFloats(new Color(rgb),alpha);
    }//rgbCodeToRgbaFloats

    /**
     * Returns the specified color as a vector of three float values.
     */
    public static final float[] toRgbFloats(Color color) throws IllegalArgumentException{
        if(color==null) throw new IllegalArgumentException("Invalid color object");
        float r=color.getRed()/255.0f;
        float g=color.getGreen()/255.0f;
        float b=color.getBlue()/255.0f;
        return new float[]{r,g,b};

    }//toRgbFloats

    /**
     * Returns the specified color as a vector of three float values.
     */
    public static final float[] rgbCodeToRgbFloats(int rgb) throws IllegalArgumentException{
        if(Util.isRGB(rgb)==false) throw new IllegalArgumentException("Invalid RGB code");
        return GlPrimitives.toRgbFloats(new Color(rgb));
    }//rgbCodeToRgbFloats

    /**
     * Returns the specified position as a vector of four float values.
     */
    public static final float[] pointToRgbaFloats(PAN_CtlPoint pos,double alpha) throws IllegalArgumentException{
        if(pos==null) throw new IllegalArgumentException("Invalid position");
        // Packs the x, y and z coordinates plus alpha into an RGBA-shaped vector, for GL calls
        // that take four floats such as light positions.
        return new float[]{(float)pos.x,(float)pos.y,(float)pos.z,(float)alpha};

    }//pointToRgbaFloats

    /**
     * Returns the specified position as a vector of three float values.
     */
    public static final float[] pointToXyzFloats(PAN_CtlPoint pos) throws IllegalArgumentException{
        if(pos==null) throw new IllegalArgumentException("Invalid position");
        return new float[]{(float)pos.x,(float)pos.y,(float)pos.z};
    }//pointToXyzFloats

    /**
     * Returns the equivalent GL light enum; throws if the index is not supported.
     */
    public static final int lightIndexToEnum(int index) throws IllegalArgumentException{
        // Only indices 0..7 are accepted, GL_LIGHT0 through GL_LIGHT7; GL_LIGHT0+index relies on
        // those enums being consecutive.
        if(index<0||index>=8) throw new IllegalArgumentException("Not supported light index "+index);
        return GL.GL_LIGHT0+index;
    }//lightIndexToEnum

    /**
     * Draws a marker as a filled polygon at each specified position.
     */
    public static final void drawMarkers(GL gl,PAN_CtlPoint[] positions,PAN_CtlPoint x,PAN_CtlPoint y,double radius){
        // Small radii use cheaper shapes: below 2 a triangle, below 3 a quad, otherwise an
        // approximated circle.
        if(radius<2.0d) GlPrimitives.drawTriangles(gl,positions,x,y,radius);
        else if(radius<3.0d) GlPrimitives.drawQuads(gl,positions,x,y,radius);
        else{
            PAN_CtlPoint x1=x;
            PAN_CtlPoint y1=y;
            // The side count is twice the radius, capped at 12; radius 4 gives 8 sides (45 degrees
            // each), and radius 6 or more gives 12.
            double nsides=Math.min(radius*2.0d,12.0d);
            // nsides is a double, so a radius like 3.5 gives 7 sides with a 2*PI/7 step.
            double theta=2.0d*Math.PI/nsides;
            for(int i=0;i<positions.length;i++){
                PAN_CtlPoint pos=positions[i];
                gl.glBegin(GL.GL_POLYGON);
                try{
                    // The loop runs to side==nsides inclusive, repeating the first vertex to close
                    // the ring; with a fractional nsides the last vertex falls short of a full
                    // turn.
                    for(int side=0;side<=nsides;side++){
                        double cos=Math.cos(theta*side);
                        double sin=Math.sin(theta*side);
                        // The offset is radius*(x*cos + y*sin), a circle in the plane spanned by
                        // the x and y axis vectors, which are assumed to be unit length.
                        double dx=(radius*(x1.x*cos+y1.x*sin));
                        double dy=(radius*(x1.y*cos+y1.y*sin));
                        double dz=(radius*(x1.z*cos+y1.z*sin));
                        gl.glVertex3d(pos.x+dx,pos.y+dy,pos.z+dz);
                    }
                }finally{
                    // glEnd sits in finally so that an exception inside glBegin/glEnd never leaves
                    // GL in an unbalanced begin state.
                    gl.glEnd();
                }
            }
        }//else
    }//drawMarkers

    /**
     * Draws filled quadrilaterals at the specified positions affine to the
     * specified scaled set of axes.
     */
    public static final void drawQuads(GL gl,PAN_CtlPoint[] positions,PAN_CtlPoint x,PAN_CtlPoint y,double scale){
        final PAN_CtlPoint _x=new PAN_CtlPoint(x).scale(scale);
        final PAN_CtlPoint _y=new PAN_CtlPoint(y).scale(scale);
        final PAN_CtlPoint center=new PAN_CtlPoint();
        gl.glBegin(GL.GL_QUADS);
        try{
            for(int i=0;i<positions.length;i++){
                center.setPoint(positions[i]);
                // Moves to the lower-left corner, pos - x/2 - y/2, then walks the corners in
                // order: +x, +y, then back by x.
                center.add(_x,-0.5d).add(_y,-0.5d);
                gl.glVertex3d(center.x,center.y,center.z);
                center.translate(_x);
                gl.glVertex3d(center.x,center.y,center.z);
                center.translate(_y);
                gl.glVertex3d(center.x,center.y,center.z);
                center.offset(_x);
                gl.glVertex3d(center.x,center.y,center.z);
            }
        }finally{
            // A single GL_QUADS batch holds every position, so the positions array must not be
            // null and no element may be null.
            gl.glEnd();
        }
    }//drawQuads

    /**
     * Draws filled quadrilaterals at the specified positions affine to the
     * specified scaled set of axes.
     */
    public static final void drawQuadsOffset(GL gl,PAN_CtlPoint[] positions,
      PAN_CtlPoint x,PAN_CtlPoint y,double scale)
    {
        // Half-scaled axes put the four vertices at pos-x, pos+y, pos+x and pos-y, a diamond whose
        // diagonals are scale long.
        final PAN_CtlPoint _x=new PAN_CtlPoint(x).scale(scale*0.5d);
        final PAN_CtlPoint _y=new PAN_CtlPoint(y).scale(scale*0.5d);
        final PAN_CtlPoint center=new PAN_CtlPoint();
        gl.glBegin(GL.GL_QUADS);
        try{
            for(int i=0;i<positions.length;i++){
                final PAN_CtlPoint pos=positions[i];
                center.setPoint(pos);
                center.offset(_x);
                gl.glVertex3d(center.x,center.y,center.z);
                center.setPoint(pos);
                center.translate(_y);
                gl.glVertex3d(center.x,center.y,center.z);
                center.setPoint(pos);
                center.translate(_x);
                gl.glVertex3d(center.x,center.y,center.z);
                center.setPoint(pos);
                center.offset(_y);
                gl.glVertex3d(center.x,center.y,center.z);
            }
        }finally{
            gl.glEnd();
        }
    }//drawQuadsOffset

    /**
     * Draws filled triangles at the specified positions affine to the specified
     * scaled set of axes.
     */
    public static final void drawTriangles(GL gl,PAN_CtlPoint[] positions,PAN_CtlPoint x,PAN_CtlPoint y,double scale){
        final PAN_CtlPoint _x=new PAN_CtlPoint(x).scale(scale*0.5d);
        final PAN_CtlPoint _y=new PAN_CtlPoint(y).scale(scale*0.5d);
        final PAN_CtlPoint center=new PAN_CtlPoint();
        gl.glBegin(GL.GL_TRIANGLES);
        try{
            for(int i=0;i<positions.length;i++){
                final PAN_CtlPoint pos=positions[i];
                center.setPoint(pos);
                // The triangle's vertices are pos-x-y, pos+y and pos+x-y, each axis being half the
                // scale.
                center.offset(_x).offset(_y);
                gl.glVertex3d(center.x,center.y,center.z);
                center.setPoint(pos);
                center.translate(_y);
                gl.glVertex3d(center.x,center.y,center.z);
                center.setPoint(pos);
                center.translate(_x).offset(_y);
                gl.glVertex3d(center.x,center.y,center.z);
            }
        }finally{
            gl.glEnd();
        }
    }//drawTriangles

    /**
     * Draws a diagonal cross centered at the specified positions affine to the
     * specified scaled set of axes.
     */
    public static final void drawLineGrids(GL gl,PAN_CtlPoint[] positions,PAN_CtlPoint x,PAN_CtlPoint y,double scale){
        final PAN_CtlPoint _x=new PAN_CtlPoint(x).scale(scale*0.5d);
        final PAN_CtlPoint _y=new PAN_CtlPoint(y).scale(scale*0.5d);
        final PAN_CtlPoint center=new PAN_CtlPoint();
        gl.glBegin(GL.GL_LINES);
        try{
            for(int i=0;i<positions.length;i++){
                final PAN_CtlPoint pos=positions[i];
                center.setPoint(pos);
                // Two diagonals are drawn, from (-x,-y) to (+x,+y) and from (-x,+y) to (+x,-y),
                // forming an X.
                center.offset(_x).offset(_y);
                gl.glVertex3d(center.x,center.y,center.z);
                center.setPoint(pos);
                center.translate(_x).translate(_y);
                gl.glVertex3d(center.x,center.y,center.z);
                center.setPoint(pos);
                center.offset(_x).translate(_y);
                gl.glVertex3d(center.x,center.y,center.z);
                center.setPoint(pos);
                center.translate(_x).offset(_y);
                gl.glVertex3d(center.x,center.y,center.z);
            }//for
        }finally{
            gl.glEnd();
        }
    }//drawLineGrids

    /**
     * Draws a cross of two line segments centered at the specified positions
     * along the specified scaled set of axes.
     */
    public static final void drawLineSegments(GL gl,PAN_CtlPoint[] positions,
      PAN_CtlPoint x,PAN_CtlPoint y,double scale)
    {
        final PAN_CtlPoint _x=new PAN_CtlPoint(x).scale(scale*0.5d);
        final PAN_CtlPoint _y=new PAN_CtlPoint(y).scale(scale*0.5d);
        final PAN_CtlPoint center=new PAN_CtlPoint();
        gl.glBegin(GL.GL_LINES);
        try{
            for(int i=0;i<positions.length;i++){
                final PAN_CtlPoint pos=positions[i];
                center.setPoint(pos);
                // Draws a + made of pos-x to pos+x and pos-y to pos+y.
                center.offset(_x);
                gl.glVertex3d(center.x,center.y,center.z);
                center.setPoint(pos);
                center.translate(_x);
                gl.glVertex3d(center.x,center.y,center.z);
                center.setPoint(pos);
                center.offset(_y);
                gl.glVertex3d(center.x,center.y,center.z);
                center.setPoint(pos);
                center.translate(_y);
                gl.glVertex3d(center.x,center.y,center.z);
            }//for
        }finally{
            gl.glEnd();
        }
    }//drawLineSegments

    /**
     * Draws the outline of a circle at each of the specified centers.
     */
    public static final void drawCircleOutlines(GL gl,PAN_CtlPoint[] centers,
      PAN_CtlPoint x,PAN_CtlPoint y,double radius)
    {
        // Each step advances by 30 degrees, so thirteen vertices trace a closed circle
        final double theta=2.0*Math.PI/12.0;
        for(int i=0;i<centers.length;i++){
            final PAN_CtlPoint center=centers[i];
            gl.glBegin(GL.GL_LINE_STRIP);
            try{
                // Starts at 90 degrees, on the y axis; step 12 returns to the start, a full turn
                // later.
                for(int side=0;side<=12;side++){
                    double angle=theta*side+Math.PI/2;
                    double cos=Math.cos(angle);
                    double sin=Math.sin(angle);
                    double dx=radius*(x.x*cos+y.x*sin);
                    double dy=radius*(x.y*cos+y.y*sin);
                    double dz=radius*(x.z*cos+y.z*sin);
                    gl.glVertex3d(center.x+dx,center.y+dy,center.z+dz);
                }//for-side
            }finally{
                gl.glEnd();
            }
        }//for
    }//drawCircleOutlines

    /**
     * Draws the specified points as particles of the specified size.
     */
    public static final void drawPointSprites(GL gl,PAN_CtlPoint[] points,double size){
        // The point size is set outside glBegin, where GL allows it, and it stays set after this
        // call returns.
        gl.glPointSize((float)size);
        gl.glBegin(GL.GL_POINTS);
        try{
            for(int i=0;i<points.length;i++){
                final PAN_CtlPoint pos=points[i];
                // Coordinates are narrowed to float, so they lose precision compared with the
                // glVertex3d calls in the other methods.
                gl.glVertex3f((float)pos.x,(float)pos.y,(float)pos.z);
            }
        }finally{
            gl.glEnd();
        }
    }//drawPointSprites




}//GlPrimitives
