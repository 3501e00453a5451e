/*
 * Renders PMI primitives with OpenGL while a CurveWalker walk calls back into the typed visit
 * methods and into accept. beginRender stores the GL objects, colours, visibility mode and
 * options, reads the projection matrix and viewport, and then starts the walk. Each drawing visit
 * picks a colour with colorFor and restores currentColor when it returns. It also brackets its GL
 * attribute, matrix or stencil changes with push/pop or begin/end pairs. Lines, arcs and splines
 * share drawLines, text goes either to a queued glyph batch or to stroked outlines, and points go
 * through drawPattern. The colour, instance flag and matrix scratch fields are mutable state that
 * every render overwrites.
 */
package com.melsanor.jvue3d.gl;

import com.melsanor.core.HMatrix;
import com.melsanor.core.PAN_Ctl3DLineStyle;
import com.melsanor.core.PAN_CtlPoint;
import com.melsanor.core.PAN_CtlPolygon;
import com.melsanor.core.PAN_CtlRange;
import com.melsanor.geom3d.EntityFilter2;
import com.melsanor.geom3d.GeomEntity;
import com.melsanor.geom3d.MeshGeometry;
import com.melsanor.geom3d.PickContext;
import com.melsanor.geom3d.pmi.ArcPrimitive;
import com.melsanor.geom3d.pmi.CharOutline;
import com.melsanor.geom3d.pmi.ConePrimitive;
import com.melsanor.geom3d.pmi.ContactResult;
import com.melsanor.geom3d.pmi.CurveWalker;
import com.melsanor.geom3d.pmi.LineSegment;
import com.melsanor.geom3d.pmi.PointCurve;
import com.melsanor.geom3d.pmi.PointSlice;
import com.melsanor.geom3d.pmi.Polyline;
import com.melsanor.geom3d.pmi.PolygonPrimitive;
import com.melsanor.geom3d.pmi.PolylineCurve;
import com.melsanor.geom3d.pmi.Primitive;
import com.melsanor.geom3d.pmi.ReferencePrimitive;
import com.melsanor.geom3d.pmi.RenderSettings;
import com.melsanor.geom3d.pmi.SinglePoint;
import com.melsanor.geom3d.pmi.SplineCurve;
import com.melsanor.geom3d.pmi.TextPrimitive;
import com.melsanor.geom3d.pmi.TorusPrimitive;
import com.melsanor.geom3d.pmi.WeightedPoint;
import com.melsanor.util.Enumerator;
import com.melsanor.util.Maths;
import com.melsanor.util.Messages;
import com.melsanor.util.Util;
import com.sun.opengl.util.BufferUtil;

import java.awt.Color;
import java.awt.Rectangle;
import java.nio.FloatBuffer;
import java.util.Enumeration;

import javax.media.opengl.GL;
import javax.media.opengl.glu.GLU;
import javax.media.opengl.glu.GLUquadric;

/**
 * Utility for rendering PMI objects.
 */
public class PMIRenderVisitor extends CurveWalker implements EntityFilter2 {

    // Indications of PMI visibility modes.
    public static final int MODE_ONE = 1;
    /**
     * isVisible reads these values. MODE_FIVE, and any value not listed, shows everything.
     * MODE_FOUR shows primitives only when shaded and MODE_THREE only when not shaded. MODE_TWO
     * and MODE_ONE decide solid primitives by whether the walk is inside a transformed instance.
     */
    public static final int MODE_TWO = 2;
    public static final int MODE_THREE = 3;
    public static final int MODE_FOUR = 4;
    public static final int MODE_FIVE = 5;

    /**
     * Supplies the scratch point arrays, the tesselator, the draw state with its ambient colour,
     * the selected flag, the display list pool and the item list that queued text batches go into.
     */
    private RenderContext renderContext;
    /**
     * Null until beginRender assigns it, so every visit and helper needs beginRender to have run
     * first.
     */
    private GL gl;
    private GLU glu;
    /**
     * GL colour chosen for the primitive being drawn. Visits save it, replace it with colorFor's
     * result and put it back, and endBlend and drawArrowHead reset the GL colour to it after
     * drawing in another colour.
     */
    private Color currentColor;
    // Color set by face pmi: may be null.
    private Color faceColor = null;
    /**
     * When non-null it wins over every other source in colorFor and blendState, and beginRender
     * walks with find mode 3 instead of 1.
     */
    private Color forcedColor;
    /**
     * Second in colorFor's priority, after forcedColor and before the per-entity COLOR_ATTRIBUTE.
     */
    private Color defaultColor;
    /**
     * Selects the rule isVisible applies; one of the MODE_ constants, with unknown values treated
     * like MODE_FIVE.
     */
    private int visibilityMode;
    /**
     * Set to true only while walkInstance runs for a SinglePoint whose contact has a transform.
     * visit(SinglePoint) restores the previous value afterwards, so nested instances unwind
     * correctly.
     */
    private boolean inInstance = false;

    /**
     * Provides the zoom used as line scale, the fallback diffuse colour, extrapolate for the
     * Polyline axes and the isReady and isDirty flags. It stays null until beginRender.
     */
    private RenderContext2 options = null;

    /**
     * Filled from GL_MODELVIEW_MATRIX in drawTextLabel and, when the text has a placement,
     * multiplied by it.
     */
    private HMatrix modelViewMatrix = HMatrix.IDENTITY();
    /**
     * Read from GL once per beginRender; drawTextLabel combines it with the model-view to project
     * text boxes to pixels.
     */
    private HMatrix projectionMatrix = HMatrix.IDENTITY();
    /**
     * Receives matrix products in drawTextLabel; after the projection multiply it holds the full
     * model-view-projection used by every projectPoint call for that text.
     */
    private HMatrix scratchMatrix = HMatrix.IDENTITY();
    /**
     * Single 16-element transfer array shared by every glGetDoublev and glMultMatrixd call. Its
     * contents are only meaningful until the next matrix call overwrites them.
     */
    private double[] matrixBuffer = new double[16];
    /**
     * GL_VIEWPORT as x, y, width, height; projectPoint maps normalised coordinates onto this pixel
     * rectangle.
     */
    private int[] viewport = new int[4];
    /**
     * Same viewport as a Rectangle, so drawTextLabel can skip text whose pixel extent lies
     * entirely off-screen.
     */
    private Rectangle viewportRect = new Rectangle();

    /**
     * Running 2D pixel bounds of the projected text box corners. setRange seeds it from the first
     * corner and add grows it.
     */
    private PAN_CtlRange boundsRange = new PAN_CtlRange();

    /**
     * Single-bit flags where each value is 2 to the power of its position. The literal arrow types
     * tested in drawArrowHead are also powers of two, from 1 up to 524288.
     */
    private static final int PRIM_NONE = 0x0000;
    private static final int PRIM_BIT_ONE = 0x0001;
    private static final int PRIM_BIT_TWO = 0x0002;
    private static final int PRIM_BIT_FOUR = 0x0004;
    private static final int PRIM_BIT_EIGHT = 0x0008;
    private static final int PRIM_BIT_16 = 0x0010;
    private static final int PRIM_BIT_32 = 0x0020;
    private static final int PRIM_BIT_64 = 0x0040;
    private static final int PRIM_BIT_128 = 0x0080;
    private static final int PRIM_BIT_256 = 0x0100;
    private static final int PRIM_BIT_512 = 0x0200;
    private static final int PRIM_BIT_1024 = 0x0400;
    private static final int PRIM_BIT_2048 = 0x0800;
    private static final int PRIM_BIT_4096 = 0x1000;
    private static final int PRIM_BIT_8192 = 0x2000;
    private static final int PRIM_BIT_16384 = 0x4000;
    private static final int PRIM_BIT_32768 = 0x8000;
    private static final int PRIM_BIT_65536 = 0x10000;
    private static final int PRIM_BIT_131072 = 0x20000;
    private static final int PRIM_BIT_262144 = 0x40000;
    private static final int PRIM_BIT_524288 = 0x80000;

    /**
     * Passes the pmi flag through to CurveWalker. Every GL and colour field starts null and
     * visibility starts at MODE_FIVE, so nothing is drawable until beginRender supplies the GL
     * objects.
     */
    public PMIRenderVisitor(boolean pmi) {
        super(pmi);
        renderContext = null;
        gl = null;
        glu = null;
        currentColor = null;
        forcedColor = null;
        defaultColor = null;
        visibilityMode = MODE_FIVE;
    }

    /**
     * Stores the line scale as the zoom of options; options is null until beginRender, so calls
     * before it would fail.
     */
    protected void setLineScale(double scale) {
        options.setZoom(scale);
    }

    /**
     * Reads the line scale back from the options zoom; needs beginRender to have set options.
     */
    protected double getLineScale() {
        return options.getZoom();
    }

