/*
 * Provides a non-modal dialog that rotates, mirrors, scales and translates the selected 3D
 * entities, or the active entity when nothing is selected. Transforms come either from
 * TransformButton controls or from typed values applied with APPLY. apply parses the fields into
 * points, builds one matrix per kind of transform about the selection's bounding-box center,
 * multiplies them as rotation, mirror, scale, translation, and stores the product in each entity's
 * user transform after converting it into the parent's space. onSelectionChanged works the other
 * way: in absolute mode it breaks one entity's world transform back into field values, then
 * broadcasts the field contents when this client controls a collaboration session, and
 * onRemoteUpdate loads such a state into the fields. Step sizes and the absolute flag come from
 * the profile at construction and go back to it in close, while the refresh timer re-applies the
 * active button's transform on each tick.
 */
package com.melsanor.smaction.dialogs;

import com.melsanor.collaboration.CollaborationBean;
import com.melsanor.core.Constants;
import com.melsanor.core.CoordinateSystem;
import com.melsanor.core.DialogState;
import com.melsanor.core.HMatrix;
import com.melsanor.core.PAN_CtlPoint;
import com.melsanor.core.PAN_CtlRange;
import com.melsanor.gui.CAbstractLabel;
import com.melsanor.gui.CButton;
import com.melsanor.gui.CCheckBox;
import com.melsanor.gui.CIcon;
import com.melsanor.gui.CLabel;
import com.melsanor.gui.CPanel;
import com.melsanor.gui.CTextField;
import com.melsanor.gui.CTimer;
import com.melsanor.gui.GUIFactory;
import com.melsanor.gui.IconCache;
import com.melsanor.gui.StackLayout;
import com.melsanor.jvue3d.Vue3DUtil;
import com.melsanor.jvue3d.VueEntity;
import com.melsanor.util.Messages;
import com.melsanor.util.Util;
import com.melsanor.vuebean.Vue3DController;
import com.melsanor.vuebean.event.VueModelEvent;
import com.melsanor.vueframe.VueFrame;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.util.Hashtable;
import java.util.StringTokenizer;

import javax.swing.JOptionPane;
import javax.swing.WindowConstants;

public final class SMVueTransformDialog extends SMVueUnitDialog {

  // ---------------------------------------------------------------------
  // General Constants
  // ---------------------------------------------------------------------
  
  public static final int TRANSLATE_BASE = 4096;
  /**
   * Button ids for the translation arrows, numbered one to six above TRANSLATE_BASE; formatStep
   * and translationAxisVector switch on these exact values, so renumbering one means updating both
   * switches.
   */
  public static final int TRANSLATE_X_DOWN = 4097;
  public static final int TRANSLATE_X_UP = 4098;
  public static final int TRANSLATE_Y_DOWN = 4099;
  public static final int TRANSLATE_Y_UP = 4100;
  public static final int TRANSLATE_Z_DOWN = 4101;
  public static final int TRANSLATE_Z_UP = 4102;
  /**
   * The scale ids sit just above SCALE_BASE and the rotation ids just above ROTATE_BASE;
   * rotationAxisVector maps each rotation id to a signed unit axis.
   */
  public static final int SCALE_BASE = 8192;
  public static final int SCALE_DOWN = 8193;
  public static final int SCALE_UP = 8194;
  public static final int ROTATE_BASE = 16384;
  public static final int ROTATE_X_CLOCK = 16385;
  public static final int ROTATE_Y_CLOCK = 16386;
  public static final int ROTATE_Z_CLOCK = 16387;
  public static final int ROTATE_X_TRIGO = 16388;
  public static final int ROTATE_Y_TRIGO = 16389;
  public static final int ROTATE_Z_TRIGO = 16390;
  /**
   * Labels of the bottom-row buttons; buttonAction and setControlsEnabled address them by index,
   * so the order APPLY, RESET, CLOSE, HELP must stay as it is.
   */
  private static final String[] BUTTON_LABELS =
  { "APPLY", "RESET", "CLOSE", "HELP" };

  /**
   * Defaults used when the profile has no stored step; close compares against them and writes a
   * step only when it differs.
   */
  public static final double DEFAULT_TRANSLATE_STEP = 10.0;
  public static final double DEFAULT_ROTATE_STEP = 10.0;
  public static final double DEFAULT_SCALE_STEP = 0.1;
  /**
   * Current step sizes, loaded by loadStepSettings in the constructor, changed through the options
   * dialog and read by other classes through the static accessors near the end of the file.
   */
  private double translateStep;
  private double rotateStep;
  private double scaleStep;
  private static final int TEXT_FIELD_COLUMNS = 10;

  // ---------------------------------------------------------------------
  // Member Variables
  // ---------------------------------------------------------------------
  private CLabel statusLabel;
  private CTextField rotXField, rotYField, rotZField;
  private CCheckBox mirrorYZCheck, mirrorXZCheck, mirrorXYCheck;
  private CTextField transXField, transYField, transZField;
  private CTextField scaleField;
  private CCheckBox absoluteCheck;
  private CButton optionsButton;
  /**
   * Created in buildDialog with this dialog as its listener; dialogAction re-applies
   * activeButton's transform on each of its ticks.
   */
  private CTimer refreshTimer = null;
  /**
   * The button whose transform the timer repeats; set only through setActiveButton, and a null
   * value makes timer ticks do nothing.
   */
  private TransformButton activeButton = null;
  /**
   * Stored by setReadOnly so that buildDialog can apply it once the controls exist, since the
   * fields are still null before the dialog is built.
   */
  private boolean readOnly = false;
  /**
   * Unit name chosen in createTranslationFieldsPanel; it appears in the translation border title
   * and is passed to the options dialog.
   */
  private String unitName;
  /**
   * Threshold below which zeroIfNegligible prints a value as zero; onSelectionChanged recomputes
   * it from the bounding box of each selection it reads.
   */
  private double epsilon = 1.0E-4;

  /**
   * Hashtable keys of the collaboration dialog state; createDialogState and onRemoteUpdate must
   * use the same key for each control, rotations, mirrors, translations, scale and absolute in
   * that order.
   */
  private static final Short KEY_ROTATE_X = new Short((short) 0);
  private static final Short KEY_ROTATE_Y = new Short((short) 1);
  private static final Short KEY_ROTATE_Z = new Short((short) 2);
  private static final Short KEY_MIRROR_YZ = new Short((short) 3);
  private static final Short KEY_MIRROR_XZ = new Short((short) 4);
  private static final Short KEY_MIRROR_XY = new Short((short) 5);
  private static final Short KEY_TRANSLATE_X = new Short((short) 6);
  private static final Short KEY_TRANSLATE_Y = new Short((short) 7);
  private static final Short KEY_TRANSLATE_Z = new Short((short) 8);
  private static final Short KEY_SCALE = new Short((short) 9);
  private static final Short KEY_ABSOLUTE = new Short((short) 10);

  /**
   * One field per arrow button so that setControlsEnabled can enable or disable each of them; they
   * stay null until createRotationPanel and createTranslationPanel run.
   */
  private TransformButton rotateXClockButton = null;
  private TransformButton rotateYClockButton = null;
  private TransformButton rotateZClockButton = null;
  private TransformButton rotateXTrigoButton = null;
  private TransformButton rotateYTrigoButton = null;
  private TransformButton rotateZTrigoButton = null;
  private TransformButton transXDownButton = null;
  private TransformButton transYUpButton = null;
  private TransformButton transZDownButton = null;
  private TransformButton transXUpButton = null;
  private TransformButton transYDownButton = null;
  private TransformButton transZUpButton = null;
  private TransformButton scaleUpButton = null;
  private TransformButton scaleDownButton = null;

  // ---------------------------------------------------------------------
  // Constructor
  // ---------------------------------------------------------------------

