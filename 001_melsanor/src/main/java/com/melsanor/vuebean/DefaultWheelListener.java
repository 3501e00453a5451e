package com.melsanor.vuebean;

import com.melsanor.collaboration.CollaborationBean;
import com.melsanor.core.PAN_CtlPoint;
import com.melsanor.core.PAN_CtlRange;

import java.awt.event.MouseWheelEvent;
import java.awt.event.MouseWheelListener;

/**
 * Default wheel listener, allows zoom and pan with wheel.
 */
public class DefaultWheelListener implements MouseWheelListener {

	private ScrollbarManager scrollbarManager;

	
	private static final double ZOOM_IN_FACTOR = 1.2;
	private static final double ZOOM_OUT_FACTOR = 5.0/6.0;
	private static final double PAN_STEP_RATIO = 0.02;

	/**
	 * Constructor.
	 * 
	 * @param scrollbarManager the manager providing the VueBean to listen on
	 */
	public DefaultWheelListener( ScrollbarManager scrollbarManager ) {
		if (scrollbarManager == null)
			throw new IllegalArgumentException("Attached VueGlassPane can not be null!!");
		
		this.scrollbarManager = scrollbarManager;
		this.scrollbarManager.getBean().addMouseWheelListener(this);
	}

	private VueBean getVueBean() {
		return scrollbarManager.getBean();
	}
	
	/**
	 * {@inheritDoc}
	 */
	public void mouseWheelMoved( MouseWheelEvent e ) {
		if( isBlockedByCollaboration() ) return;
		
		VueBean vueBean = getVueBean();

		// The rotation multiplies the pan step, so a fast scroll of several notches pans several
		// steps but zooms by only one.
		int direction = e.getWheelRotation();
		PAN_CtlRange range = vueBean.getViewExtents();
		
		int type = vueBean.getFileType();

		if (vueBean.hasLayoutHint()) {
			// With a layout hint, each notch shifts the minimum y by 2% of the view height (10
			// units for a height of 500), skipping the limit check.
			double dy = direction * (range.height()*(PAN_STEP_RATIO));
			vueBean.panPoint( new PAN_CtlPoint(range.min.x, range.min.y + dy), true );
			return;
		}
		
		if (type == 5 || type == 6 || type == 3 || type == 4) {
			// For these file types the mouse wheel pans the page vertically instead of zooming.
			double dy = -direction * (range.height()*(PAN_STEP_RATIO));
			range.offset(new PAN_CtlPoint(0.0, dy));
		} else {
			// The two factors are reciprocals (1.2 * 5/6 = 1), so one notch in and one notch out
			// restore the range.
			if( direction < 0 )
				range.scale(ZOOM_IN_FACTOR);
			else if( direction > 0 )
				range.scale(ZOOM_OUT_FACTOR);
		}
		
		if( !vueBean.adjustToLimits( range ) )
			applyViewExtents(range);
	}

	private void applyViewExtents(PAN_CtlRange range) {
		if(getVueBean().is3dPage()) {
			getVueBean().getController().get3DController().setViewExtents(range);
		} else {
			getVueBean().setViewExtents(range);
		}
	}

	/**
	 * Method that check if the action needs to be blocked by collaboration (if blocked, returns true).
	 */
	protected boolean isBlockedByCollaboration() {
		CollaborationBean bean = getVueBean().getCollaborationBean();
		if( bean != null && bean.isInSession() ) {
			boolean isController = bean.isController();
			boolean isViewLocked = bean.isViewLocked();
			if( !isController && isViewLocked ) return true;
		}
		return false;
	}
}
