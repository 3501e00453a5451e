/*
 * Draws the current section plane as a half-transparent quad with a blue outline, sized to the
 * bounding box of the sectioned entities. drawSectionPlane takes the normal and origin from the
 * options given to setOptions and hands them to drawPlane, which builds two in-plane axes,
 * measures the box along each with computeExtent and emits four corners.
 */
package com.melsanor.jvue3d.gl;

import com.melsanor.core.PAN_CtlPoint;
import com.melsanor.core.PAN_CtlRange;
import com.melsanor.jvue3d.SectioningOptions;
import com.melsanor.jvue3d.Vue3DUtil;

import java.util.Enumeration;

import javax.media.opengl.GL;

/**
 * Renders a model of the current section plane to the GL context.
 */
class SectionPlaneRenderer {
  /**
   * Null until setOptions is called; while null, drawSectionPlane draws nothing.
   */
  private SectioningOptions options = null;

  /**
   * Paint the section plane in the context.
   * @param gl the GL context.
   */
  void drawSectionPlane(GL gl) {
    if ((options != null) && options.getOptionShowPlane()) {
      PAN_CtlPoint normal = options.getPlaneNormal(null);
      PAN_CtlPoint origin = options.getPlaneOrigin(null);
      if ((normal != null) && (origin != null)) {
        drawPlane(gl, origin, normal, Vue3DUtil.getBoundingBox(options.getEntities()));
      }
    }
  }

