package com.melsanor.wmf;

import com.melsanor.core.PAN_Arc;
import com.melsanor.core.PAN_CtlPoint;
import com.melsanor.core.PAN_CtlPolygon;
import com.melsanor.core.PAN_CtlRange;
import com.melsanor.core.PAN_Rectangle;
import com.melsanor.graphics.TransformUtil2;
import com.melsanor.graphics2d.CFont;
import com.melsanor.graphics2d.CGraphics2D;
import com.melsanor.graphics2d.Graphics2DFactory;
import com.melsanor.graphics2d.Transform2D;
import com.melsanor.util.Messages;

import java.awt.Color;
import java.awt.Image;
import java.awt.Point;
import java.awt.Polygon;
import java.awt.Rectangle;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.Stack;
import java.util.Vector;

/**
 * This class accepts Gdi commands an modifies the graphics context.
 */

public class WmfGraphicsPlayer {
    /**
     * A reference to the current context
     */
    private DeviceContext context = new DeviceContext();

    /**
     * Stack of contexts. Push when save is called. Pop when restore is called
     */
    private Stack contextStack = new Stack();

    /** List of pens, brushes and fonts */
    private Vector objectTable = new Vector();

    /** Current transform */
    private Transform2D currentTransform = null;

    /** When set, colors equal to the background are replaced by their inverse */
    private boolean suppressFill = false;

    /** A reference to the output graphics */
    private CGraphics2D graphics = null;

    /** Debug enabled */
    private static final boolean DEBUG_ENABLED = true;

    /**
     * These shapes and points are reused by every draw call to avoid allocation, which is why the
     * drawing methods are synchronized.
     */
    private PAN_Arc       arc       = new PAN_Arc();
    private PAN_Rectangle rectangle = new PAN_Rectangle();

    private PAN_CtlPoint pointA  = new PAN_CtlPoint();
    private PAN_CtlPoint pointB  = new PAN_CtlPoint();
    private PAN_CtlPolygon polygon = new PAN_CtlPolygon();


    /**
     * Create the player for a graphics with the default
     * pen, brush and font
     *
     * @param g graphics to work on
     */
    WmfGraphicsPlayer(CGraphics2D g) {
        graphics = g;
        // Resetting records the graphics transform at construction, which later transforms are
        // combined with.
        resetContext();
    }

    /**
     * Reset the context to the default state at the start of a new file
     * and remember the current transform of the graphics.
     */ 
    private void resetContext() {
        // A new DeviceContext drops any pen, brush or font set before.
        context = new DeviceContext();
        // The object table is kept when it already exists, so stored objects survive a reset.
        if(objectTable==null)
            objectTable= new Vector();
        currentTransform = getGraphics().getTransform();
    }

    /**
     * Create the player for a graphics with the specified
     * pen, brush and font
     *
     * @param g graphics to work on
     * @param wmfPen default pen
     * @param wmfBrush default brush
     * @param font default font
     */
    WmfGraphicsPlayer(CGraphics2D g, WmfPen wmfPen, WmfBrush wmfBrush, FontAttribute font) {
        // This constructor does not call resetContext, so it records the graphics transform
        // itself for applyTransform to combine with.
        graphics = g;
        context  = new DeviceContext(wmfPen, wmfBrush, font);
        currentTransform = getGraphics().getTransform();
    }

    /**
     * Get the  graphics on which we write
     *
     * @return graphics underlying a graphics
     */
    CGraphics2D getGraphics() {
        return graphics;
    }

    /**
     * Get the current context
     *
     * @return context 
     */
    private DeviceContext getContext() {
        return context;
    }


    /**
     * Apply the transform passed in to the graphics ensuring one does
     * not replace  the original.
     *
     * @param t transform to apply
     */
    private void applyTransform(Transform2D t) {
        // Copying keeps the DeviceContext transform unchanged, since applyTransform modifies the
        // copy and computeTransform returns a shared instance.
        Transform2D t2 = new Transform2D(t);
        t2.applyTransform(currentTransform);
        getGraphics().setTransform(t2);
    }

