/*
 * Walks a tree of PMI elements for subclasses and keeps one render state per visited group on a
 * stack. configure stores the geometry, view context, mode and element enumeration, and
 * precomputes the inverse matrix that the mode needs. beginVisit resolves a group's settings from
 * the geometry's PMI_GROUP_SETTINGS property, derives a transform relative to the enclosing group
 * from zoom or axis and fixed-size parts, and pushes the state. visitChildren then dispatches the
 * next getChildCount elements of the shared enumeration. endVisit pops the state, rolls both
 * object pools back and restores the enclosing group, so every non-null beginVisit result needs
 * exactly one later endVisit.
 */
package com.melsanor.geom3d.pmi;

import com.melsanor.core.HMatrix;
import com.melsanor.core.PAN_CtlPoint;
import com.melsanor.core.PAN_CtlRange;
import com.melsanor.core.Transform;
import com.melsanor.geom3d.GeometryProvider;
import com.melsanor.geom3d.TextRenderStyle;
import com.melsanor.util.Messages;
import com.melsanor.util.ObjectPool;

import java.util.Enumeration;
import java.util.Map;

public abstract class AbstractPMIVisitor implements PMIVisitor {
  /**
   * Layout modes passed to configure; they decide which inverse matrix is precomputed and whether
   * a group's zoom part comes from buildZoomTransform or buildAxisTransform.
   */
  protected static final int MODE_ZOOMABLE = 1;
  protected static final int MODE_FIXED = 2;
  protected static final int MODE_GROUP = 3;
  protected static final int MODE_NONE = 4;

  private int mode;
  /**
   * Flat sequence of elements shared by every visit; visitChildren takes elements from it in
   * order, so a nested group's children are consumed during that group's own accept call.
   */
  private Enumeration elements;
  protected boolean useGroupTransform;
  /**
   * Settings of the group being visited; applyGroupTransform compares a new group's mode against
   * it, and endVisit restores it from the new top of the stack.
   */
  private PMIGroupState currentGroup;
  protected TextRenderStyle viewContext = null;
  /**
   * Group used whenever the stack is empty, shared by all instances.
   */
  private static final PMIGroupState defaultGroup = new PMIGroupState(1);
  private GeometryProvider geometry = null;
  private final RenderStateStack stateStack;
  private final HMatrixPool matrixPool;
  private final PointPool pointPool;
  /**
   * Inverse of the geometry frame, set only in the zoomable and group modes and read by
   * buildZoomTransform.
   */
  private HMatrix inverseMatrix;
  /**
   * Inverse of the scene matrix, set only in fixed mode.
   */
  private HMatrix inverseMatrix2;

  protected AbstractPMIVisitor(Enumeration elements, GeometryProvider geometry,
      boolean useGroupTransform, TextRenderStyle viewContext, int mode) {
    this.currentGroup = defaultGroup;
    this.useGroupTransform = useGroupTransform;
    this.stateStack = new RenderStateStack();
    this.pointPool = new PointPool();
    this.matrixPool = new HMatrixPool();
    this.inverseMatrix = null;
    this.inverseMatrix2 = null;

    this.configure(elements, geometry, viewContext, mode);
  }

  /**
   * Leaves the visitor unconfigured in mode 1 with no elements, so beginVisit returns null until
   * configure supplies an enumeration.
   */
  protected AbstractPMIVisitor(boolean useGroupTransform) {
    this.geometry = null;
    this.viewContext = null;
    this.currentGroup = defaultGroup;
    this.useGroupTransform = useGroupTransform;
    this.stateStack = new RenderStateStack();
    this.elements = null;
    this.pointPool = new PointPool();
    this.matrixPool = new HMatrixPool();
    this.mode = 1;

    this.inverseMatrix = null;
    this.inverseMatrix2 = null;
  }

