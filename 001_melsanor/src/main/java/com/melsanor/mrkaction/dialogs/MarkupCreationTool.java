/*
 * Measurement callback that turns picked points into markup entities through a PolylineEditor
 * supplied by setPointEditor. In markup mode, the first pick selects the markup entity class and
 * puts the bean into 'A' mode. Each later pick is added to the editor or, while inProgress, ends
 * the point that handleMove is dragging. finishInput ends the polyline at a picked point and
 * resetState returns the bean to 'S'. Once the editor is cleared by deactivate or
 * setActiveState(false), picks are only counted by the base class.
 */
package com.melsanor.mrkaction.dialogs;

import com.melsanor.core.PAN_CtlPoint;
import com.melsanor.markupbean.MarkupBean;
import com.melsanor.markupbean.PointEditorListener;
import com.melsanor.markupbean.PolylineEditor;
import com.melsanor.vueaction.dialogs.BaseMeasurePanel;
import com.melsanor.vueaction.dialogs.MeasureCallback;
import com.melsanor.vuebean.VueBean;

import java.awt.event.KeyEvent;

public class MarkupCreationTool	extends MeasureCallback
	implements PointEditorListener {

	/**
	 * Captured once at construction from the VueBean.
	 */
	private MarkupBean markupBean = null;
	private PolylineEditor markupTool = null;
	/**
	 * True while the editor holds a point that handleMove moves and the next pick fixes with
	 * endMovePoint.
	 */
	private boolean inProgress = false;
	
/**
 * Constructs a new MarkupCreationTool.
 *	@param dbean the VueBean on which this measure will be performed.
 */
public MarkupCreationTool(VueBean dbean) {
    super(dbean);
    this.markupBean = dbean.getMarkupBean();
}
private MarkupBean getMarkupBean() {
	return markupBean;
}

/**
 * Returns false only when the base class rejects the pick.
 */
protected boolean handlePoint(PAN_CtlPoint point, int buttonID, int modCode) {
	if (!super.handlePoint(point, buttonID, modCode)) {
		return false;
    }
	// Runs before the editor sees the point, so the entity class and 'A' mode are already set.
	if (isMarkupMode() && pickedPoints.npoints == 1) {
		applyMarkupType();
    }
	// Without an editor, the pick is still recorded by the base class.
	if (markupTool == null) {
		return true;
    }
	if (isInProgress()) {
		markupTool.endMovePoint(point, buttonID);
        // Because && binds tighter than ||, the three-pick condition applies only to three-point
        // mode, while 3D, arc and angle modes finish on any pick made while in progress. After the
        // decrement, finishInput ends at the second-to-last pick: with 3 picks, npoints becomes 2
        // and it uses points[1].
        if (is3D() || isArcMode() || isAngleMode() || isThreePointMode() && pickedPoints.npoints == 3) {
			pickedPoints.npoints--;
			finishInput();
			setInProgress(false);
			return true;
		}
	}
	else {
		markupTool.addPoint(point, buttonID, modCode);
        // In 2D cumulative-distance or area mode, the same point is added twice.
        if (!is3D() && (isCDistanceMode() || isAreaMode())) {
            markupTool.addPoint(point, buttonID, modCode);
        }
	}
	// In three-point mode, the first pick is added once more, and after the second pick further
	// picking is disabled.
	if (pickedPoints.npoints < 3 && isThreePointMode()) {
		if (pickedPoints.npoints == 1) {
            markupTool.addPoint(point, buttonID, modCode);
        }
		setInProgress(true);
		if (pickedPoints.npoints == 2) {
            setPickEnabled(false);
        }
	}
	else if (!is3D() && (isCDistanceMode() || isAreaMode())) {
		setInProgress(true);
	}
	else if (isAngleMode() && pickedPoints.npoints == 3) {
		setInProgress(true);
		setPickEnabled(false);
	}
	else if (!is3D() && isArcMode() && pickedPoints.npoints == 3) {
		setInProgress(true);
		setPickEnabled(false);
	}
	else if (is3D() && getFirstEntity().getGeometryType() == 4 && pickedPoints.npoints == 6) {
		setInProgress(true);
	}
	else {
        setInProgress(false);
    }
	return true;
}

protected boolean isInProgress() {
	return inProgress;
}

protected void setInProgress(boolean b) {
	inProgress = b;
}

protected void handleMove(PAN_CtlPoint point) {
	if (markupTool == null) {
		return;
    }
	if (isInProgress()) {
		markupTool.movePoint(point, 0);
    }
}

/**
 * The bean receives the fully qualified class name: the markup package plus the name chosen by
 * getMarkupTypeName.
 */
public void setMarkupType(int markupType) {
    super.setMarkupType(markupType);

    MarkupBean markupBean = getMarkupBean();
    if (markupBean != null) {
        String className = getMarkupTypeName();
        markupBean.setMarkupEntityClass("com.melsanor.markupbean." + className);
    }
}

/**
 * The modes are tested in order: area, cumulative distance, angle, arc. The 3D geometry-type-4
 * area case maps to Markup3DArc, and anything else maps to MarkupDistance.
 */
private String getMarkupTypeName() {

	String className = null;
	if (isAreaMode()) {
        if ((is3D()) && (getFirstEntity().getGeometryType() == 4)) {
            className = "Markup3DArc";
        }
        else {
            className = "MarkupArea";
        }
    }
	else if (isCDistanceMode()) {
        className = "MarkupCDistance";
    }
	else if (isAngleMode()) {
        className = "Markup3DAngle";
    }
	else if (isArcMode()) {
        className = "Markup3DArc";
    }
	else {
        className = "MarkupDistance";
    }
	return className;
}

private void applyMarkupType() {

	String className = getMarkupTypeName();
	MarkupBean markupBean = getMarkupBean();
	if (markupBean != null) {
		markupBean.setMarkupEntityClass("com.melsanor.markupbean." + className);
		markupBean.setActionMode('A');
    }
	if (markupTool == null) {
		return;
    }
	// The 3D arc-area case uses display type 2. Arc mode uses the active panel's dimension mode, 0
	// or 1, only when that panel is an ArcDimensionDialog.
	if (isAreaMode() && is3D() && (getFirstEntity().getGeometryType() == 4)) {
		markupTool.setDisplayType(2);
    }
	else if (isArcMode()) {
		BaseMeasurePanel widget = getCallback().getActivePanel();
		if (widget instanceof ArcDimensionDialog) {
			int mode = ((ArcDimensionDialog) widget).getDimensionMode();
			markupTool.setDisplayType(mode);
		}
	}
}

protected void finishInput() {

	// Outside markup mode, the base measurement finishing runs instead.
	if (!isMarkupMode()) {
		super.finishInput();
		return;
	}
	if (markupTool == null) {
		return;
    }
	// Both measured entities go to the callback in turn.
	getCallback().setMeasuredEntity(getFirstEntity());
	getCallback().setMeasuredEntity(getSecondEntity());
	markupTool.endPoint(pickedPoints.points[pickedPoints.npoints - 1]);
	resetState();
}

public void resetState() {
	MarkupBean markupBean = getMarkupBean();
	setInProgress(false);
	// 'N' mode is left alone; any other mode returns to 'S'. Picking is re-enabled after the base
	// reset.
	if (markupBean != null && markupBean.getActionMode() != 'N') {
		markupBean.setActionMode('S');
    }
	super.resetState();
	setPickEnabled(true);
}

public void activate() {}
public void keyPressed(KeyEvent e) {}
public void keyReleased(KeyEvent e) {}
public void keyTyped(KeyEvent e) {}
public void setPointEditor(PolylineEditor markupTool) {
	this.markupTool = markupTool;
}
public PolylineEditor getPointEditor() {
	return markupTool;
}
public void deactivate() {
	markupTool = null;
}
/**
 * Reports true whatever state setActiveState last set.
 */
public boolean isActive() {
	return true;
}
/**
 * Deactivating drops the editor, so later handlePoint and handleMove calls draw nothing.
 */
public void setActiveState(boolean active) {
	super.setActiveState(active);
	if (!active) {
		setPointEditor((PolylineEditor) null);
	}
}
}
