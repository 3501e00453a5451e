package com.melsanor.vueaction;

import com.melsanor.core.PAN_CtlFileInfo;
import com.melsanor.vuebean.event.VueEvent;

/**
 * Single checkbox action that keeps the performer's image option 1 (anti-aliasing) and the
 * "AntiAlias" profile entry in step; enabledState is only ever 0 or 1 when set by a menu toggle.
 */
public class VueActionViewAntiAlias extends VueActionMultiMenu
{
    // Private variables for configuration
    private static final String[] menuKeys = {"VIEW_IMAGE_ANTIALIAS"};

    // Misc local variables
    private long enabledState = 0L;                         // Anti-aliasing state
    private static final String profileKey  = "AntiAlias"; // String in the profile file

    // ----------------------------------------------------------------------------------------------
    // Constructor
    // ----------------------------------------------------------------------------------------------
    public  VueActionViewAntiAlias()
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
        // Toggles between 0 and 1; any other value, such as one taken from the profile, becomes 1.
        this.enabledState =
            (this.enabledState == 1L)
            ? 0L : 1L;
        // The profile is written only if the performer's value actually changes.
        this.applyState();
    }
    // ----------------------------------------------------------------------------------------------
    // Load the state from the profile and update the checkbox.
    // ----------------------------------------------------------------------------------------------
    private void    loadState()
    {
        // Defaults to 1 (on) when the profile has no entry. It is read as an integer while
        // saveState writes a boolean.
        this.enabledState =
            this.getProfile().getInteger("Options", VueActionViewAntiAlias.profileKey, 1);
        // Updates only the checkbox; the performer is left unchanged until applyState runs.
        this.setChoice(0, this.enabledState == 1L);
    }
    // ----------------------------------------------------------------------------------------------
    // Save the current anti-aliasing state to the profile.
    // ----------------------------------------------------------------------------------------------
    private void    saveState()
    {
        this.getProfile().addBoolean("Options", VueActionViewAntiAlias.profileKey,
                                     this.enabledState == 1L);
    }
    // ----------------------------------------------------------------------------------------------
    // Set the anti alias state on the bean
    // ----------------------------------------------------------------------------------------------
    private void    applyState()
    {
        // don't do anything if the current value is the same as the user preference
        if (this.getPerformer().getImageEx(1) == this.enabledState)
            return;

        // The performer is updated before the profile, so the profile never records a state the
        // performer didn't accept.
        this.getPerformer().setImageEx(1, this.enabledState);
        this.saveState();
    }
    // ----------------------------------------------------------------------------------------------
    // Return true if anti-aliasing is available and should be turned on/off on this performer.
    // ----------------------------------------------------------------------------------------------
    public  static boolean  enableOption(PAN_CtlFileInfo fi)
    {
        if (fi == null)
            return false;
        // Available for file type 1, for any file with overlays, or when hint bit 0x800 is set.
        if (fi.getType() == 1
            || fi.getNumOverlays() > 0
            || (fi.getHints() & 0x800) != 0)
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
        // Event 3026 reports an image option change as {Integer id, Long value}; id 1 is
        // anti-aliasing. Events of any other shape are dropped by the empty catch.
        if (ev.getEvent() == VueEvent.ONIMAGEEXCHANGED)
        {
            try
            {
                Object[] p = (Object [])ev.getParameter();
                int paramID = ((Integer)p[0]).intValue();
                if (paramID == 1)
                {
                    // Mirrors a change made elsewhere without re-applying it or saving it, which
                    // avoids a feedback loop.
                    this.enabledState = ((Long)p[1]).longValue();
                    this.setChoice(0, this.enabledState == 1L);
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
        // Ignore 3D pages.
        if(this.getPerformer() == null || this.getPerformer().is3dPage())
            return;

        // Read before the availability check, but only used by the switch below.
        int ev_id = ev.getEvent();

        // Disable if the option is not available for this file.
        if (! enableOption(this.getPerformer().getFileInfo()))
        {
            // An unsupported file disables the action for every event, including ONSETFILE and
            // ONSETPAGE, so the profile value is not applied.
            this.setEnabled(false);
            return;
        }

        switch (ev_id)
        {
        // ONACTIVEVIEW keeps the in-memory state and refreshes only the checkbox.
        case VueEvent.ONACTIVEVIEW:
            // Keep the current state.
            this.setEnabledByCurrentState();
            this.setChoice(0, (this.enabledState == 1L));
            break;
        // ONSETFILE and ONSETPAGE reload the saved preference and push it to the performer.
        case VueEvent.ONSETFILE:
        case VueEvent.ONSETPAGE:
            this.setEnabledByCurrentState();
            // Load and immediately apply the state.
            this.loadState();
	    this.applyState();
            break;
        default:
            break;
        }
    }
    // ----------------------------------------------------------------------------------------------
    // Enable the action based on the current file.
    // ----------------------------------------------------------------------------------------------
    protected void
    enableAll()
    {
        this.setEnabled(enableOption(this.getPerformer().getFileInfo()));
    }
}