    /**
     * Entry point for one render pass. All fields are assigned before walk, because walk drives
     * the visit and accept callbacks that read them. The GL projection matrix and viewport must
     * already be set up by the caller, since they are captured here and reused by every text label
     * in the pass.
     */
    public void beginRender(Enumeration rsIter, MeshGeometry mesh, RenderContext renderContext,
            PickContext pickContext, Color color, GL gl, GLU glu, boolean noPmi,
            Color forcedColor, Color defaultColor, int visibilityMode,
            RenderContext2 options) {
        this.renderContext = renderContext;
        this.gl = gl;
        this.glu = glu;
        currentColor = color;
        this.forcedColor = forcedColor;
        this.visibilityMode = visibilityMode;
        // Walks with find mode 3 when a forced colour is given and with mode 1 otherwise.
        int findMode = forcedColor == null ? 1 : 3;
        // Clears any instance flag left from an earlier pass, so visibility starts outside an
        // instance.
        inInstance = false;
        this.options = options;
        this.defaultColor = defaultColor;

        // OpenGL returns matrices column-major, hence setMatrix with row_major false.
        gl.glGetDoublev(GL.GL_PROJECTION_MATRIX, matrixBuffer, 0);
        projectionMatrix.setMatrix(matrixBuffer, false);
        gl.glGetIntegerv(GL.GL_VIEWPORT, viewport, 0);
        viewportRect.setBounds(viewport[0], viewport[1], viewport[2], viewport[3]);
        // Starts the traversal; every visit and accept call happens inside it.
        walk(rsIter, mesh, pickContext, findMode);
    }

    public void visit(LineSegment primitive) {
        // isLine false means no blended fill is attempted before the strokes; only PolylineCurve
        // asks for one.
        visitLines(primitive, /* line */false);
    }

    public void visit(ArcPrimitive primitive) {
        visitLines(primitive, /* line */false);
    }

    /**
     * Draws the cone as an arrowhead marker at its origin and then fills it through drawWithBlend
     * when blendState reports a surface.
     */
    public void visit(ConePrimitive cone) {
        if (isVisible(cone)) {
            RenderContext rc = renderContext;
            Color saveColor = currentColor;
            currentColor = colorFor(cone);
            // Borrows three scratch points from the render context and passes them as destinations
            // to the cone getters, so no points are allocated per cone.
            PAN_CtlPoint[] list = rc.getPoints(3);
            PAN_CtlPoint axis = list[0];
            PAN_CtlPoint origin = list[1];
            PAN_CtlPoint ref = list[2];
            PAN_CtlPoint location = cone.getOrigin(origin);
            PAN_CtlPoint axisVector = cone.getAxis(axis);
            PAN_CtlPoint refVector = cone.getReference(ref);
            // The axis vector's length and direction set the head size, the reference vector sets
            // the sideways direction, and the ambient colour is used for the lit arrow types.
            drawArrowHead(location, refVector, axisVector, cone.getFlags(), cone
                    .getScaledAxisLength(), rc.getDrawState().getAmbientColor());
            // Fill the area if needed.
            drawWithBlend(cone);
            // Reset colour.
            currentColor = saveColor;
        }
    }

    /**
     * Draws the torus primitive as a lit cone from its rim point towards its centre, with size.x
     * as head length and size.y as head radius.
     */
    public void visit(TorusPrimitive primitive) {
        if (isVisible(primitive)) {
            Color saveColor = currentColor;
            currentColor = colorFor(primitive);
            // Draw with lighting enabled.
            gl.glPushAttrib(GL.GL_LIGHTING_BIT);
            gl.glEnable(GL.GL_LIGHTING);
            try {
                PAN_CtlPoint[] list = renderContext.getPoints(3);
                PAN_CtlPoint centre = primitive.getCenterPoint(list[0]);
                PAN_CtlPoint direction = primitive.getRimPoint(list[1]);
                PAN_CtlPoint size = primitive.getRadii(list[2]);
                // With shaftRadius 0 and headFraction 0, drawCone gives a zero-radius shaft, a
                // flat disk and a cone over the last size.x of the distance. For example, if the
                // distance is 10 and size.x is 3, the shaft runs 7 and the cone tapers from size.y
                // to 0 over 3.
                drawCone(direction, centre, 0.0, size.y, size.x, 0.0);
            } finally {
                // Reset colour.
                currentColor = saveColor;
                gl.glPopAttrib();
            }
        }
    }

    /**
     * Draws a shaft with a conical head from start towards end.
     */
    private void drawCone(PAN_CtlPoint start, PAN_CtlPoint end, double shaftRadius,
            double headRadius, double headLength, double headFraction) {
        // Slice counts grow with pi times the radius, with at least 8 so that small radii still
        // draw; visit(TorusPrimitive) passes shaftRadius 0.0, so the shaft cylinder has a zero radius.
        int shaftSlices = Math.max(8, (int) (Math.PI * shaftRadius));
        int headSlices = Math.max(8, (int) (Math.PI * headRadius));
        // dir is the end point offset by the start point. Its norm is the full start-to-end
        // length, taken before normalize makes it a unit vector.
        PAN_CtlPoint dir = new PAN_CtlPoint(end).offset(start);
        double length = dir.norm();
        double cylinderLen = length - headLength;
        double coneLen = headLength * headFraction;
        double tailConeLen = headLength * (1.0 - headFraction);
        dir.normalize();

        gl.glPushMatrix();
        gl.glTranslated(start.x, start.y, start.z);

        PAN_CtlPoint rotAxis;
        PAN_CtlPoint axis = new PAN_CtlPoint(0.0, 0.0, 1.0);
        // Rotates the quadric's +Z axis onto dir; a zero cross product means dir is parallel or
        // anti-parallel to +Z, and the anti-parallel case is turned half a turn about X.
        rotAxis = axis.cross(dir);

        if (rotAxis.norm() != 0.0) {
            rotAxis.normalize();
            // Angle between +Z and dir in radians, converted to degrees for glRotated; dir along
            // +X gives 90 degrees about the +Y cross axis.
            double angle = Math.acos(dir.dot(axis));
            gl.glRotated(angle * (180.0 / Math.PI), rotAxis.x, rotAxis.y, rotAxis.z);
        }
        else if (dir.z < 0.0) {
            gl.glRotated(180.0, 1.0, 0.0, 0.0);
        }

        // A quadric is created and deleted on each call; every shape below is emitted into the
        // rotated and translated frame.
        GLUquadric cyl = glu.gluNewQuadric();
        glu.gluQuadricDrawStyle(cyl, GLU.GLU_FILL);
        glu.gluQuadricNormals(cyl, GLU.GLU_SMOOTH);
        glu.gluQuadricOrientation(cyl, GLU.GLU_OUTSIDE);
        // The shaft runs through the back cone as well, so it ends where the front cone begins its
        // taper.
        glu.gluCylinder(cyl, shaftRadius, shaftRadius, cylinderLen + coneLen, shaftSlices, 1);
        // Moves the origin to the base of the head; the head pieces below are drawn from there.
        gl.glTranslated(0.0, 0.0, cylinderLen);
        // With no back cone, a flat ring from the shaft radius to the head radius closes the base
        // of the head.
        if (coneLen == 0.0) {
            glu.gluDisk(cyl, shaftRadius, headRadius, headSlices, 1);
        } else {
            // The back cone narrows from the head radius to the shaft radius. GLU_INSIDE flips its
            // normals, which lighting uses for its rear-facing side.
            glu.gluQuadricOrientation(cyl, GLU.GLU_INSIDE);
            glu.gluCylinder(cyl, headRadius, shaftRadius, coneLen, headSlices, 1);
        }
        glu.gluQuadricOrientation(cyl, GLU.GLU_OUTSIDE);
        // The front cone tapers to zero radius over tailConeLen plus coneLen, which together equal
        // headLength.
        glu.gluCylinder(cyl, headRadius, 0.0, tailConeLen + coneLen, headSlices, 1);
        glu.gluDeleteQuadric(cyl);
        // Restores the model-view pushed on entry, so the translation and rotation do not leak to
        // later primitives.
        gl.glPopMatrix();
    }

    /**
     * Writes the polygon only into stencil bit 1, with colour and depth writes masked off, then
     * sets the stencil test to pass only where the bit is not 1. Later drawing is cut out wherever
     * this polygon covers, until a PointCurve state switch changes or clears the stencil.
     */
    public void visit(PolygonPrimitive primitive) {
        PAN_CtlPolygon polygon = primitive.getPolygon();
        if (isVisible(primitive) && polygon != null) {
            // Pushing the depth and colour bits lets glPopAttrib restore the depth and colour
            // write masks. Stencil state is not part of these bits, so the stencil settings made
            // below persist after the pop.
            gl.glPushAttrib(GL.GL_DEPTH_BUFFER_BIT | GL.GL_COLOR_BUFFER_BIT);
            gl.glColorMask(false, false, false, false);
            gl.glDepthMask(false);

            // Stencil mask 1 with ALWAYS and REPLACE makes every covered pixel store 1, whether it
            // passes or fails the depth test.
            gl.glStencilMask(1);
            gl.glEnable(GL.GL_STENCIL_TEST);
            gl.glStencilFunc(GL.GL_ALWAYS, 1, 1);
            gl.glStencilOp(GL.GL_REPLACE, GL.GL_REPLACE, GL.GL_REPLACE);
            // Draw the polygon.
            gl.glBegin(GL.GL_POLYGON);
            try {

                for (int i = 0; i < polygon.npoints; i++) {
                    PAN_CtlPoint point = polygon.points[i];
                    gl.glVertex3f((float) point.x, (float) point.y, (float) point.z);
                }
            } finally {
                gl.glEnd();
                gl.glDisable(GL.GL_LINE_STIPPLE);
                // The pop restores colour and depth writes before the stencil is switched to
                // read-only; the stencil test itself stays enabled.
                gl.glPopAttrib();

                // Disable the stencil buffer writing.
                gl.glStencilMask(0);
                gl.glStencilFunc(GL.GL_NOTEQUAL, 1, 1);
                gl.glStencilOp(GL.GL_KEEP, GL.GL_KEEP, GL.GL_KEEP);
            }

        }
    }

