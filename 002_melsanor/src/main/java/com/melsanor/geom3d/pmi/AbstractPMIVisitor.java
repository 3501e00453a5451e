/*
 * Base visitor that walks a tree of primitive lists, pulling each child in turn from one shared
 * enumeration. It keeps a stack of VisitState entries, and each one records pool marks, a group
 * state and an optional matrix for groups whose display mode differs from their parent's. Matrices
 * and points come from pools that are rewound to the marks saved in a state when that state is
 * popped. Each non-null result of visit must be matched by one restoreState call. init fixes the
 * base matrix for the chosen coordinate mode, and the group transforms are built from that matrix
 * and the ViewContext.
 */
package com.melsanor.geom3d.pmi;

import com.melsanor.core.HMatrix;
import com.melsanor.core.PAN_CtlPoint;
import com.melsanor.core.PAN_CtlRange;
import com.melsanor.core.Transform;
import com.melsanor.geom3d.Geometry2;
import com.melsanor.geom3d.ViewContext;
import com.melsanor.util.Messages;
import com.melsanor.util.ObjectPool;

import java.util.Enumeration;
import java.util.Map;

/**
 * The implementation of <code>PMIVisitor</code> interface aimed as the base
 * class for other PMIVisitors. 
 */
public abstract class AbstractPMIVisitor implements PMIVisitor
{
	//used to convert to VUE coordinates if required
	/**
	 * vue coordinates 
	 */
	protected static final int VUE_COORDS = 1;
	
	/**
	 * view coordinates 
	 */
	protected static final int VIEW_COORDS = 2;
	
	/**
	 * vue coordinates with a depth offset 
	 */
	protected static final int VUE_COORDS_ON_TOP = 3;
	
	/**
	 * no base transform 
	 */
	protected static final int NO_BASE_TRANSFORM = 4;
	
	/**
	 * mode 
	 */
	private int mode;
	
	/**
	 * childEnumeration 
	 */
	private Enumeration childEnumeration;
	
	/**
	 * currentGroupState 
	 */
	private GroupState currentGroupState = DEFAULT_STATE;
	
	/**
	 * geometryView 
	 */
	protected ViewContext geometryView = null;
	
	/**
	 * DEFAULT_STATE 
	 */
	private static final GroupState DEFAULT_STATE = new GroupState(1); // default group state
	
	/**
	 * Gives the axes and origin for the base matrix and is looked up for group properties by list
	 * id.
	 */
	private Geometry2 rootRange;
	
	private final StateStack stateStack;
	/**
	 * Objects handed out by the pools stay valid only until a pool is rewound to an earlier mark.
	 */
	private final MatrixPool matrixPool;
	private final PointPool pointPool;
	/**
	 * Set only in the two vue modes, where scaledTransform depends on it; it is null in the other
	 * modes.
	 */
	private HMatrix baseMatrix;//Converts from euclidean to vue coordinates
	private HMatrix baseInverse;
	
	protected boolean inheritsTransform;
	
	/**
	 * Here init runs straight away, while the other constructor leaves rootRange and the
	 * enumeration null until a subclass calls init itself.
	 */
	protected AbstractPMIVisitor(Enumeration elements, Geometry2 root, boolean inheritsTransform, ViewContext geomView, int viewMode)
	{
		this.inheritsTransform = inheritsTransform;
		stateStack = new StateStack();
		pointPool = new PointPool();
		matrixPool = new MatrixPool();
		baseMatrix = null;
		baseInverse = null;
		init(elements,root,geomView,viewMode);
	}

	protected AbstractPMIVisitor(boolean inheritsTransform) 
	{
		rootRange = null;
		geometryView = null;
		this.inheritsTransform = inheritsTransform;
		stateStack = new StateStack();
		childEnumeration = null;
		pointPool = new PointPool();
		matrixPool = new MatrixPool();
		// Until init supplies an enumeration, visit returns null for every list.
		mode = VUE_COORDS;
		baseMatrix = null;
		baseInverse = null;
	}
	