    /**
     * Set the ranget of the GDI coordinate system.
     *
     * @param coords New viewport to be used (specified in Gdi coordinates)
     */
    public void setViewportRange(PAN_CtlRange coords) {
        applyTransform(getContext().setViewportRange(coords));
    }

    /**
     * Move the cursor to the drawing position. Does nothing.
     *
     * @param pt new position
     */
    public void moveToPoint(Point pt) {
    }

    /** 
     * Add a line to the drawing starting at current point and
     * ending at pt. Does nothing.
     *
     * @param pt endpoint
     */
    public void lineToPoint(Point pt) {
    }



    /**
     * Scale the viewport
     *
     * @param sx scaling in x direction
     * @param sy scaling in y direction
     */
    public void setViewportScale(double sx, double sy) {
        applyTransform(getContext().scaleViewport(sx, sy));
    }


    /**
     * Set the origin of the window
     *
     * @param pt window origin
     */
    public void setWindowOriginPoint(Point pt) {
        applyTransform(getContext().setWindowOrigin(pt));
    }

    /**
     * Set the extents of the window
     *
     * @param pt window extents
     */
    public void extendWindowPoint(Point pt) {
        applyTransform(getContext().extendWindow(pt));
    }


    /**
     * Scale the window
     *
     * @param sx scaling in x direction
     * @param sy scaling  in y direction
     */
    public void setWindowScale(double sx, double sy) {
        applyTransform(getContext().scaleWindow(sx, sy));
    }

    /**
     * Translate the window
     *
     * @param delta translation
     */
    public void translateWindowPoint(Point delta) {
        applyTransform(getContext().translateWindow(delta));
    }


    /**
     * Set the drawing  position.
     *
     * @param pt new position
     */
    private void setPosition(PAN_CtlPoint pt) {
        getContext().setPosition(pt);
    }

    /**
     * Get the DC drawing position.
     *
     * @return DC cursor position
     */
    private PAN_CtlPoint getPosition() {
        return getContext().getPosition();
    }

    /**
     * Set the isotropic mode
     *
     * @param mode isotropic mode 
     */
    public void setIsotropicMode(boolean mode) {
        getContext().setIsotropic(mode);
   }

    /**
     * Get the isotropic mode
     *
     * @return true if the scale is isotropic
     */
    public boolean isIsotropicMode() {
        return getContext().isIsotropic();
    }

    /**
     * Set the pen Object
     *
     * @param wmfPen pen Object
     */
    public void setPen(WmfPen wmfPen) {
        getContext().setPen(wmfPen);
    }


    /**
     * Get the pen Object
     *
     * @return pen object
     */
    public WmfPen getPen() {
        return getContext().getPen();
    }
    /**
     * Set the brush object
     *
     * @param wmfBrush brush object
     */
    public void setBrush(WmfBrush wmfBrush) {
        getContext().setBrush(wmfBrush);
    }

    /**
     * Get the brush Object
     *
     * @return brush object
     */
    public WmfBrush getBrush() {
        return getContext().getBrush();
    }

    /**
     * Set the font Object
     *
     * @param font object
     */
    public void setFont(FontAttribute font) {
        getContext().setFont(font);
    }

    /**
     * Get the font Object
     *
     * @return font object
     */
    public FontAttribute getFont() {
        return getContext().getFont();
    }

    /**
     * Get the text color
     *
     * @return text color
     */
    public Color getTextColor() {
        return getContext().getTextColor();
    }

    /**
     * Set the text color
     *
     * @param color text color
     */
    public void setTextColor(Color color) {
        getContext().setTextColor(color);
    }

    /**
     * Set the draw mode
     *
     * @param n draw mode
     */
    public void setDrawMode(int n) {
        getContext().setDrawMode(n);
    }

