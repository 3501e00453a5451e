package com.melsanor.smaction.dialogs;

import com.melsanor.common.SMColorsConfiguration;
import com.melsanor.core.Constants;
import com.melsanor.core.HMatrix;
import com.melsanor.core.PAN_CtlPlane;
import com.melsanor.core.PAN_CtlPoint;
import com.melsanor.core.PAN_CtlRange;
import com.melsanor.gui.CChangeListener;
import com.melsanor.gui.CCheckBox;
import com.melsanor.gui.CComboBox;
import com.melsanor.gui.CLabel;
import com.melsanor.gui.CPanel;
import com.melsanor.gui.CSlider;
import com.melsanor.gui.CTextField;
import com.melsanor.gui.GUIFactory;
import com.melsanor.gui.StackLayout;
import com.melsanor.jvue3d.HighlightOptions;
import com.melsanor.jvue3d.RayTraceOptions;
import com.melsanor.jvue3d.SectioningOptions;
import com.melsanor.jvue3d.Vue3DUtil;
import com.melsanor.jvue3d.VueEntity;
import com.melsanor.jvue3d.VueHighlight;
import com.melsanor.jvue3d.VueModel;
import com.melsanor.jvue3d.VueSectioning;
import com.melsanor.jvue3d.util.HighlightOptionsImpl;
import com.melsanor.jvue3d.util.RayTraceOptionsImpl;
import com.melsanor.smaction.SMActionViewSection;
import com.melsanor.smaction.dialogs.units.AngleUnits;
import com.melsanor.smaction.dialogs.units.UnitComboController;
import com.melsanor.smaction.dialogs.units.UnitField;
import com.melsanor.smaction.mouseTools.SnapListener;
import com.melsanor.smaction.mouseTools.SnapTool;
import com.melsanor.smaction.profiles.SMProfile;
import com.melsanor.util.Messages;
import com.melsanor.util.Units;
import com.melsanor.vuebean.Vue3DController;
import com.melsanor.vuebean.VueMouseToolManager;
import com.melsanor.vueframe.VueFrame;

import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics;
import java.awt.event.ActionEvent;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.util.Enumeration;
import java.util.EventObject;

/**
 * A dialog that allows the user to interact with the 3D viewer's sectioning
 * functionality
 * You can align the section plane to:
 * <ul>
 * <li> The XY, XZ or YZ plane
 * <li> Three specific vertices that you select in the 3D view
 * <li> The normal of a specific face that you select in the 3D view
 * <li> The tangent of a specific line that you select in the 3D view
 * </ul>
 *
 */
