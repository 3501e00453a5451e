/*
 * Shows an on-screen manipulator over the visible selected entities of a 3D page while the
 * action's single checkbox is on, and routes mouse input to it. refreshManipulator is the central
 * step: checkbox changes, selection and collaboration events, conflicting operations and view
 * switches all call it. It creates, retargets or drops the EntityManipulator, attaches or detaches
 * this object as a mouse listener, and toggles bounding-box highlights. A mouse press is passed on
 * only when it lands on a handle that is not hidden behind picked geometry. Later drags and
 * releases reach the manipulator only while it reports an active handle, and each view refresh
 * event redraws it.
 */
package com.melsanor.smaction;

import com.melsanor.collaboration.event.CollaborationEvent;
import com.melsanor.common.SMColorsConfiguration;
import com.melsanor.core.PAN_CtlPoint;
import com.melsanor.jvue3d.HighlightOptions;
import com.melsanor.jvue3d.Vue3DUtil;
import com.melsanor.jvue3d.VueEntity;
import com.melsanor.jvue3d.VueEntityAttributes;
import com.melsanor.model.Vue3DModel;
import com.melsanor.util.Messages;
import com.melsanor.view.TileListenerView;
import com.melsanor.vueaction.VueActionMultiMenu;
import com.melsanor.vuebean.Vue3DController;
import com.melsanor.vuebean.VueMouseToolManager;
import com.melsanor.vuebean.event.VueEvent;
import com.melsanor.vuebean.event.VueModelEvent;
import com.melsanor.vueframe.CompareInternalFrame;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.util.Vector;

