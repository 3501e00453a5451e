/*
 * Runs a non-modal dialog in which the user builds a list of alignment constraints between
 * features of the currently selected (mobile) parts and features of other parts, previews the
 * solved placement, and applies it. Picks arrive from the snap tool through onSelection and drive
 * a small state machine: the first pick chooses a mobile vertex, edge or face, the second a fixed
 * feature, and the pair becomes an AlignmentPair that is kept only if the whole set still solves.
 * Solving rebuilds the shared constraint system from the constraint list each time, then turns the
 * world-space solution into new user transforms for every mobile part. The original and solved
 * transforms are held in two arrays indexed like the selected entity array, so a preview can be
 * undone by writing the originals back. Control states are read from the "SMView" profile when the
 * dialog is built and written back when it closes.
 */
package com.melsanor.smaction.dialogs;

import com.melsanor.common.SMColorsConfiguration;
import com.melsanor.core.HMatrix;
import com.melsanor.core.PAN_CtlPoint;
import com.melsanor.dialogs.VueBasicDialog;
import com.melsanor.gui.CAbstractButton;
import com.melsanor.gui.CButton;
import com.melsanor.gui.CButtonGroup;
import com.melsanor.gui.CCheckBox;
import com.melsanor.gui.CIcon;
import com.melsanor.gui.CLabel;
import com.melsanor.gui.COptionPane;
import com.melsanor.gui.CPanel;
import com.melsanor.gui.CRadioButton;
import com.melsanor.gui.CScrollPane;
import com.melsanor.gui.CTable;
import com.melsanor.gui.CTextArea;
import com.melsanor.gui.CTimer;
import com.melsanor.gui.GUIFactory;
import com.melsanor.gui.IconCache;
import com.melsanor.gui.StackLayout;
import com.melsanor.gui.event.CListSelectionListener;
import com.melsanor.jvue3d.HighlightOptions;
import com.melsanor.jvue3d.RayTraceOptions;
import com.melsanor.jvue3d.Vue3DUtil;
import com.melsanor.jvue3d.VueConstraintSystem;
import com.melsanor.jvue3d.VueEdgeInfo;
import com.melsanor.jvue3d.VueEntity;
import com.melsanor.jvue3d.VueEntityTransform;
import com.melsanor.jvue3d.VueFaceInfo;
import com.melsanor.jvue3d.VueHighlight;
import com.melsanor.jvue3d.util.HighlightOptionsImpl;
import com.melsanor.jvue3d.util.RayTraceOptionsImpl;
import com.melsanor.smaction.SMActionPartAlignment;
import com.melsanor.smaction.mouseTools.SnapListener;
import com.melsanor.smaction.mouseTools.SnapTool;
import com.melsanor.util.Profile;
import com.melsanor.util.Resources;
import com.melsanor.vuebean.Vue3DController;
import com.melsanor.vuebean.VueMouseToolManager;
import com.melsanor.vuebean.event.VueEvent;
import com.melsanor.vuebean.event.VueModelEvent;
import com.melsanor.vuebean.event.VueModelListener;
import com.melsanor.vueframe.VueFrame;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.text.MessageFormat;
import java.util.Enumeration;
import java.util.EventObject;
import java.util.Hashtable;
import java.util.Vector;

/**
 * Listens to model events for selection changes, to table selection for the remove button, and to
 * the snap tool for picks.
 */
