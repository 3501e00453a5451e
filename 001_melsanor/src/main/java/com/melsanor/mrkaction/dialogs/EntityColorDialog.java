/*
 * Edits the line color, fill color and fill type of the selected markup entity through three combo
 * boxes, each bound to a modify action; with nothing selected it edits the default entity spec
 * instead. buildDialog first takes a snapshot of the current spec and the undo depth, then
 * attaches the combos to their actions, so edits take effect as they are made. Cancel writes the
 * snapshot back and undoes the steps added since the dialog opened, while OK keeps the edits. Both
 * buttons detach the combos and close the dialog.
 */
package com.melsanor.mrkaction.dialogs;

import com.melsanor.dialogs.VueBasicDialog;
import com.melsanor.gui.CComboBox;
import com.melsanor.gui.CPanel;
import com.melsanor.gui.GUIFactory;
import com.melsanor.markupbean.MarkupBean;
import com.melsanor.markupbean.MarkupEntity;
import com.melsanor.markupbean.MarkupEntitySpec;
import com.melsanor.mrkaction.MrkActionModifyFillColor;
import com.melsanor.mrkaction.MrkActionModifyFillType;
import com.melsanor.mrkaction.MrkActionModifyLineColor;
import com.melsanor.vueframe.VueFrame;

import java.awt.Color;
import java.awt.Component;
import java.awt.GridLayout;

/**
 * Line and Fill modification dialog.
 */
public class EntityColorDialog
		extends VueBasicDialog{

	private CComboBox lineColorCombo = GUIFactory.createComboBox();
	private CComboBox fillColorCombo = GUIFactory.createComboBox();
	private CComboBox fillTypeCombo = GUIFactory.createComboBox();

	private MrkActionModifyFillColor fillColorAction;
	private MrkActionModifyFillType fillTypeAction;
	private MrkActionModifyLineColor lineColorAction;

	private int undoDepth;
	private Color originalLineColor;
	private Color originalFillColor;
	private int originalFillType;


	/**
	 * Creates the entity color dialog.
	 */
	public EntityColorDialog(VueFrame frame){
		super(frame, "ENTCOLOR");
	}



	/**
	 * Must run before addViews, which uses the three action fields. The undo depth recorded here
	 * is the point restoreEntitySpec later rolls back to.
	 */
	private final void loadEntitySpec(){

		VueFrame frame = getFrame();
		MarkupBean mb;

		fillColorAction = new EntityFillColorAction(this);
		fillColorAction.setFrame(frame);

		fillTypeAction = new MrkActionModifyFillType();
		fillTypeAction.setFrame(frame);

		lineColorAction = new EntityLineColorAction(this);
		lineColorAction.setFrame(frame);

		//------------------------------------------------------------
		mb = getBean().getMarkupBean();
		undoDepth = mb.getUndoDepth();
		MarkupEntity entity = mb.selectionGetEntity();
		MarkupEntitySpec spec;

		// With no selected entity the default spec is read, the same choice restoreEntitySpec
		// makes, so the snapshot and the restore target match.
		if(entity == null){
			spec = mb.getMarkupEntitySpec();
		}
		else{
			spec = mb.getMarkupEntitySpec(entity);
		}

		originalLineColor = spec.getColor();
		originalFillColor = spec.getFillColor();
		originalFillType = spec.getFillType();
	}



	public void buildDialog(){

		super.buildDialog();

		//------------------------------------------------------------
		loadEntitySpec();

		//------------------------------------------------------------
		CPanel panel = GUIFactory.createPanel();

		//------------------------------------------------------------
		lineColorCombo.setMaximumRowCount(5);
		fillColorCombo.setMaximumRowCount(5);
		fillTypeCombo.setMaximumRowCount(2);

		//------------------------------------------------------------
		panel.add((Component)createRowPanel("LINECOLOR", lineColorCombo));
		panel.add((Component)createRowPanel("FILLCOLOR", fillColorCombo));
		panel.add((Component)createRowPanel("FILLTYPE", fillTypeCombo));

		// Two columns by two rows hold the three row panels, leaving one cell empty.
		panel.setLayout(new GridLayout(2, 2, 20, 20));

		//------------------------------------------------------------
		addViews();

		addCenterComponent(panel);
	}



	/**
	 * Index 0 keeps the edits; index 1 restores the snapshot first. Either index detaches the
	 * combos and closes.
	 */
	public void buttonAction(int buttonIndex){
		switch(buttonIndex){

		case 0:
			setResult(true);
			break;

		case 1:
			restoreEntitySpec();
			setResult(false);
			break;

		}

		removeViews();

		close();
	}



	private void addViews(){

		fillColorAction.addViewToContext(fillColorCombo);
		fillColorAction.updateData();
		fillColorAction.viewActivated();

		fillTypeAction.addViewToContext(fillTypeCombo);
		fillTypeAction.updateData();
		fillTypeAction.viewActivated();

		lineColorAction.addViewToContext(lineColorCombo);
		lineColorAction.updateData();
		lineColorAction.viewActivated();
	}



	/**
	 * Each action is null-checked so this can be called before buildDialog has created them.
	 */
	public void removeViews(){

		if(fillColorAction != null){
			fillColorAction.removeViewFromContext(fillColorCombo);
		}

		if(fillTypeAction != null){
			fillTypeAction.removeViewFromContext(fillTypeCombo);
		}

		if(lineColorAction != null){
			lineColorAction.removeViewFromContext(lineColorCombo);
		}
	}



	private void restoreEntitySpec(){

		MarkupBean markupBean = getBean().getMarkupBean();
		MarkupEntity markupEntity = markupBean.selectionGetEntity();
		MarkupEntitySpec markupEntitySpec;

		if(markupEntity == null){
			markupEntitySpec = markupBean.getMarkupEntitySpec();
		}
		else{
			markupEntitySpec = markupBean.getMarkupEntitySpec(markupEntity);
		}

		markupEntitySpec.setColor(originalLineColor);
		markupEntitySpec.setFillColor(originalFillColor);
		markupEntitySpec.setFillType(originalFillType);

		markupBean.selectionSetSpec(markupEntitySpec);
		// Rolls back only the steps added while the dialog was open: opened at depth 3 and now at
		// 5 gives undo(2).
		markupBean.undo(markupBean.getUndoDepth() - undoDepth);
	}



}
