/*
 * Shows a dialog of the performer's layers and queues a SetLayersJob with the edited visibility.
 * When the page is an ECAD page, it hands the choice to an optional ECAD layers action instead.
 * That action is created by reflection and kept in step with this one by forwarding setFrame,
 * register and unregister. Enablement is recomputed in enableAll on active-view and view-changed
 * events and cleared while a file is being set or closed.
 */
package com.melsanor.vueaction;

import com.melsanor.core.PAN_CtlFileInfo;
import com.melsanor.core.PAN_LAYER;
import com.melsanor.vuebean.CompareVueBean;
import com.melsanor.vuebean.VueBean;
import com.melsanor.vuebean.event.VueEvent;
import com.melsanor.vueframe.VueFrame;
import com.melsanor.vueaction.dialogs.LayersDialog;

public class VueActionViewLayers extends VueActionMultiMenu
{
    /************************************************************************************************
     * Description:
     *
     *      Opens the dialog box that lets the user change the visibility of the layers
     * of the file.
     */

    private static final String[] menuKeys = {
         "VIEW_LAYERS"      // select a subset of layers to be visible
    };

    private VueActionMultiMenu ecadAction = null;

    public VueActionViewLayers()
    {
        super(null, null, menuKeys, null);

        setItemView((byte) 0, 3);
        setCheckboxes(false);
        setExclusion(false);
        setCollaborationEventListener(true);
        setViewListener(true);

        // Delegate to the ECAD layers action when it is available.
        try
        {
            // Catching Throwable covers both a missing class and a failing constructor. ecadAction
            // then stays null, and every delegation below checks for that.
            ecadAction = (VueActionMultiMenu) Class.forName("com.melsanor.ecadaction.EcadActionViewLayers").newInstance();
        }
        catch(Throwable e)
        {
            /* ignore errors because these classes may not exist */
        }
    }

    public void setFrame(VueFrame v)
    {
        super.setFrame(v);
        if(ecadAction != null)
            ecadAction.setFrame(v);
    }

    public void register()
    {
        super.register();
        if(ecadAction != null)
            ecadAction.register();
    }

    public void unregister()
    {
        super.unregister();
        if(ecadAction != null)
            ecadAction.unregister();
    }

    // Handle user's choice for the layers.
    public void choiceAction(int code)
    {
        // On an ECAD page without the ECAD action loaded, the generic layers dialog is used
        // instead.
        if (usesEcadPage() && this.ecadAction != null)
        {
            this.ecadAction.choiceAction(code);  // delegate
        }
        else
        {
            PAN_LAYER layers[] = this.getPerformer().getLayersState();
            LayersDialog layerDialog = new LayersDialog(this.getFrame());
            layerDialog.setLayers(layers);
            layerDialog.show();
            if(layerDialog.isConfirmed() == true)
            {
                layers = layerDialog.getLayers();
                // The job receives the performer captured here and the layers array the dialog
                // returns, not the array first read from the performer.
                VueBean targetBean = this.getPerformer();
                // Queue the change as a job.
                this.getPerformer().getRootJobGroup().add(new SetLayersJob(this, "Set Layers", targetBean, layers));
            }
        }
    }

    private boolean usesEcadPage()
    {
        return getPerformer().isEcadPage();
    }
    // VueEvent that is sent by registered listener.
    public void    onFileEvent(VueEvent vueEvent)
    {
        switch (vueEvent.getEvent())
        {
        case VueEvent.ONACTIVEVIEW:
            setEnabledByCurrentState();
            break;
        case VueEvent.ONSETTINGFILE:
        case VueEvent.ONCLOSEFILE:
            this.setEnabled(false);
            break;
        default:
            break;
        }
    }

    /**
     * Only ONVIEWCHANGED re-evaluates enablement; other view events are ignored.
     */
    public void onViewEvent(VueEvent e)
    {
        switch (e.getEvent())
        {
        case VueEvent.ONVIEWCHANGED:
            setEnabledByCurrentState();
            break;
        }
    }


    @Override
    protected void
    enableAll()
    {
        boolean layersFound = false;
        PAN_CtlFileInfo activeFileInfo = this.getPerformer().getFileInfo();
        // Requires a type 2 file with a non-empty layer list. Even then, a CompareVueBean
        // performer, or an ECAD page whose current block is not 0, leaves the action disabled.
        if (activeFileInfo != null && activeFileInfo.getType() == 2)
        {
            layersFound = true;
            if (this.getPerformer() instanceof CompareVueBean)
                layersFound = false;
            PAN_LAYER[] layers = this.getPerformer().getLayersState();
            if (layers == null || layers.length <= 0)
                layersFound = false;
            if (this.usesEcadPage() && this.getPerformer().getBlock() != 0)
                layersFound = false;
        }
        this.setEnabled(layersFound);
    }
}
