/*
 * Runs a non-modal dialog that pushes the children of the selected assembly apart in the 3D view,
 * level by level, and puts the captured placement back on close unless OK was pressed. The
 * selection tree is walked once to find the first branching level and the deepest one, and these
 * fill the level list. The first Next press or slider drag calls prepareBounds, which grows
 * world-space bounding boxes bottom-up and stores a full offset per entity. applyExplosion turns
 * the slider's fractional value into a per-depth share of those offsets and hands the resulting
 * node modifiers to the 3D controller. Dialog state saving maps applied offsets between native and
 * persistent entity ids, and package-level static accessors expose private state to other classes.
 */
package com.melsanor.smaction.dialogs;

import com.melsanor.core.DialogState;
import com.melsanor.core.HMatrix;
import com.melsanor.core.NodeModifier;
import com.melsanor.core.PAN_CtlPoint;
import com.melsanor.core.PAN_CtlRange;
import com.melsanor.dialogs.VueBasicDialog;
import com.melsanor.gui.CButton;
import com.melsanor.gui.CChangeListener;
import com.melsanor.gui.CCheckBox;
import com.melsanor.gui.CComboBox;
import com.melsanor.gui.CComponent;
import com.melsanor.gui.CLabel;
import com.melsanor.gui.CPanel;
import com.melsanor.gui.CSlider;
import com.melsanor.gui.GUIFactory;
import com.melsanor.gui.StackLayout;
import com.melsanor.jvue3d.Vue3DUtil;
import com.melsanor.jvue3d.VueEntity;
import com.melsanor.jvue3d.VueEntityAttributes;
import com.melsanor.model.Vue3DModel;
import com.melsanor.smaction.SMActionViewViews;
import com.melsanor.util.Profile;
import com.melsanor.util.Util;
import com.melsanor.view.TileListenerView;
import com.melsanor.vuebean.Vue3DController;
import com.melsanor.vuebean.event.VueModelEvent;
import com.melsanor.vuebean.event.VueModelListener;
import com.melsanor.vueframe.VueFrame;

import java.awt.Component;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.util.Enumeration;
import java.util.EventObject;
import java.util.Hashtable;
import java.util.Vector;

import javax.media.opengl.glu.GLU;

/**
 * Exploded view dialog for assembly components in 3D view.
 * Supports multi-level explode via a level dropdown and Prev/Next buttons.
 * Each press of Next explodes one more level deep in the assembly tree.
 */
