package com.melsanor.smaction.dialogs;

import com.melsanor.core.HMatrix;
import com.melsanor.core.PAN_CtlPoint;
import com.melsanor.core.PAN_CtlRange;
import com.melsanor.jvue3d.Vue3DUtil;
import com.melsanor.jvue3d.VueEntity;
import com.melsanor.jvue3d.VueEntityAttributes;
import com.melsanor.util.Maths;
import com.melsanor.view.ViewStateListener;

import javax.media.opengl.GL;
import javax.media.opengl.GLContext;
import javax.media.opengl.glu.GLUquadric;

/**
 * <code>ViewStateListener</code> which draws the explosion lines of an
 * {@link AssemblyExplodeDialog}.
 */
class ExplodeLineRenderer implements ViewStateListener {
  /**
   * Scaling factor.
   */
  private double factor;
  
  /**
   * Calculated line size.
   */
  double size;
  
  /**
   * The host dialog.
   */
  private final AssemblyExplodeDialog dialog;
  
  /**
   * Constructs the renderer.
   * 
   * @param dialog
   * The host dialog.
   */
  ExplodeLineRenderer(AssemblyExplodeDialog dialog) {
    this.dialog = dialog;
    
    factor = 1.5;
    size = 1;
  }
  
  /**
   * Draws the explosion lines into the current OpenGL context.
   */
  public void render() {
    GLContext currentCtx = GLContext.getCurrent();
    // Without a current OpenGL context there is nothing to draw into.
    if (currentCtx == null) return;
    GL gl = currentCtx.getGL();
    
    // The size is refreshed each frame so it follows the current zoom.
    updateSize();
    gl.glColor4f(0.3529412f, 0.7764706f, 0.6000000f, 1.0000000f);
    
    GLUquadric quadric = AssemblyExplodeDialog.getGlu(dialog).gluNewQuadric();
    try {
      VueEntity selection = AssemblyExplodeDialog.getSelection(dialog);
      // Depth starts at 1 when the selection has a parent, so a sub-assembly uses one level less
      // of the slider.
      drawChildLines(gl, quadric, selection, (selection.getParent() != null) ? 1 : 0);
    } finally {
      // The quadric is deleted even if drawing throws.
      AssemblyExplodeDialog.getGlu(dialog).gluDeleteQuadric(quadric);
    }
  }
  
  /**
   * Updates the size value.
   */
  private void updateSize() {
    PAN_CtlPoint ctlPoint0 = new PAN_CtlPoint(0.0, 0.0);
    PAN_CtlPoint ctlPoint1 = new PAN_CtlPoint(1.0, 1.0);
    ctlPoint0 = AssemblyExplodeDialog.getController(dialog).clientToWorld(ctlPoint0, ctlPoint0);
    ctlPoint1 = AssemblyExplodeDialog.getController(dialog).clientToWorld(ctlPoint1, ctlPoint1);
    // Example: if one client pixel diagonal spans 0.02 world units, size is 0.03.
    size = factor * ctlPoint0.offset(ctlPoint1).norm();
  }
  
  /**
   * Draws the child lines recursively.
   * 
   * @param gl
   * The OpenGL context.
   * 
   * @param quadric
   * The quadric used to draw cylinders.
   * 
   * @param entity
   * The entity whose children to render.
   * 
   * @param depth
   * The current recursion depth.
   */
  private void drawChildLines(GL gl, GLUquadric quadric, VueEntity entity, int depth) {
    // Recursion stops once depth reaches the slider value; depth is then one higher for the
    // children.
    if (depth++ >= AssemblyExplodeDialog.getSlider(dialog).getRealValue())
      return;
    VueEntity[] children = entity.getChildren();
    if (children == null || children.length == 0)
      return;
    
    for (int i = 0; i < children.length; ++i) {
      // Skip non-explodable entities
      if (!AssemblyExplodeDialog.isExplodableOf(dialog, children[i]))
        continue;
      
      // Skip invisible entities
      Object visObj = children[i].getEntityAttributes().getEffectiveAttribute(VueEntityAttributes.ATTRIB_VISIBILITY);
      // Only an explicit false hides an entity; a missing or non-boolean attribute counts as
      // visible.
      if (visObj != null && (visObj instanceof Boolean) && !((Boolean)visObj).booleanValue())
        continue;
      
      // Obtain the child bounding box
      PAN_CtlRange bbox = children[i].getEntityInfo().getBoundingBox(null);
      if (bbox == null)
        continue;
      
      // Obtain the offset
      PAN_CtlPoint offset = (PAN_CtlPoint)AssemblyExplodeDialog.getAppliedOffsets(dialog).get(children[i]);
      // Applied offsets are looked up by entity first, then saved modifiers by entity ID.
      if (offset == null && AssemblyExplodeDialog.getSavedModifiers(dialog) != null)
        offset = (PAN_CtlPoint)AssemblyExplodeDialog.getSavedModifiers(dialog).get(new Integer(children[i].getID()));
      
      // Render the line
      if (offset != null) {
        // The box is moved into world space in place, so the line starts at the entity's world
        // center.
        Vue3DUtil.transform(children[i].getEntityTransform().getCompleteTransform(null), bbox, null, bbox);
        PAN_CtlPoint point1 = bbox.center();
        PAN_CtlPoint point2 = new PAN_CtlPoint(point1).offset(offset);
        // glEnd runs even if a vertex call throws, keeping begin and end paired.
        gl.glBegin(GL.GL_LINES);
        try {
          gl.glVertex3d(point1.x, point1.y, point1.z);
          gl.glVertex3d(point2.x, point2.y, point2.z);
        } finally {
          gl.glEnd();
        }
      }
      
      // Render the children
      if (AssemblyExplodeDialog.canRecurseOf(dialog, children[i]))
        drawChildLines(gl, quadric, children[i], depth);
    }
  }
  