  private void drawPlane(GL gl, PAN_CtlPoint planePt, PAN_CtlPoint normal, PAN_CtlRange planebounds) {
    if (normal == null || planePt == null) {
      return;
    } else if (planebounds == null) {
      return;
    } else {
      // The box grows by a factor of 1.1 so the quad reaches a little past the entities.
      planebounds.scale(1.1);
    }

    double x = planePt.getX();
    double y = planePt.getY();
    double z = planePt.getZ();
    double nx = normal.getX();
    double ny = normal.getY();
    double nz = normal.getZ();
    
    // compute a point that is orthogonal to the normal vector:
    PAN_CtlPoint aPoint;
    double epsilon = 1.0e-4;
    // Each branch yields a vector whose dot product with the normal is zero. With all three
    // components nonzero, normal (1, 2, 2) gives (1, 1, -1.5), and 1 + 2 - 3 = 0; with one near
    // zero, two components swap and one is negated.
    if ((Math.abs(nx) >= epsilon) && (Math.abs(ny) >= epsilon) && (Math.abs(nz) >= epsilon)) {
      aPoint = new PAN_CtlPoint(1.0, 1.0, (-nx-ny)/nz);
    } else if ((Math.abs(nx) >= epsilon) && (Math.abs(ny) >= epsilon)) {
      aPoint = new PAN_CtlPoint(ny, -nx, nz);
    } else if ((Math.abs(nx) >= epsilon) && (Math.abs(nz) >= epsilon)) {
      aPoint = new PAN_CtlPoint(nz, ny, -nx);
    } else if ((Math.abs(ny) >= epsilon) && (Math.abs(nz) >= epsilon)) {
      aPoint = new PAN_CtlPoint(nx, nz, -ny);
    } else if (Math.abs(nx) >= epsilon) {
      aPoint = new PAN_CtlPoint(0.0, 0.0, nx);
    } else if (Math.abs(ny) >= epsilon) {
      aPoint = new PAN_CtlPoint(ny, 0.0, 0.0);
    } else if (Math.abs(nz) >= epsilon) {
      aPoint = new PAN_CtlPoint(nz, 0.0, 0.0);
    } else {
      // A normal with every component under 1e-4 defines no plane, so this aborts before any GL
      // state is touched.
      throw new IllegalArgumentException("normal is (0.0, 0.0, 0.0)");
    }

    PAN_CtlPoint UaxisDirection = aPoint;
    // V is perpendicular to both the normal and U, so U and V span the plane.
    PAN_CtlPoint VaxisDirection = aPoint.cross(normal);
    
    UaxisDirection.normalize();
    VaxisDirection.normalize();
    
    double Uextent = computeExtent(UaxisDirection, planebounds);
    double Vextent = computeExtent(VaxisDirection, planebounds);

    double Uhalfdiagonal = 0.5 * Uextent;
    double Vhalfdiagonal = 0.5 * Vextent;
    
    UaxisDirection.scale(Uhalfdiagonal);
    VaxisDirection.scale(Vhalfdiagonal);
    
    PAN_CtlPoint UaxisDirectionNeg = new PAN_CtlPoint(UaxisDirection);
    UaxisDirectionNeg.scale(-1.0);
    PAN_CtlPoint VaxisDirectionNeg = new PAN_CtlPoint(VaxisDirection);
    VaxisDirectionNeg.scale(-1.0);
    PAN_CtlPoint boundingBoxOffset = planebounds.center();
    PAN_CtlPoint boundingBoxCenterToPlanePt = boundingBoxOffset.offset(planePt);
    double scalar = boundingBoxCenterToPlanePt.dot(normal);
    PAN_CtlPoint normalScaled = new PAN_CtlPoint(normal);
    normalScaled.scale(scalar);
    // The box center is shifted along the normal by the component of its offset to the plane
    // point, so the corners land on the plane.
    PAN_CtlPoint bbCenter = planebounds.center().offset(normalScaled);
    PAN_CtlPoint verts[] = new PAN_CtlPoint[4];
    // Corners go +U+V, +U-V, -U-V, -U+V, so consecutive vertices walk around the rectangle instead
    // of crossing it.
    for (int i = 0; i < verts.length; i ++ ) {
        verts[i] = new PAN_CtlPoint(bbCenter);
        verts[i] = verts[i].translate(i < 2 ? UaxisDirection : UaxisDirectionNeg);
        verts[i] = verts[i].translate(i % 3 == 0 ? VaxisDirection : VaxisDirectionNeg);
    }
    
    // Every state change below is undone by glPopAttrib in finally, even if a GL call throws.
    gl.glPushAttrib(GL.GL_CURRENT_BIT | GL.GL_LINE_BIT | GL.GL_POLYGON_BIT
                    | GL.GL_DEPTH_BUFFER_BIT | GL.GL_ENABLE_BIT);
    try {
        gl.glDisable(GL.GL_CLIP_PLANE1);
        gl.glDisable(GL.GL_CULL_FACE);
        gl.glDisable(GL.GL_LIGHTING);
        gl.glEnable(GL.GL_DEPTH_TEST);
        gl.glDepthFunc(GL.GL_LESS);
        gl.glEnable(GL.GL_BLEND);
        gl.glBlendFunc(GL.GL_SRC_ALPHA, GL.GL_ONE_MINUS_SRC_ALPHA);
        gl.glPolygonMode(GL.GL_FRONT_AND_BACK, GL.GL_FILL);
        // Half-alpha white with the blend function gives a see-through fill; the same corners are
        // then drawn in line mode as a two-pixel blue border.
        gl.glColor4f(1,1,1,.5f);

        gl.glBegin(GL.GL_POLYGON);
        for(int i=0; i<verts.length; i++) {
            gl.glVertex3f((float)verts[i].getX(),(float)verts[i].getY(),
              (float)verts[i].getZ());
        }
        gl.glEnd();
        gl.glColor3f(0,0,1);
        gl.glPolygonMode(GL.GL_FRONT_AND_BACK, GL.GL_LINE);
        gl.glLineWidth(2);
        gl.glBegin(GL.GL_POLYGON);
        for(int i=0; i<verts.length; i++) {
            gl.glVertex3f((float)verts[i].getX(),(float)verts[i].getY(),
              (float)verts[i].getZ());
        }
        gl.glEnd();
    }
    finally {
      gl.glPopAttrib();
    }
  }

  void setOptions(SectioningOptions options) {
    this.options = options;
  }

  private double computeExtent(PAN_CtlPoint normal, PAN_CtlRange planebb) {
    PAN_CtlPoint vertex = new PAN_CtlPoint();
    PAN_CtlPoint bbCenter = new PAN_CtlPoint();
    Enumeration verts = planebb.enumVertices(3, vertex);
    // Both bounds start at 0.0, so the returned spread always includes zero even when every
    // projection has the same sign.
    double low = 0.0;
    double high = 0.0;
    while (verts.hasMoreElements()) {
      vertex = (PAN_CtlPoint)verts.nextElement();
      vertex.offset(planebb.center(bbCenter));
      double dist = vertex.dot(normal);
      if (dist < low) {
        low = dist;
      } else if (dist > high) {
        high = dist;
      }
    }
    return high-low;
  }
}
