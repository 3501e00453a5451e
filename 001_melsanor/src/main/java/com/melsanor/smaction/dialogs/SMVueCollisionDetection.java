/*
 * Drives a dialog that finds clearances and collisions between model entities, lists them, and
 * shows the chosen one in the 3D view. The user picks a scope by radio button and fills one or two
 * entity sets from the viewer selection. Compute turns the sets into entity headers and drops
 * entities whose pairs are all in the action's results cache. It then queues a background job
 * whose batches return through onResultsUpdate into the table and the cache. Selecting a row
 * colors the pair, changes translucency or visibility of the rest, zooms, and may queue a one-pair
 * job; the compute button's text doubles as the running flag.
 */
package com.melsanor.smaction.dialogs;

import com.melsanor.common.SMColorsConfiguration;
import com.melsanor.core.Constants;
import com.melsanor.core.CoordinateSystem;
import com.melsanor.core.DialogState;
import com.melsanor.core.HMatrix;
import com.melsanor.core.NodeModifier;
import com.melsanor.core.PAN_CtlEntityHeader;
import com.melsanor.core.PAN_CtlMinimumDistance;
import com.melsanor.core.PAN_CtlPoint;
import com.melsanor.core.PAN_CtlRange;
import com.melsanor.core.TaskResults;
import com.melsanor.core.TreeModifier;
import com.melsanor.core.Vec3DCollision;
import com.melsanor.core.ViewState3D;
import com.melsanor.gui.CAbstractLabel;
import com.melsanor.gui.CButton;
import com.melsanor.gui.CButtonGroup;
import com.melsanor.gui.CComboBox;
import com.melsanor.gui.CComponent;
import com.melsanor.gui.CIcon;
import com.melsanor.gui.CLabel;
import com.melsanor.gui.CList;
import com.melsanor.gui.CMenuItem;
import com.melsanor.gui.COptionPane;
import com.melsanor.gui.CPanel;
import com.melsanor.gui.CPopupMenu;
import com.melsanor.gui.CRadioButton;
import com.melsanor.gui.CScrollPane;
import com.melsanor.gui.CTable;
import com.melsanor.gui.CTextArea;
import com.melsanor.gui.CTextField;
import com.melsanor.gui.GUIFactory;
import com.melsanor.gui.IconCache;
import com.melsanor.gui.StackLayout;
import com.melsanor.job.Job;
import com.melsanor.job.TaskProgressListener;
import com.melsanor.jvue3d.RayTraceOptions;
import com.melsanor.jvue3d.Vue3DUtil;
import com.melsanor.jvue3d.VueCamera;
import com.melsanor.jvue3d.VueEntity;
import com.melsanor.jvue3d.VueEntityAttributes;
import com.melsanor.jvue3d.util.RayTraceOptionsImpl;
import com.melsanor.model.Vue3DModel;
import com.melsanor.smaction.SMActionCollisionDetection;
import com.melsanor.smaction.dialogs.units.AngleUnits;
import com.melsanor.smaction.dialogs.units.UnitComboController;
import com.melsanor.smaction.dialogs.units.UnitField;
import com.melsanor.smaction.mouseTools.SnapListener;
import com.melsanor.smaction.mouseTools.SnapTool;
import com.melsanor.util.Messages;
import com.melsanor.util.Profile;
import com.melsanor.util.Resources;
import com.melsanor.util.Units;
import com.melsanor.util.Util;
import com.melsanor.view.TileListenerView;
import com.melsanor.view.ViewStateListener;
import com.melsanor.vuebean.Vue3DController;
import com.melsanor.vuebean.VueMouseToolManager;
import com.melsanor.vuebean.event.VueEvent;
import com.melsanor.vueframe.VueFrame;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.FileDialog;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.GridLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.TextEvent;
import java.awt.event.TextListener;
import java.io.BufferedWriter;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;
import java.util.StringTokenizer;
import java.util.Vector;

import javax.media.opengl.GL;
import javax.media.opengl.GLContext;

/**
 * Acts as its own listener for job progress, tolerance text edits, viewer snaps and Delete key
 * presses in the set lists; all of these feed the shared set vectors, the results model and the
 * pair entity array declared below.
 */
