package com.melsanor.jvue3d.gl;

import com.melsanor.core.HMatrix;
import com.melsanor.jvue3d.VueModel;

import java.awt.Color;
import java.awt.Rectangle;

import javax.media.opengl.GL;

/**
 * Draws the axes overlay: a small X/Y/Z triad (red, green, blue) in the lower left
 * corner of the viewport, turned like the scene.
 */
class OverlayRenderer
{
    /**
     * Edge of the square corner area in pixels.
     */
    private static final int SIZE = 64;

    /**
     * Display list of the unit triad; 0 while none is built.
     */
    private int listId = 0;

    /**
     * Builds the triad list in the given (new) context; lists of an earlier context are not valid.
     */
    void initialize(GL gl)
    {
        // glGenLists gives 0 when no list can be made; the triad is then skipped, but the origin
        // point can still be drawn.
        listId = gl.glGenLists(1);
        if (listId == 0)
            return;
        gl.glNewList(listId, GL.GL_COMPILE);
        gl.glBegin(GL.GL_LINES);
        gl.glColor3f(1f, 0f, 0f);
        gl.glVertex3d(0d, 0d, 0d);
        gl.glVertex3d(1d, 0d, 0d);
        gl.glColor3f(0f, 1f, 0f);
        gl.glVertex3d(0d, 0d, 0d);
        gl.glVertex3d(0d, 1d, 0d);
        gl.glColor3f(0f, 0f, 1f);
        gl.glVertex3d(0d, 0d, 0d);
        gl.glVertex3d(0d, 0d, 1d);
        gl.glEnd();
        gl.glEndList();
    }

    /**
     * Draws the triad turned by the rotation part of the given model-to-eye transform.
     */
    void render(GL gl, VueModel model, HMatrix transform, Rectangle viewport)
    {
        // The copy keeps the caller's matrix unchanged. Removing translation and dividing out the
        // scale keeps the triad at unit length at any zoom: for scale 2, it is scaled by 0.5.
        HMatrix rotation = new HMatrix(transform).removeTranslation();
        double scale = rotation.getScale();
        if (scale > 0d)
            rotation.scale(1d / scale, true);
        draw(gl, rotation.getMatrix(null, false), viewport, null);
    }

    /**
     * Draws the triad turned like the current model view matrix of the context, with the
     * origin marked in the foreground color.
     */
    void render(GL gl, Color background, Color foreground, Rectangle viewport)
    {
        double[] m = new double[16];
        gl.glGetDoublev(GL.GL_MODELVIEW_MATRIX, m, 0);
        HMatrix rotation = new HMatrix();
        rotation.setMatrix(m, false);
        rotation.removeTranslation();
        double scale = rotation.getScale();
        if (scale > 0d)
            rotation.scale(1d / scale, true);
        // The origin takes the foreground color, or the background color when there is no
        // foreground.
        draw(gl, rotation.getMatrix(null, false), viewport,
                foreground != null ? foreground : background);
    }

    private void draw(GL gl, double[] rotation, Rectangle viewport, Color originColor)
    {
        if (viewport == null)
            return;
        // Lighting, depth test, viewport, current color and line width are restored by glPopAttrib
        // at the end.
        gl.glPushAttrib(GL.GL_ENABLE_BIT | GL.GL_VIEWPORT_BIT | GL.GL_CURRENT_BIT | GL.GL_LINE_BIT);
        gl.glDisable(GL.GL_LIGHTING);
        // With depth test off, the scene cannot hide the triad.
        gl.glDisable(GL.GL_DEPTH_TEST);
        gl.glViewport(viewport.x, viewport.y, SIZE, SIZE);
        gl.glMatrixMode(GL.GL_PROJECTION);
        gl.glPushMatrix();
        gl.glLoadIdentity();
        // The range of ±1.2 leaves a margin around the unit axes; a depth of ±2 keeps the rotated
        // axis ends, within ±1, from being clipped.
        gl.glOrtho(-1.2d, 1.2d, -1.2d, 1.2d, -2d, 2d);
        gl.glMatrixMode(GL.GL_MODELVIEW);
        gl.glPushMatrix();
        gl.glLoadMatrixd(rotation, 0);
        gl.glLineWidth(2f);
        // glIsList skips a list id from an earlier context.
        if (listId != 0 && gl.glIsList(listId))
            gl.glCallList(listId);
        if (originColor != null)
        {
            gl.glPointSize(4f);
            gl.glColor3f(originColor.getRed() / 255f, originColor.getGreen() / 255f, originColor.getBlue() / 255f);
            gl.glBegin(GL.GL_POINTS);
            gl.glVertex3d(0d, 0d, 0d);
            gl.glEnd();
        }
        gl.glPopMatrix();
        // Both matrices are popped, and the modelview is left as the current matrix mode.
        gl.glMatrixMode(GL.GL_PROJECTION);
        gl.glPopMatrix();
        gl.glMatrixMode(GL.GL_MODELVIEW);
        gl.glPopAttrib();
    }
}
