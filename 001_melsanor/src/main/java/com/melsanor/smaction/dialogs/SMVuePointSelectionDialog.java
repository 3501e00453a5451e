/*
 * Lets the user choose how a picked point is found: vertex, edge, face, mid-edge or arc centre,
 * through radio buttons added to the measure dialog's content. The chosen kind lives in
 * selectionType. open restores it from the profile entry SMView/PointSelection (default 0), checks
 * the matching button and applies its snap options, and close writes it back. Each radio click
 * updates the snap options and the kind. When a picked entity is added, the view recentres on its
 * hit point for edges or its snap point otherwise.
 */
package com.melsanor.smaction.dialogs;

import com.melsanor.core.PAN_CtlPoint;
import com.melsanor.gui.CButtonGroup;
import com.melsanor.gui.CPanel;
import com.melsanor.gui.CRadioButton;
import com.melsanor.gui.GUIFactory;
import com.melsanor.gui.StackLayout;
import com.melsanor.util.Resources;
import com.melsanor.vueframe.VueFrame;

import java.awt.Component;
import java.awt.Graphics;
import java.awt.event.ActionEvent;

public class SMVuePointSelectionDialog
  extends SMVueMeasureDialog
{
  private CRadioButton vertexButton;
  private CRadioButton edgeButton;
  private CRadioButton faceButton;
  private CRadioButton midEdgeButton;
  private CRadioButton arcCenterButton;
  private CButtonGroup buttonGroup;
  /**
   * Values 0 to 4 match the radio buttons as dispatched in dialogAction; -1 is stored after an
   * action from any other control.
   */
  private short selectionType = 0;
  
  public SMVuePointSelectionDialog(VueFrame frame, String name)
  {
    super(frame, name, null, null);
    setResizable(true);
    createRadioButtons();
  }
  
  public void open()
  {
    super.open(false);
    // The saved integer is cast to short unchecked; a value outside 0 to 4 leaves every radio
    // button unselected in selectButton.
    this.selectionType = ((short)getBean().getProfile().getInteger("SMView", "PointSelection", 0));
    selectButton(this.selectionType);
    enableSnapType(this.selectionType);
  }
  
  public void close()
  {
    // Saves whatever selectionType holds, including -1 after an action from a non-radio control,
    // so that value is what the next open restores.
    getBean().getProfile().addInteger("SMView", "PointSelection", this.selectionType);
    super.close();
  }
  
  public void reset()
  {
    // reset and setAddDimensions(false) both end in close, so they also save the selection kind.
    close();
  }
  
  protected void selectButton(short type)
  {
    switch (type)
    {
    case 1: 
      this.edgeButton.setSelected(true);
      break;
    case 4: 
      this.faceButton.setSelected(true);
      break;
    case 2: 
      this.midEdgeButton.setSelected(true);
      break;
    case 0: 
      this.vertexButton.setSelected(true);
      break;
    case 3: 
      this.arcCenterButton.setSelected(true);
    }
  }
  
  protected boolean isMouseToolsActive()
  {
    return true;
  }
  
  public boolean isAddDimensions()
  {
    return true;
  }
  
  public void setAddDimensions(boolean addDimensions)
  {
    if (!addDimensions) {
      close();
    }
  }
  
  public void draw(Graphics graphics) {}
  
  protected void applyCalibration(double value) {}
  
  /**
   * Edge (1) gives mode 2 and a last argument of 1, face (4) gives mode 1 and 0, and every other
   * type gives mode 0 and 0; for example mid-edge (2) calls setSnapOptions2(2, true, 0, 0).
   */
  protected boolean enableSnapType(short type)
  {
    int mode = 0;
    if (type == 1) {
      mode = 2;
    } else if (type == 4) {
      mode = 1;
    }
    return super.setSnapOptions2(type, true, (byte)mode, type == 1 ? 1 : 0);
  }
  
  protected void dialogAction(ActionEvent event)
  {
    Object source = event.getSource();
    // Snap options are applied before selectionType changes; unrecognised sources go to the base
    // handler and then set the kind to -1.
    if (source == this.vertexButton)
    {
      enableSnapType((short)0);
      this.selectionType = 0;
    }
    else if (source == this.edgeButton)
    {
      enableSnapType((short)1);
      this.selectionType = 1;
    }
    else if (source == this.faceButton)
    {
      enableSnapType((short)4);
      this.selectionType = 4;
    }
    else if (source == this.midEdgeButton)
    {
      enableSnapType((short)2);
      this.selectionType = 2;
    }
    else if (source == this.arcCenterButton)
    {
      enableSnapType((short)3);
      this.selectionType = 3;
    }
    else
    {
      super.dialogAction(event);
      this.selectionType = -1;
    }
  }
  
  public short getCurrentEntityType()
  {
    return this.selectionType;
  }
  
  protected int addEntityInfo(EntityInfo info, boolean flag)
  {
    // The point is taken before the base call and the recentre happens after it; edges use the hit
    // point, other kinds the snap point, and a null point skips recentring.
    PAN_CtlPoint point = getCurrentEntityType() == 1 ? info.getHitPoint() : info.getSnapPoint();
    int result = super.addEntityInfo(info, flag);
    if (point != null) {
      getBean().getController().get3DController().recenter(point, true);
    }
    return result;
  }
  
  protected void createRadioButtons()
  {
    // The button labels come from the "VueDialog" bundle
    String previousBundle = Resources.getBundleName();
    // The bundle name is process-wide state, so the previous name is saved here and restored once
    // the buttons exist, keeping later lookups on their usual bundle.
    Resources.setBundleName("VueDialog");
    
    this.buttonGroup = GUIFactory.createButtonGroup();
    this.vertexButton = addRadioButton("VERTEX", this.buttonGroup, this);
    this.edgeButton = addRadioButton("EDGE", this.buttonGroup, this);
    this.faceButton = addRadioButton("FACE", this.buttonGroup, this);
    this.midEdgeButton = addRadioButton("MIDEDGE", this.buttonGroup, this);
    this.arcCenterButton = addRadioButton("ARC_CENTER", this.buttonGroup, this);
    
    Resources.setBundleName(previousBundle);
  }
  
  protected void buildDialog()
  {
    super.buildDialog();
    // Stacks the five radio buttons in a borderless panel added after the base dialog's content.
    CPanel buttonPanel = GUIFactory.createPanel(new StackLayout(1));
    buttonPanel.setBorder(null);
    buttonPanel.add((Component)this.vertexButton);
    buttonPanel.add((Component)this.edgeButton);
    buttonPanel.add((Component)this.faceButton);
    buttonPanel.add((Component)this.midEdgeButton);
    buttonPanel.add((Component)this.arcCenterButton);
    addCenterComponent(buttonPanel);
  }
}
