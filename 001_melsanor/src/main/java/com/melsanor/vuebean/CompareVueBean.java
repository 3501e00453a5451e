package com.melsanor.vuebean;

import com.melsanor.core.HMatrix;
import com.melsanor.core.PAN_CtlCompareFile;
import com.melsanor.core.PAN_CtlFileInfo;
import com.melsanor.core.PAN_CtlPoint;
import com.melsanor.core.PAN_RESOURCEINFO;
import com.melsanor.jvue3d.VueModelAttributes;
import com.melsanor.model.CompareDocument;
import com.melsanor.model.VueDocument;
import com.melsanor.util.Messages;
import com.melsanor.util.Util;
import com.melsanor.view.CompareRenderer;
import com.melsanor.view.RenderTarget;
import com.melsanor.vuebean.event.VueEvent;

import java.awt.Canvas;
import java.awt.Color;
import java.awt.Component;
import java.awt.ScrollPane;

/**
 * VueBean specialization for viewing comparison files.<p>
 * The CompareVueBean encapsulates two (source) VueBeans which are being compared: the base
 * VueBean and the compared VueBean.
 */
public class CompareVueBean extends VueBean {

	/** vuebean comparison enabled in additive mode */
	private boolean m_viewAdditions = false;
	
	/** vuebean comparison enabled in deletive mode */
	private boolean m_viewDeletions = false;
	
	/** vuebean comparison enabled in unchanged mode */
	private boolean m_viewUnchanged = false;
	
	/** base (source) vueBean */
	private VueBean m_base;
	
	/** compared vueBean */
	private VueBean m_comp;
	
	/** Component assigned to this Bean */
	private Component m_imageCreator;
	
	/** Current comparison file */
	private PAN_CtlCompareFile m_cmpFile = null;
	
	/** Current comparison unit scale factor */
	private double m_unitScale = 1;
	
    static final long serialVersionUID = 6836324481353450628L;
	
	/**
	 * Constructs a comparison vuebean from the passed in base and comp VueBeans. Neither VueBean may be null.
	 * @param base base vuebean being compared to (the source, start vuebean)
	 * @param comp vuebean being compared with
	 */
	public CompareVueBean(VueBean base, VueBean comp) {
		
		super(base.getFormat());
		
		if (base == null || comp == null)
		    throw new IllegalArgumentException("No empty vuebean supported in compare mode");
		
		m_base = base;
		m_comp = comp;
		// The source beans are assigned before the document and renderer are built, because both
		// are constructed from this bean.
		setDocument(new CompareDocument(this));
		setViewer(new CompareRenderer(this));

	}
	
	/**
	 * Returns the base VueBean
	 * 
	 * @return the base VueBean
	 */
	public VueBean getBaseVueBean() {
	    
	    return m_base;
	}
	
	/**
	 * Returns the compared VueBean
	 * 
	 * @return the compared VueBean
	 */
	public VueBean getComparedVueBean() {
	    
	    return m_comp;
	}

	/**
	 * Returns the base vuedocument of this bean
	 * @return the base vuedocument of this bean
	 */
	public VueDocument getBaseDocument() {
	    
	    return getBaseVueBean().getDocument();
	}
	
	/**
	 * Returns the comparison vuedocument of this bean
	 * @return the comparison vuedocument of this bean
	 */
	public VueDocument getComparedDocument() {
	    
	    return getComparedVueBean().getDocument();
	}

	/**
	 * Removes data rendered with this vuebean instance
	 */
	public void clear() {
	    getViewer().onDispose();
	}

	public void refresh() {
		getViewer().refresh();
	}
	
	/**
	 * Clears and refreshes the rendering of this vuebean
	 */
	public void reRender() {
		clear();
		refresh();
	}
	
	/**
	 * Creates a client clone of this instance
	 * @see com.melsanor.vuebean.VueBean#createClientClone()
	 */
	public VueBean createClientClone() {
	    
	    return createClientClone(false);

	}
	