public class SMActionManipulator extends VueActionMultiMenu implements MouseListener,
		MouseMotionListener {

	/**
	 * Null whenever the manipulator is off; the mouse, draw and model handlers all test it before
	 * use.
	 */
	private EntityManipulator manipulator = null;

	public SMActionManipulator() {
		super("SMVIEW_MANIPULATOR");
		setCheckboxes(true);
		setViewListener(true);
		setModelListener(true);
		setCollaborationEventListener(true);
	}

	/**
	 * Every choice click ends in refreshManipulator, which reads choice 0 to decide whether to
	 * show or tear down; the operation-changed notice is sent only when the checkbox is on.
	 */
	public void choiceAction(int index) {
		if (getChoice(0)) {
			notifyOperationChanged(0);
		}

		refreshManipulator();
	}

	public void onFileEvent(VueEvent e) {
		switch (e.getEvent()) {
		case VueEvent.ONACTIVEVIEW:
			setEnabledByCurrentState();

			// A compare frame cannot keep the manipulator, so switching to one unchecks it and
			// tears it down.
			if (getChoice(0)
					&& getFrame().getActiveView() instanceof CompareInternalFrame) {
				setChoice(0, false);
				refreshManipulator();
			}
			break;

		case VueEvent.ONSETTINGFILE:
			setEnabled(false);
			break;
		}
	}

	public void setEnabled(boolean bEnable) {
		super.setEnabled(bEnable);

		// Disabling always unchecks the item; refreshManipulator is called only when a manipulator
		// exists, because with none and choice 0 off it would do nothing.
		if (!bEnable) {
			setChoice(0, false);
			if (manipulator != null)
				refreshManipulator();
		}
	}

	public void onViewEvent(VueEvent e) {
		if (getPerformer().is3dPage() == false)
			return;

		switch (e.getEvent()) {
		case VueEvent.ONREFRESHED:
			// Drawing needs the Graphics carried as the refresh event's parameter; a refresh with
			// any other parameter draws nothing.
			if (manipulator != null && getPerformer().is3dPage()
					&& e.getParameter() instanceof Graphics)
				manipulator.draw((Graphics) e.getParameter());
			break;

		case VueEvent.ONMOUSEMODECHANGED:
			// When another tool changes the mouse mode (the parameter is not this action) while
			// the manipulator is on, the listeners are set again so presses keep reaching this
			// object.
			if (getChoice(0) && e.getParameter() != this
					&& getSelectedVisibleEntities() != null) {
				attachMouseListeners();
			}
			break;

		default:
			super.onViewEvent(e);
		}
	}

	protected int getFeature() {
		return 6;
	}

	protected void onConflictOpInvoked(int opId) {
		setChoice(0, false);
		refreshManipulator();
	}

	public void onModelEvent(VueModelEvent e) {
		if (getPerformer().is3dPage() == false)
			return;

		switch (e.getType()) {

		// A transform keeps the same manipulator and only updates its entities, while a selection
		// change can create, retarget or remove it.
		case VueModelEvent.ONENTITYTRANSFORM:
			updateManipulatorEntities(e);
			break;
		case VueModelEvent.ONSELECTIONCHANGED:
			refreshManipulator();
			break;

		case VueModelEvent.ONTREECHANGED:
			if (manipulator != null) {
				manipulator.invalidate();
				manipulator.recompute();
			}
			break;
		}
	}

	public void onCollaborationEvent(CollaborationEvent collabEvent) {
		super.onCollaborationEvent(collabEvent);

		switch (collabEvent.getEvent()) {
		case CollaborationEvent.ONJOINSESSION:
		// Joining a session, a change of control or a view lock re-runs refreshManipulator so the
		// manipulator follows the current selection and checkbox state.
		case CollaborationEvent.ONGRANTCONTROL:
		case CollaborationEvent.ONLOCKUNLOCKVIEW:
			refreshManipulator();
			break;
		}
	}

	/**
	 * Registers under the same tool type that detachMouseListeners removes, so the two type values
	 * must stay equal.
	 */
	private void attachMouseListeners() {
		int type = 2;

		// Get the mouse tool manager
		VueMouseToolManager mngr = getMouseToolManager();

		// Add this bean as a mouse listener
		mngr.setMouseListener(type, this);
		// Add this bean as a mouse motion listener
		mngr.setMouseMotionListener(type, this);
	}

	private void detachMouseListeners() {
		int type = 2;

		VueMouseToolManager mngr = getMouseToolManager();
		mngr.removeMouseListener(type, this);
		mngr.removeMouseMotionListener(type, this);
	}

	/**
	 * An entity matches when the options carry no filter or when any filter entry equals its type;
	 * a non-null empty filter matches nothing.
	 */
	private boolean matchesTopologicalFilter(HighlightOptions options,
			VueEntity ent) {
		int filter[] = options.getTopologicalFilter();

		// No filter? Then it matches!
		if (filter == null)
			return true;

		// Look for a topological type match
		for (int i = 0; i < filter.length; i++) {
			if (filter[i] == ent.getType())
				return true;
		}

		// No dice; not a match.
		return false;
	}

	/**
	 * Highlights change only when the profile option SelectionHighLight is 0, which is also the
	 * default when it is unset. Turning on sets each entity's bounding-box colour to colour 2 of
	 * the colour configuration, and turning off sets it to null. A null selection counts as empty,
	 * and any exception is logged rather than thrown.
	 */
	private void updateSelectionHighlight(VueEntity selection[], boolean turnOn) {
		try {
			if (getProfile().getInteger("Options", "SelectionHighLight", 0) == 0) {
				Color c = (turnOn) ? SMColorsConfiguration.getColor(
						getProfile(), 2)
						: null;
				int count = (selection == null) ? 0 : selection.length;
				for (int i = 0; i < count; i++) {
					selection[i].getEntityAttributes().setUserAttribute(
							VueEntityAttributes.ATTRIB_BBOX_COLOR, c);
				}
			}
		} catch (Exception e) {
			Messages.debugMsg(100, "Exception while "
					+ "updating selection highlights.", e); //$NON-NLS-1$
		}
	}

	/**
	 * Shows the manipulator only when choice 0 is checked and at least one selected entity is
	 * visible. Otherwise an existing manipulator is dropped, its listeners are removed and
	 * highlighting is restored on the current selection, which may be null and then changes
	 * nothing. With neither a selection nor a manipulator, nothing happens.
	 */
	private void refreshManipulator() {
		VueEntity selection[] = getSelectedVisibleEntities();

		if (getChoice(0) && selection != null) {
			attachMouseListeners();

			if (manipulator == null) {
				// The manipulator is created once and later only retargeted; it is drawn by
				// onViewEvent (3012).
				manipulator = new EntityManipulator(getPerformer(), selection);
			} else
				manipulator.setEntities(selection);

			// Turn off bounding box highlighting while manipulating.
			updateSelectionHighlight(selection, false);

			refreshView();

		} else // Kill the manipulator
		if (manipulator != null) {
			detachMouseListeners();
			manipulator = null;

			// Now restore normal highlighting
			updateSelectionHighlight(selection, true);

			refreshView();
		}
	}

	/**
	 * Accepts a single entity or an array as the event target; any other target leaves the
	 * manipulator unchanged.
	 */
	private void updateManipulatorEntities(VueModelEvent e) {
		if (manipulator == null)
			return;

		VueEntity ents[] = null;
		Object tgt = e.getTarget();

		if (tgt instanceof VueEntity) {
			ents = new VueEntity[] { (VueEntity) tgt };
		} else if (tgt instanceof VueEntity[]) {
			ents = (VueEntity[]) tgt;
		}

		if (ents != null) {
			manipulator.updateEntities(ents);
		}
	}

	public void mousePressed(MouseEvent e) {
		if (e.isConsumed())
			return;

		PAN_CtlPoint pickedPoint = null;
		VueEntity pickedEntity = null;

		if (manipulator != null) {
			// pickHandle returns -1 when no handle lies under the cursor; any other value marks a
			// candidate grab, which the depth test below can still cancel.
			int h = manipulator.pickHandle(e, true);

			if (h != -1) {
				PAN_CtlPoint p = new PAN_CtlPoint(e.getX(), e.getY());
				com.melsanor.jvue3d.util.RayTraceOptionsImpl rayTrace;

				// The ray is cast from the press position in client coordinates, and only the
				// first hit entity feeds the depth test.
				rayTrace = new com.melsanor.jvue3d.util.RayTraceOptionsImpl(p,
						2.0, new int[] { 4 });

				PAN_CtlPoint hitNormalPoint = null;
				{
					// Do the raytrace test
					Vue3DController controller = get3DController();
					controller.getRayTrace().rayTrace(rayTrace);

					VueEntity hitEnts[] = rayTrace.getHitEntities();
					if (hitEnts != null && hitEnts.length > 0) {
						hitNormalPoint = rayTrace.getHitPoint(hitEnts[0],
								hitNormalPoint);
					}
				}
				// Ignore the handle when the hit geometry lies in front of the manipulator
				if (hitNormalPoint != null) {
					Vue3DController controller = get3DController();

					PAN_CtlPoint normalPoint = controller.worldToClient(
							hitNormalPoint, hitNormalPoint);
					
					PAN_CtlPoint manipulatorPos = manipulator.getOrigin(pickedPoint);
					
					manipulatorPos = controller.worldToClient(manipulatorPos, manipulatorPos);
					// Both points are compared in client depth, with a 1% margin added to the hit.
					// A hit at z 10 becomes 10.1, so a manipulator origin at z 12 discards the
					// handle, while an origin at z 10.05 keeps it.
					if (normalPoint.z + normalPoint.z*0.01 < manipulatorPos.z) {
						h = -1;
					}
				}
			}

			// Consuming the press keeps other listeners from acting on it; every handler here also
			// returns early on events that are already consumed.
			if (h != -1) {
				manipulator.mousePressed(e);
				e.consume();
				refreshView();
			}
		}
	}

	public void mouseReleased(MouseEvent e) {

		if (e.isConsumed())
			return;

		// Releases and drags matter only after a press has activated a handle.
		if (manipulator != null && manipulator.getActiveHandle() != -1) {
			manipulator.mouseReleased(e);
			e.consume();
			refreshView();
		}
	}

	public void mouseDragged(MouseEvent e) {
		if (e.isConsumed())
			return;

		if (manipulator != null && manipulator.getActiveHandle() != -1) {

			manipulator.mouseDragged(e);
			e.consume();

			// While the manipulator reports its repaint as deferred, drag steps skip the view
			// redraw.
			if (!manipulator.isRepaintDeferred()) {
				refreshView();
			}
		}
	}

	public void mouseMoved(MouseEvent event) {
		if (event.isConsumed())
			return;

		// Hover moves reach the manipulator only when no handle is active; during a grab they are
		// consumed so no other tool reacts to them.
		if (manipulator != null) {
			if (manipulator.getActiveHandle() != -1) {
				// Swallow moves while a handle is active
				event.consume();
			} else {
				manipulator.mouseMoved(event);
			}
		}
	}

	public void mouseClicked(MouseEvent e) {
	}

	public void mouseEntered(MouseEvent e) {
	}

	public void mouseExited(MouseEvent e) {
	}

	private Vue3DController get3DController() {
		return getPerformer().getController().get3DController();
	}

	private TileListenerView getViewManager() {
		// Relies on the controller's entity being a Vue3DModel whose page view is a
		// TileListenerView; other types would fail these casts.
		return (TileListenerView) ((Vue3DModel) get3DController()
				.getVueEntity()).getPage().getView();
	}

	/**
	 * Redraws the tile view first and then refreshes the viewer; every change that alters what the
	 * manipulator shows ends here.
	 */
	private void refreshView() {
		getViewManager().redraw();
		getPerformer().getViewer().refresh();
	}

	/**
	 * Returns null rather than an empty array when nothing is selected or nothing selected is
	 * visible, and callers test only for null. Three selected entities with one hidden give a
	 * two-element array in selection order.
	 */
	private VueEntity[] getSelectedVisibleEntities() {
		VueEntity selection[] = get3DController().getSelector().get();
		if (selection == null || selection.length == 0)
			return null;

		Vector ents = new Vector();
		for (int i = 0; i < selection.length; i++) {
			VueEntity ent = selection[i];

			if (Vue3DUtil.isVisible(ent))
				ents.addElement(ent);
		}

		if (ents.size() == 0)
			return null;

		VueEntity result[] = new VueEntity[ents.size()];
		ents.copyInto(result);

		return result;
	}

	/**
	 * True only for PMI and wire entities.
	 */
	private boolean isManipulableType(VueEntity ent) {
		return ent.getType() == VueEntity.TYPE_PMI
				|| ent.getType() == VueEntity.TYPE_WIRE;
	}
}