	protected final void init(Enumeration elements, Geometry2 root, ViewContext geomView, int viewMode)
	{
		rootRange = root;
		geometryView = geomView;
		mode = viewMode;
		childEnumeration = elements;

		switch(viewMode) 
		{
		case VUE_COORDS:
		case VUE_COORDS_ON_TOP:
			// The base transform is rebuilt into the existing matrix and then inverted in place,
			// so repeated init calls allocate nothing new.
			baseMatrix = baseTransform(baseMatrix).invert(); // From Euclid Space to Vue coord.
			baseInverse = null;
			break;
		case VIEW_COORDS:
			// Concatenated Matrix from vue to view coord. is inversed
			baseMatrix = null;
			// The inverse of the model matrix is kept, reusing the old object when one exists.
			if (baseInverse == null)
				baseInverse = new HMatrix(geomView.getModelMatrix());
			else
				baseInverse.setMatrix(geomView.getModelMatrix());
			baseInverse.invert();
			break;
		case NO_BASE_TRANSFORM:
			baseMatrix = null;
			baseInverse = null;
			break;
		default:
			Messages.error(
				"Wrong mode in for AbstractPMIVisitor");
		}
	}

	protected final Geometry2 getRootRange() {
		return rootRange;
	}
	
	
	protected final GroupState currentGroup()
	{
		return currentGroupState;
	}

	protected final void setCurrentGroupState(GroupState state)
	{
		currentGroupState = state;
	}

	private HMatrix baseTransform(HMatrix matrix) 
	{
		HMatrix resultMatrix = null;
		if (matrix != null) 
			resultMatrix = matrix;
		else 
			resultMatrix = new HMatrix();
	 	PAN_CtlPoint o = rootRange.getXAxis();
		PAN_CtlPoint u = rootRange.getYAxis();

		// The rows come from the X and Y axes and their cross product, and the origin fills column
		// 3; if either axis is missing the result is identity.
		if ((o != null) && (u != null)) {
			PAN_CtlPoint w = o.cross(u, pointPool.getPoint());
			resultMatrix.setMatrix(o, u, w);
		 	PAN_CtlPoint v = rootRange.getOrigin();
			if (v != null) {
				resultMatrix.setElement(0, 3, v.x);
				resultMatrix.setElement(1, 3, v.y);
				resultMatrix.setElement(2, 3, v.z);
		  	}
	  	} else 
	  		// Assume identity
	  		resultMatrix.loadIdentity();
		return resultMatrix;
	}
	
	private boolean applyGroupTransform(PrimitiveList primList, VisitState state, final PAN_CtlPoint cp, final PAN_CtlPoint sr) 
	{
		GroupState group = state.getGroup();
		// By the time this runs, the state's group already holds the new list's filtered state,
		// while currentGroupState is still the enclosing one; if their modes match, no matrix is
		// set.
		if (group.getMode() == currentGroupState.getMode())
		{
			// no need to alter the matrix
			state.setTransform((HMatrix) null);
			return false;
		}
		// This result matrix is taken before poolMark, so the release in the finally block does
		// not reclaim it; restoreState frees it instead.
		HMatrix dstXF = matrixPool.getMatrix();
		// Note that the primitive list may have an orginating point for the group
		// If not, then default to bounding box center
		PAN_CtlPoint ctt = group.getOrigin();
		if (ctt == null) 
			ctt = primList.getCenter();
		
		boolean result = true;
		boolean vue_coord =  mode == VUE_COORDS ||  mode == VUE_COORDS_ON_TOP ;
		boolean invert = !vue_coord;
		int groupMode = currentGroupState.getMode();
		boolean needViewXF = group.needsViewTransform();
		boolean needScaleXF = group.needsScaleTransform();
		boolean scaleFirst = false;
		boolean scaleSecond = false;
		
		// The enclosing group's mode decides which pieces are built: scaleFirst asks for a view or
		// scaled transform, and scaleSecond asks for a fixed-size transform. Modes 2 and 8 log an
		// error when their conditions fail.
		switch (groupMode)
		{
		case 1:
			scaleFirst = needViewXF;
			scaleSecond = needScaleXF;
			break;
		case 2:
			if (needViewXF && needScaleXF)
				scaleFirst = true;
			else
				Messages.error("Error in PMIRenderVisitor.getGroupTransformCan only support nested groups with 2D non zoomable modes");
			break;
		case 4:
			// the scale will be stored in state
			if (needViewXF && needScaleXF)
				scaleSecond = true;
			break;
		case 8:
			// can't happen - render modes don't switch within a group
			Messages.error("Can only support nested groups with 2D non zoomable modeswe should have returned earlier since the rendermode can't change"); 
			break;
		}
		MatrixPool pool = matrixPool;
		int poolMark = pool.mark();
		try
		{
			HMatrix viewXF = null;
			HMatrix scaleXF = null;
			if (scaleFirst)
				viewXF = vue_coord ? scaledTransform(ctt, pool.getMatrix())
					: viewTransform(ctt, cp, sr, pool.getMatrix());
			if (scaleSecond)
			{
				scaleXF = fixedSizeTransform(ctt, group.getFixedSize(),  pool.getMatrix());
				state.setScale(scaleXF.getScale());
				if (invert)
					scaleXF.invert();
			}
			// In vue modes the product is view times scale, and otherwise the inverted scale comes
			// first; with neither piece the state's transform is null.
			if (viewXF != null && scaleXF != null)
			{
				if (vue_coord)
					dstXF = viewXF.mult(scaleXF, dstXF);
				else
					dstXF = scaleXF.mult(viewXF, dstXF);
			}
			else if (viewXF != null)
				dstXF.setMatrix(viewXF);
			else if (scaleXF != null)
				dstXF.setMatrix(scaleXF);
			else
				dstXF = null;

			state.setTransform(dstXF);
			}
			finally {
				pool.release(poolMark);
			}
		
		return result;
	}