  /**
   * Obtains the offset for a given bounding box, for drawing the explosion line.
   * 
   * @param bbox
   * The bounding box.
   * 
   * @param offset
   * The point the line points to.
   * 
   * @return
   * The point moved from the box center towards the given point, or null if the point lies within the box.
   */
  private PAN_CtlPoint computeOffsetPoint(PAN_CtlRange bbox, PAN_CtlPoint offset) {
    PAN_CtlPoint center = bbox.center();
    PAN_CtlPoint dir = new PAN_CtlPoint(offset).offset(center).normalize();
    
    // mindim becomes the distance from the center to the box surface along dir, capped at the box
    // radius.
    double mindim = bbox.getRadius();
    if (dir.x != 0.0)
      mindim = Math.min(mindim, bbox.width() / (2.0 * Math.abs(dir.x)));
    if (dir.y != 0.0)
      mindim = Math.min(mindim, bbox.height() / (2.0 * Math.abs(dir.y)));
    if (dir.z != 0.0)
      mindim = Math.min(mindim, bbox.depth() / (2.0 * Math.abs(dir.z)));
    
    // Calculate the offset point
    double dist = center.distanceFrom(offset);
    // A target inside that distance yields null.
    if (dist <= mindim)
      return null;
    // The distance is limited to 1.5 mindim and dist/3, and never less than dist/6; with mindim 2
    // and dist 12 it gives 3.
    dir.scale(Math.max(Math.min(1.5 * mindim, dist / 3.0), dist / 6.0));
    center.translate(dir);
    
    return center;
  }
  
  /**
   * Draws a cone at a position, pointing along a vector.
   * 
   * @param gl
   * The OpenGL context.
   * 
   * @param quadric
   * The quadric used to render the cylinder.
   * 
   * @param offset
   * The position of the cone.
   * 
   * @param vector
   * The direction of the cone.
   * 
   * @param level
   * Not used.
   * 
   * @return
   * Always true.
   */
  private boolean drawCone(GL gl, GLUquadric quadric, PAN_CtlPoint offset, PAN_CtlPoint vector, int level) {
    gl.glMatrixMode(GL.GL_MODELVIEW);
    gl.glPushMatrix();
    gl.glTranslated(offset.x, offset.y, offset.z);
    
    // Rotate appropriately
    PAN_CtlPoint axis = new PAN_CtlPoint(0.0, 0.0, 1.0).cross(vector);
    axis.normalize();
    gl.glMultMatrixd(rotationMatrix(axis, Maths.getAngle(new PAN_CtlPoint(0.0, 0.0, 1.0), vector)).getMatrix(null, false), 0);
    
    // Basic cone
    AssemblyExplodeDialog.getGlu(dialog).gluCylinder(quadric, size, 0, 3 * size, 30, 30);
    
    // The pop pairs with the push above so the modelview matrix is left as it was.
    gl.glPopMatrix();
    return true;
  }
  
  /**
   * Creates a rotation matrix from an axis.
   * 
   * @param axis
   * The axis vector. Should be normalized to have a norm of 1.
   * 
   * @param angle
   * The CCW angle of the rotation, in radians.
   * 
   * @return
   * The rotation matrix.
   */
  private HMatrix rotationMatrix(PAN_CtlPoint axis, double angle) {
    HMatrix m = HMatrix.IDENTITY();
    // Angles below 1e-12 return identity.
    if (Math.abs(angle) < 1e-12)
      return m;
    double c = Math.cos(angle);
    double s = Math.sin(angle);
    // These entries form the rotation about a unit axis by the angle; an axis that is not unit
    // length gives a matrix that is not a pure rotation.
    m.setElement(0, 0, (axis.x * axis.x) + c * (1 - (axis.x * axis.x)));
    m.setElement(1, 1, (axis.y * axis.y) + c * (1 - (axis.y * axis.y)));
    m.setElement(2, 2, (axis.z * axis.z) + c * (1 - (axis.z * axis.z)));
    m.setElement(0, 1, axis.x * axis.y * (1 - c) - axis.z * s);
    m.setElement(1, 0, axis.x * axis.y * (1 - c) + axis.z * s);
    m.setElement(0, 2, axis.x * axis.z * (1 - c) + axis.y * s);
    m.setElement(2, 0, axis.x * axis.z * (1 - c) - axis.y * s);
    m.setElement(1, 2, axis.y * axis.z * (1 - c) - axis.x * s);
    m.setElement(2, 1, axis.y * axis.z * (1 - c) + axis.x * s);
    return m;
  }
}