	/**
	 * Both source beans are cloned separately, then linked again for 3D compare when this bean is
	 * in 3D mode.
	 */
	public VueBean createClientClone(boolean realtime) {
	    
		CompareVueBean result = new CompareVueBean(m_base.createClientClone(realtime), m_comp.createClientClone(realtime));
		copyStateTo(result);
		if (is3DMode()) {
		    result.setup3DCompare();
		    // Copied after setup3DCompare, because that call leaves whatever compare file it read
		    // from the cloned base bean.
		    result.m_cmpFile = this.m_cmpFile;
		}
		result.getBaseVueBean().setPage(m_base.getPage());
		// In 3D mode the compared bean shares the base document.
		if (!is3DMode()) {
		    result.getComparedVueBean().setPage(m_comp.getPage());
		}
		result.autoScaleOffset(); // 3D does not support scaling or offsets
		
		return result;
	}
	
	/**
	 * Creates a server clone of this instance based on the base vuebean
	 * @see com.melsanor.vuebean.VueBean#createServerClone()
	 */
	public VueBean createServerClone() {
	    
		// Only the base bean is cloned; the compared bean takes no part in the server clone.
		return getBaseVueBean().createServerClone();

	}
	
	/** Overrides super's default implementation, and releases the base and compared VueBeans */
	public void destroy() {
	    
		super.destroy();
		// Release the source VueBean references, but note that they were not created here
		m_base = null;
		m_comp = null;
	}

	
	/** 
	 * Enables/disables layers containing added information 
	 * @param enable if 'true' then added portions are displayed 
	 */
	public void enableAdditions(boolean enable) {
		if (m_viewAdditions != enable) {
		    m_viewAdditions = enable;
		    // The event fires only on an actual change, and all three toggles send the same event.
		    notifyVueEvent(VueEvent.VIEWEVENT, VueEvent.ONVIEWCHANGED);
		}
	}
	
	/** 
	 * Enables/disables layers containing deleted information 
	 * @param enable if 'true' then the deleted portions are displayed 
	 */
	public void enableDeletions( boolean enable ) {
		if (m_viewDeletions != enable) {
		    m_viewDeletions = enable;
		    notifyVueEvent(VueEvent.VIEWEVENT, VueEvent.ONVIEWCHANGED);
		}
	}

	/** 
	 * Enables/disables layers containing unchanged information 
	 * @param enable if 'true' then unchanged portions are displayed 
	 */
	public void enableUnchanged(boolean enable) {
		if (m_viewUnchanged != enable) {
		    m_viewUnchanged = enable;
		    notifyVueEvent(VueEvent.VIEWEVENT, VueEvent.ONVIEWCHANGED);
		}
	}
	
	/**
	 * Checks if diff mode aware of additions is enabled
	 * @return 'true' if differences in mode additive are distinguished
	 */
	public boolean isAddedEnabled() {
		return m_viewAdditions;
	}

	/**
	 * Checks if diff mode aware of deleted is enabled
	 * @return 'true' if differences in mode deleted are distinguished
	 */
	public boolean isDeletedEnabled() {
		return m_viewDeletions;
	}
	
	/**
	 * Checks if diff mode aware of unchanged is enabled
	 * @return 'true' if unchanged mode is enabled
	 */
	public boolean isUnchangedEnabled() {
		return m_viewUnchanged;
	}

	// Methods which override current VueBean implementations:

	/** Returns null, i.e. no resource info state is provided */
	public PAN_RESOURCEINFO[] getResourceInfoState() {
		return null;
	}

	/** 
	 * Sets the page to be displayed. It rejects page change where either document has not such page.
	 * @param layer the layer which should be displayed from the paged file 
	 */
	public synchronized void setPage(int layer, boolean immediate) {
	    
		// Reject the layer number if either document has insufficient pages.
		int baseNumPages = m_base.getFileInfo().getPagesNumber();
		int compNumPages = m_comp.getFileInfo().getPagesNumber();

		// A zero page count on either side leaves the page unchanged. The layer may not exceed
		// either count: with 3 base pages and 5 compared pages, layer 4 is rejected.
		if (baseNumPages == 0 || compNumPages == 0)
			return;
		
		if (baseNumPages < layer || compNumPages < layer)
			return;
		
		// Set rendering document to the proper page
		if (m_base.getPage() != layer)
		    m_base.setPage(layer, immediate);
		if (m_comp.getPage() != layer)
		    m_comp.setPage(layer, immediate);
		super.setPage(layer, immediate);
	}
	