    /**
     * Draws the referenced child as a filled face only when the current settings are shaded. The
     * settings' fill colour becomes faceColor, and a fill code that colorFromInt maps to null
     * skips the child entirely.
     */
    public void visit(ReferencePrimitive ref) {
        // Only done for shaded images.
        RenderSettings settings = currentSettings();
        if (settings.isShaded()) {
            Primitive child = ref.getChild();
            faceColor = colorFromInt(settings.getFillColor());
            if (faceColor == null) {
                return;
            }
            // A polygon offset of 1 unit pushes the filled child slightly deeper, so edges and
            // lines at the same depth are drawn over it.
            gl.glEnable(GL.GL_POLYGON_OFFSET_FILL);
            gl.glPolygonOffset(0.0f, 1.0f);
            child.accept(this);
            gl.glPolygonOffset(0.0f, 0.0f);
            gl.glDisable(GL.GL_POLYGON_OFFSET_FILL);
            // Clearing faceColor ends surface treatment, so later primitives fall back to
            // isSpecial in blendState.
            faceColor = null;
        }
    }

    /**
     * Switches the stencil masking set up by visit(PolygonPrimitive). Mode 0 turns the test on and
     * mode 1 turns it off. Mode 2 turns it on, briefly allows writes so the clear can reset every
     * stencil bit to 0, then masks writes off again.
     */
    public void visit(PointCurve curve) {
        switch (curve.getMode()) {
        case 0:
            gl.glEnable(GL.GL_STENCIL_TEST);
            break;
        case 1:
            gl.glDisable(GL.GL_STENCIL_TEST);
            break;
        case 2:
            gl.glStencilMask(1);
            gl.glEnable(GL.GL_STENCIL_TEST);
            gl.glClearStencil(0);
            gl.glClear(GL.GL_STENCIL_BUFFER_BIT);
            gl.glStencilMask(0);
            break;
        default:
            Messages.error("Unsupported state switch state "
                    + "in PMIRenderVisitor.visitStateSwitch");
        }
    }

    public void visit(SplineCurve primitive) {
        visitLines(primitive, /* line */false);
    }

    public void visit(PolylineCurve primitive) {
        // Only polylines pass isLine true, which makes drawLines fill a blended polygon under the
        // strokes when blendState allows.
        visitLines(primitive, /* isLine */true);
    }

    /**
     * Text with a line-style attribute is drawn like a line through drawLines and returns there.
     * Otherwise it is tessellated and drawn either as a queued screen label or as filled box plus
     * strokes. currentColor is restored at the end.
     */
    public void visit(TextPrimitive primitive) {
        if (!isVisible(primitive) || primitive.getText().length() == 0) {
            return;
        }
        else {
            PAN_Ctl3DLineStyle lineStyle = lineStyleOf(primitive);
            if (lineStyle != null) {
                drawLines(primitive, lineStyle, /* line */false);
                return;
            }
        }

        Color saveColor = currentColor;
        currentColor = colorFor(primitive);

        try {
            // A tessellation failure is printed and drawing continues with whatever data the
            // primitive holds.
            primitive.tessellate(renderContext.getTesselator());
        } catch (InstantiationException e1) {
            e1.printStackTrace();
        }

        // True if has drawn text label.
        boolean textFilled = false;

        // If can draw pmi text using high-quality labels, do that.
        if (options.isReady() && currentSettings().isShaded()) {
            textFilled = drawTextLabel(primitive);
        }

        if (!textFilled) {

            // True if has pushed modelview matrix.
            boolean pushed = false;

            try {
                HMatrix placement = primitive.getPlacement();
                if (placement != null) {
                    gl.glMatrixMode(GL.GL_MODELVIEW);
                    gl.glPushMatrix();
                    pushed = true;
                    // glMultMatrixd post-multiplies, so the tilt applied after it acts inside the
                    // placement's frame.
                    gl.glMultMatrixd(placement.getMatrix(matrixBuffer, /*
                                                                         * row_major =
                                                                         */false), 0);
                }

                // Get the local orientation.
                HMatrix tilt = primitive.getTilt();
                // If we have a local orientation adjust the
                // model-view.
                if (tilt != null) {
                    if (!pushed) {
                        gl.glMatrixMode(GL.GL_MODELVIEW);
                        gl.glPushMatrix();
                        pushed = true;
                    }

                    gl.glMultMatrixd(tilt.getMatrix(matrixBuffer, /* row_major = */false), 0);
                }

                // Fill the bounding polygon.
                if (currentSettings().isShaded()) {
                    // The box is filled before the strokes so that the strokes are drawn on top of
                    // it.
                    drawTextPoints(primitive);
                }

                // Draw text.
                drawTextStrokes(primitive);
            } finally {
                // Reset the model-view if have changed it.
                if (pushed) {
                    gl.glPopMatrix();
                }
            }
        }
        currentColor = saveColor;
    }

    /**
     * Fills the text's box outline as one polygon. When an ambient colour exists, the box uses it,
     * and colorFor then resets the GL colour to the text colour for the strokes that follow.
     * Without one, the box takes the current text colour.
     */
    private void drawTextPoints(TextPrimitive primitive) {
        gl.glBegin(GL.GL_POLYGON);
        try {
            Color lightColor = renderContext.getDrawState().getAmbientColor();
            if (lightColor != null) {
                setColor(lightColor, 1.0);
            }
            PAN_CtlPoint[] boxPoints = primitive.getBoxPoints();
            for (int i = 0; i < boxPoints.length; i++) {
                PAN_CtlPoint point = boxPoints[i];
                gl.glVertex3f((float) point.x, (float) point.y, (float) point.z);
            }
            if (lightColor != null) {
                // A glColor call between glBegin and glEnd is allowed; here it only changes the
                // colour for later drawing, since every box vertex has already been sent.
                currentColor = colorFor(primitive);
            }
        } finally {
            gl.glEnd();
        }
    }

    /**
     * Each index yields a stroke slice with an optional transform, pushed and popped around it.
     * Triangle slices are drawn filled and then again in line polygon mode to outline their edges.
     * Every other mode is drawn and then redrawn as a line strip, so a GL_LINE_LOOP slice also
     * gets an open strip over the same vertices.
     */
    private void drawTextStrokes(TextPrimitive primitive) {
        Enumerator items = primitive.enumerateIndices();
        while (items.hasNext()) {
            int index = items.next();
            PointSlice stroke = primitive.prepareView(index);
            HMatrix xform = stroke.getTransform();
            if (xform != null) {
                gl.glMatrixMode(GL.GL_MODELVIEW);
                gl.glPushMatrix();
                gl.glMultMatrixd(xform.getMatrix(matrixBuffer, /* row */false), 0);
            }

            try {
                int polyOutline = primitiveType(primitive, index);
                drawPart(stroke, polyOutline);
                if (polyOutline == GL.GL_TRIANGLES) {
                    try {
                        // POLYGON_BIT holds the polygon mode, so the pop in finally returns it to
                        // fill after the edge pass.
                        gl.glPushAttrib(GL.GL_POLYGON_BIT);

                        // Set polygon mode to draw only edges.
                        gl.glPolygonMode(GL.GL_FRONT_AND_BACK, GL.GL_LINE);
                        // Draw the primitive again.
                        drawPart(stroke, GL.GL_TRIANGLES);
                    } finally {
                        // Pop attributes to their original value.
                        gl.glPopAttrib();
                    }
                }
                else {
                    drawPart(stroke, GL.GL_LINE_STRIP);
                }
                // Disabling stipple after each stroke keeps a stipple from a line style from
                // carrying into the next slice.
                gl.glDisable(GL.GL_LINE_STIPPLE);
            } finally {
                if (xform != null) {
                    gl.glPopMatrix();
                }
            }
        }
    }

    /**
     * Draws one weighted point as a pattern chosen by its flags, with the weight as the pattern
     * scale. The two reference directions come from the mesh's getMaxCorner and getOrigin, used as
     * they stand, with unit X and unit Y as fallbacks when either is null.
     */
    public void visit(WeightedPoint primitive) {
        Color saveColor = currentColor;
        currentColor = colorFor(primitive);
        PAN_CtlPoint xAxis = getMesh().getMaxCorner();
        if (xAxis == null) {
            xAxis = new PAN_CtlPoint((double) 1, 0.0, 0.0);
        }
        PAN_CtlPoint maxCorner = getMesh().getOrigin();
        if (maxCorner == null) {
            maxCorner = new PAN_CtlPoint(0.0, (double) 1, 0.0);
        }
        double scale = primitive.getWeight();
        int flags = primitive.getFlags();

        // Pushing the point, line and polygon bits lets drawPattern's GlPrimitives calls change
        // sizes and modes freely; the pop restores them all.
        gl.glPushAttrib(GL.GL_POINT_BIT | GL.GL_LINE_BIT | GL.GL_POLYGON_BIT);
        // Set polygon mode by the draw type.
        gl.glPolygonMode(GL.GL_FRONT_AND_BACK, isFilledType(primitive
                .getFlags()) ? GL.GL_FILL : GL.GL_LINE);
        gl.glDisable(GL.GL_LINE_STIPPLE);
        try {
            PAN_CtlPoint[] points = new PAN_CtlPoint[] { primitive.getPoint() };
            drawPattern(points, xAxis, maxCorner, scale, flags);
        } finally {

            // Pop attributes to their original value.
            gl.glPopAttrib();
        }
        currentColor = saveColor;
    }