  /**
   * Constructor
   * 
   * @param frame
   *          a reference to the VueFrame
   */
  public SMVueTransformDialog(VueFrame frame) {
    // The label array decides which bottom buttons exist and their index order as seen by
    // buttonAction.
    super(frame, "TRANSFORM", BUTTON_LABELS, null, true);
    setDefaultCloseOperation(WindowConstants.DISPOSE_ON_CLOSE);
    setModal(false);
    // Places the dialog at the top-left corner of the active view's client area on screen, so the
    // view must already be showing when the dialog is created.
    Point pt = frame.getActiveView().getVueBean().getClientArea().getLocationOnScreen();
    setLocation(pt);
    // Steps must be loaded here, before options or any arrow button reads them.
    loadStepSettings();
  }

  public void close() {
    // The absolute flag is stored on every close so the next buildDialog restores it.
    getBean().getProfile().addBoolean("SMView", "TRANSFORM_ABSOLUTE", absoluteCheck.isSelected());
    // A step equal to its default is not written to the profile; exact double comparison is used,
    // so a value such as 10.0 entered in the options dialog counts as the default.
    if (this.translateStep != DEFAULT_TRANSLATE_STEP) {
      getBean().getProfile().addDouble("SMStep", "TranslateStep", this.translateStep);
    }
    if (this.rotateStep != DEFAULT_ROTATE_STEP) {
      getBean().getProfile().addDouble("SMStep", "RotateStep", this.rotateStep);
    }
    if (this.scaleStep != DEFAULT_SCALE_STEP) {
      getBean().getProfile().addDouble("SMStep", "ScaleStep", this.scaleStep);
    }
    super.close();
  }

  /**
   * @see com.melsanor.smaction.dialogs.SMVueUnitDialog#buildDialog()
   */
  protected void buildDialog() {

    // The superclass builds the shared frame first; the panels below are added into it through
    // addCenterComponent.
    super.buildDialog();

    CPanel p1 = createRotationPanel();
    CPanel p2 = createTranslationPanel();
    // The rotation arrow pad and the translation/scale arrow pad sit side by side in the upper
    // area, above the READY status line.
    CPanel center = GUIFactory.createPanel(new StackLayout(2, 5, 20, 5));
    center.setBorder(GUIFactory.createEmptyBorder(new Insets(10, 10, 10, 10)));
    center.add((Component) p1);
    center.add((Component) p2);

    statusLabel = createLabel("READY");
    statusLabel.setCHorizontalAlignment(1);

    CPanel cp = GUIFactory.createPanel(new BorderLayout());

    CPanel ip = GUIFactory.createPanel(new BorderLayout());
    ip.setBorder(null);
    ip.add((Component) center, BorderLayout.CENTER);
    ip.add((Component) statusLabel, BorderLayout.SOUTH);

    cp.add((Component) ip, BorderLayout.CENTER);

    // --- add the input fields ---

    p1 = createRotationFieldsPanel();
    // The typed-value section: rotation and mirror fields next to translation and scale fields,
    // then the absolute check box and the OPTIONS button.
    p2 = createTranslationFieldsPanel();
    CPanel southPanel = GUIFactory.createPanel(new StackLayout(2, 5, 5, 5));
    southPanel.setBorder(null);
    southPanel.add((Component) p1);
    southPanel.add((Component) p2);

    absoluteCheck = createCheckBox("ABSOLUTE");
    southPanel.add((Component) absoluteCheck, BorderLayout.WEST);
    // Restores the absolute mode saved by close, with relative mode when the profile has no entry.
    boolean absolute = getBean().getProfile().getBoolean("SMView", "TRANSFORM_ABSOLUTE", false);
    absoluteCheck.setSelected(absolute);
    // Toggling the box is handled in dialogAction, which either refills the fields from the
    // selection or resets them.
    absoluteCheck.addActionListener(this);

    p1 = GUIFactory.createPanel(new BorderLayout(10, 10));
    p1.setBorder(null);
    optionsButton = createButton("OPTIONS");
    p1.add((Component) optionsButton, BorderLayout.EAST);
    optionsButton.addActionListener(this);
    southPanel.add((Component) p1);

    cp.add((Component) southPanel, BorderLayout.SOUTH);

    addCenterComponent(cp);

    // The timer must exist before any arrow button can become active, because dialogAction
    // compares event sources with this field.
    this.refreshTimer = GUIFactory.createTimer(150, this);
    // Read-only mode set before the dialog was built is applied only now, once all controls exist.
    if (readOnly) {
      setControlsEnabled(this.readOnly);
    }
  }

  public void setReadOnly(boolean value) {
    // save it so that buildDialog can also use it
    this.readOnly = value;
    // When the dialog is not visible the flag is only stored; buildDialog applies it later.
    if (isVisible()) {
      setControlsEnabled(this.readOnly);
    }
  }

  /**
   * Turns every input control on or off together; the parameter means read-only, so true disables.
   */
  private void setControlsEnabled(boolean readOnly) {
    boolean enabled = !(readOnly);
    this.rotXField.setEnabled(enabled);
    this.rotYField.setEnabled(enabled);
    this.rotZField.setEnabled(enabled);
    this.mirrorYZCheck.setEnabled(enabled);
    this.mirrorXZCheck.setEnabled(enabled);
    this.mirrorXYCheck.setEnabled(enabled);
    this.transXField.setEnabled(enabled);
    this.transYField.setEnabled(enabled);
    this.transZField.setEnabled(enabled);
    this.scaleField.setEnabled(enabled);
    this.absoluteCheck.setEnabled(enabled);
    this.optionsButton.setEnabled(enabled);
    TransformButton.enableButtonOf(this.rotateXClockButton, enabled);
    TransformButton.enableButtonOf(this.rotateYClockButton, enabled);
    TransformButton.enableButtonOf(this.rotateZClockButton, enabled);
    TransformButton.enableButtonOf(this.rotateXTrigoButton, enabled);
    TransformButton.enableButtonOf(this.rotateYTrigoButton, enabled);
    TransformButton.enableButtonOf(this.rotateZTrigoButton, enabled);
    TransformButton.enableButtonOf(this.transXDownButton, enabled);
    TransformButton.enableButtonOf(this.transYUpButton, enabled);
    TransformButton.enableButtonOf(this.transZDownButton, enabled);
    TransformButton.enableButtonOf(this.transXUpButton, enabled);
    TransformButton.enableButtonOf(this.transYDownButton, enabled);
    TransformButton.enableButtonOf(this.transZUpButton, enabled);
    TransformButton.enableButtonOf(this.scaleUpButton, enabled);
    TransformButton.enableButtonOf(this.scaleDownButton, enabled);
    // Only APPLY and RESET are switched, so CLOSE and HELP stay usable in read-only mode.
    getButtons()[0].setEnabled(enabled); // APPLY
    getButtons()[1].setEnabled(enabled); // RESET
  }

