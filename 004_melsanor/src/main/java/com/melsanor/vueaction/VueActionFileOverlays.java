package com.melsanor.vueaction;

import com.melsanor.core.OverlayInfo;
import com.melsanor.core.PAN_CtlRange;
import com.melsanor.job.Job;
import com.melsanor.mrkaction.VueMouseTrackerRubberband;
import com.melsanor.util.Messages;
import com.melsanor.util.Resources;
import com.melsanor.util.Util;
import com.melsanor.vueaction.dialogs.OverlayActionDialog;
import com.melsanor.vueaction.dialogs.OverlaysDialog;
import com.melsanor.vuebean.Overlay;
import com.melsanor.vuebean.UnsupportedFormatException;
import com.melsanor.vuebean.VueBean;
import com.melsanor.vuebean.VueMouseToolManager;
import com.melsanor.vuebean.event.VueEvent;
import com.melsanor.vuebean.event.VueViewListener;

import java.awt.Color;
import java.awt.Cursor;
import java.awt.Graphics;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.io.FileNotFoundException;

/**
 * The Class VueActionFileOverlays.<br>
 * Action class for creating and modifying Overlays
 */
public class VueActionFileOverlays extends VueActionMultiMenu implements MouseListener, MouseMotionListener {

	/** The overlay. */
	private Overlay overlay = null;
	
	/** The dialog title. */
	private final String dialogTitle = Resources.nextPart(loadResourceStringBuffer("FILE_OVERLAYS_DIALOG_TITLE"));
	
	/** The selected choice. */
	private int selectedChoice = 2; //remember the last action chosen between invocations

	/** The selection tool. */
	RectangleSelectTool selectionTool = null;

	/** The Constant OVERLAYS_KEY. */
	private static final String OVERLAYS_KEY = "FILE_OVERLAYS";
	
	/** The choice names. */
	private static final String[] choiceNames =
		{ "Select", "Modify" };
	
	/** The choice keys. */
	private static final String[] choiceKeys =
		{ "FILE_OVERLAYS_SELECT", "FILE_OVERLAYS_MODIFY" };
	
	/** The Constant CHOICE_SELECT. */
	private static final int CHOICE_SELECT = 0;
	
	/** The Constant CHOICE_MODIFY. */
	private static final int CHOICE_MODIFY = 1;
	
	/** The Constant MODE_REDRAW. */
	private static final int MODE_REDRAW = 0;
	
	/** The Constant MODE_WARP. */
	private static final int MODE_WARP = 1;
		
	/** The dragging. */
	boolean dragging = false;
	
	/** The click stage. */
	int clickStage = -1;
	
	/** The start point. */
	Point startPoint;
	
	/** The end point. */
	Point endPoint;
	
	/** The second start point. */
	Point secondStartPoint;
	
	/** The second end point. */
	Point secondEndPoint;
	
	/** The last point. */
	Point lastPoint;
	
	/** The anchor point. */
	Point anchorPoint;

	/**
	 * The Constructor.
	 */
	public VueActionFileOverlays() {
		// Listens to view events to track overlay visibility and to collaboration events for
		// locking.
		super(null, null, choiceKeys, choiceNames);
		setCheckboxes(false);
		setExclusion(false);
		setViewListener(true);
		setCollaborationEventListener(true);
	}

	/**
	 * Choice action.
	 *
	 * @param choice the choice
	 */
	public void choiceAction(int choice) {
		if (choice == CHOICE_SELECT) {
			selectOverlays();
		} else if (choice == CHOICE_MODIFY) {
			modifyOverlays();
		}
	}