	/** Returns the current page for the base vuedocument */
	public int getPage() {

		// Read from the base bean only; setPage keeps both source beans on the same layer whenever
		// it accepts a change.
		return m_base.getPage();
	}
	
	/**
	 * {@inheritDoc}
	 */
	public PAN_CtlFileInfo getFileInfo() {
		// After setup3DCompare this bean holds the base document rather than a CompareDocument, so
		// the inherited file info is used.
		if (!(getDocument() instanceof CompareDocument)) {
		    return super.getFileInfo();
		}
		PAN_CtlFileInfo fileInfo = null;
		// Null once destroy has released the source beans. Any exception while adjusting is
		// logged, and the info is returned with whatever changes were already made.
		if (m_base != null) {
		    fileInfo = m_base.getFileInfo();
		    try {
			CompareDocument cd = (CompareDocument) getDocument();
			if (cd != null) {
			    fileInfo.setPageSize(cd.getCurrentPageRange());
			}
			// set color depth to 0
			fileInfo.setColorDepth((short) 0);
		    }
		    catch (Exception e) {
			Messages.debugMsg("Exception handled in CompareVueBean.getFileInfo()" + e);
		    }
		}
		return fileInfo;
	}

	/** Sets a black background and re-renders; the flag is ignored */
	public void showFile(boolean show) {
		setBackground(Color.black);
		reRender();
	}

	/**
	 * @return {@code true} if both documents are 3D.
	 */
	public boolean is3DMode() {
	    boolean base3D = getBaseVueBean().is3dPage();
	    boolean comp3D = getComparedVueBean().is3dPage();
	    return base3D && comp3D;
	}
	
	/**
	 * @return {@code true} if both documents are 2D.
	 */
	public boolean is2DMode() {
	    boolean base3D = getBaseVueBean().is3dPage();
	    boolean comp3D = getComparedVueBean().is3dPage();
	    return !base3D && !comp3D;
	}
	
	/**
	 * @return {@code true} if one document is 3D and the other is 2D.
	 */
	public boolean isMixedMode() {
	    boolean base3D = getBaseVueBean().is3dPage();
	    boolean comp3D = getComparedVueBean().is3dPage();
	    return base3D != comp3D;
	}
	
	/**
	 * Undoes setup3DCompare: a fresh CompareDocument replaces the shared base document, all three
	 * viewers return to render mode 0, and this bean and the compared bean get their 2D client
	 * areas back.
	 */
	public void reset3DCompare() {
	    m_cmpFile = null;
	    VueDocument doc = getDocument();
	    if (!(doc instanceof CompareDocument)) {
		doc.dispose();
		doc = new CompareDocument(this);
		setDocument(doc);
	    }
	    getBaseVueBean().getViewer().setViewState(0);
	    getComparedVueBean().getViewer().setViewState(0);
	    getViewer().setViewState(0);
	    getComparedVueBean().setClientArea(getComparedVueBean().get2DClientArea());
	    getComparedVueBean().setClientArea3D(null);
	    setClientArea(get2DClientArea());
	    setClientArea3D(null);
	}
	
	/**
	 * Only the base bean is checked. In a heavyweight client area, any 3D component other than a
	 * Canvas is replaced, and the page's render target is pointed at the new one. For a 2D page
	 * the 3D area is dropped.
	 */
	public void reset3DClientArea() {
	    
	    VueBean vueBean = getBaseVueBean();
	    if (vueBean.is3dPage()) {
		if (vueBean.isClientAreaHeavyWeight()) {
		    if (!(vueBean.get3DClientArea() instanceof Canvas)) {
			// Client area is heavyweight, but the 3D Component isn't a heavyweight Canvas, so we'll recreate it.
			Component tmpRenderComponent = vueBean.createClientAreaComponent(null, true);
			vueBean.setClientArea3D(tmpRenderComponent);
			RenderTarget renderTarget = vueBean.getDocument().getCurrentPage().getView();
			if (renderTarget != null) {
			    renderTarget.setComponent(tmpRenderComponent);
			}
		    }
		}
	    } else {
		vueBean.setClientArea3D(null);
	    }
	}