	private HMatrix viewTransform(final PAN_CtlPoint ctt, final PAN_CtlPoint cp, final PAN_CtlPoint sr, HMatrix dstXF)
	{
		final ViewContext vtx = geometryView;
		MatrixPool pool = matrixPool;
		PointPool pts = pointPool;
		int matrixMark = pool.mark();
		int pointMark = pts.mark();
		try
		{
		
		// Map the view center at depths 0 and 1 into cp and the direction sr
		final PAN_CtlPoint u = pointPool.getPoint();
		// The view centre at depths 0 and 1 is pushed through the screen transform to give a point
		// cp and a unit direction sr. Both are then taken back into model space when there is a
		// model matrix.
		vtx.getViewCenter(u);
		u.z = 0;
		Transform transform = vtx.getScreenTransform();
		transform.transform(u, cp);
		u.z = 1;
		transform.transform(u, sr); 
		sr.offset(cp).normalize();				
		
		HMatrix view = vtx.getViewMatrix();
		HMatrix temp = vtx.getModelMatrix();
		if (temp != null)
			view = view.mult(temp, pool.getMatrix());
		if (temp != null)
		{
			HMatrix inv = new HMatrix(temp);
			inv.invert();
			inv.transform(cp, cp);
			inv.transformRelative(sr, sr);
			sr.normalize();
		}

		// trans1 becomes view(ctt) - ctt, and its inverse translation applied after view aims to
		// map ctt back onto itself.
		PAN_CtlPoint T = pts.getPoint();
		T.setPoint(-ctt.x, -ctt.y, -ctt.z);
		HMatrix mat = pool.getIdentity();
		mat.translate(T, true);

		// Apply Tf
		PAN_CtlPoint result = view.transform(ctt, pts.getPoint());
		PAN_CtlPoint trans1 = mat.transform(result, result);

		// Now apply a translation to leave ctt unchanged 
		mat = new HMatrix();
		mat.translate(trans1, true);
		mat.invert();

		// Now calculate the matrix
		dstXF.loadIdentity();
		mat.mult(view, dstXF);
		}
		finally {
			pts.release(pointMark);
			pool.release(matrixMark);
		}

		return dstXF;
		
	}
	
