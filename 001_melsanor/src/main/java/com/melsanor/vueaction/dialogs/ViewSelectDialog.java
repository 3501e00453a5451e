package com.melsanor.vueaction.dialogs;

import com.melsanor.core.PAN_VIEW;
import com.melsanor.dialogs.VueBasicDialog;
import com.melsanor.gui.CComboBox;
import com.melsanor.gui.CPanel;
import com.melsanor.gui.GUIFactory;
import com.melsanor.vueframe.VueFrame;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Insets;

/**
 * The combo holds the default entry at index 0, followed by the views in array order. Combo index
 * therefore equals view index plus 1.
 */
public class ViewSelectDialog extends VueBasicDialog
{
	/** Contains the Views that the VueFrame currently holds. */
   protected PAN_VIEW[] views = null;
   
   /** Contains the total number of Views that the VueFrame currently holds. */
   protected int viewCount = 0;
   
   /** Contains the combo box used to keep the list of views. */
   private CComboBox viewCombo = GUIFactory.createComboBox();
  

   /** Constructs a View Select Dialog object. */
   public ViewSelectDialog(VueFrame frame)
   {
      super(frame, "SELVIEW", false);
      
      createComponents();
      
      center();
   }
   
   
   /** Initializes the ViewSelectDialog components. */
   protected void createComponents()
   {
      viewCombo = GUIFactory.createComboBox();
      viewCombo.setMaximumRowCount(3);
   }


   /** Adds the combo box to the center of the dialog.
    */
   public void buildDialog()
   {     
      super.buildDialog();
      
      CPanel pan = GUIFactory.createPanel(new BorderLayout());
      
      pan.setBorder(GUIFactory.createEmptyBorder(new Insets(0, 0, 50, 0)));
      
      pan.add((Component) viewCombo);
      
      addCenterComponent(pan);
   }
   
   
	/** Stores the given PAN_VIEW[] and adds the default view and 
	 * 	the given views to the list. 
	 * 	@param newViews contains the available views in the drawing.
	 */   
   public void setViews(PAN_VIEW[] newViews)
   {
      views = newViews;
      // A null array is treated as zero views, which leaves only the default entry.
      viewCount = ((views == null) ? 0 : views.length);
      
      viewCombo.addItem(getResourceString("DEFVIEW"));

      for(int i = 0; i < viewCount; i++)
      {
         viewCombo.addItem(new ViewComboItem(this, views[i]));
      }
   }

   
	/** Finds the PAN_VIEW in the dialog and selects it if it exists, 
	 *  if it is not found, selects the default View.
	 *  @param viewToSelect is the PAN_VIEW which is to be selected. 
   */
   public void selectView(PAN_VIEW viewToSelect)
   {
      int i = 0;
      boolean foundView = false;

      for(i = 0; i < viewCount; i++)
      {
         // A match needs both an equal ID and a name equal ignoring case. viewToSelect must not be
         // null.
         if(viewToSelect.getID() == views[i].getID())
         {
            if((viewToSelect.getName()).equalsIgnoreCase(views[i].getName()))
            {
               foundView = true;
               break;
            }
         }
      }

      if(foundView)
      {
         // Adds 1 to skip the default entry. For example, view 2 is combo index 3.
         viewCombo.setSelectedIndex(i + 1);
      }
      else
      {
         viewCombo.setSelectedIndex(0);
      }
   }
   
   
 
   /** Gets the PAN_VIEW that is selected in the list.
    * 	@return the selected PAN_VIEW.
    */
   public PAN_VIEW getSelectedView()
   {
      // Index 0 (the default entry) and -1 (no selection) both give null.
      return ((viewCombo.getSelectedIndex() <= 0) ? null : views[viewCombo.getSelectedIndex() - 1]);
   }

   
	/**  Gets the index of the selected View.
	 *   @return the index of the selected view.
	 */
   public int getSelectedViewIndex()
   {
      // Returns -1 for the default entry and -2 when nothing is selected. Combo index 3 gives view
      // index 2.
      return (viewCombo.getSelectedIndex() - 1);
   }
 
}