  /**
   * Needs geometry and view context ready: the zoomable and group modes read the geometry axes,
   * and fixed mode reads the view context's scene matrix. The existing matrices are refilled
   * rather than replaced.
   */
  protected final void configure(Enumeration elements,
      GeometryProvider geometry, TextRenderStyle viewContext, int mode) {
    this.geometry = geometry;
    this.viewContext = viewContext;
    this.mode = mode;
    this.elements = elements;

    switch (mode) {
    case MODE_ZOOMABLE:
    case MODE_GROUP:
      // Passes the previous inverse matrix to buildFrame as the buffer to refill, when one exists.
      this.inverseMatrix = buildFrame(this.inverseMatrix).invert();
      this.inverseMatrix2 = null;
      break;
    case MODE_FIXED:
      this.inverseMatrix = null;
      if (this.inverseMatrix2 == null) {
        this.inverseMatrix2 = new HMatrix(viewContext.getSceneMatrix());
      } else {
        this.inverseMatrix2.setMatrix(viewContext.getSceneMatrix());
      }
      this.inverseMatrix2.invert();
      break;
    case MODE_NONE:
      this.inverseMatrix = null;
      this.inverseMatrix2 = null;
      break;
    default:
      // An unknown mode only reports an error and keeps the previous inverse matrices.
      Messages.error("Wrong mode in for AbstractPMIVisitor");
    }
  }

  protected final GeometryProvider getGeometry() {
    return this.geometry;
  }

  protected final PMIGroupState getGroup() {
    return this.currentGroup;
  }

  protected final void setGroup(PMIGroupState group) {
    this.currentGroup = group;
  }

  /**
   * Builds a frame from the geometry's X and Y axes and their cross product, with the geometry
   * origin in rows 0 to 2 of column 3. The result is the identity when either axis is missing, and
   * has no translation when the origin is missing.
   */
  private HMatrix buildFrame(HMatrix mat) {
    HMatrix ret = (mat != null) ? mat : new HMatrix();

    PAN_CtlPoint xDir = this.geometry.getXAxis();
    PAN_CtlPoint yDir = this.geometry.getYAxis();

    if ((xDir == null) || (yDir == null)) {
      ret.loadIdentity();
      return ret;
    }

    PAN_CtlPoint zDir = xDir.cross(yDir, this.pointPool.get());
    ret.setMatrix(xDir, yDir, zDir);

    PAN_CtlPoint origin = this.geometry.getOrigin();

    if (origin != null) {
      ret.setElement(0, 3, origin.x);
      ret.setElement(1, 3, origin.y);
      ret.setElement(2, 3, origin.z);
    }
    return ret;
  }