	private HMatrix scaledTransform(final PAN_CtlPoint ctt, HMatrix dstXF)
	{
		MatrixPool pool = matrixPool;
		PointPool pts = pointPool;
		int matrixMark = pool.mark();
		int pointMark = pts.mark();
		try {
		
		final ViewContext vtx = geometryView;

		// The steps run in this order: move ctt to the origin, apply the base matrix, translate
		// back, scale about ctt, pin the depth, then undo the view matrix.
		HMatrix mfrb = pool.getIdentity();
		final PAN_CtlPoint T1 = pts.getPoint();
		T1.setPoint((-ctt.x), (-ctt.y), (-ctt.z));
		mfrb.translate(T1, true);

		HMatrix mfr = pool.getMatrix();
		mfr.setMatrix( baseMatrix );
		mfr.translate(ctt, true);

		// Apply the Tc from assembly { X to view coord. }  to get model based screen coord.
		HMatrix view = vtx.getViewMatrix();
		HMatrix temp = vtx.getModelMatrix();
		if (temp != null)
			view = view.mult(temp, pool.getMatrix());
		PAN_CtlRange bounds = vtx.getViewRange();

		PAN_CtlPoint result = view.transform(ctt, null);
		double origDepth = result.z;
		double trueDepth = origDepth;

		PAN_CtlPoint result2 = view.transform(ctt, pts.getPoint());
		PAN_CtlPoint result3 = mfrb.transform(result2, result2);
		double currScale = view.getScale();
		// A point in front of the near clip plane is pulled to just behind it. With origDepth -2
		// and trueDepth -1, the x, y and scale are halved so the projected size stays the same.
		if (vtx.isClipping())
		{
			//clamp to clipping plane
			if (-trueDepth < bounds.getMinZ()) 
			{
				trueDepth = -bounds.getMinZ() - .01;
			}
			//recalc the translation to leave center points unaffected
			result2 = view.transform(ctt, pts.getPoint());
			double scaleRatio = (trueDepth / origDepth);
			result2.x *= scaleRatio;
			result2.y *= scaleRatio;
			result3 = result2.translate(T1);
			currScale *= scaleRatio;
		}

		// The small extra depth puts ON_TOP drawing just in front of what it annotates.
		if( mode == VUE_COORDS_ON_TOP)
		{
			//add an offset so we can draw on top of the box
				trueDepth += .005;
		}

		// Now apply a scale to leave ctt unchanged 
		HMatrix mbm = pool.getIdentity();
		final PAN_CtlPoint T = pts.getPoint();
		T.setPoint(ctt);
		T.scale(1 - currScale);
		
		mbm.scale(currScale, false);
		mbm.translate(T, true);

		// Matrix to get back to view coord.
		HMatrix mrf = dstXF;
		mrf.setMatrix(view);
		mrf.invert();

		// Matrix to correct the screen coord to the right depth in viewing coord
		HMatrix mbf = pool.getIdentity();
		// Zeroing the first three entries of column 2 drops the input z, so every point lands at
		// trueDepth.
		result3.z = trueDepth;
		mbf.translate(result3, true);
		mbf.setElement(0, 2, 0.0);
		mbf.setElement(1, 2, 0.0);
		mbf.setElement(2, 2, 0.0);

		HMatrix mat = pool.getMatrix();
		HMatrix tmp = pool.getMatrix();
		HMatrix temp1 = mfr.mult(mfrb, mat);	// mfr and mfrb
		HMatrix temp2 = mbm.mult(temp1, tmp);	// mbm with temp1
		HMatrix temp3 = mbf.mult(temp2, temp1);	// mbf with temp2
		// mrf is dstXF itself, so the product is written into temp2 first and then copied;
		// otherwise an operand would be overwritten while still in use.
		dstXF.setMatrix( mrf.mult(temp3, temp2) );	// mrf with temp3
				
		}
		finally {
			pts.release(pointMark);
			pool.release(matrixMark);
		}				
		return dstXF;
		
	}

