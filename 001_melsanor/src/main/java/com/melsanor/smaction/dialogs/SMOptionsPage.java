/*
 * Provides a 3D rendering options page that reads and writes the SMConfiguration held inside a
 * Configuration. initialize creates the controls, getPage lays them out once in a JGoodies form
 * and caches the result, setConfiguration loads values into the controls, and updateProperties
 * writes them back. The dynamic rendering combo lists bounding box before fast frame, so its
 * indexes 5 and 6 stand for the stored modes 6 and 5, and the two switch statements keep that
 * mapping in both directions. getChildren supplies the sub-pages under this page, creating them on
 * first request.
 */
package com.melsanor.smaction.dialogs;

import com.melsanor.common.Configuration;
import com.melsanor.common.SMConfiguration;
import com.melsanor.dialogs.PageNode;
import com.melsanor.dialogs.AbstractDialogBase;
import com.melsanor.dialogs.VueBasicDialog;
import com.melsanor.gui.CCheckBox;
import com.melsanor.gui.CComboBox;
import com.melsanor.gui.CLabel;
import com.melsanor.gui.CPanel;
import com.melsanor.gui.CSlider;
import com.melsanor.gui.GUIFactory;
import com.melsanor.util.JavaVendor;
import com.melsanor.vueaction.dialogs.AbstractConfigPage;
import com.jgoodies.forms.builder.DefaultFormBuilder;
import com.jgoodies.forms.layout.FormLayout;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;

public class SMOptionsPage extends AbstractConfigPage
{
  private CCheckBox smoothShadingCheck;
  private CCheckBox backFaceCheck;
  private CCheckBox triStripCheck;
  private CSlider frameRateSlider;
  private CLabel lowLabel;
  private CLabel highLabel;
  private CComboBox dynRenderingCombo;
  // Dynamic rendering modes as stored in the configuration
  public static final int DYN_CURRENT_MODE = 0;
  public static final int DYN_FLAT_SHADING = 1;
  public static final int DYN_WIRE_POLYGONS = 2;
  public static final int DYN_WIRE_FRAME = 3;
  public static final int DYN_POINTS = 4;
  public static final int DYN_BOUNDING_BOX = 6;
  public static final int DYN_FAST_FRAME = 5;
  /**
   * Written to setHeavyWeight even on Mac, where getPage does not show it.
   */
  private CCheckBox heavyWeightCheck;
  private Configuration configuration = null;
  /**
   * Cache for the laid-out page built by getPage.
   */
  private Component page = null;
  private PageNode[] children = null;

  public SMOptionsPage(VueBasicDialog d)
  {
    super(d);
    initialize();
  }
  
  protected void initialize()
  {
    VueBasicDialog dialog = getDialog();
    smoothShadingCheck = dialog.createCheckBox("SMOUTH_SHADING");
    backFaceCheck = dialog.createCheckBox("BACK_FACE_RMOVAL");
    triStripCheck = dialog.createCheckBox("TRISTRIP");
    dynRenderingCombo = GUIFactory.createComboBox();
    // This item order fixes the indexes used by both switch statements, so reordering items means
    // updating both mappings.
    dynRenderingCombo.addItem( getString("CURRENT_MODE") );
    dynRenderingCombo.addItem( getString("FLAT_SHADING") );
    dynRenderingCombo.addItem( getString("WIRE_POLYGONS") );
    dynRenderingCombo.addItem( getString("DM_WIRE_FRAME") );
    dynRenderingCombo.addItem( getString("DM_POINTS") );
    dynRenderingCombo.addItem( getString("DM_BOUNDING_BOX") );
    dynRenderingCombo.addItem( getString("DM_FAST_FRAME") );
    lowLabel = dialog.createLabel("LOW");
    highLabel = dialog.createLabel("HIGH");
    frameRateSlider = GUIFactory.createSlider();
    frameRateSlider.setIntRange(0, 10);
    frameRateSlider.setPreferredSize(new Dimension(160, 20));
    heavyWeightCheck = dialog.createCheckBox("OPTIMIZED_RENDERING_ENABLE");
  }

  /**
   * The form is built on the first call only; later calls return the same component.
   */
  public java.awt.Component getPage()
  {
    if (page != null)
    {
      return page;
    }
    // Three columns: a 6dlu indent, a growing content column and a 10dlu right margin. The leading
    // offset of 1 places each row in the content column.
    FormLayout l = new FormLayout("6dlu, default:grow, 10dlu");
    DefaultFormBuilder b = new DefaultFormBuilder(l);
    b.setLeadingColumnOffset(1);
    b.setDefaultDialogBorder();
    b.appendSeparator( getString("RENDERING") );
    b.append((Component) smoothShadingCheck);
    b.nextLine();
    b.append((Component) backFaceCheck);
    b.nextLine();
    b.append((Component) triStripCheck);
    b.nextLine();
    b.appendSeparator( getString( "DYNAMIC_RENDERING") );
    CPanel p = createDynamicRenderingPanel();
    b.append((Component) p);
    b.nextLine();
    b.appendSeparator( getString( "FRAME_RATE") );
    p = createFrameRatePanel();
    // Spans two columns, the content column and the right margin.
    b.append((Component) p, 2);
    // The optimized rendering section is left out on Mac.
    if (! JavaVendor.isMac())
    {
      b.nextLine();
      b.appendSeparator( getString("OPTIMIZED_RENDERING") );
      b.append((Component) heavyWeightCheck);
    }
    page = b.getPanel();
    return page;
  }

