/*
 * Edits the user coordinate systems of the 3D view in a modeless dialog: a list of systems, a
 * position tab, an orientation tab and a "relative to" frame selector, plus picking points, edges
 * and faces in the view to fill the fields. open() copies every system of the VueCoordinateSystem
 * collection into entryTable, keyed by the copy, with the original kept as the entry's reference
 * and a tag saying whether it is unchanged, new, updated or deleted. Field edits and picks end in
 * commitEntry, which reads the fields back, converts them from the frame they are shown in to
 * absolute values, writes them into the copy and pushes the copy into the collection. Cancel walks
 * the tags to put back the originals and restore the active system. lastPositionSystem and
 * lastOrientationSystem record the frame the fields are currently shown in, and every conversion
 * depends on them being kept in step with the fields.
 */
package com.melsanor.smaction.dialogs;

import com.melsanor.core.Constants;
import com.melsanor.core.CoordinateSystem;
import com.melsanor.core.HMatrix;
import com.melsanor.core.PAN_CtlPoint;
import com.melsanor.gui.CButton;
import com.melsanor.gui.CButtonGroup;
import com.melsanor.gui.CChangeListener;
import com.melsanor.gui.CCheckBox;
import com.melsanor.gui.CComboBox;
import com.melsanor.gui.CComponent;
import com.melsanor.gui.CLabel;
import com.melsanor.gui.CList;
import com.melsanor.gui.CPanel;
import com.melsanor.gui.CRadioButton;
import com.melsanor.gui.CScrollPane;
import com.melsanor.gui.CTabbedPane;
import com.melsanor.gui.CTextField;
import com.melsanor.gui.GUIFactory;
import com.melsanor.gui.event.CListSelectionListener;
import com.melsanor.jvue3d.VueCoordinateSystem;
import com.melsanor.jvue3d.VueEdgeInfo;
import com.melsanor.jvue3d.VueEntity;
import com.melsanor.smaction.dialogs.units.UnitField;
import com.melsanor.util.Messages;
import com.melsanor.util.Resources;
import com.melsanor.util.Util;
import com.melsanor.vueframe.VueFrame;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.GridLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.TextEvent;
import java.awt.event.TextListener;
import java.util.Enumeration;
import java.util.EventObject;
import java.util.Hashtable;
import java.util.Vector;

/**
 * Tab changes arrive in stateChanged, list selection in valueChanged, text edits in
 * textValueChanged, relative-to combo changes in itemStateChanged, and the dialog's buttons in
 * buttonAction.
 */