    /**
     * Flags 0 draws the control points as a point cloud. Any other flag draws a pattern at each
     * point, with direction vectors from the options transform. An empty or null point array draws
     * nothing.
     */
    public void visit(Polyline primitive) {
        Color saveColor = currentColor;
        currentColor = colorFor(primitive);
        PAN_CtlPoint[] locations = primitive.getControlPoints();
        if (locations != null && locations.length > 0) {
            int polyOutline = primitive.getFlags();
            if (polyOutline == 0) {
                // Draw as a cloud of points.
                double size = primitive.getOffset();
                // A positive offset is the point size in pixels; zero or less keeps the current
                // size and skips the attribute push, which is why the pop below tests the same
                // condition.
                if (size > 0.0) {
                    gl.glPushAttrib(GL.GL_POINT_BIT);
                    gl.glPointSize((float) size);
                }
                try {
                    // Transfer to a buffer.
                    FloatBuffer offsets = BufferUtil.newFloatBuffer(locations.length * 3);
                    for (int i = 0; i < locations.length; i++) {
                        PAN_CtlPoint location = locations[i];
                        offsets.put((float) location.x);
                        offsets.put((float) location.y);
                        offsets.put((float) location.z);
                    }
                    offsets.rewind();
                    // The vertex array client state is enabled only around this draw and disabled
                    // afterwards.
                    gl.glEnableClientState(GL.GL_VERTEX_ARRAY);
                    gl.glVertexPointer(3, GL.GL_FLOAT, 0, offsets);
                    gl.glDrawArrays(GL.GL_POINTS, 0, locations.length);
                    gl.glDisableClientState(GL.GL_VERTEX_ARRAY);
                } finally {
                    if (size > 0.0) {
                        gl.glPopAttrib();
                    }
                }
            }
            else {

                // Unit axes transformed by the options.
                PAN_CtlPoint xAxis = new PAN_CtlPoint(1.0, 0.0, 0.0);
                PAN_CtlPoint maxCorner = new PAN_CtlPoint(0.0, 1.0, 0.0);
                PAN_CtlPoint origin = new PAN_CtlPoint(0.0, 0.0, 0.0);
                options.extrapolate(xAxis, xAxis);
                options.extrapolate(maxCorner, maxCorner);
                options.extrapolate(origin, origin);
                xAxis.offset(origin);
                maxCorner.offset(origin);

                gl.glPushAttrib(GL.GL_POINT_BIT | GL.GL_LINE_BIT | GL.GL_POLYGON_BIT);
                // Set polygon mode by the draw type.
                gl.glPolygonMode(GL.GL_FRONT_AND_BACK, isFilledType(polyOutline) ? GL.GL_FILL
                        : GL.GL_LINE);
                gl.glDisable(GL.GL_LINE_STIPPLE);
                try {
                    // Here the primitive's offset is the pattern scale, and the flags choose both
                    // the shape and, through isFilledType, the fill mode.
                    drawPattern(locations, xAxis, maxCorner, primitive.getOffset(), polyOutline);
                } finally {

                    // Pop attributes to their original value.
                    gl.glPopAttrib();
                }
            }
        }
        currentColor = saveColor;
    }

    /**
     * Walks an instance's content under its contact transform. A null contact means enterInstance
     * did not start the instance, so nothing is drawn and exitInstance is not called.
     */
    public void visit(SinglePoint primitive) {
        ContactResult contact = enterInstance(primitive, null, null);
        if (contact == null) {
            return;
        }
        // True if in instance.
        boolean saveInstance = inInstance;
        // The instance flag is raised only when the contact carries a transform, so an
        // untransformed instance keeps the caller's visibility context.
        boolean transform = contact.hasTransform();
        try {
            if (transform) {
                inInstance = true;
                gl.glMatrixMode(GL.GL_MODELVIEW);
                gl.glPushMatrix();
                // The instance transform is multiplied onto the model-view in column-major form
                // and popped after walkInstance, even if it throws.
                gl.glMultMatrixd(contact.getTransform().getMatrix(matrixBuffer, /*row_major=*/
                        false), 0);
            }
            try {
                walkInstance(primitive);
            } finally {
                if (transform) {
                    gl.glPopMatrix();
                }
            }
        } finally {
            // exitInstance runs even when rendering throws, to pair with the successful enterInstance.
            exitInstance();
            inInstance = saveInstance;
        }
    }

    /**
     * Common code for points and lines.
     */
    private void visitLines(Primitive primitive, boolean isLine) {
        // Invisible primitives return before tessellation or any colour change, so currentColor
        // and GL state stay untouched.
        if (!isVisible(primitive)) {
            return;
        }

        PAN_Ctl3DLineStyle lineStyle = lineStyleOf(primitive);
        drawLines(primitive, lineStyle, isLine);
    }

    /**
     * Sets the colour, tessellates, and then resolves the line style. Null and solid styles draw
     * plain lines. Pixel-space styles become a GL line stipple over plain lines, and a failure
     * while setting the stipple also falls back to plain. Any other style goes through
     * drawStyledPolyline once per index.
     */
    private void drawLines(Primitive primitive, PAN_Ctl3DLineStyle lineStyle, boolean isLine) {
        Color saveColor = currentColor;
        currentColor = colorFor(primitive);
        try {
            primitive.tessellate(renderContext.getTesselator());
        } catch (InstantiationException e1) {
            e1.printStackTrace();
        }

        if (lineStyle != null) {
            if (lineStyle.isSolid()) {
                lineStyle = null;
            }
            else if (lineStyle.isPixelSpace()) {
                try {
                    // Pixel-space styles map directly onto GL stippling: pixelScale is the repeat
                    // factor and pixelPattern the 16-bit mask.
                    gl.glLineStipple(lineStyle.pixelScale(), lineStyle.pixelPattern());
                    gl.glEnable(GL.GL_LINE_STIPPLE);
                    lineStyle = null;
                } catch (Exception ex4) {
                    lineStyle = null;
                }
            }
        }
        if (isLine) {
            // The blended fill is drawn before the strokes, so the strokes sit on top of the
            // filled area.
            drawWithBlend(primitive);
        }

        if (lineStyle == null) {
            Enumerator items = primitive.enumerateIndices();
            while (items.hasNext()) {
                int index = items.next();
                // The GL mode for each index comes from primitiveType; for example, code 4 closes
                // the points into a loop and an unknown code gives an open strip.
                int lineType = primitiveType(primitive, index);
                drawPrimitive(primitive, index, lineType);
                gl.glDisable(GL.GL_LINE_STIPPLE);
            }
        }
        else {
            Enumerator items = primitive.enumerateIndices();
            while (items.hasNext()) {
                Enumerator locus = primitive.enumeratePoints(items.next());
                // Non-pixel styles are drawn from the index's point enumeration by
                // EntityGlRenderer instead of glBegin here.
                EntityGlRenderer.drawStyledPolyline(gl, getMesh(), locus, lineStyle);
            }
        }
        currentColor = saveColor;
    }

    /**
     * Performs blended draw of a filled area. Does nothing if no fill is
     * required.
     * @param primitive The primitive to be drawn.
     */
    private void drawWithBlend(Primitive primitive) {
        // All indices' vertices go into the single GL_POLYGON opened by beginBlend, so several
        // point lists form one polygon. endBlend runs in finally to pair with glBegin even if
        // enumeration throws.
        ColorSetting fillState = blendState(primitive);
        if (fillState == null) {
            return;
        }
        beginBlend(fillState);
        try {
            Enumerator items = primitive.enumerateIndices();
            while (items.hasNext()) {
                int index = items.next();
                drawVertices(primitive, index);
            }
        } finally {
            endBlend(fillState);
        }
    }

    /**
     * Starts to draw blended line or polygon.
     * @param fillState The current settings.
     */
    private void beginBlend(ColorSetting fillState) {
        // Opacity below 1.0 turns on source-alpha blending. Depth writes are then off while the
        // render context is selected and on otherwise. The GL colour is set only when the setting
        // is visible; otherwise colorFor already left the current colour in GL. glBegin comes last
        // because blend and depth state cannot change inside a begin/end pair.
        double opacity = fillState.getTransparency();
        if (fillState.isVisible()) {
            setColor(fillState.getColor(), opacity);
        }

        if (opacity < 1.0) {
            // Blend transparent polygon.
            gl.glBlendFunc(GL.GL_SRC_ALPHA, GL.GL_ONE_MINUS_SRC_ALPHA);
            gl.glEnable(GL.GL_BLEND);

            if (renderContext.isSelected()) {
                gl.glDepthMask(false);
            }
            else {
                gl.glDepthMask(true);
            }
        }
        gl.glBegin(GL.GL_POLYGON);
    }