	/**
	 * Select overlays.
	 */
	private void selectOverlays() {
		//get the current overlays
		final Overlay[] overlays = getPerformer().getOverlays();
		// A null overlay array is treated as empty, so the dialog always gets an array.
		int availCount = 0;
		if (overlays != null) availCount = overlays.length;
		OverlayInfo[] availInfo = new OverlayInfo[availCount];
		for (int i = 0; i < availInfo.length; i++) {
			availInfo[i] = overlays[i].getOverlayInfo();
		}
		//invoke the Overlays Dialog
		OverlaysDialog ovlDialog = new OverlaysDialog(getFrame(), availInfo);
		ovlDialog.show();
		//check if the dialog ended with ok
		if (!ovlDialog.getResult()) return;
		//save off the new OverlaysInfo and add the overlay through a job
		final OverlayInfo[] chosen = ovlDialog.getSelectedOverlays();
		final VueBean bean = getPerformer();
		// Overlay changes run as a job on the performer's job group rather than on the event
		// thread; overlays and chosen are captured before the job starts.
		Job overlayJob = new Job("Overlays") {
			/**
			 * Do work.
			 */
			public void doWork() {
				//first, see if any of the existing overlays need to be removed
				for (int i = 0; overlays != null && i < overlays.length; i++) {
					boolean remove = true;
					for (int j = 0; j < chosen.length; j++) {
						// Overlays are matched by document ID; an existing overlay absent from the
						// chosen list is removed, and one present only has its visibility synced.
						if (overlays[i].getDocument().getDocID().equals(chosen[j].docID)) {
							//it needs to stay; check for visibility change
							remove = false;
							if (overlays[i].isVisible() != chosen[j].visible) {
								//the visibility changed; change in the UI
								bean.setOverlayVisibile(overlays[i], chosen[j].visible);
							}
							break;
						}
					}
					if (remove) bean.removeOverlay(overlays[i]);
				}
				//now add any overlays that were selected
				for (int i = 0; i < chosen.length; i++) {
					// A zero document ID marks an entry the user added in the dialog, so only
					// these are loaded; existing overlays were handled in the loop above.
					if (chosen[i].docID.getDocID() == 0) {
						//0 means that its a new entry, not an already existing one
						try {
							Overlay overlay = bean.addOverlay(chosen[i].docID, null);
							if (overlay.isVisible() != chosen[i].visible) {
								bean.setOverlayVisibile(overlay, chosen[i].visible);
							}
						} catch (FileNotFoundException e) {
							// A missing overlay file only resets the client state to idle; the
							// remaining entries are still processed.
							sendStateMessage(VueActionFileOverlays.this, "CLIENT_IDLE");
						} catch (UnsupportedFormatException e) {
							Messages.msg(e.getMessage());
							showErrorMessage(
								loadResourceString("FILE_FORMAT_NOT_SUPPORTED"),
								loadResourceString("ERROR_ERROR"));
						}
	
					}
				}
			}
		};
		//submit the job up to the view's controller
		getPerformer().getRootJobGroup().add(overlayJob);
	}

	/**
	 * Modify overlays.
	 */
	private void modifyOverlays() {
		// While a selection tool exists, a resize is in progress and a second modify request is
		// ignored.
		if (selectionTool != null) return; //a resize is already in progress
		OverlayActionDialog aDialog = new OverlayActionDialog(getFrame());
		aDialog.setSelectedAction(selectedChoice);
		aDialog.show();
		if (aDialog.getResult()) {
			overlay = aDialog.getSelectedOverlay();
			if (overlay == null) return; //no overlay selected
			// The chosen mode is stored only after a confirmed dialog with an overlay selected, so
			// a cancel keeps the previous default.
			selectedChoice = aDialog.getSelectedAction();
			switch (selectedChoice) {
				case MODE_REDRAW: //do redraw
					getPerformer().redraw();
					break;
				case MODE_WARP : //do warp resize
					beginWarpSelection();
					break;
				// Mode 2 is the alignment resize, the initial default of selectedChoice.
				case 2 : //do alignment resize
					beginRectangleSelection();
					break;
			}
	
		}
	
	}

	/**
	 * Called by a VueBeanMenuAction to track user actions affecting Vue view events
	 * (e.g. page action, annotations action...)
	 * @param e -the notification sent
	 */
	public void onViewEvent(VueEvent e) {
		// Event 3020 re-checks whether any overlay is visible, since Modify needs one.
		if (e.getEvent() == 3020) {
			setEnabledChoice(CHOICE_MODIFY, hasVisibleOverlays());
		}
	}

	/**
	 * Enables the action only for file types 1 and 2; the modify choice
	 * additionally needs a visible overlay.
	 *
	 */
	protected void setEnabledByCurrentState() {
		// Overlays are disabled entirely when the product lacks them or a collaboration session
		// has locked the view.
		if (!getProduct().isOverlaysEnabled() || isInClbModeAndViewLocked()) {
			setEnabled(false);
			return;
		}
		int fileType = getPerformer().getFileType();
		if ((fileType == 1)
			|| (fileType == 2)) {
			setEnabled(true);
			setEnabledChoice(CHOICE_MODIFY, hasVisibleOverlays());
		} else {
			setEnabled(false);
		}
	
	}
	
	/**
	 * Returns true if the performer has at least one visible overlay.
	 *
	 * @return true, if successful
	 */
	private boolean hasVisibleOverlays() {
		Overlay[] overlays = getPerformer().getOverlays();
		boolean hasOverlays = false;
		for (int i = 0; (overlays != null) && (i < overlays.length); i++) {
			if (overlays[i].isVisible()) {
				hasOverlays = true;
				break;
			}
		}
		return hasOverlays;
	}