public class SMVueCoordinateSystemDialog
	extends SMVueMeasureDialog
	implements ActionListener, CChangeListener, CListSelectionListener, TextListener {
	private final static String[] buttonNames = { "OK", "CANCEL", "HELP" };
	private final static String[] actionNames = { "NEW", "DELETE", "SET_ACTIVE" };
	/**
	 * Indexes for getButton: 0 to 2 follow buttonNames, and 3 to 5 continue in the order of
	 * actionNames.
	 */
	private final static int OK_BUTTON = 0;
	private final static int CANCEL_BUTTON = 1;
	private final static int HELP_BUTTON = 2;
	private final static int NEW_BUTTON = 3;
	private final static int DELETE_BUTTON = 4;
	private final static int SET_ACTIVE_BUTTON = 5;
	private final static String[] axisLabels = { "XX", "YY", "ZZ" };
	private final static String[] axisNames = { "X_AXIS", "Y_AXIS", "Z_AXIS" };
	// Snap entity types for the items of the position "Define from" combo.
	private final static short[] positionTypeCodes = { -1, 0, 1, 2, 3, 4 };
	// Snap entity types for the items of the orientation "Define from" combo.
	private final static short[] otherTypeCodes = { -1, 1, 4, 10, 11 };
	/**
	 * Index of the first item of both "Define from" combos, whose type code is -1, so selecting it
	 * turns snapping off.
	 */
	private final static int INITIAL_INDEX = 0;
	private CTabbedPane tabbedPane = null;
	private CList systemList = null;
	private Hashtable systemTable = new Hashtable();
	private CTextField nameField = null;
	private CLabel nameLabel = null;
	private CCheckBox trihedronCheckBox = null;
	private CPanel positionPanel = null;
	private CComboBox positionDefineCombo = null;
	private CButton positionApplyButton = null;
	private CLabel[] positionLabels = new CLabel[3];
	private CLabel[] positionValueLabels = new CLabel[3];
	private CTextField[] positionFields = new CTextField[3];
	private UnitField[] positionUnitFields = new UnitField[3];
	private CPanel orientationPanel = null;
	private CComboBox orientationDefineCombo = null;
	private CButton orientationApplyButton = null;
	private CLabel[][] orientationLabels = new CLabel[3][3];
	private CTextField[][] orientationFields = new CTextField[3][3];
	private UnitField[][] orientationUnitFields = new UnitField[3][3];
	private CRadioButton[] axisRadios = new CRadioButton[3];
	private CButtonGroup axisGroup = null;
	private CComboBox relativeToCombo = null;
	/**
	 * Snap entity type of the current "Define from" choice; -1 means none, and 10 and 11 ask for
	 * two and three picks in addition.
	 */
	private short entityType = -1;
	private String defaultName = "UCS";
	/**
	 * When set, updateEnabledStates disables editing, New, Set Active and Cancel.
	 */
	private boolean readOnly2 = false;
	private CoordinateSystem selectedSystem = null;
	/**
	 * Frame the position fields are currently shown in; the default system means absolute values.
	 * itemStateChanged, commitEntry and showSystem all convert through it.
	 */
	private CoordinateSystem lastPositionSystem = null;
	/**
	 * Same as lastPositionSystem, but for the three axis rows of the orientation tab.
	 */
	private CoordinateSystem lastOrientationSystem = null;
	/**
	 * ID of the system that was active when the dialog opened; Cancel makes it active again.
	 */
	private int activeSystemId = 0;
	/**
	 * Maps each working copy to its CoordinateSystemEntry. Deleted systems stay here with the
	 * delete tag until OK or Cancel, so Cancel can restore them.
	 */
	private Hashtable entryTable = new Hashtable(11);
	/**
	 * The four tags are compared with ==, so each is a distinct String object made with new, and
	 * an entry's tag must be one of these fields.
	 */
	private Object actionNone = new String("ACTION_NONE");
	private Object actionNew = new String("ACTION_NEW");
	private Object actionDelete = new String("ACTION_DELETE");
	private Object actionUpdate = new String("ACTION_UPDATE");
	public SMVueCoordinateSystemDialog(VueFrame vueFrame) {
		super(vueFrame, "USER_COORDINATE_SYSTEMS", null, buttonNames, actionNames, true);
		CoordinateSystem defaultSystem = getDefaultSystem();
		lastPositionSystem = defaultSystem;
		lastOrientationSystem = defaultSystem;
		// Load the labels from the VueDialog bundle.
		String bundleName = Resources.getBundleName();
		Resources.setBundleName("VueDialog");
		createComponents();
		Resources.setBundleName(bundleName);
		readConfiguration();
		setModal(false);
		// Without a translated "UCS" string, new systems keep the built-in default prefix.
		setDefaultCloseOperation(2);
		setCurrentUnit(1, getMeasurementUnits());
		String name = Resources.loadDialogString("UCS");
		if (name != null) {
			defaultName = name;
		}
	}

	/**
	 * Builds a fresh entryTable from the current collection, selects a copy of the active system,
	 * or of the default system if none is active, and shows it.
	 */
	public void open() {
		super.open(false);
		Enumeration sysIter = getCoordinateSystems().get();
		while (sysIter.hasMoreElements()) {
			CoordinateSystem system = (CoordinateSystem)sysIter.nextElement();
			// Edits go to the copy; the untouched original is kept as the entry's reference so
			// Cancel can add it back.
			CoordinateSystem systemCopy = new CoordinateSystem(system);
			CoordinateSystemEntry entry = new CoordinateSystemEntry(this, systemCopy, system, actionNone);
			entryTable.put(systemCopy, entry);
		}
		refreshRelativeCombo((CoordinateSystem)null);
		CoordinateSystem curActive = getActiveSystem();
		CoordinateSystem copyActive = null;
		if (curActive == null) {
			copyActive = new CoordinateSystem(getDefaultSystem());
			getCoordinateSystems().setActiveSystem(copyActive.getID());
		} else {
			copyActive = new CoordinateSystem(curActive);
		}
		// Used to determine if the active coordinate system has changed.
		activeSystemId = copyActive.getID();
		setSelectedSystem(copyActive);
		showSystem(copyActive);
		updateEnabledStates();
		// Clear the action.
		sysIter = entryTable.elements();
		while (sysIter.hasMoreElements()) {
			CoordinateSystemEntry entry = (CoordinateSystemEntry)sysIter.nextElement();
			entry.tag = actionNone;
		}
	}

	/**
	 * On the position tab only the first pick is drawn. On the orientation tab every pick is
	 * drawn, plus the direction derived from them, anchored at the first pick's snap point.
	 */
	public void __draw(Graphics g) {
		int infoCount = getEntityCount();
		if (infoCount < 1) {
			return;
		}
		Component c = tabbedPane.getSelectedComponent();
		if (c == positionPanel) {
			EntityInfo pointInfo = getEntityInfo(0);
			drawPoint(g, pointInfo.getSnapPoint(), 0);
		} else if (c == orientationPanel) {
			for (int i = 0; i < infoCount; i++) {
				drawPoint(g, getEntityInfo(i).getSnapPoint(), 0);
			}
			PAN_CtlPoint normal = getEntityPoint(getEntityInfo(0), infoCount);
			if (normal != null) {
				drawVector(g, getEntityInfo(0).getSnapPoint(), normal, getConfiguredColor(6));
			}
		}
	}

	public void setReadOnly(boolean isReadOnly) {
		this.readOnly2 = isReadOnly;
	}

	protected boolean isMouseToolsActive() {
		return (true);
	}

	public boolean isTrihedronDisplayed() {
		return (trihedronCheckBox.isSelected());
	}

	/**
	 * Called when a new coordinate system is selected from the system list.
	 *
	 * @param  e  Ignored.
	 */
	public void valueChanged(EventObject e) {
		CoordinateSystem curSystem = getSelectedSystem();
		CoordinateSystemEntry entry = (CoordinateSystemEntry)systemList.getSelectedValue();
		// Commit the edits of the previously selected system.
		if (entry == null || !entry.system.equals(curSystem)) {
			commitEntry(curSystem);
		}
		if (entry != null && entry.system != null && !entry.system.equals(curSystem)) {
			// Reselecting the system that is already selected changes nothing but the enabled
			// states.
			setSelectedSystem(entry.system);
			// Both "relative to" systems go back to the default system, so that showSystem
			// displays absolute values.
			lastPositionSystem = getDefaultSystem();
			lastOrientationSystem = getDefaultSystem();
			showSystem(entry.system);
			refreshRelativeCombo(entry.system);
		}
		updateEnabledStates();
	}

	/**
	 * enableAll is true when the default system (ID 0) is selected or the dialog is read-only; in
	 * both cases the editing controls, Delete and the relative-to combo are disabled.
	 */
	private void updateEnabledStates() {
		boolean enableAll = false;
		enableAll = getSelectedSystem().getID() == 0;
		enableAll = enableAll || readOnly2;
		trihedronCheckBox.setEnabled(!readOnly2);
		getButton(NEW_BUTTON).setEnabled(!readOnly2);
		getButton(DELETE_BUTTON).setEnabled(!enableAll);
		// Set Active is offered only when the selection is not already the active system.
		getButton(SET_ACTIVE_BUTTON).setEnabled(!getSelectedSystem().equals(getActiveSystem()) && !readOnly2);
		getButton(CANCEL_BUTTON).setEnabled(!readOnly2);
		nameField.setEnabled(!enableAll);
		positionDefineCombo.setEnabled(!enableAll);
		for (int i = 0; i < 3; i++) {
			positionFields[i].setEnabled(!enableAll);
		}
		orientationDefineCombo.setEnabled(!enableAll);
		// If no axis radio is selected, axis ends at 3 and no orientation row is enabled.
		int axis = 0;
		for (; axis < 3; axis++) {
			if (axisRadios[axis].isSelected()) {
				break;
			}
		}
		for (int i = 0; i < 3; i++) {
			for (int j = 0; j < 3; j++) {
				// Only the fields of the selected axis can be edited.
				orientationFields[i][j].setEnabled(!enableAll && i == axis);
			}
		}
		relativeToCombo.setEnabled(!enableAll);
	}

	/**
	 * The position and orientation fields also report here; their events return early because the
	 * name field's text still equals the system's name.
	 */
	public void textValueChanged(TextEvent e) {
		try {
			String name = nameField.getText();
			CoordinateSystem curSystem = getSelectedSystem(); // Dialog's copy.
			// Empty names, unchanged names and the default system's name are not applied, so a
			// user system can never take the default's name.
			if (name == null || name.equals("") || curSystem == null ||
				curSystem.getName().equals(name) ||
				getDefaultSystem().getName().equals(name)) {
				return;
			}
			CoordinateSystemEntry entry = (CoordinateSystemEntry)entryTable.get(curSystem);
			if (entry == null) {
				return;
			}
			// The first rename of an unchanged system tags it as updated; new or already updated
			// entries keep their tag.
			if (entry.tag == actionNone) {
				setSelectedSystem(curSystem);
				entryTable.remove(curSystem);
				entry.tag = actionUpdate;
				entryTable.put(curSystem, entry);
			}
			curSystem.setName(name);
			refreshList(curSystem);
		} catch (Exception ex) {
			Messages.msg("Exception while updating coordinate system.", ex);
		}
	}

	/**
	 * Returns both combos to "no snap", turns snapping off and drops picked entities, so old picks
	 * do not feed the next definition.
	 */
	private void resetDefineSelection() {
		positionDefineCombo.setSelectedIndex(INITIAL_INDEX);
		orientationDefineCombo.setSelectedIndex(INITIAL_INDEX);
		entityType = -1;
		enableSnapType(entityType);
		removeAllEntityInfos();
	}

	/**
	 * Called when the user selects a different relative-to coordinate system.
	 *
	 * @param  e  identifies item selected.
	 */
	public void itemStateChanged(ItemEvent e) {
		// The combo fires both a deselect and a select event; only the select is handled, so the
		// conversion runs once.
		if (e.getStateChange() != ItemEvent.SELECTED) {
			return;
		}
		CoordinateSystemEntry entry = (CoordinateSystemEntry)relativeToCombo.getCSelectedItem();
		CoordinateSystem curRelative = null;
		// An empty selection stands for the absolute frame, represented by a copy of the default
		// system.
		if (entry == null) {
			curRelative = new CoordinateSystem(getDefaultSystem());
		} else {
			curRelative = entry.system;
		}
		int precision = getDigitsNumber();
		int coordUnit = getModelUnit();
		Component c = tabbedPane.getSelectedComponent();
		if (c == positionPanel) {
			// Nothing to do if the relative-to system did not change.
			if (curRelative == lastPositionSystem) {
				return;
			}
			if (getSelectedSystem() != null) {
				CoordinateSystem curSystem = getSelectedSystem();
				entry = (CoordinateSystemEntry)entryTable.get(curSystem);
				if (entry.tag == actionNone) {
					setSelectedSystem(curSystem);
					entryTable.remove(curSystem);
					entry.tag = actionUpdate;
					entryTable.put(curSystem, entry);
					refreshList(curSystem);
				}
			}
			// The mapping is skipped for the default system.
			PAN_CtlPoint absBasePoint = new PAN_CtlPoint();
			for (int i = 0; i < 3; i++) {
				absBasePoint.set(i, positionUnitFields[i].getValueInUnit(coordUnit));
			}
			if (lastPositionSystem != null && !lastPositionSystem.equals(getDefaultSystem())) {
				absBasePoint = CoordinateSystem.getCoordinate(absBasePoint, lastPositionSystem, absBasePoint, null);
			}
			PAN_CtlPoint basePoint = CoordinateSystem.getCoordinate(absBasePoint, null, absBasePoint, curRelative);
			for (int i = 0; i < 3; i++) {
				positionUnitFields[i].setValue(basePoint.coord(i), coordUnit, precision);
				positionValueLabels[i].setText(formatUnitLabel(getMeasurementUnits()));
			}
			lastPositionSystem = curRelative;
		} else if (c == orientationPanel) {
			// Nothing to do if the relative-to system did not change.
			if (curRelative == lastOrientationSystem) {
				return;
			}
			if (getSelectedSystem() != null) {
				CoordinateSystem curSystem = getSelectedSystem();
				entry = (CoordinateSystemEntry)entryTable.get(curSystem);
				if (entry.tag == actionNone) {
					setSelectedSystem(curSystem);
					entryTable.remove(curSystem);
					entry.tag = actionUpdate;
					entryTable.put(curSystem, entry);
					refreshList(curSystem);
				}
			}
			// Axes are directions, so the translation is dropped and only the rotation is used.
			// Shown values are the rotation of the frame applied to absolute values, and absolute
			// values are the inverse rotation applied to shown values, matching showSystem and
			// commitEntry.
			PAN_CtlPoint baseVector = new PAN_CtlPoint();
			HMatrix invMatrix = new HMatrix();
			for (int base = 0; base < 3; base++) {
				for (int i = 0; i < 3; i++) {
					baseVector.set(i, orientationUnitFields[base][i].getValueInUnit(1));
				}
				if (lastOrientationSystem != null && !lastOrientationSystem.equals(getDefaultSystem())) {
					invMatrix = lastOrientationSystem.getMatrixData(invMatrix);
					invMatrix.removeTranslation();
					invMatrix = invMatrix.invert();
					baseVector = invMatrix.transform(baseVector, baseVector);
				}
				// Unlike the old frame, the new frame's rotation is applied even when it is the
				// default system.
				invMatrix = curRelative.getMatrixData(invMatrix);
				invMatrix.removeTranslation();
				baseVector = invMatrix.transform(baseVector, baseVector);
				for (int i = 0; i < 3; i++) {
					orientationUnitFields[base][i].setValue(baseVector.coord(i), 1, precision);
				}
			}
			lastOrientationSystem = curRelative;
		}
	}

	protected void dialogAction(ActionEvent e) {
		Object object = e.getSource();
		// The combo index selects the type code, so the combo items and positionTypeCodes must
		// stay in the same order and count; for example, index 2 gives type 1, which addEntityInfo
		// reads from the hit point instead of the snap point.
		if (object == positionDefineCombo) {
			removeAllEntityInfos();
			int index = positionDefineCombo.getSelectedIndex();
			entityType = positionTypeCodes[index];
			enableSnapType(entityType);
		} else if (object == orientationDefineCombo) {
			removeAllEntityInfos();
			int index = orientationDefineCombo.getSelectedIndex();
			entityType = otherTypeCodes[index];
			enableSnapType(entityType);
		} else {
			// Any other source (apply buttons, Enter in a field, the trihedron box, axis radios)
			// first marks the selected system as updated.
			if (getSelectedSystem() != null) {
				CoordinateSystem curSystem = getSelectedSystem();
				CoordinateSystemEntry entry = (CoordinateSystemEntry)entryTable.get(curSystem);
				if (entry.tag == actionNone) {
					commitEntry(curSystem);
					setSelectedSystem(curSystem);
					entryTable.remove(curSystem);
					entry.tag = actionUpdate;
					entryTable.put(curSystem, entry);
					refreshList(curSystem);
				}
			}
			updateEnabledStates();
			// isAxis ends up true only when the source is not one of the axis radios. Choosing an
			// axis therefore only changes which row is editable and does not commit or re-derive
			// the axes.
			boolean isAxis = true;
			for (int i = 0; i < 3; i++) {
				if (axisRadios[i] == object) {
					isAxis = false;
					break;
				}
			}
			if (isAxis) {
				commitEntry(getSelectedSystem());
			}
		}
	}

	protected void buttonAction(int buttonIndex) {
		switch (buttonIndex) {
			case OK_BUTTON:
				// OK commits the fields of the selected system and then drops the edit state.
				commitEntry(getSelectedSystem());
				// commitEntry already pushed the selected copy into the collection; this call only
				// empties entryTable.
				commitSystem((CoordinateSystem)null, true);
				close();
				break;
			case CANCEL_BUTTON:
				// Cancel: edits were pushed into the collection as they were made, so they are
				// undone here entry by entry.
				commitEntries();
				close();
				break;
			case HELP_BUTTON:
				getFrame().showHelp();
				break;
			case NEW_BUTTON:
				createSystem();
				break;
			case DELETE_BUTTON:
				deleteSelectedSystem();
				break;
			case SET_ACTIVE_BUTTON:
				setActiveSystem();
				break;
			default:
				break;
		}
	}

	/**
	 * Entries tagged new are removed from the collection, and entries tagged update or delete get
	 * their original reference added back. Unchanged entries need nothing. Finally the active
	 * system recorded at open is restored and the table is emptied.
	 */
	private void commitEntries() {
		CoordinateSystem originalActive = getActiveSystem();
		Enumeration entries = entryTable.elements();
		while (entries.hasMoreElements()) {
			CoordinateSystemEntry entry = (CoordinateSystemEntry)entries.nextElement();
			if (entry.tag == actionNew) {
				getCoordinateSystems().remove(entry.system.getID());
				// A new system that was made active cannot stay active once removed, so activity
				// falls back to system 0 before activeSystemId is restored.
				if (entry.system.equals(originalActive)) {
					getCoordinateSystems().setActiveSystem(0);
				}
			} else if (entry.tag == actionUpdate || entry.tag == actionDelete) {
				if (entry.reference != null) {
					getCoordinateSystems().add(entry.reference);
				}
			}
		}
		if (getCoordinateSystems().getActiveSystem().getID() != activeSystemId) {
			getCoordinateSystems().setActiveSystem(activeSystemId);
		}
		entryTable.clear();
	}

	/**
	 * Pushes the copy into the collection only when its entry carries a tag other than none, and
	 * flags the active markup as modified. removeAll empties entryTable afterwards.
	 */
	private void commitSystem(CoordinateSystem system, boolean removeAll) {
		if (system != null) {
			CoordinateSystemEntry entry = (CoordinateSystemEntry)entryTable.get(system);
			if (entry != null && entry.tag != actionNone) {
				getCoordinateSystems().add(system);
				markModified();
			}
		}
		if (removeAll) {
			entryTable.clear();
		}
	}

	public void close() {
		// Closing clears the picks and turns snapping off, so the view does not keep snapping for
		// this dialog.
		resetDefineSelection();
		super.close();
	}

	/**
	 * The new system gets the next free ID and a name such as "UCS 3" when the highest known ID is
	 * 2. It starts with the default system's position and axes, is selected, shown with its
	 * trihedron and made active.
	 */
	private void createSystem() {
		int id = nextFreeId();
		String name = defaultName + " " + Integer.toString(id);
		CoordinateSystem system = new CoordinateSystem(id, name);
		CoordinateSystemEntry entry = new CoordinateSystemEntry(this, system, null, actionNew);
		entryTable.put(system, entry);
		// The previous selection is committed before the selection switches to the new system,
		// because the fields still hold its values.
		commitEntry(getSelectedSystem());
		// Always display the coordinate system trihedron when a new system is created.
		trihedronCheckBox.setSelected(true);
		setSelectedSystem(system);
		loadCurrentValues();
		// Writes the default values just loaded into the new system and pushes it into the
		// collection.
		commitEntry(system);
		nameField.setText(name);
		refreshRelativeCombo(system);
		refreshList(system);
		updateEnabledStates();
		nameField.requestFocus();
		nameField.selectAll();
		setActiveSystem();
	}

	/**
	 * Fills the position fields and the three axis rows with the default system's values, in
	 * absolute terms.
	 */
	private void loadCurrentValues() {
		int precision = getDigitsNumber();
		PAN_CtlPoint position = getDefaultSystem().getPosition(null);
		for (int i = 0; i < 3; i++) {
			positionUnitFields[i].initValue(position.coord(i), precision);
		}
		for (int axis = 0; axis < 3; axis++) {
			// getAxis writes the axis into position, reusing that point as a buffer.
			getDefaultSystem().getAxis(axis, position);
			for (int i = 0; i < 3; i++) {
				orientationUnitFields[axis][i].setValue(position.coord(i), 1, precision);
			}
		}
	}

	private void deleteSelectedSystem() {
		removeSystem(getSelectedSystem());
	}

	/**
	 * The default system is never removed. Others leave the collection at once; an entry that
	 * existed before the dialog opened stays in entryTable tagged delete so Cancel can restore it,
	 * while a new entry is dropped entirely.
	 */
	private void removeSystem(CoordinateSystem system) {
		if (system == null || system.equals(getDefaultSystem())) {
			return;
		}
		CoordinateSystemEntry entry = (CoordinateSystemEntry)entryTable.get(system);
		entryTable.remove(system);
		getCoordinateSystems().remove(system.getID());
		if (entry.tag != actionNew) {
			entry.tag = actionDelete;
			entryTable.put(system, entry);
		}
		// A removed active system cannot stay active, so system 0 becomes active.
		if (system.equals(getActiveSystem())) {
			getCoordinateSystems().setActiveSystem(0);
		}
		CoordinateSystem newSystem = getSelectedSystem();
		if (system.equals(newSystem)) {
			// When the deleted system was selected, the previous list row is selected if the
			// deleted one was at index 2 or later (index 3 selects index 2). Otherwise a fresh
			// copy of the default system is selected.
			int index = systemList.getSelectedIndex();
			if (index > 1) {
				systemList.setSelectedIndex(--index);
				newSystem = ((CoordinateSystemEntry)systemList.getSelectedValue()).system;
			} else {
				newSystem = new CoordinateSystem(getDefaultSystem());
			}
		}
		setSelectedSystem(newSystem);
		// Remove the deleted system from "Relative To".
		relativeToCombo.removeItem(system);
		systemTable.remove(entry);
		showSystem(newSystem);
		refreshList(newSystem);
		updateEnabledStates();
	}

	private void setActiveSystem() {
		// Does nothing if the selection is already active; otherwise it updates the list, whose
		// renderer may show the active system, and the Set Active button.
		CoordinateSystem curSystem = getSelectedSystem();
		if (getCoordinateSystems().getActiveSystem().getID() != curSystem.getID()) {
			getCoordinateSystems().setActiveSystem(curSystem.getID());
			refreshList(curSystem);
			updateEnabledStates();
		}
	}

	/**
	 * Reads the fields back into the given copy. Invalid field text is restored to its last valid
	 * value, values are converted from the frames they are shown in to absolute values, and only
	 * differing parts are written. Deleted or unknown systems are skipped.
	 */
	private void commitEntry(CoordinateSystem system) {
		boolean changed = false;
		if (system == null) {
			return;
		}
		CoordinateSystemEntry entry = (CoordinateSystemEntry)entryTable.get(system);
		if (entry == null || entry.tag == actionDelete) {
			return;
		}
		int unit = getModelUnit();
		PAN_CtlPoint basePoint = new PAN_CtlPoint();
		for (int i = 0; i < 3; i++) {
			if (!positionUnitFields[i].isValueValid()) {
				positionUnitFields[i].restoreValue();
			}
			basePoint.set(i, positionUnitFields[i].getValueInUnit(unit));
		}
		// Same conversion to absolute as in itemStateChanged, so fields shown relative to another
		// system are stored in absolute terms.
		if (lastPositionSystem != null && !lastPositionSystem.equals(getDefaultSystem())) {
			basePoint = CoordinateSystem.getCoordinate(basePoint, lastPositionSystem, basePoint, null);
		}
		PAN_CtlPoint newPoint = new PAN_CtlPoint();
		if (!system.getPosition(newPoint).equals(basePoint)) {
			system.setPosition(basePoint);
			changed = true;
		}
		// Called before the axis rows are read: it normalizes the selected axis and rebuilds the
		// other two, so the three stored axes are unit length and mutually perpendicular whatever
		// was typed into the other rows.
		updateAxesFromNormal((PAN_CtlPoint)null);
		for (int axis = 0; axis < 3; axis++) {
			for (int i = 0; i < 3; i++) {
				if (!orientationUnitFields[axis][i].isValueValid()) {
					orientationUnitFields[axis][i].restoreValue();
				}
				basePoint.set(i, orientationUnitFields[axis][i].getValueInUnit(1));
			}
			if (lastOrientationSystem != null && !lastOrientationSystem.equals(getDefaultSystem())) {
				// The inverse rotation turns values shown relative to lastOrientationSystem back
				// into absolute directions.
				HMatrix matrix = lastOrientationSystem.getMatrixData(null);
				matrix.removeTranslation();
				matrix = matrix.invert();
				basePoint = matrix.transform(basePoint, basePoint);
			}
			if (!system.getAxis(axis, newPoint).equals(basePoint)) {
				system.setAxis(axis, basePoint);
				changed = true;
			}
		}
		// Check if trihedron state has changed.
		if (system.isTrihedronDisplayed() != trihedronCheckBox.isSelected()) {
			system.displayTrihedron(trihedronCheckBox.isSelected());
			changed = true;
		}
		if (changed) {
			// A new entry keeps its new tag even when edited, so Cancel still removes it instead
			// of restoring a missing original.
			if (entry.tag != actionNew) {
				entryTable.remove(system);
				entry.tag = actionUpdate;
				entryTable.put(system, entry);
			}
		}
		entry.system = system;
		commitSystem(system, false);
	}

	/**
	 * Makes system 0 active and shows the default system's values.
	 */
	public void reset() {
		getCoordinateSystems().setActiveSystem(0);
		showSystem(getDefaultSystem());
		updateEnabledStates();
	}

	public short getCurrentEntityType() {
		return (entityType);
	}

	public void onCoordinateSystemChanged() {
		systemList.invalidate();
		systemList.validate();
		// Clean up any drawing artifacts.
		systemList.repaint();
	}

	/**
	 * Each pick is converted into field values. Type 10 needs two picks and type 11 three; once
	 * that many are held, the next pick clears them and starts a new set. For example, a fourth
	 * pick under type 11 becomes the first of a new triple.
	 */
	protected int addEntityInfo(EntityInfo info, boolean locate) {
		PAN_CtlPoint pointOn = null;
		if (getCurrentEntityType() == 1) {
			pointOn = info.getHitPoint();
		} else {
			pointOn = info.getSnapPoint();
		}
		int infoCount = 1;
		if (entityType == 10) {
			infoCount = 2;
		} else if (entityType == 11) {
			infoCount = 3;
		}
		if (getEntityCount() >= infoCount) {
			removeAllEntityInfos();
		}
		int result = super.addEntityInfo(info, locate);
		// Repaints at once so the new pick and any derived direction appear without waiting for
		// the view to redraw.
		draw(getBean().getClientArea().getGraphics());
		// Picks without a point are still recorded, but they change no field.
		if (pointOn == null) {
			return (result);
		}
		if (getSelectedSystem() != null) {
			CoordinateSystem curSystem = getSelectedSystem();
			CoordinateSystemEntry entry = (CoordinateSystemEntry)entryTable.get(curSystem);
			if (entry.tag == actionNone) {
				setSelectedSystem(curSystem);
				entryTable.remove(curSystem);
				entry.tag = actionUpdate;
				entryTable.put(curSystem, entry);
			}
		}
		setCurrentUnit(1, getMeasurementUnits());
		int precision = getDigitsNumber();
		int coordUnit = getModelUnit();
		CoordinateSystemEntry relEntry = (CoordinateSystemEntry)relativeToCombo.getCSelectedItem();
		CoordinateSystem curRelative = null;
		// The default system as the relative frame needs no conversion; curRelative stays null.
		if (relEntry != null && !relEntry.system.equals(getDefaultSystem())) {
			curRelative = relEntry.system;
		}
		Component c = tabbedPane.getSelectedComponent();
		if (c == positionPanel) {
			if (curRelative != null) {
				pointOn = CoordinateSystem.getCoordinate(pointOn, null, pointOn, curRelative);
			}
			for (int i = 0; i < 3; i++) {
				positionUnitFields[i].setValue(pointOn.coord(i), coordUnit, precision);
				positionValueLabels[i].setText(formatUnitLabel(getMeasurementUnits()));
			}
		} else if (c == orientationPanel) {
			// result is passed as the pick count, so for types 10 and 11 a direction only appears
			// once enough points are held; until then the fields are left alone.
			PAN_CtlPoint normal = getEntityPoint(info, result);
			if (normal == null) {
				return (result);
			}
			// The picked direction is absolute; only the rotation of the relative frame is
			// applied, matching how the orientation fields are shown.
			if (curRelative != null) {
				HMatrix matrix = curRelative.getMatrixData(null);
				matrix.removeTranslation();
				normal = matrix.transform(normal, normal);
			}
			updateAxesFromNormal(normal);
		}
		// Writes the picked values into the selected copy right away, so each pick is applied
		// without pressing Apply.
		commitEntry(getSelectedSystem());
		return (result);
	}

	/**
	 * Update the xx/yy/zz controls for the three axes.<br>
	 * If no direction is supplied, the one of the selected axis is read from its fields.<br>
	 * The other two axes are derived from the selected one.<br>
	 *
	 * @param  normal  direction of the selected axis, or null to use the values in its fields.
	 */
	private void updateAxesFromNormal(PAN_CtlPoint normal) {
		// The chosen direction fills the selected row. The other rows are the cyclic next and
		// previous axes: selected X fills Y then Z, selected Y fills Z then X, and selected Z
		// fills X then Y.
		int precision = getDigitsNumber();
		PAN_CtlPoint vector = new PAN_CtlPoint();
		PAN_CtlPoint vector2 = null;
		int base = 0;
		for (; base < 3; base++) {
			if (axisRadios[base].isSelected()) {
				if (normal == null) {
					normal = new PAN_CtlPoint(
						orientationUnitFields[base][0].getValueInUnit(1),
						orientationUnitFields[base][1].getValueInUnit(1),
						orientationUnitFields[base][2].getValueInUnit(1));
				}
				normal.normalize();
				for (int i = 0; i < 3; i++) {
					// Clear rounding noise so that near-zero components show as zero.
					if (Math.abs(normal.coord(i)) < 0.0001) {
						normal.set(i, 0.0);
					}
					orientationUnitFields[base][i].setValue(normal.coord(i), 1, precision);
				}
				break;
			}
		}
		// Reached only when no axis radio is selected and no direction was passed.
		if (normal == null) {
			return;
		}
		int freeAxis1 = (base == 2) ? 0 : (base + 1);
		int freeAxis2 = (base == 0) ? 2 : (base - 1);
		// A perpendicular is built by zeroing the component with the smallest magnitude and
		// swapping the other two with one sign changed; for example, (0,-z,y)·(x,y,z) = 0.
		// Choosing the smallest component keeps the result away from zero length. With a normal of
		// (0,0,1), the first branch gives (0,-1,0).
		if (Math.abs(normal.x) <= Math.abs(normal.y) && Math.abs(normal.x) <= Math.abs(normal.z)) {
			vector.setPoint(0.0, -normal.z, normal.y);
		} else if (Math.abs(normal.z) <= Math.abs(normal.x) &&
			Math.abs(normal.z) <= Math.abs(normal.y)) {
			vector.setPoint(-normal.y, normal.x, 0.0);
		} else {
			vector.setPoint(-normal.z, 0.0, normal.x);
		}
		vector.normalize();
		for (int i = 0; i < 3; i++) {
			orientationUnitFields[freeAxis1][i].setValue(vector.coord(i), 1, precision);
		}
		// The cross product of two perpendicular unit vectors is a unit vector perpendicular to
		// both, so the three rows form an orthonormal set.
		vector2 = normal.cross(vector);
		for (int i = 0; i < 3; i++) {
			orientationUnitFields[freeAxis2][i].setValue(vector2.coord(i), 1, precision);
		}
	}

	/**
	 * Derives a unit direction from a pick according to the entity's type. Type 7 uses the face
	 * normal. Type 8 uses the tangent, or, when there is none and the edge shape is 2, the
	 * direction between its transformed start and end points. Type 9 combines snap points of
	 * earlier picks when the snap type is 10 or 11. Any other case returns null.
	 */
	private PAN_CtlPoint getEntityPoint(EntityInfo info, int infoCount) {
		if (info == null || info.getEntity() == null) {
			return (null);
		}
		PAN_CtlPoint vector = null;
		try {
			switch (info.getEntity().getType()) {
				case 7: {
					vector = info.getNormal();
					break;
				}
				case 8: {
					vector = info.getTangent();
					if (vector == null) {
						VueEntity ent = info.getEntity();
						VueEdgeInfo edgeInfo = (VueEdgeInfo)ent.getEntityInfo();
						HMatrix matrix = ent.getEntityTransform().getCompleteTransform(null);
						if (edgeInfo.getShape() == 2) {
							PAN_CtlPoint p0 = edgeInfo.getStartPoint(null);
							PAN_CtlPoint p1 = edgeInfo.getEndPoint(null);
							vector = matrix.transform(p1, p1).offset(matrix.transform(p0, p0)).normalize();
						}
					}
					break;
				}
				case 9: {
					// infoCount is the number of picks held; with fewer than the type needs, the
					// direction stays null.
					if (entityType == 10 && infoCount > 1) {
						PAN_CtlPoint p0 = getEntityInfo(0).getSnapPoint();
						PAN_CtlPoint p1 = getEntityInfo(1).getSnapPoint();
						vector = new PAN_CtlPoint(p1).offset(p0);
					} else if (entityType == 11 && infoCount > 2) {
						PAN_CtlPoint p0 = getEntityInfo(0).getSnapPoint();
						PAN_CtlPoint p1 = getEntityInfo(1).getSnapPoint();
						PAN_CtlPoint p2 = getEntityInfo(2).getSnapPoint();
						PAN_CtlPoint vector0 = new PAN_CtlPoint(p1).offset(p0);
						PAN_CtlPoint vector1 = new PAN_CtlPoint(p2).offset(p1);
						// The cross product of two vectors built from three picked points is
						// perpendicular to the plane through those points.
						vector = vector0.cross(vector1);
					}
					break;
				}
				default:
					break;
			}
		} catch (Exception ex) {
			Messages.msg("Exception  while updating coordinate system.", ex);
		}
		if (vector != null) {
			vector.normalize();
		}
		return (vector);
	}

	/**
	 * Type 1 asks for tangency option 2 and a final argument of 1; type 4 asks for tangency option
	 * 1; every other type uses 0 for both.
	 */
	protected boolean enableSnapType(short entityType) {
		int tangencyType = 0;
		if (entityType == 1) {
			tangencyType = 2;
		} else if (entityType == 4) {
			tangencyType = 1;
		}
		return (super.setSnapOptions2(entityType, true, (byte)tangencyType, entityType == 1 ? 1 : 0));
	}

	protected void createComponents() {
		systemList = GUIFactory.createList();
		// A selection mode of 0 allows only one system to be selected at a time.
		systemList.setSelectionMode(0);
		systemList.addListSelectionListener(this);
		systemList.addMouseListener(new CoordinateSystemClickListener(this));
		CoordinateSystemCellRenderer renderer = new CoordinateSystemCellRenderer(this);
		systemList.setCellRenderer(renderer);
		nameField = GUIFactory.createTextField();
		// Renames are applied while the user types, through textValueChanged.
		nameField.addTextListener(this);
		nameLabel = createLabel("NAME");
		trihedronCheckBox = GUIFactory.createCheckBox();
		// Fall back to an English label when no translation exists.
		String label = Resources.loadDialogString("DISPLAY_TRIHEDRON");
		if (label == null) {
			label = "Display Trihedron";
		}
		trihedronCheckBox.setText(label);
		trihedronCheckBox.addActionListener(this);
		tabbedPane = GUIFactory.createTabbedPane();
		positionPanel = GUIFactory.createPanel();
		positionPanel.setBorder(GUIFactory.createEmptyBorder(new Insets(8, 8, 8, 8)));
		positionDefineCombo = GUIFactory.createComboBox();
		positionDefineCombo.addActionListener(this);
		positionApplyButton = createButton("APPLY");
		positionApplyButton.addActionListener(this);
		// The result is discarded.
		getModelUnit();
		for (int i = 0; i < 3; i++) {
			positionLabels[i] = createLabel(axisLabels[i]);
			positionValueLabels[i] = GUIFactory.createLabel(formatUnitLabel(getMeasurementUnits()));
			positionFields[i] = GUIFactory.createTextField();
			positionFields[i].addActionListener(this);
			positionFields[i].addTextListener(this);
			// Position fields carry a length unit (the model unit); orientation fields below are
			// built without one, since they hold direction components.
			positionUnitFields[i] = new UnitField(positionFields[i], 1,
				getIntegralDigitsNumber(), getDigitsNumber(), getModelUnit());
			// Registered with the unit broadcaster so the fields can react when the unit changes.
			getUnitBroadCaster().addListener(positionUnitFields[i]);
			positionUnitFields[i].setSupportedUnits(getSupportedUnits());
		}
		orientationPanel = GUIFactory.createPanel();
		orientationPanel.setBorder(GUIFactory.createEmptyBorder(new Insets(8, 8, 8, 8)));
		orientationDefineCombo = GUIFactory.createComboBox();
		orientationDefineCombo.addActionListener(this);
		orientationApplyButton = createButton("APPLY");
		orientationApplyButton.addActionListener(this);
		axisGroup = GUIFactory.createButtonGroup();
		for (int axis = 0; axis < 3; axis++) {
			for (int i = 0; i < 3; i++) {
				orientationLabels[axis][i] = createLabel(axisLabels[i]);
				orientationFields[axis][i] = GUIFactory.createTextField();
				orientationFields[axis][i].addActionListener(this);
				orientationFields[axis][i].addTextListener(this);
				orientationUnitFields[axis][i] = new UnitField(orientationFields[axis][i], 0,
					getIntegralDigitsNumber(), getDigitsNumber());
				getUnitBroadCaster().addListener(orientationUnitFields[axis][i]);
				orientationUnitFields[axis][i].setSupportedUnits(getSupportedUnits());
			}
			axisRadios[axis] = addRadioButton(axisNames[axis], axisGroup, null);
			axisRadios[axis].addActionListener(this);
		}
		relativeToCombo = GUIFactory.createComboBox();
		relativeToCombo.addItemListener(this);
	}

	/**
	 * Keeps the first component's font name and size, or else the second's, and applies the
	 * requested style; with neither font set it falls back to 12-point Serif.
	 */
	private Font findFont(CComponent firstInStyle, CComponent secondInStyle, int style) {
		Font dialogFont = firstInStyle.getFont();
		if (dialogFont == null) {
			dialogFont = secondInStyle.getFont();
		}
		if (dialogFont == null) {
			dialogFont = new Font("Serif", style, 12);
		} else {
			dialogFont = new Font(dialogFont.getName(), style, dialogFont.getSize());
		}
		return (dialogFont);
	}

	protected void buildDialog() {
		super.buildDialog();
		// Create a client area panel (top-level of board).
		// The parent of all other panes in the client area.
		CPanel clientPanel = GUIFactory.createPanel(new BorderLayout());
		clientPanel.setBorder(null);
		// Add the position and orientation tabs.
		layoutPositionTab();
		// Tab titles are set by index, so the position tab must be added first and the orientation
		// tab second.
		tabbedPane.add((Component)positionPanel);
		tabbedPane.setTitleAt(0, getBundleString("POSITION"));
		layoutOrientationTab();
		tabbedPane.add((Component)orientationPanel);
		tabbedPane.setTitleAt(1, getBundleString("ORIENTATION"));
		// Listens only once both define combos are filled: adding the first tab selects it.
		tabbedPane.addChangeListener(this);
		// Add the name to properties.
		CPanel southPanel = GUIFactory.createPanel(new BorderLayout(10, 10));
		southPanel.setBorder(null);
		southPanel.add((Component)nameLabel, BorderLayout.WEST);
		southPanel.add((Component)nameField, BorderLayout.CENTER);
		// Add a "Properties" area.
		CPanel propertiesPanel = GUIFactory.createPanel(new BorderLayout(5, 5));
		propertiesPanel.setBorder(GUIFactory.createTitledBorder(getBundleString("PROPS")));
		propertiesPanel.add((Component)southPanel, BorderLayout.NORTH);
		propertiesPanel.add((Component)tabbedPane, BorderLayout.CENTER);
		CPanel agitPanel = GUIFactory.createPanel(new BorderLayout());
		agitPanel.setBorder(null);
		CPanel relativePanel = GUIFactory.createPanel(new GridLayout());
		relativePanel.setBorder(GUIFactory.createTitledBorder(getBundleString("RELATIVE_TO")));
		relativePanel.add((Component)relativeToCombo);
		agitPanel.add((Component)relativePanel, BorderLayout.CENTER);
		agitPanel.add((Component)trihedronCheckBox, BorderLayout.SOUTH);
		propertiesPanel.add((Component)agitPanel, BorderLayout.SOUTH);
		CScrollPane scrollPane = GUIFactory.createScrollPane(systemList);
		scrollPane.setPreferredSize(new Dimension(150, 75));
		// Add a "Coordinate systems" area.
		CPanel systemPanel = GUIFactory.createPanel(new GridLayout());
		systemPanel.setBorder(GUIFactory.createTitledBorder(getBundleString("COORDINATE_SYSTEMS")));
		systemPanel.add((Component)scrollPane);
		// Places the list above the properties area.
		clientPanel.add((Component)systemPanel, BorderLayout.NORTH);
		clientPanel.add((Component)propertiesPanel, BorderLayout.CENTER);
		// Add this dialog's client area to the main dialogs.
		addCenterComponent(clientPanel);
	}

	private void layoutPositionTab() {
		positionPanel.setLayout(new BorderLayout(5, 5));
		// Add the "Define from" label, selector, and apply button to properties.
		CPanel positionDefinePanel = GUIFactory.createPanel(new BorderLayout(10, 10));
		// Force "Define from" and "Apply" to NORTH and keep them from expanding.
		positionDefinePanel.setBorder(null);
		// Item order must match positionTypeCodes, which dialogAction indexes with the combo's
		// selected index.
		positionDefineCombo.addItem(getBundleString("XYZ_COORDINATES"));
		positionDefineCombo.addItem(getBundleString("VERTEX"));
		positionDefineCombo.addItem(getBundleString("EDGE"));
		positionDefineCombo.addItem(getBundleString("MIDEDGE"));
		positionDefineCombo.addItem(getBundleString("ARC_CENTER"));
		positionDefineCombo.addItem(getBundleString("FACE"));
		// Put the define label, combo, and apply button in the define panel.
		positionDefinePanel.add((Component)createLabel("DEFINE_FROM"), BorderLayout.WEST);
		positionDefinePanel.add((Component)positionDefineCombo, BorderLayout.CENTER);
		positionDefinePanel.add((Component)positionApplyButton, BorderLayout.EAST);
		positionPanel.add((Component)positionDefinePanel, BorderLayout.NORTH);
		// Layout the "XX/YY/ZZ" fields.
		CPanel fieldPanel = GUIFactory.createPanel(new GridLayout(3, 0, 5, 5));
		fieldPanel.setBorder(null);
		for (int i = 0; i < 3; i++) {
			CPanel subPanel = GUIFactory.createPanel(new BorderLayout(5, 5));
			subPanel.setBorder(null);
			subPanel.add((Component)positionLabels[i], BorderLayout.WEST);
			subPanel.add((Component)positionFields[i], BorderLayout.CENTER);
			subPanel.add((Component)positionValueLabels[i], BorderLayout.EAST);
			fieldPanel.add((Component)subPanel);
		}
		positionPanel.add((Component)fieldPanel, BorderLayout.CENTER);
	}

	private void layoutOrientationTab() {
		orientationPanel.setLayout(new BorderLayout(5, 5));
		// Add the "Define from" label, selector, and apply button to properties.
		CPanel orientationDefinePanel = GUIFactory.createPanel(new BorderLayout(10, 10));
		// Force "Define from" and "Apply" to NORTH and keep them from expanding.
		orientationDefinePanel.setBorder(null);
		// Item order must match otherTypeCodes.
		orientationDefineCombo.addItem(getBundleString("XYZ_COORDINATES"));
		orientationDefineCombo.addItem(getBundleString("EDGE_TANGENT"));
		orientationDefineCombo.addItem(getBundleString("FACE_NORMAL"));
		orientationDefineCombo.addItem(getBundleString("TWVERTICES"));
		orientationDefineCombo.addItem(getBundleString("THVERTICES"));
		// Put the define label, combo, and apply button in the define panel.
		orientationDefinePanel.add((Component)createLabel("DEFINE_FROM"), BorderLayout.WEST);
		orientationDefinePanel.add((Component)orientationDefineCombo, BorderLayout.CENTER);
		orientationDefinePanel.add((Component)orientationApplyButton, BorderLayout.EAST);
		orientationPanel.add((Component)orientationDefinePanel, BorderLayout.NORTH);
		// Add the xx/yy/zz fields.
		CPanel fieldPanel = GUIFactory.createPanel(new GridLayout(0, 4, 5, 5));
		fieldPanel.setBorder(null);
		for (int i = 0; i < 3; i++) {
			fieldPanel.add((Component)axisRadios[i]);
			for (int j = 0; j < 3; j++) {
				// This local panel hides the orientationPanel field within the loop; the field is
				// used again after the loop.
				CPanel orientationPanel = GUIFactory.createPanel(new BorderLayout(5, 5));
				orientationPanel.setBorder(null);
				orientationPanel.add((Component)orientationLabels[i][j], BorderLayout.WEST);
				orientationPanel.add((Component)orientationFields[i][j], BorderLayout.CENTER);
				fieldPanel.add((Component)orientationPanel);
			}
		}
		orientationPanel.add((Component)fieldPanel, BorderLayout.CENTER);
	}

	public void stateChanged(EventObject event) {
		Component c;
		c = tabbedPane.getSelectedComponent();
		// Clear the picked entities when the tab changes.
		resetDefineSelection();
		if (c == positionPanel) {
			// Each tab remembers its own frame, so switching tabs brings back the combo choice
			// that tab's fields are shown in.
			relativeToCombo.setSelectedItem(lastPositionSystem);
		} else if (c == orientationPanel) {
			relativeToCombo.setSelectedItem(lastOrientationSystem);
		}
	}

	protected void applyCalibration(double calibrationFactor) {
	}

	/**
	 * Type -1 is the "no snap" choice of both combos and is not known to the parent class.
	 */
	protected String getSnapTypeName(short entityType) {
		if (entityType == -1) {
			return ("NONE");
		} else {
			return (super.getSnapTypeName(entityType));
		}
	}

	/**
	 * Unit code 16 is replaced by the model unit, and codes outside the UNITS table fall back to
	 * entry 1, so the label always names a known unit.
	 */
	private String formatUnitLabel(int newUnit) {
		String name = "";
		if (newUnit == 16) {
			newUnit = getModelUnit();
		}
		if (newUnit >= 0 && newUnit < Constants.UNITS[1].length) {
			name = Constants.UNITS[1][newUnit];
		} else {
			name = Constants.UNITS[1][1];
		}
		return (" (" + getBundleString("UNIT_" + name) + ") ");
	}
	/**
	 * Rebuilds the relative-to choices. The default system (ID 0) can only be relative to itself;
	 * any other system may be relative to every non-deleted entry except itself, which avoids a
	 * system being defined relative to itself. A null selection lists every non-deleted entry.
	 */
	private void refreshRelativeCombo(CoordinateSystem selection) {
		try {
			Enumeration items = entryTable.elements();
			// The enumeration taken before the combo is cleared is not affected, because it walks
			// entryTable and not the combo.
			relativeToCombo.removeAllItems();
			if (selection != null && selection.getID() == 0) {
				relativeToCombo.addItem(entryTable.get(selection));
			} else {
				Vector sorted = new Vector();
				while (items.hasMoreElements()) {
					CoordinateSystemEntry entry = (CoordinateSystemEntry)items.nextElement();
					if (entry.tag != actionDelete && (selection == null || !entry.system.equals(selection))) {
						sorted.addElement(entry);
					}
				}
				// Both lists are sorted the same way, so the combo and the system list show
				// entries in the same order.
				Util.sort(sorted, "QuickSort", sorted.size());
				for (int ii = 0; ii < sorted.size(); ii++) {
					relativeToCombo.addItem(sorted.elementAt(ii));
				}
			}
		} catch (Exception ex) {
			Messages.msg("Exception while updating coordinate system.", ex);
		}
	}

	/**
	 * Rebuild the system list from the entries that are not deleted.
	 *
	 * @param  selection  if not null, make this the selected value after refreshing.
	 */
	private void refreshList(CoordinateSystem selection) {
		try {
			Enumeration items = entryTable.elements();
			Vector sorted = new Vector();
			CoordinateSystemEntry entry = null;
			while (items.hasMoreElements()) {
				entry = (CoordinateSystemEntry)items.nextElement();
				if (entry.tag == actionDelete) {
					continue;
				}
				sorted.addElement(entry);
			}
			Util.sort(sorted, "QuickSort", sorted.size());
			systemList.setListData(sorted);
			if (selection != null) {
				entry = (CoordinateSystemEntry)entryTable.get(selection);
				if (entry != null) {
					systemList.setSelectedValue(entry, true);
				}
			}
		} catch (Exception ex) {
			Messages.msg("Exception while updating coordinate system.", ex);
		}
	}

	/**
	 * Show the values of the specified coordinate system in the dialog.
	 *
	 * @param  system  coordinate system to edit.
	 */
	private void showSystem(CoordinateSystem system) {
		// With a null system, the default system is shown.
		try {
			if (system == null) {
				system = getDefaultSystem();
			}
			if (!nameField.getText().equals(system.getName())) {
				nameField.setText(system.getName());
			}
			int precision = getDigitsNumber();
			int unit = getModelUnit();
			PAN_CtlPoint position = system.getPosition(null);
			// Values are stored absolute and shown in the frames recorded in lastPositionSystem
			// and lastOrientationSystem, the reverse of the conversion in commitEntry.
			if (lastPositionSystem != null && !lastPositionSystem.equals(getDefaultSystem())) {
				position = CoordinateSystem.getCoordinate(position, null, position, lastPositionSystem);
			}
			for (int i = 0; i < 3; i++) {
				positionUnitFields[i].setValue(position.coord(i), unit, precision);
				positionValueLabels[i].setText(formatUnitLabel(getMeasurementUnits()));
			}
			for (int axis = 0; axis < 3; axis++) {
				system.getAxis(axis, position);
				if (lastOrientationSystem != null && !lastOrientationSystem.equals(getDefaultSystem())) {
					HMatrix matrix = lastOrientationSystem.getMatrixData(null);
					matrix.removeTranslation();
					position = matrix.transform(position, position);
				}
				// Normalizing keeps the shown axes unit length even if the stored axis is not.
				position.normalize();
				for (int i = 0; i < 3; i++) {
					orientationUnitFields[axis][i].setValue(position.coord(i), 1, precision);
				}
			}
			Object value = entryTable.get(system);
			if (value != null) {
				systemList.setSelectedValue(value, true);
			}
			// The X axis becomes the editable row each time a system is shown.
			axisRadios[0].setSelected(true);
			trihedronCheckBox.setSelected(system.isTrihedronDisplayed());
			relativeToCombo.setSelectedItem(getDefaultSystem());
			nameField.requestFocus();
		} catch (Exception ex) {
			Messages.msg("Exception while updating coordinate system.", ex);
		}
	}

	/**
	 * Scans every key, including entries tagged delete or new, so an ID stays reserved while
	 * Cancel could still bring its system back. For example, keys with IDs 0, 1 and 3 give 4.
	 */
	private int nextFreeId() {
		int maxId = 0;
		Enumeration systems = entryTable.keys();
		while (systems.hasMoreElements()) {
			int id = ((CoordinateSystem)systems.nextElement()).getID();
			if (id > maxId) {
				maxId = id;
			}
		}
		++maxId;
		return (maxId);
	}
	/**
	 * Lazily falls back to a copy of the default system, so callers never receive null.
	 */
	public CoordinateSystem getSelectedSystem() {
		if (selectedSystem == null) {
			selectedSystem = new CoordinateSystem(getDefaultSystem());
		}
		return (selectedSystem);
	}

	private void setSelectedSystem(CoordinateSystem newSelection) {
		selectedSystem = newSelection;
	}

	private VueCoordinateSystem getCoordinateSystems() {
		return (getBean().getController().get3DController().getCoordinateSystem());
	}

	private CoordinateSystem getActiveSystem() {
		return (getCoordinateSystems().getActiveSystem());
	}

	/**
	 * The default system is the one with ID 0 in the collection.
	 */
	private CoordinateSystem getDefaultSystem() {
		return (getBean().getController().get3DController().getCoordinateSystem().get(0));
	}

	/**
	 * Only marks the active markup when markup mode is on and a markup bean exists; otherwise it
	 * does nothing.
	 */
	private void markModified() {
		if (getBean().isMarkupModeEnabled()) {
			if (getBean().getMarkupBean() != null) {
				getBean().getMarkupBean().getActiveMarkup().setModified(true);
			}
		}
	}

	/**
	 * Reads the measurement unit from the "Options" section of the profile, or 1 when the key is
	 * absent.
	 */
	private int getMeasurementUnits() {
		int szMsrUnit = getFrame().getProfile().getInteger("Options", "MEASUREMENTUNITS", 1);
		return (szMsrUnit);
	}

	// Accessors for the helper classes of this dialog.
	static CList systemListOf(SMVueCoordinateSystemDialog dialog) {
		return (dialog.systemList);
	}

	static VueCoordinateSystem coordinateSystemsOf(SMVueCoordinateSystemDialog dialog) {
		return (dialog.getCoordinateSystems());
	}

	static void refreshListOf(SMVueCoordinateSystemDialog dialog, CoordinateSystem system) {
		dialog.refreshList(system);
	}

	static void updateEnabledStatesOf(SMVueCoordinateSystemDialog dialog) {
		dialog.updateEnabledStates();
	}

	static boolean isReadOnly(SMVueCoordinateSystemDialog dialog) {
		return (dialog.readOnly2);
	}

	static CButton buttonOf(SMVueCoordinateSystemDialog dialog, int buttonIndex) {
		return (dialog.getButton(buttonIndex));
	}

	static Hashtable systemTableOf(SMVueCoordinateSystemDialog dialog) {
		return (dialog.systemTable);
	}

	static CoordinateSystem activeSystemOf(SMVueCoordinateSystemDialog dialog) {
		return (dialog.getActiveSystem());
	}

	static CTextField nameFieldOf(SMVueCoordinateSystemDialog dialog) {
		return (dialog.nameField);
	}

	static Font fontOf(SMVueCoordinateSystemDialog dialog, CComponent firstInStyle, CComponent secondInStyle, int style) {
		return (dialog.findFont(firstInStyle, secondInStyle, style));
	}
}