    /**
     * Signals end of blended drawing phase.
     * @param fillState The current settings.
     */
    private void endBlend(ColorSetting fillState) {
        // Blending and the depth mask are reset only when beginBlend changed them, that is when
        // opacity was below 1.0. The colour goes back to currentColor at full opacity if
        // beginBlend changed it.
        gl.glEnd();
        if (fillState.getTransparency() < 1.0) {
            gl.glDepthMask(true);
            gl.glDisable(GL.GL_BLEND);
        }
        if (fillState.isVisible()) {
            setColor(currentColor, 1.0);
        }
    }

    /**
     * Gets colour setter for PMI polygon.
     * @param primitive The polygon to be draawn.
     * @return The information for drawing it.
     */
    private ColorSetting blendState(Primitive primitive) {
        // Only special primitives, or any primitive drawn inside a ReferencePrimitive, are filled.
        // The colour priority is forcedColor, then faceColor, then the FILL_ATTRIBUTE code, then
        // currentColor. For example, opacity 1.0 with a colour equal to currentColor gives visible
        // false, so no colour change or blending happens.
        boolean surface = primitive.isSpecial() || faceColor != null;
        if (!surface) {
            return null;
        }
        Color color;
        if (forcedColor != null) {
            color = forcedColor;
        }
        else if (faceColor != null) {
            color = faceColor;
        }
        else {
            color = overrideColorOf(primitive);
            if (color == null) {
                color = currentColor;
            }
        }

        double opacity = opacityOf(primitive);
        boolean visible = opacity < 1.0 || !color.equals(currentColor);
        return new ColorSetting(this, color, opacity, visible);
    }

    /**
     * An exception while emitting vertices abandons this index only. The finally block still
     * issues glEnd after the catch's return, keeping begin and end paired.
     */
    private void drawPrimitive(Primitive primitive, int index, int lineType) {
        try {
            gl.glBegin(lineType);
            drawVertices(primitive, index);
        } catch (Exception ex3) {
            return;
        } finally {
            gl.glEnd();
        }
    }

    /**
     * One scratch point from the render context is reused; pointAt is passed it as the destination
     * and its return value is used for each vertex. Coordinates are narrowed to float for
     * glVertex3f.
     */
    private void drawVertices(Primitive primitive, int index) {
        PAN_CtlPoint point = renderContext.getPoints(1)[0];
        Enumerator locus = primitive.enumeratePoints(index);
        while (locus.hasNext()) {
            int point_no = locus.next();
            point = primitive.pointAt(point_no, point);
            gl.glVertex3f((float) point.x, (float) point.y, (float) point.z);
        }
    }

    /**
     * Draws PMI entity using a vertex list.
     * @param glyph The entity to be drawn.
     * @param polyOutline The drawing mode.
     */
    private void drawPart(PointSlice glyph, int polyOutline) {
        // begin and end bracket the slice's vertices, and glEnd in finally keeps them paired if
        // the vertex loop throws.
        gl.glBegin(polyOutline);
        try {
            drawPartVertices(glyph);
        } finally {
            gl.glEnd();
        }
    }

    /**
     * Draws vertices of PMI entity.
     * @param stroke The vertices.
     */
    private void drawPartVertices(PointSlice stroke) {
        // Emits the half-open range from getStart up to, but not including, getEnd; start 2 and
        // end 5 send vertices 2, 3 and 4.
        PAN_CtlPoint[] list = stroke.getPoints();
        int last = stroke.getEnd();
        for (int j = stroke.getStart(); j < last; j++) {
            PAN_CtlPoint point = list[j];
            gl.glVertex3f((float) point.x, (float) point.y, (float) point.z);
        }
    }

    /**
     * Gets current line style.
     * @param primitive The displayed entity.
     * @return The line style to use, or null for normal lines.
     */
    private PAN_Ctl3DLineStyle lineStyleOf(Primitive primitive) {
        // The value stored under the line-style attribute for this id is cast directly to
        // PAN_Ctl3DLineStyle; a missing attribute gives null, meaning normal lines.
        Object value = getMesh().lookup(GeomEntity.LINESTYLE_ATTRIBUTE, primitive
                .getId());
        PAN_Ctl3DLineStyle lineStyle = null;
        if (value != null) {
            lineStyle = (PAN_Ctl3DLineStyle) value;
        }
        return lineStyle;
    }

    /**
     * Finds explicitly specified colour of line.
     * @param primitive The displayed entity.
     * @return The colour used for display.
     */
    private Color lineColorOf(Primitive primitive) {
        // The COLOR_ATTRIBUTE value is an Integer RGB. java.awt.Color(int) uses only its low 24
        // bits and gives full alpha.
        Color color = null;
        Object predefColor = getMesh().lookup(MeshGeometry.COLOR_ATTRIBUTE,
                primitive.getId());
        if (predefColor != null) {
            color = new Color(((Integer) predefColor).intValue());
        }
        return color;
    }

    /**
     * Gets a colour from its integer value.
     * @param rgb The RGB code; -1 for no colour, -2 for the ambient colour.
     * @return The colour.
     */
    private Color colorFromInt(int rgb) {
        // Any code that is neither -1, -2 nor accepted by Util.isRGB also yields null, so callers
        // treat it like no colour.
        Color bg = null;
        if (rgb == -1) {
            bg = null;
        }
        else if (rgb == -2) {
            bg = renderContext.getDrawState().getAmbientColor();
        }
        else if (Util.isRGB(rgb)) {
            bg = new Color(rgb);
        }
        return bg;
    }

    /**
     * Maps the primitive's code for this index to a GL mode. Codes 1 to 3 are triangle modes and 4
     * is a closed loop; any other code, including 0, becomes an open line strip.
     */
    private int primitiveType(Primitive primitive, int index) {
        int lineType;
        switch (primitive.getIndex(index)) {
        case 1:
            lineType = GL.GL_TRIANGLES;
            break;
        case 2:
            lineType = GL.GL_TRIANGLE_FAN;
            break;
        case 3:
            lineType = GL.GL_TRIANGLE_STRIP;
            break;
        case 4:
            lineType = GL.GL_LINE_LOOP;
            break;
        default:
            lineType = GL.GL_LINE_STRIP;
            break;
        }
        return lineType;
    }

    /**
     * Priority is forcedColor, then defaultColor, then the entity's COLOR_ATTRIBUTE, then the mesh
     * colour, then the options diffuse colour. A found colour is also sent to GL at full opacity.
     * When none is found, the result is null and the GL colour is left as it was.
     */
    private Color colorFor(Primitive primitive) {
        Color color = forcedColor;
        if (color == null) {
            color = defaultColor;
            if (color == null) {
                color = lineColorOf(primitive);
                if (color == null) {
                    color = getMesh().getColor();
                }
            }
        }
        if (color == null && options != null) {
            color = options.getDiffuseColor();
        }
        if (color != null) {
            setColor(color, 1.0);
        }
        return color;
    }

    /**
     * Converts 0-255 channels to the 0-1 range GL expects, so a channel of 255 gives 1.0 and 128
     * gives about 0.502. The opacity becomes the alpha.
     */
    private void setColor(Color color, double opacity) {
        gl.glColor4f(color.getRed() / 255.0f, color.getGreen() / 255.0f, color.getBlue()
                / 255.0f, (float) opacity);
    }

    /**
     * Gets transparency of a PMI entity.
     * @param primitive The entity.
     * @return The opacity.
     */
    private double opacityOf(Primitive primitive) {
        // The TRANSPARENCY_ATTRIBUTE value is returned as an opacity, with 1.0 when absent. It
        // passes through float, so a Double such as 0.3 comes back as 0.3f widened to double.
        float transparency;
        Object value = getMesh().lookup(GeomEntity.TRANSPARENCY_ATTRIBUTE, primitive.getId());
        if (value != null) {
            transparency = ((Double) value).floatValue();
        }
        else {
            // Opaque.
            transparency = 1.0f;
        }
        return transparency;
    }

    /**
     * Gets fill colour of PMI primitive.
     * @param primitive The primitive.
     * @return Its fill colour, or null.
     */
    private Color overrideColorOf(Primitive primitive) {
        // The FILL_ATTRIBUTE code is decoded by colorFromInt: -1 gives null and makes blendState
        // fall back to currentColor, and -2 gives the ambient colour.
        Object shaded = getMesh().lookup(GeomEntity.FILL_ATTRIBUTE, primitive.getId());
        if (shaded != null) {
            return colorFromInt(((Integer) shaded).intValue());
        }
        return null;
    }

    /**
     * Indicates whether an entity's visibility is controlled by the current
     * drawing mode.
     * @param primitive The drawn entity.
     * @return True if it is visible.
     */
    private boolean isVisible(Primitive primitive) {
        // The default label shares MODE_FIVE's branch, so an unknown mode shows everything. In
        // MODE_TWO, solid primitives show only inside a transformed instance on an unshaded model,
        // and others always show. In MODE_ONE, only solid primitives outside instances show.
        switch (visibilityMode) {
        default:
        case MODE_FIVE:
            // Everything visible.
            return true;
        case MODE_FOUR:
            // Only if model is drawn shaded.
            return currentSettings().isShaded();
        case MODE_THREE:
            // Only if model is not drawn shaded.
            return !currentSettings().isShaded();
        case MODE_TWO:
            if (primitive.isSolid()) {
                return inInstance && !currentSettings().isShaded();
            }
            return true;
        case MODE_ONE:
            if (primitive.isSolid()) {
                return !inInstance;
            }
            return false;
        }
    }