  private CPanel createDynamicRenderingPanel()
  {
    final CPanel p = GUIFactory.createPanel(new BorderLayout(5, 5));
    p.setBorder(GUIFactory.createEmptyBorder(AbstractDialogBase.EMPTY_INSETS));
    p.add(dynRenderingCombo, BorderLayout.CENTER);
    return p;
  }

  private CPanel createFrameRatePanel()
  {
    final CPanel p = GUIFactory.createPanel(new BorderLayout(5, 5));
    p.setBorder(GUIFactory.createEmptyBorder(AbstractDialogBase.EMPTY_INSETS));
    p.add(lowLabel, BorderLayout.WEST);
    p.add(highLabel, BorderLayout.EAST);
    p.add(frameRateSlider, BorderLayout.CENTER);
    return p;

  }

  /**
   * Enables or disables the rendering controls for both values of readOnly; heavyWeightCheck is
   * switched separately through enableHeavyWeight.
   */
  public void setReadOnly(boolean readOnly)
  {
    frameRateSlider.setEnabled(!readOnly);
    smoothShadingCheck.setEnabled(!readOnly);
    backFaceCheck.setEnabled(!readOnly);
    triStripCheck.setEnabled(!readOnly);
    dynRenderingCombo.setEnabled(!readOnly);

    // call superclass method
    super.setReadOnly(readOnly);
  }

  public void enableHeavyWeight(boolean heavy)
  {
    heavyWeightCheck.setEnabled(heavy);
  }

  /**
   * configuration is dereferenced, so setConfiguration must have run first.
   */
  private void applyToConfiguration()
  {
    SMConfiguration smc = configuration.getSMConfiguration();
    smc.setSmoothShading( smoothShadingCheck.isSelected() );
    smc.setBackFaceRemoval( backFaceCheck.isSelected() );
    smc.enableTriStrip( triStripCheck.isSelected() );
    // map the combo box index to the rendering mode
    int index = 0;
    // For example, combo index 5 stores 6 (DYN_BOUNDING_BOX); index 0 or an unlisted index stores
    // 0 (DYN_CURRENT_MODE).
    switch (dynRenderingCombo.getSelectedIndex())
    {
      case 1: 
        index = DYN_FLAT_SHADING;
        break;
      case 4: 
        index = DYN_POINTS;
        break;
      case 5: 
        index = DYN_BOUNDING_BOX;
        break;
      case 3: 
        index = DYN_WIRE_FRAME;
        break;
      case 2: 
        index = DYN_WIRE_POLYGONS;
        break;
      case 6: 
        index = DYN_FAST_FRAME;
        break;
    }
    smc.setDynRendering( index );
    smc.setPreferredFrameRate( frameRateSlider.getIntValue() );
    smc.setHeavyWeight(heavyWeightCheck.isSelected());
  }

  public void setConfiguration(Configuration config)
  {
    configuration = config;
    SMConfiguration smc = configuration.getSMConfiguration();
    smoothShadingCheck.setSelected( smc.isSmoothShading() );
    backFaceCheck.setSelected( smc.isBackFaceRemoval() );
    triStripCheck.setSelected( smc.isTriStripEnabled() );

    // map the rendering mode to the combo box index
    int n = - 1;
    // For example, a stored 5 (DYN_FAST_FRAME) selects combo index 6; an unlisted stored value
    // leaves n at -1.
    switch (smc.getDynRendering())
    {
      case DYN_CURRENT_MODE: 
        n = 0;
        break;
      case DYN_FLAT_SHADING: 
        n = 1;
        break;
      case DYN_POINTS: 
        n = 4;
        break;
      case DYN_BOUNDING_BOX: 
        n = 5;
        break;
      case DYN_WIRE_FRAME: 
        n = 3;
        break;
      case DYN_WIRE_POLYGONS: 
        n = 2;
        break;
      case DYN_FAST_FRAME: 
        n = 6;
        break;
    }
    dynRenderingCombo.setSelectedIndex( n );
    frameRateSlider.setIntValue( smc.getPreferredFrameRate() );
    heavyWeightCheck.setSelected(smc.isHeavyWeight());
    // The superclass receives the configuration only after this page's controls are loaded.
    super.setConfiguration( config );
  }

  public String getTitle()
  {
    return getString("3D");
  }

  /**
   * Child pages are created once and reused; the array order model, PMI filter, color, background,
   * misc sets their order under this page.
   */
  public PageNode[] getChildren()
  {
    if (children == null)
    {
      ModelOptionsPage m = new ModelOptionsPage( getDialog() );
      PMIFilterOptionsPage p = new PMIFilterOptionsPage( getDialog() );
      MiscOptionsPage mis = new MiscOptionsPage( getDialog() );
      Color3DOptionsPage col = new Color3DOptionsPage( getDialog() );
      BackgroundOptionsPage back = new BackgroundOptionsPage( getDialog() );
      children = new PageNode[]
      {
        m, p, col, back, mis
      };
    }
    return children;
  }

  public void updateProperties()
  {
    applyToConfiguration();
  }
}