	/**
	 * All three beans are attached to the base document, and each attach adds one reference. The
	 * compare file is read from the base bean's 3D entity only when both pages are 3D; otherwise
	 * it is cleared.
	 */
	public void setup3DCompare() {
	    
	    VueDocument doc = getBaseVueBean().getDocument();
	    attachDocument(getComparedVueBean(), doc);
	    attachDocument(this, doc);
	    
	    getComparedVueBean().setClientArea3D(null);
	    setClientArea3D(null);

	    getBaseVueBean().getViewer().setViewState(1);
	    getComparedVueBean().getViewer().setViewState(2);
	    getViewer().setViewState(3);
	    
	    // Initialize compare file state
	    if (is3DMode()) {
		m_cmpFile = (PAN_CtlCompareFile) getBaseVueBean()
			.getController()
			.get3DController()
			.getVueEntity()
			.getEntityAttributes()
			.getUserAttribute(VueModelAttributes.ATTRIB_COMPARE_MODEL);
		
		setupClientAreas();
	    } else {
		m_cmpFile = null;
	    }
	}

	/**
	 * Counterpart of reset3DClientArea: a Canvas in a heavyweight base area is replaced, created
	 * with false where reset3DClientArea passes true. The compared bean and this bean then build
	 * their 3D areas from the base bean's component, with no scrollbars.
	 */
	private void setupClientAreas() {
	    
	    // Heavyweight client area holding a Canvas: replace it with a newly created component
	    VueBean baseVueBean = getBaseVueBean();
	    if (baseVueBean.isClientAreaHeavyWeight()) {
		if (baseVueBean.get3DClientArea() instanceof Canvas) {
		    Component tmpRenderComponent = baseVueBean.createClientAreaComponent(null, false);
		    baseVueBean.setClientArea3D(tmpRenderComponent);
		    RenderTarget renderTarget = baseVueBean.getDocument().getCurrentPage().getView();
		    if (renderTarget != null) {
			renderTarget.setComponent(tmpRenderComponent);
		    }
		}
	    }

	    Component comp = getBaseVueBean().get3DClientArea();
	    VueBean comparedVueBean = getComparedVueBean();
	    Component clientArea3D = comparedVueBean.createClientArea(comp);
	    comparedVueBean.setClientArea3D(clientArea3D);
	    comparedVueBean.setupClientArea();
	    comparedVueBean.setScrollbarPolicy(ScrollPane.SCROLLBARS_NEVER);

	    clientArea3D = createClientArea(comp);
	    setClientArea3D(clientArea3D);
	    setupClientArea();
	    setScrollbarPolicy(ScrollPane.SCROLLBARS_NEVER);
	}

	/**
	 * The bean's previous document is disposed before the shared one is attached, and the
	 * reference count is raised once per attach.
	 */
	private void attachDocument(VueBean vueBean, VueDocument doc) {
	    
	    VueDocument oldDoc = vueBean.getDocument();
	    if (oldDoc != null)
		oldDoc.dispose();
	    if (doc != null)
		doc.incrementRefCount();
	    vueBean.setDocument(doc);
	}
	