  /**
   * Derives the group's transform from the current group's mode and the new group's flags, and
   * stores it on the state. Returns false with no transform when both groups share a mode;
   * otherwise it returns true, even when the chosen parts leave the transform null. The result
   * matrix stays taken from the pool until endVisit rolls back to the mark recorded in beginVisit.
   */
  private boolean applyGroupTransform(GroupPrimitive node, RenderState state,
      PAN_CtlPoint p1, PAN_CtlPoint p2) {
    PMIGroupState newGroup = state.getGroup();

    if (newGroup.getMode() == this.currentGroup.getMode()) {
      state.setTransform((HMatrix)null);

      return false;
    }

    HMatrixPool matrixPool = this.matrixPool;
    // the result matrix is taken before the mark so that it outlives the release below
    HMatrix mat = matrixPool.get();
    int mark = matrixPool.mark();
    PAN_CtlPoint center = newGroup.getAnchor();

    // Without an anchor, the node's own center is the center used by every part below.
    if (center == null) {
      center = node.getCenter();
    }
    // The zoomable and group modes build the zoom part with buildZoomTransform and multiply zoom
    // before fixed size. The other modes build it with buildAxisTransform, which also overwrites
    // p1 and p2, and they invert the fixed-size part.
    boolean axisFirst = ((this.mode == MODE_ZOOMABLE) || (this.mode == MODE_GROUP));
    boolean frameFirst = !(axisFirst);
    HMatrix fixedTransform = null;
    HMatrix zoomTransform = null;

    int currentState = this.currentGroup.getMode();
    boolean currentModeFixed = newGroup.isScreenAligned();
    boolean currentModeZoomable = newGroup.isFixedSize();

    boolean isFixedMode = false;
    boolean isZoomMode = false;

    // From mode 1, a screen-aligned group gets the zoom part and a fixed-size group the fixed
    // part. From mode 4, only a group with both flags gets the fixed part. From mode 2, only a
    // group with both flags gets the zoom part. Mode 8 and any other mode select nothing, which
    // leaves the transform null.
    switch (currentState) {
    case 1: 
      isZoomMode = currentModeFixed;
      isFixedMode = currentModeZoomable;
      break;
    case 4: 
     if ((currentModeFixed) && (currentModeZoomable))
        isFixedMode = true;

      break;
    case 2: 
     if ((currentModeFixed) && (currentModeZoomable))
        isZoomMode = true;
      else
        Messages.error(
          "Error in PMIRenderVisitor.getGroupTransformCan only support nested groups with 2D non zoomable modes");

      break;
    case 8: 
      Messages.error(
        "Can only support nested groups with 2D non zoomable modeswe should have returned earlier since the rendermode can't change");
    }

    try
    {
     if (isZoomMode) {
        if (axisFirst)
          zoomTransform = buildZoomTransform(center, matrixPool.get());
        else {
          zoomTransform = buildAxisTransform(center, p1, p2, 
            matrixPool.get());
        }
      }
      if (isFixedMode) {
        fixedTransform = buildFixedSizeTransform(center, 
          newGroup.getSize(), matrixPool.get());
        // The state's scale is the fixed-size factor, read before frameFirst inverts the matrix.
        state.setScale(fixedTransform.getScale());
        if (frameFirst) {
          fixedTransform.invert();
        }
      }
      // When both parts apply, they are multiplied into mat. A single part is copied into mat,
      // because the part's own matrix was taken after the mark and is released in the finally
      // block.
      if ((zoomTransform != null) && (fixedTransform != null)) {
        if (axisFirst)
          mat = zoomTransform.mult(fixedTransform, mat);
        else
          mat = fixedTransform.mult(zoomTransform, mat);

      }
      else if (zoomTransform != null) {
        mat.setMatrix(zoomTransform);
      } else if (fixedTransform != null) {
        mat.setMatrix(fixedTransform);
      } else {
        // If neither part applied, the group gets no transform.
        mat = null;
      }
      state.setTransform(mat);
    } finally {
      matrixPool.release(mark);
    }

    return true;
  }

  /**
   * Overwrites p1 with the view center at z 0 and p2 with the unit direction toward z 1, both
   * mapped through the inverse view transform and, when a scene matrix exists, into scene space.
   * The result is inverse(translate(t)) times the combined projection and scene matrix, where t is
   * the projected viewCenter minus viewCenter, so viewCenter maps to itself. Only mat outlives the
   * call.
   */
  private HMatrix buildAxisTransform(PAN_CtlPoint viewCenter, PAN_CtlPoint p1, PAN_CtlPoint p2, HMatrix mat)
  {
    TextRenderStyle viewContext = this.viewContext;
    HMatrixPool matrixPool = this.matrixPool;
    PointPool pointPool = this.pointPool;
    int mark1 = matrixPool.mark();
    int mark2 = pointPool.mark();
    try {
      PAN_CtlPoint viewPoint = pointPool.get();
      viewContext.getViewCenter(viewPoint);
      viewPoint.z = (0.0D);

      Transform inverse = viewContext.getInverseTransform();

      inverse.transform(viewPoint, p1);

      viewPoint.z = (1.0D);
      inverse.transform(viewPoint, p2);

      p2.offset(p1).normalize();

      HMatrix toNR = viewContext.getProjectionMatrix();
      HMatrix toSC = viewContext.getSceneMatrix();

      // toNR becomes the projection times the scene matrix when a scene matrix exists; otherwise
      // it is the projection alone.
      if (toSC != null) {
        toNR = toNR.mult(toSC, matrixPool.get());
      }

      if (toSC != null) {
        HMatrix inv = new HMatrix(toSC);
        inv.invert();
        inv.transform(p1, p1);
        inv.transformRelative(p2, p2);
        p2.normalize();
      }

      PAN_CtlPoint mOrigin = pointPool.get();
      mOrigin.setPoint(-viewCenter.x, -viewCenter.y, -viewCenter.z);

      HMatrix mMatrix2 = matrixPool.getIdentity();
      mMatrix2.translate(mOrigin, true);

      PAN_CtlPoint tmp = toNR.transform(viewCenter, 
        pointPool.get());
      tmp = mMatrix2.transform(tmp, tmp);

      HMatrix mMatrix1 = new HMatrix();
      mMatrix1.translate(tmp, true);
      mMatrix1.invert();

      mat.loadIdentity();
      mMatrix1.mult(toNR, mat);
    } finally {
      pointPool.release(mark2);
      matrixPool.release(mark1);
    }

    return mat;
  }