	private HMatrix fixedSizeTransform(final  PAN_CtlPoint ctt, double scale, HMatrix dstXF)
	{
		ViewContext vtx = geometryView;
		double drawSize = vtx.getSize().height;	
		PAN_CtlRange bounds = vtx.getViewRange();
		
		// The scale is the view-range height per pixel divided by the fixed size. A height of 100,
		// 500 pixels and a size of 2 give 0.1, and a model scale of 0.5 then makes it 0.2.
		double s = bounds.getHeight() / (drawSize * scale );
		HMatrix view = vtx.getModelMatrix();
		if (view != null)
		{
			double vscale = view.getScale();
			// This may get very very small
			if (Math.abs(vscale) > 1e-9)
				s /= vscale;
		}
		// A non-positive scale is only logged, and the matrix is still built with it.
		if(s <= 0.0)
		{
			Messages.error("Wrong scale in PMIRenderVisiror.getFixedSizeTransformation");
		}
		// Scale about ctt
		PAN_CtlPoint T = pointPool.getPoint();
		// The point is taken without a mark and goes back only when restoreState rewinds the point
		// pool; with s 0.2 and ctt (10,0,0), T is (8,0,0), so ctt stays put.
		T.setPoint(ctt);
		T.scale(1 - s);

		dstXF.loadIdentity();
		dstXF.scale(s, false);
		dstXF.translate(T, true);

		return dstXF;
		
	}

	// Default implementation; subclasses may override. Filters the group
	// state of the primitive list for the given render mode.
	protected GroupState filterGroupState( PrimitiveList primList, int rmode, GroupState groupData)
	{
		// The passed groupData is reset or reloaded in place, which is how visit ends up filtering
		// straight into the state's own group.
		Map group = getGroupMap(primList);
		if (group == null)
		{
			// Start at default state
			if (groupData == null)
				groupData = new GroupState(1);
			else
				groupData.reset(1);
		}
		else
		{
			if (groupData == null)
				groupData = new GroupState(group);
			else
				groupData.load(group);
		}
		// Render mode 1048576 prefers group mode 8, then 4, and 2097152 prefers 1, then 2;
		// otherwise the loaded mode stays.
		switch(rmode)
		{
		case 1048576:
			if (groupData.allows(8))
			{
				groupData.setMode(8);
			}
			else if (groupData.allows(4))
			{
				groupData.setMode(4);
			}
			break;
			
		case 2097152:
			if (groupData.allows(1))
			{
				groupData.setMode(1);
			}
			else if (groupData.allows(2))
			{
				groupData.setMode(2);
			}
			break;
		}
		return groupData;
	}

	protected Map getGroupMap(PrimitiveList primList)
	{
		Map group = null;
		// The property must be a Map, or the cast throws ClassCastException.
		Object prop = rootRange.getProperty(Geometry2.GROUP_PROPERTY, primList.getId());
		if (prop != null)
		{
			group = (Map) prop;
		}	
		return group;
	}

	public VisitState visit(PrimitiveList primList)
	{
		return visit(primList, true , new PAN_CtlPoint(), new PAN_CtlPoint());
	}

	public VisitState visit(PrimitiveList primList, final PAN_CtlPoint cp, final PAN_CtlPoint sr)
	{
		return visit(primList, true, cp, sr);
	}

	public VisitState visit(PrimitiveList primList, boolean applyGroupXF, final PAN_CtlPoint cp, final PAN_CtlPoint sr)
	{
		// Lists with no children, or a visitor with no enumeration, get null and push nothing, so
		// restoreState must not be called for them.
		VisitState state = (primList.getChildCount() <= 0  || childEnumeration == null ) ? null : acquireState();
		if (state != null)
		{
			// The current pool depths are saved so that restoreState can free everything acquired
			// while this list's subtree is visited.
			state.setMatrixDepth(matrixPool.mark());
			state.setPointDepth(pointPool.mark());
			state.setTransform(null);
			state.setScale((double) 1.0);
			GroupState prevState = state.getGroup();
			if (inheritsTransform && primList.isGroup())
			{
				// Filtering must come before applyGroupTransform, which compares the new mode with
				// the still-unchanged current group.
				GroupState superState = filterGroupState(primList, geometryView.getRenderMode(), prevState);
				if (applyGroupXF)
					applyGroupTransform(primList, state, cp, sr);
				setCurrentGroupState(superState);	
			}
			else
			{
				// A list that is not a group, or one that does not inherit, copies the enclosing
				// group state.
				state.getGroup().copy(currentGroup());
			}
			stateStack.push(state);
		}
		return  state;
	}
	
	protected VisitState acquireState()
	{
		// Entries that pop left above the stack top are reused before a new one is allocated.
		VisitState result = stateStack.reuse();
		if (result == null)
			result = new VisitState();
		return result;
	}
		