    /**
     * Set the background color
     *
     * @param c background color
     */
    public void setBackgroundColor(Color c) {
        getContext().setBackgroundColor(c); 
    }

    /**
     * Set the current polygon fill mode
     *
     * @param n fill mode
     */
    public void setFillMode(int n) {
        getContext().setFillMode(n);
    }

    /**
     * Set the text alignment
     *
     * @param n text alignment attributes
     */
    public void setTextAlignment(int n) {
        getContext().setTextAlignment(n);
    }

    /**
     * Get the text alignment
     *
     * @return text alignment attributes
     */
    public int getTextAlignment() {
        return getContext().getTextAlignment();
    }

    /**
     * Apply the pen to the graphics context (color and stroke)
     */ 
    private void applyPenStroke() {
        WmfPen pen = getPen();
        // The pen color goes through the same contrast rule as fills and text.
        setColorWithContrast(pen.getColor());

        // The pen width and height are in logical units, so they are scaled by the current
        // graphics transform to get the stroke width.
        PAN_CtlPoint penWidth = new PAN_CtlPoint(pen.getWidth(), pen.getHeight());
        
        PAN_CtlPoint scale    = TransformUtil2.computeScaleFactors(getGraphics().getTransform(),
                                                     penWidth, penWidth);
        // The larger axis scale is used, so a non-uniform transform gives a stroke at least as
        // wide as either axis needs.
        float width = (float)Math.max(scale.x, scale.y);
        getGraphics().setStroke(Graphics2DFactory.createBasicStroke(width));
    }

    /**
     * Apply the brush to the graphics context (color)
     */
    private void applyBrushFill() {
        setColorWithContrast(getBrush().getColor());
    }

    /**
     * Save the current context on the stack.
     */
    public void saveContext() {
        Messages.debugMsg(100, "saving context "+contextStack.size());
        try {
            // The copy is needed because the context is changed in place after a save; a plain
            // reference on the stack would change with it.
            DeviceContext dc = cloneContext(getContext());
            Messages.debugMsg(175,"Made a copy of the DC");
            contextStack.push(dc);
            Messages.debugMsg(175,"Context stack size = "+contextStack.size());
            
        } catch(Exception e) {
            // A failed copy is logged and nothing is pushed, so a later restore may pop an older
            // context.
            Messages.error("Unable to save DC", e);
        }

    }

    /**
     * Restore the current context. If  i == -1 the last saved context is
     * restored so the stack decreases by 1. If  i != -1 then the 
     * context at position i determines the new location of the top 
     * of the stack for example, if the stack is currently of size 4
     * (i.e. having elements 0 through 3) and a restoreContext(2)
     * is issued then elements 2 and 3 are discarded leaving a stack 
     * of size 2. A negative offset counts from the top of the stack.
     * @param offset  position of the context to restore
     */
    public void restoreContext(int offset) {
        Messages.debugMsg(50, "restoring context "+contextStack.size());

        int pos = offset;
        // A negative offset counts back from the top; for example -2 on a stack of size 4 gives
        // position 2.
        if(offset < 0) pos += contextStack.size();

        Messages.debugMsg(175,"Restoring Context. Size = "+contextStack.size()+
                          " offset = "+ offset+
                          " pos = "+ pos);
        try {
            DeviceContext dc = null;
            // Only -1 pops a single context; any other value takes the context at pos and discards
            // it and everything above it.
            if(offset == -1)
                //restore last object
                dc = (DeviceContext)contextStack.pop();
            else { 
                // An out-of-range pos throws here; the catch below logs it and keeps the current
                // context and stack.
                dc = (DeviceContext)contextStack.elementAt(pos);
                //loose contexes above offset  
                while(contextStack.size() > pos) {
                    contextStack.pop();
                }
            }
            if(dc != null) {
                context = dc;
                // The transform is recomputed and applied, because the graphics still holds the
                // transform of the context being replaced.
                applyTransform(getContext().computeTransform());
            }
        } catch(Throwable eee) {
            Messages.error("Error while restoring DC",eee);
        }
    }