public class AssemblyExplodeDialog extends VueBasicDialog
        implements VueModelListener, ActionListener,
                   CChangeListener, ItemListener {

    /**
     * Keys in the state hashtable that getDialogState(0) fills and setDialogState reads back.
     * setDialogState unboxes the first three as Double, so a table lacking any of them fails with
     * a NullPointerException.
     */
    private static final Integer KEY_START_LEVEL = new Integer(1000);
    private static final Integer KEY_END_LEVEL = new Integer(1001);
    private static final Integer KEY_SLIDER_VALUE = new Integer(1002);
    private static final Integer KEY_MODIFIERS = new Integer(1003);

    /**
     * Boolean keys in the "SMView" profile section, read in loadSettings and written by
     * saveSettings on close unless the dialog is read-only.
     */
    private static final String PROFILE_ANIMATED_KEY = "EXPLOSION_ANIMATED";
    private static final String PROFILE_SHOW_ARROW_KEY = "EXPLOSION_SHOW_ARROW";

    /**
     * Threshold for separateOverlaps: once any pair's overlapDistance exceeds 3.0, boxes are
     * pushed apart pair by pair instead of being scaled outward from the explode center.
     */
    private static final double MAX_SEPARATION = 3.0;

    // Max explode-out level, computed from assembly tree depth
    private int maxLevel = -1;

    /**
     * Holds one entry per level from minLevel to maxLevel; getCurrentLevel turns the selected
     * index back into a level number.
     */
    private CComboBox levelCombo;
    private CCheckBox animatedCheck;
    private CCheckBox showArrowCheck;
    private CButton okButton;
    private CButton cancelButton;
    private CButton saveViewButton;
    private CButton helpButton;
    /**
     * Real-valued scroll position: minLevel - 1 is the collapsed view and each whole step above it
     * fully moves out one more depth of children.
     */
    private CSlider depthSlider;
    private CButton prevButton;
    private CButton nextButton;

    /**
     * Root entity of the explosion; rebuildLevels loads it from the selector, and selectionChanged
     * compares the live selection against it.
     */
    private EntitySelection selection = new EntitySelection(this, null);

    // Explode state machine: MODE_NONE → MODE_ONE → MODE_TWO
    private static final int MODE_NONE  = 0;
    /**
     * MODE_ONE lasts only while prepareBounds runs, so stateChanged drops the slider events its
     * setRealRange call may fire; MODE_NONE makes the next slider change or Next press recompute
     * offsets.
     */
    private static final int MODE_ONE   = 1;
    private static final int MODE_TWO   = 2;

    private int explodeState = MODE_NONE;
    /**
     * True whenever the last applied scroll level differs from minLevel - 1; while true, selection
     * changes do not reset the dialog and the level combo stays disabled.
     */
    private boolean exploded = false;
    /**
     * Set by startAnimation and otherwise changed only through setAnimating; while true, OK,
     * Cancel, Prev and Next are ignored.
     */
    private boolean animating = false;
    /**
     * Full, unscaled offset per entity as computed by separateOverlaps; applyExplosion shows a
     * fraction of each.
     */
    private Hashtable entityOffsets = new Hashtable();
    /**
     * Level used by the last prepareBounds; a combo change to any other level clears the computed
     * offsets.
     */
    private int lastMaxLevel = 0;
    private ExplodeLineRenderer explodeListener = null;
    /**
     * Controller modifiers captured before any explosion; restoreModifiers puts this array back on
     * close.
     */
    private NodeModifier[] modifiers = null;
    /**
     * Maps each entity to its captured NodeModifier, whose transform is the base that explode
     * offsets are added to.
     */
    private Hashtable entityModifiers = new Hashtable();
    private boolean readOnly = false;
    /**
     * Offset actually shown per entity at the last applyExplosion, saved into dialog state and
     * exposed through getAppliedOffsets.
     */
    private Hashtable appliedOffsets = new Hashtable();

    /**
     * Offsets read from a restored dialog state, keyed by native id; null until setDialogState
     * sees a state table.
     */
    private Hashtable savedModifiers = null;
    /**
     * Id maps built lazily on first use and kept for the life of the dialog.
     */
    private Hashtable persistentToNativeIds = null;
    private Hashtable nativeToPersistentIds = null;
    /**
     * OK clears this so the exploded view stays after closing; Cancel leaves it set.
     */
    private boolean restoreOnClose = true;
    private GLU glu;

    /**
     * Registers for model events here; close removes the registration, so every opened dialog
     * needs a matching close.
     */
    public AssemblyExplodeDialog(VueFrame frame) {
        super(frame, "EXPLODE", null, null, true);
        setModal(false);
        getFrame().getVueBroadcaster().addModelListener(this);
        glu = new GLU();
    }

    /**
     * Every button, check box and the combo report to this dialog as action listener; the slider's
     * change listener is added only in loadSettings, after its range and value are set, so those
     * setup calls never reach stateChanged.
     */
    private void createControls() {
        levelCombo = GUIFactory.createComboBox();
        levelCombo.addActionListener(this);

        animatedCheck = GUIFactory.createCheckBox();
        animatedCheck.setText(getString("ANIMATED"));
        animatedCheck.addActionListener(this);

        okButton = createButton("OK");
        okButton.addActionListener(this);

        cancelButton = createButton("CANCEL");
        cancelButton.addActionListener(this);

        saveViewButton = GUIFactory.createButton(getString("SAVE_VIEW_AS_"));
        saveViewButton.addActionListener(this);

        helpButton = createButton("HELP");
        helpButton.addActionListener(this);

        showArrowCheck = GUIFactory.createCheckBox();
        showArrowCheck.setText(getString("SHOW_ARROW"));
        showArrowCheck.addActionListener(this);

        depthSlider = GUIFactory.createSlider();

        prevButton = GUIFactory.createButton("<<");
        prevButton.addActionListener(this);

        nextButton = GUIFactory.createButton(">>");
        nextButton.addActionListener(this);
    }

    /**
     * Controls must exist before the panel builders run, since each panel adds the fields
     * directly, and loadSettings needs the finished controls.
     */
    protected void buildDialog() {
        super.buildDialog();
        createControls();

        CPanel content = GUIFactory.createPanel(new GridBagLayout());
        GridBagConstraints gbc = new GridBagConstraints();

        gbc.insets.top = 5;
        gbc.insets.bottom = 5;
        gbc.insets.right = 5;
        gbc.insets.left = 5;

        // Options span the first three columns of row 0, the button stack sits in column 3 beside
        // them, and the slider panel fills row 1 across all four.
        gbc.gridx = 0; gbc.gridy = 0; gbc.gridwidth = 3;
        gbc.anchor = GridBagConstraints.WEST;
        content.add((Component)createOptionsPanel(), gbc);

        gbc.gridx = 3; gbc.gridwidth = 1;
        gbc.anchor = GridBagConstraints.EAST;
        content.add((Component)createButtonPanel(), gbc);

        gbc.gridx = 0; gbc.gridwidth = 4;
        gbc.gridy = 1;
        gbc.anchor = GridBagConstraints.WEST;
        content.add((Component)createSliderPanel(), gbc);

        addCenterComponent(content);
        loadSettings();
    }

    private CPanel createButtonPanel() {
        CPanel panel = GUIFactory.createPanel(new StackLayout(1, 5, 5, 10));
        panel.setBorder(null);
        panel.add((Component)okButton);
        panel.add((Component)cancelButton);
        panel.add((Component)saveViewButton);
        panel.add((Component)helpButton);
        return panel;
    }

    private CPanel createSliderPanel() {
        CPanel panel = GUIFactory.createPanel(new GridBagLayout());
        panel.setBorder(GUIFactory.createTitledBorder(getString("SCROLL_EXPLODE")));

        GridBagConstraints gbc = new GridBagConstraints();
        gbc.fill = GridBagConstraints.HORIZONTAL;
        gbc.insets.top = 5;
        gbc.insets.bottom = 5;
        gbc.insets.left = 2;
        gbc.insets.right = 2;

        gbc.gridx = 0;
        panel.add((Component)depthSlider, gbc);

        gbc.gridx = 1;
        panel.add((Component)prevButton, gbc);

        gbc.gridx = 2;
        panel.add((Component)nextButton, gbc);

        return panel;
    }

    private CPanel createOptionsPanel() {
        CPanel panel = GUIFactory.createPanel(new GridBagLayout());
        panel.setBorder(GUIFactory.createTitledBorder(getString("OPTIONS")));

        GridBagConstraints gbc = new GridBagConstraints();
        gbc.insets.top = 5;
        gbc.insets.bottom = 5;
        gbc.insets.left = 5;
        gbc.insets.right = 5;

        CLabel label = GUIFactory.createLabel(getString("MAXIMUM_DEPTH_"));
        gbc.anchor = GridBagConstraints.WEST;
        gbc.gridx = 0; gbc.gridy = 0;
        gbc.weightx = 1;
        panel.add((Component)label, gbc);

        gbc.gridwidth = 1;
        gbc.gridx = 1; gbc.gridy = 0;
        panel.add((Component)levelCombo, gbc);

        gbc.gridx = 0; gbc.gridy = 2;
        gbc.insets.left = 5;
        panel.add((Component)animatedCheck, gbc);

        gbc.gridx = 0; gbc.gridy = 3;
        panel.add((Component)showArrowCheck, gbc);

        return panel;
    }

    /**
     * captureModifiers fills entityModifiers, but resetState clears it again at once;
     * prepareBounds rebuilds that map from the captured array before it is needed.
     */
    private void loadSettings() {
        captureModifiers();

        Profile profile = getBean().getProfile();
        // Animation defaults to on and arrows to off when the profile has no value yet.
        boolean animatedValue = profile.getBoolean("SMView", PROFILE_ANIMATED_KEY, true);
        boolean showArrowValue = profile.getBoolean("SMView", PROFILE_SHOW_ARROW_KEY, false);

        animatedCheck.setSelected(animatedValue);
        showArrowCheck.setSelected(showArrowValue);

        // Placeholder range; prepareBounds replaces it with minLevel - 1 to the selected level.
        depthSlider.setRealRange(0.0, 1.0);
        depthSlider.setRealValue(0.0);

        resetState();

        depthSlider.addChangeListener(this);
    }

    private void captureModifiers() {
        modifiers = getController3D().getModifiers();
        mapModifiers();
    }

    /**
     * Entities are looked up by each modifier's id; when two modifiers share an entity, the later
     * one in the array wins.
     */
    private void mapModifiers() {
        entityModifiers.clear();
        if (modifiers != null && modifiers.length > 0) {
            for (int i = 0; i < modifiers.length; i++) {
                VueEntity entity = getController3D().findEntity(modifiers[i].getID());
                entityModifiers.put(entity, modifiers[i]);
            }
        }
    }

    /**
     * Leaves every computed offset behind and returns to MODE_NONE; rebuildLevels may then
     * re-enable the slider and Next for the current selection.
     */
    private void resetState() {
        depthSlider.setEnabled(false);
        prevButton.setEnabled(false);
        nextButton.setEnabled(false);
        entityOffsets.clear();
        entityModifiers.clear();
        appliedOffsets.clear();
        explodeState = MODE_NONE;
        exploded = false;
        rebuildLevels();
    }

    /**
     * Example: chain depth 1 and tree depth 3 give "Level 1", "Level 2", "Level 3" with the last
     * selected, so getCurrentLevel yields 1 + 2 = 3, the deepest level.
     */
    private void rebuildLevels() {
        levelCombo.removeAllItems();
        VueEntity[] entitys = getController3D().getSelector().get();
        // The selector's current entities become the explode root used by every later tree walk.
        selection.setEntities(entitys);

        minLevel = this.computeChainDepth(selection, 0);
        maxLevel = computeTreeDepth(selection, 0);

        // A non-explodable node on the single-child chain (-1), or a chain that runs deeper than
        // any branching, leaves a lone disabled "Level 0" and nothing to explode.
        if (minLevel == -1 || minLevel > maxLevel) {
            levelCombo.addItem("Level 0");
            levelCombo.setEnabled(false);
            depthSlider.setEnabled(false);
            nextButton.setEnabled(false);
            prevButton.setEnabled(false);
        } else {
            int toSelect = -1;
            for (int i = minLevel; i <= maxLevel; i++) {
                toSelect += 1;
                levelCombo.addItem("Level " + i);
            }
            levelCombo.setSelectedIndex(toSelect);
            levelCombo.setEnabled(true);
            depthSlider.setEnabled(true);
            nextButton.setEnabled(true);
            // Prev stays off because the slider starts at the collapsed position.
            prevButton.setEnabled(false);
        }
    }

    /**
     * First level at which the selection branches; minLevel - 1 is the slider's collapsed position
     * and the floor for Prev.
     */
    private int minLevel = -1;

    /// @return The level just past the first node with several children
    /// along the single-child chain starting at this entity, the level of
    /// the last node if the chain ends without branching, or -1 if a node
    /// on the chain cannot be exploded.
    private int computeChainDepth(VueEntity entity, int currentLevel) {
        VueEntity currentNode = entity;
        int currentLevelRight = currentLevel;
        while (currentNode != null) {
            // Any node on the chain that cannot recurse disables exploding for the whole
            // selection.
            if (!canRecurse(currentNode))
                return -1;

            VueEntity[] children = currentNode.getChildren();
            if (children == null || children.length == 0) {
                return currentLevelRight;
            }
            
            // A single child adds a level without branching, so root, one sub-assembly, then two
            // children returns 2.
            if (children.length == 1) {
                currentNode = children[0];
                currentLevelRight += 1;
                continue;
            }

            currentLevelRight += 1;
            return currentLevelRight;
            
        }
        
        return currentLevelRight;
    }

    /// @return The deepest level at which the tree below the specified
    /// entity branches into explodable children, or 0 if there is none.
    private int computeTreeDepth(VueEntity entity, int currentLevel) {
        if (!canRecurse(entity))
            return 0;

        VueEntity[] children = entity.getChildren();
        if (children == null || children.length == 0) {
            return 0;
        }

        if (children.length == 1) {
            return computeTreeDepth(children[0], currentLevel + 1);
        }

        // Counting stops at two, since only zero, one or several explodable children matter below.
        int explodableChildrenCount = 0;
        int lastExplodableIndex = -1;
        for (int i = 0; i < children.length; ++i) {
            if (isExplodable(children[i])) {
                explodableChildrenCount++;
                lastExplodableIndex = i;
            }
            if (explodableChildrenCount >= 2)
                break;
        }

        if (explodableChildrenCount < 1)
            return 0;

        // With one explodable child the tree does not branch here, so depth comes only from that
        // child's subtree.
        if (explodableChildrenCount == 1)
            return computeTreeDepth(children[lastExplodableIndex], currentLevel + 1);

        // Branching here counts as level currentLevel + 1; deeper branchings can raise it, and
        // subtrees with none return 0, which Math.max ignores. Example: root branching plus one
        // branching child gives max(1, 2) = 2.
        int maxDepth = currentLevel + 1;
        for (int i = 0; i < children.length; ++i) {
            maxDepth =
                Math.max(maxDepth,
                         computeTreeDepth(children[i], currentLevel + 1));
        }
        return maxDepth;
    }

    /**
     * Help is the one button not listed.
     */
    protected CComponent[] getStateComponents() {
        CComponent[] components = new CComponent[]{
            levelCombo, animatedCheck, showArrowCheck,
            depthSlider, prevButton, nextButton, okButton, cancelButton, saveViewButton
        };
        return components;
    }

    protected int getDialogType() {
        return 5;
    }

    /**
     * Only actionType 0 adds explode data. Example: minLevel 1 and maxLevel 3 store start 0 and
     * end 3; the saved end is the tree's maxLevel, not the level chosen in the combo.
     */
    public DialogState getDialogState(int actionType) {
        DialogState state = super.getDialogState(actionType);
        if (actionType == 0) {
            Hashtable stateTable = (Hashtable)state.getState();
            stateTable.put(KEY_START_LEVEL,
                    new Double(minLevel != -1 ? minLevel - 1 : 0));
            stateTable.put(KEY_END_LEVEL, new Double(maxLevel != -1 ? maxLevel : 1));
            stateTable.put(KEY_SLIDER_VALUE, new Double(depthSlider.getRealValue()));
            stateTable.put(KEY_MODIFIERS, buildPersistentOffsets());
        }
        return state;
    }

    /**
     * Keys the applied offsets by persistent id so a saved state can be matched to the model
     * later; entities with no persistent mapping keep their native id, and two entities mapping to
     * one id leave only one entry.
     */
    private Hashtable buildPersistentOffsets() {
        VueEntity vueEntity = getController3D().getVueEntity();
        if (nativeToPersistentIds == null) {
            nativeToPersistentIds = Vue3DUtil.getNativeToPersistentIdMap(vueEntity, null);
        }

        Hashtable nativeToOffsetMap = appliedOffsets;
        Hashtable persistentOffsets = new Hashtable();

        for (Enumeration enumeration = nativeToOffsetMap.keys(); enumeration.hasMoreElements();) {
            VueEntity entity = (VueEntity)enumeration.nextElement();
            Integer nativeId = new Integer(entity.getID());
            Integer persistentId = (Integer)nativeToPersistentIds.get(nativeId);
            if (persistentId == null) {
                persistentId = nativeId;
            }

            // The stored values are the same point objects held in appliedOffsets.
            persistentOffsets.put(persistentId, nativeToOffsetMap.get(entity));
        }
        return persistentOffsets;
    }

    /**
     * Inverse of buildPersistentOffsets: ids missing from the persistent-to-native map pass
     * through unchanged.
     */
    private Hashtable toNativeIds(Hashtable persistentIdMap) {
        VueEntity vueEntity = getController3D().getVueEntity();
        if (persistentToNativeIds == null) {
            persistentToNativeIds = Vue3DUtil.getPersistentToNativeIdMap(vueEntity, null);
        }

        Hashtable nativeIdMap = new Hashtable();
        for (Enumeration enumeration = persistentIdMap.keys(); enumeration.hasMoreElements();) {
            Integer persistentId = (Integer)enumeration.nextElement();
            Integer nativeId = (Integer)persistentToNativeIds.get(persistentId);
            if (nativeId == null) {
                nativeId = persistentId;
            }

            nativeIdMap.put(nativeId, persistentIdMap.get(persistentId));
        }
        return nativeIdMap;
    }

    public void setDialogState(DialogState state) {
        super.setDialogState(state);
        // A null state keeps whatever the base class did and touches no explode fields.
        if (state == null) return;

        Hashtable stateTable = (Hashtable)state.getState();
        if (stateTable != null) {
            double start = ((Double)stateTable.get(KEY_START_LEVEL)).doubleValue();
            double end = ((Double)stateTable.get(KEY_END_LEVEL)).doubleValue();
            double sliderValue = ((Double)stateTable.get(KEY_SLIDER_VALUE)).doubleValue();
            // Restores the saved range and position; the saved offsets are only held in
            // savedModifiers, not applied to entityOffsets.
            depthSlider.setRealRange(start, end);
            depthSlider.setRealValue(sliderValue);
            savedModifiers = toNativeIds((Hashtable)stateTable.get(KEY_MODIFIERS));
        }

        // With arrows checked, the renderer is added only if offsets exist or the view is locked.
        setListenerEnabled(showArrowCheck.isSelected());
    }

    /**
     * Turning read-only off again does not re-enable the components here; read-only also blocks
     * selection resets and profile writes on close.
     */
    public void setReadOnly(boolean readOnly) {
        this.readOnly = readOnly;
        if (readOnly) {
            setComponentsEditable(false);
        }
    }

    public boolean isReadOnly() {
        return readOnly;
    }

    private void applyCurrentLevel() {
        applyExplosion(depthSlider.getRealValue());
    }

    protected void dialogAction(ActionEvent e) {
        Object source = e.getSource();

        // Choosing a level other than the one last prepared drops all offsets and returns to
        // MODE_NONE; with no offsets applyExplosion builds no modifiers, so only button and combo
        // states change until Next or the slider recomputes bounds.
        if (source == levelCombo && this.lastMaxLevel != getCurrentLevel()) {
            entityOffsets.clear();
            entityModifiers.clear();
            appliedOffsets.clear();
            explodeState = MODE_NONE;
            exploded = false;
            applyCurrentLevel();
        } else if (!animating && source == okButton) {
            restoreOnClose = false;
            close();
        } else if (!animating && source == cancelButton) {
            close();
        } else if (!animating && source == prevButton) {
            // Steps down to the previous whole level; a value within 2% above a whole number
            // counts as on it. Example: 2.01 gives floor 2, 0.01 / 2 = 0.005, so the target is 1;
            // 2.5 stays at 2; exact 2.0 goes to 1.
            double currentVal = depthSlider.getRealValue();
            double newVal = Math.floor(currentVal);
            // When floor gives 0 the ratio is infinite or NaN, so the comparison fails and the
            // target stays 0.
            if ((currentVal - newVal) / newVal < 0.02)
                newVal -= 1;

            // The target may not drop below the collapsed position minLevel - 1.
            if (newVal >= minLevel - 1) {
                if (animatedCheck.isSelected()) {
                    startAnimation(depthSlider.getRealValue(), newVal);
                } else {
                    applyExplosion(newVal);
                    depthSlider.setRealValue(newVal);
                    applyCurrentLevel();
                }
            }
            // Prev stays usable only while the target is above the collapsed position.
            prevButton.setEnabled(newVal > minLevel - 1);
            nextButton.setEnabled(true);
            refreshView();
            applyCurrentLevel();
        } else if (!animating && source == nextButton) {
            // The first Next press after a reset computes offsets for the selected level and sets
            // the slider's range.
            if (explodeState == MODE_NONE)
                prepareBounds();

            double currentVal = depthSlider.getRealValue();
            // Steps up to the next whole level; 0 or a value within 2% below a whole number moves
            // one further. Example: 1.99 gives ceil 2, 0.01 / 1.99 ≈ 0.005, so the target is 3;
            // 1.0 gives 2; 1.5 gives 2.
            double newVal = Math.ceil(currentVal);
            if (currentVal == 0 || (newVal - currentVal) / currentVal < 0.02)
                newVal += 1;

            // Targets past the combo's level are not applied, though the buttons below are still
            // updated.
            if (newVal <= getCurrentLevel()) {
                if (animatedCheck.isSelected()) {
                    startAnimation(depthSlider.getRealValue(), newVal);
                } else {
                    depthSlider.setRealValue(newVal);
                    applyCurrentLevel();
                    applyExplosion(newVal);
                }
            }

            prevButton.setEnabled(true);
            nextButton.setEnabled(newVal < this.getCurrentLevel());
            refreshView();
            applyCurrentLevel();
        } else if (source == showArrowCheck) {
            setListenerEnabled(showArrowCheck.isSelected());
            applyCurrentLevel();
        } else if (source == animatedCheck) {
            applyCurrentLevel();
        } else if (source == saveViewButton) {
            addUserDefinedView();
        } else if (source == helpButton) {
            getFrame().showHelp();
        }
    }

    private void startAnimation(double from, double to) {
        animating = true;
        saveViewButton.setEnabled(false);
        // The job gets the target before the start value, in that argument order; Save stays
        // disabled from here on in this class's code.
        getBean().getRootJobGroup().add(new ExplodeAnimationJob(this, "3D Explode Animation", to, from));
    }

    public void stateChanged(EventObject e) {
        if (e.getSource() == depthSlider) {
            if (explodeState == MODE_ONE)
                return; // ignore slider changes made while bounds are being prepared

            // A first drag on a reset dialog computes offsets before anything is shown.
            if (explodeState == MODE_NONE)
                prepareBounds();

            // Offsets are applied only while the user is still dragging the slider.
            if (depthSlider.getValueIsAdjusting()) {
                applyCurrentLevel();
                applyExplosion(depthSlider.getRealValue());
            }
        }
    }

    /** Apply explosion at the given fractional scroll level. */
    private void applyExplosion(double scrollLevel) {
        EntitySelection root = selection;
        Vector modifierList = new Vector();
        // Walks from the explode root at depth 0; children whose subtrees are not recursed are
        // never visited.
        collectExplodeModifiers(root, 0, scrollLevel, modifierList);

        // With no offsets nothing is sent, so the controller keeps its current modifiers.
        if (modifierList.size() > 0) {
            NodeModifier[] modifierArray = new NodeModifier[modifierList.size()];
            modifierList.copyInto(modifierArray);
            getBean().getController().get3DController().setModifiers(modifierArray, 0);
        }

        // Only the exact collapsed position minLevel - 1 counts as not exploded.
        exploded = (scrollLevel != minLevel - 1);
        // A selection change made while exploded is picked up here once the view returns to the
        // collapsed position.
        if (!exploded && selectionChanged())
            resetState();
        else { // update button states to reflect new position
            prevButton.setEnabled(exploded);
            nextButton.setEnabled(scrollLevel < this.getCurrentLevel());
            levelCombo.setEnabled(!exploded);
        }
    }

    private void saveSettings() {
        Profile profile = getBean().getProfile();
        profile.addBoolean("SMView", PROFILE_ANIMATED_KEY, animatedCheck.isSelected());
        profile.addBoolean("SMView", PROFILE_SHOW_ARROW_KEY, showArrowCheck.isSelected());
    }

    private void restoreModifiers() {
        // Puts the captured array back; the second argument's meaning is not visible here.
        getController3D().setModifiers(this.modifiers, 255);
    }

    private void addUserDefinedView() {
        SMActionViewViews.addUserDefinedView(getFrame());
    }

    public void onModelEvent(VueModelEvent e) {
        switch (e.getType()) {
        case VueModelEvent.ONSELECTIONCHANGED:
            // While exploded or read-only the selection change is ignored, so offsets stay tied to
            // the old selection.
            if (!exploded && !readOnly)
                resetState();
            break;
        case VueModelEvent.ONTREECHANGED:
            // A tree change re-checks whether the arrow renderer should be shown.
            setListenerEnabled(showArrowCheck.isSelected());
            break;
        }
    }

    public void itemStateChanged(ItemEvent e) {
    }

    public void close() {
        // A locked view, or a close through OK, keeps the exploded placement.
        if (!isViewLocked() && restoreOnClose) {
            restoreModifiers();
        }
        if (explodeListener != null) {
            getViewHost().removeListener(explodeListener);
            explodeListener = null;
            refreshView();
        }
        // Read-only dialogs leave the stored profile values untouched.
        if (!readOnly) {
            saveSettings();
        }
        getFrame().getVueBroadcaster().removeModelListener(this);
        super.close();
    }

    private void setListenerEnabled(boolean enable) {
        if (enable) {
            // Enabling does nothing with no offsets yet unless the view is locked; repeated
            // enabling adds only one renderer.
            if (entityOffsets.isEmpty() && !isViewLocked())
                return;
            if (explodeListener == null) {
                explodeListener = new ExplodeLineRenderer(this);
                getViewHost().addListener(explodeListener);
                refreshView();
            }
        } else {
            if (explodeListener != null) {
                getViewHost().removeListener(explodeListener);
                explodeListener = null;
                refreshView();
            }
        }
    }
    
    private Vue3DController getController3D() {
        return getBean().getController().get3DController();
    }

    private TileListenerView getViewHost() {
        // Assumes the controller's root entity is a Vue3DModel whose page view is a
        // TileListenerView; any other type fails the casts.
        return (TileListenerView) ((Vue3DModel)getController3D().getVueEntity()).getPage().getView();
    }

    private void refreshView() {
        getViewHost().invalidate();
        getBean().getViewer().refresh();
    }

    private int getCurrentLevel() {
        int idx = this.levelCombo.getSelectedIndex();
        // Example: minLevel 1 with index 2 gives 3; in the lone "Level 0" case minLevel is -1,
        // giving -1.
        return minLevel + idx;
    }

    /**
     * Counts ancestors, so an entity with no parent has depth 0.
     */
    private int getEntityDepth(VueEntity entity) {
        int depth = 0;
        VueEntity parent = entity.getParent();
        while (parent != null) {
            depth++;
            parent = parent.getParent();
        }
        return depth;
    }

    private boolean selectionChanged() {
        VueEntity[] current = getController3D().getSelector().get();
        VueEntity[] oldSel = this.selection.getEntities();
        // Compares by identity and position, so the same entities in another order count as a
        // change.
        if (current == null && oldSel == null)
            return false;
        if (current == null || oldSel == null)
            return true;
        if (current.length != oldSel.length)
            return true;

        boolean different = false;
        for (int i = 0; i < current.length; ++i) {
            if (current[i] != oldSel[i]) {
                different = true;
                break;
            }
        }
        return different;
    }

    private HMatrix getModifierTransform(VueEntity entity) {
        // Returns null when the entity has no captured modifier or the modifier has no transform;
        // callers then start from an identity matrix.
        NodeModifier nodeModifier = (NodeModifier)this.entityModifiers.get(entity);
        // A copy, so the explode offsets added to it leave the captured base transform unchanged.
        return nodeModifier != null && nodeModifier.getTransform() != null
            ? new HMatrix(nodeModifier.getTransform()) : null;
    }

    private boolean isExplodable(VueEntity entity) {
        if (isHiddenTree(entity))
            return false;

        // Only sheets, assemblies, parts and bodies can move, and then only if visible and not a
        // hidden tree.
        int type = entity.getType();
        if (!(type == VueEntity.TYPE_SHEET ||
             type == VueEntity.TYPE_ASSEMBLY ||
             type == VueEntity.TYPE_PART ||
             type == VueEntity.TYPE_BODY)) {
            return false;
        }

        return isVisible(entity);
    }

    private boolean canRecurse(VueEntity entity) {
        if (isHiddenTree(entity))
            return false;

        int type = entity.getType();
        // Sheets and assemblies are walked into whenever visible.
        if (type == VueEntity.TYPE_SHEET || type == VueEntity.TYPE_ASSEMBLY)
            return isVisible(entity);

        if (type != VueEntity.TYPE_PART)
            return false;

        VueEntity[] children = entity.getChildren();
        if (children == null || children.length == 0)
            return false;
        // A part whose only child is a body counts as a leaf, as does a part with no children;
        // every type other than sheet, assembly or part is never walked into.
        if (children.length == 1 && children[0].getType() == VueEntity.TYPE_BODY)
            return false;

        return isVisible(entity);
    }

    private boolean isVisible(VueEntity entity) {
        Object visible = entity.getEntityAttributes().getEffectiveAttribute(VueEntityAttributes.ATTRIB_VISIBILITY);
        // A missing or non-Boolean visibility attribute counts as visible.
        if (visible != null && visible instanceof Boolean)
            return ((Boolean) visible).booleanValue();
        return true;
    }

    private boolean isHiddenTree(VueEntity entity) {
        int type = entity.getType();
        // PMI entities count as hidden outright; other types besides part and assembly never do.
        if (type == VueEntity.TYPE_PMI)
            return true;

        if (type != VueEntity.TYPE_PART && type != VueEntity.TYPE_ASSEMBLY)
            return false;

        VueEntity[] children = entity.getChildren();
        if (children == null)
            return false;

        // A part or assembly is hidden only when every child is a hidden tree; an empty child
        // array leaves this true, so a childless part or assembly counts as hidden, while a null
        // array does not.
        boolean hidden = true;
        for (int i = 0; i < children.length; ++i) {
            hidden = isHiddenTree(children[i]);
            if (!hidden)
                break;
        }
        return hidden;
    }

    private HMatrix toLocalMatrix(VueEntity entity, HMatrix globalMatrix) {
        HMatrix local = globalMatrix;
        if (entity.getParent() != null) {
            // Conjugates the global matrix by the parent's complete transform, computing
            // inverse(parentWorld) · (global · parentWorld); a root entity gets the global matrix
            // itself.
            HMatrix parentWorld = entity.getParent().getEntityTransform().getCompleteTransform(null);
            HMatrix combined = local.mult(parentWorld);
            HMatrix invertedParent = parentWorld.invert();
            local = invertedParent.mult(combined);
        }
        return local;
    }

    /**
     * Same walk as collectExplodeModifiers but with full, unscaled offsets, recording each in
     * appliedOffsets.
     */
    private void collectOffsets(VueEntity entity, Vector result) {
        VueEntity[] children = entity.getChildren();
        if (children == null || children.length == 0)
            return;

        for (int i = 0; i < children.length; ++i) {
            if (!isExplodable(children[i]))
                continue;

            PAN_CtlPoint offset = (PAN_CtlPoint)entityOffsets.get(children[i]);
            HMatrix globalTransform = null;
            if (offset != null) {
                globalTransform = getModifierTransform(children[i]);
                if (globalTransform == null)
                    globalTransform = new HMatrix();
                globalTransform.translate(offset, false);
                appliedOffsets.put(children[i], offset);
                HMatrix localTransform = toLocalMatrix(children[i], globalTransform);
                NodeModifier modifier = new NodeModifier(children[i].getID(), 128);
                modifier.setTransform(localTransform);
                result.addElement(modifier);
            }

            if (canRecurse(children[i]))
                collectOffsets(children[i], result);
        }
    }

    /**
     * Build explode modifiers for all nodes at the given fractional level.
     * Level 1 = first sub-assembly explodes; level 2 = sub-subassemblies explode.
     */
    private void collectExplodeModifiers(VueEntity entity, int currentDepth, double scrollLevel, Vector result) {
        VueEntity[] children = entity.getChildren();
        if (children == null || children.length == 0)
            return;

        // Each depth moves during its own unit of scroll. Example: scroll 1.5 gives depth-0
        // children fraction 1, depth-1 children 0.5 and depth-2 children 0.
        double fraction = scrollLevel - (double)currentDepth;
        if (fraction > 1) fraction = 1;
        else if (fraction < 0) fraction = 0;

        for (int i = 0; i < children.length; ++i) {
            if (!isExplodable(children[i]))
                continue;

            // Children with no stored offset still let the walk reach their descendants.
            PAN_CtlPoint offset = (PAN_CtlPoint)entityOffsets.get(children[i]);
            HMatrix globalTransform = null;
            if (offset != null) {
                PAN_CtlPoint scaledOffset = new PAN_CtlPoint(offset);
                scaledOffset.scale(fraction);

                globalTransform = getModifierTransform(children[i]);
                if (globalTransform == null)
                    globalTransform = new HMatrix();
                PAN_CtlPoint displayOffset = scaledOffset.scale(fraction);
                globalTransform.translate(displayOffset, false);
                // Records the offset shown so saving dialog state captures the partial position.
                appliedOffsets.put(children[i], displayOffset);
                HMatrix localTransform = toLocalMatrix(children[i], globalTransform);
                NodeModifier modifier = new NodeModifier(children[i].getID(), 128);
                modifier.setTransform(localTransform);
                result.addElement(modifier);
            }

            if (canRecurse(children[i]))
                collectExplodeModifiers(children[i], currentDepth + 1, scrollLevel, result);
        }
    }

    /**
     * Puts the state to MODE_ONE while offsets are computed so slider events fired by setRealRange
     * are ignored, then to MODE_TWO. Running this again would recompute offsets from the
     * originally captured modifiers.
     */
    private void prepareBounds() {
        // Stays in MODE_ONE until the slider range is set below, so stateChanged ignores events
        // from that call.
        explodeState = MODE_ONE;

        // Use the originally captured modifiers as the base transforms
        mapModifiers();

        VueEntity targetNode = selection;
        entityOffsets.clear();
        appliedOffsets.clear();

        // The root box is moved into world space so it matches the child boxes computed the same
        // way in expandBounds.
        PAN_CtlRange bbox = targetNode.getEntityInfo().getBoundingBox(null);
        Vue3DUtil.transform(targetNode.getEntityTransform().getCompleteTransform(null),
                bbox, null, bbox);

        int selectedLevel = getCurrentLevel();
        expandBounds(targetNode, bbox, 0, selectedLevel);
        // Example: minLevel 1 and level 3 give a range of 0 to 3, where 0 shows the assembly
        // collapsed.
        depthSlider.setRealRange(this.minLevel - 1, this.getCurrentLevel());
        lastMaxLevel = this.getCurrentLevel();
        explodeState = MODE_TWO;
    }

    /**
     * Fills entityOffsets for the children of node, depth-first, and grows bbox in place to
     * enclose them at their new places; deeper subtrees are spread first so their enlarged boxes
     * are what this level separates.
     */
    private void expandBounds(VueEntity node, PAN_CtlRange bbox, int currentDepth, int maxDepth) {
        // Example: maxDepth 1 handles only the root's children, scaling each box and separating
        // them with no recursion.
        if (currentDepth >= maxDepth)
            return;
        if (bbox == null)
            return;

        VueEntity[] children = node.getChildren();
        if (children == null || children.length == 0)
            return;

        Vector explodableChildren = new Vector();
        for (int i = 0; i < children.length; ++i) {
            if (isExplodable(children[i])) {
                explodableChildren.addElement(children[i]);
            }
        }
        if (explodableChildren.size() == 0)
            return;

        VueEntity[] entitysToExplode = new VueEntity[explodableChildren.size()];
        explodableChildren.copyInto(entitysToExplode);

        PAN_CtlRange[] childBoxes = new PAN_CtlRange[entitysToExplode.length];
        PAN_CtlPoint explodeCenter = bbox.center();

        for (int i = 0; i < entitysToExplode.length; i++) {
            childBoxes[i] = entitysToExplode[i].getEntityInfo().getBoundingBox(null);
            Vue3DUtil.transform(entitysToExplode[i].getEntityTransform().getCompleteTransform(null),
                    childBoxes[i], null, childBoxes[i]);
        }

        // The order is taken from the boxes as first read, before any child box grows or moves
        // below.
        int[] sortedIndices = sortIndices(childBoxes, explodeCenter);

        int nextDepth = currentDepth + 1;

        for (int i = 0; i < entitysToExplode.length; i++) {
            if (childBoxes[i] == null)
                continue;

            // childBoxes[i] is passed as the bbox to grow, so the recursive call enlarges it in
            // place before this level separates.
            if (canRecurse(entitysToExplode[i]) && nextDepth < maxDepth) {
                expandBounds(entitysToExplode[i], childBoxes[i], nextDepth, maxDepth);
            } else {
                PAN_CtlPoint boxCenter = childBoxes[i].center();
                // Leaves and nodes at the depth limit get 20% margin around their own center so
                // separated parts do not end up touching.
                childBoxes[i].scale(1.2).moveTo(boxCenter);
            }
        }

        PAN_CtlRange updatedBox = bbox;
        for (int i = 0; i < childBoxes.length; i++) {
            if (childBoxes[i] != null) {
                updatedBox = updatedBox.union(childBoxes[i]);
            }
        }
        // The enclosing box is updated once before separation and again after it, so callers above
        // see the space the moved children take.
        bbox.copyFrom(updatedBox);

        separateOverlaps(childBoxes, entitysToExplode, explodeCenter, 0, sortedIndices);

        updatedBox = bbox;
        for (int i = 0; i < childBoxes.length; i++) {
            if (childBoxes[i] != null) {
                updatedBox = updatedBox.union(childBoxes[i]);
            }
        }
        bbox.copyFrom(updatedBox);
    }

    /**
     * Fills entityOffsets for one sibling group and moves each box by its offset. The first pass
     * finds the largest overlapDistance between any two boxes, stopping early once it passes
     * MAX_SEPARATION.
     */
    private void separateOverlaps(PAN_CtlRange[] bboxes,
            VueEntity[] entitys, PAN_CtlPoint center, int currentIteration, int[] sortedIdx) {
        if (bboxes == null || bboxes.length < 1)
            return;

        double maxScale = 0;
        ++currentIteration;

        boolean hasOverlap = false;
        for (int i = 0; i < bboxes.length; i++) {
            if (bboxes[i] == null)
                continue;
            for (int j = i + 1; j < bboxes.length; j++) {
                if (bboxes[j] == null)
                    continue;
                maxScale = Math.max(maxScale, overlapDistance(bboxes[i], bboxes[j], center));
                if (maxScale > MAX_SEPARATION) {
                    hasOverlap = true;
                    break;
                }
            }
            if (hasOverlap)
                break;
        }

        // Heavy overlap: for every pair of sorted positions the box later in the sorted order is
        // pushed off the earlier one, so earlier boxes act as anchors; offsets add to any the
        // entity already has and boxes move as they go.
        if (hasOverlap) {
            for (int i = 0; i < bboxes.length; i++) {
                int bigIndex = sortedIdx[i];
                if (bboxes[bigIndex] == null)
                    continue;
                for (int j = 0; j < bboxes.length; j++) {
                    if (i == j) continue;
                    int smallIndex = sortedIdx[j];
                    if (bboxes[smallIndex] == null)
                        continue;

                    VueEntity currentEntity = null;
                    PAN_CtlRange currentBox = null;
                    PAN_CtlRange reference = null;
                    PAN_CtlPoint offset = null;
                    if (i < j) {
                        currentEntity = entitys[smallIndex];
                        currentBox = bboxes[smallIndex];
                        reference = new PAN_CtlRange(bboxes[bigIndex]);
                        offset = separationOffset(reference, new PAN_CtlRange(bboxes[smallIndex]), center);
                    } else {
                        currentEntity = entitys[bigIndex];
                        currentBox = bboxes[bigIndex];
                        reference = new PAN_CtlRange(bboxes[smallIndex]);
                        offset = separationOffset(reference, new PAN_CtlRange(bboxes[bigIndex]), center);
                    }

                    if (offset != null) {
                        PAN_CtlPoint existingOffset = (PAN_CtlPoint) entityOffsets.get(currentEntity);
                        if (existingOffset != null) {
                            existingOffset.translate(offset);
                        } else {
                            entityOffsets.put(currentEntity, offset);
                        }
                        currentBox.translate(offset);
                    }
                }
            }
        } else {
            // Mild or no overlap: each box moves radially by maxScale times its center's distance
            // from the explode center. Example: maxScale 0.5 and a center 4 units out along x give
            // an offset of 2 along x; maxScale 0 stores nothing.
            for (int i = 0; i < entitys.length; ++i) {
                if (bboxes[i] == null)
                    continue;

                PAN_CtlPoint entityCenter = bboxes[i].center();
                entityCenter.offset(center);
                double dist = entityCenter.norm();
                entityCenter.normalize();
                entityCenter.scale(dist * maxScale);

                // Offsets under 0.000001 on all axes are not stored; a stored one replaces any
                // earlier offset for that entity.
                if (Math.abs(entityCenter.x) > 0.000001 ||
                        Math.abs(entityCenter.y) > 0.000001 ||
                        Math.abs(entityCenter.z) > 0.000001) {
                    entityOffsets.put(entitys[i], entityCenter);
                    bboxes[i].translate(entityCenter);
                }
            }
        }
    }

    /**
     * Returns 0 for boxes that do not overlap and Double.MAX_VALUE when both centers sit on the
     * explode center or on each other. Otherwise, per axis where the centers differ relative to
     * the explode center, it takes overlap depth over that difference and keeps the smallest.
     * Example: widths 2 and 2, centers 1 apart on x, difference 1 gives (2 - 1) / 1 = 1.
     */
    private double overlapDistance(PAN_CtlRange a, PAN_CtlRange b, PAN_CtlPoint center) {
        PAN_CtlPoint centerA = a.center();
        PAN_CtlPoint centerB = b.center();
        PAN_CtlRange intersection = intersectRange(a, b);

        if (intersection != null) {
            if ((centerA.equals(center) && centerB.equals(center)) || centerA.equals(centerB)) {
                return Double.MAX_VALUE;
            }

            PAN_CtlPoint direction = new PAN_CtlPoint(centerA).offset(center)
                    .offset(new PAN_CtlPoint(centerB).offset(center));

            double scale = Double.MAX_VALUE;
            if (direction.x != 0) {
                double centerDiff = Math.abs(centerA.x - centerB.x);
                double totalWidth = (a.width() + b.width()) / 2;
                scale = Math.min(scale, Math.abs((totalWidth - centerDiff) / direction.x));
            }
            if (direction.y != 0) {
                double centerDiff = Math.abs(centerA.y - centerB.y);
                double totalHeight = (a.height() + b.height()) / 2;
                scale = Math.min(scale, Math.abs((totalHeight - centerDiff) / direction.y));
            }
            if (direction.z != 0) {
                double centerDiff = Math.abs(centerA.z - centerB.z);
                double totalDepth = (a.depth() + b.depth()) / 2;
                scale = Math.min(scale, Math.abs((totalDepth - centerDiff) / direction.z));
            }
            return scale;
        }
        return 0;
    }

    /**
     * Sorts each axis's bounds first so ranges stored max-before-min still work; an overlap
     * thinner than 0.000001 on any axis, such as faces that only touch, counts as none.
     */
    private PAN_CtlRange intersectRange(PAN_CtlRange a, PAN_CtlRange b) {
        double aMinX = Math.min(a.min.x, a.max.x);
        double aMaxX = Math.max(a.min.x, a.max.x);
        double aMinY = Math.min(a.min.y, a.max.y);
        double aMaxY = Math.max(a.min.y, a.max.y);
        double aMinZ = Math.min(a.min.z, a.max.z);
        double aMaxZ = Math.max(a.min.z, a.max.z);

        double bMinX = Math.min(b.min.x, b.max.x);
        double bMaxX = Math.max(b.min.x, b.max.x);
        double bMinY = Math.min(b.min.y, b.max.y);
        double bMaxY = Math.max(b.min.y, b.max.y);
        double bMinZ = Math.min(b.min.z, b.max.z);
        double bMaxZ = Math.max(b.min.z, b.max.z);

        double ixMin = Math.max(aMinX, bMinX);
        double ixMax = Math.min(aMaxX, bMaxX);
        double iyMin = Math.max(aMinY, bMinY);
        double iyMax = Math.min(aMaxY, bMaxY);
        double izMin = Math.max(aMinZ, bMinZ);
        double izMax = Math.min(aMaxZ, bMaxZ);

        if (ixMax - ixMin < 0.000001 || iyMax - iyMin < 0.000001 || izMax - izMin < 0.000001)
            return null;

        return new PAN_CtlRange(ixMin, iyMin, izMin, ixMax, iyMax, izMax);
    }

    /**
     * Returns the box indices in the order SortKey defines for these boxes and the center.
     */
    private int[] sortIndices(PAN_CtlRange[] bboxes, PAN_CtlPoint center) {
        int[] indices = new int[bboxes.length];
        SortKey[] keys = new SortKey[indices.length];

        for (int i = 0; i < bboxes.length; i++) {
            keys[i] = new SortKey(i, bboxes[i], center);
        }

        Util.sort(keys, "MergeSort", keys.length);

        for (int i = 0; i < indices.length; i++) {
            indices[i] = keys[i].index;
        }

        return indices;
    }

    /**
     * Returns how far b must move so it no longer overlaps a, or null if they do not overlap.
     */
    private PAN_CtlPoint separationOffset(PAN_CtlRange a, PAN_CtlRange b, PAN_CtlPoint center) {
        PAN_CtlPoint centerA = a.center();
        PAN_CtlPoint centerB = b.center();

        PAN_CtlRange intersection = intersectRange(a, b);
        if (intersection == null)
            return null;

        // With both centers on the explode center there is no outward direction, so b shifts along
        // the axis with the smallest half-sum of extents. Example: half-sums 3, 6, 6 give a shift
        // of 3 along x.
        if (centerA.equals(center) && centerB.equals(center)) {
            double widthA = (a.width() + b.width()) / 2;
            double heightA = (a.height() + b.height()) / 2;
            double depthA = (a.depth() + b.depth()) / 2;
            PAN_CtlPoint shiftDir = null;
            if (widthA <= heightA && widthA <= depthA) {
                shiftDir = new PAN_CtlPoint(widthA, 0, 0);
            } else if (heightA <= widthA && heightA <= depthA) {
                shiftDir = new PAN_CtlPoint(0, heightA, 0);
            } else {
                shiftDir = new PAN_CtlPoint(0, 0, depthA);
            }
            return shiftDir;
        } else {
            // Otherwise b moves outward from the explode center toward its own center; per axis
            // the distance needed to clear a is divided by the direction component and the
            // smallest result wins. Example: a centered at 0 and b at 1 on x, widths 2, explode
            // center 0: (2 - 1) / 1 = 1, moving b to 2 so the boxes just touch.
            PAN_CtlPoint direction = new PAN_CtlPoint(centerB);
            direction.offset(center);
            direction.normalize();
            double scale = Double.MAX_VALUE;

            if (direction.x != 0) {
                double centerDiff = centerA.x - centerB.x;
                if (direction.x > 0) {
                    double totalWidth = (a.width() + b.width()) / 2;
                    scale = Math.min(scale, Math.abs((totalWidth + centerDiff) / direction.x));
                } else {
                    double totalWidth = (a.width() + b.width()) / 2;
                    scale = Math.min(scale, Math.abs((totalWidth - centerDiff) / direction.x));
                }
            }
            if (direction.y != 0) {
                double centerDiff = centerA.y - centerB.y;
                if (direction.y > 0) {
                    double totalHeight = (a.height() + b.height()) / 2;
                    scale = Math.min(scale, Math.abs((totalHeight + centerDiff) / direction.y));
                } else {
                    double totalHeight = (a.height() + b.height()) / 2;
                    scale = Math.min(scale, Math.abs((totalHeight - centerDiff) / direction.y));
                }
            }
            if (direction.z != 0) {
                double centerDiff = centerA.z - centerB.z;
                if (direction.z > 0) {
                    double totalDepth = (a.depth() + b.depth()) / 2;
                    scale = Math.min(scale, Math.abs((totalDepth + centerDiff) / direction.z));
                } else {
                    double totalDepth = (a.depth() + b.depth()) / 2;
                    scale = Math.min(scale, Math.abs((totalDepth - centerDiff) / direction.z));
                }
            }

            return direction.scale(scale);
        }
    }

  /**
   * Package-level static accessors give other classes in this package access to the dialog's
   * private fields and methods, each forwarding directly to the named member.
   */
  static GLU getGlu(AssemblyExplodeDialog owner) {
    return owner.glu;
  }

  static EntitySelection getSelection(AssemblyExplodeDialog owner) {
    return owner.selection;
  }

  static boolean isExplodableOf(AssemblyExplodeDialog owner, VueEntity a0) {
    return owner.isExplodable(a0);
  }

  /**
   * Hands out the live table, so changes made through it alter what getDialogState saves.
   */
  static Hashtable getAppliedOffsets(AssemblyExplodeDialog owner) {
    return owner.appliedOffsets;
  }

  static Hashtable getSavedModifiers(AssemblyExplodeDialog owner) {
    return owner.savedModifiers;
  }

  static boolean canRecurseOf(AssemblyExplodeDialog owner, VueEntity a0) {
    return owner.canRecurse(a0);
  }

  /**
   * Besides startAnimation, this is the only code that changes animating, so clearing it
   * re-enables OK, Cancel, Prev and Next.
   */
  static void setAnimating(AssemblyExplodeDialog owner, boolean a0) {
    owner.animating = a0;
  }

  static CSlider getSlider(AssemblyExplodeDialog owner) {
    return owner.depthSlider;
  }

  static CButton getSaveButton(AssemblyExplodeDialog owner) {
    return owner.saveViewButton;
  }

  static void applyLevel(AssemblyExplodeDialog owner) {
    owner.applyCurrentLevel();
  }

  /**
   * Runs the full applyExplosion path, including its button updates and possible reset at the
   * collapsed position.
   */
  static void applyExplosionTo(AssemblyExplodeDialog owner, double a0) {
    owner.applyExplosion(a0);
  }

  static Vue3DController getController(AssemblyExplodeDialog owner) {
    return owner.getController3D();
  }
}