  /**
   * Applies a dialog state received from a collaboration session.
   */
  public void onRemoteUpdate(DialogState dialogState) {
    // A missing state or missing payload leaves the dialog unchanged.
    if (dialogState == null || dialogState.getState() == null) {
      return;
    }
    // The payload is the Hashtable built by createDialogState on the controlling client, keyed by
    // the Short constants above.
    Hashtable dataTable = (Hashtable) dialogState.getState();

    // Rotations
    String tempRotateX = (String) dataTable.get(KEY_ROTATE_X);
    // Each value is applied only when its key is present, so a partial table updates only the
    // controls it names.
    if (tempRotateX != null) {
      this.rotXField.setText(tempRotateX);
    }
    String tempRotateY = (String) dataTable.get(KEY_ROTATE_Y);
    if (tempRotateY != null) {
      this.rotYField.setText(tempRotateY);
    }
    String tempRotateZ = (String) dataTable.get(KEY_ROTATE_Z);
    if (tempRotateZ != null) {
      this.rotZField.setText(tempRotateZ);
    }

    // Mirror Transforms
    Boolean tempMirrorYZ = (Boolean) dataTable.get(KEY_MIRROR_YZ);
    // Mirror flags travel as Boolean objects, while the numeric fields travel as raw text.
    if (tempMirrorYZ != null) {
      this.mirrorYZCheck.setSelected(tempMirrorYZ.booleanValue());
    }

    Boolean tempMirrorXZ = (Boolean) dataTable.get(KEY_MIRROR_XZ);
    if (tempMirrorXZ != null) {
      this.mirrorXZCheck.setSelected(tempMirrorXZ.booleanValue());
    }

    Boolean tempMirrorXY = (Boolean) dataTable.get(KEY_MIRROR_XY);
    if (tempMirrorXY != null) {
      this.mirrorXYCheck.setSelected(tempMirrorXY.booleanValue());
    }

    // Translations
    String tempTranslateX = (String) dataTable.get(KEY_TRANSLATE_X);
    if (tempTranslateX != null) {
      this.transXField.setText(tempTranslateX);
    }
    String tempTranslateY = (String) dataTable.get(KEY_TRANSLATE_Y);
    if (tempTranslateY != null) {
      this.transYField.setText(tempTranslateY);
    }
    String tempTranslateZ = (String) dataTable.get(KEY_TRANSLATE_Z);
    if (tempTranslateZ != null) {
      this.transZField.setText(tempTranslateZ);
    }

    // Scale
    String tempScale = (String) dataTable.get(KEY_SCALE);
    if (tempScale != null) {
      this.scaleField.setText(tempScale);
    }

    // Absolute
    Boolean tempAbsolute = (Boolean) dataTable.get(KEY_ABSOLUTE);
    // createDialogState always puts this key, so a table it built always carries the absolute
    // flag.
    this.absoluteCheck.setSelected(tempAbsolute.booleanValue());
  }

  /**
   * Creates a Dialog State
   */
  private DialogState createDialogState() {
    // Values are the raw field texts, not parsed numbers, so the remote side shows exactly what
    // was typed, including text that would not parse.
    Hashtable dataTable = new Hashtable();
    // Hashtable does not accept null values, so a null field text is sent as an empty string.
    dataTable.put(KEY_ROTATE_X, (this.rotXField.getText() != null ? this.rotXField.getText() : ""));
    dataTable.put(KEY_ROTATE_Y, (this.rotYField.getText() != null ? this.rotYField.getText() : ""));
    dataTable.put(KEY_ROTATE_Z, (this.rotZField.getText() != null ? this.rotZField.getText() : ""));
    dataTable.put(KEY_MIRROR_YZ, new Boolean(this.mirrorYZCheck.isSelected()));
    dataTable.put(KEY_MIRROR_XZ, new Boolean(this.mirrorXZCheck.isSelected()));
    dataTable.put(KEY_MIRROR_XY, new Boolean(this.mirrorXYCheck.isSelected()));
    dataTable.put(KEY_TRANSLATE_X, (this.transXField.getText() != null ? this.transXField.getText() : ""));
    dataTable.put(KEY_TRANSLATE_Y, (this.transYField.getText() != null ? this.transYField.getText() : ""));
    dataTable.put(KEY_TRANSLATE_Z, (this.transZField.getText() != null ? this.transZField.getText() : ""));
    dataTable.put(KEY_SCALE, (this.scaleField.getText() != null ? this.scaleField.getText() : ""));
    dataTable.put(KEY_ABSOLUTE, new Boolean(this.absoluteCheck.isSelected()));

    return new DialogState(3, 0, dataTable);
  }

  /**
   * True only when a collaboration bean exists, a session is running and this client is its
   * controller.
   */
  private boolean isCollaborationController() {
    CollaborationBean cb = getBean().getCollaborationBean();
    if ((cb != null) && (cb.isInSession()) && (cb.isController())) {
      return true;
    }
    return false;
  }

  /**
   * Sends the current dialog state to the collaborators when this client
   * controls the collaboration session.
   */
  private void broadcastDialogState() {
    // Non-controlling clients never broadcast, so only the controller's field changes reach the
    // other participants.
    if (isCollaborationController()) {
      // Broadcast event to listeners.
      DialogState dialogState = createDialogState();
      // The state goes out as an ONDIALOGSTATE model event through the bean's broadcaster to all
      // registered listeners.
      VueModelEvent vge = new VueModelEvent(VueModelEvent.ONDIALOGSTATE, null, null, dialogState);
      getBean().getVueEventBroadcaster().notifyListeners(vge);
    }

  }

  /**
   * Creates a Rotation Buttons Panel
   */
  protected CPanel createRotationPanel() {
    // X buttons are tall (30x50) and Y and Z buttons are wide (50x30), matching their places in
    // the cross built below.
    this.rotateXClockButton = new TransformButton(this, "ROTATION_X_CLOCK", ROTATE_X_CLOCK);
    TransformButton.buttonOf(this.rotateXClockButton).setPreferredSize(new Dimension(30, 50));
    this.rotateYClockButton = new TransformButton(this, "ROTATION_Y_CLOCK", ROTATE_Y_CLOCK);
    TransformButton.buttonOf(this.rotateYClockButton).setPreferredSize(new Dimension(50, 30));
    this.rotateZClockButton = new TransformButton(this, "ROTATION_Z_CLOCK", ROTATE_Z_CLOCK);
    TransformButton.buttonOf(this.rotateZClockButton).setPreferredSize(new Dimension(50, 30));

    this.rotateXTrigoButton = new TransformButton(this, "ROTATION_X_TRIGO", ROTATE_X_TRIGO);
    TransformButton.buttonOf(this.rotateXTrigoButton).setPreferredSize(new Dimension(30, 50));
    this.rotateYTrigoButton = new TransformButton(this, "ROTATION_Y_TRIGO", ROTATE_Y_TRIGO);
    TransformButton.buttonOf(this.rotateYTrigoButton).setPreferredSize(new Dimension(50, 30));
    this.rotateZTrigoButton = new TransformButton(this, "ROTATION_Z_TRIGO", ROTATE_Z_TRIGO);
    TransformButton.buttonOf(this.rotateZTrigoButton).setPreferredSize(new Dimension(50, 30));
    CPanel centerPanel = GUIFactory.createPanel(new BorderLayout());
    centerPanel.setBorder(null);

    GridBagLayout gridbag = new GridBagLayout();
    GridBagConstraints c = new GridBagConstraints();

    CPanel panel = GUIFactory.createPanel(gridbag);
    panel.setBorder(null);
    c.ipadx = 10;
    c.ipady = 10;
    // Grid layout: X clockwise on the left spanning rows 1 and 2, a middle column holding Y
    // clockwise, Z clockwise, Z counter and Y counter from top to bottom, and X counter on the
    // right spanning rows 1 and 2.
    c.gridx = 0;
    c.gridy = 1;
    c.gridheight = 2;
    panel.add((Component) TransformButton.buttonOf(this.rotateXClockButton), c);

    c.gridx = 1;
    c.gridy = 0;
    c.gridheight = 1;
    panel.add((Component) TransformButton.buttonOf(this.rotateYClockButton), c);

    c.gridy = 1;
    c.gridheight = 1;
    panel.add((Component) TransformButton.buttonOf(this.rotateZClockButton), c);

    c.gridy = 2;
    c.gridheight = 1;
    panel.add((Component) TransformButton.buttonOf(this.rotateZTrigoButton), c);

    c.gridy = 3;
    c.gridheight = 1;
    panel.add((Component) TransformButton.buttonOf(this.rotateYTrigoButton), c);

    c.gridx = 2;
    c.gridy = 1;
    c.gridheight = 2;
    panel.add((Component) TransformButton.buttonOf(this.rotateXTrigoButton), c);

    centerPanel.add((Component) panel, BorderLayout.CENTER);
    return centerPanel;
  }