    /**
     * Copy the device context object DC
     * @param dc WmfDeviceContext
     * @return copy of the device context object
     */
    private DeviceContext cloneContext(DeviceContext dc) throws IOException, ClassNotFoundException {
        // The copy goes through serialization, so everything reachable from DeviceContext must be
        // Serializable or writeObject throws.
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        ObjectOutputStream out = new ObjectOutputStream(b);
        out.writeObject(dc);
        out.flush();
        out.close();
        ByteArrayInputStream b1 = new ByteArrayInputStream(b.toByteArray());
        ObjectInputStream in = new ObjectInputStream(b1);
        DeviceContext newDC = (DeviceContext)in.readObject();
        return newDC;
    }

    /**
     * Get the number of objects in the table
     *
     * @return number of objects in the table
     */
    public int getObjectCount() {
        return objectTable.size();
    }

    /**
     * Store a WMF pen,brush or font in the table.
     *
     * @param obj object to store
     */
    public void storeObject(WmfBase obj) {
        // check old empty slots
        int slot = -1;
        // The first free slot after a delete is reused, so object ids match the slot numbers that
        // records use to select and delete objects.
        for(int i = 0; i < objectTable.size();i++) {
            if(objectTable.elementAt(i) == null) {
                slot = i;
                break;
            }
        }
        if(slot < 0) {
            slot =  objectTable.size(); 
            objectTable.addElement(obj);
        } else {
            objectTable.setElementAt(obj, slot);
        }
    }

    /**
     * Remove a WMF pen,brush or font in the table.
     *
     * @param id to remove
     */
    public void deleteObject(int id) {
        try {
            // Ids at or beyond the table size are ignored; a negative id throws and is only
            // logged.
            if(id < objectTable.size()) {
                // The slot becomes null rather than being removed, so the indices of later objects
                // do not change.
                objectTable.setElementAt(null,id);
            }
        } catch (Throwable t) {
            Messages.msg("Error removing object at " + id,t);
        }
    }

    /**
     * Select an object from the table
     *
     * @param id to select
     */
    public void selectObject(int id) {
        Object obj = null;
        try {
            // An index out of range throws; the error is caught and handled like a deleted slot.
            obj = objectTable.elementAt(id);
        } catch (Throwable tt) {
            obj = null;
        }
        // EmptyAttribute marks a table hole and leaves the current selection unchanged.
        if (obj instanceof EmptyAttribute) {
            // empty slots are ignored
        } else if(obj instanceof WmfBase) {
            getContext().applyAttribute((WmfBase)obj);
        } else {
            // Null from a deleted slot or a bad id ends up here and only produces a debug message.
            Messages.debugMsg("Error selecting attribute at position = " + id);
        }
    }

    /**
     * Create an arc 
     *
     * @param rect enclosing rectangle
     * @param start start of arc
     * @param end end of arc
     * @param target arc to fill in, or null to create one
     * @return the arc
     */
    private PAN_Arc prepareArc(PAN_Rectangle rect, PAN_CtlPoint start, PAN_CtlPoint end, PAN_Arc target) {
        if (target == null) {
            target = new PAN_Arc();
        }
        // The arc is first set to a full 360 degree sweep over the rectangle, then clipped by the
        // start and end points.
        target.setArc(rect, 0, +360, 0);
        target.setEndPoints(start, end);
        return target;
    }

