/*
 * Compiles each HighlightOptions set on an entity into its own OpenGL display list, and serves as
 * the Faceter that the model's highlight output draws through. Entries are kept as (options, list
 * id) pairs. updateHighlights brings the pairs in line with the options currently on an entity: it
 * deletes lists whose options are gone and compiles new ones through addHighlight. addHighlight
 * wraps outputHighlight in glNewList/glEndList, so the add* and setColor calls it triggers are
 * recorded into that list. Those Faceter methods take GL from the thread's current context and
 * output nothing without one. callHighlightLists and callFirstHighlight replay the compiled lists,
 * and clearHighlights frees them all.
 */
package com.melsanor.jvue3d.gl;

import com.melsanor.core.PAN_CtlPoint;
import com.melsanor.jvue3d.Faceter;
import com.melsanor.jvue3d.HighlightOptions;
import com.melsanor.jvue3d.VueEntity;
import com.melsanor.jvue3d.VueModel;
import com.melsanor.util.Messages;
import com.melsanor.util.Util;

import java.awt.Color;
import java.util.ArrayList;
import java.util.Enumeration;

import javax.media.opengl.GL;
import javax.media.opengl.GLContext;

/**
 * Keeps one display list per HighlightOptions and acts as the faceter that the highlights are output to.
 */
class HighlightRenderer implements Faceter {

    /**
     * Each element is an Object[2]: [0] is the HighlightOptions and [1] is an Integer display-list
     * id. addHighlight inserts at index 0, so iteration goes from the newest highlight to the
     * oldest.
     */
    private final ArrayList highlightLists = new ArrayList(3);

    int getHighlightCount () {
        return highlightLists.size();
    }

    /**
     * Replays every enabled highlight in list order, newest first; an id that is no longer a valid
     * list is skipped rather than passed to glCallList.
     */
    void callHighlightLists (final GL gl) {
        for (Object[] highlightList : (ArrayList<Object[]>)highlightLists) {
            if (((HighlightOptions)highlightList[0]).isEnabled()) { // Disabled highlight, don't draw it
                int list = ((Integer)highlightList[1]).intValue();
                if (gl.glIsList (list)) {
                    gl.glCallList (list);
                }
            }
        }
    }

    /**
     * Draws only the first enabled entry whose first entity type passes its topological filter,
     * then stops. For example, with [A disabled, B of type 3 with filter {3,4}, C], only B is
     * called. An entry with no entities gets type -1 and is never matched.
     */
    void callFirstHighlight (final GL gl) {
        for (Object[] highlightList : (ArrayList<Object[]>)highlightLists) {
            HighlightOptions options = (HighlightOptions)highlightList[0];
            VueEntity[] entities = options.getEntities();
            int type = entities != null && entities.length > 0 ? entities[0].getType() : -1;
            if (!options.isEnabled() || !matchesTopology (options.getTopologicalFilter(), type)) {
                continue;
            }
            int list = ((Integer)highlightList[1]).intValue();
            if (gl.glIsList (list)) {
                gl.glCallList (list);
            }
            break;
        }
    }