	/**
	 * Computes the scale and offset values used to scale and offset the second (compared)
	 * VueBean before comparison and applies them as its user transform. The scale and offset are caused
	 * by a unit difference between the two files or non-1 scale attributes in either file. This method does
	 * nothing if either document is 3D and will return {@code false}.
	 * 
	 * @return {@code true} if the offset and scale values were changed.
	 */
	public boolean autoScaleOffset() {
	    // m_unitScale keeps its previous value on every early return.
	    if (m_base.is3dPage() || m_comp.is3dPage())
		return false;
	    PAN_CtlFileInfo keyInfo = m_base.getFileInfo();
	    PAN_CtlFileInfo comp = m_comp.getFileInfo();
	    if (keyInfo == null || comp == null)
		return false;

	    int keyUnit = keyInfo.getInsertion().units;
	  	PAN_CtlPoint keyScale = keyInfo.getInsertion().scale;
	  	
			// A zero scale component is treated as 1 on both sides; the compared scale is a
			// divisor below.
			if (keyScale.x == 0.0 || keyScale.y == 0.0)
			    keyScale = new PAN_CtlPoint(1.0, 1.0, 1.0);
			PAN_CtlPoint keyOffset = keyInfo.getInsertion().offset;
	  	
	    int compUnit = comp.getInsertion().units;
	    PAN_CtlPoint compScale = comp.getInsertion().scale;
	    if (compScale.x == 0.0 || compScale.y == 0.0)
		compScale = new PAN_CtlPoint(1.0, 1.0, 1.0);
	    PAN_CtlPoint compOffset = comp.getInsertion().offset;

	    double keySf = Util.getConversionFactor(keyUnit, 1.0);
	    double compSf = Util.getConversionFactor(compUnit, 1.0);
	    // Worked example: keySf 1 and compSf 2 give factor 0.5. With all scales at 1, sx and sy
	    // are 0.5, and offsets 10 and 2 give dx = 10 * 0.5 - 2 = 3.
	    double factor = keySf / compSf;
	    
	    double sx =  ((keyScale.x * factor) / compScale.x);
	    double sy =  ((keyScale.y * factor) / compScale.y);
	    double dx = ((keyOffset.x * factor) - compOffset.x);
	    double dy = ((keyOffset.y * factor) - compOffset.y);
	    
	    HMatrix t = new HMatrix();
	    // The larger scale is applied uniformly: sx 0.5 and sy 0.4 give 0.5. It is stored even
	    // when the transform turns out unchanged.
	    m_unitScale = sx >= sy ? sx : sy;
	    t.scale(new PAN_CtlPoint(m_unitScale, m_unitScale, 1.0), true);
	    t.translate(new PAN_CtlPoint(dx, dy, 0.0), true);
	    
	    // The transform is set, and true returned, only when it differs beyond nearlyEqual's
	    // tolerance.
	    if (!matricesEqual(t, m_comp.getUserTransform())) {
		
		m_comp.setUserTransform(t);
		return true;
	    }
	    return false;
	}
	
	/**
	 * 1 until autoScaleOffset has run on two 2D documents that both have file info.
	 */
	public double getUnitScale() {
	    return m_unitScale;
	}
	
	/**
	 * Returns whether or not the two passed matrices are nearly equal. The scale factor and translation point
	 * of each matrix is compared for near equality.
	 * 
	 * @param hm1 the first matrix to compare
	 * @param hm2 the second matrix to compare
	 * @return {@code true} if the matrices are nearly equivalent
	 */
	private static boolean matricesEqual(HMatrix hm1, HMatrix hm2) {
	    
	    if (hm1 == null && hm2 == null)
		return true;
	    if (hm1 == null || hm2 == null)
		return false;
	    
	    // Only the x scale is compared; autoScaleOffset always builds its transforms with equal x
	    // and y scale.
	    double scale1 = hm1.getScales().x;
	    double scale2 = hm2.getScales().x;
	    PAN_CtlPoint trans1 = hm1.getTranslation(null);
	    PAN_CtlPoint trans2 = hm2.getTranslation(null);
	    return nearlyEqual(scale1, scale2) &&
		    nearlyEqual(trans1.x, trans2.x) &&
		    nearlyEqual(trans1.y, trans2.y);
	}
	
	/**
	 * Compares two numbers by their relative difference.
	 * 
	 * @param a the first number to compare
	 * @param b the second number to compare
	 * @return {@code true} if the numbers are close to equivalence.
	 */
	private static boolean nearlyEqual(double a, double b) {
	    
	    double FLT_EPSILON = 1e-6;
	    double maxRelDiff = FLT_EPSILON; // Max % difference allowed

	    // If the difference is zero, then a and b are considered equivalent. 
	    double absDiff = Math.abs(a - b);
	    // The exact-match check also covers a and b both zero, where the relative difference would
	    // be 0/0.
	    if (absDiff == 0)
		return true;
	    
	    // Otherwise, scale the values to find the relative difference:
	    double largest = Math.max(Math.abs(a), Math.abs(b));
	    // Relative, not absolute: 1000 and 1000.0005 differ by 5e-7 and count as equal, while 0
	    // and 1e-9 differ by 1 and do not.
	    double relDiff = absDiff / largest;
	    return relDiff < maxRelDiff;
	}
	
	public void setImageCreator(Component imageCreator) {
		m_imageCreator = imageCreator;
	}

	public Component getImageCreator() {
	    return m_imageCreator;
	}
	
	public PAN_CtlCompareFile getCompareFile() {
	    return m_cmpFile;
	}
}