    /**
     * Draw an ellipse inside a rectangle bound defined by two
     * arbitrary points.
     *
     * @param rect enclosing rectangle
     * @param p1 one corner
     * @param p2 opposite corner
     */
    public synchronized void drawEllipseBounds(Rectangle rect, Point p1, Point p2) {
        rectangle.setRectangle(rect);
        pointA.setPoint(p1.x,p1.y);
        pointB.setPoint(p2.x,p2.y);
        prepareArc(rectangle, pointA,pointB,arc);
        arc.setArcType(0);

        // The fill comes before the outline so the pen stroke is drawn on top of the fill.
        if (getBrush().isFilled()) {
            applyBrushFill();
            getGraphics().fill(arc);
        }
        if (getPen().isVisible()) {
            applyPenStroke();
            getGraphics().draw(arc);
        }
    }

    /**
     * Draw an ellipse.
     *
     * @param rect enclosing rectangle
     */
    public synchronized void drawEllipse(Rectangle rect) {
        rectangle.setRectangle(rect);
        arc.setArc(rectangle, 0, +360, 0);
        if (getBrush().isFilled()){
            applyBrushFill();
            getGraphics().fill(arc);
        }
        if (getPen().isVisible()) {
            applyPenStroke();
            getGraphics().draw(arc);
        }
    }

    /**
     * Draw an image inside a rectangle bound. The image is scaled to fit 
     * the bounds of the rectangle.
     *
     * @param image to draw
     * @param rect enclosing rectangle
     */
    public synchronized void drawImage(Image image, Rectangle rect) {
        // A negative y is taken as a Y-up image rectangle and flips the viewport, and this flip
        // stays in effect after the call.
        if(rect.y<0) 
            applyTransform(getContext().flipViewportVertically());
        Transform2D save = getGraphics().getTransform();
        Transform2D tform = new Transform2D(save);
        PAN_CtlPoint p = new PAN_CtlPoint();
        // The rectangle origin is put into device space so that scaling about that point keeps the
        // top-left corner in place.
        tform.transform(new PAN_CtlPoint(rect.x,rect.y), p);
        tform.translate(-p.x,-p.y);
        // The scale fits the image into the rectangle; for example a 200 pixel wide image in a 100
        // wide rectangle is scaled by 0.5.
        tform.scale(((double)rect.width)/image.getWidth(null),
              ((double)rect.height)/image.getHeight(null));
        tform.translate(p.x,p.y);
        getGraphics().setTransform(tform);
        getGraphics().drawImage(image,rect.x, rect.y,null);
        // The graphics transform is restored so the image scaling does not affect later drawing.
        getGraphics().setTransform(save);
    }

    /**
     * Draw a line at the current position. If draw is true
     * draw the new line otherwise move to the new position.
     *
     * @param pt new line position
     * @param draw do we draw to the new position or just move
     */
    public synchronized void drawLine(Point pt, boolean draw) {

        pointA.setPoint(pt.x,pt.y);

        if (draw) {
            applyPenStroke();
            // The line starts at the position stored in the context; a later restoreContext brings
            // back the saved position.
            getGraphics().drawLine(getPosition(), pointA);
        }
        // The position is copied into the context point, so reusing pointA afterwards does not
        // move it.
        setPosition(pointA);
    }

    /**
     * Draw a polyline.
     *
     * @param pts  polyline vertices
     */
    public synchronized void drawPolyline(Polygon pts) {
       polygon.setPolygon(pts);
       // A polyline is never filled, so only the pen is applied, and it is drawn even when the pen
       // is not visible.
       applyPenStroke();
       getGraphics().draw(polygon);
    }
    /**
     * Draw a set of polygons.
     *
     * @param nrVertices number of vertices of each polygon
     * @param pts  polygon vertices
     */
    public synchronized void drawPolyPolygon(int nrVertices[], Polygon pts) {
        polygon.setPolygon(pts);
        int mode = 0;
        // Fill mode 2 selects mode 1 on the graphics and every other value selects mode 0.
        if(getContext().getFillMode()==2) mode = 1;

        if (getBrush().isFilled()){
            applyBrushFill();
            getGraphics().fillPolyPolygon(nrVertices.length, nrVertices, polygon.points, mode);
        }
        if (getPen().isVisible()){
            applyPenStroke();
            getGraphics().drawPolyPolygon(nrVertices.length, nrVertices, polygon.points, mode);
        }
    }