    /**
     * Only types 1 to 6 can match. A null filter accepts any of them; otherwise the type must
     * appear in the filter. Any other type, such as -1, falls out of the switch to false.
     */
    private boolean matchesTopology (final int[] filter, final int type) {
        switch (type) {
        case 1:
        case 2:
        case 3:
        case 4:
        case 5:
        case 6:
            if (filter == null) {
                return true;
            }
            for (int i = 0; i < filter.length; i++) {
                if (filter[i] == type) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Returns true when any list was deleted or added, so the caller can tell whether the set of
     * compiled highlights changed.
     */
    boolean updateHighlights (final GL gl, final VueModel model, final VueEntity entity) {
        boolean result = false;
        HighlightOptions[] options = model.getHighlight().getHighlightOptions (entity);
        int n = options == null? 0 : options.length;
        // Walks backwards so that remove(i) does not shift entries still to be visited. Options
        // are matched by reference, not by equals.
        for (int i = highlightLists.size() - 1; i >= 0; i--) { // Delete display lists of highlights no longer set on the entity
            Object[] entry = (Object[])highlightLists.get (i);
            HighlightOptions ho = (HighlightOptions)entry[0];
            // When options is null, n is 0 and index starts at -1, so the null array is never
            // indexed and every existing entry is deleted.
            int index = n - 1; // Search on that array for similar HL
            while (index >= 0 && options[index] != ho) {
                index--;
            }
            if (index < 0) {
                deleteDisplayList (gl, ((Integer)entry[1]).intValue());
                highlightLists.remove (i);
                result = true;
            }
        }

        HighlightRenderer faceter = this;
        for (int i = 0; i < n; i++) {
            // addHighlight comes first in the expression so it still runs after result is already
            // true; with the operands swapped, short-circuiting would skip the remaining adds.
            result = addHighlight (gl, model, options[i], faceter) || result;
        }
        
        return result;
    }

    /**
     * Options already present (same reference) are rejected before a list id is reserved, so each
     * options object owns at most one display list.
     */
    private boolean addHighlight (final GL gl, final VueModel model, final HighlightOptions options, final Faceter faceter) {
        if (options == null) {
            Messages.debugMsg ("Failed to add invalid highlight");
            return false;
        }
        for (Object[] highlightList : (ArrayList<Object[]>)highlightLists) {
            if (highlightList[0] == options) { // HL is already on the display lists, return false
                return false;
            }
        }
        // Reserves one list id; if the returned id is not a valid list, no highlight is compiled.
        int list = gl.glGenLists (1);
        if (!gl.glIsList (list)) {
            Messages.error ("Failed to create highlight dislay list: " + options);
            return false;
        }
        boolean result = false;
        // In compile mode the GL calls that outputHighlight makes through this faceter are
        // recorded into the list without being drawn.
        gl.glNewList (list, GL.GL_COMPILE);
        try {
            result = model.getHighlight().outputHighlight (options, faceter);
        }
        finally {
            // The finally block ends the list even when output throws, so GL does not stay in
            // list-compile mode for later calls.
            gl.glEndList();
        }
        if (result) { // Highlight was created and loaded into the list
            // Inserting at index 0 puts the newest highlight first, where callFirstHighlight and
            // getHighlightColor reach it first.
            highlightLists.add (0, new Object[] { options, new Integer (list) });
        }
        else {
            // A failed output may leave a partly recorded list; deleting it keeps the reserved id
            // from staying allocated.
            deleteDisplayList (gl, list);
            Messages.error ("Failed to create hightlight");
        }
        return result;
    }

    /**
     * Frees every compiled list and empties the entries, so getHighlightCount returns 0
     * afterwards.
     */
    final void clearHighlights (final GL gl) {
        for (Object[] highlightListObject : (ArrayList<Object[]>)highlightLists) {
            deleteDisplayList (gl, ((Integer)highlightListObject[1]).intValue());
        }
        highlightLists.clear();
    }

    private void deleteDisplayList (final GL gl, final int list) {
        if (gl.glIsList (list)) {
            gl.glDeleteLists (list, 1);
        }
    }

    /**
     * Render the points in the color defined by setColor()
     */
    public boolean addPoints (final Enumeration list) {
        if (list == null) {
            Messages.debugMsg ("Faceter failed to output points: Invalid points enumeration");
            return false;
        }
        // Uses the context current on this thread, which is the one compiling the list during
        // addHighlight; with no current context nothing is output and false is returned.
        GLContext glContext = GLContext.getCurrent();
        if (glContext == null) {
            return false;
        }
        GL gl = glContext.getGL();
        if (gl == null) {
            return false;
        }

        boolean result = true;

        // Saving GL_POINT_BIT lets glPopAttrib restore the caller's point size after these 5-pixel
        // points.
        gl.glPushAttrib (GL.GL_POINT_BIT);
        try {
            gl.glPointSize (5);
            gl.glBegin (GL.GL_POINTS);
            try {
                // Null points are skipped and result never changes inside the loop, so the method
                // returns true once drawing starts.
                while (result && list.hasMoreElements()) {
                    PAN_CtlPoint point = (PAN_CtlPoint)list.nextElement();
                    if (point != null) {
                        gl.glVertex3d (point.x, point.y, point.z);
                    }
                }
            }
            finally {
                // The nested finally blocks always close glBegin with glEnd before glPopAttrib; GL
                // does not allow attribute pops between begin and end.
                gl.glEnd();
            }
        }
        finally {
            gl.glPopAttrib();
        }
        return result;
    }

    /**
     * Render lines in the color defined with setColor()
     */
    public boolean addPolyline (final Enumeration list) { 
        if (list == null) {
            Messages.debugMsg ("Faceter failed to output polyline: Invalid points enumeration");
            return false;
        }
        GLContext glContext = GLContext.getCurrent();
        if (glContext == null) {
            return false;
        }
        GL gl = glContext.getGL();
        if (gl == null) {
            return false;
        }

        boolean result = true;

        gl.glPushAttrib (GL.GL_LINE_BIT);
        try {
            gl.glLineWidth (2.0f);
            // GL_LINE_STRIP joins consecutive points, so n points give n-1 segments.
            gl.glBegin (GL.GL_LINE_STRIP);
            try {
                while (result && list.hasMoreElements()) {
                    PAN_CtlPoint point = (PAN_CtlPoint)list.nextElement();
                    // Unlike addPoints, a null point stops the strip and makes the method return
                    // false; vertices sent before it are still recorded.
                    result = point != null;
                    if (result) {
                        gl.glVertex3d (point.x, point.y, point.z);
                    }
                }
            }
            finally {
                gl.glEnd();
            }
        }
        finally {
            gl.glPopAttrib();
        }
        return result;
    }

    /**
     * Lines as a List of PAN_CtlPoint[2] where each entry of array is a pair of endpoint of a line segment.
     */
    public boolean addLines (final Enumeration segments) {
        if (segments == null) {
            Messages.debugMsg ("Faceter failed to output lines: Invalid lines enumeration");
            return false;
        }
        GLContext glContext = GLContext.getCurrent();
        if (glContext == null) {
            return false;
        }
        GL gl = glContext.getGL();
        if (gl == null) {
            return false;
        }

        boolean result = true;

        gl.glPushAttrib (GL.GL_LINE_BIT);
        try {
            gl.glLineWidth (2.0f);
            gl.glBegin (GL.GL_LINES);
            try {
                while (result && segments.hasMoreElements()) {
                    PAN_CtlPoint[] points = (PAN_CtlPoint[])segments.nextElement();
                    // Each element must be exactly two endpoints; an array of length 3, for
                    // example, stops output and returns false.
                    result = points != null && points.length == 2;
                    if (result) {
                        gl.glVertex3d (points[0].x, points[0].y, points[0].z);
                        gl.glVertex3d (points[1].x, points[1].y, points[1].z);
                    }
                }
            }
            finally {
                gl.glEnd();
            }
        }
        finally {
            gl.glPopAttrib();
        }
        return result;
    }

    /**
     * Triangles as a List of PAN_CtlPoint[2][3]
     */
    public boolean addTriangles (final Enumeration triangles) {
        if (triangles == null) {
            Messages.debugMsg ("Faceter failed to output triangles: Invalid triangles enumeration");
            return false;
        }
        GLContext glContext = GLContext.getCurrent();
        if (glContext == null) {
            return false;
        }
        GL gl = glContext.getGL();
        if (gl == null) {
            return false;
        }

        boolean result = true;

        // Saves enable and polygon state so that lighting and fill mode go back to the caller's
        // settings after the triangles.
        gl.glPushAttrib (GL.GL_ENABLE_BIT | GL.GL_POLYGON_BIT);
        try {
            gl.glPolygonMode (GL.GL_FRONT_AND_BACK, GL.GL_FILL);
            // Lighting is switched on so the per-vertex normals below shade the filled triangles.
            gl.glEnable (GL.GL_LIGHTING);

            gl.glBegin (GL.GL_TRIANGLES);

            try {
                while (result && triangles.hasMoreElements()) {
                    PAN_CtlPoint[][] polygon = (PAN_CtlPoint[][])triangles.nextElement(); // Triangles of Point[2][3]
                    // First array has vertices, 2nd has normals.
                    result = polygon != null && polygon.length == 2 && polygon[0] != null && polygon[0].length == 3
                            && polygon[1] != null && polygon[1].length == 3;
                    // The check above needs two rows of three points (vertices, then normals); any
                    // malformed element ends output with false.
                    if (result) {
                        for (int k = 0; k < 3; k++) {
                            // The normal must be set before its vertex, because glVertex3d takes
                            // the current normal at the time it is issued.
                            gl.glNormal3d (polygon[1][k].x, polygon[1][k].y, polygon[1][k].z); // Used for lighting
                            gl.glVertex3d (polygon[0][k].x, polygon[0][k].y, polygon[0][k].z); // vertex of the polygon
                        }
                    }
                }
            }
            finally {
                gl.glEnd();
            }
        }
        finally {
            gl.glPopAttrib();
        }
        return result;
    }

    /**
     * Sets the color of objects.
     */
    public boolean setColor (final Color color) {
        if (color == null) {
            Messages.debugMsg ("Unable to set invalid color");
            return false;
        }
        GLContext glContext = GLContext.getCurrent();
        if (glContext == null) {
            return false;
        }
        GL gl = glContext.getGL();
        if (gl == null) {
            return false;
        }
        // Scales the 0–255 components to 0–1, so red 255 becomes 1.0 and 128 becomes about 0.502.
        // Alpha is always 1, whatever the Color's own alpha is.
        gl.glColor4f (color.getRed() / 255f, color.getGreen() / 255f, color.getBlue() / 255f, 1.0f);
        return true;
    }

    /**
     * Always true: the highlight is output already transformed.
     */
    public boolean isOutputTransformed () {
        return true;
    }

    /**
     * Not supported by this faceter; always returns false.
     */
    public boolean outputHighlight (final VueEntity entity, final HighlightOptions options) {
        return false;
    }

    /**
     * Get the highlight color if preset
     */
    Color getHighlightColor () {
        // Returns the color of the first enabled highlight, newest first, whose value passes
        // Util.isRGB, or null when none does.
        Color result = null;
        for (Object[] data : (ArrayList<Object[]>)highlightLists) {
            HighlightOptions options = (HighlightOptions)data[0];
            if (!options.isEnabled()) { // Skip disabled highlights
                continue;
            }
            int c = options.getHighlightColor();
            if (Util.isRGB (c)) {
                result = new Color (c);
                break;
            }
        }
        return result;
    }

}
