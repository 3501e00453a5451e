/*
 * Lets the user build two sets of board entities from the 2D view, asks the 2D controller for the
 * minimum distance between them, and shows that distance, its X and Y deltas and their sum in a
 * chosen length unit. snapToEntity turns a mouse event into the nearest entity of the enabled
 * types. toggleHit then adds or removes that entity in the set that activeSet selects, highlights
 * it in that set's colour and enables Compute once both sets hold entities. Compute fills a
 * Vec2DMinimumDistance query, can zoom onto the result and stores its two end points, which
 * onViewEvent draws as a line on refresh. Per-set type flags and the zoom choice are read from and
 * saved to the "EcadMeasure" profile section, and setActive(false) detaches listeners and clears
 * both sets when the panel closes.
 */
package com.melsanor.vueaction.dialogs;

import com.melsanor.collaboration.CollaborationBean;
import com.melsanor.collaboration.event.CollaborationEvent;
import com.melsanor.collaboration.event.CollaborationEventListener;
import com.melsanor.common.EcadConfiguration;
import com.melsanor.common.MeasureProfile;
import com.melsanor.core.Constants;
import com.melsanor.core.PAN_CtlPoint;
import com.melsanor.core.PAN_CtlRange;
import com.melsanor.core.PAN_Snap;
import com.melsanor.core.Pan2DHitInfo;
import com.melsanor.core.Vec2DMinimumDistance;
import com.melsanor.core.Vec2DShowEntity;
import com.melsanor.dialogs.VueBasicDialog;
import com.melsanor.graphics2d.CBasicStroke;
import com.melsanor.graphics2d.CGraphics2D;
import com.melsanor.graphics2d.Graphics2DFactory;
import com.melsanor.gui.CButton;
import com.melsanor.gui.CCheckBox;
import com.melsanor.gui.CComboBox;
import com.melsanor.gui.CIcon;
import com.melsanor.gui.CLabel;
import com.melsanor.gui.CPanel;
import com.melsanor.gui.CTextField;
import com.melsanor.gui.GUIFactory;
import com.melsanor.gui.IconCache;
import com.melsanor.gui.StackLayout;
import com.melsanor.gui.border.CBevelBorder;
import com.melsanor.gui.border.CEtchedBorder;
import com.melsanor.jvue2d.Vue2DEntity;
import com.melsanor.jvue2d.Vue2DHighlight;
import com.melsanor.util.Profile;
import com.melsanor.util.Resources;
import com.melsanor.util.Units;
import com.melsanor.util.Util;
import com.melsanor.vuebean.Vue2DController;
import com.melsanor.vuebean.event.VueEvent;
import com.melsanor.vuebean.event.VueModelEvent;
import com.melsanor.vuebean.event.VueModelListener;
import com.melsanor.vuebean.event.VueViewListener;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.util.Enumeration;
import java.util.Vector;

/**
 * Serves as its own listener for each source it uses: item events from the units combo, actions
 * from every button, view events for drawing and colour changes, collaboration events for the zoom
 * lock, and model events for retrying hits and restoring highlights.
 */
