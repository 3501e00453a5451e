/*
 * Options page for the display, model tree, manipulator and selection settings, backed by the
 * SMConfiguration of a Configuration. setConfiguration must run first: it stores the configuration
 * and copies its values into the controls, and both applySettings, reached through
 * updateProperties, and the slider listener write into it. The axes size is written as soon as the
 * slider moves, while the other values are written only on updateProperties. validateProperties
 * checks the tree level field on its own, and getPage builds the form once and caches it.
 */
package com.melsanor.smaction.dialogs;

import com.melsanor.common.Configuration;
import com.melsanor.common.SMConfiguration;
import com.melsanor.dialogs.VueBasicDialog;
import com.melsanor.gui.CButtonGroup;
import com.melsanor.gui.CChangeListener;
import com.melsanor.gui.CCheckBox;
import com.melsanor.gui.CPanel;
import com.melsanor.gui.CRadioButton;
import com.melsanor.gui.CSlider;
import com.melsanor.gui.CTextComponent;
import com.melsanor.gui.CTextField;
import com.melsanor.gui.GUIFactory;
import com.melsanor.gui.StackLayout;
import com.melsanor.util.Resources;
import com.melsanor.vueaction.dialogs.AbstractConfigPage;
import com.jgoodies.forms.builder.DefaultFormBuilder;
import com.jgoodies.forms.layout.FormLayout;

import java.awt.Component;
import java.text.MessageFormat;
import java.util.EventObject;

