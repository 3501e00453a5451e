/*
 * Adds a menu action that lets the user pick bill-of-material attributes and shows the resulting
 * table in a dialog, mirrored to collaboration peers. choiceAction runs an optional scope prompt,
 * then an attribute prompt, and broadcasts the chosen names, headers and scope before it opens the
 * local dialog. Peers whose view is locked receive the same three-element array in
 * onCollaborationEvent and open a read-only copy. A null payload, sent from onDialogClosing, tells
 * them to close it. Enabling follows the collaboration lock state, view changes and whether the
 * current page holds components.
 */
package com.melsanor.ecadaction;

import com.melsanor.collaboration.event.CollaborationEvent;
import com.melsanor.core.PAN_CtlFileInfo;
import com.melsanor.core.RemoteModelEvent;
import com.melsanor.ecadaction.dialogs.BillOfMaterialDialog;
import com.melsanor.ecadaction.dialogs.BomGenerateDialog;
import com.melsanor.ecadaction.dialogs.ScopeDialog;
import com.melsanor.vueaction.VueActionMultiMenu;
import com.melsanor.vuebean.Vue2DController;
import com.melsanor.vuebean.VueBean;
import com.melsanor.vuebean.event.VueEvent;
import com.melsanor.vuebean.event.VueModelEvent;

public class EcadActionViewBillOfMaterial extends VueActionMultiMenu
{
	private static final String[] billOfMaterialMenuIds = 
	{
		"ECAD_BILL_OF_MATERIAL"
	};
	
	/**
	 * Holds the last dialog opened, either locally or from a remote event. It is not cleared on
	 * close, so choiceAction checks isShowing as well as null.
	 */
	private BillOfMaterialDialog billOfMaterialDialog = null;
	
	public EcadActionViewBillOfMaterial()
	{
		super(null, null, billOfMaterialMenuIds, null);
		setItemView((byte) 0, 3);		
		setCollaborationEventListener(true);
		setViewListener(true);
	}
	
	public void choiceAction(int choiceIndex)
	{
  		// Acts as a toggle: with no dialog showing it starts the prompt sequence, otherwise it
  		// closes the open dialog.
  		if (this.billOfMaterialDialog == null || !this.billOfMaterialDialog.isShowing())
		{
			//By the "true", the current page scope will be used in bom dialog.
			boolean isCurrent = true;
			PAN_CtlFileInfo fileInfo = getPerformer().getFileInfo();
			// The scope prompt appears only for files with more than one page and this hint bit
			// set. Otherwise the current-page scope is kept, so a single-page file never sees the
			// prompt.
			if ((fileInfo.getPagesNumber() > 1) &&
				((fileInfo.getHints() & 0x80000) != 0))
			{
				ScopeDialog scope = new ScopeDialog(getFrame());
				scope.show();
				boolean result = scope.getResult();
				if (!result)
				{
					return;
				}
				isCurrent = scope.isCurrentPageScope();
			}
	
			// The second argument is the inverse of the scope flag, so true means the whole-file
			// scope was chosen.
			BomGenerateDialog dialog1 = new BomGenerateDialog(getFrame(), !isCurrent);
			dialog1.show();
			boolean result1 = dialog1.getResult();
			if (result1)
			{	
				String[] propertyNames = dialog1.getSelectedAttributes();
				// An accepted prompt with no attributes selected ends here, with nothing broadcast
				// or opened.
				if (propertyNames == null || propertyNames.length <= 0)
				{
					return;
				}
				String[] headers = dialog1.getRefDesName();
				//notify the collaboration listener to display bom dialog.
				notifyDialogEvent(new Object[]{propertyNames, headers, new Boolean(isCurrent)});
				this.billOfMaterialDialog = new BillOfMaterialDialog(getFrame(), !isCurrent);
				addDialogListener(this.billOfMaterialDialog);
				this.billOfMaterialDialog.setPropertyNames(propertyNames);
				this.billOfMaterialDialog.setHeaders(headers);
				this.billOfMaterialDialog.show();
			}
		}
		else
		{
			this.billOfMaterialDialog.close();
			closeDialog();
		}
	}
	
	protected void onDialogClosing() 
	{
		// Clears the checked state of menu choice 0 and sends a null payload, which peers treat as
		// a request to close their copy.
		setChoice(0, false);
		notifyDialogEvent(null);
	}
	
	private void closeDialog()
	{
		if (this.billOfMaterialDialog != null)
		{
			this.billOfMaterialDialog.close();
		}
	}
	
    private void notifyDialogEvent(Object param)
    {
        // Fire event...
        VueModelEvent e = new VueModelEvent(VueModelEvent.ONBILLOFMATERIAL, this, null, param);
        getPerformer().getVueEventBroadcaster().notifyListeners(e);
    }
    
    public void onCollaborationEvent(CollaborationEvent event)
    {
        switch (event.getEvent())
        {
        case CollaborationEvent.ONJOINSESSION:
        case CollaborationEvent.ONLEAVESESSION:
        case CollaborationEvent.ONGRANTCONTROL:
        case CollaborationEvent.ONLOCKUNLOCKVIEW:
        	setEnabledByCurrentState();
        	break;
        case CollaborationEvent.ONREMOTEMODELEVENT:
			// Only a view locked in collaboration mode mirrors the controlling side. The cast
			// assumes a remote model event carries a RemoteModelEvent as its parameter.
			if (isInClbModeAndViewLocked() && ((RemoteModelEvent)event.getParameter()).getEvent() == RemoteModelEvent.ONBILLOFMATERIAL)
			{
				Object obj = ((RemoteModelEvent)event.getParameter()).getParameter();
				if (obj == null)
				{
					if (this.billOfMaterialDialog != null)
					{
						this.billOfMaterialDialog.close();						
					}
				}
				else
				{
					Object[] params = (Object[])obj;
					String[] propertyNames = (String[])params[0];
					String[] headers = (String[])params[1];
					Boolean isCurrent = (Boolean)params[2];
					this.billOfMaterialDialog = new BillOfMaterialDialog(getFrame(), !isCurrent.booleanValue());
					this.billOfMaterialDialog.setPropertyNames(propertyNames);
					this.billOfMaterialDialog.setHeaders(headers);
					addDialogListener(this.billOfMaterialDialog);
					// The mirrored copy is read-only, so a peer cannot edit what the controlling
					// side chose.
					this.billOfMaterialDialog.setReadOnly(true);
					this.billOfMaterialDialog.show();
				}
			}
        }
    }
    
	public void onFileEvent(VueEvent event)
	{
		if (event.getEvent() == VueEvent.ONACTIVEVIEW)
		{
			setEnabledByCurrentState();
		}
	}
	
	public void onViewEvent(VueEvent event)
	{
		switch (event.getEvent())
		{
		case VueEvent.ONVIEWCHANGED:
			setEnabledByCurrentState();
			break;
		}
	}

	protected void setEnabledByCurrentState()
	{
		if (isInClbModeAndViewLocked())
		{
			setEnabled(false);
		}
		else
		{
			setEnabled(isBillOfMaterialEnabled());
		}
	}
	
	private boolean isBillOfMaterialEnabled()
	{
		if (!getPerformer().isEcadPage())
		{
			return false;
		}
		VueBean vueBean = getPerformer();
		Vue2DController controller = vueBean.getController().get2DController();
		PAN_CtlFileInfo fileInfo = vueBean.getFileInfo();
		return (controller.getEntityDefinition("Component Instance") != null ||
			    ((fileInfo.getPagesNumber() > 1) && (fileInfo.getHints() & 0x80000) != 0)) &&
			   vueBean.getBlock() == 0;
	}
}