  /**
   * Builds inverse(toNR) * depth offset * zoom * (inverse frame translated by viewCenter) *
   * translate(-viewCenter), where toNR is the projection times the scene matrix. Every temporary
   * comes from the pools and is released at the end, and mat carries the result.
   */
  private HMatrix buildZoomTransform(PAN_CtlPoint viewCenter, HMatrix mat)
  {
    HMatrixPool matrixPool = this.matrixPool;
    PointPool pointPool = this.pointPool;
    int mark1 = matrixPool.mark();
    int mark2 = pointPool.mark();
    try {
      TextRenderStyle viewContext = this.viewContext;

      PAN_CtlPoint mOrigin = pointPool.get();
      mOrigin.setPoint(-viewCenter.x, -viewCenter.y, -viewCenter.z);

      HMatrix mMatrix2 = matrixPool.getIdentity();
      mMatrix2.translate(mOrigin, true);

      HMatrix mMatrix1 = matrixPool.get();
      mMatrix1.setMatrix(this.inverseMatrix);
      mMatrix1.translate(viewCenter, true);

      HMatrix toNR = viewContext.getProjectionMatrix();
      HMatrix toSC = viewContext.getSceneMatrix();

      if (toSC != null) {
        toNR = toNR.mult(toSC, matrixPool.get());
      }
      PAN_CtlRange viewRange = viewContext.getViewRange();

      // Projected depth of viewCenter; after any clamping it becomes the z translation that the
      // depth offset gives every point.
      double homogeneousZ = toNR.transform(viewCenter, null).z;
      double viewDistance = homogeneousZ;

      PAN_CtlPoint tmp = toNR.transform(viewCenter, pointPool.get());
      tmp = mMatrix2.transform(tmp, tmp);
      double zoomScale = toNR.getScale();

      // In perspective, a depth nearer than the view range's minimum Z is clamped to just inside
      // it, and x, y and the zoom scale are rescaled by the depth ratio. With minZ 1 and projected
      // z -0.5, viewDistance becomes -1.01 and the factor is -1.01 / -0.5 = 2.02.
      if (viewContext.isPerspective()) {
        if (-viewDistance < viewRange.getMinZ()) {
          viewDistance = -viewRange.getMinZ() - 0.01D;
        }
        PAN_CtlPoint tmp2 = toNR
          .transform(viewCenter, pointPool.get());
        double factor = viewDistance / homogeneousZ;
        tmp2.x *= factor;
        tmp2.y *= factor;
        tmp = tmp2.translate(mOrigin);

        zoomScale *= factor;
      }

      if (this.mode == MODE_GROUP) {
        viewDistance += 0.005D;
      }

      HMatrix mZoom1 = matrixPool.getIdentity();
      PAN_CtlPoint mZoom2 = pointPool.get();
      mZoom2.setPoint(viewCenter);
      // mZoom2 is viewCenter * (1 - zoomScale), the offset that keeps viewCenter in place under
      // the scale. For scale 2 and a center x of 1: 2*1 + (1-2)*1 = 1.
      mZoom2.scale(1.0D - zoomScale);

      mZoom1.scale(zoomScale, false);
      mZoom1.translate(mZoom2, true);

      // mCenter is mat itself and holds inverse(toNR) until the final product, so that product is
      // built in tmpMatrix2 and then copied back into mat.
      HMatrix mCenter = mat;
      mCenter.setMatrix(toNR);
      mCenter.invert();

      HMatrix mZoffset = matrixPool.getIdentity();
      tmp.z = viewDistance;
      mZoffset.translate(tmp, true);
      // Clearing column 2 in rows 0 to 2 stops input z from feeding any output coordinate, so
      // every point gets the z translation viewDistance.
      mZoffset.setElement(0, 2, 0.0D);
      mZoffset.setElement(1, 2, 0.0D);
      mZoffset.setElement(2, 2, 0.0D);

      HMatrix tmpMatrix1 = matrixPool.get();
      HMatrix tmpMatrix2 = matrixPool.get();

      tmpMatrix1 = mMatrix1.mult(mMatrix2, tmpMatrix1);
      tmpMatrix2 = mZoom1.mult(tmpMatrix1, tmpMatrix2);
      tmpMatrix1 = mZoffset.mult(tmpMatrix2, tmpMatrix1);

      mat.setMatrix(mCenter.mult(tmpMatrix1, tmpMatrix2));
    } finally {
      pointPool.release(mark2);
      matrixPool.release(mark1);
    }

    return mat;
  }