    /**
     * Draws a marker at point. v2's norm sets the size, endLength, and its direction gives axis.
     * yAxis is derived from v1 and axis with cross and then normalised. The arrowType value picks
     * the shape, and each glEnd followed by glBegin starts a separate piece.
     */
    public void drawArrowHead(PAN_CtlPoint point, PAN_CtlPoint v1, PAN_CtlPoint v2,
            int arrowType, double arrowLength, Color lightColor) {

        // Unit vector for head direction.
        PAN_CtlPoint axis = new PAN_CtlPoint();
        // Axes.
        PAN_CtlPoint yAxis = new PAN_CtlPoint();
        // Scratch space.
        PAN_CtlPoint scratch = new PAN_CtlPoint();
        // Arc radius vectors.
        PAN_CtlPoint radiusX = new PAN_CtlPoint();
        PAN_CtlPoint radiusY = new PAN_CtlPoint();
        // Cross directions.
        PAN_CtlPoint dirX = new PAN_CtlPoint();
        PAN_CtlPoint dirY = new PAN_CtlPoint();

        double endLength = v2.norm();
        GL gl = this.gl;
        axis.setPoint(v2);
        axis.normalize();
        yAxis = v1;
        yAxis.cross(axis, yAxis);
        yAxis.normalize();
        boolean solid = false;
        boolean lit = false;
        // Types 65536, 131072, 262144 and 524288 are lit and solid. They are filled in lightColor,
        // their edges are then redrawn in currentColor, and the colour is reset when drawing ends.
        switch (arrowType) {
        case 65536:
        case 131072:
        case 262144:
        case 524288:
            lit = true;
            setColor(lightColor, 1.0);
            solid = true;
            break;
        default:
            break;
        }

        try {
            // Open a new group for it.
            int drawMode = GL.GL_LINE_STRIP;
            // These types draw their pieces as GL_POLYGON; every other type draws them as line
            // strips.
            switch (arrowType) {
            case 2:
            case 8:
            case 32:
            case 128:
            case 32768:
            case 65536:
            case 131072:
            case 262144:
            case 524288:
                drawMode = GL.GL_POLYGON;
                break;
            default:
                break;
            }
            gl.glBegin(drawMode);

            switch (arrowType) {
            case 1:
                // For this type, as for types 2 and 64, a positive arrowLength gives a half-width
                // of arrowLength/2; otherwise endLength/2 is used. For example, endLength 4 and
                // arrowLength 0 give a half-width of 2.
                axis.scale(endLength);
                if (arrowLength > 0.0) {
                    yAxis.scale(arrowLength * 0.5);
                }
                else {
                    yAxis.scale(endLength / 2.0);
                }

                // No vertex has been sent yet, so this restart only closes an empty pair. The two
                // barbs are then emitted as separate two-vertex strips that both start at point.
                gl.glEnd();
                gl.glBegin(drawMode);

                vertex(point);
                scratch.setPoint(point);
                vertex(scratch.offset(axis).offset(yAxis));

                gl.glEnd();
                gl.glBegin(drawMode);

                // Draw the second line from the shared point.
                scratch.setPoint(point);
                vertex(scratch);
                vertex(scratch.offset(axis).translate(yAxis));
                break;
            case 2:
            case 262144:
                axis.scale(endLength);
                if (arrowLength > 0.0) {
                    yAxis.scale(arrowLength * 0.5);
                }
                else {
                    yAxis.scale(endLength / 2.0);
                }

                // A closed outline: point, the two barb ends on either side of yAxis, then point
                // again, drawn as a filled polygon for type 262144.
                vertex(point);
                scratch.setPoint(point);
                vertex(scratch.offset(axis).offset(yAxis));
                scratch.setPoint(point);
                vertex(scratch.offset(axis).translate(yAxis));
                vertex(point);

                // Solid types repeat the same vertices as a line strip in currentColor, so the
                // filled shape gets a visible edge.
                if (solid) {
                    //
                    // Draw lines at the edges.
                    //
                    gl.glEnd();
                    setColor(currentColor, 1.0);
                    gl.glBegin(GL.GL_LINE_STRIP);

                    vertex(point);
                    scratch.setPoint(point);
                    vertex(scratch.offset(axis).offset(yAxis));
                    scratch.setPoint(point);
                    vertex(scratch.offset(axis).translate(yAxis));
                    vertex(point);
                }
                break;
            case 4:
            case 8:
            case 524288:
                // Five vertices close a rectangle that spans endLength along the axis and
                // endLength across yAxis, centred on point across its width.
                axis.scale(endLength);
                yAxis.scale(endLength / 2.0);

                scratch.setPoint(point);
                vertex(scratch.offset(yAxis));
                scratch.setPoint(point);
                vertex(scratch.translate(yAxis));
                vertex(scratch.offset(axis));
                scratch.setPoint(point);
                vertex(scratch.offset(yAxis).offset(axis));
                scratch.setPoint(point);
                vertex(scratch.offset(yAxis));

                if (solid) {
                    //
                    // Draw lines at the edges.
                    //
                    gl.glEnd();
                    setColor(currentColor, 1.0);
                    gl.glBegin(GL.GL_LINE_STRIP);

                    scratch.setPoint(point);
                    vertex(scratch.offset(yAxis));
                    scratch.setPoint(point);
                    vertex(scratch.translate(yAxis));
                    vertex(scratch.offset(axis));
                    scratch.setPoint(point);
                    vertex(scratch.offset(yAxis).offset(axis));
                    scratch.setPoint(point);
                    vertex(scratch.offset(yAxis));
                }
                break;
            case 16:
            case 32:
            case 131072:
                // Full circle of radius endLength/2, drawn in the frame built from axis, yAxis and
                // v1 and moved to point. Steps of pi/18 sweep from -pi to pi, about 36 segments.
                double xRadius = endLength / 2.0;
                //
                // Draw a circle.
                //
                scratch.setPoint(point);
                HMatrix xForm = new HMatrix(axis, yAxis, v1);
                xForm.translate(scratch, false);
                scratch.setPoint(0.0, 0.0, 0.0);
                radiusX.setPoint(xRadius, 0.0, 0.0);
                radiusY.setPoint(0.0, xRadius, 0.0);
                scratch.setPoint(0.0, 0.0, 0.0);
                Enumeration list = Maths.getArcPoints(scratch, radiusX, radiusY, -Math.PI, Math.PI,
                        Math.PI / 18);
                while (list.hasMoreElements()) {
                    PAN_CtlPoint point2 = (PAN_CtlPoint) list.nextElement();
                    vertex(xForm.transform(point2, point2));
                }
                if (solid) {
                    //
                    // Draw lines at the edges.
                    //
                    gl.glEnd();
                    setColor(currentColor, 1.0);
                    gl.glBegin(GL.GL_LINE_STRIP);
                    // The arc points are requested again for the outline, since the first
                    // enumeration has been used up.
                    list = Maths.getArcPoints(scratch, radiusX, radiusY, -Math.PI, Math.PI,
                            Math.PI / 18);
                    while (list.hasMoreElements()) {
                        PAN_CtlPoint point2 = (PAN_CtlPoint) list.nextElement();
                        vertex(xForm.transform(point2, point2));
                    }
                }
                break;
            case 64:
                // Two chevrons: axis is scaled to endLength/2, so the second tip sits one step
                // along the axis and its barbs two steps.
                axis.scale(endLength / 2.0);
                if (arrowLength > 0.0) {
                    yAxis.scale(arrowLength * 0.5);
                }
                else {
                    yAxis.scale(endLength / 2.0);
                }

                scratch.setPoint(point);
                vertex(scratch.offset(axis).offset(yAxis));
                vertex(point);
                scratch.setPoint(point);
                vertex(scratch.offset(axis).translate(yAxis));

                gl.glEnd();
                gl.glBegin(drawMode);

                scratch.setPoint(point);
                vertex(scratch.offset(axis).offset(axis).offset(yAxis));
                scratch.setPoint(point);
                vertex(scratch.offset(axis));
                scratch.setPoint(point);
                vertex(scratch.offset(axis).offset(axis).translate(yAxis));
                break;
            case 128:
                // Like type 64, but each chevron is closed back to its first barb and drawn as a
                // polygon.
                axis.scale(endLength / 2.0);
                if (arrowLength > 0.0) {
                    yAxis.scale(arrowLength * 0.5);
                }
                else {
                    yAxis.scale(endLength / 2.0);
                }

                // First arrow.
                scratch.setPoint(point);
                vertex(scratch.offset(axis).offset(yAxis));
                vertex(point);
                scratch.setPoint(point);
                vertex(scratch.offset(axis).translate(yAxis));
                scratch.setPoint(point);
                vertex(scratch.offset(axis).offset(yAxis));

                // Second arrow.
                gl.glEnd();
                gl.glBegin(drawMode);

                scratch.setPoint(point);
                vertex(scratch.offset(axis).offset(axis).offset(yAxis));
                scratch.setPoint(point);
                vertex(scratch.offset(axis));
                scratch.setPoint(point);
                vertex(scratch.offset(axis).offset(axis).translate(yAxis));
                scratch.setPoint(point);
                vertex(scratch.offset(axis).offset(axis).offset(yAxis));
                break;
            case 256:
                // Two separate segments through point, each joining opposite corners built from
                // half-length axis and yAxis steps, forming an X.
                axis.scale(endLength / 2.0);
                yAxis.scale(endLength / 2.0);

                scratch.setPoint(point);
                vertex(scratch.offset(yAxis).offset(axis));
                scratch.setPoint(point);
                vertex(scratch.translate(yAxis).translate(axis));

                gl.glEnd();
                gl.glBegin(drawMode);

                scratch.setPoint(point);
                vertex(scratch.offset(axis).translate(yAxis));
                scratch.setPoint(point);
                vertex(scratch.translate(axis).offset(yAxis));
                break;
            case 512:
                // One open V with an axis of full length and a half-width of endLength/2;
                // arrowLength is ignored here.
                axis.scale(endLength);
                yAxis.scale(endLength / 2.0);

                scratch.setPoint(point);
                vertex(scratch.offset(axis).translate(yAxis));
                vertex(point);
                scratch.setPoint(point);
                vertex(scratch.offset(axis).offset(yAxis));
                break;
            case 1024:
                // A single diagonal segment through point; the first vertex sits one step along
                // both axis and yAxis, the second one step the other way.
                axis.scale(endLength / 2.0);
                yAxis.scale(endLength / 2.0);
                scratch.setPoint(point);
                gl.glEnd();
                gl.glBegin(drawMode);

                vertex(scratch.offset(axis).offset(yAxis));
                scratch.setPoint(point);
                vertex(scratch.translate(axis).translate(yAxis));
                break;
            case 2048:
                // Draw two quarter circles.
                double crRadius = endLength / 2.0;
                gl.glEnd();
                gl.glBegin(drawMode);
                scratch.setPoint(axis);
                scratch.scale(-crRadius).translate(point);
                xForm = new HMatrix(axis, yAxis, v1);
                xForm.translate(scratch, false);
                radiusX.setPoint(crRadius, 0.0, 0.0);
                radiusY.setPoint(0.0, crRadius, 0.0);
                scratch.setPoint(0.0, 0.0, 0.0);
                list = Maths.getArcPoints(scratch, radiusX, radiusY, -Math.PI / 2.0, 0.0,
                        Math.PI / 18);

                gl.glEnd();
                gl.glBegin(drawMode);
                while (list.hasMoreElements()) {
                    PAN_CtlPoint point2 = (PAN_CtlPoint) list.nextElement();
                    vertex(xForm.transform(point2, point2));
                }

                gl.glEnd();
                gl.glBegin(drawMode);
                scratch.setPoint(axis);
                scratch.scale(2.0 * crRadius);
                xForm.translate(scratch, false);
                scratch.setPoint(0.0, 0.0, 0.0);
                list = Maths.getArcPoints(scratch, radiusX, radiusY, Math.PI / 2.0, Math.PI,
                        Math.PI / 18);
                while (list.hasMoreElements()) {
                    PAN_CtlPoint point2 = (PAN_CtlPoint) list.nextElement();
                    vertex(xForm.transform(point2, point2));
                }
                break;
            case 4096:
                // A cross.
                dirX.setPoint(endLength * 0.5, 0.0, 0.0);
                dirY.setPoint(0.0, endLength * 0.5, 0.0);
                scratch.setPoint(point);
                vertex(scratch.offset(dirX));
                scratch.translate(dirX);
                vertex(scratch.translate(dirX));

                gl.glEnd();
                gl.glBegin(drawMode);

                scratch.setPoint(point);
                vertex(scratch.offset(dirY));
                scratch.translate(dirY);
                vertex(scratch.translate(dirY));
                break;
            case 8192:
                // Draw two arcs.
                crRadius = 0.7071 * endLength;
                gl.glEnd();
                gl.glBegin(drawMode);
                scratch.setPoint(axis);
                radiusX.setPoint(yAxis);
                radiusX.scale(0.7071 * crRadius);
                scratch.scale(-0.7071 * crRadius).translate(point).translate(radiusX);
                xForm = new HMatrix(axis, yAxis, v1);
                xForm.translate(scratch, false);

                radiusX.setPoint(crRadius, 0.0, 0.0);
                radiusY.setPoint(0.0, crRadius, 0.0);
                scratch.setPoint(0.0, 0.0, 0.0);
                list = Maths.getArcPoints(scratch, radiusX, radiusY, -Math.PI / 4.0, Math.PI / 4.0,
                        Math.PI / 18);
                while (list.hasMoreElements()) {
                    PAN_CtlPoint point2 = (PAN_CtlPoint) list.nextElement();
                    vertex(xForm.transform(point2, point2));
                }

                gl.glEnd();
                gl.glBegin(drawMode);
                scratch.setPoint(axis);
                radiusX.setPoint(yAxis);
                radiusX.scale(1.4142 * crRadius);
                scratch.scale(1.4142 * crRadius).offset(radiusX);
                xForm.translate(scratch, false);

                radiusX.setPoint(crRadius, 0.0, 0.0);
                radiusY.setPoint(0.0, crRadius, 0.0);
                scratch.setPoint(0.0, 0.0, 0.0);

                list = Maths.getArcPoints(scratch, radiusX, radiusY, 3.0 * Math.PI / 4.0, 5.0 * Math.PI
                        / 4.0, Math.PI / 18);
                while (list.hasMoreElements()) {
                    PAN_CtlPoint point2 = (PAN_CtlPoint) list.nextElement();
                    vertex(xForm.transform(point2, point2));
                }
                break;
            case 16384:
                // A circle with a cross.
                double lRadius = endLength / 2.0;
                dirX.setPoint(1.0, 0.0, 0.0);
                dirY.setPoint(0.0, 1.0, 0.0);
                scratch.setPoint(0.0, 0.0, 1.0);
                xForm = new HMatrix(dirX, dirY, scratch);
                xForm.translate(point, false/* ?right-multiply */);
                scratch.setPoint(0.0, 0.0, 0.0);
                radiusX.setPoint(lRadius, 0.0, 0.0);
                radiusY.setPoint(0.0, lRadius, 0.0);
                scratch.setPoint(0.0, 0.0, 0.0);
                list = Maths.getArcPoints(scratch, radiusX, radiusY, -Math.PI, Math.PI, Math.PI / 18);
                while (list.hasMoreElements()) {
                    PAN_CtlPoint point2 = (PAN_CtlPoint) list.nextElement();
                    vertex(xForm.transform(point2, point2));
                }

                gl.glEnd();

                gl.glBegin(drawMode);
                // Axes.
                dirX.setPoint(lRadius, 0.0, 0.0);
                dirY.setPoint(0.0, lRadius, 0.0);
                scratch.setPoint(point);
                vertex(scratch.offset(dirX));
                scratch.translate(dirX);
                vertex(scratch.translate(dirX));

                gl.glEnd();
                gl.glBegin(drawMode);
                scratch.setPoint(point);
                vertex(scratch.translate(dirY));
                scratch.offset(dirY);
                vertex(scratch.offset(dirY));
                break;
            case 32768:
            case 65536:
                // Triangle with vertices at point moved -0.866 times the full axis and at point
                // moved half of yAxis each way. For example, endLength 4 puts the first vertex
                // 3.464 along the reversed axis and the other two at plus or minus 1 across.
                axis.scale(endLength);
                yAxis.scale(endLength / 2.0);
                gl.glEnd();
                gl.glBegin(drawMode);
                scratch.setPoint(axis);
                scratch.scale(-0.866);
                scratch.translate(point);

                vertex(scratch);
                scratch.setPoint(yAxis);
                scratch.scale(-0.5);
                scratch.translate(point);
                vertex(scratch);
                scratch.setPoint(yAxis);
                scratch.scale(0.5);
                scratch.translate(point);
                vertex(scratch);
                scratch.setPoint(axis);
                scratch.scale(-0.866);
                scratch.translate(point);
                vertex(scratch);
                if (solid) {
                    //
                    // Draw lines at the edges.
                    //
                    gl.glEnd();
                    setColor(currentColor, 1.0);
                    gl.glBegin(/* Open triangle. */GL.GL_LINE_STRIP);
                    scratch.setPoint(axis);
                    scratch.scale(-0.866);
                    scratch.translate(point);
                    vertex(scratch);
                    scratch.setPoint(yAxis);
                    scratch.scale(-0.5);
                    scratch.translate(point);
                    vertex(scratch);
                    scratch.setPoint(yAxis);
                    scratch.scale(0.5);
                    scratch.translate(point);
                    vertex(scratch);
                    scratch.setPoint(axis);
                    scratch.scale(-0.866);
                    scratch.translate(point);
                    vertex(scratch);
                }
                break;
            default:
                break;
            }

        } catch (Exception ex2) {
            // Drawing errors are ignored.
        } finally {
            // Closes whichever begin is open, including after a swallowed exception or an
            // unmatched type that emitted no vertices.
            gl.glEnd();
        }
        // Lit types leave the GL colour set to currentColor again, since their fill used
        // lightColor.
        if (lit) {
            setColor(currentColor, 1.0);
        }
    }