public final class SMVueCollisionDetection extends SMVueUnitDialog implements TaskProgressListener, TextListener,
		SnapListener, KeyListener {
	/** The buttons names array. */
	static final String[] BUTTON_NAMES = { "COMPUTE", "RESET", "CLOSE", "HELP" };

	/** The RESULT_COLUMN_COUNT int */
	public static final int RESULT_COLUMN_COUNT = 5;

	/** The COMPUTE_INDEX int. */
	static final int COMPUTE_INDEX = 0;

	/**
	 * Same button as COMPUTE_INDEX: its text flips between computeLabel and stopLabel, and that
	 * text is what buttonAction, cancelCurrentTask and isDetectionRunning test.
	 */
	static final int STOP_INDEX = 0;

	/** The RESET_INDEX int. */
	static final int RESET_INDEX = 1;

	/** The CLOSE_INDEX int. */
	static final int CLOSE_INDEX = 2;

	/** The HELP_INDEX int. */
	static final int HELP_INDEX = 3;

	/** The SCOPE_ALL integer. */
	static final int SCOPE_ALL = 1;

	/** The SCOPE_AGAINST_REST integer. */
	static final int SCOPE_AGAINST_REST = 2;

	/** The SCOPE_WITHIN integer. */
	static final int SCOPE_WITHIN = 3;

	/** The transparent translucency for the pair. */
	static final double TRANSPARENT_TRANSLUCENCY = 0.35;

	/** The PANEL_INSETS insets. */
	static final Insets PANEL_INSETS = new Insets(5, 5, 5, 5);

	/** The LIST_SIZE Dimension. */
	static final Dimension LIST_SIZE = new Dimension(100, 60);

	/** The key of the stored results in the dialog state. */
	private static final Integer SELECTED_ENTITIES_KEY = new Integer(1000);

	/** The key of the selected result row in the dialog state. */
	private static final Integer SELECTED_ROW_KEY = new Integer(1001);

	/** The OPTIONS_KEY integer. */
	private static final Integer OPTIONS_KEY = new Integer(1002);

	/** The button group radio of the all to all. */
	private CRadioButton allToAllRadio;

	/** The button group radio of the against rest. */
	private CRadioButton againstRestRadio;

	/** The button group radio of the within. */
	private CRadioButton withinRadio;

	/** The button group radio of the selection. */
	private CRadioButton selectionRadio;

	/** The numerical tolerance field. */
	private CTextField toleranceField;

	/**
	 * Holds the displayed length unit; export and the detail text convert model coordinates to its
	 * selection, and close saves it to the profile.
	 */
	private UnitComboController unitCombo;

	/** FieldUnit for tolerance TextField, using TextField toleranceField */
	private UnitField toleranceUnit;

	/** The unit label. */
	private CLabel unitLabel;

	/** The unit combo box. */
	private CComboBox unitComboBox;

	/** The first entities set panel. */
	private CPanel set1Panel;

	/** The button used to set the 1st set as being active. */
	private CButton set1ArrowButton;

	/** The clear button for the first set. */
	private CButton set1ClearButton;

	/** The first entities set list. */
	private CList set1List;

	/** The second entities set panel. */
	private CPanel set2Panel;

	/** The button used to set the 2nd set as being active. */
	private CButton set2ArrowButton;

	/** The clear button for the second set. */
	private CButton set2ClearButton;

	/** The second entities set list. */
	private CList set2List;

	/** The results table. */
	private CTable resultsTable;

	/** The model of the results table. */
	private CollisionResultTableModel resultsModel;

	/** The panel containing both set panels. */
	private CPanel setsPanel;

	/* Description text area. */
	private CTextArea descriptionArea;

	/** The button bringing the options dialog. */
	private CButton optionsButton;

	/** The button to launch the export to file function */
	private CButton exportButton;

	/** The first entities set, or the selection set. */
	private Vector set1Entities = new Vector();

	/** The second entities set. */
	private Vector set2Entities = new Vector();

	/** The active set index. */
	private boolean activeSet2 = false;

	/** The display the intersection option. */
	private boolean showIntersection = true;

	/** The zoom to distance result. */
	private boolean zoomToResults = true;

	/** The way the pair is displayed: 2-transparent, 3-fully translucent, otherwise opaque */
	private int selectedPairMode = 2;

	/** The way the other parts are displayed: 2-transparent, otherwise hidden */
	private int otherPartsMode = 3;

	/** The flag to overlay objects that appear transparent. */
	private boolean overlayEnabled = true;

	/**
	 * Mirrors whether the snap tool is installed, so enableSnapping can return early on a repeated
	 * request.
	 */
	private boolean snappingEnabled = false;

	/** The view listener highlighting the selected pair. */
	private ViewStateListener viewListener = null;

	/** The entities that were clicked for the current result. */
	private VueEntity[] pairEntities = new VueEntity[] { null, null };

	/** The view state before opening the dialog. */
	private ViewState3D savedViewState = null;

	/** The entities selection before opening the dialog. */
	private VueEntity[] savedSelection = null;

	/** The view state when the computation started, restored on reset. */
	private ViewState3D pendingViewState = null;

	/**
	 * Fallback text, replaced in initComponents by the bundle label when one exists; button text
	 * is compared with it, so it must differ from stopLabel.
	 */
	private String computeLabel = "Compute";

	/**
	 * Fallback text, replaced in initComponents by the bundle label when one exists; the compute
	 * button showing this text means a run is active.
	 */
	private String stopLabel = "Stop";

	/**
	 * Owning action: supplies the shared results cache and receives the operation state codes from
	 * notifyOperation.
	 */
	private SMActionCollisionDetection smAction;

	/**
	 * Set by close so that updates made while tearing down do not broadcast dialog state.
	 */
	private boolean closing = false;

	/**
	 * Options table taken from a restored dialog state and handed to the options dialog.
	 */
	private Hashtable savedOptions = null;

	/**
	 * Snap tool installed into the mouse tool manager by enableSnapping; it reports hits to onSnap
	 * and onSelection.
	 */
	private SnapTool snapTool;

	/**
	 * Popup of the clicked entity and its collectable ancestors, rebuilt for each qualifying
	 * click.
	 */
	private CPopupMenu popupMenu;

	/**
	 * Entity the current popup was built for; dialogAction walks up from it to find the chosen
	 * ancestor, and onSnap clears it.
	 */
	private VueEntity popupEntity = null;

	/**
	 * Job that Stop cancels; startCollisionJob records a job here only when no run is active.
	 */
	private Job collisionJob = null;

	/**
	 * initComponents builds the widgets before anything else; smAction is assigned last, so
	 * nothing reached from initComponents may use the action or its results cache.
	 */
	public SMVueCollisionDetection(VueFrame frame, SMActionCollisionDetection action) {
		super(frame, "SMVIEW_COLLISION_DETECTION", BUTTON_NAMES, null, true, AngleUnits.DEFAULT_UNITS);
		snapTool = new SnapTool(getFrame());
		initComponents();
		setDefaultCloseOperation(2);
		setModal(false);
		smAction = action;
	}

	public VueMouseToolManager getMouseToolManager() {
		return getBean().getMouseToolManager();
	}

	/**
	 * Installs the snap tool in mouse slot 2 for both click and motion events and subscribes this
	 * dialog to its snaps, or removes both. The early return keeps repeated calls from registering
	 * the listener twice, and each switch-on also resets the snap options.
	 */
	public void enableSnapping(boolean enabled) {
		if (this.snappingEnabled == enabled)
			return;
		this.snappingEnabled = enabled;
		VueMouseToolManager mtm = getMouseToolManager();
		int index = 2;

		if (enabled) {
			snapTool.addSnapListener(this);
			mtm.setMouseListener(index, snapTool);
			mtm.setMouseMotionListener(index, snapTool);
			RayTraceOptionsImpl options = new RayTraceOptionsImpl(5.0, false, false, new int[] { 4 }, null);
			snapTool.setSnapOptions(options, false, 0);
		} else {
			snapTool.removeSnapListener(this);
			mtm.removeMouseListener(index, snapTool);
			mtm.removeMouseMotionListener(index, snapTool);
		}
	}

	/** interface SnapListener */
	public void onSnap(RayTraceOptions options) {
		// Any snap closes a visible popup and forgets its entity, so a later menu choice cannot
		// act on an earlier pick.
		if (popupMenu != null) {
			popupMenu.hide();
		}
		popupEntity = null;
	}

	/** interface SnapListener */
	public void onSelection(RayTraceOptions options, boolean isMultiSel) {
		// A single click on a collectable entity that is, or has an ancestor, in the active set
		// opens a menu at the hit point, shifted 5 pixels up and left; any other hit adds or
		// toggles the first hit entity through updateSelection.
		if (options == null)
			return;
		RayTraceOptionsImpl impl = (RayTraceOptionsImpl) options;
		VueEntity[] entities = impl.getHitEntities();
		VueEntity entity0 = entities != null && entities.length > 0 ? entities[0] : null;
		if (entity0 == null)
			return;
		// With parent checking, findEntityInSet returns the set member containing the hit, so
		// clicking a body of a collected assembly still counts as already collected.
		if (!isMultiSel && isCollectable(entity0)
				&& findEntityInSet(getActiveSetList(), entity0, true) != null) {
			// pop up here
			popupMenu = createPopupMenu(entity0);
			PAN_CtlPoint pt = options.getCenter(null);
			popupEntity = entity0;
			popupMenu.show(getBean().getClientArea(), (int) pt.x - 5, (int) pt.y - 5);
		} else {
			updateSelection(entity0, isMultiSel);
		}
	}

	/**
	 * Adds the entity when it is not selected; removes it only for a multi-selection click, so a
	 * plain click on a selected entity leaves the selection as it is.
	 */
	private void updateSelection(VueEntity entity, boolean isMultiSel) {
		if (entity == null)
			return;
		VueEntity[] entities = getVue3DController().getSelector().get();
		int count = entities == null ? 0 : entities.length;
		// The post-decrement loop leaves i at the matching index or at -1: with three entries i
		// tests 3, 2, 1 and 0, reading entries 2, 1 and 0 before ending at -1.
		int i = count;
		// ends at -1 when the entity is not selected
		while (i-- > 0) {
			if (entities[i] == entity)
				break;
		}
		if (i < 0)
			getVue3DController().getSelector().add(entity);
		else if (isMultiSel)
			getVue3DController().getSelector().remove(entity);
	}

	/**
	 * Compares with equals rather than identity; with checkParent it climbs the parent chain until
	 * a member matches or a null parent ends the search. The vector itself must not be null.
	 */
	private VueEntity findEntityInSet(Vector vset, VueEntity entity, boolean checkParent) {
		if (entity == null)
			return null;
		for (int i = 0; i < vset.size(); ++i) {
			VueEntity ve = (VueEntity) vset.elementAt(i);
			if (ve.equals(entity))
				return ve;
		}
		return checkParent ? findEntityInSet(vset, entity.getParent(), true) : null;
	}

	/**
	 * Only assemblies, parts and bodies may enter a set or appear in the popup chain; every other
	 * entity type is rejected.
	 */
	private boolean isCollectable(VueEntity entity) {
		if (entity == null)
			return false;
		switch (entity.getType()) {
			case VueEntity.TYPE_ASSEMBLY:
			case VueEntity.TYPE_PART:
			case VueEntity.TYPE_BODY:
				return true;
		}
		return false;
	}

	/**
	 * @param index
	 *            button index
	 */
	protected void buttonAction(int index) {
		// The compute button acts as Stop while its text is the stop label. Reset also tells the
		// action the operation is no longer active; unknown indexes go to the base class.
		switch (index) {
			case COMPUTE_INDEX:
				if (computeLabel.equals(getButton(COMPUTE_INDEX).getText()))
					runDetection();
				else
					stopDetection();
				break;
			case RESET_INDEX:
				reset();
				notifyOperation(false);
				break;
			case CLOSE_INDEX:
				close();
				break;
			case HELP_INDEX:
				getFrame().showHelp();
				break;
			default:
				super.buttonAction(index);
				break;
		}
	}

	/**
	 * Controls stay disabled after the run is started. Exceptions are only logged, and the action
	 * is told the operation is active once the tolerance has been accepted.
	 */
	private void runDetection() {
		try {
			performDetection();
		} catch (Exception e) {
			Messages.debugMsg("Exception while performing collision detection", e);
		}

		// performDetection disables the controls only after the tolerance is accepted, so an
		// enabled field here means the input was rejected and the action is not notified.
		if (toleranceField.isEnabled())
			return;
		notifyOperation(true);
	}

	private void stopDetection() {
		cancelCurrentTask();
	}

	/**
	 * Does nothing unless a run is active. The job field is cleared before cancel so a second call
	 * cannot cancel the same job; the button is then left disabled with the compute text, and
	 * Reset and Close become usable.
	 */
	public void cancelCurrentTask() {
		if (!stopLabel.equals(getButton(STOP_INDEX).getText()))
			return;
		Job job = collisionJob;
		if (job != null) {
			collisionJob = null;
			job.cancel();
		}
		getButton(STOP_INDEX).setEnabled(false);
		getButton(STOP_INDEX).setText(computeLabel);
		getButton(RESET_INDEX).setEnabled(true);
		getButton(CLOSE_INDEX).setEnabled(true);
	}

	/** Resets the dialog. */
	public void reset() {
		// Ignored while the view is locked. Controls are re-enabled and any job cancelled before
		// the table is emptied; then the view captured when computation started is restored and
		// set members get their set colors back, which selectPair had cleared.
		if (isViewLocked())
			return;
		setControlsEnabled(true);
		cancelCurrentTask();
		setResults((Object[]) null, false);
		updateComputeButton();

		// Reset stays disabled until a run ends, a stop, or a Compute with nothing to run enables
		// it again.
		getButton(RESET_INDEX).setEnabled(false);
		if (pendingViewState != null) {
			getVue3DController().setViewState(pendingViewState, true);
		}

		// reset the pair highlights
		Color color = getColorForIndex(10);
		setEntityColors(set1Entities, color);
		color = getColorForIndex(11);
		setEntityColors(set2Entities, color);
	}

	/**
	 * Sends one state code for an active operation and another for an inactive one to the action.
	 */
	private void notifyOperation(boolean active) {
		int state = active ? 2 : 3;
		smAction.notifyOperationChanged(state);
	}

	/**
	 * The cache is owned by the action rather than the dialog and holds one Vec3DCollision per
	 * pair key.
	 */
	private CollisionsCache getCollisionCache() {
		return smAction.getResultsCache();
	}

	/** Starts the distance computations for the selected scope. */
	protected void performDetection() {
		// Each scope builds one or two header arrays: all-to-all collects from the model root
		// through a CollisionSetFilter and needs at least two entities; against-rest pairs set 1
		// with what a filter built from set 1 collects; within pairs set 1 with itself; selection
		// pairs set 1 with set 2. Fully cached entities are dropped first and their cached results
		// shown at once.
		PAN_CtlEntityHeader[] topCtlSet1 = null, topCtlSet2 = null;
		double tolerance = 0.0;
		try {
			// The parsed text only validates the input; the value used is read back from the unit
			// field in the model unit. A failure shows a warning, refocuses the field and returns
			// with controls still enabled.
			tolerance = Util.parseDouble(toleranceField.getText());
			tolerance = toleranceUnit.getValueInUnit(getModelUnit());
		} catch (Exception ex) {
			// display error message
			COptionPane op = GUIFactory.createOptionPane();
			String message = getBundleString("TOLERANCE_") + " " + getBundleString("ASKDOUBLE");
			op.showMessageDialog(getClientArea(), message, loadString("JVUE_SHORTNAME", "VueFrame"), 2);
			toleranceField.requestFocus();
			int pos = toleranceField.getSelectionEnd();
			toleranceField.setCaretPosition(pos);
			return;
		}

		// Controls are disabled only past validation; runDetection reads the tolerance field's
		// state to decide whether to notify the action.
		setControlsEnabled(false);

		// A changed tolerance is stored in the shared cache, which later one-pair and bulk jobs
		// read back.
		if (tolerance != getCollisionCache().getTolerance()) {
			getCollisionCache().setTolerance(tolerance);
		}
		VueEntity[] topSet1 = null; // entities sets
		VueEntity[] topSet2 = null;

		// The compute button is disabled for the rest of the setup; Reset is the way back when no
		// job starts.
		getButton(0).setEnabled(false);

		// The table is emptied before pruning because removeCachedPairs appends cached results to
		// it.
		setResults((Object[]) null, false);

		if (allToAllRadio.isSelected()) {
			CollisionSetFilter filter = new CollisionSetFilter(this, null);
			VueEntity[] entities = filter.collectEntities(getVue3DController().getVueEntity());

			// at least two entities are needed
			if (entities != null && entities.length > 1) {
				topCtlSet1 = toEntityHeaders(entities);
			}

		} else if (againstRestRadio.isSelected()) {
			// An empty set ends the attempt with controls still disabled; enabling Reset gives the
			// way back.
			if (set1Entities.isEmpty()) {
				getButton(RESET_INDEX).setEnabled(true);
				return;
			}
			// Both names start on the same new array; removeCachedPairs nulls entries in place, so
			// topSet2 is reassigned before it is used.
			topSet1 = topSet2 = toEntityArray(set1Entities);

			// create the second set
			CollisionSetFilter filter = new CollisionSetFilter(this, topSet1);
			VueEntity[] entities = filter.collectEntities(getVue3DController().getVueEntity());
			// drop those which were already computed
			topSet1 = removeCachedPairs(topSet1, entities);
			topSet2 = removeCachedPairs(entities, topSet1);

			topCtlSet1 = toEntityHeaders(topSet1);
			topCtlSet2 = toEntityHeaders(topSet2);
		} else if (withinRadio.isSelected()) {
			if (set1Entities.isEmpty()) {
				getButton(RESET_INDEX).setEnabled(true);
				return;
			}
			topSet1 = toEntityArray(set1Entities);
			topSet2 = topSet1;
			// Set 1 is pruned against its unpruned self, and both header arrays come from the
			// pruned set, so the job receives the same list twice.
			topSet1 = removeCachedPairs(topSet1, topSet2);
			topCtlSet1 = toEntityHeaders(topSet1);
			topCtlSet2 = toEntityHeaders(topSet1);
		} else if (selectionRadio.isSelected()) {
			if (set1Entities.isEmpty() || set2Entities.isEmpty()) {
				getButton(RESET_INDEX).setEnabled(true);
				return;
			}
			topSet1 = toEntityArray(set1Entities);
			topSet2 = toEntityArray(set2Entities);

			// Set 1 is pruned against set 2, then set 2 against the remaining set 1, so pairs
			// already cached are not recomputed.
			topSet1 = removeCachedPairs(topSet1, topSet2);
			topSet2 = removeCachedPairs(topSet2, topSet1);
			topCtlSet1 = toEntityHeaders(topSet1);
			topCtlSet2 = toEntityHeaders(topSet2);
		}

		StringBuffer messages = new StringBuffer();
		// All-to-all runs with a null second set; the other scopes need both arrays non-null, so a
		// scope whose entities were all pruned reaches the message branch instead.
		if (topCtlSet1 != null && (topCtlSet2 != null || allToAllRadio.isSelected())) {
			// run a two sets distance action
			String message = Resources.loadDialogString("IC_STOP");
			descriptionArea.setText(message);

			// The current view is kept so reset and applyViewModifiers can return to it and
			// buildTreeModifier can copy its modifiers.
			pendingViewState = getVue3DController().getViewState();
			startCollisionJob(topCtlSet1, topCtlSet2, tolerance, false, false, this);
		} else { // notify no results

			// With no job started, the text reports either no results or the count already loaded
			// from the cache; for example 3 cached rows format IC_RESULTS_FOUND with "3".
			if (resultsModel == null || resultsModel.getRowCount() == 0) {
				messages.append(Resources.loadDialogString("IC_NO_RESULTS"));
				messages.append("\n");
				messages.append(Resources.loadDialogString("IC_RESET"));
			} else {
				String message = Resources.loadDialogString("IC_RESULTS_FOUND");
				int results = resultsModel.getRowCount();
				String[] values = { Integer.toString(results) };
				messages.append(MessageFormat.format(message, values));
				messages.append("\n");
				messages.append(Resources.loadDialogString("IC_VIEW_INFO"));
				messages.append("\n");
				messages.append(Resources.loadDialogString("IC_RESET"));
			}

			descriptionArea.setText(messages.toString());
			getButton(RESET_INDEX).setEnabled(true);
		}
	}

	/**
	 * For each set1 entity, checks every pair with a set2 entity other than itself; when all pair
	 * keys are cached, the cached results go into the table and the entity is nulled in set1
	 * itself. Example: set1 {A, B}, set2 {C, D}, with A-C and A-D cached but B-D missing, returns
	 * {B}. Returns null when every entity is dropped and the same array when none is.
	 */
	private VueEntity[] removeCachedPairs(VueEntity[] set1, VueEntity[] set2) {
		if (set1 == null || set2 == null)
			return set1;
		boolean foundOne = false;
		for (int i = 0; i < set1.length; ++i) {
			if (set1[i] == null)
				continue;
			long nid1 = set1[i].getID();
			// check if all of the pairs are in the cache
			boolean allFound = true;
			for (int j = 0; j < set2.length; ++j) {
				if (set2[j] == null)
					continue;
				long nid2 = set2[j].getID();
				if (nid1 == nid2)
					continue;
				// The larger ID goes into the high 32 bits, so either order gives one key: IDs 7
				// and 3 give (7 << 32) + 3 = 30064771075.
				long pairId = nid1 > nid2 ? (nid1 << 32) + nid2 : (nid2 << 32) + nid1;
				if (!getCollisionCache().containsKey(new Long(pairId))) {
					allFound = false;
				}
			}
			// An entity whose only partner is itself also counts as all found and is dropped
			// without adding results.
			if (allFound) {
				// collect the collision cache elements for this instance
				Vector results = new Vector();
				for (int j = 0; j < set2.length; ++j) {
					if (set2[j] == null)
						continue;
					long nid2 = set2[j].getID();
					if (nid1 == nid2)
						continue;
					long pairId = nid1 > nid2 ? (nid1 << 32) + nid2 : (nid2 << 32) + nid1;
					Vec3DCollision coll = getCollisionCache().get(new Long(pairId));
					if (coll != null) {
						results.addElement(coll);
					}
				}
				set1[i] = null;
				foundOne = true;
				if (results.size() > 0) {
					Object[] coll = new Object[results.size()];
					results.copyInto(coll);
					setResults(coll, true);
					descriptionArea.setText("");
				}
			}
		}
		// Compacts the surviving entries into a new array, keeping their order.
		if (foundOne) {
			int cnt = 0;
			for (int i = 0; i < set1.length; ++i) {
				if (set1[i] != null)
					++cnt;
			}
			VueEntity[] entities = null;
			if (cnt > 0) {
				entities = new VueEntity[cnt];
				int j = 0;
				for (int i = 0; i < set1.length; ++i) {
					if (set1[i] != null)
						entities[j++] = set1[i];
				}
			}
			return entities;
		}
		return set1;
	}

	/**
	 * Queues the job in the bean's root job group. Only a job queued while no run is active
	 * becomes the one Stop cancels, so a job added during a run does not replace it.
	 */
	private void startCollisionJob(PAN_CtlEntityHeader[] set1, PAN_CtlEntityHeader[] set2, double tolerance,
			boolean withinTolerance, boolean useHiddenParts, TaskProgressListener listener) {
		Job job = new CollisionDetectionJob(this, "Collision Detection Job", set1, set2, tolerance,
				withinTolerance, useHiddenParts, listener);
		if (!isDetectionRunning())
			collisionJob = job;
		getBean().getRootJobGroup().add(job);
	}

	/**
	 * Shown coordinates follow the active coordinate system, so the selected pair's details are
	 * recomputed or redisplayed.
	 */
	public void onCoordinateSystemChanged() {
		if (isViewLocked())
			return;
		refreshSingleCollision();
	}

	/**
	 * Selection changes feed the active set only while the table is empty and a set-based scope is
	 * chosen; once results exist the sets stay fixed until reset.
	 */
	public void onEntitiesSelectionChanged() {
		if (isViewLocked())
			return;
		int resultCount = resultsModel.results == null ? 0 : resultsModel.results.length;
		if (resultCount != 0 || allToAllRadio.isSelected())
			return;
		refreshSelectionSets();
	}

	/**
	 * Rebuilds the active set from the viewer selection. The set is cleared with its colors; each
	 * collectable selected entity is appended once, since remove before add drops duplicates, and
	 * gets the active set's color; then the list and compute button are refreshed.
	 */
	private void refreshSelectionSets() {
		VueEntity[] entities = getVue3DController().getSelector().get();
		clearSet(getActiveSetList());
		for (int i = 0; entities != null && i < entities.length; ++i) {
			VueEntity entity = entities[i];
			if (!isCollectable(entity))
				continue;
			clearPairEntities();
			getActiveSetList().removeElement(entity);
			getActiveSetList().addElement(entity);
			setEntityColor(entity, getPairColor(isActiveSet2()));
		}
		updateList(getActiveList(), getActiveSetList());
		updateComputeButton();
	}

	/**
	 * True when a result has no distance data or no first position; with skipBalls, a zero
	 * distance without intersection lines also qualifies. refreshSingleCollision and
	 * startBulkCollision send matching pairs to a job, and addResult keeps a cached entry that
	 * does not match instead of overwriting it.
	 */
	private boolean matchesFilter(Vec3DCollision coll, boolean skipBalls) {
		PAN_CtlMinimumDistance distData = coll.getMinimumDistance();
		if (distData != null && distData.getFirstPosition() != null) {
			if (skipBalls && distData.getDistance() == 0.0 && coll.getIntersectionLines() == null)
				return true;
			return false;
		}
		return true;
	}

	/**
	 * Same key as removeCachedPairs and addResult; -1 marks a result without distance data, so two
	 * such results are treated as duplicates by setResults.
	 */
	private long pairKey(Vec3DCollision coll) {
		PAN_CtlMinimumDistance distData = coll.getMinimumDistance();
		if (distData == null)
			return -1;
		long nid1 = distData.getFirstEntityHeader().getID();
		long nid2 = distData.getSecondEntityHeader().getID();
		nid1 = nid1 > nid2 ? (nid1 << 32) + nid2 : (nid2 << 32) + nid1;
		return nid1;
	}

	/**
	 * A non-null results object is a partial batch appended to the table; null marks the end of
	 * the task and restores the compute label, Reset and Close. The description is rewritten only
	 * when the table is empty or no row is selected, so a selected pair's details stay in place.
	 * Each batch is also cached without replacing entries that have positions. Returns null in
	 * every case.
	 */
	public Object onResultsUpdate(TaskResults results) {
		// results added here
		Object[] entries = results != null ? results.getResults() : null;
		boolean isPartialUpdate = results != null;
		if (isPartialUpdate) {
			if (entries != null) {
				setResults(entries, true);
			}
		} else { // task has ended
			getButton(STOP_INDEX).setText(computeLabel);
			getButton(STOP_INDEX).setEnabled(false);
			getButton(RESET_INDEX).setEnabled(true);
			getButton(CLOSE_INDEX).setEnabled(true);
		}
		StringBuffer messages = new StringBuffer();
		if (resultsModel == null || resultsModel.getRowCount() <= 0) {
			messages.append(Resources.loadDialogString("IC_NO_RESULTS"));
			messages.append("\n");
			messages.append(Resources.loadDialogString("IC_RESET"));
			descriptionArea.setText(messages.toString());
			broadcastStateIfActive();
		} else if (resultsTable.getSelectedRow() == -1) {
			// update the remaining messages
			int results2 = resultsModel.getRowCount();
			String[] values = { Integer.toString(results2) };
			String message;
			if (isPartialUpdate)
				message = MessageFormat.format(Resources.loadDialogString("IC_RESULTS_PARTIAL"), values);
			else
				message = MessageFormat.format(Resources.loadDialogString("IC_RESULTS_FOUND"), values);
			messages.append(message);
			messages.append("\n");
			messages.append(Resources.loadDialogString("IC_VIEW_INFO"));
			messages.append("\n");
			messages.append(Resources.loadDialogString("IC_RESET"));
			descriptionArea.setText(messages.toString());
		}
		addResults(entries, false, false); // add to the cache
		return null;
	}

	private void addResults(Object[] entries, boolean skipBalls, boolean replace) {
		if (entries == null || entries.length == 0)
			return;
		for (int i = 0; i < entries.length; ++i) {
			Vec3DCollision coll = (Vec3DCollision) entries[i];
			addResult(coll, skipBalls, replace);
		}
	}

	/**
	 * Stores one result under its pair key. Without replace, a cached result that already has a
	 * first position is kept over the new one; with replace the new result always overwrites.
	 * Results without distance data are skipped.
	 */
	private void addResult(Vec3DCollision coll, boolean skipBalls, boolean replace) {
		if (coll == null)
			return;
		PAN_CtlMinimumDistance distData = coll.getMinimumDistance();
		if (distData == null)
			return;
		long nid1 = distData.getFirstEntityHeader().getID();
		long nid2 = distData.getSecondEntityHeader().getID();
		nid1 = nid1 > nid2 ? (nid1 << 32) + nid2 : (nid2 << 32) + nid1;
		Long key = new Long(nid1);
		if (!replace) {
			// does the cached one match the filter?
			Vec3DCollision cached = getCollisionCache().get(key);
			if (cached != null && !matchesFilter(cached, false))
				return;
		}
		getCollisionCache().remove(key);
		getCollisionCache().put(key, coll);
	}

	/**
	 * Converts a VueEntity into a PAN_CtlEntityHeader.
	 * 
	 * @param entity
	 *            A VueEntity
	 * 
	 * @return A PAN_CtlEntityHeader the case being
	 */
	private PAN_CtlEntityHeader toEntityHeader(VueEntity entity) {
		return new PAN_CtlEntityHeader(entity.getID(), -1, entity.getType());
	}

	/**
	 * Converts a array of VueEntities into a PAN_CtlEntityHeader.
	 * 
	 * @param entities
	 *            An array of VueEntity
	 * 
	 * @return A PAN_CtlEntityHeader the case being
	 */
	private PAN_CtlEntityHeader[] toEntityHeaders(VueEntity[] entities) {
		// A null or empty array yields null, which performDetection treats as nothing to compute
		// for that side.
		if (entities == null || entities.length == 0)
			return null;
		PAN_CtlEntityHeader[] entityHeaders = new PAN_CtlEntityHeader[entities.length];
		for (int i = 0; i < entities.length; ++i) {
			entityHeaders[i] = toEntityHeader(entities[i]);
		}
		return entityHeaders;
	}

	private VueEntity[] toEntityArray(Vector vset) {
		VueEntity[] entities = new VueEntity[vset.size()];
		vset.copyInto(entities);
		return entities;
	}

	/** This implementation of the TextListener is responsible for updating the <code>COMPUTE</code> button's enabled
	 * property.
	 * 
	 * @param event
	 *            The event
	 * 
	 * @see java.awt.event.TextListener#textValueChanged(java.awt.event.TextEvent) */
	public void textValueChanged(TextEvent event) {
		updateComputeButton();
	}

	/**
	 * Acts only while the button shows the compute label, so it never enables the button as Stop.
	 * Required sizes: none for all-to-all, one in set 1 for against-rest, two in set 1 for within,
	 * one in each set for selection; a locked view always disables it.
	 */
	private void updateComputeButton() {
		if (computeLabel.equals(getButton(COMPUTE_INDEX).getText())) {
			boolean enabled = false;
			if (isViewLocked())
				enabled = false;
			else if (allToAllRadio.isSelected())
				enabled = true;
			else if (againstRestRadio.isSelected() && set1Entities.size() > 0)
				enabled = true;
			else if (selectionRadio.isSelected() && set1Entities.size() > 0 && set2Entities.size() > 0)
				enabled = true;
			else if (withinRadio.isSelected() && set1Entities.size() > 1)
				enabled = true;
			getButton(COMPUTE_INDEX).setEnabled(enabled);
		}
	}

	/**
	 * Counts table rows that still lack positions; with none, the export file dialog opens at
	 * once. Otherwise those pairs are gathered into two header arrays at matching indexes and run
	 * as one job with the cached tolerance, reporting to a PartialCollisionResultsListener.
	 */
	private void startBulkCollision() {
		int count = 0;
		int rcnt = resultsModel.getRowCount();
		if (rcnt == 0)
			return;
		for (int i = 0; i < rcnt; ++i) {
			Vec3DCollision coll = getCollisionAt(i);
			if (matchesFilter(coll, false))
				++count;
		}
		if (count == 0) {
			exportResultsToFile();
			return;
		}

		PAN_CtlEntityHeader[] set1 = new PAN_CtlEntityHeader[count];
		PAN_CtlEntityHeader[] set2 = new PAN_CtlEntityHeader[count];
		int k = 0;
		for (int i = 0; i < rcnt; ++i) {
			Vec3DCollision coll = getCollisionAt(i);
			if (matchesFilter(coll, false)) {
				PAN_CtlMinimumDistance info = coll.getMinimumDistance();
				set1[k] = info.getFirstEntityHeader();
				set2[k++] = info.getSecondEntityHeader();
			}
		}

		PartialCollisionResultsListener listener = new PartialCollisionResultsListener(this);
		startCollisionJob(set1, set2, getCollisionCache().getTolerance(), true, false, listener);
	}

	/**
	 * Writes one CSV row per table row: both entity names, the distance and the first point, plus
	 * the second point only when the distance exceeds 1e-4, so touching pairs give six fields.
	 * Points are converted from the model unit to the displayed unit, with 16 resolved to the
	 * model unit, and the distance is measured between the converted points. A failure inside a
	 * row is logged and the row is still ended.
	 */
	private void exportResultsToFile() {
		FileDialog export = createFileDialog("SAVE_AS", FileDialog.SAVE);
		export.setFile("results.csv");
		export.show();
		if (export.getFile() != null) {
			String exportFile = export.getDirectory() + export.getFile();
			try {
				FileOutputStream fos = new FileOutputStream(exportFile);
				OutputStreamWriter osw = new OutputStreamWriter(fos);
				BufferedWriter bw = new BufferedWriter(osw);
				PrintWriter pw = new PrintWriter(bw);
				int resultsSize = resultsModel.getRowCount();

				pw.println("First Entity,Second Entity,Minimum Distance,"
						+ "Pt1 X,Pt1 Y,Pt1 Z,Pt2 X,Pt2 Y,Pt2 Z");

				PAN_CtlPoint point1 = new PAN_CtlPoint();
				PAN_CtlPoint point2 = new PAN_CtlPoint();
				for (int i = 0; i < resultsSize; i++) {
					PAN_CtlMinimumDistance distData = ((Vec3DCollision) resultsModel.results[i])
							.getMinimumDistance();
					int entity1Id = distData.getFirstEntityHeader().getID();
					int entity2Id = distData.getSecondEntityHeader().getID();
					VueEntity entity1 = findEntityById(entity1Id);
					VueEntity entity2 = findEntityById(entity2Id);
					pw.print(entity1 + ",");
					pw.print(entity2 + ",");
					try {
						point1.setPoint(distData.getFirstPosition());
						point2.setPoint(distData.getSecondPosition());
						// get the displayed units
						int displayedUnit = unitCombo.getSelectedUnit();
						if (displayedUnit == 16)
							displayedUnit = getModelUnit();
						point1 = convertPoint(point1, getModelUnit(), displayedUnit);
						point2 = convertPoint(point2, getModelUnit(), displayedUnit);
						double deltaTol = new PAN_CtlPoint(point1).offset(point2).norm();
						// write it
						pw.print(formatTolerance(deltaTol) + ",");
						pw.print(formatTolerance(point1.x) + ",");
						pw.print(formatTolerance(point1.y) + ",");
						pw.print(formatTolerance(point1.z));
						/* print second point only for positive distances */
						if (deltaTol > 1e-4) {
							pw.print("," + formatTolerance(point2.x) + ",");
							pw.print(formatTolerance(point2.y) + ",");
							pw.print(formatTolerance(point2.z));
						}
					} catch (Exception e) {
						Messages.debugMsg("Error while exporting interference results", e);
					}
					pw.println();
				}
				pw.close();
			} catch (IOException e) {
				Messages.error("Error while export data to file", e);
			}
		}
	}

	/** Listens to Clear and Down arrow buttons actions and triggers the corresponding actions.
	 * 
	 * @param event
	 *            The event */
	protected void dialogAction(ActionEvent event) {
		// Routes actions from the set buttons, scope radios, options and export buttons, the
		// results table and popup items; anything else goes to the base class.
		Object source = event.getSource();
		if (source == set1ClearButton) {
			refreshSet(false);
		} else if (source == set2ClearButton) {
			refreshSet(true);
		} else if (source == set1ArrowButton) {
			setActiveSet(false);
		} else if (source == set2ArrowButton) {
			setActiveSet(true);
		} else if (source == allToAllRadio || source == againstRestRadio || source == withinRadio
				|| source == selectionRadio) {
			updateControlStates();
		} else if (source == optionsButton) {
			ViewOptionsDialog dlg = new ViewOptionsDialog(getFrame(), "OPTIONS_", savedOptions);
			dlg.show();
			// New options reach the view only when accepted, with the view unlocked and a row
			// holding a result selected.
			if (dlg.getResult() == true && !isViewLocked()) {
				loadOptions();
				int row = resultsTable.getSelectedRow();
				if (row != -1 && getCollisionAt(row) != null) {
					// reset the model view
					applyViewModifiers();
				}
			}
		} else if (source == exportButton) {
			startBulkCollision();
		} else if (source == resultsTable) {
			// Selecting a row highlights its pair and broadcasts state; losing the selection
			// clears the text and pair colors. Errors are only logged.
			try {
				if (isViewLocked())
					return;

				int maxRow = resultsTable.getSelectedRow();
				if (maxRow != -1) {
					Vec3DCollision coll = getCollisionAt(maxRow);
					selectPair(coll);

					// notify state change
					broadcastStateIfActive();
				} else {
					descriptionArea.setText("");
					clearPairEntities();
				}
			} catch (Exception e) {
				Messages.debugMsg("Exception in collision detection dialog", e);
			}
		} else if (source instanceof CMenuItem && ((CMenuItem) source).getName().startsWith("000")) {
			// selects an entity in the tree
			int entId = new Integer(((CMenuItem) source).getName()).intValue();
			VueEntity pickedEntity = popupEntity;
			// remove the old selection
			updateSelection(findEntityInSet(getActiveSetList(), pickedEntity, true), true);
			while (pickedEntity != null && pickedEntity.getID() != entId) {
				pickedEntity = pickedEntity.getParent();
			}
			if (pickedEntity != null) {
				updateSelection(pickedEntity, false);
			}
		} else {
			super.dialogAction(event);
		}
	}

	/** Draws the collision segment in the view if there are computation results.
	 * 
	 * @param g
	 *            The object used to draw */
	public void draw(Graphics g) {
		// Paints the selected result's minimum-distance segment over the view in 2D; intersection
		// lines are painted here only when the GL overlay is off, and drawIntersectionLines covers
		// them otherwise.
		if (!showIntersection)
			return;
		try {
			Vec3DCollision coll;
			PAN_CtlMinimumDistance minDist;
			int selectedRow = resultsTable.getSelectedRow();
			if (selectedRow == -1)
				return;
			coll = getCollisionAt(selectedRow);
			if (coll == null)
				return;
			minDist = coll.getMinimumDistance();
			int n = 0;
			drawSegment(g, minDist.getFirstPosition(), minDist.getSecondPosition());
			if (!overlayEnabled) {
				// Intersection lines come as consecutive point pairs; a trailing odd point is
				// skipped, so 5 points draw 2 segments.
				PAN_CtlPoint[] lines = coll.getIntersectionLines();
				n = lines != null ? lines.length : 0;
				// draw the single segments
				for (int i = 0; i < n / 2; ++i) {
					drawSegment(g, lines[i * 2], lines[i * 2 + 1]);
				}
			}
		} catch (Exception e) {
			Messages.debugMsg("Exception in collision detection dialog", e);
		}
	}

	/**
	 * Saves the selection and view so close can restore them, then reads scope, units and
	 * tolerance from the profile. The tolerance is shown in the displayed unit and converted to
	 * the model unit for the cache. Scope 4 is the selection scope, matching what close writes;
	 * set-based scopes seed the active set from the current selection before control states are
	 * applied.
	 */
	public void open(boolean inactive) {
		show();

		// remember selection and view state
		savedSelection = getVue3DController().getSelector().get();
		savedViewState = getVue3DController().getViewState();

		loadOptions();
		getButton(STOP_INDEX).setText(computeLabel);
		getButton(STOP_INDEX).setEnabled(false);
		getButton(RESET_INDEX).setEnabled(false);
		// read default widget values
		int scope = getDialogProfile().getInteger("SMView", "COLLISION_SEL_TYPE", 1);

		int units = getDialogProfile().getInteger("Options", "MEASUREMENTUNITS", 1);

		double tolerance = getDialogProfile().getDouble("SMView", "COLLISION_TOLERANCE", 0.0);

		// set the displayed units
		unitCombo.setSelectedUnit(units);

		toleranceUnit.setValueInUnit(tolerance, units);

		// A displayed unit of 16 is replaced by the model unit before the conversion.
		if (units == 16)
			units = getModelUnit();

		// convert to internal units for computations
		double internalTolerance = Units.convertLengthUnit(tolerance, units, getModelUnit());
		getCollisionCache().setTolerance(internalTolerance);

		// set value for the radio buttons
		switch (scope) {
			case SCOPE_ALL:
				allToAllRadio.setSelected(true);
				break;
			case SCOPE_AGAINST_REST:
				againstRestRadio.setSelected(true);
				refreshSelectionSets();
				break;
			case SCOPE_WITHIN:
				withinRadio.setSelected(true);
				refreshSelectionSets();
				break;
			case 4:
				selectionRadio.setSelected(true);
				refreshSelectionSets();
				break;
		}
		updateControlStates();
		lockIfNeeded(inactive);

		// Snapping is on for every set-based scope and off for all-to-all.
		enableSnapping(allToAllRadio.isSelected() ? false : true);
	}

	private void lockIfNeeded(boolean inactive) {
		if (inactive) {
			setComponentsEditable(false);
		}
	}

	/**
	 * Covers scope, set and tolerance controls only; the table, options and export buttons stay
	 * usable during a run.
	 */
	private void setControlsEnabled(boolean enabled) {
		allToAllRadio.setEnabled(enabled);
		againstRestRadio.setEnabled(enabled);
		withinRadio.setEnabled(enabled);
		selectionRadio.setEnabled(enabled);
		set1ArrowButton.setEnabled(enabled);
		set1ClearButton.setEnabled(enabled);
		set2ArrowButton.setEnabled(enabled);
		set2ClearButton.setEnabled(enabled);
		toleranceField.setEnabled(enabled);
		unitCombo.setEnabled(enabled);
	}

	/**
	 * Refused with a warning while a run is active. Otherwise the simplify job is queued, closing
	 * is set so teardown does not broadcast state, both sets are cleared and the dialog reset, and
	 * scope, units and tolerance are saved. The view and selection saved in open are restored
	 * after the base close.
	 */
	public void close() {
		// a running detection blocks the closing
		if (isDetectionRunning()) {
			// warn the user that the task needs to be ended before the dialog is
			// shut down
			COptionPane op = GUIFactory.createOptionPane();
			op.showMessageDialog(getBean(), Resources.loadDialogString("IC_STOP_BEFORE_CLOSE"),
					Resources.loadFrameString("JVUE_SHORTNAME"), 2);
			return;
		}
		enableSnapping(false);
		notifyOperation(false);
		Job job = new CollisionSimplifyJob(this, "Simplify Model"); // reset the model always
		getBean().getRootJobGroup().add(job);
		detachHighlighter();
		closing = true;
		refreshSet(false);
		refreshSet(true);
		reset();
		detachHighlighter();

		// Selection scope is the fallback value, matching case 4 in open.
		int scope = 4;
		if (allToAllRadio.isSelected()) {
			scope = SCOPE_ALL; // Scope All radio button selected
		} else if (againstRestRadio.isSelected()) {
			scope = SCOPE_AGAINST_REST; // Scope against rest radio button selected
		} else if (withinRadio.isSelected()) {
			scope = SCOPE_WITHIN; // Scope within radio button selected
		}
		getDialogProfile().addInteger("SMView", "COLLISION_SEL_TYPE", scope); // recall scope radio button state

		int displayedUnit = unitCombo.getSelectedUnit();
		getDialogProfile().addInteger("Options", "MEASUREMENTUNITS", displayedUnit); // recall units
		// The tolerance is saved in the displayed unit, next to the unit code saved above, so open
		// can restore both together.
		double tol = toleranceUnit.getValueInUnit(displayedUnit);
		getDialogProfile().addDouble("SMView", "COLLISION_TOLERANCE", tol); // recall the tolerance value

		// show highlight
		setSelectionHighlight(true);
		super.close();
		getVue3DController().setViewState(savedViewState, true);
		getVue3DController().getSelector().set(savedSelection);
	}

	/**
	 * refreshes the first or second set to reflect the selection, and clears the previous set
	 * 
	 * @param secondSet
	 *            if true, it refreshes the second current set, otherwise first set
	 */
	protected void refreshSet(boolean secondSet) {
		// Clears the chosen set and makes it active, which also sets the viewer selection to that
		// now empty set, passed as null.
		Vector vset = secondSet ? set2Entities : set1Entities;
		CList list = secondSet ? set2List : set1List;
		clearSet(vset);
		setActiveSet(secondSet);
		updateList(list, vset);
	}

	/**
	 * Colors live in the entity's user attributes; clearEntityColor resets the same attribute to
	 * null.
	 */
	protected void setEntityColor(VueEntity ve, Color color) {
		if (ve != null)
			ve.getEntityAttributes().setUserAttribute(VueEntityAttributes.ATTRIB_COLOR, color);
	}

	protected boolean clearEntityColor(VueEntity ve) {
		if (ve == null)
			return false;
		ve.getEntityAttributes().setUserAttribute(VueEntityAttributes.ATTRIB_COLOR, null);
		return true;
	}

	/**
	 * updates a list based on an entities set, maintaining the same selection
	 * 
	 * @param list
	 *            the GUI list
	 * @param vset
	 *            the backing vector
	 */
	private void updateList(CList list, Vector vset) {
		// Lists show each entity's text; the old selected index is clamped to the new size, giving
		// -1 when the set is empty or nothing was selected. Example: index 4 with 3 entries
		// becomes 2.
		Object[] sets = new Object[vset.size()];
		int selection = list.getSelectedIndex();
		for (int i = 0; i < vset.size(); i++) {
			sets[i] = ((VueEntity) vset.elementAt(i)).toString();
		}
		list.setListData(sets);
		list.setSelectedIndex(Math.min(selection, vset.size() - 1));
	}

	/**
	 * Pair and set colors are cleared before the vector is emptied, because afterwards those
	 * entities can no longer be reached to reset them.
	 */
	private void clearSet(Vector vset) {
		if (vset == null)
			return;
		clearPairEntities();
		clearEntityColors(vset);
		vset.removeAllElements();
	}

	/**
	 * Selects the collision result pair and highlights them in the view
	 * 
	 * @param coll
	 *            The selected collision.
	 */
	private void selectPair(Vec3DCollision coll) {
		// Set colors are cleared so only the pair is colored; each side is looked up by ID in the
		// current tree and stays null if not found. Highlighter, view modifiers, pair colors and
		// the one-pair refresh follow in that order.
		clearEntityColors(set1Entities);
		clearEntityColors(set2Entities);
		clearPairEntities();

		VueEntity entity = findEntityById(coll.getMinimumDistance().getFirstEntityHeader().getID());
		if (entity != null) {
			pairEntities[0] = entity;
		}

		entity = findEntityById(coll.getMinimumDistance().getSecondEntityHeader().getID());
		if (entity != null) {
			pairEntities[1] = entity;
		}
		if (showIntersection && overlayEnabled)
			attachHighlighter();
		applyViewModifiers();
		applyPairColors();
		refreshSingleCollision();
	}

	/** Applies colors for the selected pair entities */
	private void applyPairColors() {
		VueEntity entity = pairEntities[0];
		if (entity != null) {
			Color color = getColorForIndex(10);
			setEntityColor(entity, color);
		}

		entity = pairEntities[1];
		if (entity != null) {
			Color color = getColorForIndex(11);
			setEntityColor(entity, color);
		}
	}

	/**
	 * Needs a selected row and both pair entities. A result that already has positions is only
	 * displayed; otherwise a one-pair job runs with the cached tolerance and both flags set,
	 * reporting to a FinalCollisionResultsListener.
	 */
	private void refreshSingleCollision() {
		descriptionArea.setText("");
		int row = resultsTable.getSelectedRow();
		// redo the computation if the selected pair matches
		if (row == -1 || pairEntities[0] == null || pairEntities[1] == null)
			return;
		Vec3DCollision vc = getCollisionAt(row);
		if (!matchesFilter(vc, true)) {
			showCollisionDetails(vc);
			return;
		}
		PAN_CtlEntityHeader[] set1 = new PAN_CtlEntityHeader[1];
		PAN_CtlEntityHeader[] set2 = new PAN_CtlEntityHeader[1];
		set1[0] = vc.getMinimumDistance().getFirstEntityHeader();
		set2[0] = vc.getMinimumDistance().getSecondEntityHeader();
		FinalCollisionResultsListener listener = new FinalCollisionResultsListener(this);
		startCollisionJob(set1, set2, getCollisionCache().getTolerance(), true, true, listener);
	}

	/**
	 * Converts in place and returns the same object, so callers must pass a copy when the original
	 * point has to stay unchanged.
	 */
	private PAN_CtlPoint convertPoint(PAN_CtlPoint pt, int unit1, int unit2) {

		pt.x = Units.convertLengthUnit(pt.x, unit1, unit2);
		pt.y = Units.convertLengthUnit(pt.y, unit1, unit2);
		pt.z = Units.convertLengthUnit(pt.z, unit1, unit2);
		return pt;
	}

	/**
	 * The distance is measured between the converted points before they are expressed in the
	 * active coordinate system, so it stays in the displayed unit. The text gives the distance and
	 * first position, and the second position only above 1e-4; the view is then redrawn and state
	 * broadcast.
	 */
	private void showCollisionDetails(Vec3DCollision vc) {
		PAN_CtlMinimumDistance distData = vc.getMinimumDistance();
		try {
			vc.setMinimumDistance(distData);
			PAN_CtlPoint point1 = new PAN_CtlPoint(distData.getFirstPosition());
			PAN_CtlPoint point2 = new PAN_CtlPoint(distData.getSecondPosition());
			// get the displayed units
			int displayedUnit = unitCombo.getSelectedUnit();
			if (displayedUnit == 16)
				displayedUnit = getModelUnit();

			// show the data in the displayed units
			point1 = convertPoint(point1, getModelUnit(), displayedUnit);
			point2 = convertPoint(point2, getModelUnit(), displayedUnit);
			double deltaTol = new PAN_CtlPoint(point1).offset(point2).norm();
			CoordinateSystem actSystem = getVue3DController().getCoordinateSystem().getActiveSystem();
			if (actSystem != null) {
				point1 = CoordinateSystem.getCoordinate(point1, null, null, actSystem);
				point2 = CoordinateSystem.getCoordinate(point2, null, null, actSystem);
			}

			// format x.xxxx, y.yyyy, z.zzzz
			StringBuffer buffer = new StringBuffer();
			buffer.append(getBundleString("MINIMUM_DISTANCE_"));
			buffer.append(formatTolerance(deltaTol));
			buffer.append("\n");
			buffer.append(getBundleString("POS1"));
			buffer.append("(" + formatTolerance(point1.x) + ", ");
			buffer.append(formatTolerance(point1.y) + ", ");
			buffer.append(formatTolerance(point1.z) + ")\n");
			if (deltaTol > 1.0e-4) {
				buffer.append(getBundleString("POS2"));
				buffer.append("(" + formatTolerance(point2.x) + ", ");
				buffer.append(formatTolerance(point2.y) + ", ");
				buffer.append(formatTolerance(point2.z) + ")");
			}

			descriptionArea.setText(buffer.toString());
			getTileListener().redraw();
			getBean().getViewer().refresh();
			broadcastStateIfActive();
		} catch (Exception e) {
			Messages.debugMsg("Exception while updating collision description", e);
		}
	}

	private TileListenerView getTileListener() {
		Vue3DModel vue3DModel = (Vue3DModel) getVue3DController().getVueEntity();
		return (TileListenerView) vue3DModel.getPage().getView();
	}

	/**
	 * First puts back the modifiers saved when computation started, using the 0xFF mask, then
	 * applies new translucency and visibility modifiers for the whole tree, recolors the pair,
	 * attaches the GL highlighter if enabled and zooms if enabled.
	 */
	private void applyViewModifiers() {
		// reset the view to its pending state (if set)
		if (pendingViewState != null)
			getVue3DController().setModifiers(pendingViewState.getModifiers(), 0xFF);
		// apply the appropriate modifications
		Vector v = new Vector();
		try {
			collectModifiers(getVue3DController().getVueEntity(), v);
		} catch (Exception e) {
			e.printStackTrace();
		}
		if (v.size() > 0) {
			NodeModifier[] modifiers = new NodeModifier[v.size()];
			v.copyInto(modifiers);
			getVue3DController().setModifiers(modifiers, 0);
		}
		// assign the pair entity colors
		applyPairColors();

		if (showIntersection && overlayEnabled)
			attachHighlighter();

		if (zoomToResults)
			zoomToCollision();
	}

	/**
	 * Returns 1 for the first pair entity, 2 for the second and 0 otherwise; with allowParents a
	 * body under a pair assembly takes the assembly's index. Identity is compared, so an empty
	 * slot never matches.
	 */
	private int getPairIndex(VueEntity entity, boolean allowParents) {
		if (entity == pairEntities[0]) {
			return 1;
		}
		if (entity == pairEntities[1]) {
			return 2;
		}
		if (allowParents && entity.getParent() != null) {
			return getPairIndex(entity.getParent(), true);
		}
		return 0;
	}

	/**
	 * Walks the whole tree but adds modifiers only for bodies, wires and PMI. Pair members get
	 * translucency by selectedPairMode: 2 gives 0.35 and forces render mode 1 unless it is 1, 32
	 * or unset, 3 gives 0.0, anything else 1.0. Visible non-pair entries become 0.35 translucent
	 * when otherPartsMode is 2 and are hidden otherwise.
	 */
	private void collectModifiers(VueEntity entity, Vector v) {
		int eclass = entity.getType();
		if (eclass == VueEntity.TYPE_BODY || eclass == VueEntity.TYPE_WIRE || eclass == VueEntity.TYPE_PMI) {
			NodeModifier modifier = new NodeModifier(entity.getID());
			boolean isVisible = Vue3DUtil.isVisible(entity);
			Double translucency = (Double) entity.getEntityAttributes().getUserAttribute(
					VueEntityAttributes.ATTRIB_TRANSPARENCY);
			int pairIndex = getPairIndex(entity, true);
			if (pairIndex > 0) {
				double tc = 1.0;
				switch (selectedPairMode) {
					case 2: // transparent pair
						tc = TRANSPARENT_TRANSLUCENCY;
						Integer rmObj = (Integer) entity.getEntityAttributes().getUserAttribute(
								VueEntityAttributes.ATTRIB_RENDERMODE);
						if (rmObj != null && rmObj.intValue() != 1 && rmObj.intValue() != 32) {
							rmObj = new Integer(1);
							entity.getEntityAttributes().setUserAttribute(VueEntityAttributes.ATTRIB_RENDERMODE, rmObj);
						}
						break;
					case 3:
						tc = 0.0;
						break;
				}
				// Translucency is set only when it differs from the current attribute; an unset
				// attribute acts as 1.0, so an opaque pair without the attribute gets no modifier.
				if (translucency == null && tc != 1.0 || translucency != null
						&& translucency.doubleValue() != tc) {
					modifier.setTranslucency(tc);
					modifier.addType(4);
				}
			} else if (isVisible) {
				if (otherPartsMode == 2)
				// make the other parts transparent
				{
					if (translucency == null || translucency.doubleValue() != TRANSPARENT_TRANSLUCENCY) {
						modifier.setTranslucency(TRANSPARENT_TRANSLUCENCY);
						modifier.addType(4);
					}
				} else {
					// hide the other part
					modifier.setVisibility(false);
					modifier.addType(1);
				}
			}
			// A modifier is kept only when some change was recorded in its type.
			if (modifier.getType() != 0) {
				v.addElement(modifier);
			}
		}
		VueEntity[] children = entity.getChildren();
		if (children == null)
			return;
		for (int i = 0; i < children.length; i++) {
			collectModifiers(children[i], v);
		}
	}

	/**
	 * Both panels are removed and re-added in order, titled Set 1 and Set 2 when both show, or as
	 * the selected set when only one does. Validation then climbs the whole parent chain so the
	 * dialog lays itself out again.
	 */
	private void updateSetPanels(boolean oneSet, boolean twoSets) {
		setsPanel.remove(set1Panel);
		setsPanel.remove(set2Panel);

		if (oneSet && twoSets) {
			String title = getBundleString("SET_1");
			set1Panel.setBorder(GUIFactory.createTitledBorder(title));

			title = getBundleString("SET_2");
			set2Panel.setBorder(GUIFactory.createTitledBorder(title));
		} else if (oneSet) {
			String title = getBundleString("SELECTED_SET");
			set1Panel.setBorder(GUIFactory.createTitledBorder(title));
		} else if (twoSets) {
			String title = getBundleString("SELECTED_SET");
			set2Panel.setBorder(GUIFactory.createTitledBorder(title));
		}

		if (oneSet)
			setsPanel.add(set1Panel);
		if (twoSets)
			setsPanel.add(set2Panel);

		// now force each panel to repaint
		if (oneSet) {
			set1Panel.invalidate();
			set1Panel.validate();
			set1Panel.repaint();
		}
		if (twoSets) {
			set2Panel.invalidate();
			set2Panel.validate();
			set2Panel.repaint();
		}
		// now force its parents to repaint
		Container container = (Container) setsPanel;
		while (container != null) {
			container.invalidate();
			container.validate();
			container.repaint();
			container = container.getParent();
		}
	}

	/**
	 * true turns model-tree selection modifiers back on with no highlight color; false turns them
	 * off and uses the active set's color. The same flag is stored as the frame's
	 * SelectionHighLight property.
	 */
	private void setSelectionHighlight(boolean flag) {
		Color hilitedColor = null;
		if (!flag)
			hilitedColor = getPairColor(isActiveSet2());
		Boolean showModifiers = flag ? Boolean.TRUE : Boolean.FALSE;
		setSelectionProperties(showModifiers, hilitedColor);
		getFrame().putProperty("SelectionHighLight", showModifiers);
	}

	/**
	 * All-to-all empties both sets, disables their buttons, hides both panels and clears the
	 * viewer selection; against-rest and within empty set 2 and show set 1 only; selection shows
	 * both. Each set-based scope makes set 1 active.
	 */
	private void updateControlStates() {
		boolean one = true;
		boolean two = true;
		enableSnapping(allToAllRadio.isSelected() ? false : true);
		setSelectionHighlight(allToAllRadio.isSelected());
		if (allToAllRadio.isSelected()) {
			one = false;
			two = false;
			clearSet(set1Entities);
			updateList(set1List, set1Entities);
			set1ClearButton.setEnabled(false);
			set1ArrowButton.setEnabled(false);
			clearSet(set2Entities);
			updateList(set2List, set2Entities);
			set2ClearButton.setEnabled(false);
			set2ArrowButton.setEnabled(false);
			updateSetPanels(one, two);
			getVue3DController().getSelector().set((VueEntity[]) null);
		} else if (againstRestRadio.isSelected()) {
			two = false;
			clearSet(set2Entities);
			updateList(set2List, set2Entities);
			set2ClearButton.setEnabled(false);
			set2ArrowButton.setEnabled(false);
			setActiveSet(false);
			set1ClearButton.setEnabled(true);
			set1ArrowButton.setEnabled(true);
			updateSetPanels(one, two);
		} else if (withinRadio.isSelected()) {
			two = false;
			clearSet(set2Entities);
			updateList(set2List, set2Entities);
			set2ClearButton.setEnabled(false);
			set2ArrowButton.setEnabled(false);
			setActiveSet(false);
			set1ClearButton.setEnabled(true);
			set1ArrowButton.setEnabled(true);
			updateSetPanels(one, two);
		} else if (selectionRadio.isSelected()) {
			setActiveSet(false);
			set1ClearButton.setEnabled(true);
			set1ArrowButton.setEnabled(true);
			set2ClearButton.setEnabled(true);
			set2ArrowButton.setEnabled(true);
			updateSetPanels(true, true);
		}
		updateComputeButton();
	}

	/**
	 * Defaults match the field initializers, so an empty profile gives the same behavior as a new
	 * dialog.
	 */
	private void loadOptions() {
		zoomToResults = getDialogProfile().getBoolean("SMView", "IC_OPTS_ZOOM_TO", true);
		showIntersection = getDialogProfile().getBoolean("SMView", "IC_OPTS_SHOW_INTER", true);
		selectedPairMode = getDialogProfile().getInteger("SMView", "IC_OPTS_SEL_PAIR", 2);
		otherPartsMode = getDialogProfile().getInteger("SMView", "IC_OPTS_THE_REST", 3);
	}

	private void clearEntityColors(Vector vset) {
		for (int i = 0; i < vset.size(); ++i) {
			VueEntity ve = (VueEntity) vset.elementAt(i);
			clearEntityColor(ve);
		}
	}

	private void setEntityColors(Vector vset, Color color) {
		for (int i = 0; i < vset.size(); ++i) {
			VueEntity ve = (VueEntity) vset.elementAt(i);
			setEntityColor(ve, color);
		}
	}

	/**
	 * Clears the pair colors and empties both slots; set changes call it first so pair colors from
	 * an earlier result do not remain.
	 */
	private void clearPairEntities() {
		for (int i = 0; i < pairEntities.length; ++i) {
			if (pairEntities[i] == null)
				continue;
			clearEntityColor(pairEntities[i]);
			pairEntities[i] = null;
		}
	}

	/**
	 * Swaps the arrow icons, sets the tree highlight color to the set's color and replaces the
	 * viewer selection with the set's members, or null when it is empty.
	 */
	private void setActiveSet(boolean active) {
		activeSet2 = active;
		String set1Icon = active ? "DIST_ARROW_ICON_OFF" : "DIST_ARROW_ICON";
		String set2Icon = active ? "DIST_ARROW_ICON" : "DIST_ARROW_ICON_OFF";
		setLabelIcon((CAbstractLabel) set1ArrowButton, set1Icon);
		setLabelIcon((CAbstractLabel) set2ArrowButton, set2Icon);
		setSelectionProperties(Boolean.FALSE, getPairColor(active));

		VueEntity[] entities = toEntityArray(active ? set2Entities : set1Entities);
		getVue3DController().getSelector().set(entities.length == 0 ? null : entities);
	}

	/**
	 * Copies the camera and the modifiers of the view saved at compute start; pendingViewState
	 * must be set, which performDetection does before starting a job.
	 */
	private TreeModifier buildTreeModifier() {
		TreeModifier newtree = new TreeModifier();
		VueCamera camera = getVue3DController().getCamera();
		newtree.setModelTransform(camera.getModelTransform(null));
		newtree.setCameraPosition(camera.getCameraPosition(null));
		newtree.setCameraTargetPosition(camera.getCameraTargetPosition(null));
		newtree.setCameraUpDirection(camera.getCameraUpDirection(null));
		newtree.setNodeModifiers(pendingViewState.getModifiers());

		return newtree;
	}

	/** Adds new results to the results model. Also removes duplicate entry results.
	 * 
	 * @param results
	 *            The results to be added
	 * @param reset
	 *            true if previous results are to be ignored */
	private void setResults(Object[] results, boolean reset) {
		// Every call clears the description first. Null builds an empty model; an empty non-null
		// array leaves a non-empty table alone. New results whose pair key is already listed are
		// dropped: a table with 1-2 and 3-4 plus new 2-1 and 5-6 ends with three rows. The
		// incoming array is changed in place when entries are dropped.
		descriptionArea.setText("");
		if (results != null) {
			int arrayCount = (resultsModel.results == null ? 0 : resultsModel.results.length);
			int newResultsCount = results == null ? 0 : results.length;
			if (arrayCount > 0 && newResultsCount == 0)
				return;
			if (arrayCount > 0 && newResultsCount > 0) {
				boolean filtered = false;
				// prune the redundant elements
				for (int i = 0; i < newResultsCount; ++i) {
					for (int j = 0; j < arrayCount; ++j) {
						if (pairKey((Vec3DCollision) resultsModel.results[j]) == pairKey((Vec3DCollision) results[i])) {
							results[i] = null;
							filtered = true;
							break;
						}
					}
				}
				if (filtered) {
					Vector tmp = new Vector(newResultsCount);
					for (int i = 0; i < newResultsCount; ++i) {
						if (results[i] != null)
							tmp.addElement(results[i]);
					}
					newResultsCount = tmp.size();
					results = new Object[newResultsCount];
					tmp.copyInto(results);
				}
			}
			Object[] newResults = new Object[arrayCount + newResultsCount];
			if (arrayCount > 0)
				System.arraycopy(resultsModel.results, 0, newResults, 0, arrayCount);
			System.arraycopy(results, 0, newResults, arrayCount, newResultsCount);
			resultsModel = new CollisionResultTableModel(this, newResults);
		} else
			resultsModel = new CollisionResultTableModel(this, results);

		// Export is enabled only with rows. The model is replaced on each call, so single
		// selection and the widths of the first two columns are set again.
		exportButton.setEnabled(resultsModel != null && resultsModel.getRowCount() > 0);
		resultsTable.setModel(resultsModel);
		resultsTable.setSelectionMode(0);
		resultsTable.setPreferredColumnWidth(0, 115);
		resultsTable.setPreferredColumnWidth(1, 115);
		resultsTable.invalidate();
		resultsTable.validate();
		resultsTable.repaint();

		broadcastStateIfActive();
	}

	private VueEntity findEntityById(int id) {
		return findEntityInTree(getVue3DController().getVueEntity(), id);
	}

	/**
	 * Depth-first search from the given entity; returns the first match or null.
	 */
	private VueEntity findEntityInTree(VueEntity child, int id) {
		if (child.getID() == id)
			return child;
		if (child.getChildCount() > 0) {
			VueEntity subEntity;
			VueEntity[] children;
			children = child.getChildren();
			subEntity = null;
			for (int i = 0; i < child.getChildCount(); i++) {
				subEntity = findEntityInTree(children[i], id);
				if (subEntity != null)
					return subEntity;
			}
		}
		return null;
	}

	/**
	 * Builds a range from the two minimum-distance points and all intersection points; an invalid
	 * or empty range falls back to the pair's bounding box. The camera is translated so the range
	 * center moves to the origin, then the range is moved to the center's view-space position
	 * before the view extents are set.
	 */
	private void zoomToCollision() {
		PAN_CtlRange sceneExtents = null;
		int row = resultsTable.getSelectedRow();
		if (row != -1) {
			Vec3DCollision coll = getCollisionAt(row);
			if (coll == null)
				return;
			PAN_CtlMinimumDistance distData = coll.getMinimumDistance();
			if (distData == null)
				return;
			PAN_CtlPoint pt1 = distData.getFirstPosition();
			PAN_CtlPoint pt2 = distData.getSecondPosition();
			if (pt1 != null && pt2 != null) {
				PAN_CtlRange extents1 = new PAN_CtlRange(pt1, pt2);
				PAN_CtlPoint[] lines = coll.getIntersectionLines();
				for (int i = 0; lines != null && i < lines.length; ++i) {
					extents1.add(lines[i]);
				}
				// save initial scene extents
				sceneExtents = extents1.getMaxExtents(extents1);
				// normalize the range
				if (!sceneExtents.normalize() || !sceneExtents.isValidRange() || sceneExtents.isEmpty())
					sceneExtents = null;
			}
		}
		if (sceneExtents == null && pairEntities[0] != null && pairEntities[1] != null) {
			// if no results are available, display the selected pair bounding
			sceneExtents = Vue3DUtil.getBoundingBox(pairEntities);
		}
		// set the camera parameters.
		if (sceneExtents != null && sceneExtents.isValidRange()) {
			HMatrix mtx = getVue3DController().getCamera().getModelTransform(null);
			PAN_CtlPoint ptVector = sceneExtents.center();
			ptVector = mtx.transform(ptVector, null);
			getVue3DController().getCamera().translate(ptVector.scale(-1.0d), false); // move the origin

			HMatrix viewMtx = getVue3DController().getCamera().getModelViewTransform(mtx);
			ptVector = viewMtx.transform(sceneExtents.center(), ptVector);
			sceneExtents = sceneExtents.getMaxExtents(sceneExtents).moveTo(ptVector);
			// set the view since the camera axes changed
			if (sceneExtents.isValidRange())
				getVue3DController().setViewExtents(sceneExtents);
		}
	}

	protected CComponent[] getStateComponents() {
		return new CComponent[] { allToAllRadio, againstRestRadio, withinRadio, selectionRadio,
				toleranceUnit.getTextField(), unitComboBox, set1ArrowButton, set1ClearButton, set1List,
				set2ArrowButton, set2ClearButton, set2List, exportButton, resultsTable, descriptionArea,
				getButton(COMPUTE_INDEX), getButton(RESET_INDEX) };
	}

	protected int getDialogType() {
		return 0;
	}

	/**
	 * For compute-change states, adds the result array, the selected row and the current view
	 * options under the private keys that setDialogState reads back.
	 */
	public DialogState getDialogState(int change) {
		DialogState state = super.getDialogState(change);
		if (change == COMPUTE_INDEX) {
			Hashtable extra = (Hashtable) state.getState();
			if (resultsModel.results != null) {
				extra.put(SELECTED_ENTITIES_KEY, resultsModel.results);
				extra.put(SELECTED_ROW_KEY, new Integer(resultsTable.getSelectedRow()));
			}
			Hashtable opts = ViewOptionsDialog.readSettings(getBean());
			extra.put(OPTIONS_KEY, opts);
		}
		return state;
	}

	/**
	 * Skipped once close has started, so teardown does not publish an emptied table.
	 */
	private void broadcastStateIfActive() {
		if (!closing)
			broadcastDialogState(COMPUTE_INDEX);
	}

	/**
	 * The base state restores widgets first, and the set panels then follow the restored scope.
	 * Results go into the existing model's array; the saved row is selected with adjusting set so
	 * no action fires, and when a row was saved the highlighter is attached and the view redrawn.
	 * Saved options are kept for the next options dialog.
	 */
	public void setDialogState(DialogState state) {
		super.setDialogState(state);
		updateSetPanels(!allToAllRadio.isSelected(), selectionRadio.isSelected());

		Hashtable extra = (Hashtable) state.getState();
		if (extra == null)
			return;
		// set the results
		Object[] results = (Object[]) extra.get(SELECTED_ENTITIES_KEY);
		resultsModel.results = results;
		resultsTable.updateLayout();

		// clear the table selection first
		resultsTable.clearSelection();
		Integer indexKey = (Integer) extra.get(SELECTED_ROW_KEY);
		if (indexKey != null && indexKey.intValue() >= 0) {
			// do this silently
			resultsTable.setValueIsAdjusting(true);
			resultsTable.select(indexKey);
			resultsTable.setValueIsAdjusting(false);
			// refresh 3D view
			if (showIntersection && overlayEnabled && getTileListenerView() != null)
				attachHighlighter();
			getTileListener().redraw();
			getBean().getViewer().refresh();
		}
		// recall options on load
		savedOptions = (Hashtable) extra.get(OPTIONS_KEY);
	}

	/** Draws the lines of the selected collision in the model view.
	 * 
	 * @return <code>true</code> if the intersection was drawn, <code>false</code> otherwise. */
	private boolean drawIntersectionLines() {
		// Draws with the current GL context only; returns false without drawing when no row is
		// selected, the result has no lines, or no context is current.
		Vec3DCollision coll = null;
		PAN_CtlPoint[] lines;
		int row = resultsTable.getSelectedRow();
		if (row == -1)
			return false;
		coll = getCollisionAt(row);
		if (coll == null)
			return false;
		lines = coll.getIntersectionLines();
		if (lines == null || lines.length == 0)
			return false;
		PAN_CtlPoint ptVertex = new PAN_CtlPoint();

		// get the current GL context
		GLContext _glContext = GLContext.getCurrent();
		if (_glContext == null)
			return false;
		GL _gl = _glContext.getGL();

		Color color = getColorForIndex(6);
		if (color != null)
			_gl.glColor4f(color.getRed() / 255.0f, color.getGreen() / 255.0f, color.getBlue() / 255.0f, 1.0f);
		// Line attributes are pushed so the matching pop undoes the 3-pixel width; the finally
		// blocks keep glEnd and glPopAttrib balanced even if a vertex call throws.
		_gl.glPushAttrib(GL.GL_LINE_BIT);
		_gl.glDisable(GL.GL_LIGHTING);

		try {
			// set line thickness for better visibility
			_gl.glLineWidth(3.f);
			// GL_LINES joins the points two at a time in order, one segment per pair.
			_gl.glBegin(GL.GL_LINES);

			try {
				// Set GL vertices
				for (int i = 0; i < lines.length; i++) {
					ptVertex.setPoint(lines[i]);
					_gl.glVertex3d(ptVertex.x, ptVertex.y, ptVertex.z);
				}
			} finally {
				_gl.glEnd();
			}
		} finally {
			_gl.glPopAttrib();
		}
		return true;
	}

	/**
	 * The field check keeps the view listener from being registered twice.
	 */
	private void attachHighlighter() {
		if (viewListener == null) {
			// highlight the results
			viewListener = new CollisionDetectionViewListener(this);
			getTileListenerView().addListener(viewListener);
		}
	}

	private void detachHighlighter() {
		// remove the pair highlighter
		if (viewListener != null) {
			getTileListenerView().removeListener(viewListener);
			viewListener = null;
		}
	}

	private TileListenerView getTileListenerView() {
		Vue3DModel vue3DModel = (Vue3DModel) getVue3DController().getVueEntity();
		return (TileListenerView) vue3DModel.getPage().getView();
	}

	/**
	 * Warns and empties the table only when the view is unlocked and rows exist.
	 */
	public void clearResults() {
		if (isViewLocked())
			return;
		if (resultsModel.getRowCount() > 0) {
			// display a warning
			COptionPane op = GUIFactory.createOptionPane();
			op
					.showMessageDialog(getClientArea(), getBundleString("IC_RESULTS_NOT_VALID"),
							loadString("JVUE_SHORTNAME", "VueFrame"), 2);
			setResults((Object[]) null, false);
		}
	}

	/**
	 * A run counts as active exactly while the compute button shows the stop label.
	 */
	private boolean isDetectionRunning() {
		return stopLabel.equals(getButton(STOP_INDEX).getText());
	}

	/** Invoked when a key has been pressed. See the class description for {@link KeyEvent} for a definition of
	 * a key pressed event. */
	public void keyPressed(java.awt.event.KeyEvent evt) {
		// Delete removes the active list's selected entity from the viewer selection; any
		// exception, such as an index outside the set, is dropped.
		switch (evt.getKeyCode()) {
			case KeyEvent.VK_DELETE:
				try {
					int index = getActiveList().getSelectedIndex();
					VueEntity ve = index >= 0 ? (VueEntity) getActiveSetList().elementAt(index) : null;
					removeSelectorEntity(ve);
				} catch (Exception v) {
				}
				break;
		}
	}

	/*** Invoked when a key has been released. See the class description for {@link KeyEvent} for a definition of
	 * a key released event. */
	public void keyReleased(java.awt.event.KeyEvent e) {
	}

	public void keyTyped(java.awt.event.KeyEvent e) {
	}

	/**
	 * A one-entity selection is cleared outright; otherwise the first equal entry is set to null
	 * in the array handed back to the selector.
	 */
	private void removeSelectorEntity(VueEntity ve) {
		VueEntity[] entities1 = getVue3DController().getSelector().get();
		if (ve == null || entities1 == null)
			return;

		if (entities1.length == 1)
			entities1 = null;
		else {
			for (int i = 0; i < entities1.length; ++i) {
				if (ve.equals(entities1[i])) {
					entities1[i] = null;
					break;
				}
			}
		}
		getVue3DController().getSelector().set(entities1);
	}

	private boolean isActiveSet2() {
		return activeSet2;
	}

	private Vector getActiveSetList() {
		return isActiveSet2() ? set2Entities : set1Entities;
	}

	private CList getActiveList() {
		return isActiveSet2() ? set2List : set1List;
	}

	private Vue3DController getVue3DController() {
		return getBean().getController().get3DController();
	}

	private Color getColorForIndex(int index) {
		return SMColorsConfiguration.getColor(getDialogProfile(), index);
	}

	/** Shared method for setting icons to labels */
	private void setLabelIcon(CAbstractLabel c, String name) {
		String iconName = getBundleString(name);
		// Builds a resource path from the class's package: for
		// com.melsanor.smaction.dialogs.SMVueCollisionDetection the tokens before the class name
		// give /com/melsanor/smaction/dialogs/images/ followed by the bundle's icon name. The URL
		// fallback runs only when the class name contains a slash.
		String path = "/";
		int lastPoint = getClass().getName().lastIndexOf('/');

		StringTokenizer tokenizer = new StringTokenizer(getClass().getName().substring(lastPoint + 1), ".");
		int max = tokenizer.countTokens();
		int i = 1; // the last token is the class name
		// i starts at 1, so the loop appends max - 1 tokens and leaves out the class name.
		while (i++ < max) {
			path += tokenizer.nextToken() + "/";
		}
		// add images
		path += "images/";

		CIcon icon = null;

		// try with a simple load;
		if (icon == null) {
			icon = IconCache.loadIcon(path + iconName);
		}
		// Try another way;
		if (icon == null && lastPoint != -1) {
			String URLPath = "URL:" + getClass().getName().substring(0, lastPoint);
			icon = IconCache.loadIcon(URLPath + "/" + iconName);
			if (icon == null) {
				icon = IconCache.loadIcon(URLPath + path + iconName);
			}
		}
		if (icon != null) {
			c.setIcon(icon);
		} else {
			Messages.debugMsg("Failed to download icon from path " + iconName);
		}
	}

	/** Draws a segment between two points. */
	private boolean drawSegment(Graphics g, PAN_CtlPoint pt1, PAN_CtlPoint pt2) {
		// Projects both ends to client pixels, truncated to int, and draws three lines offset by
		// one pixel to thicken the segment. Null points are logged; any throwable returns false.
		if (pt1 == null || pt2 == null) {
			Messages.debugMsg("Failed to draw line: Input arguments are not valid");
			return false;
		}
		boolean success = true;
		try {
			int x1, y1;// First point coordinates
			int x2, y2; // Second point coordinates
			PAN_CtlPoint tempPoint = new PAN_CtlPoint();
			getVue3DController().worldToClient(pt1, tempPoint);
			x1 = (int) tempPoint.x;
			y1 = (int) tempPoint.y;
			getVue3DController().worldToClient(pt2, tempPoint);
			x2 = (int) tempPoint.x;
			y2 = (int) tempPoint.y;
			g.setColor(getColorForIndex(6));
			g.drawLine(x1 - 1, y1, x2 - 1, y2);
			g.drawLine(x1, y1, x2, y2);
			g.drawLine(x1, y1 + 1, x2 + 1, y2 + 1);
		} catch (Throwable error) {
			success = false;
		}
		return success;
	}

	private Color getPairColor(boolean activeSet2) {
		return getColorForIndex(activeSet2 ? 11 : 10);
	}

	protected void applyCalibration(double newCalibValue) {
	}

	private Profile getDialogProfile() {
		return getBean().getProfile();
	}

	private Vec3DCollision getCollisionAt(int row) {
		return (Vec3DCollision) resultsModel.getResult(row);
	}

	private void setSelectionProperties(Boolean flag, Color hilitedColor) {
		getFrame().putProperty("MODEL_TREE_DESLECTION", flag);
		getFrame().putProperty("MODEL_TREE_SLECTION_COLOR", hilitedColor);
	}

	/**
	 * Lists the entity and each collectable ancestor, nearest first, until a non-collectable one.
	 * Active-set members are bold and 2 points larger, or Dialog bold 14 when the item has no
	 * font. Item names carry the entity ID for dialogAction.
	 */
	private CPopupMenu createPopupMenu(VueEntity entity) {
		Vector vpop = getActiveSetList();
		CPopupMenu tmpPopup = GUIFactory.createPopupMenu();
		VueEntity current = entity;
		while (isCollectable(current)) {
			CMenuItem item = GUIFactory.createMenuItem();
			item.setName("000" + Integer.toString(current.getID()));
			item.setText(current.toString());
			item.addActionListener(this);
			if (findEntityInSet(vpop, current, false) != null) {
				Font f = item.getFont();
				Font newFont;
				if (f == null) {
					newFont = new Font("Dialog", Font.BOLD, 14);
				} else {
					newFont = new Font(f.getName(), Font.BOLD, f.getSize() + 2);
				}
				item.setFont(newFont);
			}
			tmpPopup.add(item);
			current = current.getParent();
		}
		return tmpPopup;
	}

	/**
	 * Selection-to-selection is the default scope until open applies the saved one. The tolerance
	 * field is wrapped in a UnitField that listens for unit changes and starts at 0.0 in the model
	 * unit.
	 */
	protected void initComponents() {
		// Creates the radio buttons from left to right.
		CButtonGroup group = GUIFactory.createButtonGroup();
		allToAllRadio = addRadioButton("ALL_TO_ALL", group, null);
		againstRestRadio = addRadioButton("SET_AGAINST_REST", group, null);
		withinRadio = addRadioButton("SET_WITHIN", group, null);
		selectionRadio = addRadioButton("SELECTION_TO_SELECTION", group, null);
		selectionRadio.setSelected(true);

		// Creates the tolerance text entry field.
		toleranceField = GUIFactory.createTextField();
		// FieldUnit for toleranceText TextField
		toleranceUnit = new UnitField(toleranceField, 1, getIntegralDigitsNumber(),
				getDigitsNumber(), getModelUnit());
		getUnitBroadCaster().addListener(toleranceUnit); // listen to units changes
		toleranceUnit.setSupportedUnits(getSupportedUnits());

		// Creates the units label and menu.
		unitLabel = createLabel("UNITS_");
		int[] unitsList = Constants.LENGTHUNITS_LIST;

		unitComboBox = GUIFactory.createComboBox();
		unitComboBox.setMaximumRowCount(4);
		unitCombo = new UnitComboController(unitComboBox, 1, unitsList, getUnitBroadCaster(),
				getModelUnit());
		toleranceUnit.setValue(0.0, getModelUnit(), getDigitsNumber()); // set tolerance text to default = 0.0

		// Defines the first set panel.
		String title = getBundleString("SET_1");

		set1Panel = GUIFactory.createPanel(new BorderLayout(5, 5));
		set1Panel.setBorder(GUIFactory.createTitledBorder(title));

		set1ClearButton = createButton("CLEAR");

		set1ArrowButton = GUIFactory.createButton();
		setLabelIcon((CAbstractLabel) set1ArrowButton, "DIST_ARROW_ICON");

		// Creates a list where components are removed. Sets the selection mode
		set1List = GUIFactory.createList();
		set1List.setSelectionMode(0);
		set1List.addKeyListener(this);

		// Defines the second set panel.
		title = getBundleString("SET_2");

		set2Panel = GUIFactory.createPanel(new BorderLayout(5, 5));
		set2Panel.setBorder(GUIFactory.createTitledBorder(title));

		set2ClearButton = createButton("CLEAR");

		set2ArrowButton = GUIFactory.createButton();
		setLabelIcon((CAbstractLabel) set2ArrowButton, "DIST_ARROW_ICON");

		// Creates a list where components are removed. Sets the selection mode
		set2List = GUIFactory.createList();
		set2List.setSelectionMode(0);
		set2List.addKeyListener(this);

		// Creates the option and export buttons and the results table.
		optionsButton = createButton("OPTIONS_");
		exportButton = createButton("EXPORT_");
		exportButton.setEnabled(false);
		resultsTable = GUIFactory.createTable();

		// Sets the auto resize mode
		resultsTable.setAutoResizeMode(0);

		// Sets the deselection policy
		resultsTable.setDeselectionEnabled(false);

		descriptionArea = GUIFactory.createTextArea();
		descriptionArea.setAlignment(0);
		descriptionArea.setEditable(false);

		// Bundle labels replace the built-in Compute and Stop text when present; they must differ,
		// because the button text tells the two states apart.
		String[] results = getButtonLabels("COMPUTE");
		if (results != null && results.length > 0) {
			computeLabel = results[0];
		}

		results = getButtonLabels("STOP");
		if (results != null && results.length > 0) {
			stopLabel = results[0];
		}

		// create the pop up menu
		popupMenu = GUIFactory.createPopupMenu();

	}

	/**
	 * Lays out the scope radios and sets with tolerance and units below them, then the results
	 * table with options, export and description; radios and buttons report their actions to this
	 * dialog.
	 */
	protected void buildDialog() {
		super.buildDialog();

		CPanel mainPanel2 = GUIFactory.createPanel(new BorderLayout(0, 0));
		mainPanel2.setBorder(null);

		CPanel mainPanel = GUIFactory.createPanel(new BorderLayout(0, 0));
		mainPanel.setBorder(null);

		// Creates the scope panel.
		String title = getBundleString("SCOPE");

		CPanel scopePanel = GUIFactory.createPanel(new BorderLayout(0, 0));
		scopePanel.setBorder(GUIFactory.createTitledBorder(title));

		// Creates the scope radio buttons panel.
		CPanel radioButtonsPanel = GUIFactory.createPanel(new StackLayout(1, 0, 5, 5));
		radioButtonsPanel.setBorder(GUIFactory.createEmptyBorder(PANEL_INSETS));
		radioButtonsPanel.add(allToAllRadio);
		allToAllRadio.addActionListener(this);
		radioButtonsPanel.add(againstRestRadio);
		againstRestRadio.addActionListener(this);
		radioButtonsPanel.add(withinRadio);
		withinRadio.addActionListener(this);
		radioButtonsPanel.add(selectionRadio);
		selectionRadio.addActionListener(this);
		scopePanel.add(radioButtonsPanel, BorderLayout.WEST);

		// Creates the minimum clearance distance panel.
		title = getBundleString("MIN_CLEARANCE_DIST");

		CPanel minimumClearanceDistancePanel = GUIFactory.createPanel(new GridLayout(1, 0, 30, 10));
		minimumClearanceDistancePanel.setBorder(GUIFactory.createTitledBorder(title));

		// Creates the tolerance text entry field panel.
		toleranceField.addTextListener(this);
		CPanel toleranceTextFieldPanel = GUIFactory.createPanel(new BorderLayout(5, 5));
		toleranceTextFieldPanel.setBorder(null);
		toleranceTextFieldPanel.add(toleranceField, BorderLayout.CENTER);
		minimumClearanceDistancePanel.add(toleranceTextFieldPanel);

		// Create the units panel.
		CPanel unitsPanel = GUIFactory.createPanel(new BorderLayout(5, 5));
		unitsPanel.setBorder(null);
		unitsPanel.add(unitLabel, BorderLayout.WEST);
		unitsPanel.add(unitComboBox, BorderLayout.CENTER);
		minimumClearanceDistancePanel.add(unitsPanel);

		mainPanel.add(minimumClearanceDistancePanel, BorderLayout.SOUTH);

		// Creates the first set buttons panel.
		CPanel set1ButtonsPanel = GUIFactory.createPanel(new GridLayout());
		set1ButtonsPanel.setBorder(null);
		set1ButtonsPanel.add(set1ArrowButton);
		set1ArrowButton.addActionListener(this);
		set1ButtonsPanel.add(set1ClearButton);
		set1ClearButton.addActionListener(this);
		set1Panel.add(set1ButtonsPanel, BorderLayout.NORTH);

		// Creates the set list scroll pane.
		CScrollPane set1ScrollPane = GUIFactory.createScrollPane(set1List);
		set1ScrollPane.setPreferredSize(LIST_SIZE);
		set1Panel.add(set1ScrollPane, BorderLayout.CENTER);

		// Creates the second set buttons panel.
		CPanel set2ButtonsPanel = GUIFactory.createPanel(new GridLayout());
		set2ButtonsPanel.setBorder(null);
		set2ButtonsPanel.add(set2ArrowButton);
		set2ArrowButton.addActionListener(this);
		set2ButtonsPanel.add(set2ClearButton);
		set2ClearButton.addActionListener(this);
		set2Panel.add(set2ButtonsPanel, BorderLayout.NORTH);

		// Creates the set list scroll pane.
		CScrollPane set2ScrollPane = GUIFactory.createScrollPane(set2List);
		set2ScrollPane.setPreferredSize(LIST_SIZE);
		set2Panel.add(set2ScrollPane, BorderLayout.CENTER);

		setsPanel = GUIFactory.createPanel(new StackLayout(2, 0, 0, 0));
		setsPanel.setBorder(null);
		setsPanel.add(set1Panel);
		setsPanel.add(set2Panel);
		scopePanel.add(setsPanel, BorderLayout.CENTER);
		mainPanel.add(scopePanel, BorderLayout.CENTER);
		mainPanel2.add(mainPanel, BorderLayout.NORTH);

		title = getBundleString("RESULTS");

		CPanel resultsTablePanel = GUIFactory.createPanel(new BorderLayout());
		resultsTablePanel.setBorder(GUIFactory.createTitledBorder(title));

		CPanel resultTopPanel = GUIFactory.createPanel(new BorderLayout(10, 10));
		resultTopPanel.setBorder(null);

		CScrollPane scrollPane = GUIFactory.createScrollPane();
		scrollPane.setPreferredSize(new java.awt.Dimension(200, 100));
		scrollPane.setViewportView(resultsTable);
		resultsTable.addActionListener(this);
		resultsTable.addMouseListener(new CollisionClickListener(this));

		resultTopPanel.add(scrollPane, BorderLayout.CENTER);

		// Creates the button group
		CPanel actionsPanel = GUIFactory.createPanel(new StackLayout(1, 5, 5, 5));
		actionsPanel.setBorder(null);
		actionsPanel.add(optionsButton);
		optionsButton.addActionListener(this);
		actionsPanel.add(exportButton);
		exportButton.addActionListener(this);
		resultTopPanel.add(actionsPanel, BorderLayout.EAST);

		resultsTablePanel.add(resultTopPanel, BorderLayout.CENTER);

		CPanel stringPanel = GUIFactory.createPanel(new BorderLayout(0, 0));
		stringPanel.setBorder(null);

		stringPanel.add(createLabel("DESCRIPTION_"), BorderLayout.NORTH);

		CScrollPane descriptionAreaScroll = GUIFactory.createScrollPane(descriptionArea);
		descriptionAreaScroll.setPreferredSize(new java.awt.Dimension(200, 75));
		stringPanel.add(descriptionAreaScroll, BorderLayout.CENTER);

		resultsTablePanel.add(stringPanel, BorderLayout.SOUTH);
		mainPanel2.add(resultsTablePanel, BorderLayout.CENTER);

		// The table starts with an empty model, which also leaves Export disabled.
		setResults((Object[]) null, false);
		// The compute button is sized to the wider of its two labels so its width stays fixed when
		// the text flips to stop during a run.
		CButton button = getButton(0);
		button.setText(computeLabel);
		java.awt.Dimension d = button.getPreferredSize();
		button.setText(stopLabel);
		java.awt.Dimension d2 = button.getPreferredSize();
		d = d.width > d2.width ? d : d2;
		button.setPreferredSize(d);
		button.setText(computeLabel);

		addCenterComponent(mainPanel2);
	}

	/**
	 * Used for every number shown or exported, with the dialog's integral and decimal digit
	 * counts.
	 */
	private String formatTolerance(double tol) {
		return Util.formatDouble(tol, getIntegralDigitsNumber(), getDigitsNumber());
	}

	/**
	 * Only a regenerate event carrying false refreshes the dialog's entity references.
	 */
	public void onFileEvent(VueEvent event) {
		super.onFileEvent(event);
		switch (event.getEvent()) {
			case VueEvent.ONREGENERATE:
				System.out.println("COLLISION ONREGENERATE: " + event);
				boolean regenerateFlag = ((Boolean) event.getParameter()).booleanValue();
				if (!regenerateFlag)
					refreshAfterRegenerate();
				break;
		}
	}

	/**
	 * Regeneration can replace entity objects, so each held reference is looked up again by ID.
	 * Set members and saved selection entries that are gone are dropped, pair and popup entities
	 * may become null, and then lists, snap tool and set colors are refreshed.
	 */
	private void refreshAfterRegenerate() {
		refreshList(set1Entities);
		refreshList(set2Entities);
		pairEntities[0] = findCurrentEntity(pairEntities[0]);
		pairEntities[1] = findCurrentEntity(pairEntities[1]);
		VueEntity[] selection = savedSelection;
		if (selection != null) {
			ArrayList al = new ArrayList();
			for (int i = 0; i < selection.length; ++i) {
				VueEntity current = findCurrentEntity(selection[i]);
				if (current != null)
					al.add(current);
			}
			savedSelection = al.size() > 0 ? (VueEntity[]) al.toArray(new VueEntity[al.size()]) : null;
		}
		popupEntity = findCurrentEntity(popupEntity);
		updateList(set1List, set1Entities);
		updateList(set2List, set2Entities);
		snapTool.reset();

		// reset the colors for the sets
		Color color = getColorForIndex(10);
		setEntityColors(set1Entities, color);
		color = getColorForIndex(11);
		setEntityColors(set2Entities, color);
	}

	private VueEntity findCurrentEntity(VueEntity temp) {
		if (temp == null)
			return null;
		return getVue3DController().findEntity(temp.getID());
	}

	/**
	 * Runs backwards so removing an entry does not shift entries still to be visited.
	 */
	private void refreshList(List vlist) {
		for (int i = vlist.size() - 1; i >= 0; --i) {
			VueEntity temp = (VueEntity) vlist.get(i);
			temp = findCurrentEntity(temp);
			if (temp != null) {
				vlist.set(i, temp);
			} else {
				vlist.remove(i);
			}
		}
	}

	/**
	 * These static bridges give package classes that are handed this dialog access to its private
	 * labels, buttons, results, cache writes and view helpers.
	 */
	static CButton getButton(SMVueCollisionDetection owner, int index) {
		return owner.getButton(index);
	}

	static String getComputeLabel(SMVueCollisionDetection owner) {
		return owner.computeLabel;
	}

	static String getStopLabel(SMVueCollisionDetection owner) {
		return owner.stopLabel;
	}

	static Vue3DController getCollisionEngine(SMVueCollisionDetection owner) {
		return owner.getVue3DController();
	}

	static TreeModifier getDetectionOptions(SMVueCollisionDetection owner) {
		return owner.buildTreeModifier();
	}

	static boolean shouldHandleViewChange(SMVueCollisionDetection owner) {
		return owner.showIntersection;
	}

	/**
	 * Draws through GL, so it must run while a GL context is current.
	 */
	static void handleViewChange(SMVueCollisionDetection owner) {
		owner.drawIntersectionLines();
	}

	static String getEntityName(SMVueCollisionDetection owner, int id) {
		VueEntity entity = owner.findEntityById(id);
		return entity != null ? entity.toString() : "";
	}

	static long getCollisionKey(SMVueCollisionDetection owner, Vec3DCollision coll) {
		return owner.pairKey(coll);
	}

	static CollisionResultTableModel getResultModel(SMVueCollisionDetection owner) {
		return owner.resultsModel;
	}

	static Vec3DCollision getCollisionAt(SMVueCollisionDetection owner, int row) {
		return owner.getCollisionAt(row);
	}

	static void showCollision(SMVueCollisionDetection owner, Vec3DCollision coll) {
		owner.showCollisionDetails(coll);
	}

	static boolean needsRefresh(SMVueCollisionDetection owner) {
		return owner.zoomToResults;
	}

	static void refresh(SMVueCollisionDetection owner) {
		owner.zoomToCollision();
	}

	static void updateResults(SMVueCollisionDetection owner, Object[] entries, boolean skipBalls, boolean replace) {
		owner.addResults(entries, skipBalls, replace);
	}

	/**
	 * Opens the same CSV export that the Export button reaches when no row needs detailed points.
	 */
	static void finishDetection(SMVueCollisionDetection owner) {
		owner.exportResultsToFile();
	}

	static void showDetails(SMVueCollisionDetection owner) {
		owner.zoomToCollision();
	}
}