public final class SMVueSectionDialog extends SMVueUnitDialog implements ItemListener,
 CChangeListener, SnapListener {

  /**
   * Snap mode value.
   */
  private static final int SNAP_MODE_FACE = 2;

  /**
   * Zero index.
   */
  private static final int ZERO_INDEX = 0;

  /**
   * One index.
   */
  private static final int ONE_INDEX = 1;

  /**
   * dialog buttons about string labels.
   */
  private static final String[] BUTTON_LABELS = {
    "CLOSE",
    "HELP"
  };

  /**
   * Util plane select indexes. Used for plane type in the dialog combo box.
   */
  /**
   * Plane XY index.
   */
  private static final int PLANE_XY = 0;
  /**
   * Plane YZ index.
   */
  private static final int PLANE_YZ = 1;
  /**
   * Plane XZ index.
   */
  private static final int PLANE_XZ = 2;
  /**
   * Plane from three vertices index.
   */
  private static final int PLANE_FROM_THREE_VERTICES = 3;
  /**
   * Plane from face's normal index.
   */
  private static final int PLANE_FROM_FACE_NORMAL = 4;
  /**
   * Plane from edge's tangent index.
   */
  private static final int PLANE_FROM_EDGE_TANGENT = 5;
  /**
   * Plane explicitly defined index.
   */
  private static final int PLANE_DEFINED = 6;

  /**
   * Labels for plane type in the dialog combo box.
   */
  private static final String[] PLANE_TYPE_LABELS = {
    "XYPLANE", "YZPLANE", "XZPLANE", "FROM3VERTICES", "FROMFACENORMAL", "FRONEDGETANGENT", "DEFINEPLANE"
  };

  /**
   * Util cut modes indexes. Used for cut mode in the dialog combo box.
   */
  /**
   * No cut.
   */
  private static final int CUT_NONE = 0;
  /**
   * Show front.
   */
  private static final int CUT_FRONT = 1;
  /**
   * Show back.
   */
  private static final int CUT_BACK = 2;
  /**
   * Show both.
   */
  private static final int CUT_BOTH = 3;
  /**
   * Edges only.
   */
  private static final int CUT_EDGES_ONLY = 4;

  /**
   * Labels for cut mode in the dialog combo box.
   */
  private static final String[] CUT_MODE_LABELS = {
    "NOCUT", "CUT", "INVERT", "SHOWBOTH", "EDGESONLY"
  };

  /**
   * Snap tolerance.
   */
  private static final int SNAP_TOLERANCE = 5;

  /**
   * Length of text boxes.
   */
  private static final int TEXT_COLUMNS = 10;

  // components
  /**
   * Plane position slide.
   */
  private CSlider planePositionSlider = GUIFactory.createSlider();
  /**
   * Dynamic check box.
   */
  private CCheckBox dynamicCheckBox = GUIFactory.createCheckBox();
  /**
   * Show plane check box.
   */
  private CCheckBox showPlaneCheckBox = GUIFactory.createCheckBox();
  /**
   * Fill check box.
   */
  private CCheckBox fillCheckBox = GUIFactory.createCheckBox();
  /**
   * Plane combo box.
   */
  private CComboBox planeComboBox;
  /**
   * Cut mode combo box.
   */
  private CComboBox cutModeComboBox;
  /**
   * Length units binder.
   */
  private UnitComboController lengthUnitsBinder;
  /**
   * Surface units binder.
   */
  private UnitField surfaceUnitsBinder;
  /**
   * Units label.
   */
  private CLabel unitsLabel;
  /**
   * Measured units comboBox.
   */
  private CComboBox measuredUnitsComboBox;
  /**
   * The text filed for measured surface.
   */
  private CTextField measuredSurfaceField;
  /**
   * Section action.
   */
  private SMActionViewSection sectionAction;
  /**
   * Last selected plane index.
   */
  private int lastPlaneIndex = -1;
  /**
   * Last cut mode.
   */
  private int lastCutMode = -1;

  /**
   * Snap tool.
   */
  private SnapTool snapTool = null;
  /**
   * Highlight options.
   */
  private HighlightOptions highlightOptions = null;
  /**
   * Clicked points.
   */
  private PAN_CtlPoint[] clickedPoints = {new PAN_CtlPoint(), new PAN_CtlPoint(), new PAN_CtlPoint()};
  /**
   * Indicates clicks count.
   */
  private int clickCount = 0;
  /**
   * When false, the next plane selection change is skipped once.
   */
  private boolean suppressPlaneEvents = true;

  /**
   * Standard constructor.
   *
   * @param frame the parent VueFrame.
   * @param sectionAction the current action.
   */
  public SMVueSectionDialog(VueFrame frame, SMActionViewSection sectionAction) {
    super(frame, "SECTION", BUTTON_LABELS, null,
     true, AngleUnits.DEFAULT_UNITS);
    // Close operation 2 disposes the window when it is closed, as in
    // WindowConstants.DISPOSE_ON_CLOSE.
    setDefaultCloseOperation(2);
    initComponents();
    setAction(sectionAction);
    setModal(false);

    snapTool = new SnapTool(frame);
    snapTool.addSnapListener(this);
    // The dialog opens at the top-left of the active view's client area, which is why center() is
    // overridden to do nothing.
    setLocation(frame.getActiveView().getVueBean().getClientArea().getLocationOnScreen());
    // Starts the surface field at zero before any section area is known.
    updateMeasuredSurface(0.0);
  }

  /**
   * Method used in construction to instantiate custom components, define
   * special layouts, set attributes, etc.
   */
  protected void initComponents() {

    planePositionSlider = GUIFactory.createSlider();
    planePositionSlider.setRealRange(0.0, 1.0);

    measuredSurfaceField = GUIFactory.createTextField();
    measuredSurfaceField.setEditable(false);
    measuredSurfaceField.setColumns(TEXT_COLUMNS);
    surfaceUnitsBinder = new UnitField(measuredSurfaceField, 3,
     getIntegralDigitsNumber(), getDigitsNumber(), getModelUnit());
    this.getUnitBroadCaster().addListener(surfaceUnitsBinder);
    surfaceUnitsBinder.setSupportedUnits(getSupportedUnits());

    unitsLabel = createLabel("UNITS_");
    measuredUnitsComboBox = GUIFactory.createComboBox();
    measuredUnitsComboBox.setMaximumRowCount(4);
    int[] list = Constants.LENGTHUNITS_LIST;
    lengthUnitsBinder = new UnitComboController(measuredUnitsComboBox,
     3, list, getUnitBroadCaster(), getModelUnit());
    // The measurement unit is restored from the profile, defaulting to 1, and itemStateChanged
    // writes it back on change.
    lengthUnitsBinder.setSelectedUnit(getBean().getProfile().
     getInteger("Options", "MEASUREMENTUNITS", 1));
    measuredUnitsComboBox.addItemListener(this);

    dynamicCheckBox = createCheckBox("DYNAMIC");
    showPlaneCheckBox = createCheckBox("SHOWPLANE");
    fillCheckBox = createCheckBox("FILL");

    planeComboBox = GUIFactory.createComboBox();
    populateCombo(planeComboBox, PLANE_TYPE_LABELS);
    planeComboBox.addItemListener(this);
    cutModeComboBox = GUIFactory.createComboBox();
    populateCombo(cutModeComboBox, CUT_MODE_LABELS);
    cutModeComboBox.addItemListener(this);
  }

  /**
   * Method used to build the dialog's graphic components and layout.
   */
  protected void buildDialog() {
    super.buildDialog();

    CPanel planeCutSelectionPanel = GUIFactory.createPanel(new StackLayout(2));
    planeCutSelectionPanel.setBorder(null);
    CPanel planeSelectPanel = GUIFactory.createPanel(new StackLayout(1));
    planeSelectPanel.setBorder(GUIFactory.createTitledBorder(
     getString("SECTIONPLANE")));
    planeSelectPanel.add((Component) planeComboBox);
    CPanel cutModePanel = GUIFactory.createPanel(new StackLayout(1));
    cutModePanel.setBorder(GUIFactory.createTitledBorder(getString("CUTOPTIONS")));
    cutModePanel.add((Component) cutModeComboBox);
    planeCutSelectionPanel.add((Component) planeSelectPanel);
    planeCutSelectionPanel.add((Component) cutModePanel);

    CPanel planePositionPanel = GUIFactory.createPanel(new StackLayout(1));
    planePositionPanel.setBorder(GUIFactory.createTitledBorder(getString("PLANEPOS")));
    planePositionPanel.add((Component) planePositionSlider);
    planePositionSlider.addChangeListener(this);

    CPanel measureSurfacePanel = GUIFactory.createPanel(new StackLayout(3));
    measureSurfacePanel.setBorder(GUIFactory.createTitledBorder(
     getString("MEASURED_SURFACE")));
    measureSurfacePanel.add((Component) measuredSurfaceField);
    measureSurfacePanel.add((Component) unitsLabel);
    measureSurfacePanel.add((Component) measuredUnitsComboBox);

    CPanel checkBoxesPanel = GUIFactory.createPanel(new StackLayout(3));
    checkBoxesPanel.setBorder(null);
    checkBoxesPanel.add((Component) dynamicCheckBox);
    dynamicCheckBox.addActionListener(this);
    // Dynamic and show-plane start checked and fill unchecked; transferProfile can then replace
    // these from the profile.
    dynamicCheckBox.setSelected(true);

    checkBoxesPanel.add((Component) showPlaneCheckBox);
    showPlaneCheckBox.addActionListener(this);
    showPlaneCheckBox.setSelected(true);
    checkBoxesPanel.add((Component) fillCheckBox);
    fillCheckBox.addActionListener(this);
    fillCheckBox.setSelected(false);

    CPanel sectionPanel = GUIFactory.createPanel(new StackLayout(1));
    sectionPanel.add((Component) planeCutSelectionPanel);
    sectionPanel.add((Component) planePositionPanel);
    sectionPanel.add((Component) measureSurfacePanel);
    sectionPanel.add((Component) checkBoxesPanel);
    addCenterComponent(sectionPanel);
  }

  /**
   * Empty method so that the dialog is not centred on its frame.
   */
  public void center() {
    // dont' center
  }

  /**
   * As inherithed from SMProfileDialog.
   *
   * @return SMProfile
   */
  protected SMProfile createProfile() {
    return new com.melsanor.smaction.profiles.ViewProfile();
  }

  /**
   * As inherithed from SMProfileDialog.
   *
   * @param aProfile the profile.
   * @param apply	the edit type.
   * @return the transfer status.
   */
  protected boolean transferProfile(final SMProfile aProfile, boolean apply) {
    if (aProfile instanceof com.melsanor.smaction.profiles.ViewProfile) {
      com.melsanor.smaction.profiles.ViewProfile xProf =
       (com.melsanor.smaction.profiles.ViewProfile) aProfile;
      if (apply) {
        xProf.setDynamicSection(dynamicCheckBox.isSelected());
        xProf.setShowSectionPlane(showPlaneCheckBox.isSelected());
        xProf.setShowShadedSection(fillCheckBox.isSelected());
      } else {
        dynamicCheckBox.setSelected(xProf.getDynamicSection());
        showPlaneCheckBox.setSelected(xProf.getShowSectionPlane());
        fillCheckBox.setSelected(xProf.getShowShadedSection());
      }
      return true;
    }
    return false;
  }

  /**
   * To show or not shaded section faces.
   *
   * @param aFlag a boolean value, true means we must show shaded section faces
   * and false means we must not.
   */
  public void setOptionShowShadedSection(boolean aFlag) {
    fillCheckBox.setSelected(aFlag);
  }

  /**
   * As inherited from SnapListener.
   *
   * @param rotOptions the ray trace options.
   */
  public void onSnap(RayTraceOptions rotOptions) {
  }

  /**
   * As inherited from SnapListener.
   *
   * @param rotOptions TheRay trace options.
   * @param bDblClick the double click.
   */
  public void onSelection(RayTraceOptions rotOptions, boolean bDblClick) {

    if (getSectionAction().getSectioningOptions() == null) {
      return;
    }
    if (rotOptions != null) {
      RayTraceOptionsImpl rOpts = (RayTraceOptionsImpl) rotOptions;
      VueEntity[] entities = rOpts.getHitEntities();
      // A null hit array is treated the same as no hit.
      int nEntities = entities == null ? 0 : entities.length;
      if (nEntities > ZERO_INDEX) {
        VueEntity hitEntity = entities[ZERO_INDEX];
        PAN_CtlPoint planeNormal = null;
        int type = hitEntity.getType();

        switch (type) {
          case VueEntity.TYPE_FACE:
            planeNormal = rOpts.getHitNormal(hitEntity, null);
            break;
          case VueEntity.TYPE_EDGE:
            planeNormal = rOpts.getHitTangent(hitEntity, null);
            break;
          case VueEntity.TYPE_VERTEX:
            // Case 9 collects three vertices; the hit point is written straight into the slot for
            // the current click so that draw() can paint it.
            if (rOpts.getHitPoint(hitEntity, clickedPoints[clickCount]) == null) {
              return;
            }
            boolean differentVertex = true;
            if (clickCount > 0) {
              // A second or third click on the same point as the previous one is rejected and the
              // click is not counted.
              if (clickedPoints[clickCount].equals(clickedPoints[clickCount - 1])) {
                differentVertex = false;
              }
            }
            if (clickCount > 1) {
              // Normal of the plane through the three points is (p1 - p0) x (p2 - p0); collinear
              // points give a zero cross product, which is rejected as a repeated vertex.
              planeNormal = (new PAN_CtlPoint(clickedPoints[ONE_INDEX]).offset(
               clickedPoints[ZERO_INDEX])).cross(clickedPoints[ONE_INDEX + 1].
                offset(clickedPoints[ZERO_INDEX])).normalize();
              differentVertex = (planeNormal.norm() != 0);
            }
            if (!differentVertex) {
              String title = getString("WARNING");
              String messageString = getString("DIFFERENT_VERTEX");
              GUIFactory.createOptionPane().showMessageDialog(
               getFrame(), messageString, title, 2);
              return;
            }
            // Only the third valid vertex falls through to set the plane; the first two return and
            // wait for more clicks, and the counter wraps back to 0.
            clickCount++;
            if (clickCount > 2) {
              clickCount = 0;
            } else {
              return;
            }
            break;
          default:
            return;
        }

        getSectionAction().sectionSetNormal(planeNormal, false);
        PAN_CtlRange bbox = Vue3DUtil.getBoundingBox(getSectionAction().getSectioningOptions().getEntities());
        // The box is widened slightly so points lying exactly on the geometry's boundary still
        // fall inside the range.
        bbox.scale(1.0001);
        // For the three-vertex mode, slot 0 is overwritten by the hit point, so the plane passes
        // through the last clicked vertex's hit location.
        PAN_CtlPoint pointToSet = rOpts.getHitPoint(hitEntity, clickedPoints[ZERO_INDEX]);
        double value = computeNormalizedPosition(bbox, pointToSet, planeNormal);
        planePositionSlider.setRealValue(value);
        // Disabling snapping also resets clickCount and clears the highlight, so each plane pick
        // is a single shot.
        enableSnapping(false);
      }
    }
  }

  /**
   * Enables the snap tool.
   *
   * @param enable the snap option.
   */
  public void enableSnapping(boolean enable) {
    VueMouseToolManager vueMouseToolManager = getBean().
     getMouseToolManager();
    if (enable) {
      vueMouseToolManager.setMouseListener(2, getSnapTool());
      vueMouseToolManager.setMouseMotionListener(2, getSnapTool());
    } else {
      vueMouseToolManager.removeMouseListener(2, getSnapTool());
      vueMouseToolManager.removeMouseMotionListener(2, getSnapTool());
      setHighlightOptions((HighlightOptions) null);
      clickCount = 0;
    }
  }

  /**
   * Paints the clicked points.
   *
   * @param g The Graphics context.
   */
  public void draw(Graphics g) {
    // paint here the vertexes
    for (int i = 0; i < clickCount; i++) {
      drawPoint(g, clickedPoints[i]);
    }
  }

  // ------------------- Internal use -----------------------//
  /**
   * Getter of sectionAction.
   *
   * @return The current sectionAction.
   */
  private SMActionViewSection getSectionAction() {
    return this.sectionAction;
  }

  /**
   * Setter of action.
   *
   * @param sectionAction The action to set.
   */
  public void setAction(SMActionViewSection sectionAction) {
    this.sectionAction = sectionAction;
  }

  /**
   * Plane selection in ComboBox has changed.
   */
  private void applyPlaneSelection() {
    if (getSectionAction().getSectioningOptions() == null) {
      return;
    }
    // setupDialog clears this flag before it changes the combo selection, so the programmatic
    // selection does not reapply the plane; the flag is then set again for the next user change.
    if (!suppressPlaneEvents) {
      suppressPlaneEvents = true;
      return;
    }
    PAN_CtlPlane plane = null;
    int index = planeComboBox.getSelectedIndex();
    // The stored index drives updateSnapOptions, so it must be set before snapping is configured.
    setLastPlaneIndex(index);
    updateSnapOptions();
    HMatrix mat = getVue3DController().getCoordinateSystem().
     getActiveSystem().getMatrixData(null);
    // Only the rotation of the active coordinate system is applied to the axis normals; its
    // translation would shift a direction vector.
    mat.removeTranslation();
    PAN_CtlPoint normal = new PAN_CtlPoint();
    switch (index) {
      case PLANE_XY:
        normal.setPoint(0, 0, 1);
        normal = mat.transform(normal, normal);
        getSectionAction().sectionSetNormal(normal);
        break;
      case PLANE_YZ:
        normal.setPoint(1, 0, 0);
        normal = mat.transform(normal, normal);
        getSectionAction().sectionSetNormal(normal);
        break;
      case PLANE_XZ:
        normal.setPoint(0, 1, 0);
        normal = mat.transform(normal, normal);
        getSectionAction().sectionSetNormal(normal);
        break;
      case PLANE_DEFINED:
        PAN_CtlPlane initialPlane = new PAN_CtlPlane();
        initialPlane.setPoint(getSectionAction().getSectioningOptions().getPlaneOrigin(null));
        initialPlane.setNormal(getSectionAction().getSectioningOptions().getPlaneNormal(null));
        SMVuePlaneSelectDialog planeSelect = new SMVuePlaneSelectDialog(
         getFrame());
        planeSelect.setPlane(initialPlane);
        // The plane dialog is shown before continuing; plane stays null if the user cancels, and
        // the origin is then recomputed from the slider instead.
        planeSelect.show();
        if (planeSelect.getResult()) {
          plane = planeSelect.getPlane();
        }
        break;
      default:
        break;
    }

    // position slider
    VueEntity[] entities = getSectionAction().getSectioningOptions().getEntities();
    if (plane != null) {
      normal = plane.getNormal();
      getSectionAction().sectionSetNormal(normal);
      PAN_CtlRange bbox = Vue3DUtil.getBoundingBox(entities);
      bbox.scale(1.0001);
      double value = computeNormalizedPosition(bbox,
       plane.getPoint(), normal);
      planePositionSlider.setRealValue(value);
    } else {
      // For axis and pick modes the current slider position is kept and only the origin is rebuilt
      // along the new normal.
      PAN_CtlPoint origin = computeNewSectionOrigin(entities);
      getSectionAction().sectionSetOrigin(origin);
    }
  }

  /**
   * Cut option in ComboBox has changed.
   */
  private void applyCutMode() {

    switch (cutModeComboBox.getSelectedIndex()) {
      case CUT_NONE:
        getSectionAction().sectionNoCut();
        break;
      case CUT_FRONT:
        getSectionAction().sectionShowFront();
        break;
      case CUT_BACK:
        getSectionAction().sectionShowBack();
        break;
      case CUT_BOTH:
        getSectionAction().sectionShowBoth();
        break;
      case CUT_EDGES_ONLY:
        getSectionAction().sectionEdgesOnly();
        break;
      default:
        break;
    }
  }

  /**
   * Populates aComboBox with translated versions of the objects specified in
   * aLabels. If no translation is found, the object is added untranslated.
   *
   * @param aComboBox The Java swing combo box.
   * @param aLabels Labels to add using specified combo box.
   */
  private void populateCombo(CComboBox aComboBox, String[] aLabels) {
    aComboBox.removeAllItems();
    for (int i = 0; i < aLabels.length; i++) {
      String translation = getString(aLabels[i]);
      if (translation != null) {
        // only set the translated version of this string
        aComboBox.addItem(translation);
      } else {
        // add the string as is, with no translation
        aComboBox.addItem(aLabels[i]);
      }
    }
  }

  /**
   * Initializes (setup) this dialog.
   *
   * @param aSectionOptions The section options
   * @param bViaMenu True to also update the combo box selections.
   */
  public void setupDialog(SectioningOptions aSectionOptions, boolean bViaMenu) {

    if (!isVisible()) {
      return;
    }
    boolean showFront = aSectionOptions.getOptionShowFront();
    boolean showBack = aSectionOptions.getOptionShowBack();
    boolean showEdges = aSectionOptions.getOptionShowEdges();

    // Set cut option in ComboBox using cut modes
    int cutOption = -1;
    // A blocked section always shows as no cut, whatever the stored show flags say.
    if (getSectionAction().isSectionBlocked()) {
      cutOption = CUT_NONE;
    } else if (showFront && showBack && showEdges) {
      cutOption = CUT_BOTH;
    } else if ((showFront ^ showBack) && showEdges) { //showFront + showBack = 1
      cutOption = showBack ? CUT_BACK : CUT_FRONT;
    } else if (showEdges) {
      cutOption = CUT_EDGES_ONLY;
    } else {
      cutOption = CUT_NONE;
    }
    if (bViaMenu) {
      cutModeComboBox.setSelectedIndex(cutOption);
    }
    PAN_CtlPoint normal = aSectionOptions.getPlaneNormal(null);
    HMatrix mat = getVue3DController().getCoordinateSystem().
     getActiveSystem().getMatrixData(null).removeTranslation().invert();
    normal = mat.transform(normal, normal);
    lastCutMode = cutOption;
    // Set combo box options
    int typeOption = -1;
    // Exact equality is used, so a normal slightly off an axis is reported as an explicitly
    // defined plane.
    if (normal.equals(new PAN_CtlPoint(0, 0, 1))) {
      typeOption = PLANE_XY;
    } else if (normal.equals(new PAN_CtlPoint(0, 1, 0))) {
      typeOption = PLANE_XZ;
    } else if (normal.equals(new PAN_CtlPoint(1, 0, 0))) {
      typeOption = PLANE_YZ;
    } else {
      typeOption = PLANE_DEFINED;
    }

    if (bViaMenu && (typeOption != -1)) {
      suppressPlaneEvents = false;
      planeComboBox.setSelectedIndex(typeOption);
      suppressPlaneEvents = true;
    }

    PAN_CtlRange bbox = Vue3DUtil.getBoundingBox(aSectionOptions.getEntities());
    bbox.scale(1.0001);
    double value = computeNormalizedPosition(bbox,
     aSectionOptions.getPlaneOrigin(null),
     aSectionOptions.getPlaneNormal(null));
    // Clamped because the point can lie outside the box, which the slider range 0 to 1 cannot
    // show.
    if (value < 0) {
      value = 0;
    }
    if (value > 1) {
      value = 1;
    }
    // The slider is only moved for a real change, which avoids feeding back a stateChanged event
    // for rounding noise.
    if (Math.abs(value - planePositionSlider.getRealValue()) > 1.E-4) {
      planePositionSlider.setRealValue(value);
    }
  }

  /**
   * Returns wheteher the plane is displayed or not.
   *
   * @return planeIsDisplayed Wheteher the plane is displayed or not.
   */
  public boolean isPlaneDisplayed() {
    return showPlaneCheckBox.isSelected();
  }

  /**
   * As inherithed from SMActionDialog.
   *
   * @param aButton The button to activate.
   */
  protected void buttonAction(int aButton) {
    switch (aButton) {
      case ZERO_INDEX:
        close();
        break;
      case ONE_INDEX:
        getFrame().showHelp();
        break;
      // Index 2 lies beyond the two labels in BUTTON_LABELS and calls export.
      case 2:
        getSectionAction().export();
        break;
      default:
        super.buttonAction(aButton);
    }
  }

  /**
   * Handles options action.
   *
   * @param aEvent the action event.
   */
  protected void dialogAction(ActionEvent aEvent) {
    Object source = aEvent.getSource();
    if (source == showPlaneCheckBox) {
      getSectionAction().updateDisplayedPlane();
    } else if (source == fillCheckBox) {
      boolean bNewShowShadedSection = fillCheckBox.isSelected();
      getSectionAction().showSectionFaces(bNewShowShadedSection);
      if (bNewShowShadedSection) {
        if (getSectionAction().getSectioningOptions() != null) {
          computeShadedFaceArea(getSectionAction().getSectioningOptions().getEntities());
        }
      } else {
        // clear the displayed surface value
        updateMeasuredSurface(0.0);
      }
    }
  }

  /**
   * As inherithed from ItemListener.
   *
   * @param aEvent the ItemEvent
   */
  public void itemStateChanged(ItemEvent aEvent) {

    if (aEvent.getStateChange() != ItemEvent.SELECTED) {
      return;
    }
    Object src = aEvent.getSource();
    if (src == planeComboBox) {
      applyPlaneSelection();
    }
    if (src == cutModeComboBox) {
      applyCutMode();
    }
    if (lengthUnitsBinder != null && (src == measuredUnitsComboBox)) {
      // stores measure units to program profile
      getBean().getProfile().addInteger("Options", "MEASUREMENTUNITS", lengthUnitsBinder.getSelectedUnit());
    }
    // Every selection change, including the unit change, recomputes the displayed area.
    if (getSectionAction().getSectioningOptions() != null) {
      computeShadedFaceArea(getSectionAction().getSectioningOptions().getEntities());
    }
  }

  /**
   * As inherithed from CChangeListener.apply Plane position
   *
   * @param aEvent the change event.
   */
  public void stateChanged(EventObject aEvent) {
    SMActionViewSection action = getSectionAction();
    if (action.getSectioningOptions() == null) {
      return;
    }
    if (aEvent.getSource() == planePositionSlider) {
      // Without dynamic mode, intermediate drag values are ignored and the section moves only when
      // the drag ends.
      if (!dynamicCheckBox.isSelected()
       && planePositionSlider.getValueIsAdjusting()) {
        return;
      }
      // While dragging with a visible cut, section faces are hidden and only edges drawn; the last
      // non-adjusting event restores them.
      if (planePositionSlider.getValueIsAdjusting()
       && (getSectionAction().getSectioningOptions().getOptionShowFront()
       || getSectionAction().getSectioningOptions().getOptionShowBack())) {
        // Hide faces and show only edges in line
        getSectionAction().sectionShowEdges(false);
      } else {
        getSectionAction().sectionShowEdges(true);
      }
      VueEntity[] entities = getSectionAction().getSectioningOptions().getEntities();
      PAN_CtlPoint origin = computeNewSectionOrigin(entities);
      getSectionAction().sectionSetOrigin(origin);
      computeShadedFaceArea(entities);
    }
  }

  /**
   * Calculates the position of the Sectioning plane.
   *
   * @param entities The entities.
   * @return the origin of plane.
   */
  public PAN_CtlPoint computeNewSectionOrigin(VueEntity[] entities) {
    // get the desired position
    double position = planePositionSlider.getRealValue();
    PAN_CtlRange bbox = Vue3DUtil.getBoundingBox(entities);
    if (bbox == null) {
      return null;
    }
    bbox.scale(1.0001);
    if (getSectionAction().getSectioningOptions() == null) {
      return null;
    }
    computeShadedFaceArea(getSectionAction().getSectioningOptions().getEntities());
    // Same 10% enlargement as computeNormalizedPosition, so the slider maps back to the same point.
    bbox.scale(1.1);
    double minX, minY, minZ;
    minX = bbox.getMinX();
    minY = bbox.getMinY();
    minZ = bbox.getMinZ();
    PAN_CtlPoint normal = getSectionAction().getSectioningOptions().getPlaneNormal(null);
    double
     x = Double.NaN,
     y = Double.NaN,
     z = Double.NaN;
    // Axis-aligned normals place the origin directly on the enlarged box span, centred in the
    // other two axes.
    if (normal.equals(new PAN_CtlPoint(1, 0, 0))) {
      x = minX + position * bbox.getWidth();
      y = bbox.getCenterY();
      z = bbox.getCenterZ();
    } else if (normal.equals(new PAN_CtlPoint(0, 1, 0))) {
      y = minY + position * bbox.getHeight();
      x = bbox.getCenterX();
      z = bbox.getCenterZ();
    } else if (normal.equals(new PAN_CtlPoint(0, 0, 1))) {
      z = minZ + position * bbox.getDepth();
      x = bbox.getCenterX();
      y = bbox.getCenterY();
    } else {
      // Any other normal uses the centre-line mapping, which includes the extra 10% box
      // enlargement.
      bbox = Vue3DUtil.getBoundingBox(entities);
      bbox.scale(1.0001);
      return computePointAlongNormal(bbox, normal, position);
    }
    return new PAN_CtlPoint(x, y, z);
  }

// ----------------- Privates -------------------
  /**
   * Getter of plane index.
   *
   * @return The current plane index.
   */
  private int getLastPlaneIndex() {
    return lastPlaneIndex;
  }

  /**
   * Setter of plane index.
   *
   * @param index The plane index.
   * @return the old index.
   */
  private int setLastPlaneIndex(int index) {
    int oldvalue = lastPlaneIndex;
    lastPlaneIndex = index;
    return oldvalue;
  }

  /**
   * Calculates the position of aPoint along aNormal with respect to the
   * bounding box.
   *
   * @param a1Box Range.
   * @param aPoint Origin.
   * @param aNormal Normal.
   * @return the position as a fraction of the box extent along aNormal.
   */
  private double computeNormalizedPosition(PAN_CtlRange a1Box, PAN_CtlPoint aPoint, PAN_CtlPoint aNormal) {
    if (a1Box == null) {
      return .5;
    }
    // Normalized in place, so the caller's normal object is modified too.
    aNormal.normalize();
    double minAxial = 0,
     maxAxial = 0;
    // Enlarges the box in place by 10% before measuring, so the slider range overshoots the
    // geometry slightly; the caller's box is modified.
    a1Box.scale(1.1);
    PAN_CtlPoint center = a1Box.center();
    Enumeration xEnum = a1Box.enumVertices(3,
     new PAN_CtlPoint());
    while (xEnum.hasMoreElements()) {
      PAN_CtlPoint cpScreen = (PAN_CtlPoint) xEnum.nextElement();
      // The else-if is enough here because minAxial and maxAxial both start at 0, so a single dot
      // value can only widen one side.
      double dot = cpScreen.offset(center).dot(aNormal);
      if (dot < minAxial) {
        minAxial = dot;
      } else if (dot > maxAxial) {
        maxAxial = dot;
      }
    }
    // inc is the offset of aPoint from the centre along the normal, measured from the point
    // towards the centre, so a point on the positive side gives a negative inc.
    double inc = center.offset(aPoint).dot(aNormal);
    // With minAxial = -m and maxAxial = m (symmetric box), dist1 = inc - m and dist = -2m; a point
    // at the centre (inc 0) gives 0.5, and a point at +m along the normal (inc -m) gives 1.0.
    double dist1 = inc + minAxial;
    double dist = minAxial - maxAxial;
    // Divides by zero when the box has no extent along the normal, giving NaN or infinity;
    // setupDialog clamps the result to [0, 1] but the other callers do not.
    return dist1 / dist;
  }

  /**
   * Computes the point of the bounding box's center line along aNormalRef
   * at the relative position relPos.
   *
   * @param a1Box The entity bounding box.
   * @param aNormalRef The plane normal
   * @param relPos The position relative to one
   * @return the point along the normal, or null if there is no box.
   */
  private PAN_CtlPoint computePointAlongNormal(PAN_CtlRange a1Box,
   PAN_CtlPoint aNormalRef, double relPos) {
    if (a1Box == null) {
      return null;
    }
    aNormalRef.normalize();
    double minAxial = 0,
     maxAxial = 0;
    // Same 10% enlargement as computeNormalizedPosition so that a slider value converted one way
    // and back lands on the same point.
    a1Box.scale(1.1);
    PAN_CtlPoint center = a1Box.center();
    Enumeration xEnum = a1Box.enumVertices(3,
     new PAN_CtlPoint());
    while (xEnum.hasMoreElements()) {
      PAN_CtlPoint cpScreen = (PAN_CtlPoint) xEnum.nextElement();
      double dot = cpScreen.offset(center).dot(aNormalRef);
      if (dot < minAxial) {
        minAxial = dot;
      } else if (dot > maxAxial) {
        maxAxial = dot;
      }
    }
    // Inverse of computeNormalizedPosition: relPos 0.5 maps to the box centre, 0 and 1 to the
    // extreme corners along the normal, e.g. extent 10 and relPos 0.8 moves 3 units from the
    // centre.
    double dist1 = maxAxial - minAxial;
    double dist = (relPos - 0.5) * dist1;
    return center.translate(new PAN_CtlPoint(aNormalRef).scale(dist));
  }

  /**
   * Getter of snapTool.
   *
   * @return The snapTool currently in use.
   */
  private SnapTool getSnapTool() {
    return snapTool;
  }

  /**
   * Updates snap options by computing different flags and parameters.
   *
   * @return Wheteher there is any highlighting option.
   */
  private boolean updateSnapOptions() {
    enableSnapping(false);
    int type;
    boolean catchVertices = false;
    boolean catchEdges = false;

    switch (getLastPlaneIndex()) {
      case PLANE_FROM_FACE_NORMAL:
        // Face-normal mode snaps on type 7 and edge-tangent mode on type 8; onSelection reads the
        // tangent for type 7 and the extra vector for type 8.
        type = 7;
        catchEdges = true;
        break;
      case PLANE_FROM_EDGE_TANGENT:
        type = 8;
        catchVertices = true;
        break;
      case PLANE_FROM_THREE_VERTICES:
        type = 9;
        break;
      default:
        // Modes other than the three pick modes turn snapping off entirely.
        getSnapTool().setSnapOptions(null, false);
        return false;
    }

    highlightEntityType(type);
    getSnapTool().setSnapOptions(new RayTraceOptionsImpl(SNAP_TOLERANCE,
     catchEdges, catchVertices, new int[]{type}, null), true, 4);
    enableSnapping(true);
    return true;
  }

  /**
   * Getter of highlightOptions.
   *
   * @return The highlightOptions currently in use.
   */
  private HighlightOptions getHighlightOptions() {
    return highlightOptions;
  }

  /**
   * Setter of highlightOptions.
   *
   * @param options The HighlightOptions to set.
   */
  private void setHighlightOptions(HighlightOptions options) {
    // The previous highlight is removed before the new one is stored, so at most one highlight
    // from this dialog is active.
    getVue3DController().getHighlight().removeHighlight(getHighlightOptions());
    VueHighlight vueHlght = getVue3DController().getHighlight();
    this.highlightOptions = options;
    vueHlght.addHighlight(options);
  }

  /**
   * Highlights geometry with type type.
   *
   * @param type The type of entity to highlight.
   * @return Whether there is any highlighting.
   */
  private boolean highlightEntityType(int type) {
    // Only vertex and edge picking are highlighted; face-normal mode picks without a highlight.
    if (type != 9 && type != 8) {
      return false;
    }
    Color color = SMColorsConfiguration.getColor(getFrame().getProfile(),
     type == 8 ? 8 : 7);
    setHighlightOptions(new HighlightOptionsImpl(true,
     color.getRGB(), new int[]{type}, null));
    return true;
  }

  /**
   * Paints the point
   *
   * @param g the Graphics
   * @param pt3d the 3D point to paint.
   * @return Whether everything was ok during paint.
   */
  protected boolean drawPoint(Graphics g, PAN_CtlPoint pt3d) {
    if (pt3d == null) {
      return false;
    }
    boolean done = true;
    try {
      PAN_CtlPoint pan = getVue3DController().worldToClient(pt3d, null);
      int
       x = (int) pan.x,
       y = (int) pan.y;
      g.setColor(Color.white);
      g.fillRect(x - 3, y - 3, 6, 6);
      g.setColor(Color.black);
      g.drawRect(x - 3, y - 3, 6, 6);
    } catch (Throwable t) {
      done = false;
    }
    return done;
  }

  /**
   * Sets the value of obtained surface considering, the new unit sytem and
   * calibration factor if needs.
   *
   * @param lastCalibration the last calibration to consider.
   */
  protected void applyCalibration(final double lastCalibration) {
    surfaceUnitsBinder.setScale(Units.getCalibrationFactor(3, lastCalibration));
  }

  /**
   * Computes the Shaded face area.
   *
   * @param objects The entities.
   * @return The total area.
   */
  public double computeShadedFaceArea(VueEntity[] objects) {
    double totalArea = 0.0,
     area;
    try {
      //get Sectioning component
      VueModel model = (VueModel) getVue3DController().getVueEntity();
      VueSectioning vueSectioning = model.getSectioning();
      int length = objects != null ? objects.length : 0;
      for (int i = 0; i < length; i++) {
        area = vueSectioning.getShadedFaceArea(objects[i]);
        totalArea += area;
      }
    } catch (Exception ex) {
      Messages.debugMsg("Exception while computing shaded face area", ex);
    }
    // The area is shown only while the fill box is checked, otherwise the field reads zero.
    updateMeasuredSurface(fillCheckBox.isSelected() ? totalArea : 0.0);
    return totalArea;
  }

  /**
   * Sets area value into the respective field.
   *
   * @param area the area.
   */
  private void updateMeasuredSurface(double area) {
    int digits = getDigitsNumber();
    int modelUnit = getModelUnit();
    // The value 65535 is replaced by unit 1 before formatting.
    if (modelUnit == 65535) {
      modelUnit = 1;
    }
    surfaceUnitsBinder.setValue(area, modelUnit, digits);
    surfaceUnitsBinder.restoreValue();
  }

  /**
   * Getter of the 3D controller.
   *
   * @return The bean controller.
   */
  private Vue3DController getVue3DController() {
    return this.getBean().getController().get3DController();
  }

}