    /**
     * Sends one vertex, narrowing double coordinates to float.
     */
    private void vertex(PAN_CtlPoint point) {
        gl.glVertex3f((float) point.x, (float) point.y, (float) point.z);
    }

    /**
     * w comes from the matrix's bottom row. The perspective divide by w is applied only when
     * options.isDirty and w exceeds 1e-9, which avoids dividing by zero or a negative w. x and y
     * are then mapped from -1..1 onto viewport pixels; viewport 0,0,800,600 maps x 0 to 400 and y
     * -1 to 0. z is left unmapped.
     */
    private PAN_CtlPoint projectPoint(HMatrix modelView, PAN_CtlPoint point, PAN_CtlPoint scratch) {
        double w = point.x * modelView.getElement(3, 0) + point.y * modelView.getElement(3, 1)
                + point.z * modelView.getElement(3, 2) + modelView.getElement(3, 3);
        PAN_CtlPoint projected = modelView.transform(point, scratch);
        if (options.isDirty()) {
            if (w > 1.0E-9) {
                projected.scale(1.0 / w);
            }
        }
        projected.x = viewport[0] + viewport[2] * (projected.x + 1) / 2.0;
        projected.y = viewport[1] + viewport[3] * (projected.y + 1) / 2.0;
        return projected;
    }