  /**
   * The scale is the view range height / (renderSize * viewport height), divided by the scene
   * matrix's scale unless that scale is near zero. For example, a range height of 10, a viewport
   * of 500 and a renderSize of 0.02 give 10 / 10 = 1, then 0.5 under a scene scale of 2. The
   * matrix then scales about viewCenter, using the same offset rule as buildZoomTransform.
   */
  private HMatrix buildFixedSizeTransform(PAN_CtlPoint viewCenter, double renderSize, HMatrix mat)
  {
    TextRenderStyle viewContext = this.viewContext;

    double h = viewContext.getViewportSize().height;
    double scale = viewContext.getViewRange().getHeight() / (renderSize * h);

    HMatrix currentTransform = viewContext.getSceneMatrix();
    if (currentTransform != null) {
      double currentScale = currentTransform.getScale();
      if (Math.abs(currentScale) > 1.0E-009D) {
        scale /= currentScale;
      }
    }

    // A non-positive scale is only reported; the matrix is still built with it.
    if (scale <= 0.0D) {
      Messages.error(
        "Wrong scale in PMIRenderVisiror.getFixedSizeTransformation");
    }
    PAN_CtlPoint mOrigin = this.pointPool.get();
    mOrigin.setPoint(viewCenter);
    mOrigin.scale(1.0D - scale);

    mat.loadIdentity();
    mat.scale(scale, false);
    mat.translate(mOrigin, true);

    return mat;
  }

  /**
   * Loads the group's settings map into s, or resets s to mode 1 when there is no map; s is reused
   * when given and allocated otherwise. Render mode 1048576 then picks mode 8 over mode 4, and
   * render mode 2097152 picks mode 1 over mode 2, when the settings offer them. Other render modes
   * keep the loaded mode.
   */
  protected PMIGroupState resolveGroup(GroupPrimitive item, int renderMode, PMIGroupState s)
  {
    Map colorMap = getGroupMap(item);

    if (colorMap == null)
      if (s == null)
        s = new PMIGroupState(1);
      else {
        s.reset(1);
      }
    else if (s == null)
      s = new PMIGroupState(colorMap);
    else {
      s.load(colorMap);
    }
    switch (renderMode) {
    case 1048576:
      if (s.hasMode(8))
        s.setMode(8);
      else if (s.hasMode(4)) {
        s.setMode(4);
      }
      break;
    case 2097152:
      if (s.hasMode(1))
        s.setMode(1);
      else if (s.hasMode(2)) {
        s.setMode(2);
      }
      break;
    }
    return s;
  }

