/*
 * Toggles image inversion as image parameter 2 on the performer, using a single checkbox item, and
 * persists it as a boolean under Options/Invert. invertState is the shared value: menu choices
 * flip it, and ONIMAGEEXCHANGED events for parameter 2 overwrite it from the performer. File
 * events 4 and 17 reload it from the profile and apply it. enableOption decides per file whether
 * the action is offered, and VueActionViewContrast reuses that check.
 */
package com.melsanor.vueaction;

import com.melsanor.core.PAN_CtlFileInfo;
import com.melsanor.vuebean.event.VueEvent;

public class VueActionViewInvert extends VueActionMultiMenu
{
    // Private variables for configuration
    private static final String[] menuKeys = {"VIEW_IMAGE_INVERT"};

    /**
     * choiceAction only produces 0 and 1. Values from the profile or from view events are stored
     * as given and compared against 1.
     */
    private long invertState = 0L;  // Invert state

    // Misc constants
    private static final String profileKey = "Invert";       // String in the profile file

    // ----------------------------------------------------------------------------------------------
    // Constructor
    // ----------------------------------------------------------------------------------------------
    public  VueActionViewInvert()
    {
        super(null, null, menuKeys, null);
        this.setCheckboxes(true);
        this.setExclusion(false);
        this.setViewListener(true);
        this.setCollaborationEventListener(true);
    }
    // ----------------------------------------------------------------------------------------------
    // Handle menu choices.
    // ----------------------------------------------------------------------------------------------
    @Override
    public void     choiceAction(int item)
    {
        // Any state other than 0 toggles to 0, so a value of 5 received from an event becomes 0,
        // not 1.
        this.invertState =
            (this.invertState == 0L)
            ? 1L : 0L;
        this.applyInvert();
    }
    // ----------------------------------------------------------------------------------------------
    // Set the invert state on the bean
    // ----------------------------------------------------------------------------------------------
    private void    applyInvert()
    {
        // don't do anything if the current value is the same as the user preference
        if (this.getPerformer().getImageEx(2) == this.invertState)
            return;

        // Reached only when the performer's parameter 2 differs, so the profile is written only on
        // a real change.
        this.getPerformer().setImageEx(2, this.invertState);
        this.saveInvert();
    }
    // ----------------------------------------------------------------------------------------------
    // Save the current invert state to the profile.
    // ----------------------------------------------------------------------------------------------
    private void    saveInvert()
    {
        this.getProfile().addBoolean("Options", VueActionViewInvert.profileKey,
                                     this.invertState == 1L);
    }
    // ----------------------------------------------------------------------------------------------
    // Return true if invert is available and should be turned on/off on this performer.
    // ----------------------------------------------------------------------------------------------
    public  static boolean  enableOption(PAN_CtlFileInfo fi)
    {
        if (fi == null)
            return false;
        // Offered for files of type 1 with colour depth 1 and for any file that has overlays. A
        // null file info gives false.
        if ((fi.getType() == 1 && fi.getColorDepth() == 1) ||
            fi.getNumOverlays() > 0)
        {
            return true;
        }
        return false;
    }
    // ----------------------------------------------------------------------------------------------
    // VueEvent forwarded by registered listener.
    // ----------------------------------------------------------------------------------------------
    @Override
    public void    onViewEvent(VueEvent ev)
    {
        if (ev.getEvent() == VueEvent.ONIMAGEEXCHANGED)
        {
            try
            {
                Object[] p = (Object [])ev.getParameter();
                // A parameter or value of the wrong type throws inside the try and is ignored,
                // leaving the state unchanged.
                int paramID = ((Integer)p[0]).intValue();
                if (paramID == 2)
                {
                    this.invertState = ((Long)p[1]).longValue();
                    this.setChoice(0, this.invertState == 1L);
                }
            }
            catch(Exception ex)
            {
            }
        }
    }
    // ----------------------------------------------------------------------------------------------
    // VueEvent forwarded by registered listener.
    // ----------------------------------------------------------------------------------------------
    @Override
    public void    onFileEvent(VueEvent ev)
    {
        if(this.getPerformer() == null)
            return;

        int ev_id = ev.getEvent();

        // Disable if the option is not available for this file.
        if (! enableOption(this.getPerformer().getFileInfo()))
        {
            // Unsupported files are disabled before the switch, so the profile value is never
            // applied to them.
            this.setEnabled(false);
            return;
        }

        switch (ev_id)
        {
        // Event 1 only re-evaluates enablement and keeps the in-memory state.
        case 1:
            this.setEnabledByCurrentState();
            break;
        case 4:
        case 17:
            this.setEnabledByCurrentState();
            // Reloads from the profile with a default of 0. The checkbox is checked only when the
            // value is 1; otherwise it is left as it was before applyInvert pushes the value.
            this.invertState = this.getProfile().getInteger("Options", VueActionViewInvert.profileKey,
                                                            0);
            if (this.invertState == 1L)
		this.setChoice(0);
            this.applyInvert();
            break;
        default:
            break;
        }
    }

    @Override
    protected void
    enableAll()
    {
        this.setEnabled(enableOption(this.getPerformer().getFileInfo()));
    }
}