  /**
   * Creates a Translation Buttons Panel
   */
  protected CPanel createTranslationPanel() {

    // Translation pad: X arrows at the far left and right, Y arrows above and below spanning two
    // columns, and Z and scale arrows in a two-by-two block in the middle.
    this.transXDownButton = new TransformButton(this, "TRANSLATION_X_DOWN", TRANSLATE_X_DOWN);
    TransformButton.buttonOf(this.transXDownButton).setPreferredSize(new Dimension(30, 50));

    this.transYUpButton = new TransformButton(this, "TRANSLATION_Y_UP", TRANSLATE_Y_UP);
    TransformButton.buttonOf(this.transYUpButton).setPreferredSize(new Dimension(50, 30));

    this.transZDownButton = new TransformButton(this, "TRANSLATION_Z_DOWN", TRANSLATE_Z_DOWN);
    TransformButton.buttonOf(this.transZDownButton).setPreferredSize(new Dimension(30, 30));

    this.transXUpButton = new TransformButton(this, "TRANSLATION_X_UP", TRANSLATE_X_UP);
    TransformButton.buttonOf(this.transXUpButton).setPreferredSize(new Dimension(30, 50));

    this.transYDownButton = new TransformButton(this, "TRANSLATION_Y_DOWN", TRANSLATE_Y_DOWN);
    TransformButton.buttonOf(this.transYDownButton).setPreferredSize(new Dimension(50, 30));

    this.transZUpButton = new TransformButton(this, "TRANSLATION_Z_UP", TRANSLATE_Z_UP);
    TransformButton.buttonOf(this.transZUpButton).setPreferredSize(new Dimension(30, 30));

    this.scaleUpButton = new TransformButton(this, "SCALE_UP", SCALE_UP);
    TransformButton.buttonOf(this.scaleUpButton).setPreferredSize(new Dimension(30, 30));

    this.scaleDownButton = new TransformButton(this, "SCALE_DOWN", SCALE_DOWN);
    TransformButton.buttonOf(this.scaleDownButton).setPreferredSize(new Dimension(30, 30));

    CPanel centerPanel = GUIFactory.createPanel(new BorderLayout());
    centerPanel.setBorder(null);

    GridBagLayout gridbag = new GridBagLayout();
    GridBagConstraints c = new GridBagConstraints();

    CPanel panel = GUIFactory.createPanel(gridbag);
    panel.setBorder(null);

    c.ipadx = 10;
    c.ipady = 10;
    // gridwidth is set for every button here because some cells span two columns and
    // GridBagConstraints keeps its last values between add calls.
    c.gridx = 0;
    c.gridy = 1;
    c.gridheight = 2;
    c.gridwidth = 1;
    panel.add((Component) TransformButton.buttonOf(this.transXDownButton), c);

    c.gridx = 1;
    c.gridy = 0;
    c.gridheight = 1;
    c.gridwidth = 2;
    panel.add((Component) TransformButton.buttonOf(this.transYUpButton), c);

    c.gridy = 1;
    c.gridheight = 1;
    c.gridwidth = 1;
    panel.add((Component) TransformButton.buttonOf(this.scaleUpButton), c);

    c.gridy = 2;
    c.gridheight = 1;
    c.gridwidth = 1;
    panel.add((Component) TransformButton.buttonOf(this.transZUpButton), c);

    c.gridy = 3;
    c.gridheight = 1;
    c.gridwidth = 2;
    panel.add((Component) TransformButton.buttonOf(this.transYDownButton), c);

    c.gridx = 2;
    c.gridy = 1;
    c.gridheight = 1;
    c.gridwidth = 1;
    panel.add((Component) TransformButton.buttonOf(this.transZDownButton), c);

    c.gridy = 2;
    c.gridheight = 1;
    c.gridwidth = 1;
    panel.add((Component) TransformButton.buttonOf(this.scaleDownButton), c);

    c.gridx = 3;
    c.gridy = 1;
    c.gridheight = 2;
    c.gridwidth = 1;
    panel.add((Component) TransformButton.buttonOf(this.transXUpButton), c);
    centerPanel.add((Component) panel, BorderLayout.CENTER);

    return centerPanel;
  }

  // -------set of fields for rotation, mirror, translation and scale values----
  private CPanel createRotationFieldsPanel() {

    // create first panel for rotations
    CPanel panel0 = GUIFactory.createPanel(new StackLayout(2, 5, 5, 5));
    panel0.setBorder(null);
    panel0.setBorder(GUIFactory.createTitledBorder(getBundleString("ROTATE_DEG")));

    // Rotation fields start at 0 degrees, the neutral value readRotationFields expects.
    this.rotXField = GUIFactory.createTextField(Integer.toString(0));
    this.rotXField.setColumns(TEXT_FIELD_COLUMNS);
    this.rotYField = GUIFactory.createTextField(Integer.toString(0));
    this.rotYField.setColumns(TEXT_FIELD_COLUMNS);
    this.rotZField = GUIFactory.createTextField(Integer.toString(0));
    this.rotZField.setColumns(TEXT_FIELD_COLUMNS);

    panel0.add((Component) createLabel("X"));
    panel0.add((Component) this.rotXField);
    panel0.add((Component) createLabel("Y"));
    panel0.add((Component) this.rotYField);
    panel0.add((Component) createLabel("Z"));
    panel0.add((Component) this.rotZField);

    CPanel panel1 = GUIFactory.createPanel(new StackLayout(6, 5, 5, 5));
    panel1.setBorder(null);
    panel1.setBorder(GUIFactory.createTitledBorder(getBundleString("MIRROR")));

    // Each check box mirrors across the named plane: YZ negates x, XZ negates y and XY negates z,
    // as readMirrorFlags applies.
    this.mirrorYZCheck = GUIFactory.createCheckBox();
    this.mirrorXZCheck = GUIFactory.createCheckBox();
    this.mirrorXYCheck = GUIFactory.createCheckBox();

    panel1.add((Component) createLabel(getBundleString("YZ")));
    panel1.add((Component) this.mirrorYZCheck);
    panel1.add((Component) createLabel(getBundleString("XZ")));
    panel1.add((Component) this.mirrorXZCheck);
    panel1.add((Component) createLabel(getBundleString("XY")));
    panel1.add((Component) this.mirrorXYCheck);

    CPanel panel = GUIFactory.createPanel(new StackLayout(1, 5, 5, 5));
    panel.setBorder(null);
    panel.add((Component) panel0);
    panel.add((Component) panel1);

    return panel;
  }

  /**
   * creates translation fields panel
   */
  private CPanel createTranslationFieldsPanel() {

    // Checks the unit System
    int id = getModelUnit();
    // When getModelUnit returns 0xFFFF the default file unit is used in its place.
    if (id == 0xFFFF) {
      id = getDefaultFileUnit();
    }
    // Any id outside the UNITS[1] table falls back to index 1, so the lookup below never goes out
    // of bounds.
    if ((id < 0) || (id >= Constants.UNITS[1].length)) {
      id = 1;
    }
    // The unit name is also used to build the UNIT_ bundle key for the border title.
    this.unitName = Constants.UNITS[1][id];

    CPanel panel0 = GUIFactory.createPanel(new StackLayout(2, 5, 5, 5));
    panel0
            .setBorder(GUIFactory.createTitledBorder(getBundleString("TRANSLATION") + " (" + getBundleString("UNIT_" + unitName) + ")"));

    this.transXField = GUIFactory.createTextField(Integer.toString(0));
    this.transXField.setColumns(TEXT_FIELD_COLUMNS);
    this.transYField = GUIFactory.createTextField(Integer.toString(0));
    this.transYField.setColumns(TEXT_FIELD_COLUMNS);
    this.transZField = GUIFactory.createTextField(Integer.toString(0));
    this.transZField.setColumns(TEXT_FIELD_COLUMNS);

    panel0.add((Component) createLabel("X"));
    panel0.add((Component) this.transXField);
    panel0.add((Component) createLabel("Y"));
    panel0.add((Component) this.transYField);
    panel0.add((Component) createLabel("Z"));
    panel0.add((Component) this.transZField);

    CPanel panel1 = GUIFactory.createPanel(new StackLayout(2, 5, 5, 5));
    panel1.setBorder(GUIFactory.createTitledBorder(getBundleString("SCALE")));

    // The scale factor starts at 1, the neutral factor for scaleMatrix.
    this.scaleField = GUIFactory.createTextField(Integer.toString(1));
    this.scaleField.setColumns(TEXT_FIELD_COLUMNS);
    panel1.add((Component) createLabel("FACTOR"));
    panel1.add((Component) this.scaleField);

    CPanel panel = GUIFactory.createPanel(new StackLayout(1, 5, 5, 5));
    panel.setBorder(null);
    panel.add((Component) panel0);
    panel.add((Component) panel1);

    return panel;
  }