  /**
   * Returns the geometry's PMI_GROUP_SETTINGS property for the item's id, cast to a Map, or null
   * when the property is absent; a value of another type throws ClassCastException.
   */
  protected Map getGroupMap(GroupPrimitive item)
  {
    Map colorMap = null;
    Object settings = this.geometry.getProperty(
      GeometryProvider.PMI_GROUP_SETTINGS, 
      item.getId());
    if (settings != null) {
      colorMap = (Map)settings;
    }
    return colorMap;
  }

  public RenderState startVisit(GroupPrimitive node) {
    return beginVisit(node, true, new PAN_CtlPoint(), new PAN_CtlPoint());
  }

  public RenderState beginVisit(GroupPrimitive node, PAN_CtlPoint p1, PAN_CtlPoint p3) {
    return beginVisit(node, true, p1, p3);
  }

  /**
   * Returns null and pushes nothing when the node has no children or no enumeration is set, and
   * callers then must not call endVisit. Otherwise the state records both pools' marks so that
   * endVisit can reclaim everything taken during the group. For groups, when useGroupTransform is
   * set, the state's settings are resolved and, if applyMutator is set, its transform is computed.
   */
  public RenderState beginVisit(GroupPrimitive node, boolean applyMutator, PAN_CtlPoint p1, PAN_CtlPoint p2)
  {
    if (node.getChildCount() <= 0) {
      return null;
    }

    if (this.elements == null) {
      return null;
    }

    RenderState state = obtainRenderState();

    // The matrix pool's mark is stored through setPointMark and the point pool's mark through
    // setMatrixMark; endVisit releases each pool with the same pairing.
    state.setPointMark(this.matrixPool.mark());
    state.setMatrixMark(this.pointPool.mark());

    state.setTransform((HMatrix)null);
    state.setScale(1.0D);

    PMIGroupState ogs = state.getGroup();
    if ((this.useGroupTransform) && (node.isGroup())) {
      resolveGroup(node, this.viewContext.getRenderMode(), ogs);

      // the transform is computed against the enclosing group, so the new group is set afterwards
      if (applyMutator)
        applyGroupTransform(node, state, p1, p2);
      setGroup(ogs);
    }
    else {
      // Non-group nodes, and every node when group transforms are off, inherit a copy of the
      // current group and keep no transform.
      ogs.copyFrom(getGroup());
    }
    this.stateStack.push(state);
    return state;
  }

  /**
   * Reuses a state left in the stack's array by an earlier pop before allocating a new one.
   */
  protected RenderState obtainRenderState()
  {
    RenderState state = this.stateStack.findFree();
    if (state == null) {
      state = new RenderState();
    }
    return state;
  }

  /**
   * Rolling the pools back here also frees the transform matrix that beginVisit computed for the
   * popped group.
   */
  public void endVisit()
  {
    RenderState state = this.stateStack.pop();

    this.matrixPool.release(state.getPointMark());
    this.pointPool.release(state.getMatrixMark());

    RenderState top = this.stateStack.peek();
    if (top != null) {
      this.currentGroup = top.getGroup();
    }
    else
      this.currentGroup = defaultGroup;
  }

  /**
   * Dispatches up to getChildCount elements from the shared enumeration and stops early when it
   * runs out; a null entry is skipped but still counts as a child.
   */
  protected void visitChildren(GroupPrimitive node)
  {
    int childCount = node.getChildCount();
    if (childCount <= 0) {
      return;
    }
    for (int i = 0; (i < childCount) && (this.elements.hasMoreElements()); ++i) {
      PMIElement child = (PMIElement)this.elements.nextElement();
      if (child != null)
        child.accept(this);
    }
  }