public class MinDistancePanel extends BaseMeasurePanel
  implements ItemListener, ActionListener, VueViewListener, CollaborationEventListener, VueModelListener
{
  /**
   * The two values activeSet takes; getActiveSet treats any other value as the first set.
   */
  private static final int FIRST_SET = 1;
  private static final int SECOND_SET = 2;
  /**
   * Icon keys that loadButtonIcon actually loaded, so releaseIcons gives back only icons taken
   * from the cache.
   */
  private Vector iconKeys = new Vector();
  /**
   * Combo index i stands for unit code LENGTH_UNITS[i], both when the combo is filled and when a
   * selection is mapped back to a code.
   */
  private static final int[] LENGTH_UNITS = Constants.LENGTHUNITS_LIST;
  private static final String PROFILE_SECTION = "EcadMeasure";
  private static final String NET_SET1 = "NetSet1";
  private static final String PIN_SET1 = "PinSet1";
  private static final String VIA_SET1 = "ViaSet1";
  private static final String TRACE_SET1 = "TraceSet1";
  private static final String NET_SET2 = "NetSet2";
  private static final String PIN_SET2 = "PinSet2";
  private static final String VIA_SET2 = "ViaSet2";
  private static final String TRACE_SET2 = "TraceSet2";
  private static final String ZOOM_TO_RESULT = "ZOOMTORESULT";
  /**
   * Type names in flag-index order (net, pin, via, trace), so flag i selects entityTypeNames[i];
   * filled at the end of initialize.
   */
  private String[] entityTypeNames = null;
  static final int TEXT_FIELD_COLUMNS = 8;
  /**
   * Euclidean distance in the selected unit before calibration; labels multiply it by
   * getCalibration only for display.
   */
  private double totalDistance;
  private CTextField distanceField;
  private CTextField deltaXField;
  private CTextField deltaYField;
  private CTextField manhattanField;
  private CComboBox unitsCombo;
  private CButton netButton;
  private CButton traceButton;
  private CButton viaButton;
  private CButton pinButton;
  private CButton clearButton;
  private CButton computeButton;
  private CButton firstSetButton;
  private CButton secondSetButton;
  /**
   * Despite the names, firstSetIcon is the "on" arrow shown on whichever set button is active, and
   * secondSetOffIcon is the "off" arrow shown on the other one.
   */
  private CIcon secondSetOffIcon = null;
  private CIcon firstSetIcon = null;
  private CCheckBox zoomCheckBox;
  /**
   * The raised bevel marks the active set button and the etched border marks the inactive one;
   * actionPerformed swaps them.
   */
  private CBevelBorder activeBorder = GUIFactory.createBevelBorder(1, Color.white, Color.lightGray, Color.black, Color.darkGray);
  private CEtchedBorder inactiveBorder = GUIFactory.createEtchedBorder();
  /**
   * Absolute axis offsets in the selected unit; their sum is shown as the Manhattan distance.
   */
  private double deltaX;
  private double deltaY;
  private Vector firstSetEntities = new Vector();
  private Vector secondSetEntities = new Vector();
  /**
   * Index 0 net, 1 pin, 2 via, 3 trace; by default only net is on, and createSettingsPanel
   * overwrites these with profile values.
   */
  private boolean[] firstSetFlags = { true, false, false, false };
  private boolean[] secondSetFlags = { true, false, false, false };
  private int activeSet = FIRST_SET;
  private SnapMouseListener snapListener = null;
  /**
   * Both are non-null only after a successful computation, and onViewEvent draws the measure line
   * only then; every set change resets them to null.
   */
  private PAN_CtlPoint firstPoint = null;
  private PAN_CtlPoint secondPoint = null;
  private Color firstSetColor;
  private Color secondSetColor;
  // Hits whose entity could not be resolved yet; retried when the model changes.
  private Vector hitList = new Vector();
  private CBasicStroke measureStroke = Graphics2DFactory.createBasicStroke(4.0F);
  /**
   * Unit code of the values now shown; itemStateChanged rescales from this code to the new one
   * before replacing it.
   */
  private int units = 1;

  /**
   * initialize runs after the base constructor, so getContentPanel and getVueBean are already
   * usable.
   */
  public MinDistancePanel(VueBasicDialog paramVueBasicDialog)
  {
    super(paramVueBasicDialog);

    initialize();
  }

  /**
   * Colours come from the bean profile through EcadConfiguration; they are read at start-up and
   * again when ECAD options change.
   */
  private void loadColors()
  {
    EcadConfiguration localEcadConfiguration = new EcadConfiguration();
    localEcadConfiguration.setProfile(getVueBean().getProfile());

    this.firstSetColor = new Color(localEcadConfiguration.getFirstSetColor());
    this.secondSetColor = new Color(localEcadConfiguration.getSecondSetColor());
  }

  /**
   * Creates the listener on first use and then returns the same instance, so adding and later
   * removing it refer to one object.
   */
  public MouseListener getSnapListener()
  {
    if (this.snapListener == null) {
      this.snapListener = new SnapMouseListener(this);
    }

    return this.snapListener;
  }

  /**
   * createSettingsPanel must run before anything reads the snap buttons, and createMeasurePanel
   * creates the zoom check box that saveSettings later reads.
   */
  protected void initialize()
  {
    CPanel localCPanel1 = createSettingsPanel();
    CPanel localCPanel2 = createMeasurePanel();
    CPanel localCPanel3 = getContentPanel();
    localCPanel3.setLayout(new StackLayout(1, 3, 5, 5));
    localCPanel3.setBorder(null);
    localCPanel3.add((Component)localCPanel1);
    localCPanel3.add((Component)localCPanel2);

    this.activeSet = FIRST_SET;

    loadColors();

    // Only while in a session does the panel follow collaboration events, which toggle the zoom
    // check box.
    if (isInSession()) {
      getApplication().getCollaborationBroadcaster().addCollaborationEventListener(this);
    }

    // The fourth type is "Trace Segment" when the controller defines that entity type, otherwise
    // "Trace".
    this.entityTypeNames = new String[] { "Net", "Pin", "Via", getController2D().getEntityDefinition("Trace Segment") != null ? "Trace Segment" : "Trace" };
  }

  protected CPanel createZoomPanel()
  {
    CPanel localCPanel = GUIFactory.createPanel(new BorderLayout());
    localCPanel.setBorder(GUIFactory.createEmptyBorder(new Insets(5, 5, 0, 5)));

    this.zoomCheckBox = createCheckBox("ECAD_ZOOMTORESULT");
    // A participant who is not the controller in a view-locked session may not zoom, so the box
    // starts disabled; the profile value defaults to off.
    this.zoomCheckBox.setEnabled(!isZoomLocked());
    boolean bool = getVueBean().getProfile().getBoolean("EcadMeasure", "ZOOMTORESULT", false);

    this.zoomCheckBox.setSelected(bool);

    localCPanel.add((Component)this.zoomCheckBox, "East");

    return localCPanel;
  }

  /**
   * Returns true only when a session is running, this user is not the controller and the view is
   * locked; outside a session it always returns false.
   */
  private boolean isZoomLocked()
  {
    CollaborationBean localCollaborationBean = getVueBean().getCollaborationBean();

    if ((localCollaborationBean != null) && (localCollaborationBean.isInSession())) {
      boolean bool1 = localCollaborationBean.isController();
      boolean bool2 = localCollaborationBean.isViewLocked();

      if ((!bool1) && (bool2)) {
        return true;
      }
    }

    return false;
  }

  private boolean isInSession() {
    CollaborationBean localCollaborationBean = getVueBean().getCollaborationBean();

    return (localCollaborationBean != null) && (localCollaborationBean.isInSession());
  }

  /**
   * Stacks the set selectors with the Clear button above the snap-mode buttons with the Compute
   * button; Compute starts disabled because both sets are empty.
   */
  private CPanel createSettingsPanel()
  {
    CPanel localCPanel1 = GUIFactory.createPanel(new StackLayout(1, 3, 0, 0));
    localCPanel1.setBorder(GUIFactory.createEmptyBorder(new Insets(5, 0, 5, 0)));

    CPanel localCPanel2 = GUIFactory.createPanel(new StackLayout(1, 5, 0, 0));
    localCPanel2.setBorder(GUIFactory.createEmptyBorder(new Insets(0, 0, 5, 0)));

    String str1 = Resources.loadDialogString("CLEAR_SET");

    this.clearButton = GUIFactory.createButton(str1);
    this.clearButton.addActionListener(this);
    localCPanel2.add((Component)this.clearButton);

    CPanel localCPanel3 = GUIFactory.createPanel(new StackLayout(2, 3, 0, 0));
    localCPanel3.setBorder(GUIFactory.createTitledBorder(getString("ECAD_MINIMUM_DISTANCE_SELECTIONS")));

    CPanel localCPanel4 = createSetPanel();
    localCPanel3.add((Component)localCPanel4);
    localCPanel3.add((Component)localCPanel2);
    localCPanel1.add((Component)localCPanel3);

    CPanel localCPanel5 = GUIFactory.createPanel(new StackLayout(2, 3, 0, 0));
    localCPanel5.setBorder(null);

    CPanel localCPanel6 = GUIFactory.createPanel(new StackLayout(1, 5, 0, 0));
    localCPanel6.setBorder(GUIFactory.createEmptyBorder(new Insets(0, 0, 5, 0)));

    String str2 = Resources.loadDialogString("COMPUTE");

    this.computeButton = GUIFactory.createButton(Resources.getText(str2));
    this.computeButton.addActionListener(this);
    this.computeButton.setEnabled(false);
    localCPanel6.add((Component)this.computeButton);

    CPanel localCPanel7 = createSnapPanel();
    localCPanel5.add((Component)localCPanel7);
    localCPanel5.add((Component)localCPanel6);
    localCPanel1.add((Component)localCPanel5);

    Profile localProfile = getVueBean().getProfile();
    // Flags are read after the snap buttons exist, and updateButtons then shows the first set's
    // flags, matching the activeSet that initialize sets.
    this.firstSetFlags[0] = localProfile.getBoolean("EcadMeasure", "NetSet1", this.firstSetFlags[0]);
    this.firstSetFlags[1] = localProfile.getBoolean("EcadMeasure", "PinSet1", this.firstSetFlags[1]);
    this.firstSetFlags[2] = localProfile.getBoolean("EcadMeasure", "ViaSet1", this.firstSetFlags[2]);
    this.firstSetFlags[3] = localProfile.getBoolean("EcadMeasure", "TraceSet1", this.firstSetFlags[3]);

    this.secondSetFlags[0] = localProfile.getBoolean("EcadMeasure", "NetSet2", this.secondSetFlags[0]);
    this.secondSetFlags[1] = localProfile.getBoolean("EcadMeasure", "PinSet2", this.secondSetFlags[1]);
    this.secondSetFlags[2] = localProfile.getBoolean("EcadMeasure", "ViaSet2", this.secondSetFlags[2]);
    this.secondSetFlags[3] = localProfile.getBoolean("EcadMeasure", "TraceSet2", this.secondSetFlags[3]);

    updateButtons(FIRST_SET);

    return localCPanel1;
  }

  /**
   * Places net, pin, via and trace in one grid row; gridx -1 is GridBagConstraints.RELATIVE, which
   * puts trace after via.
   */
  private CPanel createSnapPanel()
  {
    this.netButton = createSnapButton("ECAD_MINIMUM_DISTANCE_NET");
    this.traceButton = createSnapButton("ECAD_MINIMUM_DISTANCE_TRACE");
    this.viaButton = createSnapButton("ECAD_MINIMUM_DISTANCE_VIA");
    this.pinButton = createSnapButton("ECAD_MINIMUM_DISTANCE_PIN");

    CPanel localCPanel1 = GUIFactory.createPanel(new GridBagLayout());
    localCPanel1.setBorder(null);

    GridBagConstraints localGridBagConstraints = new GridBagConstraints();
    localGridBagConstraints.gridx = 0;
    localGridBagConstraints.gridy = 0;
    localGridBagConstraints.weightx = 1.0D;
    localGridBagConstraints.insets.left = 5;
    localGridBagConstraints.insets.right = 10;
    localGridBagConstraints.insets.bottom = 3;
    localCPanel1.add((Component)this.netButton, localGridBagConstraints);

    localGridBagConstraints.gridx = 1;
    localGridBagConstraints.insets.right = 3;
    localGridBagConstraints.insets.left = 5;
    localCPanel1.add((Component)this.pinButton, localGridBagConstraints);

    localGridBagConstraints.gridx = 2;
    localGridBagConstraints.insets.right = 3;
    localGridBagConstraints.insets.left = 5;
    localCPanel1.add((Component)this.viaButton, localGridBagConstraints);

    localGridBagConstraints.gridx = -1;
    localGridBagConstraints.insets.right = 3;
    localGridBagConstraints.insets.left = 5;
    localCPanel1.add((Component)this.traceButton, localGridBagConstraints);

    CPanel localCPanel2 = GUIFactory.createPanel(new GridBagLayout());
    localCPanel2.setBorder(GUIFactory.createTitledBorder(getString("ECAD_SNAPPING_MODE")));

    localGridBagConstraints.gridx = 0;
    localGridBagConstraints.gridy = 0;
    localGridBagConstraints.weightx = 0.0D;
    localCPanel2.add((Component)localCPanel1, localGridBagConstraints);

    localGridBagConstraints.gridx = 1;
    localGridBagConstraints.insets.right = 5;
    localGridBagConstraints.anchor = 13;
    localGridBagConstraints.weightx = 1.0D;

    return localCPanel2;
  }

  /**
   * Icon and tooltip come from loadButtonIcon; the tooltip is set only when one was found. The
   * button starts unselected until updateButtons applies the saved flags.
   */
  private CButton createSnapButton(String paramString)
  {
    CButton localCButton = GUIFactory.createButton();

    Object[] arrayOfObject = loadButtonIcon(paramString);
    localCButton.setIcon((CIcon)arrayOfObject[0]);

    if (arrayOfObject[1] != null) {
      localCButton.setToolTipText((String)arrayOfObject[1]);
    }
    localCButton.addActionListener(this);
    localCButton.setPreferredSize(new Dimension(25, 25));

    setButtonSelected(localCButton, false);

    return localCButton;
  }

  /**
   * The first-set button starts with the active border and "on" arrow and the second with the
   * inactive border and "off" arrow; when an icon is missing the button shows the FROM or TO text.
   */
  private CPanel createSetPanel()
  {
    CPanel localCPanel1 = GUIFactory.createPanel(new StackLayout(2, 3, 0, 0));
    localCPanel1.setBorder(null);

    this.firstSetButton = GUIFactory.createButton();
    this.firstSetButton.setBorder(this.activeBorder);
    this.firstSetButton.setPreferredSize(new Dimension(25, 25));

    String str1 = getString("ECAD_MINIMUM_DISTANCE_FIRSTSET");
    CLabel localCLabel = GUIFactory.createLabel(str1);

    this.firstSetIcon = IconCache.loadIcon(getString("DIST_ARROW_ICON"));
    if (this.firstSetIcon != null) {
      this.firstSetButton.setIcon(this.firstSetIcon);
    }
    else {
      this.firstSetButton.setText(Resources.loadDialogString("FROM"));
    }
    this.firstSetButton.addActionListener(this);

    localCPanel1.add((Component)this.firstSetButton);
    localCPanel1.add((Component)localCLabel);

    CPanel localCPanel2 = GUIFactory.createPanel(new StackLayout(2, 3, 0, 0));
    localCPanel2.setBorder(null);

    this.secondSetButton = GUIFactory.createButton();
    this.secondSetButton.setBorder(this.inactiveBorder);
    this.secondSetButton.setPreferredSize(new Dimension(25, 25));

    String str2 = getString("ECAD_MINIMUM_DISTANCE_SECONDSET");
    CLabel localCLabel1 = GUIFactory.createLabel(str2);

    this.secondSetOffIcon = IconCache.loadIcon(getString("DIST_ARROW_ICON_OFF"));

    if (this.secondSetOffIcon != null) {
      this.secondSetButton.setIcon(this.secondSetOffIcon);
    }
    else {
      this.secondSetButton.setText(Resources.loadDialogString("TO"));
    }
    this.secondSetButton.addActionListener(this);

    localCPanel2.add((Component)this.secondSetButton);
    localCPanel2.add((Component)localCLabel1);

    CPanel localCPanel3 = GUIFactory.createPanel(new StackLayout(3, 3, 0, 0));
    localCPanel3.setBorder(GUIFactory.createEmptyBorder(new Insets(0, 0, 5, 0)));
    localCPanel3.add((Component)localCPanel1);
    localCPanel3.add((Component)localCPanel2);

    return localCPanel3;
  }

  /**
   * Uses the same section and keys that createSettingsPanel reads, so the next panel restores each
   * set's type choice and the zoom option.
   */
  private void saveSettings()
  {
    Profile localProfile = getVueBean().getProfile();

    localProfile.addBoolean("EcadMeasure", "NetSet1", this.firstSetFlags[0]);
    localProfile.addBoolean("EcadMeasure", "PinSet1", this.firstSetFlags[1]);
    localProfile.addBoolean("EcadMeasure", "ViaSet1", this.firstSetFlags[2]);
    localProfile.addBoolean("EcadMeasure", "TraceSet1", this.firstSetFlags[3]);

    localProfile.addBoolean("EcadMeasure", "NetSet2", this.secondSetFlags[0]);
    localProfile.addBoolean("EcadMeasure", "PinSet2", this.secondSetFlags[1]);
    localProfile.addBoolean("EcadMeasure", "ViaSet2", this.secondSetFlags[2]);
    localProfile.addBoolean("EcadMeasure", "TraceSet2", this.secondSetFlags[3]);

    localProfile.addBoolean("EcadMeasure", "ZOOMTORESULT", this.zoomCheckBox.isSelected());
  }

  /**
   * Shows the stored flags of the given set on the four snap buttons; readButtonStates does the
   * reverse.
   */
  private void updateButtons(int paramInt)
  {
    boolean[] arrayOfBoolean = paramInt == FIRST_SET ? this.firstSetFlags : this.secondSetFlags;

    setButtonSelected(this.netButton, arrayOfBoolean[0]);
    setButtonSelected(this.pinButton, arrayOfBoolean[1]);
    setButtonSelected(this.viaButton, arrayOfBoolean[2]);
    setButtonSelected(this.traceButton, arrayOfBoolean[3]);
  }

  /**
   * The dialog string is read in parts: the first is skipped, the second is the icon key and the
   * third the tooltip; returns {icon, tooltip}.
   */
  private final Object[] loadButtonIcon(String paramString)
  {
    StringBuffer localStringBuffer = Resources.loadDialogStringBuffer(paramString);

    Resources.nextPart(localStringBuffer);
    String str1 = Resources.nextPart(localStringBuffer);
    CIcon localCIcon = IconCache.loadIcon(str1);

    if (localCIcon != null) {
      // Recording the key only when the icon loaded keeps releaseIcons from releasing keys that
      // were never obtained.
      this.iconKeys.addElement(str1);
    }
    String str2 = Resources.nextPart(localStringBuffer);

    return new Object[] { localCIcon, str2 };
  }

  private void releaseIcons()
  {
    Enumeration localEnumeration = this.iconKeys.elements();

    while (localEnumeration.hasMoreElements()) {
      IconCache.releaseIcon((String)localEnumeration.nextElement());
    }
    // Emptying the list makes a second call release nothing.
    this.iconKeys.removeAllElements();
  }

  /**
   * Copies the live button states into the active set's flags, so switching sets or saving keeps
   * what the user toggled.
   */
  private void readButtonStates() {
    boolean[] arrayOfBoolean = this.activeSet == FIRST_SET ? this.firstSetFlags : this.secondSetFlags;

    arrayOfBoolean[0] = this.netButton.isSelected();
    arrayOfBoolean[1] = this.pinButton.isSelected();
    arrayOfBoolean[2] = this.viaButton.isSelected();
    arrayOfBoolean[3] = this.traceButton.isSelected();
  }

  protected CPanel createMainPanel()
  {
    return super.createPanel();
  }

  /**
   * Builds read-only 8-column fields: the distance with the units combo, the X and Y deltas side
   * by side, then the Manhattan field next to the zoom option.
   */
  private CPanel createMeasurePanel() {
    Insets localInsets = new Insets(5, 5, 5, 5);

    this.distanceField = GUIFactory.createTextField();
    this.distanceField.setColumns(8);
    this.distanceField.setEditable(false);

    this.unitsCombo = createUnitsCombo();

    CPanel localCPanel1 = GUIFactory.createPanel(new BorderLayout());
    localCPanel1.setBorder(null);
    localCPanel1.add((Component)createLabel("UNITS_"), "West");
    localCPanel1.add((Component)this.unitsCombo, "East");

    CPanel localCPanel2 = GUIFactory.createPanel(new BorderLayout());
    localCPanel2.setBorder(GUIFactory.createEmptyBorder(localInsets));
    localCPanel2.add((Component)this.distanceField, "West");
    localCPanel2.add((Component)localCPanel1, "East");

    CPanel localCPanel3 = GUIFactory.createPanel(new BorderLayout());
    localCPanel3.setBorder(null);
    CLabel localCLabel = GUIFactory.createLabel(getString("ECAD_DELTA_X"));

    this.deltaXField = GUIFactory.createTextField();
    this.deltaXField.setColumns(8);
    this.deltaXField.setEditable(false);
    localCPanel3.add((Component)localCLabel, "North");
    localCPanel3.add((Component)this.deltaXField, "South");

    CPanel localCPanel4 = GUIFactory.createPanel(new BorderLayout());
    localCPanel4.setBorder(null);

    CLabel localCLabel1 = GUIFactory.createLabel(getString("ECAD_DELTA_Y"));

    this.deltaYField = GUIFactory.createTextField();
    this.deltaYField.setColumns(8);
    this.deltaYField.setEditable(false);
    localCPanel4.add((Component)localCLabel1, "North");
    localCPanel4.add((Component)this.deltaYField, "South");

    CPanel localCPanel5 = GUIFactory.createPanel(new BorderLayout());
    localCPanel5.setBorder(GUIFactory.createEmptyBorder(localInsets));
    localCPanel5.add((Component)localCPanel3, "West");
    localCPanel5.add((Component)localCPanel4, "East");

    CPanel localCPanel6 = GUIFactory.createPanel(new BorderLayout());
    localCPanel6.setBorder(GUIFactory.createEmptyBorder(localInsets));

    CLabel localCLabel2 = GUIFactory.createLabel(getString("ECAD_MANHATTAN_DISTANCE"));

    this.manhattanField = GUIFactory.createTextField();
    this.manhattanField.setColumns(8);
    this.manhattanField.setEditable(false);
    localCPanel6.add((Component)localCLabel2, "North");
    localCPanel6.add((Component)this.manhattanField, "Center");

    CPanel localCPanel7 = GUIFactory.createPanel(new StackLayout(2, 3, 0, 0));
    localCPanel7.setBorder(null);

    CPanel localCPanel8 = createZoomPanel();

    localCPanel7.add((Component)localCPanel6);
    localCPanel7.add((Component)localCPanel8);

    CPanel localCPanel9 = GUIFactory.createPanel(new StackLayout(1, 3, 0, 0));
    localCPanel9.setBorder(GUIFactory.createTitledBorder(getString("MEASURED_MINDISTANCE")));
    localCPanel9.add((Component)localCPanel2);
    localCPanel9.add((Component)localCPanel5);
    localCPanel9.add((Component)localCPanel7);

    return localCPanel9;
  }

  /**
   * Dropping the points stops onViewEvent from drawing the old line, and zeroing the values keeps
   * a later unit rescale from showing stale numbers.
   */
  private void resetMeasurement() {
    this.firstPoint = null; this.secondPoint = null;
    this.totalDistance = (this.deltaX = this.deltaY = 0.0D);
    clearLabels();
  }

  /**
   * Changes only the displayed text; stored values and points stay as they were.
   */
  private void clearLabels() {
    this.distanceField.setText("0");
    this.deltaXField.setText("0");
    this.deltaYField.setText("0");
    this.manhattanField.setText("0");
  }

  private void updateLabels() {
    String str = formatNumber(toCalibrated(this.totalDistance));
    this.distanceField.setText(str);
    // Caret 0 keeps the leading digits visible when a long number is wider than the narrow field.
    this.distanceField.setCaretPosition(0);

    str = formatNumber(toCalibrated(this.deltaX));
    this.deltaXField.setText(str);
    this.deltaXField.setCaretPosition(0);

    str = formatNumber(toCalibrated(this.deltaY));
    this.deltaYField.setText(str);
    this.deltaYField.setCaretPosition(0);

    // Manhattan distance is the sum of the deltas: deltaX 3 and deltaY 4 give 7, while the
    // distance field shows 5.
    str = formatNumber(toCalibrated(this.deltaX + this.deltaY));
    this.manhattanField.setText(str);
    this.manhattanField.setCaretPosition(0);
  }

  /**
   * Multiplies every stored value by the factor and redisplays; used both for unit changes and to
   * convert freshly computed deltas.
   */
  public void scaleMeasurements(double paramDouble)
  {
    this.totalDistance *= paramDouble;
    this.deltaX *= paramDouble;
    this.deltaY *= paramDouble;

    updateLabels();
  }

  /**
   * Adds one entry per LENGTH_UNITS code and selects the one matching the saved MEASUREMENTUNITS
   * (default 1); when none matches, index 0 is shown while units keeps the saved code.
   */
  protected CComboBox createUnitsCombo()
  {
    CComboBox localCComboBox = GUIFactory.createComboBox();
    localCComboBox.setMaximumRowCount(3);

    boolean bool1 = getVueBean().getFileInfo().getInsertion().units != 65535;

    int i = getSettings().getInteger("Options", "MEASUREMENTUNITS", 1);

    int j = 0;

    for (int k = 0; k < LENGTH_UNITS.length; k++)
    {
      localCComboBox.addItem(Units.getUnitString(1, LENGTH_UNITS[k], getDrawingUnits()));

      if (LENGTH_UNITS[k] == i) {
        j = k;
      }
    }
    localCComboBox.setSelectedIndex(j);
    this.units = i;

    localCComboBox.setEditable(false);
    localCComboBox.setFont(new Font("SansSerif", 0, 12));
    // The listener is added after the initial selection, so filling the combo never triggers a
    // rescale.
    localCComboBox.addItemListener(this);

    return localCComboBox;
  }

  public int getUnits()
  {
    return this.units;
  }

  /**
   * Unknown codes are ignored. Whether the combo's own listener or the explicit
   * itemStateChanged(null) call does the rescale, the equality check there limits it to one.
   */
  public void setUnits(int paramInt) {
    for (int i = 0; i < LENGTH_UNITS.length; i++)
      if (LENGTH_UNITS[i] == paramInt) {
        this.unitsCombo.setSelectedIndex(i);
        itemStateChanged(null);
        this.units = paramInt;
        return;
      }
  }

  /**
   * The event argument is not used; the new code comes from the combo's selected index, which lets
   * setUnits pass null.
   */
  public void itemStateChanged(ItemEvent paramItemEvent)
  {
    int k;
    int i = LENGTH_UNITS[this.unitsCombo.getSelectedIndex()];

    if (i == this.units)
    {
      return;
    }

    // The factor is new-unit over old-unit conversion using the file's horizontal dpi and the
    // drawing units: a factor of 2.0 for the new unit over 1.0 for the old doubles every value.
    int j = (int)getVueBean().getFileInfo().getInsertion().dpi.x;
    k = getDrawingUnits();

    scaleMeasurements(Util.getConversionFactor(i, j, k) / Util.getConversionFactor(this.units, j, k));

    // The choice is stored in the shared Options settings, so createUnitsCombo starts with it next
    // time.
    getSettings().addInteger("Options", "MEASUREMENTUNITS", i);
    this.units = i;
  }

  private boolean[] getActiveFlags()
  {
    return this.activeSet == FIRST_SET ? this.firstSetFlags : this.secondSetFlags;
  }

  /**
   * Reads the net button's current state, which shows the active set's flags.
   */
  private boolean isNetSelected()
  {
    return this.netButton.isSelected();
  }

  /**
   * EntityTypeCollector fills the vector while the controller enumerates its entity definitions;
   * in net mode every type can be hit and then mapped to its net.
   */
  private String[] getAllEntityTypes()
  {
    Vector localVector = new Vector();
    EntityTypeCollector localEntityTypeCollector2 = new EntityTypeCollector(this, localVector);
    getController2D().enumEntityDefinitions(localEntityTypeCollector2);

    String[] arrayOfString = new String[localVector.size()];
    localVector.copyInto(arrayOfString);

    return arrayOfString;
  }

  /**
   * Keeps the names whose flag is set, in index order: flags {false, true, true, false} give
   * {"Pin", "Via"}; no flags give an empty array and snapToEntity does nothing.
   */
  private String[] getSelectedEntityTypes()
  {
    boolean[] arrayOfBoolean = getActiveFlags();
    Vector localVector = new Vector();

    for (int i = 0; i < arrayOfBoolean.length; i++) {
      if (arrayOfBoolean[i]) {
        localVector.addElement(this.entityTypeNames[i]);
      }
    }
    String[] arrayOfString = new String[localVector.size()];
    localVector.copyInto(arrayOfString);

    return arrayOfString;
  }

  /**
   * Centres the view on the midpoint of the two result points. If the range reports empty, the
   * view is left unchanged.
   */
  private void zoomToDistance(Vec2DMinimumDistance paramVec2DMinimumDistance)
  {
    PAN_CtlRange localPAN_CtlRange1 = new PAN_CtlRange(paramVec2DMinimumDistance.getSecondPoint(), paramVec2DMinimumDistance.getFirstPoint());

    if (!localPAN_CtlRange1.isEmpty()) {
      PAN_CtlRange localPAN_CtlRange2 = getVueBean().getViewExtents();

      PAN_CtlPoint localPAN_CtlPoint = new PAN_CtlPoint((localPAN_CtlRange1.getMinX() + localPAN_CtlRange1.getMaxX()) / 2.0D, (localPAN_CtlRange1.getMinY() + localPAN_CtlRange1.getMaxY()) / 2.0D);

      double d2 = localPAN_CtlRange1.getWidth();
      double d3 = localPAN_CtlRange1.getHeight();

      // A horizontal or vertical result has one side under 1e-6, so the other side is used for
      // both to avoid dividing by zero.
      if (Math.abs(d2) < 1.0E-006D)
        d2 = d3;
      else if (Math.abs(d3) < 1.0E-006D) {
        d3 = d2;
      }
      double d4 = localPAN_CtlRange2.getWidth();
      double d5 = localPAN_CtlRange2.getHeight();

      double d6 = d4 / d2;
      double d7 = d5 / d3;

      // Keep the current view size when the result already fills it reasonably, else zoom to 4x the result.
      if (((d6 >= 1.0D) && (d6 <= 4.0D)) || ((d7 >= 1.0D) && (d7 <= 4.0D)))
      {
        // Ratios are view size over result size: a 100-wide view and a 50-wide result give 2,
        // inside [1, 4], so the view keeps its 100 x height size and is only re-centred.
        localPAN_CtlRange1.setRange(new PAN_CtlRange(localPAN_CtlPoint.getX() - d4 / 2.0D, localPAN_CtlPoint.getY() + d5 / 2.0D, localPAN_CtlPoint.getX() + d4 / 2.0D, localPAN_CtlPoint.getY() - d5 / 2.0D));
      }
      else
      {
        // Otherwise the view becomes four times the result: a 5-wide result in a 100-wide view
        // gives ratio 20, so the new width is 20.
        localPAN_CtlRange1.setRange(new PAN_CtlRange(localPAN_CtlPoint.getX() - d2 / 2.0D * 4.0D, localPAN_CtlPoint.getY() + d3 / 2.0D * 4.0D, localPAN_CtlPoint.getX() + d2 / 2.0D * 4.0D, localPAN_CtlPoint.getY() - d3 / 2.0D * 4.0D));
      }

      PAN_CtlRange localPAN_CtlRange3 = getVueBean().getPageSize();
      // If the range's X or Y direction is opposite in sign to the page's, it is flipped so the
      // view keeps the page orientation.
      if (localPAN_CtlRange3.width() * localPAN_CtlRange1.width() < 0.0D) {
        localPAN_CtlRange1.swapX();
      }
      if (localPAN_CtlRange3.height() * localPAN_CtlRange1.height() < 0.0D) {
        localPAN_CtlRange1.swapY();
      }
      getVueBean().setViewExtents(localPAN_CtlRange1);
    }
  }

  /**
   * Stores the end points for drawing and converts them to displayed values before the viewer
   * repaints.
   */
  protected void showDistance(Vec2DMinimumDistance paramVec2DMinimumDistance)
  {
    this.firstPoint = paramVec2DMinimumDistance.getFirstPoint();
    this.secondPoint = paramVec2DMinimumDistance.getSecondPoint();

    computeDeltas(this.firstPoint, this.secondPoint);
    getVueBean().getViewer().refresh();
  }

  /**
   * Action 0 repeats the Compute button's query but shows no message on failure; action 1 closes
   * the panel; action 2 opens help.
   */
  protected void handleAction(int paramInt)
  {
    switch (paramInt)
    {
    case 0:
    {
      Vec2DMinimumDistance localVec2DMinimumDistance = new Vec2DMinimumDistance();

      for (int k = 0; k < this.firstSetEntities.size(); k++) {
        Vue2DEntity localVue2DEntity = (Vue2DEntity)this.firstSetEntities.elementAt(k);
        localVec2DMinimumDistance.addEntityToFirstSet(localVue2DEntity.getType(), localVue2DEntity.getName());
      }

      for (int k = 0; k < this.secondSetEntities.size(); k++) {
        Vue2DEntity localVue2DEntity = (Vue2DEntity)this.secondSetEntities.elementAt(k);
        localVec2DMinimumDistance.addEntityToSecondSet(localVue2DEntity.getType(), localVue2DEntity.getName());
      }

      Vec2DMinimumDistance localObject = getController2D().getMinimumDistance(localVec2DMinimumDistance);

      // A distance of -1 or a null result means no distance was found, so neither zoom nor display
      // happens.
      if ((localObject != null) && (localObject.getMinimumDistance() != -1.0D)) {
        if (this.zoomCheckBox.isSelected()) {
          zoomToDistance(localObject);
        }
        showDistance(localObject);
      }

      break;
    }
    case 1:
      saveSettings();
      // dispose calls setActive(false), which saves settings and clears both sets; releaseIcons
      // runs last.
      getApplication().getCollaborationBroadcaster().removeCollaborationEventListener(this);
      dispose();
      releaseIcons();
      break;
    case 2:
      getApplication().showHelp();
      break;
    default:
      break;
    }
  }

  /**
   * Join-session, grant-control and lock/unlock-view events re-evaluate the zoom lock. A
   * leave-session event re-enables zooming, and it falls into cases that do nothing.
   */
  public void onCollaborationEvent(CollaborationEvent paramCollaborationEvent)
  {
    switch (paramCollaborationEvent.getEvent())
    {
    case CollaborationEvent.ONJOINSESSION:
    case CollaborationEvent.ONGRANTCONTROL:
    case CollaborationEvent.ONLOCKUNLOCKVIEW:
      this.zoomCheckBox.setEnabled(!isZoomLocked());
      break;
    case CollaborationEvent.ONLEAVESESSION:
      this.zoomCheckBox.setEnabled(true);
    case CollaborationEvent.ONREMOTEVUEEVENT:
    case CollaborationEvent.ONREMOTEMODELEVENT:
    case CollaborationEvent.ONREQUESTCONTROL:
    case CollaborationEvent.ONSETCONTROLLER: }
  }

  /**
   * Recolours only entities that already have a highlight record; the colour is an int in the form
   * Util.jToWinRGB produces.
   */
  private void setHighlightColor(Vue2DHighlight paramVue2DHighlight, Vector paramVector, int paramInt) {
    for (int i = 0; i < paramVector.size(); i++) {
      Vec2DShowEntity localVec2DShowEntity = paramVue2DHighlight.getHighlight((Vue2DEntity)paramVector.elementAt(i));

      if (localVec2DShowEntity != null)
        localVec2DShowEntity.setColor(paramInt);
    }
  }

  /**
   * Every branch ends by emptying hitList, so hits still waiting for their entity are dropped
   * instead of landing in a set chosen later.
   */
  public void actionPerformed(ActionEvent paramActionEvent) {
    Object localObject = paramActionEvent.getSource();
    if (localObject == this.firstSetButton) {
      this.activeSet = FIRST_SET;
      // Both set buttons share the two arrow icons: the active one shows the "on" arrow and the
      // other the "off" arrow.
      this.firstSetButton.setIcon(this.firstSetIcon);
      this.secondSetButton.setIcon(this.secondSetOffIcon);
      this.firstSetButton.setBorder(this.activeBorder);
      this.secondSetButton.setBorder(this.inactiveBorder);

      updateButtons(FIRST_SET);
    }
    else if (localObject == this.secondSetButton) {
      this.activeSet = SECOND_SET;
      this.firstSetButton.setIcon(this.secondSetOffIcon);
      this.secondSetButton.setIcon(this.firstSetIcon);
      this.firstSetButton.setBorder(this.inactiveBorder);
      this.secondSetButton.setBorder(this.activeBorder);

      updateButtons(SECOND_SET);
    }
    else if (localObject == this.clearButton) {
      // Only the active set is cleared; clearSet also disables Compute and drops the points, and
      // the fields show 0.
      clearSet(this.activeSet == FIRST_SET ? this.firstSetEntities : this.secondSetEntities);
      clearLabels();
    }
    else if (localObject == this.computeButton) {
      Vec2DMinimumDistance localVec2DMinimumDistance = new Vec2DMinimumDistance();

      int i = 0;
      while (i < this.firstSetEntities.size()) {
        Vue2DEntity localVue2DEntity = (Vue2DEntity)this.firstSetEntities.elementAt(i);
        localVec2DMinimumDistance.addEntityToFirstSet(localVue2DEntity.getType(), localVue2DEntity.getName());
        i++;
      }

      i = 0;

      while (i < this.secondSetEntities.size()) {
        Vue2DEntity localVue2DEntity = (Vue2DEntity)this.secondSetEntities.elementAt(i);
        localVec2DMinimumDistance.addEntityToSecondSet(localVue2DEntity.getType(), localVue2DEntity.getName());
        i++;
      }

      Vec2DMinimumDistance localMinimumDistance = getController2D().getMinimumDistance(localVec2DMinimumDistance);

      // Unlike action 0, a failed query here reports that the sets lie on different physical
      // layers.
      if ((localMinimumDistance != null) && (localMinimumDistance.getMinimumDistance() != -1.0D)) {
        if (this.zoomCheckBox.isSelected()) {
          zoomToDistance(localMinimumDistance);
        }
        showDistance(localMinimumDistance);
      } else {
        getOwnerDialog().showFormattedMessage("MSG_SETS_ON_DIFFERENT_PHYSICALLAYERS", (Object[])null);
      }
    }
    else if (localObject == this.netButton) {
      // Net mode excludes the other types: toggling net turns pin, via and trace off, whatever its
      // new state.
      setButtonSelected(this.netButton, !this.netButton.isSelected());
      setButtonSelected(this.traceButton, false);
      setButtonSelected(this.viaButton, false);
      setButtonSelected(this.pinButton, false);

      readButtonStates();
    }
    else if (localObject == this.traceButton) {
      // Trace, via and pin may be combined with each other but each one turns net off.
      setButtonSelected(this.traceButton, !this.traceButton.isSelected());
      setButtonSelected(this.netButton, false);

      readButtonStates();
    }
    else if (localObject == this.viaButton) {
      setButtonSelected(this.viaButton, !this.viaButton.isSelected());
      setButtonSelected(this.netButton, false);

      readButtonStates();
    }
    else if (localObject == this.pinButton) {
      setButtonSelected(this.pinButton, !this.pinButton.isSelected());
      setButtonSelected(this.netButton, false);

      readButtonStates();
    }

    this.hitList.removeAllElements();
  }

  /**
   * Returns the live vector, so changes made through it act on the set itself.
   */
  public Vector getActiveSet() {
    switch (this.activeSet)
    {
    case FIRST_SET:
      return this.firstSetEntities;
    case SECOND_SET:
      return this.secondSetEntities;
    }
    return this.firstSetEntities;
  }

  /**
   * Removes all highlights of the set in one call and empties it; even for an empty set it
   * disables Compute and drops the points, since a result needs both sets.
   */
  private void clearSet(Vector paramVector)
  {
    if (paramVector.size() > 0) {
      Vue2DEntity[] arrayOfVue2DEntity = new Vue2DEntity[paramVector.size()];
      paramVector.copyInto(arrayOfVue2DEntity);
      getController2D().getHighlight().remove(arrayOfVue2DEntity);
      paramVector.removeAllElements();
    }
    this.computeButton.setEnabled(false);
    this.firstPoint = (this.secondPoint = null);
  }

  /**
   * Scales the world offsets per axis and takes absolute values: points (0,0) and (30,40) with
   * scale (10,10) give deltaX 3, deltaY 4 and distance 5.
   */
  protected void computeDeltas(PAN_CtlPoint paramPAN_CtlPoint1, PAN_CtlPoint paramPAN_CtlPoint2)
  {
    PAN_CtlPoint localPAN_CtlPoint = getScale();
    double d1 = Math.abs((paramPAN_CtlPoint1.x - paramPAN_CtlPoint2.x) / localPAN_CtlPoint.x);
    double d2 = Math.abs((paramPAN_CtlPoint1.y - paramPAN_CtlPoint2.y) / localPAN_CtlPoint.y);

    this.deltaX = d1;
    this.deltaY = d2;

    this.totalDistance = Math.sqrt(Math.pow(d1, 2.0D) + Math.pow(d2, 2.0D));

    int i = getDrawingUnits();
    int j = (int)getVueBean().getFileInfo().getInsertion().dpi.x;

    // The values are then converted from drawing units to the selected unit through
    // scaleMeasurements, which also updates the fields.
    scaleMeasurements(Util.getConversionFactor(this.units, j, i) / Util.getConversionFactor(i, j));
  }

  /**
   * Activating shows the active set's flags and listens to the currently active bean; deactivating
   * undoes that, saves settings, empties both sets with their highlights and queues a
   * SimplifyModelTask on the root job group.
   */
  public void setActive(boolean paramBoolean)
  {
    if (paramBoolean) {
      Color localColor = this.activeSet == FIRST_SET ? this.firstSetColor : this.secondSetColor;
      updateButtons(this.activeSet);

      getApplication().getActiveBean().getVueEventBroadcaster().addViewListener(this);
      getApplication().getActiveBean().getVueEventBroadcaster().addModelListener(this);
    } else {
      if (isInSession()) {
        getApplication().getCollaborationBroadcaster().removeCollaborationEventListener(this);
      }
      getApplication().getActiveBean().getVueEventBroadcaster().removeModelListener(this);
      getApplication().getActiveBean().getVueEventBroadcaster().removeViewListener(this);

      saveSettings();

      clearSet(this.firstSetEntities);
      clearSet(this.secondSetEntities);
      this.firstPoint = (this.secondPoint = null);

      getVueBean().getRootJobGroup().add(new SimplifyModelTask(this, "Simplify Model"));
    }
  }

  public void dispose()
  {
    setActive(false);
    super.dispose();
  }

  /**
   * On a refresh that carries a Graphics and has both points, draws the measure line in the
   * configured measure colour with the 4-unit stroke.
   */
  public void onViewEvent(VueEvent paramVueEvent)
  {
    if ((paramVueEvent.getEvent() == VueEvent.ONREFRESHED) && ((paramVueEvent.getParameter() instanceof Graphics)) && (this.firstPoint != null) && (this.secondPoint != null)) {
      CGraphics2D localCGraphics2D = Graphics2DFactory.createGraphics2D((Graphics)paramVueEvent.getParameter());

      localCGraphics2D.setStroke(this.measureStroke);
      EcadConfiguration localEcadConfiguration = new EcadConfiguration();
      localEcadConfiguration.setProfile(getVueBean().getProfile());
      localCGraphics2D.setColor(new Color(localEcadConfiguration.getMeasureColor()));

      // Copies are converted to client coordinates so the stored world points stay unchanged for
      // later refreshes.
      PAN_CtlPoint localPAN_CtlPoint1 = new PAN_CtlPoint(this.firstPoint);
      PAN_CtlPoint localPAN_CtlPoint2 = new PAN_CtlPoint(this.secondPoint);

      getVueBean().worldToClient(localPAN_CtlPoint1);
      getVueBean().worldToClient(localPAN_CtlPoint2);
      localCGraphics2D.drawLine(localPAN_CtlPoint1, localPAN_CtlPoint2);
    }

    if (paramVueEvent.getEvent() == VueEvent.ONECADOPTIONSCHANGED) {
      loadColors();
      Vue2DHighlight localVue2DHighlight = getController2D().getHighlight();
      Color localColor = this.activeSet == FIRST_SET ? this.firstSetColor : this.secondSetColor;

      // After an ECAD options change the colours are reloaded and existing highlights of each set
      // are recoloured before repainting.
      setHighlightColor(localVue2DHighlight, this.firstSetEntities, Util.jToWinRGB(this.firstSetColor.getRGB()));
      setHighlightColor(localVue2DHighlight, this.secondSetEntities, Util.jToWinRGB(this.secondSetColor.getRGB()));

      getVueBean().getViewer().refresh();
    }
  }

  /**
   * ONENTITYCHANGED retries the queued hits, and once handled they leave hitList. It walks the list
   * backwards so removing an element does not skip the next one. The case falls through into the
   * empty cases ONENTITYTRANSFORM to ONENTITYSECTION on purpose. ONENTITYHIGHLIGHT re-applies both
   * set highlights.
   */
  public void onModelEvent(VueModelEvent paramVueModelEvent)
  {
    switch (paramVueModelEvent.getType()) {
    case VueModelEvent.ONENTITYCHANGED:
      int i = this.hitList.size();
      if (i > 0) {
        for (int j = i - 1; j >= 0; j--) {
          Pan2DHitInfo localPan2DHitInfo = (Pan2DHitInfo)this.hitList.elementAt(j);

          if (toggleHit(localPan2DHitInfo, false)) {
            this.hitList.removeElementAt(j);
          }
        }
      }
    case VueModelEvent.ONENTITYTRANSFORM:
    case VueModelEvent.ONENTITYATTRIBUTE:
    case VueModelEvent.ONENTITYSECTION:
      break;
    case VueModelEvent.ONENTITYHIGHLIGHT:
      highlightSet(this.firstSetEntities, this.firstSetColor);
      highlightSet(this.secondSetEntities, this.secondSetColor);
    }
  }

  /**
   * Re-adds the whole set in highlight mode 2 only when some entity lacks a highlight or has
   * another colour or mode, so an unchanged set adds nothing; an empty set is skipped.
   */
  private void highlightSet(Vector paramVector, Color paramColor)
  {
    int i = paramVector.size();
    Vue2DHighlight localVue2DHighlight = getController2D().getHighlight();
    int j = Util.jToWinRGB(paramColor);

    if (i > 0) {
      Vue2DEntity[] arrayOfVue2DEntity = new Vue2DEntity[i];
      paramVector.copyInto(arrayOfVue2DEntity);

      int k = 0;

      for (int m = 0; m < i; m++) {
        Vec2DShowEntity localVec2DShowEntity = localVue2DHighlight.getHighlight(arrayOfVue2DEntity[m]);

        if ((localVec2DShowEntity == null) || (localVec2DShowEntity.getColor() != j) || (localVec2DShowEntity.getMode() != 2))
        {
          k = 1;
          break;
        }
      }
      if (k != 0)
        localVue2DHighlight.add(arrayOfVue2DEntity, 2, paramColor);
    }
  }

  /**
   * Snaps at the mouse position against the active set's types, or against every type in net mode;
   * only the first hit is used.
   */
  protected void snapToEntity(MouseEvent paramMouseEvent)
  {
    String[] arrayOfString = isNetSelected() ? getAllEntityTypes() : getSelectedEntityTypes();
    if ((arrayOfString == null) || (arrayOfString.length == 0)) {
      return;
    }
    int i = getController2D().getSelector().getSnapRadius();
    PAN_CtlPoint localPAN_CtlPoint = new PAN_CtlPoint(paramMouseEvent.getPoint());
    getVueBean().clientToWorld(localPAN_CtlPoint);

    double d1 = 0.0D;

    if (i > 0) {
      PAN_CtlPoint localPAN_CtlPoint1 = new PAN_CtlPoint(paramMouseEvent.getPoint());
      // Pixel tolerances become world distances by offsetting the click by (r, r) pixels: r 5 at
      // 0.1 world units per pixel gives about 0.707.
      localPAN_CtlPoint1.translate(i, i);
      getVueBean().clientToWorld(localPAN_CtlPoint1);
      d1 = localPAN_CtlPoint1.distanceFrom(localPAN_CtlPoint);
    }

    int j = getController2D().getSelector().getSnapLimit();
    // When the snap limit is zero or negative it is passed on unconverted.
    double d2 = j;
    PAN_CtlPoint localPAN_CtlPoint2;
    if (j > 0) {
      localPAN_CtlPoint2 = new PAN_CtlPoint(paramMouseEvent.getPoint());
      localPAN_CtlPoint2.translate(j, j);
      getVueBean().clientToWorld(localPAN_CtlPoint2);
      d2 = localPAN_CtlPoint2.distanceFrom(localPAN_CtlPoint);
    }

    PAN_Snap localPAN_Snap = new PAN_Snap(localPAN_CtlPoint, d1, d2, 0, 0, 127, arrayOfString, false);

    Pan2DHitInfo[] arrayOfPan2DHitInfo = getController2D().getSnap().getHits(localPAN_Snap);

    if ((arrayOfPan2DHitInfo != null) && (arrayOfPan2DHitInfo.length > 0)) {
      Pan2DHitInfo localPan2DHitInfo = arrayOfPan2DHitInfo[0];

      // A hit whose entity the controller cannot resolve yet is queued for a retry on the next
      // entity change; holding Ctrl lets the click remove an entity already in the set.
      if ((localPan2DHitInfo != null) && (!toggleHit(localPan2DHitInfo, paramMouseEvent.isControlDown())))
        this.hitList.addElement(localPan2DHitInfo);
    }
  }

  /**
   * Returns true once the hit is handled, including hits dropped in net mode; it returns false
   * only for a null hit or an unresolved entity, which the caller queues.
   */
  private boolean toggleHit(Pan2DHitInfo paramPan2DHitInfo, boolean paramBoolean)
  {
    boolean bool = false;
    if (paramPan2DHitInfo != null) {
      Vue2DEntity localVue2DEntity = getController2D().getEntity(paramPan2DHitInfo.getEntityType(), paramPan2DHitInfo.getEntityName());

      if (localVue2DEntity != null) {
        if (isNetSelected()) {
          Object localObject = localVue2DEntity.getAttribute("Net");
          if (!(localObject instanceof String)) {
            // In net mode an entity without a string Net attribute has no net to add, so the hit
            // is dropped.
            return true;
          }
          localVue2DEntity = getController2D().getEntity("Net", (String)localObject);
        }

        if (localVue2DEntity != null) {
          // Any change to a set clears the last result, so the shown distance never refers to
          // older sets.
          resetMeasurement();
          Object localObject = getActiveSet();
          if (!((Vector)localObject).contains(localVue2DEntity)) {
            ((Vector)localObject).addElement(localVue2DEntity);
            // Mode 2 matches the mode that highlightSet checks, so these highlights count as
            // already correct there.
            getController2D().getHighlight().add(localVue2DEntity, 2, this.activeSet == FIRST_SET ? this.firstSetColor : this.secondSetColor);
          }
          else if (paramBoolean) {
            ((Vector)localObject).removeElement(localVue2DEntity);
            getController2D().getHighlight().remove(localVue2DEntity);
          }

          // Compute is enabled only while both sets hold at least one entity.
          boolean bool2 = (this.firstSetEntities.size() > 0) && (this.secondSetEntities.size() > 0);
          this.computeButton.setEnabled(bool2);
        }

        bool = true;
      }
    }

    return bool;
  }

  private Vue2DController getController2D() {
    return getVueBean().getController().get2DController();
  }

  /**
   * Reads the calibration from the application profile; zero is treated as 1 so values are not
   * blanked, and 0.5 would halve every displayed number.
   */
  protected double getCalibration()
  {
    MeasureProfile localMeasureProfile = new MeasureProfile();
    localMeasureProfile.setProfile(getApplication().getProfile());
    double d = localMeasureProfile.getCalibration();
    if (d == 0.0D) d = 1.0D;
    return d;
  }

  protected double toCalibrated(double paramDouble)
  {
    return paramDouble * getCalibration();
  }

  public String getTitle()
  {
    return getString("MIN_DISTANCE");
  }

  public void clearSelection(Vector paramVector)
  {
  }

  protected int getDefaultMode() {
    return 0;
  }

  protected CComboBox getUnitsCombo() {
    return null;
  }

  /**
   * Clears the result and both sets with their highlights before the base class resets.
   */
  protected void reset() {
    resetMeasurement();
    clearSet(this.firstSetEntities);
    clearSet(this.secondSetEntities);
    super.reset();
  }

  /**
   * Gives code that holds only a panel reference access to its private 2D controller.
   */
  static Vue2DController getDistanceController(MinDistancePanel paramDistancePanel) {
    return paramDistancePanel.getController2D();
  }
}