  // loads the named icon from an images folder and sets it on the label
  private boolean setLabelIcon(CAbstractLabel label, String fileBasedName) {
    // The icon file name comes from the resource bundle, keyed by the given name.
    String iconName = getBundleString(fileBasedName);
    CIcon cIcon = null;

    String subPath = "/";

    // The search path is built from the dot-separated tokens of the class name after the last '/'.
    int classNameIndex = getClass().getName().lastIndexOf('/');

    StringTokenizer tokc = new StringTokenizer(getClass().getName().substring(classNameIndex + 1), ".");

    int count = tokc.countTokens();
    int cpt = 1;
    // All tokens except the last become folders; for a class named a.b.C the first path tried is
    // /a/b/images/ followed by the icon name.
    while (cpt++ < count) {
      subPath += tokc.nextToken() + "/";
    }
    subPath += "images/";
    // Lookup order: the images folder path, then the URL-prefixed package path with the bare name,
    // then the URL-prefixed package path with the images path.
    if ((cIcon = IconCache.loadIcon(subPath + iconName)) == null) {
      String packageName = "URL:" + (classNameIndex != -1 ? getClass().getName().substring(0, classNameIndex) : null);

      if (((cIcon = IconCache.loadIcon(packageName + "/" + iconName)) == null)
              && ((cIcon = IconCache.loadIcon(packageName + subPath + iconName)) == null)) {
        // After all three lookups fail the error is reported and the label keeps its previous
        // icon.
        Messages.error("Failed to download icon from path " + iconName);
        return false;
      }
    }

    label.setIcon(cIcon);

    return true;
  }

  private boolean readRotationFields(PAN_CtlPoint p) {

    try {
      if (p == null) {
        return false;
      }
      // The point is zeroed first so a parse failure part way through leaves only the axes read so
      // far set.
      p.setPoint(0, 0, 0);

      // Util.parseDouble is expected to throw on bad text; the catch turns that into a false
      // result, which apply reports as the ASKDOUBLE warning.
      p.x = Util.parseDouble(this.rotXField.getText());
      p.y = Util.parseDouble(this.rotYField.getText());
      p.z = Util.parseDouble(this.rotZField.getText());
      return true;
    }
    catch (Exception ex) {
      return false;
    }
  }

  private boolean readScaleField(PAN_CtlPoint p) {
    try {
      if (p == null) {
        return false;
      }
      // The factor is uniform: one parsed value fills all three axes, so 2 gives (2, 2, 2).
      p.setPoint(1, 1, 1);
      double value = Util.parseDouble(this.scaleField.getText());
      p.setPoint(value, value, value);
      return true;
    }
    catch (Exception ex) {
      return false;
    }
  }

  private boolean readMirrorFlags(PAN_CtlPoint p) {
    if (p == null) {
      return false;
    }
    // Starts from (1, 1, 1) and puts -1 on each axis whose mirror plane is checked; this method
    // has no parse step and returns false only for a null point.
    p.setPoint(1, 1, 1);
    if (this.mirrorYZCheck.isSelected()) {
      p.x = -1;
    }
    if (this.mirrorXZCheck.isSelected()) {
      p.y = -1;
    }
    if (this.mirrorXYCheck.isSelected()) {
      p.z = -1;
    }
    return true;
  }

  private boolean readTranslationFields(PAN_CtlPoint p) {
    try {
      if (p == null) {
        return false;
      }
      // Values are in the units of the active coordinate system; translationMatrix converts them
      // to world space.
      p.setPoint(0, 0, 0);
      p.x = Util.parseDouble(this.transXField.getText());
      p.y = Util.parseDouble(this.transYField.getText());
      p.z = Util.parseDouble(this.transZField.getText());
      return true;
    }
    catch (Exception ex) {
      return false;
    }
  }

  private VueEntity[] getTargetEntities() {
    // Uses the selection when there is one, otherwise a one-element array holding the controller's
    // active entity.
    VueEntity[] entities = get3DController().getSelector().get();
    if (entities == null) { // try active entity
      entities = new VueEntity[1];
      entities[0] = get3DController().getVueEntity();
    }
    return entities;
  }

  // ---------------------------------------------------------------------
  // Public Methods
  // ---------------------------------------------------------------------

  protected void dialogAction(ActionEvent ev) {
    Object source = ev.getSource();
    // Switching to absolute reads the current transform of the targets into the fields; switching
    // back to relative clears them to neutral values.
    if (source == this.absoluteCheck) {
      if (this.absoluteCheck.isSelected()) {
        onSelectionChanged(getTargetEntities());
      }
      else { // reset fields
        resetFields();
      }
    }
    else if (source == this.refreshTimer) {
      // Each timer tick repeats the held button's transform, so holding a button keeps
      // transforming until activeButton is cleared.
      if (this.activeButton != null) {
        TransformButton.applyTransformOf(this.activeButton);
      }
    }
    else if (source == this.optionsButton) {
      options();
    }
    else {
      super.dialogAction(ev);
    }
  }

  protected void buttonAction(int buttonId) {
    // Cases follow the index order of BUTTON_LABELS.
    switch (buttonId) {
      case 0:
        apply();
        break;
      case 1:
        reset();
        break;
      case 2:
        close();
        break;
      case 3:
        getFrame().showHelp();
        break;
      default:
        super.buttonAction(buttonId);
        break;
    }
  }

  private void apply() {
    VueEntity[] selected = getTargetEntities();
    // The bounding box of all targets supplies one shared center for rotation, mirror and scale;
    // with no box the call does nothing.
    PAN_CtlRange bounds = Vue3DUtil.getBoundingBox(selected);
    if (bounds == null) {
      return; // nothing to do
    }
    PAN_CtlPoint center = bounds.center();

    // Neutral starting values; each read method overwrites its point, and a false result from any
    // of them stops apply.
    PAN_CtlPoint rotation = new PAN_CtlPoint(0, 0, 0);
    PAN_CtlPoint scale = new PAN_CtlPoint(1, 1, 1);
    PAN_CtlPoint mirrorFlag = new PAN_CtlPoint(1, 1, 1);
    PAN_CtlPoint translation = new PAN_CtlPoint(0, 0, 0);

    // read fields
    if (!readRotationFields(rotation) || !readScaleField(scale) || !readMirrorFlags(mirrorFlag)
            || !readTranslationFields(translation)) {
      // Any unparsable field shows one warning and no entity is changed, because the matrices are
      // built only after all fields are read.
      GUIFactory.createOptionPane().showMessageDialog(getClientArea(), getBundleString("ASKDOUBLE"),
              loadString("JVUE_SHORTNAME", "VueFrame"), JOptionPane.WARNING_MESSAGE);
      return;
    }

    // create matrices
    HMatrix m1 = rotationMatrixFromAngles(center, rotation);
    // Mirrors are scale factors of -1 aligned with the active coordinate system, while m3 scales
    // along the world axes about the same center.
    HMatrix m2 = coordinateScaleMatrix(center, mirrorFlag);
    HMatrix m3 = scaleMatrix(center, scale);
    HMatrix m4 = translationMatrix(translation);

    // combine matrices in default order
    HMatrix m = HMatrix.IDENTITY().mult(m1).mult(m2).mult(m3).mult(m4);

    // tm is reset from m on every pass because toLocalMatrix and the relative branch replace it
    // with a per-entity result.
    HMatrix tm = HMatrix.IDENTITY();
    for (int i = 0; i < selected.length; i++) {
      tm.setMatrix(m);
      // Converts the world-space transform into the entity's parent space, since user transforms
      // are stored relative to the parent.
      tm = toLocalMatrix(selected[i], tm);
      if (this.absoluteCheck.isSelected()) {
        // Absolute mode replaces the user transform, so the field values describe the whole
        // transform of the entity.
        selected[i].getEntityTransform().setUserTransform(tm);
      }
      else { // relative mode
        // Relative mode multiplies the new transform onto the existing user transform, so pressing
        // APPLY twice with rotation X = 10 gives 20 degrees in total.
        tm = tm.mult(selected[i].getEntityTransform().getUserTransform(null));
        selected[i].getEntityTransform().setUserTransform(tm);
      }

    } // objects loop
  } // method