    /**
     * Draws PMI text as a window label, if that is possible.
     * @param text The text PMI item.
     * @return True if has been drawn, false if simple-minded method should be
     *         used.
     */
    private boolean drawTextLabel(TextPrimitive text) {
        // Tilted text is drawn the simple way.
        if (text.getTilt() != null) {
            // Returning false sends the text to the stroke path in visit(TextPrimitive).
            return false;
        }

        // Copy the model-view matrix.
        gl.glGetDoublev(GL.GL_MODELVIEW_MATRIX, matrixBuffer, 0);
        // Column-major read, matching how OpenGL stores matrices.
        modelViewMatrix.setMatrix(matrixBuffer, /* row_major = */false);

        // Need to adjust model-view matrix, if the text was explicitly
        // placed.

        HMatrix textTransform = text.getPlacement();
        if (textTransform != null) {
            // Text placement is folded into the model-view, so box corners and glyph sizes are
            // projected in the placed frame.
            modelViewMatrix.setMatrix(modelViewMatrix.mult(textTransform, scratchMatrix));
        }

        // Work out pixel extent of pmi text.
        projectionMatrix.mult(modelViewMatrix, scratchMatrix);
        PAN_CtlPoint inView = new PAN_CtlPoint();
        PAN_CtlPoint[] boxPoints = text.getBoxPoints();
        for (int i = 0; i < boxPoints.length; i++) {
            projectPoint(scratchMatrix, boxPoints[i], inView);
            if (i == 0) {
                boundsRange.setRange(inView.x, inView.y, inView.x, inView.y);
            }
            else {
                boundsRange.add(inView.x, inView.y);
            }
        }
        // A zero-width or zero-height pixel extent returns false, so degenerate projections fall
        // back to strokes.
        Rectangle pmiExtent = boundsRange.toRectangle(null /* new */);
        if (pmiExtent.width > 0 && pmiExtent.height > 0) {
            // Do nothing if text does not overlap the screen.
            if (!viewportRect.intersects(pmiExtent)) {
                // Off-screen text counts as handled, so nothing is queued or stroked for it.
                return true;
            }
            // The extent's width is reset and rebuilt below as the sum of the glyph entries'
            // priority values.
            pmiExtent.width = 0;
            PAN_CtlPoint modelOrigin = new PAN_CtlPoint();
            // The model origin's pixel position is the reference that each projected glyph size is
            // offset against.
            projectPoint(scratchMatrix, modelOrigin, modelOrigin);

            // Extract string, add chars to cache, renderer will plot.
            String data = text.getText();
            TextureCacheEntry[] glyphs = new TextureCacheEntry[data.length()];
            // Save to be drawn later.
            renderContext.getItems().add(
                    new RenderBatch(pmiExtent, glyphs, currentColor, text.hasUnderline()));

            int pixelSize = text.getFontIndex();
            OutlineCache textCache = renderContext.getDisplayListPool().getOutlineCache();

            for (int i = 0; i < data.length(); i++) {
                char ch = data.charAt(i);
                CharOutline glyph = text.getGlyph(ch);
                // Find out pixel pitch.
                inView.setPoint(glyph.getWidth(), glyph.getHeight(), 0.0);
                projectPoint(scratchMatrix, inView, inView);
                inView.offset(modelOrigin);
                inView.scale(text.getFontWidth(), text.getFontHeight());
                // Use a minimum size of 3 pixels.
                int minOverlap = (int) Math.ceil(Math.max(Math.abs(inView.x), 3));
                int minRadius = (int) Math.ceil(Math.max(Math.abs(inView.y), 3));

                // Find cache entry, or create a new one.
                String key = ch + "_" + pixelSize + "_" + minRadius;
                TextureCacheEntry cacheEntry = textCache.getEntry(key);
                if (cacheEntry == null) {
                    // A miss builds the outline entry and stores it, so later glyphs with the same
                    // key reuse it.
                    cacheEntry = textCache.createOutlineEntry(ch, glyph, minOverlap, minRadius);
                    textCache.putEntry(key, cacheEntry);

                    // Now make sure that the bitmap is big enough to handle
                    // advances etc.
                    inView.setPoint(glyph.getHorizontalAdvance(), glyph
                            .getHorizontalDescent(), 0.0);
                    projectPoint(scratchMatrix, inView, inView);
                    inView.offset(modelOrigin);
                    // Now deal with magnitude and sign of procected box.
                    inView.scale(text.getFontWidth(), text.getFontHeight());
                    // The priority is the projected horizontal advance rounded up, and the usage
                    // count is the projected descent rounded.
                    cacheEntry.setPriority((int) Math.ceil(Math.abs(inView.x)));
                    cacheEntry.setUsageCount((int) Math.round(inView.y));
                }
                glyphs[i] = cacheEntry;
                pmiExtent.width += cacheEntry.getPriority();
            }
            return true;
        }
        return false;
    }

    /**
     * Filter for the walk: primitive types 6, 7, 10, 11 and 12 pass without a visibility check,
     * and every other type passes only if isVisible allows it.
     */
    public boolean accept(Primitive primitive) {
        // Some types are always drawn.
        int type = primitive.getType();
        if (type != 7 && type != 11 && type != 10 && type != 12 && type != 6) {
            return isVisible(primitive);
        }
        return true;
    }

    /**
     * Within each pair of pattern codes that share a drawing call, the even code fills: 2, 4, 6
     * and 8 give GL_FILL, and everything else is drawn as lines.
     */
    private boolean isFilledType(int flags) {
        switch (flags) {
        case 2:
        case 4:
        case 6:
        case 8:
            return true;
        default:
            return false;
        }
    }

    /**
     * Maps pattern codes to GlPrimitives calls: 1-2 markers, 3-4 segments, 5-6 triangles, 7-8
     * quads. 9 and 10 draw single patterns, and 11 and 15 draw point sprites at the given scale or
     * at 1.0. Codes outside 1-15, including 0, draw nothing.
     */
    private void drawPattern(PAN_CtlPoint[] pattern, PAN_CtlPoint xAxis,
            PAN_CtlPoint maxCorner, double scale, int flags) {
        GL gl = this.gl;

        switch (flags) {
        case 1:
        case 2:
            GlPrimitives.drawMarkers(gl, pattern, xAxis, maxCorner, scale);
            break;
        case 3:
        case 4:
            GlPrimitives.drawLineSegments(gl, pattern, xAxis, maxCorner, scale);
            break;
        case 5:
        case 6:
            GlPrimitives.drawTriangles(gl, pattern, xAxis, maxCorner, scale);
            break;
        case 7:
        case 8:
            GlPrimitives.drawQuads(gl, pattern, xAxis, maxCorner, scale);
            break;
        case 9:
            GlPrimitives.drawQuadsOffset(gl, pattern, xAxis, maxCorner, scale);
            break;
        case 10:
            GlPrimitives.drawLineGrids(gl, pattern, xAxis, maxCorner, scale);
            break;
        case 11:
            GlPrimitives.drawPointSprites(gl, pattern, scale);
            break;
        case 12:
            GlPrimitives.drawCircleOutlines(gl, pattern, xAxis, maxCorner, scale);
            break;
        case 13:
            // Code 13 draws the markers twice, the second set at three quarters of the scale.
            GlPrimitives.drawMarkers(gl, pattern, xAxis, maxCorner, scale);
            GlPrimitives.drawMarkers(gl, pattern, xAxis, maxCorner, scale * 0.75);
            break;
        case 14:
            // Code 14 layers line grids, offset quads and unit-size point sprites at the same
            // points.
            GlPrimitives.drawLineGrids(gl, pattern, xAxis, maxCorner, scale);
            GlPrimitives.drawQuadsOffset(gl, pattern, xAxis, maxCorner, scale);
            GlPrimitives.drawPointSprites(gl, pattern, 1.0);
            break;
        case 15:
            // Screen-sized dots.
            GlPrimitives.drawPointSprites(gl, pattern, 1.0);
            break;
        default:
            break;
        }
    }
}