  protected abstract double getScale();

  protected abstract void setScale(double scale);

  /**
   * Stack whose popped entries stay in the array above count, so findFree can hand them out again.
   * It grows by 5 slots whenever a push finds it full.
   */
  private class RenderStateStack
  {
    private static final int INITIAL_SIZE = 5;
    private static final int GROW_STEP = 5;
    private int count;
    private AbstractPMIVisitor.RenderState[] slots = new AbstractPMIVisitor.RenderState[5];

    public RenderStateStack() {
      this.count = 0;
    }
    public void push(AbstractPMIVisitor.RenderState rs) {
      grow();
      this.slots[(this.count++)] = rs;
    }

    public AbstractPMIVisitor.RenderState pop()
    {
      return this.slots[(--this.count)];
    }

    public AbstractPMIVisitor.RenderState peek()
    {
      if (this.count > 0) {
        return this.slots[(this.count - 1)];
      }
      return null;
    }

    // takes a state left above the top of the stack so it can be reused
    private AbstractPMIVisitor.RenderState findFree()
    {
      for (int i = this.count; i < this.slots.length; ++i) {
        AbstractPMIVisitor.RenderState ret = this.slots[i];
        if (ret != null) {
          // Clearing the slot stops the same state from being handed out twice before it is pushed
          // again.
          this.slots[i] = null;
          return ret;
        }
      }
      return null;
    }

    private void grow() {
      int size = this.slots.length;
      if (this.count >= size) {
        AbstractPMIVisitor.RenderState[] tmp = new AbstractPMIVisitor.RenderState[size + 5];
        System.arraycopy(this.slots, 0, tmp, 0, size);
        this.slots = tmp;
      }
    }
  }

  /**
   * Per-group visit record: the optional transform and scale read by subclasses, the resolved
   * group settings, and the pool marks that endVisit rolls back to, which stay -1 until beginVisit
   * sets them.
   */
  public class RenderState
  {
    private HMatrix transform = null;
    private double scale = 1.0D;
    private PMIGroupState group;
    private int pointMark = -1;
    private int matrixMark = -1;

    private void setPointMark(int m) {
      this.pointMark = m;
    }
    private int getPointMark() {
      return this.pointMark;
    }

    private void setMatrixMark(int m) {
      this.matrixMark = m;
    }

    private int getMatrixMark() {
      return this.matrixMark;
    }

    private void setGroupFrom(PMIGroupState s) {
      this.group.copyFrom(s);
    }

    private PMIGroupState getGroup() {
      return this.group;
    }

    private RenderState() {
      this.group = new PMIGroupState(1);
    }
    public boolean hasTransform() {
      return this.transform != null;
    }

    public void setTransform(HMatrix transform) {
      this.transform = transform;
    }

    public HMatrix getTransform() {
      return this.transform;
    }

    private void setScale(double s) {
      this.scale = s;
    }

    public double getScale() {
      return this.scale;
    }
  }

  /**
   * Pool of reusable points; callers pair mark() with release(mark) around each pooled use.
   */
  protected static class PointPool extends ObjectPool
  {
    public PointPool()
    {
      super(10, 50);
    }

    @Override
    protected Object newElement()
    {
      return new PAN_CtlPoint();
    }
    public PAN_CtlPoint get() {
      return (PAN_CtlPoint)obtain();
    }
  }

  protected static class HMatrixPool extends ObjectPool {
    @Override
    protected Object newElement() {
      return new HMatrix();
    }
    public HMatrix get() {
      return (HMatrix)obtain();
    }

    /**
     * Resets the pooled matrix to the identity before returning it, for callers that build on it.
     */
    public HMatrix getIdentity() {
      HMatrix ret = get();
      ret.loadIdentity();
      return ret;
    }
  }
}