  /**
   * resets all fields
   */
  public void reset() {
    // Clearing the user transform with null removes every transform applied through this dialog
    // from each target.
    VueEntity[] selected = getTargetEntities();
    for (int i = 0; i < selected.length; i++) {
      selected[i].getEntityTransform().setUserTransform(null);
    }
    // The refresh reads the cleared transforms back into the fields in absolute mode and
    // broadcasts the result.
    onSelectionChanged(selected); // refresh fields
  }

  /**
   * options button action. shows option/step dialog
   */
  public void options() {
    // Passes the current steps and the unit name; the steps change only when the options dialog
    // reports a positive result.
    SMVueOptionsStepDialog od = new SMVueOptionsStepDialog(getFrame(), this.translateStep, this.rotateStep,
            this.scaleStep, this.unitName);
    od.show();
    if (od.getResult()) {
      this.translateStep = od.getTranslateStep();
      this.rotateStep = od.getRotateStep();
      this.scaleStep = od.getScaleStep();
    }
  }

  /**
   * convert the axis and size and angle into rotation matrix
   * 
   * @param center
   *          center of rotation
   * @param axisId
   *          unique id for axis
   * @param angleInDegrees
   *          rotation angle in degrees
   * @return transformation matrix
   */
  private HMatrix rotationMatrix(PAN_CtlPoint center, int axisId, double angleInDegrees) {
    // Degrees become radians before the call, so 90 degrees becomes π/2, about 1.5708.
    return Vue3DUtil.getRotationMatrix(center, rotationAxisVector(axisId, null), angleInDegrees * Math.PI / 180.0);
  }

  private HMatrix rotationMatrixFromAngles(PAN_CtlPoint center, PAN_CtlPoint rotation) {
    // The angles are converted from the active coordinate system to world axes in place, so the
    // caller's rotation point is changed.
    transformToSystem(rotation, true, true);
    // Each axis uses its counter-clockwise id, whose axis vector points along the positive axis,
    // so a positive angle turns the positive way.
    HMatrix m1 = rotationMatrix(center, ROTATE_X_TRIGO, rotation.x);
    HMatrix m2 = rotationMatrix(center, ROTATE_Y_TRIGO, rotation.y);
    HMatrix m3 = rotationMatrix(center, ROTATE_Z_TRIGO, rotation.z);
    // The three rotations about the shared center are combined in X, Y, Z order.
    return m1.mult(m2).mult(m3);
  }

  /**
   * creates mirror scale matrix, aligned with the active coordinate system
   * 
   * @param s
   *          (sx, sy, sz)
   * @return scale matrix
   */
  private HMatrix coordinateScaleMatrix(PAN_CtlPoint center, PAN_CtlPoint s) {
    HMatrix result = HMatrix.IDENTITY();

    try {
      // normal scales
      if ((s.x != 1) || (s.y != 1) || (s.z != 1)) {
        // Factors of 1 on every axis skip all the work below and return the identity.
        result.setElement(0, 0, s.x);
        result.setElement(1, 1, s.y);
        result.setElement(2, 2, s.z);

        if (!result.isIdentity()) {
          CoordinateSystem cs = get3DController().getCoordinateSystem().getActiveSystem();
          // With a non-world coordinate system active, the diagonal scale is placed between the
          // system's linear part and its inverse, so a mirror flips along the system's axes rather
          // than the world's.
          if ((cs != null) && (cs.getID() != 0)) {
            HMatrix m = cs.getMatrixData(null);
            m.removeTranslation();
            result = m.mult(result, null); // local
            m.invert();
            result = result.mult(m, null); // global
          } // if csys
          // compensate for center of scale
          PAN_CtlPoint pt = new PAN_CtlPoint(center);
          // Translating by the center, scaling, then translating by the negated scaled center
          // keeps the center where it was: with factor -1 and center x = 10 the scaled center -10
          // is taken back to 10.
          HMatrix tm = HMatrix.IDENTITY();
          tm.loadIdentity();
          // Java evaluates the first translate before the argument of the second, so it reads the
          // original center before transform writes the scaled center back into pt.
          result = tm.translate(pt, true).mult(result).translate(result.transform(pt, pt).scale(-1), false);
        } // if local
      } // if scales
    }
    catch (Exception ex) {
      // A failure is only logged; the caller receives whatever matrix was built up to that point.
      Messages.debugMsg("Exception in setTransform", ex);
    }
    return result;
  }

  /**
   * creates scale matrix around the given center
   * 
   * @param s
   *          (sx, sy, sz)
   * @return scale matrix
   */
  private HMatrix scaleMatrix(PAN_CtlPoint center, PAN_CtlPoint s) {
    HMatrix result = HMatrix.IDENTITY();

    try {
      // normal scales
      if ((s.x != 1) || (s.y != 1) || (s.z != 1)) {
        // Same center compensation as coordinateScaleMatrix but on world axes: with factor 2 and
        // center x = 10 the scaled center 20 is brought back to 10, so the object grows around its
        // own center.
        result.setElement(0, 0, s.x);
        result.setElement(1, 1, s.y);
        result.setElement(2, 2, s.z);
        // compensate for center of scale
        PAN_CtlPoint pt = new PAN_CtlPoint(center);
        HMatrix tm = HMatrix.IDENTITY();
        tm.loadIdentity();
        result = tm.translate(pt, true).mult(result).translate(result.transform(pt, pt).scale(-1), false);
      } // if scales
    }
    catch (Exception ex) {
      Messages.debugMsg("Exception in setTransform", ex);
    }
    return result;
  }

  /**
   * creates translation matrix
   * 
   * @param t
   *          (tx, ty, tz)
   * @return translation matrix
   */
  private HMatrix translationMatrix(PAN_CtlPoint t) {
    HMatrix result = HMatrix.IDENTITY();
    try {
      // Works on a new point built from t before the in-place system conversion below, and a zero
      // translation gives the identity.
      t = new PAN_CtlPoint(t);
      if ((t.x != 0) || (t.y != 0) || (t.z != 0)) {
        // The typed offset is read in the active coordinate system's axes and turned into a
        // world-space offset before translation.
        transformToSystem(t, true, true);
        result.translate(t, false);
      } // if trans
    }
    catch (Exception ex) {
      Messages.debugMsg("Exception in setTransform", ex);
    }
    return result;
  }

