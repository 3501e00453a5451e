/*
 * Lets the user pick a line color for markup entities from a combo box driven by a
 * modify-line-color action, and applies the choice only when the first button is pressed.
 * buildDialog creates the action before attaching the combo to it, and close detaches the combo
 * again. Applying writes the color into the selection's spec and the bean's default spec, updates
 * the selection and broadcasts a property event for the active markup.
 */
package com.melsanor.mrkaction.dialogs;

import com.melsanor.dialogs.VueBasicDialog;
import com.melsanor.gui.CComboBox;
import com.melsanor.gui.CLabel;
import com.melsanor.gui.CPanel;
import com.melsanor.gui.GUIFactory;
import com.melsanor.gui.StackLayout;
import com.melsanor.markupbean.MarkupBean;
import com.melsanor.markupbean.MarkupEntity;
import com.melsanor.markupbean.MarkupEntitySpec;
import com.melsanor.markupbean.event.MarkupEvent;
import com.melsanor.mrkaction.MrkActionModifyLineColor;
import com.melsanor.vueframe.VueFrame;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Insets;

/**
 * Shows a dialog to pick the line color of the selected markup entities.
 *
 */
public class LineColorDialog extends VueBasicDialog
{

    private CComboBox colorComboBox = GUIFactory.createComboBox();
    
    /**
     * Stays null until buildDialog runs initAction, so detachView checks it before use.
     */
    private MrkActionModifyLineColor modifyAction = null;
    
    
    /**
     * Constructor.
     *
     * @param frame the parent frame
     */
    public LineColorDialog(VueFrame frame)
    {
        super(frame, "MARKUP_ENTITY_LINE_COLOR");
        
    }
    
    
    private final void initAction()
    {
       VueFrame frame = getFrame();	
       modifyAction = new LineColorDialogAction(this);
       // The dialog applies the color itself in applyColor when the first button is pressed,
       // rather than leaving it to the action.
       modifyAction.setApplyImmediately(false);
       modifyAction.setFrame(frame);
       
    }
    
    
    /**
     * @see VueBasicDialog#buildDialog
     */
    @Override
    public void buildDialog()
    {
        super.buildDialog();
        
        initAction();
        
        CLabel lblColor = createLabel("LINECOLOR");
        CPanel PanelColor = GUIFactory.createPanel(new StackLayout(2, 4, 4, 6));
        PanelColor.setBorder(GUIFactory.createEmptyBorder(new Insets(0, 0, 2, 0)));
        PanelColor.add((Component) lblColor);
        PanelColor.add((Component) colorComboBox);
        
        
        // Must follow initAction, since attachView calls the action without a null check.
        attachView();
        adjustComboHeight();
        
        addCenterComponent(PanelColor);
    }

    /*
     * Make our combo box a more standard size
     */
    private void adjustComboHeight()
    {
        Dimension d = colorComboBox.getPreferredSize();
        // Only the height is fixed; the width keeps the preferred value computed after attachView.
        d.height = 29;
        colorComboBox.setPreferredSize(d);
    }
    
    
    /**
     * @see VueBasicDialog#buttonAction
     */
    public void buttonAction(int buttonID)
    {
        // Button 0 applies the color and closes with a true result, and button 1 closes with
        // false; any other ID does nothing.
        switch (buttonID)
        {
            case 0:
                applyColor();
                setResult(true);
                close();
                break;
            case 1:
                setResult(false);
                close();
                break;
        }
    }
    
    
    /**
     * close the dialog
     */
    public void close()
    {
        super.close();	
        detachView();
    }
    
    
    /*
     * Attach our combo box to the action
     */
    private void attachView()
    {
    	modifyAction.addViewToContext(colorComboBox);
        modifyAction.updateData();
        modifyAction.viewActivated();
    }

    /*
     * Detach our combo box from the action
     */
    public void detachView()
    {
        if (modifyAction != null)
        {
            modifyAction.removeViewFromContext(colorComboBox);
        }
    }

    
    /**
     * Applies the selected color to the current spec and notifies the listeners.
     */
    private void applyColor()
    {
        
    	MarkupBean markupBean = this.getBean().getMarkupBean();
    	MarkupEntitySpec spec = findEntitySpec();
    	Color selectedColor = modifyAction.getSelectedLineColor();
    	// The color goes both to the spec found for the selection and to the bean's default spec,
    	// so entities created later also get it.
    	spec.setColor(selectedColor);
    	markupBean.getMarkupEntitySpec().setColor(selectedColor);
        
        // Pushes the updated spec onto the current selection before any mode change or
        // notification.
        markupBean.selectionSetSpec(spec);
        char mode = markupBean.getActionMode();
        // In mode 'A' the entity class and the mode are set again, now with the default spec
        // already carrying the new color.
        if (mode == 'A')
        {
            
            markupBean.setMarkupEntityClass(markupBean.getMarkupEntityName());
            markupBean.setActionMode('A', false);	
    		
        }
        
        // As the last step, listeners get a MARKUPSETPROPERTY event carrying the active markup,
        // after all spec changes are in place.
        MarkupEvent markupEvent = new MarkupEvent(markupBean, MarkupEvent.MARKUPSETPROPERTY, markupBean.getActiveMarkup());
        markupBean.getMarkupBroadcaster().notifyListeners(markupEvent);
    }
    
    
    
    
    /**
     * return the current spec based upon the selection
     * @return 		the spec or null
     */
    private MarkupEntitySpec findEntitySpec()
    {
        MarkupBean bean = this.getBean().getMarkupBean();
        if (bean == null)
            return null;

        MarkupEntitySpec spec = null;
        MarkupEntity entity = bean.selectionGetEntity();

        // With nothing selected the bean's default spec is used; otherwise the selected entity's
        // own spec is used.
        if (entity == null)
            spec = bean.getMarkupEntitySpec();
        else
            spec = bean.getMarkupEntitySpec(entity);

        return spec;
    }
}