public class PartAlignmentDialog extends VueBasicDialog implements VueModelListener,
		CListSelectionListener, SnapListener {

	// Internal label keys mapped to resource values
	private static final String VERTEX_KEY = "SM_PARTALIGN_VERTEX";
	/**
	 * Resource keys for the three feature toggle buttons; the same keys also supply readable shape
	 * names through getShapeName.
	 */
	private static final String EDGE_KEY = "SM_PARTALIGN_EDGE";
	private static final String FACE_KEY = "SM_PARTALIGN_FACE";
	/**
	 * Resource keys passed to addRadioButton for the four constraint type radio buttons.
	 */
	private static final String PARALLEL_TYPE = "PARALLEL";
	private static final String PERPENDICULAR_TYPE = "PERPENDICULAR";
	private static final String CONCENTRIC_TYPE = "CONCENTRIC";
	private static final String COINCIDENT_TYPE = "COINCIDENT";

	/**
	 * Dialog button order; buttonAction receives an index into this array, matching APPLY_INDEX,
	 * CLOSE_INDEX and HELP_INDEX below.
	 */
	private static final String[] BUTTON_LABELS = new String[] { "APPLY", "CLOSE",
	"HELP" };

	private static final int APPLY_INDEX = 0;
	private static final int CLOSE_INDEX = 1;
	private static final int HELP_INDEX = 2;

	// States of our second "state machine" dealing with selection of objects
	private static final int STATE_SELECT_FIXED = 1;

	/**
	 * Entered when no constraint type is chosen, when no parts are selected, or just before a
	 * finished pair is added; neither selector button shows as active in this state.
	 */
	private static final int STATE_DONE = 2; // Non-displayed state

	/**
	 * Besides naming a selection state, this value picks the mobile side when building the label
	 * and button panels.
	 */
	private static final int STATE_SELECT_MOBILE = 0;

	/**
	 * Preferred widths of the constraint and anti-aligned columns, applied once when the table
	 * model is first created.
	 */
	private static final int CONSTRAINT_COLUMN_WIDTH = 125;
	private static final int ALIGN_COLUMN = 1;
	private static final int ALIGN_COLUMN_WIDTH = 75;

	/**
	 * Passed to RayTraceOptionsImpl in configureSnap for every snap configuration.
	 */
	private static final int SNAP_TOLERANCE = 5;

	private static final int SNAP_PRECISION = 5;

	private CTextArea infoTextArea;

	private CButton mobileButton;

	private CButton mobileVertexButton;

	private CButton mobileEdgeButton;

	private CButton mobileFaceButton;

	private CButton fixedButton;

	private CButton fixedVertexButton;

	private CButton fixedEdgeButton;

	private CButton fixedFaceButton;

	private CIcon arrowOnIcon;

	private CIcon arrowOffIcon;

	private CRadioButton parallelRadio;

	private CRadioButton perpendicularRadio;

	private CRadioButton concentricRadio;

	private CRadioButton coincidentRadio;

	private CRadioButton alignedRadio;

	private CRadioButton antiAlignedRadio;

	private CTable constraintTable;

	private CButton removeButton;

	private CButton removeAllButton;

	private CCheckBox showPreviewCheckBox;

	/**
	 * Every icon name whose load returned a non-null icon is added here, once per load, so
	 * releaseIcons pairs each load with one release; the same name can appear many times because
	 * getShapeName loads resources again on each call.
	 */
	private Vector loadedIconNames = new Vector();

	private SMActionPartAlignment alignmentAction;

	private SnapTool snapTool;

	/**
	 * Parts selected in the 3D view when the selection was last loaded, or null when none; the two
	 * transform arrays are indexed in step with it.
	 */
	private VueEntity[] selectedEntities;

	/**
	 * Feature picked on the mobile parts in the first selection step; null until picked and
	 * cleared by resetSelection.
	 */
	private VueEntity mobileEntity;

	private HighlightOptions mobileHighlight;

	private HighlightOptions hoverHighlight;

	/**
	 * Feature picked as the fixed side in the second step; null until picked and cleared by
	 * resetSelection.
	 */
	private VueEntity fixedCandidate;

	private HighlightOptions fixedHighlight;

	/**
	 * Guards snapActive so the snap tool is registered with, or removed from, the mouse tool
	 * manager only on a real change.
	 */
	private final Object snapLock = new Object();

	private boolean snapActive = false;

	/**
	 * Current step of the pick state machine: STATE_SELECT_MOBILE, STATE_SELECT_FIXED or
	 * STATE_DONE.
	 */
	private int selectionState;

	/**
	 * AlignmentPair objects in table row order; the table model is built on this same vector, so
	 * row indices index it directly.
	 */
	private Vector constraints = new Vector();

	// True once the current constraints have been solved and applied to the
	// parts
	private boolean tableDirty = false;

	/**
	 * User transforms of the mobile parts at load time, or after the last apply;
	 * restoreOriginalTransforms writes these back to undo a preview.
	 */
	private HMatrix[] mobileOriginalTransforms;

	/**
	 * Solved user transforms filled by computeEntityTransforms and written to the parts when an
	 * animation is cut short.
	 */
	private HMatrix[] mobileTransforms;

	/**
	 * Solution matrix kept only while a preview is shown; applyConstraintSet passes it on so
	 * recorded face geometry is moved by the solution.
	 */
	private HMatrix previewMatrix = null;

	// Picked faces of unknown shape with a point and a direction for each;
	// cleared when the constraints are applied.
	private Hashtable pickedFaces = new Hashtable();

	/**
	 * Non-null while a preview animation is running; applyPreview and animateToSolution stop it
	 * before starting a new one.
	 */
	CTimer animationTimer = null;

	public PartAlignmentDialog(VueFrame frame, SMActionPartAlignment alignment) {
		// The dialog layout itself is built later in buildDialog, which creates the controls and
		// the snap tool.
		super(frame, "PARTALIGNMENT", BUTTON_LABELS, null, true);

		// Non-modal so the user can keep picking features in the 3D view while the dialog is open.
		setModal(false);

		alignmentAction = alignment;

		// Registers for selection changes; close removes this listener again.
		getFrame().getVueBroadcaster().addModelListener(this);

	}

	/**
	 * Must run before any panel builder, since those builders only place the controls created
	 * here. Only the mobile selector button gets an action listener, so clicking the fixed
	 * selector does nothing.
	 */
	private void createControls() {

		infoTextArea = GUIFactory.createTextArea();
		infoTextArea.setEditable(false);
		infoTextArea.setPreferredSize(new Dimension(300, 50));
		infoTextArea.setBackground(getCenterPanel().getBackground());
		infoTextArea.setLineWrap(true);
		infoTextArea.setWrapStyleWord(true);

		// Both arrow icons are optional; setSelectorButton falls back to a text caption when the
		// matching icon failed to load.
		String offIconName = getString("DIST_ARROW_ICON_OFF");

		arrowOffIcon = IconCache.loadIcon(offIconName);

		String onIconName = getString("DIST_ARROW_ICON");

		arrowOnIcon = IconCache.loadIcon(onIconName);

		if (arrowOffIcon != null)
			loadedIconNames.addElement(offIconName);

		if (arrowOnIcon != null)
			loadedIconNames.addElement(onIconName);

		mobileButton = GUIFactory.createButton();
		mobileButton.addActionListener(this);

		fixedButton = GUIFactory.createButton();

		// Mobile and fixed toggle sets are built from the same keys, so each pair shares icon and
		// tool tip while holding separate selection states.
		mobileVertexButton = createIconButton(VERTEX_KEY);

		mobileEdgeButton = createIconButton(EDGE_KEY);

		mobileFaceButton = createIconButton(FACE_KEY);

		fixedVertexButton = createIconButton(VERTEX_KEY);

		fixedEdgeButton = createIconButton(EDGE_KEY);

		fixedFaceButton = createIconButton(FACE_KEY);

		CButtonGroup group = GUIFactory.createButtonGroup();

		// All four constraint type radios share one group, so at most one type is selected;
		// getConstraintType reads them in order.
		parallelRadio = addRadioButton(PARALLEL_TYPE, group, null);

		parallelRadio.addActionListener(this);

		perpendicularRadio = addRadioButton(PERPENDICULAR_TYPE, group, null);

		perpendicularRadio.addActionListener(this);

		concentricRadio = addRadioButton(CONCENTRIC_TYPE, group, null);

		concentricRadio.addActionListener(this);

		coincidentRadio = addRadioButton(COINCIDENT_TYPE, group, null);

		coincidentRadio.addActionListener(this);

		// The info text area borrows the radio button font so its prompts match the other
		// controls.
		Font font = parallelRadio.getFont();

		if (font != null)
			infoTextArea.setFont(font);

		CButtonGroup group1 = GUIFactory.createButtonGroup();

		// A separate group, so the aligned or anti-aligned choice is independent of the constraint
		// type.
		alignedRadio = addRadioButton("ALIGNED", group1, null);

		antiAlignedRadio = addRadioButton("ANTIALIGNED", group1, null);

		constraintTable = GUIFactory.createTable();

		constraintTable.addActionListener(this);

		constraintTable.setSelectionMode(2);

		// Starts enabled; refreshConstraintTable, called from reset, sets it from the table
		// selection.
		removeButton = createButton("REMOVE");

		removeButton.addActionListener(this);

		removeAllButton = createButton("REMOVEALL");

		removeAllButton.addActionListener(this);

		showPreviewCheckBox = createCheckBox("SHOW_PREVIEW");

		showPreviewCheckBox.addActionListener(this);

	}

	// Sets the button's icon and tool tip if one can be found in the resources
	private CButton createIconButton(String key) {

		// The new button starts unselected; restoreProfileSettings later sets each toggle from the
		// profile.
		CButton button = GUIFactory.createButton();

		Object[] os = loadButtonResource(key);

		// The icon may be null when the resource names no loadable icon.
		button.setIcon((CIcon) os[0]);

		if (os[1] != null)
			button.setToolTipText((String) os[1]);

		button.addActionListener(this);

		button.setPreferredSize(new Dimension(30, 30));

		setButtonState(button, false);

		return button;
	}

	// Loads the resource data, registers any icon with the cache.
	// Index 0 is the icon or null, 1 is the tool tip or null
	private final Object[] loadButtonResource(String key) {

		// Load the stringBuffer
		StringBuffer buffer = Resources.loadDialogStringBuffer(key);

		// Skip the name
		Resources.nextPart(buffer);

		// Load the icon name
		String iconName = Resources.nextPart(buffer);

		// The resource buffer holds name, icon name and tool tip in that order; the name part is
		// skipped and the icon name is read second.
		CIcon icon = IconCache.loadIcon(iconName);

		if (icon != null)
			loadedIconNames.addElement(iconName);

		// Load the tool tip
		String tooltip = Resources.nextPart(buffer);

		// Create the array
		Object[] result = new Object[] { icon, tooltip };

		return result;
	}

	// Release all the icons we loaded
	private void releaseIcons() {

		// Called from close after super.close so the icons stay cached while the dialog is still
		// shown.
		Enumeration enumeration = loadedIconNames.elements();

		while (enumeration.hasMoreElements())
			IconCache.releaseIcon((String) enumeration.nextElement());

		loadedIconNames.removeAllElements();

	}

	/**
	 * Feature toggles are plain buttons, so the selected look is given by a raised bevel border
	 * and the unselected look by an etched border; the selected flag itself is what
	 * getSelectableShapes reads.
	 */
	private void setButtonState(CAbstractButton button, boolean selected) {

		button.setSelected(selected);

		if (button instanceof CButton) {

			if (selected)
				button.setBorder(GUIFactory.createBevelBorder(
						1, Color.white, Color.lightGray,
						Color.black, Color.darkGray));

			else
				button.setBorder(GUIFactory.createEtchedBorder());

		}

		// Set for every button type, not just CButton, so a border is drawn in both states.
		button.setBorderPainted(true);

	}

	/**
	 * Order matters: controls must exist before the panels place them, and restoreProfileSettings
	 * runs last because it selects those controls, creates the snap tool and calls reset.
	 */
	protected void buildDialog() {

		super.buildDialog(); // Build default dialog

		createControls();

		CPanel panel = GUIFactory.createPanel(new GridBagLayout());

		GridBagConstraints constraints = new GridBagConstraints();

		// Three rows in one column: the prompt text on row 0, the definition panel on row 1 and
		// the constraint list on row 2.
		constraints.gridx = 0;
		constraints.gridy = 0;
		constraints.fill = GridBagConstraints.HORIZONTAL;
		constraints.insets.top = 5;

		panel.add((Component) infoTextArea, constraints);

		constraints.insets.bottom = 2;
		constraints.insets.top = 0;

		constraints.gridy = 1;

		panel.add((Component) createConstraintDefinitionPanel(), constraints);

		constraints.gridy = 2;
		constraints.insets.bottom = 2;

		panel.add((Component) createConstraintsPanel(), constraints);

		addCenterComponent(panel);

		restoreProfileSettings();

	}

	/**
	 * The geometry panel sits on row 3 spanning two columns, below the constraint type and
	 * alignment type panels that share row 0.
	 */
	private CPanel createConstraintDefinitionPanel() {

		CPanel panel = createTitledPanel("CONSTRAINT_DEFINITION");

		panel.setLayout(new GridBagLayout());

		GridBagConstraints constraints = new GridBagConstraints();

		CPanel geometryPanel = createGeometryPanel();

		CPanel constraintTypePanel = createConstraintTypePanel();

		CPanel alignmentTypePanel = createAlignmentTypePanel();

		constraints.gridx = 0;
		constraints.gridy = 3;
		constraints.fill = GridBagConstraints.BOTH;
		constraints.weightx = 1;
		constraints.gridwidth = 2;
		constraints.insets.left = 5;
		constraints.insets.right = 5;

		panel.add((Component) geometryPanel, constraints);

		constraints.gridx = 0;
		constraints.gridy = 0;
		constraints.gridwidth = 1;

		panel.add((Component) constraintTypePanel, constraints);

		constraints.gridx = 1;

		panel.add((Component) alignmentTypePanel, constraints);

		return panel;
	}

	/**
	 * Mobile side in column 0 and fixed side in column 1, each with its selector label above its
	 * row of feature toggles.
	 */
	private CPanel createGeometryPanel() {

		CPanel panel = createTitledPanel("GEOMETRY");

		panel.setLayout(new GridBagLayout());

		GridBagConstraints constraints = new GridBagConstraints();

		constraints.gridx = 0;
		constraints.gridy = 0;
		constraints.anchor = GridBagConstraints.CENTER;
		constraints.insets.bottom = 2;
		constraints.insets.right = 25;
		constraints.weightx = 1;

		panel.add((Component) createSideLabelPanel(STATE_SELECT_MOBILE),
				constraints);

		constraints.gridy = 1;

		panel.add((Component) createSideButtonPanel(STATE_SELECT_MOBILE),
				constraints);

		constraints.gridy = 0;
		constraints.gridx = 1;
		constraints.insets.right = 3;

		panel.add((Component) createSideLabelPanel(STATE_SELECT_FIXED),
				constraints);

		constraints.gridy = 1;

		panel.add((Component) createSideButtonPanel(STATE_SELECT_FIXED),
				constraints);

		return panel;
	}

	/**
	 * Puts the side's selector button beside a MOBILE or FIXED caption.
	 */
	private CPanel createSideLabelPanel(int state) {

		CPanel panel = GUIFactory.createPanel();

		CButton button = (state == STATE_SELECT_MOBILE) ? mobileButton
				: fixedButton;

		CLabel label = GUIFactory
				.createLabel((state == STATE_SELECT_MOBILE) ? getString("MOBILE")
						: getString("FIXED"));

		panel.setLayout(new GridBagLayout());

		GridBagConstraints constraints = new GridBagConstraints();

		constraints.gridx = 0;
		constraints.gridy = 0;

		constraints.anchor = GridBagConstraints.EAST;
		panel.add((Component) button);

		constraints.anchor = GridBagConstraints.WEST;
		constraints.gridx = 1;

		panel.add((Component) label);

		return panel;
	}

	/**
	 * Returns the vertex, edge and face toggles of one side in a single row.
	 */
	private CPanel createSideButtonPanel(int state) {

		boolean mobile = (state == STATE_SELECT_MOBILE) ? true : false;

		CPanel panel = GUIFactory.createPanel();

		panel.setBorder(null);

		panel.setLayout(new GridBagLayout());

		GridBagConstraints constraints = new GridBagConstraints();

		constraints.gridx = 0;
		constraints.gridy = 0;
		constraints.insets.left = 2;
		constraints.insets.right = 2;

		panel.add((Component) (mobile ? mobileVertexButton : fixedVertexButton),
				constraints);

		constraints.gridx = 1;

		panel.add((Component) (mobile ? mobileEdgeButton : fixedEdgeButton),
				constraints);

		constraints.gridx = 2;

		panel.add((Component) (mobile ? mobileFaceButton : fixedFaceButton),
				constraints);

		return panel;
	}

	/**
	 * The stacking order puts coincident first, unlike the numeric order used by
	 * getConstraintType.
	 */
	private CPanel createConstraintTypePanel() {

		CPanel panel = createTitledPanel("CONSTRAINT_TYPE");

		panel.setLayout(new StackLayout(1, 0, 3, 2));

		panel.add((Component) coincidentRadio);

		panel.add((Component) parallelRadio);

		panel.add((Component) perpendicularRadio);

		panel.add((Component) concentricRadio);

		return panel;
	}

	private CPanel createAlignmentTypePanel() {

		CPanel panel = createTitledPanel("ALIGNMENT_TYPE");

		panel.setLayout(new StackLayout(1, 0, 3, 2));

		panel.add((Component) alignedRadio);

		panel.add((Component) antiAlignedRadio);

		return panel;
	}

	/**
	 * The scroll pane spans two rows beside the two remove buttons, with the preview check box
	 * underneath on the left.
	 */
	private CPanel createConstraintsPanel() {

		CPanel panel = createTitledPanel("CONSTRAINTS");

		panel.setLayout(new GridBagLayout());

		GridBagConstraints constraints = new GridBagConstraints();

		CScrollPane scrollPane = GUIFactory
				.createScrollPane(constraintTable);

		scrollPane.setPreferredSize(new Dimension(205, 80));

		constraints.gridx = 0;
		constraints.gridy = 0;
		constraints.gridheight = 2;
		constraints.insets.left = 5;
		constraints.insets.right = 5;
		constraints.fill = GridBagConstraints.HORIZONTAL;

		panel.add((Component) scrollPane, constraints);

		constraints.gridx = 1;
		constraints.gridheight = 1;

		panel.add((Component) removeButton, constraints);

		constraints.gridy = 1;

		panel.add((Component) removeAllButton, constraints);

		constraints.gridx = 0;
		constraints.gridy = 2;
		constraints.anchor = GridBagConstraints.WEST;

		panel.add((Component) showPreviewCheckBox, constraints);

		return panel;
	}

	/**
	 * A missing constraint type defaults to 3 (coincident). A saved value of -1, stored when no
	 * type was selected, matches no case, leaves every radio unselected and makes resetSelection
	 * enter STATE_DONE.
	 */
	private void restoreProfileSettings() {

		Profile profile = getBean().getProfile();

		switch (profile.getInteger("SMView", "SM_PARTALIGN_CONSTRAINT_TYPE",
				3)) {

		case 0:
			parallelRadio.setSelected(true);
			break;

		case 1:
			perpendicularRadio.setSelected(true);
			break;

		case 2:
			concentricRadio.setSelected(true);
			break;

		case 3:
			coincidentRadio.setSelected(true);
			break;

		}

		// Alignment type 1 selects aligned, 2 anti-aligned, matching how saveProfileSettings
		// stores it.
		switch (profile.getInteger("SMView", "SM_PARTALIGN_ALIGN_TYPE", 1)) {

		case 1:
			alignedRadio.setSelected(true);
			break;

		case 2:
			antiAlignedRadio.setSelected(true);
			break;

		}

		// All six feature toggles default to selected when the profile has no value.
		setButtonState(mobileVertexButton, profile.getBoolean("SMView",
				"SM_PARTALIGN_MOBILE_VERTEX", true));

		setButtonState(mobileEdgeButton, profile.getBoolean("SMView",
				"SM_PARTALIGN_MOBILE_EDGE", true));

		setButtonState(mobileFaceButton, profile.getBoolean("SMView",
				"SM_PARTALIGN_MOBILE_FACE", true));

		setButtonState(fixedVertexButton, profile.getBoolean("SMView",
				"SM_PARTALIGN_FIXED_VERTEX", true));

		setButtonState(fixedEdgeButton, profile.getBoolean("SMView",
				"SM_PARTALIGN_FIXED_EDGE", true));

		setButtonState(fixedFaceButton, profile.getBoolean("SMView",
				"SM_PARTALIGN_FIXED_FACE", true));

		showPreviewCheckBox.setSelected(profile.getBoolean("SMView",
				"SM_PARTALIGN_SELECT_PREVIEW", true));

		// The snap tool exists only from here on, so getSnapTool returns null until the dialog has
		// been built.
		snapTool = new SnapTool(getFrame(), true);

		snapTool.addSnapListener(this);

		// Loads the current selection and starts the first pick step with an empty constraint
		// list.
		reset();

	}

	// This is called when one of the buttons on this panel is pressed.
	protected void dialogAction(ActionEvent e) {

		// Dispatches on the control that fired; dialog buttons such as Apply arrive through
		// buttonAction instead.
		Object source = e.getSource();

		// Choose which part to edit
		if (source == mobileButton) {

			// Clicking the mobile selector discards any partial pick, since resetSelection
			// follows.
			handleMobileButton((CButton) source);

			resetSelection();

		}

		// Toggle snap to mobile selected parts
		else if (source == mobileVertexButton || source == mobileEdgeButton
				|| source == mobileFaceButton) {

			CButton button = (CButton) source;

			// Changing a mobile toggle restarts picking so the mobile highlight and snap filter
			// are rebuilt from the new toggle set.
			setButtonState(button, !button.isSelected());

			resetSelection();
		}

		// Toggle snap to subsequently selected parts
		else if (source == fixedVertexButton || source == fixedEdgeButton
				|| source == fixedFaceButton) {

			CButton button = (CButton) source;

			setButtonState(button, !button.isSelected());

			// A fixed toggle keeps the mobile pick and only refreshes the fixed candidates, and
			// only while a fixed pick is awaited.
			if (selectionState == STATE_SELECT_FIXED)
				highlightFixedCandidates(); // Rebuild highlight
		} else if (source == removeButton) {

			removeSelectedConstraints();

			resetSelection(); // Reset if we were making a selection
		} else if (source == removeAllButton) {

			removeAllConstraints();

			resetSelection();
		}

		// Toggle whether preview is shown when selecting
		else if (source == showPreviewCheckBox) {

			// Unchecking leaves the parts at their original transforms; checking solves and
			// animates again when there is at least one constraint.
			clearPreview();

		} else if (source == parallelRadio || source == perpendicularRadio
				|| source == concentricRadio || source == coincidentRadio) {

			// Without a mobile pick a type change restarts picking; with one, the pick is kept and
			// fixed candidates are rebuilt for the new type.
			if (getMobileEntity() == null) // Reset selection from first state
				resetSelection();

			// Changing from one constraint to another when two parts are
			// selected
			else {

				updateStatusMessage();

				highlightFixedCandidates(); // Rebuild highlight

			}

		} else if (source == constraintTable) {

			// A table action can change the selected rows, so the remove button state is
			// refreshed.
			updateRemoveButton();

		}

	}

	// Change the current state of the first "state machine" which deals with
	// mobile or fixed selection tool
	private void handleMobileButton(CButton button) {

		// Hitting the mobile button only takes us forward in the state machine
		// or resets the second state machine
		if (getMobileEntities() == null)
			return;

		// Only the mobile selector leads here; it returns the state machine to the first step when
		// parts are selected.
		if (button == mobileButton)
			setSelectionState(STATE_SELECT_MOBILE);

	}

	/**
	 * Both selector buttons are refreshed, so STATE_DONE shows both as inactive.
	 */
	private void setSelectionState(int state) {

		selectionState = state;

		setSelectorButton(STATE_SELECT_MOBILE, state == STATE_SELECT_MOBILE);

		setSelectorButton(STATE_SELECT_FIXED, state == STATE_SELECT_FIXED);

		disableSnapping();

	}

	// Manages which button is active in the first state machine
	private void setSelectorButton(int state, boolean enabled) {

		// Shows the on or off arrow icon, or the side's caption when that icon could not be
		// loaded, plus the raised or etched border for the active or idle side.
		CAbstractButton button = (state == STATE_SELECT_MOBILE) ? mobileButton
				: fixedButton;

		boolean showingIcon = false;

		// We want to change the icon showing which of the buttons is active
		if (enabled) {

			if (arrowOnIcon != null) {

				button.setIcon(arrowOnIcon);

				showingIcon = true;
			}

		} else if (arrowOffIcon != null) {

			button.setIcon(arrowOffIcon);

			showingIcon = true;

		}

		if (!showingIcon) {

			button.setText((state == STATE_SELECT_MOBILE) ? getString("MOBILE")
					: getString("FIXED"));
		}

		if (enabled)
			button.setBorder(GUIFactory.createBevelBorder(
					1, Color.white, Color.lightGray,
					Color.black, Color.darkGray));

		else
			button.setBorder(GUIFactory.createEtchedBorder());

		button.setBorderPainted(true);

	}

	/**
	 * Needs both picks. The pair is kept only when the full set including it solves; on failure a
	 * message is shown, and in both cases picking starts again.
	 */
	private void addConstraint() {

		if (mobileEntity == null || fixedCandidate == null)
			return;

		// The pair uses the constraint type and alignment chosen at the moment the second feature
		// was picked.
		AlignmentPair pair = new AlignmentPair(this, getConstraintType(),
				mobileEntity, fixedCandidate, isAntiAligned());

		// Check that the constraint is valid
		if (!applyConstraintSet(pair))
			showMessage("MSG_UNABLETOALIGN");

		else {

			constraints.addElement(pair);

			refreshConstraintTable();

		}

		resetSelection();
	}

	// Try to solve the existing constraints together with the new one
	private boolean applyConstraintSet(AlignmentPair pair) {

		// The constraint system is shared through the controller, so it is cleared and rebuilt
		// from the whole list before each solve.
		VueConstraintSystem system = getVueConstraintSystem();

		system.removeAllConstraints();

		addUnknownFaceGeometries(system, previewMatrix);

		// Add our existing constraints
		for (int i = 0; i < constraints.size(); i++) {

			AlignmentPair p = (AlignmentPair) constraints.elementAt(i);

			// The system receives the second entity of each pair before the first, in both this
			// method and applyPreview.
			system.addConstraint(p.getType(), p.getSecondEntity(), p
					.getFirstEntity(), p.isFlipped());

		}

		// Add our new constraint
		system.addConstraint(pair.getType(), pair.getSecondEntity(),
				pair.getFirstEntity(), pair.isFlipped());

		// A null solution means the set cannot be satisfied; the solve is centred on the bounding
		// box of all mobile parts.
		return system.solve(Vue3DUtil.getBoundingBox(getMobileEntities())
				.center()) != null;

	}

	/**
	 * Returns 0 parallel, 1 perpendicular, 2 concentric, 3 coincident, or -1 with no radio
	 * selected; these same codes go to the constraint system and the profile.
	 */
	private int getConstraintType() {
		return parallelRadio.isSelected() ? 0
				: perpendicularRadio.isSelected() ? 1
						: concentricRadio.isSelected() ? 2
								: coincidentRadio.isSelected() ? 3
										: -1;
	}

	private boolean isAntiAligned() {
		return antiAlignedRadio.isSelected();
	}

	// Reset the selection so the user can try again to pick parts
	private void resetSelection() {

		// Clears both picks and their highlights, then either returns to the mobile step with
		// snapping enabled or, lacking a constraint type or selected parts, stops in STATE_DONE.
		mobileEntity = null;

		fixedCandidate = null;

		VueHighlight highlight = getVueHighlight();

		if (mobileHighlight != null) {

			highlight.removeHighlight(mobileHighlight);

			mobileHighlight = null;

		}

		if (fixedHighlight != null) {

			highlight.removeHighlight(fixedHighlight);

			fixedHighlight = null;

		}

		clearHoverHighlight();

		// Remove the snap listener
		setSnapEnabled(false);

		updateStatusMessage();

		// No constraint type is selected
		if (getConstraintType() == -1) {

			setSelectionState(STATE_DONE); // A non-displayed state

			return;
		}

		// The operation is reported closed only when no constraints are pending; with pending
		// constraints it stays open until they are applied or discarded.
		if (constraints.size() <= 0)
			notifyOperationChanged(false);

		// Undoes any limits set by updateConstraintTypeButtons for the previous mobile pick.
		parallelRadio.setEnabled(true);

		perpendicularRadio.setEnabled(true);

		concentricRadio.setEnabled(true);

		coincidentRadio.setEnabled(true);

		if (getMobileEntities() != null) {

			// highlightMobileSelection also configures and enables snapping for the mobile parts.
			setSelectionState(STATE_SELECT_MOBILE);

			highlightMobileSelection(); // Reinstate our selection highlight

		} else
			setSelectionState(STATE_DONE);

	}

	// Based on the selected rows in the table, remove constraints
	private void removeSelectedConstraints() {

		// Row indices are used as vector indices. Removing from the last row back keeps earlier
		// indices valid: with ascending rows {1, 3}, index 3 goes first and then 1, whereas
		// removing 1 first would shift the former index 3 to 2.
		int[] rows = constraintTable.getSelectedRows();

		if (rows != null && rows.length > 0) {

			// Delete from bottom to top
			for (int i = rows.length - 1; i >= 0; i--)
				constraints.removeElementAt(rows[i]);

			refreshConstraintTable();

		}

	}

	// Disable remove button unless something in the table is selected
	private void updateRemoveButton() {

		// With no selected row the index is below zero, which keeps the button disabled.
		int rowIndex = constraintTable.getSelectedRow();

		removeButton.setEnabled(rowIndex >= 0 && constraints.size() > 0);
	}

	// Remove all constraints from the system
	private void removeAllConstraints() {

		constraints.removeAllElements();

		refreshConstraintTable();
	}

	// Disable remove all button unless there are items in the table
	private void updateRemoveAllButton() {

		removeAllButton.setEnabled(constraints.size() > 0);
	}

	private void updateApplyButton() {

		// The dialog buttons follow BUTTON_LABELS, so APPLY_INDEX selects the Apply button.
		getButtons()[APPLY_INDEX].setEnabled(constraints.size() > 0);

	}

	// Whenever the contents of the table changes (constraint added or removed)
	private void refreshConstraintTable() {

		// The model is created the first time only
		if (constraintTable.getTableModel() == null) {

			// Built once with the shared constraints vector, so later additions and removals
			// appear after updateLayout without a new model.
			String[] fieldNames = new String[] { getString("CONSTRAINTS"),
					getString("ANTIALIGNED") };

			PartAlignmentTableModel model = new PartAlignmentTableModel(this,
					constraints, fieldNames);

			constraintTable.setModel(model);

			constraintTable.setPreferredColumnWidth(0, CONSTRAINT_COLUMN_WIDTH);

			constraintTable.setPreferredColumnWidth(1, ALIGN_COLUMN_WIDTH);

		}

		constraintTable.updateLayout();

		updateRemoveButton();

		updateRemoveAllButton();

		// Marks the list as not yet solved, so the clearPreview call below solves again when the
		// preview is shown.
		tableDirty = false;

		updateApplyButton();

		clearPreview();

	}

	// Readable name of the given entity type
	private String getShapeName(int shapeType) {

		Object[] resource = null;

		String shapeName = null;

		switch (shapeType) {

		case 7: {
			resource = loadButtonResource(FACE_KEY);
			shapeName = (String) resource[1];
			if (shapeName == null)
				shapeName = "Face"; // Non-I18N
			break;
		}

		case 8: {
			resource = loadButtonResource(EDGE_KEY);
			shapeName = (String) resource[1];
			if (shapeName == null)
				shapeName = "Edge"; // Non-I18N
			break;
		}

		case 9: {
			resource = loadButtonResource(VERTEX_KEY);
			shapeName = (String) resource[1];
			if (shapeName == null)
				shapeName = "Vertex"; // Non-I18N
			break;
		}

		default:
			shapeName = "";
		}
		return shapeName;
	}

	// Restore the original transforms and reapply the preview if it is shown
	private void clearPreview() {

		// Parts go back to their originals first, since computeEntityTransforms builds on each
		// part's current user transform.
		restoreOriginalTransforms();

		previewMatrix = null;

		if (showPreviewCheckBox.isSelected() && constraints.size() > 0)
			applyPreview();
	}

	/**
	 * Index comes from the BUTTON_LABELS order.
	 */
	protected void buttonAction(int index) {

		switch (index) {

		case CLOSE_INDEX:
			close();
			break;

		case HELP_INDEX:
			getFrame().showHelp();
			break;

		case APPLY_INDEX:
			applyConstraints();
			break;

		}

	}

	// Sets up the final alignment, also resets selection etc.
	private void applyConstraints() {

		// Clearing previewMatrix first means a fresh solve ignores any earlier preview; when the
		// preview is already on screen, applyPreview returns at once and its solved transforms are
		// kept.
		previewMatrix = null;

		applyPreview();

		// The solved transforms become the new originals, so later restores return to the applied
		// positions instead of the pre-alignment ones.
		resetMatrices();

		notifyOperationChanged(false);

		constraints.removeAllElements();

		// Recorded face points belong to the applied set and are dropped with it.
		pickedFaces.clear();

		// Only the layout is refreshed, not refreshConstraintTable, so the parts are not sent back
		// through clearPreview.
		constraintTable.updateLayout();

		updateRemoveButton();

		updateRemoveAllButton();

		updateApplyButton();

	}


	// Setup a new set of matrices after a successful operation so that we can
	// do another
	private void resetMatrices() {

		// Copies each solved matrix into the original array at the same index; both arrays were
		// sized from the same selection.
		for (int i = 0; i < mobileOriginalTransforms.length; i++)
			mobileOriginalTransforms[i] = new HMatrix(mobileTransforms[i]);

	}

	// Solves the current constraints and moves the mobile parts to the solution
	private void applyPreview() {

		// A list already solved and applied is not solved again.
		if (tableDirty)
			return; // Nothing to do

		// An unfinished animation is stopped and the previous solved transforms are written at
		// once, so no part is left between positions.
		if (animationTimer != null) {

			// Stop the running animation
			animationTimer.stop();
			animationTimer = null;

			// Get the real matrices back on the entities
			VueEntity[] entities = getMobileEntities();

			if (entities != null) {

				for (int i = 0; i < entities.length; i++)
					entities[i].getEntityTransform().setUserTransform(
							mobileTransforms[i]);

			}

		}

		VueConstraintSystem system = getVueConstraintSystem();

		system.removeAllConstraints();

		// Recorded face geometry is used unmoved, because the parts start this solve from their
		// current transforms.
		addUnknownFaceGeometries(system, (HMatrix) null);

		// Add our existing constraints
		for (int i = 0; i < constraints.size(); i++) {

			AlignmentPair p = (AlignmentPair) constraints.elementAt(i);

			system.addConstraint(p.getType(), p.getSecondEntity(), p
					.getFirstEntity(), p.isFlipped());

		}

		HMatrix matrix = system.solve(Vue3DUtil.getBoundingBox(
				getMobileEntities()).center());

		if (matrix != null) {

			computeEntityTransforms(matrix);

			// computeEntityTransforms runs first so mobileTransforms holds the targets before the
			// animation begins.
			animateToSolution(matrix);

			tableDirty = true;

			// Keeping the matrix only while the preview is visible lets applyConstraintSet account
			// for the moved faces when a further constraint is checked.
			if (showPreviewCheckBox.isSelected())
				previewMatrix = matrix;
		}

		else
			showMessage("MSG_UNABLETOALIGN"); // Failed to align msg
	}

	// Registers the picked faces of unknown shape, moved by m if given
	private void addUnknownFaceGeometries(VueConstraintSystem system, HMatrix m) {

		// Each face of unknown shape picked by the user is registered with its hit point at index
		// 0 and its normal at index 1. With a matrix, the point gets the full transform and the
		// normal only the relative one, which leaves out translation.
		Hashtable table = pickedFaces;

		Enumeration e = table.keys();

		while (e.hasMoreElements()) {

			VueEntity entity = (VueEntity) e.nextElement();

			PAN_CtlPoint[] points = (PAN_CtlPoint[]) table.get(entity);

			if (m != null) {

				// Construct new matrices if constraint solution present, since
				// solution is being previewed.
				system.addUnknowFaceGeometry(entity, m.transform(points[0],
						null), m.transformRelative(points[1], null));

			} else
				system.addUnknowFaceGeometry(entity, points[0], points[1]);

		}
	}

	// Get the user transforms on the mobile entities appropriate to the
	// solution
	private void computeEntityTransforms(HMatrix m) {

		// For each mobile part the world solution is turned into its parent's frame and composed
		// before the part's existing user transform; a part without one receives the converted
		// solution itself. Results land at the same index in mobileTransforms.
		VueEntity[] entities = getMobileEntities();

		for (int i = 0; i < entities.length; i++) {

			HMatrix solution = new HMatrix(m);

			if (entities[i].getParent() != null)
				solution = toParentLocal(entities[i], solution);

			HMatrix tm = entities[i].getEntityTransform().getUserTransform(
					null);

			// When the entity has no user transform, the solution itself is stored for it.
			if (tm != null)
				tm = solution.mult(tm);
			else
				tm = solution;

			mobileTransforms[i] = tm;

		}

	}

	// Get the correction that produces the solution m with this entity
	// as a leaf of the assemblies.
	private HMatrix toParentLocal(VueEntity entity, HMatrix m) {

		// Concatenate local transforms from parent back to root
		if (entity.getParent() != null) {

			// With parent complete transform C and world move M, the result is C⁻¹·M·C, the same
			// move expressed in the parent's frame; when C is null, M is returned unchanged.
			HMatrix tree = new HMatrix();

			VueEntityTransform transformObj = entity.getParent()
					.getEntityTransform();

			HMatrix complete = transformObj.getCompleteTransform(tree);

			if (complete != null) {

				tree = m.mult(complete);

				m = complete.invert().mult(tree);

			}

		}

		return m;
	}

	/**
	 * Captures each part's current user transform as the starting point and drives
	 * AlignmentAnimator from a timer that fires every 15 ms until it is stopped.
	 */
	private void animateToSolution(HMatrix m) {

		if (animationTimer != null)
			animationTimer.stop();

		long startTime = System.currentTimeMillis();

		VueEntity[] entities = getMobileEntities();

		HMatrix[] matrices = new HMatrix[entities.length];

		for (int i = 0; i < matrices.length; i++) {

			VueEntityTransform transform = entities[i].getEntityTransform();

			matrices[i] = transform.getUserTransform(null);

		}

		animationTimer = GUIFactory.createTimer(15, new AlignmentAnimator(this,
				startTime,entities, m, matrices));

		animationTimer.setRepeats(true);

		animationTimer.restart();

	}

	// Gets the parts back to where they are before a preview, if any
	private void restoreOriginalTransforms() {

		// Resetting the flag lets the next applyPreview solve again for the restored parts.
		tableDirty = false;

		VueEntity[] entities = getMobileEntities();

		if (entities != null) {

			for (int i = 0; i < entities.length; i++)
				entities[i].getEntityTransform().setUserTransform(
						mobileOriginalTransforms[i]);
		}

	}

	// Something else in the system affecting parts in this dialog? Close this
	// dialog.
	public void onFileEvent(VueEvent event) {

		// Any session, file, setting-file or page change closes the dialog; the list is emptied
		// first so close does not ask whether to apply.
		switch (event.getEvent()) {

		case VueEvent.ONCLOSESESSION:
		case VueEvent.ONSETFILE:
		case VueEvent.ONSETTINGFILE:
		case VueEvent.ONSETPAGE:
			constraints.removeAllElements();
			close();
			break;

		}

	}

	// Close the dialog. Also ask user if they want to apply any outstanding
	// constraints.
	public void close() {

		// A pending list or a half-finished pick means the operation was reported open, so it is
		// reported closed here.
		if (constraints.size() > 0 || mobileEntity != null)
			notifyOperationChanged(false);

		getFrame().getVueBroadcaster().removeModelListener(this);

		VueHighlight highlight = getVueHighlight();

		if (mobileHighlight != null) {

			highlight.removeHighlight(mobileHighlight);

			mobileHighlight = null;

		}

		if (fixedHighlight != null) {

			highlight.removeHighlight(fixedHighlight);

			fixedHighlight = null;

		}

		clearHoverHighlight();

		setSnapEnabled(false);

		getSnapTool().clear();

		// Confirm if user wants to apply changes
		if (constraints.size() > 0) {

			// When the preview is on, the parts already sit at the solution and stay there;
			// otherwise the solution is computed and applied now. Declining puts every mobile part
			// back at its original transform.
			if (confirmApply()) {

				if (!showPreviewCheckBox.isSelected())
					applyPreview();

			}

			// Remove the transforms from any outstanding preview and reset to
			// the original
			else
				restoreOriginalTransforms();

		}

		// Settings are saved before the dialog is disposed, and icons are released only
		// afterwards.
		saveProfileSettings();

		super.close();

		releaseIcons();

	}

	/**
	 * Returns true only when the first option, YES, is chosen.
	 */
	private boolean confirmApply() {

		COptionPane p = GUIFactory.createOptionPane();

		String message = getString("MSG_APPLY_CONSTRAINTS");
		Object[] options = new Object[] { getString("YES"), getString("NO") };

		return p.showOptionDialog(getOwner(), message,
				Resources.loadFrameString("JVUE_SHORTNAME"),
				0, 3,
				null, options, options[0]) == 0;
	}

	private void saveProfileSettings() {

		Profile profile = getBean().getProfile();

		// Stores -1 when no type is selected, which restoreProfileSettings then leaves unselected.
		profile
				.addInteger("SMView", "SM_PARTALIGN_CONSTRAINT_TYPE",
						getConstraintType());

		profile.addInteger("SMView", "SM_PARTALIGN_ALIGN_TYPE", alignedRadio
				.isSelected() ? 1 : 2);

		profile.addBoolean("SMView", "SM_PARTALIGN_MOBILE_VERTEX",
				mobileVertexButton.isSelected());

		profile.addBoolean("SMView", "SM_PARTALIGN_MOBILE_EDGE",
				mobileEdgeButton.isSelected());

		profile.addBoolean("SMView", "SM_PARTALIGN_MOBILE_FACE",
				mobileFaceButton.isSelected());

		profile.addBoolean("SMView", "SM_PARTALIGN_FIXED_VERTEX",
				fixedVertexButton.isSelected());

		profile.addBoolean("SMView", "SM_PARTALIGN_FIXED_EDGE", fixedEdgeButton
				.isSelected());

		profile.addBoolean("SMView", "SM_PARTALIGN_FIXED_FACE", fixedFaceButton
				.isSelected());

		profile.addBoolean("SMView", "SM_PARTALIGN_SELECT_PREVIEW",
				showPreviewCheckBox.isSelected());

	}

	// Model changed: could be a different set of selectable parts. If a
	// different set is selected, respond to it.
	public void onModelEvent(VueModelEvent event) {

		// A new selection replaces the mobile parts and their transform arrays and restarts
		// picking; existing constraints stay in the list.
		switch (event.getType()) {

		case VueModelEvent.ONSELECTIONCHANGED:
			loadSelectedEntities();
			resetSelection();
			updateStatusMessage();
			break;

		}

	}

	// Table selection has changed
	public void valueChanged(EventObject e) {

		// Keeps the remove button in step with the table selection.
		updateRemoveButton();
	}

	// Use the highlight API to show selectable feature on the entities. Note
	// that we show only eligible features given the part(s) already selected.
	private HighlightOptions createSelectionHighlight(VueEntity[] entities) {

		// Faces are left out of the highlight shapes, so only vertex and edge toggles count here;
		// with neither selected no highlight is added and null is returned. The colour follows the
		// first shape: with vertex off and edge on, shapes are {8} and colour number 8 is used.
		int[] shapes = getSelectableShapes(selectionState, false);

		if (shapes == null || shapes.length <= 0)
			return null;

		int colorNumber = getHighlightColor(shapes[0]);

		Color color = SMColorsConfiguration.getColor(getFrame().getProfile(), colorNumber);

		HighlightOptionsImpl options = new HighlightOptionsImpl(entities, true,
				color.getRGB(), shapes, getSupportedShapes(selectionState));

		getVueHighlight().addHighlight(options);

		return options;
	}

	// Gets the color number for the entity type
	private int getHighlightColor(int shapeType) {

		// Face kind 7 maps to colour 9, edge kind 8 to colour 8, and anything else, vertex
		// included, to colour 7.
		int colorNumber;

		switch (shapeType) {

		case 7:
			colorNumber = 9;
			break;

		case 8:
			colorNumber = 8;
			break;

		default:
			colorNumber = 7;
			break;

		}

		return colorNumber;
	}

	// Gets the entity types whose buttons are selected for the given selection
	// state; faces are only included when includeFaces is set.
	private int[] getSelectableShapes(int state, boolean includeFaces) {

		// Order is vertex (9), edge (8), then face (7); null when no listed toggle is selected.
		Vector shapes = new Vector();

		if (state == STATE_SELECT_MOBILE) {

			if (mobileVertexButton.isSelected())
				shapes.addElement(new Integer(9));

			if (mobileEdgeButton.isSelected())
				shapes.addElement(new Integer(8));

			if (includeFaces && mobileFaceButton.isSelected())
				shapes.addElement(new Integer(7));
		}

		else {

			if (fixedVertexButton.isSelected())
				shapes.addElement(new Integer(9));

			if (fixedEdgeButton.isSelected())
				shapes.addElement(new Integer(8));

			if (includeFaces && fixedFaceButton.isSelected())
				shapes.addElement(new Integer(7));
		}

		if (shapes.size() == 0)
			return null;

		int[] result = new int[shapes.size()];

		for (int i = 0; i < result.length; i++)
			result[i] = ((Integer) shapes.elementAt(i)).intValue();

		return result;

	}

	// Get shapes that are supported on whatever is selected in the current
	// selection state.
	private int[] getSupportedShapes(int state) {

		if (state == STATE_SELECT_MOBILE)
			return getSupportedMobileShapes();

		return getSupportedFixedShapes();
	}

	private int[] getSupportedMobileShapes() {

		// Collects the distinct geometry codes the system supports for the current type, then adds
		// code 0 once for each plane code 8 so faces of unknown shape can be picked as planes.
		// Example: {1, 8, 8, 5} gives {1, 8, 5, 0}. The loop reads the growing vector, but an
		// added 0 never adds more.
		int[] shapes = getVueConstraintSystem().getSupportedGeometry(
				getConstraintType());

		if (shapes == null)
			return null;

		Vector vector = new Vector();

		for (int i = 0; i < shapes.length; i++) {

			Integer value = new Integer(shapes[i]);

			if (!vector.contains(value))
				vector.addElement(value);

		}

		if (vector.size() == 0)
			return null;

		// Add the null value for every plane we support
		for (int i = 0; i < vector.size(); i++) {

			int shape = ((Integer) vector.elementAt(i)).intValue();

			if (shape == 8)
				vector.addElement(new Integer(0));

		}

		int[] result = new int[vector.size()];

		for (int i = 0; i < result.length; i++)
			result[i] = ((Integer) vector.elementAt(i)).intValue();

		return result;

	}

	private int[] getSupportedFixedShapes() {

		// Needs a mobile pick. The supported list is read as pairs (0,1), (2,3) and so on, and
		// each pair holding the mobile shape contributes its partner. Example: list {1, 8, 5, 5}
		// with a mobile shape of 1 gives {8}, then {8, 0}; a mobile shape of 5 gives {5}.
		int type = getShapeType(getMobileEntity());

		// A face without a known shape is handled as a plane
		if (type == 0 && getMobileEntity().getType() == VueEntity.TYPE_FACE)
			type = 8;

		int[] shapes = getVueConstraintSystem().getSupportedGeometry(
				getConstraintType());

		if (shapes == null)
			return null;

		Vector vector = new Vector();

		for (int i = 0; i < shapes.length; i++) {

			int typeToAdd = -1;

			if (shapes[i] == type) {

				typeToAdd = i % 2 == 0 ? shapes[i + 1] : shapes[i - 1];

				Integer value = new Integer(typeToAdd);

				if (!vector.contains(value))
					vector.addElement(value);
			}

		}

		if (vector.size() == 0)
			return null;

		// Add the null value for every plane we support
		for (int i = 0; i < vector.size(); i++) {

			int shape = ((Integer) vector.elementAt(i)).intValue();

			if (shape == 8)
				vector.addElement(new Integer(0));

		}

		int[] result = new int[vector.size()];

		for (int i = 0; i < result.length; i++)
			result[i] = ((Integer) vector.elementAt(i)).intValue();

		return result;

	}

	// Get a constant representing the shape of this entity
	private int getShapeType(VueEntity entity) {

		// Faces and edges report the shape from their entity info; a vertex always counts as shape
		// 1, and anything without info or of another kind counts as 0.
		int type = 0;

		if (entity == null)
			return type;

		switch (entity.getType()) {

		case VueEntity.TYPE_FACE: {

			VueFaceInfo faceInfo = (VueFaceInfo) entity.getEntityInfo();

			if (faceInfo != null)
				type = faceInfo.getShape();

			break;
		}

		case VueEntity.TYPE_EDGE: {

			VueEdgeInfo edgeInfo = (VueEdgeInfo) entity.getEntityInfo();

			if (edgeInfo != null)
				type = edgeInfo.getShape();

			break;
		}

		case VueEntity.TYPE_VERTEX:
			type = 1;
			break;

		default:
			break;

		}

		return type;
	}

	private void configureSnap(int selectionState, VueEntity[] entities) {

		// Faces count here, unlike in the highlight; with no toggle selected the filter falls back
		// to {0}.
		int[] selectable = getSelectableShapes(selectionState, true);

		if (selectable == null)
			selectable = new int[] { 0 };

		int[] supported = getSupportedShapes(selectionState);

		boolean enableFaces = false;

		// Faces are only picked when they are selectable
		for (int i = 0; selectable != null && i < selectable.length; i++) {

			if (7 == selectable[i]) {

				enableFaces = true;
				break;
			}

		}

		// Passed to the snap tool as 1 when edges are selectable and 0 otherwise.
		int snapToEdges = 0;

		// Snap to edges only when edges are selectable
		for (int i = 0; selectable != null && i < selectable.length; i++) {

			if (8 == selectable[i]) {

				snapToEdges = 1;
				break;
			}

		}

		// Ray tracing is limited to the given entities and to the selectable and supported shapes
		// worked out above.
		RayTraceOptionsImpl options = new RayTraceOptionsImpl(entities,
				null, SNAP_TOLERANCE, 1,
				enableFaces, false, selectable,
				supported);

		getSnapTool().setSnapOptions(options, false, snapToEdges);

	}

	// Adds or removes the mouse listeners that will receive snap callbacks
	private void setSnapEnabled(boolean enabled) {

		// Repeated calls with the same value do nothing, so the snap tool is never added or
		// removed twice.
		synchronized (snapLock) {

			if (snapActive == enabled)
				return;

			snapActive = enabled;

			SnapTool snapper = getSnapTool();

			VueMouseToolManager toolManager = getBean().getMouseToolManager();

			// The same mouse tool slot is used for both adding and removing the snap tool's
			// listeners.
			int toolType = 2;

			if (enabled) {

				toolManager.setMouseListener(toolType, snapper);

				toolManager.setMouseMotionListener(toolType, snapper);

			}

			else {

				toolManager.removeMouseListener(toolType, snapper);

				toolManager.removeMouseMotionListener(toolType, snapper);

			}
		}
	}

	private void disableSnapping() {

	}

	// Re-initialize from the current selection.
	public void reset() {

		// The list is emptied and the table refreshed first, so any preview is undone with the old
		// originals before loadSelectedEntities replaces them.
		constraints.removeAllElements();

		refreshConstraintTable();

		loadSelectedEntities();

		resetSelection();

		updateStatusMessage();

	}

	private void highlightMobileSelection() {

		// Removes both side highlights before adding the mobile one, then points snapping at the
		// mobile parts and enables it.
		VueEntity[] entities = getMobileEntities();

		if (entities != null) {

			if (mobileHighlight != null)
				getVueHighlight().removeHighlight(mobileHighlight);

			if (fixedHighlight != null)
				getVueHighlight().removeHighlight(fixedHighlight);

			mobileHighlight = createSelectionHighlight(entities);

			configureSnap(STATE_SELECT_MOBILE, entities);

			setSnapEnabled(true);

		}

	}

	/**
	 * The hover highlight stays on the picked feature until resetSelection clears it. A non-null
	 * pick opens the operation, limits the constraint types to those the feature supports, and
	 * moves on to the fixed step.
	 */
	private void handleMobileSelected(VueEntity entity) {

		setMobileEntity(entity);

		highlightHover(entity);

		updateStatusMessage();

		if (getMobileEntity() != null) {

			notifyOperationChanged(true);

			// Clear the mutually exclusive highlight
			if (mobileHighlight != null)
				getVueHighlight().removeHighlight(mobileHighlight);

			updateConstraintTypeButtons();

			setSelectionState(STATE_SELECT_FIXED);

			highlightFixedCandidates();
		}

	}

	// We're using a slightly different interface than normal radio buttons, so
	// this handles
	// enabling/disabling of them. The mobile entity has changed, so we want to
	// enable only
	// those constraints supported for this entity.
	private void updateConstraintTypeButtons() {

		// Limit types available for this entity
		int[] types = getVueConstraintSystem().getSupportedConstraintTypes(
				getMobileEntity());

		// Type codes match getConstraintType, so each radio is enabled only when the system
		// supports that type for the mobile pick.
		parallelRadio.setEnabled(containsShape(types,
				0));

		perpendicularRadio.setEnabled(containsShape(types,
				1));

		concentricRadio.setEnabled(containsShape(types,
				2));

		coincidentRadio.setEnabled(containsShape(types,
				3));

	}

	// True if any item in 'types' match 'shape'
	private boolean containsShape(int[] types, int shape) {

		// Linear scan that stops at the first match.
		boolean result = false;

		for (int i = 0; i < types.length; i++) {

			if (types[i] == shape) {

				result = true;

				break;
			}

		}

		return result;
	}

	private void clearHoverHighlight() {

		if (hoverHighlight != null) {

			getVueHighlight().removeHighlight(hoverHighlight);

			hoverHighlight = null;

		}

	}

	/**
	 * Colour number 10 marks the picked feature; no shape filters are given, so the whole entity
	 * is highlighted.
	 */
	private void highlightHover(VueEntity entity) {

		if (entity == null)
			return;

		Color color = SMColorsConfiguration.getColor(getFrame().getProfile(), 10);

		hoverHighlight = new HighlightOptionsImpl(entity, true, color.getRGB(),
				null, null);

		getVueHighlight().addHighlight(hoverHighlight);

	}

	private void loadSelectedEntities() {

		// Both arrays are filled from the parts' current user transforms, one fresh call per
		// array; an entry can be null, which computeEntityTransforms allows for.
		VueEntity[] entities = getVue3DController().getSelector().get();

		// Entities are selected
		if (entities != null && entities.length > 0) {

			setMobileEntities(entities);

			mobileOriginalTransforms = new HMatrix[entities.length];

			mobileTransforms = new HMatrix[entities.length];

			for (int i = 0; i < entities.length; i++) {

				VueEntityTransform transform = entities[i]
						.getEntityTransform();

				mobileOriginalTransforms[i] = transform.getUserTransform(null);

				mobileTransforms[i] = transform.getUserTransform(null);

			}

		}

		// No entities selected
		else {

			setMobileEntities((VueEntity[]) null);

			mobileOriginalTransforms = null;

			mobileTransforms = null;

		}

	}

	private VueEntity[] getMobileEntities() {
		return selectedEntities;
	}

	private void setMobileEntities(VueEntity[] entities) {
		selectedEntities = entities;
	}

	private void setMobileEntity(VueEntity entity) {
		mobileEntity = entity;
	}

	private VueEntity getMobileEntity() {
		return mobileEntity;
	}

	private void highlightFixedCandidates() {

		// Without any candidate, snapping is switched off so no fixed pick can happen; otherwise
		// the snap tool, already enabled in the mobile step, is pointed at the candidates.
		VueEntity[] entities = findFixedCandidates();

		if (entities != null && entities.length > 0) {

			if (fixedHighlight != null)
				getVueHighlight().removeHighlight(fixedHighlight);

			if (mobileHighlight != null)
				getVueHighlight().removeHighlight(mobileHighlight);

			fixedHighlight = createSelectionHighlight(entities);

			configureSnap(STATE_SELECT_FIXED, entities);

		}

		else
			setSnapEnabled(false);

	}

	private void handleFixedSelected(VueEntity entity) {

		// With a mobile pick present, the pair is finished and addConstraint adds it and restarts
		// picking; otherwise picking falls back to the mobile step.
		setFixedCandidate(entity);

		updateStatusMessage();

		if (getFixedCandidate() != null) {

			// Clear the mutually exclusive highlight
			if (fixedHighlight != null)
				getVueHighlight().removeHighlight(fixedHighlight);

			// Now at end of selection state machine, so can apply the
			// constraint
			if (getMobileEntity() != null) {

				setSelectionState(STATE_DONE); // last state

				addConstraint(); // Also resets selection, enable snap etc.
			}

			// Normal transition - no mobile items selected
			else {

				setSelectionState(STATE_SELECT_MOBILE);

				highlightMobileSelection();

			}

		}

	}

	// Descendants of the model root that the filter accepts as fixed
	// candidates.
	private VueEntity[] findFixedCandidates() {

		// Walks every descendant of the model root through AlignableEntityFilter, which is given
		// this dialog.
		return getVue3DController().getVueEntity().getDescendants(
				new AlignableEntityFilter(this));
	}

	/**
	 * Needs the mobile parts to be loaded; true for a mobile part itself or anything beneath one.
	 */
	private boolean isMobileOrDescendant(VueEntity entity) {

		VueEntity[] entities = getMobileEntities();

		boolean result = false;

		for (int i = 0; i < entities.length; i++) {

			if (entities[i] == entity || isDescendantOf(entity, entities[i])) {

				result = true;

				break;
			}

		}

		return result;
	}

	// Returns true if this object is a descendant of ancestor.
	private boolean isDescendantOf(VueEntity entity, VueEntity ancestor) {

		// Walks up the parent chain; the entity itself does not count as its own descendant.
		VueEntity parent = entity.getParent();

		while (parent != null) {
			if (parent == ancestor)
				return true;
			parent = parent.getParent();
		}

		return false;
	}

	private void setFixedCandidate(VueEntity fixedCandidate) {
		this.fixedCandidate = fixedCandidate;
	}

	private VueEntity getFixedCandidate() {
		return fixedCandidate;
	}

	private void updateStatusMessage() {

		// Asks for parts when none are selected, then for a mobile feature, then for a fixed
		// feature, filling the {0} slot of the resource pattern with the list of shapes still
		// allowed; with no type selected, or both features picked, the text is empty.
		String message = "";

		if (getMobileEntities() == null)
			message = getString("MSG_SELECTMOBILEPARTS");

		else if (getConstraintType() != -1) {

			if (getMobileEntity() == null) {

				String messagePattern = getString("MSG_SELECTMOBILEFEATURE");

				MessageFormat format = new MessageFormat(messagePattern);

				String shapeList = describeShapes(getSupportedMobileShapes());

				message = format.format(new String[] { shapeList });
			}

			else if (getFixedCandidate() == null) {

				String messagePattern = getString("MSG_SELECTFIXEDFEATURE");

				MessageFormat format = new MessageFormat(messagePattern);

				String shapeList = describeShapes(getSupportedFixedShapes());

				message = format.format(new String[] { shapeList });
			} else
				message = "";
		}

		infoTextArea.setEditable(true);

		infoTextArea.setText(message);

		infoTextArea.setEditable(false);
	}

	// Returns a readable list of the shape-types from the constant array input
	private String describeShapes(int[] shapes) {

		// Uses geometry codes, not the entity kinds used by the toggles: here 7 means torus and 8
		// plane. An unlisted code such as the 0 added for unknown faces gives an empty name but
		// still gets a separator, so {1, 8, 0} yields the point name, the plane name and a
		// trailing ", ".
		String list = "";

		for (int i = 0; i < shapes.length; i++) {

			if (i != 0)
				list += ", ";

			String name = "";

			switch (shapes[i]) {

			case 1:
				name = getString("SHAPE_POINT");
				break;

			case 2:
				name = getString("SHAPE_LINE");
				break;

			case 3:
				name = getString("SHAPE_ARC");
				break;

			case 4:
				name = getString("SHAPE_SPHERE");
				break;

			case 5:
				name = getString("SHAPE_CYLINDER");
				break;

			case 6:
				name = getString("SHAPE_CONE");
				break;

			case 7:
				name = getString("SHAPE_TORUS");
				break;

			case 8:
				name = getString("SHAPE_PLANE");
				break;

			}

			list = list + name;

		}

		return list;

	}

	/**
	 * Reports 2 for an opened operation and 3 for a closed one.
	 */
	private void notifyOperationChanged(boolean opened) {
		alignmentAction
				.notifyOperationChanged(opened ? 2
						: 3);
	}

	/**
	 * The highlight and constraint system accessors below both reach through this controller.
	 */
	private Vue3DController getVue3DController() {
		return getBean().getController().get3DController();
	}

	private VueHighlight getVueHighlight() {
		return getVue3DController().getHighlight();
	}

	private VueConstraintSystem getVueConstraintSystem() {
		return getVue3DController().getConstraintSystem();
	}

	private SnapTool getSnapTool() {
		return snapTool;
	}

	/**
	 * Does nothing; only completed picks in onSelection change the dialog's state.
	 */
	public void onSnap(RayTraceOptions options) {

	}

	public void onSelection(RayTraceOptions options, boolean keyDown) {

		// Only the first hit entity is used. A face of unknown shape also has its hit point and
		// normal recorded, keyed by the face, for later solves; a later pick of the same face
		// replaces the earlier entry.
		RayTraceOptionsImpl o = (RayTraceOptionsImpl) options;

		VueEntity[] entities = o.getHitEntities();

		if (entities != null && entities.length > 0) {

			// Remember faces of unknown shape for the constraint solver
			if (entities[0].getType() == VueEntity.TYPE_FACE
					&& ((VueFaceInfo) entities[0].getEntityInfo())
							.getShape() == 0)
				pickedFaces.put(entities[0],
						new PAN_CtlPoint[] {
								o.getHitPoint(entities[0], null),
								o.getHitNormal(entities[0], null) });

			// Any state other than the mobile step is treated as a fixed pick.
			if (selectionState == STATE_SELECT_MOBILE)
				handleMobileSelected(entities[0]);

			else
				handleFixedSelected(entities[0]);
		}

	}

	/**
	 * Static entry points for other classes in this package to reach private members of a given
	 * dialog.
	 */
	static HMatrix toParentLocalFor(PartAlignmentDialog dialog, VueEntity entity,
			HMatrix m) {
		return dialog.toParentLocal(entity, m);
	}

	static boolean isMobileOrDescendantOf(PartAlignmentDialog dialog, VueEntity e) {
		return dialog.isMobileOrDescendant(e);
	}

	static String getShapeNameFor(PartAlignmentDialog dialog, int shapeType) {
		return dialog.getShapeName(shapeType);
	}

	/**
	 * Stores the flag on the given dialog and returns the same value.
	 */
	static boolean setTableDirty(PartAlignmentDialog dialog, boolean dirty) {
		dialog.tableDirty = dirty;
		return dirty;
	}

	static void refreshTable(PartAlignmentDialog dialog) {
		dialog.refreshConstraintTable();
	}

	static void clearPreviewFor(PartAlignmentDialog dialog) {
		dialog.clearPreview();
	}

}