    /**
     * Construct a polygon.
     *
     * @param pts  polygon vertices
     */
    public synchronized void drawPolygon(Polygon pts) {
       polygon.setPolygon(pts);
        
        if (getBrush().isFilled()){
            applyBrushFill();
            getGraphics().fill(polygon);
        }
        if (getPen().isVisible()) {
            applyPenStroke();
            getGraphics().draw(polygon);
        }
    }

    /**
     * Draw a rectangle
     *
     * @param rect bounds of the rectangle
     */
    public synchronized void drawRectangle(Rectangle rect) {
        rectangle.setRectangle(rect);
        if (getBrush().isFilled()) {
            applyBrushFill();
            getGraphics().fill(rectangle);
        }
        if (getPen().isVisible()) {
            applyPenStroke();
            getGraphics().draw(rectangle);
        }
    }


    /**
     * Fill a rectangle. The background contrast replacement is
     * switched off while filling and no border is drawn.
     *
     * @param rect bounds of the rectangle
     */
    public synchronized void fillRectangleNoBorder(Rectangle rect) {
        rectangle.setRectangle(rect);
        if (getBrush().isFilled()) {
            // The local name hides the field; it saves the previous flag so it can be restored
            // once the fill is done.
            boolean suppressFill = isSuppressFill();
            setSuppressFill(false);
            applyBrushFill();
            getGraphics().fill(rectangle);
            setSuppressFill(suppressFill);
        }
    }


    /**
     * Draw a string at the specified point.
     *
     * @param  text text to draw
     * @param  pt   new position .
     * @param rect opaque rectangle
     * @param nrDX character spacing
     */
    public synchronized void drawText(String text, Point pt, Rectangle rect, short[] nrDX) {
        Color oldColor = getGraphics().getColor();
        FontAttribute font = getFont();
        CFont gfont = font.getFont();
        setColorWithContrast(getTextColor());
        getGraphics().setFont(gfont);

        int align = getTextAlignment();
        getGraphics().drawText(text, pt.x, pt.y,
                SetTextAlignRecord.horizontalAlignment(align),
                SetTextAlignRecord.verticalAlignment(align));
        // The previous graphics color is put back through the contrast rule, so it can itself be
        // inverted if it matches the background.
        setColorWithContrast(oldColor);            
    }

    /**
     * Set the suppress fill  
     *
     * @param b indicate if operation should suppress fill
     */
    public void setSuppressFill(boolean b) {
        suppressFill = b;
    }

    /**
     * Whether colors equal to the graphics background are replaced
     * by their inverse when set.
     *
     * @return suppress fill flag
     */
    public boolean isSuppressFill() {
        return suppressFill;
    }

    /** 
     * Set the color but confirm the new color on the current background
     *   
     * 
     * @param c color to set
     */
    public void setColorWithContrast(Color c) {
        Color n = c;
        if(isSuppressFill()) {
            // Only an exact match with the graphics background is inverted; for example white
            // becomes black and 10,20,30 becomes 245,235,225. A null color throws here.
            if(c.equals(getGraphics().getBackground())) {
                int rr = Math.abs(c.getRed  ()-255);
                int gg = Math.abs(c.getGreen()-255);
                int bb = Math.abs(c.getBlue ()-255);
                n = new Color(rr,gg,bb);
            }
        } 
        getGraphics().setColor(n);
    }

    /**
     * Set the background color on the graphics 
     *
     * @param c background color 
     */
    public void setBackgroundOnGraphics(Color c) {
        getGraphics().setBackground(c);
     }



    /**
     * This is here to pick up calls of commands that  have no equivalent  
     * on the Graphics.
     */
    public void noOp() { 
    }
    /**
     * Set the paint mode on the graphics
     */
    public void setPaintMode() {
        getGraphics().setPaintMode();
    }


}