	////////////////////////////////////////////////////////////
	// Warper Methods
	////////////////////////////////////////////////////////////

	/**
	 * Set up the Mouse Listeners used to get the user's two drags.
	 */
	private void beginWarpSelection() {
		// clickStage -1 means no drag yet; 0 after the first press and 1 after the second. Both
		// drags are needed before a warp is applied.
		clickStage = -1;
		VueMouseToolManager manager = getMouseToolManager();
		manager.setMouseListener(4, this);
		manager.setMouseMotionListener(4, this);
	}

	/**
	 * Paints the warp lines showing the progression.
	 *
	 * @param anchorPoint the anchor point
	 * @param startPoint the start point
	 * @param endPoint the end point
	 */
	private void drawWarpLines(Point anchorPoint, Point startPoint, Point endPoint) {
		// XOR drawing means painting the same line twice erases it, so each drag redraws the
		// previous line to remove it before drawing the new one.
		Graphics g = getPerformer().getClientArea().getGraphics();
		try {
			g.setColor(new Color(0, 0, 255));
			g.setXORMode(getPerformer().getClientArea().getBackground());
			if (anchorPoint != null && startPoint != null) {
				g.drawLine(anchorPoint.x, anchorPoint.y, startPoint.x, startPoint.y);
			}
			if (anchorPoint != null && endPoint != null) {
				g.drawLine(anchorPoint.x, anchorPoint.y, endPoint.x, endPoint.y);
			}
		} finally {
			g.dispose();
		}
	}

	/**
	 * Mouse pressed.
	 *
	 * @param e the e
	 */
	public void mousePressed(MouseEvent e) {
		if (e.isConsumed()) {
			return;
		}
		if (!isOnPerformer(e)) {
			return;
		}

		if (Util.isLeftButtonPressed(e)) {
			dragging = true;
			// The first press starts the source drag; the second press starts the target drag.
			// Further presses are ignored until the listeners are removed.
			if (clickStage == -1) {
				clickStage = 0;
				startPoint = getRelativeToPerformer(e);
				lastPoint = startPoint;
				anchorPoint = startPoint;
			} else if (clickStage == 0) {
				clickStage = 1;
				secondStartPoint = getRelativeToPerformer(e);
				lastPoint = secondStartPoint;
				anchorPoint = secondStartPoint;
			}
		}
	}

	/**
	 * Mouse released.
	 *
	 * @param e the e
	 */
	public void mouseReleased(MouseEvent e) {
		if (e.isConsumed()) {
			return;
		}
		if (dragging) {
			dragging = false;

			if (clickStage == 0) {
				// get rid of last lines
				endPoint = getRelativeToPerformer(e);
				// Drawing with the last dragged point erases the rubber line from the first drag
				// before the second begins.
				drawWarpLines(anchorPoint, lastPoint, endPoint);
			} else if (clickStage == 1) {
				secondEndPoint = getRelativeToPerformer(e);
				//clean up the mouse listening
				VueMouseToolManager manager = getMouseToolManager();
				manager.removeMouseListener(4, this);
				// The selection tool is removed too, in case it was registered, so no stale
				// listeners remain in slot 4.
				manager.removeMouseListener(4, selectionTool);
				manager.removeMouseMotionListener(4, this);
				manager.removeMouseMotionListener(4, selectionTool);

				//remove last lines from previous drags
				drawWarpLines(anchorPoint, lastPoint, secondEndPoint);

				// build warp anchors
				PAN_CtlRange start = new PAN_CtlRange(startPoint.x, startPoint.y, endPoint.x, endPoint.y);
				PAN_CtlRange end =
					new PAN_CtlRange(secondStartPoint.x, secondStartPoint.y, secondEndPoint.x, secondEndPoint.y);

				// set the warp parameters in the client
				overlay.processWarp(start, end);
				getPerformer().redraw();
			}
		}
	}

	/**
	 * Mouse dragged.
	 *
	 * @param e the e
	 */
	public void mouseDragged(MouseEvent e) {
		if (e.isConsumed()) {
			return;
		}
		if (dragging) {
			Point aPoint = getRelativeToPerformer(e);
			drawWarpLines(anchorPoint, lastPoint, aPoint);
			lastPoint = aPoint;
		}
	}

	/**
	 * Mouse clicked.
	 *
	 * @param e the e
	 */
	public void mouseClicked(MouseEvent e) {
	}

	/**
	 * Mouse moved.
	 *
	 * @param e the e
	 */
	public void mouseMoved(MouseEvent e) {
	}

	/**
	 * Mouse entered.
	 *
	 * @param e the e
	 */
	public void mouseEntered(MouseEvent e) {
	}