	public void restoreState()
	{
		// Popping an empty stack throws ArrayIndexOutOfBoundsException; afterwards the current
		// group reverts to the parent's state or the shared default.
		VisitState state = stateStack.pop();
		matrixPool.release(state.getMatrixDepth());
		pointPool.release(state.getPointDepth());
		state = stateStack.peek();
		if (state != null)
			currentGroupState = state.getGroup();
		else
			currentGroupState = DEFAULT_STATE;
	}

	protected void visitChildren( PrimitiveList primList)
	{
		int count = primList.getChildCount();
		if (count <= 0)
			return;
		// The children are the next count elements of the flat enumeration, and nested accept
		// calls consume grandchildren first. The loop stops early if the enumeration runs out, and
		// null elements still count toward the total.
		for(int i = 0; i < count; ++i) {
			if( ! childEnumeration.hasMoreElements())
			{
				break;
			}
			Primitive p = (Primitive) childEnumeration.nextElement();
			if (p != null)
			{
				p.accept(this);
			}
		 }
	}

	protected abstract double getScale(); 
	protected abstract void setScale(double scale);

	protected static class MatrixPool extends ObjectPool
	{
		@Override
		protected Object create() 
		{
			return new HMatrix();
		}
		public HMatrix getMatrix()
		{
			return (HMatrix) acquire();
		}
		
		public HMatrix getIdentity()
		{
			HMatrix mat = getMatrix();
			mat.loadIdentity();
			return mat;
		}
	}
	
	protected static class PointPool extends ObjectPool
	{
		public PointPool() 
		{
			super(10, 50);
		}
		@Override
		protected Object create() 
		{
			return new PAN_CtlPoint();
		}
		public PAN_CtlPoint getPoint()
		{
			return (PAN_CtlPoint) acquire();
		}
	}

	private class StateStack {
		private static final int INITIAL_CAPACITY = 5;
		private static final int GROWTH = 5;
		private VisitState[] states;
		private int size;
		
		public StateStack() {
			states = new VisitState[INITIAL_CAPACITY];
			size = 0;
		}
		
		public void push(VisitState obj) {
			grow();
			states[size++] = obj;
		}
		
		/**
		 * The slot is not cleared, so reuse can later hand that state back out.
		 */
		public VisitState pop() {
			return states[--size];
		}
		
		public VisitState peek() {
			return size > 0 ? states[size-1] : null;
		}
		
		/**
		 * The chosen slot is nulled so the same state is not handed out twice. After pushing A and
		 * B and popping both, the first reuse returns A from slot 0 and the next returns B from
		 * slot 1.
		 */
		private VisitState reuse() {
			for (int i = size; i < states.length; ++i) {
				VisitState sr = states[i];
				if (sr != null) {
					states[i] = null;
					return sr;
				}
			}
			return null;
		}
		
		/**
		 * Capacity grows by 5 only when the array is full, copying the old entries.
		 */
		private void grow() {
			final int capacity = states.length;
			if (size >= capacity)
			{
				VisitState[] temp = new VisitState[capacity + GROWTH];
				System.arraycopy(states, 0, temp, 0, capacity);
				states = temp;
			}
		}
	}
	
	public class VisitState
	{
		private HMatrix transform = null;
		private double scale = 1.0;
		private GroupState group;
		/**
		 * This stays -1 until visit stores the matrix pool's mark.
		 */
		private int matrixDepth = -1;
		private int pointDepth = -1;
		
		private void setMatrixDepth(int depth) {
			matrixDepth = depth;
		}

		private int getMatrixDepth() {
			return matrixDepth;
		}

		private void setPointDepth(int depth) {
			pointDepth = depth;
		}

		private int getPointDepth() {
			return pointDepth;
		}

		private void setGroupState(GroupState group) {
			this.group.copy(group);
		}

		private GroupState getGroup() {
			return group;
		}

		private VisitState() {
			group = new GroupState(1);
		}
		
		public boolean hasTransform() {
			return transform != null;
		}

		public void setTransform(HMatrix xform) {
			transform = xform;
		}

		public HMatrix getTransform() {
			return transform;
		}

		private void setScale(double scale) {
			this.scale = scale;
		}

		public double getScale() {
			return scale;
		}
	}
}