  /**
   * Refreshes the fields from the selected entities and broadcasts the dialog
   * state.
   */
  public void onSelectionChanged(VueEntity[] entities) {
    try {

      // get selected entities, or active one
      if (entities == null) {
        // A null array stands for the active entity alone.
        entities = new VueEntity[] { get3DController().getVueEntity() };
      }
      // Absolute values can describe only one entity, so the check box is disabled and cleared for
      // multi-entity selections; relative mode is not affected.
      boolean validOne = entities.length == 1;
      this.absoluteCheck.setEnabled(validOne);
      if (this.absoluteCheck.isSelected()) {
        this.absoluteCheck.setSelected(validOne);
      }
      if (this.absoluteCheck.isSelected()) {
        // select first entity
        VueEntity ent = entities[0];

        // get total bounding box center
        PAN_CtlRange bb = Vue3DUtil.getBoundingBox(entities);
        // Without a bounding box nothing is refreshed and nothing is broadcast.
        if (bb == null) {
          return;
        }
        // define relative epsilon
        this.epsilon = Math.min(Math.min(bb.width(), Math.min(bb.height(), bb.depth())) * 1.0E-4, 1.0E-4);
        PAN_CtlPoint center = bb.center();
        // Works in world space, with the parent's transform taken into account, so the fields
        // match what apply writes back through toLocalMatrix.
        HMatrix m = toWorldMatrix(ent, ent.getEntityTransform().getUserTransform(null));

        // read scale
        this.scaleField.setText(formatNumber(zeroIfNegligible(m.getScale())));

        // check mirrors
        PAN_CtlPoint mirror = new PAN_CtlPoint();
        // xm is the world matrix re-expressed in the active coordinate system, so a negative
        // diagonal element shows a mirror along that system's axis.
        HMatrix xm = new HMatrix(m);
        CoordinateSystem cs = get3DController().getCoordinateSystem().getActiveSystem();
        if ((cs != null) && (cs.getID() != 0)) {
          HMatrix tm = cs.getMatrixData(null); // local
          tm.removeTranslation();
          HMatrix product = m.mult(tm, null); // global
          tm.invert();
          xm = tm.mult(product, null);
        }
        this.mirrorYZCheck.setSelected(xm.getElement(0, 0) < 0);
        this.mirrorXZCheck.setSelected(xm.getElement(1, 1) < 0);
        this.mirrorXYCheck.setSelected(xm.getElement(2, 2) < 0);
        // Builds the ±1 mirror point from the check boxes just set, so the mirror part can be
        // divided out before reading angles.
        readMirrorFlags(mirror);

        // divide rotation part by mirrors
        PAN_CtlPoint rotation = new PAN_CtlPoint();
        // Multiplying by the transposed mirror matrix takes the mirror out of m, so the Euler
        // angles come from the rotation alone.
        extractEulerAngles(m.mult(coordinateScaleMatrix(center, mirror).transpose()), rotation);
        // Converts radians to degrees, so π/2 gives 90.
        rotation.scale(180 / Math.PI);
        // Converts the angles into the active system without reversal, the opposite of what
        // rotationMatrixFromAngles does with typed angles.
        transformToSystem(rotation, true, false);
        this.rotXField.setText(formatNumberWithDigits(zeroIfNegligible(rotation.x), 2));
        this.rotYField.setText(formatNumberWithDigits(zeroIfNegligible(rotation.y), 2));
        this.rotZField.setText(formatNumberWithDigits(zeroIfNegligible(rotation.z), 2));

        // determine place and orientation of center
        PAN_CtlPoint trans = m.getTranslation(rotation); // destroys rotation
        // The translation read from m moves the origin; below, the center is mapped through m's
        // inverse and the offset between its rotated image and itself is added, so the fields
        // describe motion about the bounding-box center as apply uses it.
        PAN_CtlPoint pt = new PAN_CtlPoint(center);
        HMatrix invM = m.invert();
        pt = invM.transform(pt, pt); // local
        HMatrix xm2 = invM.invert();
        xm2.removeTranslation();
        pt = xm2.transform(pt, null).scale(-1).translate(pt);

        // get translation in world
        trans.offset(pt);
        // The world offset is shown in the active coordinate system's axes, the same convention
        // translationMatrix reads.
        transformToSystem(trans, true, false);

        // set fields
        this.transXField.setText(formatNumber(zeroIfNegligible(trans.x)));
        this.transYField.setText(formatNumber(zeroIfNegligible(trans.y)));
        this.transZField.setText(formatNumber(zeroIfNegligible(trans.z)));
      }
      // Broadcasting also happens in relative mode, where the fields keep their last values.
      broadcastDialogState();
    }
    catch (Exception ex) {
    } // ignore any problem
  } // method

  // ---------------------------------------------------------------------
  // Private Methods
  // ---------------------------------------------------------------------

  private void resetFields() {
    // Neutral values: zero angles and offsets, a factor of 1 and no mirrors, so APPLY right after
    // a reset leaves entities as they are in relative mode.
    this.rotXField.setText("0");
    this.rotYField.setText("0");
    this.rotZField.setText("0");
    this.transXField.setText("0");
    this.transYField.setText("0");
    this.transZField.setText("0");
    this.scaleField.setText("1");
    this.mirrorYZCheck.setSelected(false);
    this.mirrorXZCheck.setSelected(false);
    this.mirrorXYCheck.setSelected(false);
  }

  /**
   * converts a matrix to object local coordinate, if object has a parent
   * 
   * @param ent
   *          the entity
   * @param m
   *          the matrix
   * @return matrix
   */
  private HMatrix toLocalMatrix(VueEntity ent, HMatrix m) {
    // Entities without a parent already live in world space and get m back unchanged.
    if (ent.getParent() != null) {
      HMatrix parentMatrix = ent.getParent().getEntityTransform().getCompleteTransform(null);
      // With P the parent's complete transform, the result is the inverse of P times m times P,
      // the same world change written in the parent's frame.
      HMatrix invParMatrix = m.mult(parentMatrix);
      m = parentMatrix.invert().mult(invParMatrix);
    }
    return m;
  }

  /**
   * converts a matrix to world (global) coordinates, if object has a parent
   * 
   * @param ent
   *          the entity
   * @param m
   *          the matrix
   * @return matrix
   */
  private HMatrix toWorldMatrix(VueEntity ent, HMatrix m) {
    // The reverse of toLocalMatrix: P times m times the inverse of P, applied on a copy of P so
    // the inversion does not affect the first factor.
    if (ent.getParent() != null) {
      HMatrix parentMatrix = ent.getParent().getEntityTransform().getCompleteTransform(null);
      HMatrix invParMatrix = new HMatrix(parentMatrix).invert();
      m = parentMatrix.mult(m).mult(invParMatrix);
    }
    return m;
  }

  /**
   * transforms from world to local position using the cs matrix
   * 
   * @param p
   *          position object
   * @param remTrans
   *          if true, translation will be deleted (i.e. for normals)
   * @param reversal
   *          if true, matrix will be reverted (i.e. for input values)
   */
  private void transformToSystem(PAN_CtlPoint p, boolean remTrans, boolean reversal) {
    // With no active coordinate system the point is left unchanged.
    CoordinateSystem cs = get3DController().getCoordinateSystem().getActiveSystem();
    if (cs != null) {
      HMatrix m = cs.getMatrix(null);
      if (remTrans) {
        // Dropping translation and taking the inverse transpose gives the matrix that maps
        // directions, so angles and offsets are not shifted by the system's origin.
        m = m.removeTranslation().invert().transpose();
      }
      if (reversal) {
        // Reversal inverts once more, turning values typed in the system's axes into world values.
        m = m.invert();
      }
      m.transform(p, p);
    } // if cs
  }

  /**
   * @return Vue3DController instance associated with this bean.
   */
  private Vue3DController get3DController() {
    return getBean().getController().get3DController();
  }