	/**
	 * Mouse exited.
	 *
	 * @param e the e
	 */
	public void mouseExited(MouseEvent e) {
	}

	////////////////////////////////////////////////////////////
	// Resize Methods
	////////////////////////////////////////////////////////////

	/**
	 * Set up the tracking rectangle and register this as a listener
	 * for Vue view events.
	 */
	private void beginRectangleSelection() {
		// The overlay bounds are converted from world to client coordinates to seed the rubber
		// band at the overlay's current on-screen rectangle.
		PAN_CtlRange bounds = overlay.getBounds();
		getPerformer().worldToClient(bounds);
		Point initialPosition =
			new Point((int) bounds.min.x, (int) bounds.min.y);
		Rectangle initRect =
			new Rectangle(
				initialPosition.x,
				initialPosition.y,
				(int) bounds.width(),
				(int) bounds.height());
		selectionTool = new RectangleSelectTool(initRect);

		//create and set a tool to respond to the user rubber banding a rectangle on the client area.
		VueMouseToolManager manager = getMouseToolManager();
		manager.setMouseListener(4, selectionTool);
		manager.setMouseMotionListener(4, selectionTool);

		// The popup menu is disabled because the right-button release is what confirms the resize;
		// it is re-enabled on completion.
		getFrame().enablePopupMenu(false);
	}

	/**
	 * The Class RectangleSelectTool.
	 */
	class RectangleSelectTool extends VueMouseTrackerRubberband implements VueViewListener {
		
		/** The outline color. */
		Color outlineColor = Color.black;
		
		/** The saved cursor. */
		Cursor savedCursor = null;

		/**
		 * The Constructor.
		 */
		public RectangleSelectTool(Rectangle initialRect) {
			setUseDefaultStroke(true);
			setDrawOnMouseDown(false);
			setRubberbandStroke(18);
			setLineColor(outlineColor);
			setComponent(getFrame().getActiveView().getVueBean().getClientArea());
			savedCursor = getFrame().getActiveView().getVueBean().getClientArea().getCursor();
			// Registered as a view listener so the rubber band is repainted after each display
			// update.
			getFrame().getVueEventBroadcaster().addViewListener(this);
			setRubberbandRectangle(initialRect);
			Graphics g = getFrame().getActiveView().getVueBean().getClientArea().getGraphics();
			try {
				drawRubberband(g);
			} finally {
				g.dispose();
			}
		}

		/**
		 * Mouse released.
		 *
		 * @param e the MouseEvent
		 */
		public void mouseReleased(MouseEvent e) {
			if (e.isConsumed()) return;
			// A right-button release confirms the rectangle; other buttons go to the normal
			// rubber-band handling.
			if (Util.isRightButtonPressed(e)) {
				PAN_CtlRange dragRange = new PAN_CtlRange(getSelectionRect());
				Point min = new Point((int) dragRange.min.x, (int) dragRange.min.y);
				Point max = new Point((int) dragRange.max.x, (int) dragRange.max.y);
				PAN_CtlRange worldRange = new PAN_CtlRange(min.x, min.y, max.x, max.y);
				getPerformer().clientToWorld(worldRange);
				PAN_CtlRange bounds = getPerformer().getPageSize();
				// clientToWorld can flip an axis, e.g. when world y grows upward; a negative
				// product with the page size's width or height means opposite orientation, so that
				// axis is swapped to match the page.
				if (worldRange.width() * bounds.width() < 0) {
					worldRange.swapX();
				}
				if (worldRange.height() * bounds.height() < 0) {
					worldRange.swapY();
				}
				// All listeners are removed and the cursor restored before applying the bounds, so
				// the tool ends in a clean state.
				getFrame().getVueEventBroadcaster().removeViewListener(this);
				VueMouseToolManager manager = getMouseToolManager();
				manager.removeMouseListener(4, this);
				manager.removeMouseMotionListener(4, this);
				getFrame().getActiveView().getVueBean().getClientArea().setCursor(savedCursor);
				//set the overlay bounds and refresh the screen
				overlay.setBounds(worldRange);
				getPerformer().redraw();
				getFrame().enablePopupMenu(true);

				// Clearing the tool allows another modify to start, and consuming the event keeps
				// the popup menu from reacting to it.
				selectionTool = null;
				e.consume();
			} else {
				super.mouseReleased(e);
			}

		}

		/**
		 * On view event. Redraws the rubberband when the display is updated.
		 *
		 * @param e the VueEvent
		 */
		public void onViewEvent(VueEvent e) {
			if (e.getEvent() == 3011) {
				// Event 3011 carries the Graphics of the repainted display as its parameter.
				Graphics g = (Graphics) e.getParameter();
				drawRubberband(g);
			}
		}
	}
}