public class MiscOptionsPage
  extends AbstractConfigPage
  implements CChangeListener
{
  private CCheckBox axesCheckBox;
  private CSlider axesSizeSlider;
  private CTextField treeLevelField;
  private CCheckBox manipulatorAlignCheckBox;
  private CRadioButton boundingBoxHighlightButton;
  private CRadioButton entityHighlightButton;
  private Configuration configuration;
  private Component pageComponent = null;

  public MiscOptionsPage(VueBasicDialog dialog) {
    super(dialog);
    initComponents();
  }

  /**
   * Controls are only created here and are laid out in getPage. The two radio buttons share one
   * group, so selecting one deselects the other, and the tree field shows 3 until setConfiguration
   * overwrites it.
   */
  protected void initComponents()
  {
    VueBasicDialog dialog = getDialog();
    this.axesCheckBox = dialog.createCheckBox("SHOW_GLOBAL_AXES");
    this.axesSizeSlider = GUIFactory.createSlider();
    this.manipulatorAlignCheckBox = dialog.createCheckBox("MANIPALIGNWITHUCS");
    this.treeLevelField = GUIFactory.createTextField(Integer.toString(3));
    this.treeLevelField.setColumns(8);
    CButtonGroup group = GUIFactory.createButtonGroup();
    this.boundingBoxHighlightButton = getDialog().addRadioButton("HIGHLIGHT_BBOX", group, null);
    this.entityHighlightButton = getDialog().addRadioButton("HIGHLIGHT_ENTITY", group, null);
  }

  public Component getPage()
  {
    // The page is built once and then reused
    if (this.pageComponent != null) {
      return this.pageComponent;
    }

    // Column 1 is a 6dlu indent, and setLeadingColumnOffset(1) starts each row in column 2, so
    // components sit indented under their separators, with column 3 as a 10dlu gap.
    FormLayout layout =
      new FormLayout("6dlu, default:grow, 10dlu, default:grow");

    DefaultFormBuilder builder = new DefaultFormBuilder(layout);

    builder.setLeadingColumnOffset(1);

    builder.setDefaultDialogBorder();
    builder.appendSeparator(getString("DISPLAY"));

    builder.append((Component) this.axesCheckBox);
    builder.nextLine();
    // The listener is added only on the first getPage call, since later calls return the cached
    // panel.
    this.axesSizeSlider.addChangeListener(this);
    CPanel axesPanel = GUIFactory.createPanel(new StackLayout(2, 0, 10, 10));

    axesPanel.add((Component) getDialog().createLabel("SIZE_OF_AXES"));
    axesPanel.add((Component) this.axesSizeSlider);
    builder.append((Component) axesPanel);

    builder.nextLine();
    builder.appendSeparator(getString("MODELTREE"));

    CPanel treePanel = GUIFactory.createPanel(new StackLayout(2, 0, 10, 10));

    treePanel.add((Component) getDialog().createLabel("TREELEVEL"));
    treePanel.add((Component) this.treeLevelField);
    builder.append((Component) treePanel);

    builder.nextLine();
    builder.appendSeparator(getString("MANIPULATOR"));
    builder.nextLine();
    builder.append((Component) this.manipulatorAlignCheckBox);

    builder.nextLine();
    builder.appendSeparator(getString("SELECTION_NOACCKEY"));
    builder.nextLine();
    builder.append((Component) this.boundingBoxHighlightButton);
    builder.nextLine();
    builder.append((Component) this.entityHighlightButton);

    this.pageComponent = builder.getPanel();
    return this.pageComponent;
  }

  public void setReadOnly(boolean readOnly)
  {
    this.axesCheckBox.setEnabled(!readOnly);
    this.axesSizeSlider.setEnabled(!readOnly);
    this.manipulatorAlignCheckBox.setEnabled(!readOnly);
    this.treeLevelField.setEnabled(!readOnly);
    this.boundingBoxHighlightButton.setEnabled(!readOnly);
    this.entityHighlightButton.setEnabled(!readOnly);
  }

  private void applySettings()
  {
    // This dereferences configuration, so setConfiguration must have run before it.
    SMConfiguration smConfiguration = this.configuration.getSMConfiguration();
    smConfiguration.setAxesShow(this.axesCheckBox.isSelected());

    smConfiguration.setAxesSize(this.axesSizeSlider.getIntValue());

    smConfiguration.setManipulatorAlignedWithCurUCS(this.manipulatorAlignCheckBox.isSelected());

    try
    {
      // A non-numeric tree level throws before the setter, so the previous configured value is
      // kept.
      smConfiguration.setExpandTreeLevel(Integer.valueOf(this.treeLevelField.getText()).intValue());
    }
    catch (Exception e) {}

    // Bounding-box highlighting maps to 0 and entity highlighting to 1, the same mapping
    // setConfiguration reads back.
    smConfiguration.setSelHighlight(this.boundingBoxHighlightButton.isSelected() ? 0 : 1);
  }

  public void setConfiguration(Configuration configuration)
  {
    this.configuration = configuration;

    SMConfiguration smConfiguration = this.configuration.getSMConfiguration();
    this.axesCheckBox.setSelected(smConfiguration.isAxesShow());
    // The slider range runs from 0 to the configured maximum and is set before the stored size is
    // applied.
    this.axesSizeSlider.setIntRange(0, smConfiguration.getAxesMaximumSize());
    this.axesSizeSlider.setIntValue(smConfiguration.getAxesSize());

    boolean aligned = smConfiguration.isManipulatorAlignedwithCurUCS();
    this.manipulatorAlignCheckBox.setSelected(aligned);

    int treeLevel = smConfiguration.getExpandTreeLevel();
    this.treeLevelField.setText(treeLevel + "");

    if (smConfiguration.getSelHighlight() == 0) {
      this.boundingBoxHighlightButton.setSelected(true);
    } else
      this.entityHighlightButton.setSelected(true);
  }

  public String getName() {
    return getString("MISCELLANEOUS");
  }

  public String getTitle() {
    return getString("3D-MISCELLANEOUS");
  }

  /**
   * Accepts whole numbers from 0 to 19. For example, "5" passes, while "20", "-1" or "abc" show
   * the range message, focus the field and return false.
   */
  public boolean validateProperties()
  {
    int i;
    try
    {
      int j = Integer.valueOf(this.treeLevelField.getText()).intValue();
      if ((j < 20) && (j > -1)) {
        return true;
      }
      i = 1;
    } catch (NumberFormatException e) {
      i = 1;
    }
    if (i != 0) {
      showValidationError("ENTERRANGEINT", new String[] { "1", "20" }, this.treeLevelField);
      return false;
    }

    return false;
  }

  /**
   * Loads the message by key, fills its placeholders with args through MessageFormat, shows it
   * over the dialog's owner, then focuses and selects the given field so it can be retyped. A null
   * key shows nothing.
   */
  private void showValidationError(String key, Object[] args, CTextComponent field)
  {
    if (key != null) {
      String message = getString(key);
      if (args != null) {
        message = new MessageFormat(message).format(args);
      }
      GUIFactory.createOptionPane().showMessageDialog(getDialog().getOwnerComponent(), message, Resources.loadFrameString("JVUE_SHORTNAME"), 2);

      if (field != null) {
        field.requestFocus();
        field.selectAll();
      }
    }
  }

  public void updateProperties() {
    applySettings();
  }

  public void stateChanged(EventObject event) {
    // Slider moves go into the configuration at once, not held until updateProperties; this needs
    // setConfiguration to have run.
    if (event.getSource() == this.axesSizeSlider)
      this.configuration.getSMConfiguration().setAxesSize(this.axesSizeSlider.getIntValue());
  }
}