  /**
   * applies step according to view
   * 
   * @param buttonId
   *          button id
   * @return formatted step
   */
  private double formatStep(int buttonId) {

    // Client area sizes below 2 pixels are treated as 1 to avoid dividing by zero.
    Rectangle r = getBean().getClientRectEx();
    PAN_CtlRange wr = get3DController().getViewExtents(null);
    double w = r.width > 1 ? r.width : 1;
    double h = r.height > 1 ? r.height : 1;

    // Translation steps are in pixels and become model units through the ratio of view extent to
    // client size: a step of 10 with an 800-pixel-wide view showing 400 units gives 5 units along
    // X. Z uses the average of the X and Y ratios, and any other id returns translateStep as it
    // is.
    double result = this.translateStep;
    switch (buttonId) {
      case TRANSLATE_X_DOWN:
      case TRANSLATE_X_UP:
        result *= wr.width() / w;
        break;
      case TRANSLATE_Y_DOWN:
      case TRANSLATE_Y_UP:
        result *= wr.height() / h;
        break;
      case TRANSLATE_Z_DOWN:
      case TRANSLATE_Z_UP:
        result *= (wr.width() / w + wr.height() / h) / 2;
        break;
    } // switch
    return result;
  }

  /**
   * converts rotation id into rotation axis vector
   * 
   * @param buttonId
   *          rotation id
   * @return axis vector
   */
  private PAN_CtlPoint rotationAxisVector(int buttonId, PAN_CtlPoint p) {
    // A given point is reused and zeroed; an id not listed below yields the zero vector.
    if (p == null) {
      p = new PAN_CtlPoint();
    }
    else {
      p.setPoint(0, 0, 0);
    }
    // Clockwise ids point along the negative axis and counter-clockwise ids along the positive
    // one, so the same angle turns them in opposite directions.
    switch (buttonId) {
      case ROTATE_X_CLOCK:
        p.x = -1;
        break;
      case ROTATE_Y_CLOCK:
        p.y = -1;
        break;
      case ROTATE_Z_CLOCK:
        p.z = -1;
        break;
      case ROTATE_X_TRIGO:
        p.x = 1;
        break;
      case ROTATE_Y_TRIGO:
        p.y = 1;
        break;
      case ROTATE_Z_TRIGO:
        p.z = 1;
        break;
    } // switch
    return p;
  }

  /**
   * converts translation id into translation axis vector
   * 
   * @param buttonId
   *          translation id
   * @return axis vector
   */
  private PAN_CtlPoint translationAxisVector(int buttonId, PAN_CtlPoint p) {
    if (p == null) {
      p = new PAN_CtlPoint();
    }
    else {
      p.setPoint(0, 0, 0);
    }
    // DOWN ids give -1 and UP ids give +1 on their axis; any other id leaves the zero vector.
    switch (buttonId) {
      case TRANSLATE_X_DOWN:
        p.x = -1;
        break;
      case TRANSLATE_X_UP:
        p.x = 1;
        break;
      case TRANSLATE_Y_DOWN:
        p.y = -1;
        break;
      case TRANSLATE_Y_UP:
        p.y = 1;
        break;
      case TRANSLATE_Z_DOWN:
        p.z = -1;
        break;
      case TRANSLATE_Z_UP:
        p.z = 1;
        break;
    } // switch
    return p;
  }

  protected void applyCalibration(double f) {
  }

  private void loadStepSettings() {
    // Each step falls back to its default when the profile has no value under the SMStep section.
    this.translateStep = getBean().getProfile().getDouble("SMStep", "TranslateStep", DEFAULT_TRANSLATE_STEP);
    this.rotateStep = getBean().getProfile().getDouble("SMStep", "RotateStep", DEFAULT_ROTATE_STEP);
    this.scaleStep = getBean().getProfile().getDouble("SMStep", "ScaleStep", DEFAULT_SCALE_STEP);
  }

  private double zeroIfNegligible(double value) {
    // Values within epsilon of zero, on either side, become exactly zero so tiny round-off is not
    // shown: with epsilon 1e-4, 3e-5 gives 0 while -0.002 stays.
    return (Math.abs(value) <= this.epsilon ? 0 : value);
  }

  // reads the XYZ Euler angles of the matrix into pt
  private void extractEulerAngles(HMatrix mat, PAN_CtlPoint pt) {
    PAN_CtlPoint p = new PAN_CtlPoint();
    // Angles are written into a temporary point first and then copied into pt.
    mat.getEulerAnglesXYZ(p);
    pt.setPoint(p);
  }

  /**
   * Package-level static accessors that let other classes in this package reach private fields and
   * helpers of a given dialog instance.
   */
  static boolean setLabelIconOf(SMVueTransformDialog owner, CButton a0, String a1) {
    return owner.setLabelIcon(a0, a1);
  }

  static CCheckBox getAbsoluteCheck(SMVueTransformDialog owner) {
    return owner.absoluteCheck;
  }

  static double getRotateStep(SMVueTransformDialog owner) {
    return owner.rotateStep;
  }

  static boolean readRotationFieldsOf(SMVueTransformDialog owner, PAN_CtlPoint a0) {
    return owner.readRotationFields(a0);
  }

  static double zeroIfNegligibleOf(SMVueTransformDialog owner, double a0) {
    return owner.zeroIfNegligible(a0);
  }

  static double getScaleStep(SMVueTransformDialog owner) {
    return owner.scaleStep;
  }

  static boolean readScaleFieldOf(SMVueTransformDialog owner, PAN_CtlPoint a0) {
    return owner.readScaleField(a0);
  }

  static CTextField getScaleField(SMVueTransformDialog owner) {
    return owner.scaleField;
  }

  static double getTranslateStep(SMVueTransformDialog owner) {
    return owner.translateStep;
  }

  static boolean readTranslationFieldsOf(SMVueTransformDialog owner, PAN_CtlPoint a0) {
    return owner.readTranslationFields(a0);
  }

  static VueEntity[] getTargetEntitiesOf(SMVueTransformDialog owner) {
    return owner.getTargetEntities();
  }

  static HMatrix rotationMatrixFromAnglesOf(SMVueTransformDialog owner, PAN_CtlPoint a0, PAN_CtlPoint a1) {
    return owner.rotationMatrixFromAngles(a0, a1);
  }

  static HMatrix scaleMatrixOf(SMVueTransformDialog owner, PAN_CtlPoint a0, PAN_CtlPoint a1) {
    return owner.scaleMatrix(a0, a1);
  }

  static HMatrix translationMatrixOf(SMVueTransformDialog owner, PAN_CtlPoint a0) {
    return owner.translationMatrix(a0);
  }

  static HMatrix toLocalMatrixOf(SMVueTransformDialog owner, VueEntity a0, HMatrix a1) {
    return owner.toLocalMatrix(a0, a1);
  }

  static CLabel getStatusLabel(SMVueTransformDialog owner) {
    return owner.statusLabel;
  }

  /**
   * Setting a button makes each refresh-timer tick repeat its transform; setting null stops the
   * repetition.
   */
  static void setActiveButton(SMVueTransformDialog owner, TransformButton a0) {
    owner.activeButton = a0;
  }

  static CTimer getRefreshTimer(SMVueTransformDialog owner) {
    return owner.refreshTimer;
  }

  static PAN_CtlPoint rotationAxisOf(SMVueTransformDialog owner, int a0, PAN_CtlPoint a1) {
    return owner.rotationAxisVector(a0, a1);
  }

  static PAN_CtlPoint translationAxisOf(SMVueTransformDialog owner, int a0, PAN_CtlPoint a1) {
    return owner.translationAxisVector(a0, a1);
  }

  static CTextField getRotXField(SMVueTransformDialog owner) {
    return owner.rotXField;
  }

  static CTextField getRotYField(SMVueTransformDialog owner) {
    return owner.rotYField;
  }

  static CTextField getRotZField(SMVueTransformDialog owner) {
    return owner.rotZField;
  }

  static CTextField getTransXField(SMVueTransformDialog owner) {
    return owner.transXField;
  }

  static CTextField getTransYField(SMVueTransformDialog owner) {
    return owner.transYField;
  }

  static CTextField getTransZField(SMVueTransformDialog owner) {
    return owner.transZField;
  }

  /**
   * Runs the same path as the APPLY button, with its warning when a field does not parse.
   */
  static void applyTransformOf(SMVueTransformDialog owner) {
    owner.apply();
  }
}
