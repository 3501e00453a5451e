/*
 * Lets the user pick one of four mutually exclusive contrast levels and pushes the chosen value to
 * the performer as image parameter 0. It also stores the value in the profile under
 * Options/Contrast. The checkmark and currentContrast are kept in step from three directions: menu
 * choices, ONIMAGEEXCHANGED view events that report parameter 0, and ONSETFILE or ONSETPAGE file
 * events that reload the saved value. Availability per file is decided by static enableOption
 * checks of other actions.
 */
package com.melsanor.vueaction;

import com.melsanor.vuebean.event.VueEvent;

public class VueActionViewContrast extends VueActionMultiMenu
{
    // Private variables for configuration
    private static final String profileKey	= "Contrast";    // String in the profile file

    // Constants
    private static final int contrastLevels[] =
    {
	100,  66,
	0,    -50
    };
    /**
     * Index-aligned with levelKeys and levelNames: 100 is Darkest, 66 Dark, 0 Normal and -50
     * Light. The state starts at Normal (0).
     */
    private int currentContrast = contrastLevels[2];

    private static final String[] levelKeys = {
         "VIEW_IMAGE_CONT_DARKEST",    // contrast - darkest
         "VIEW_IMAGE_CONT_DARK",       // contrast - dark
         "VIEW_IMAGE_CONT_NORMAL",     // contrast - normal
         "VIEW_IMAGE_CONT_LIGHT"       // contrast - light
    };

    private static final String levelNames[] = {"Darkest", "Dark", "Normal", "Light"};

    private static final String menuKey = "VIEW_IMAGE_CONTRAST";

    // ----------------------------------------------------------------------------------------------
    // Constructor
    // ----------------------------------------------------------------------------------------------
    public  VueActionViewContrast()
    {

        super(menuKey, null, menuKey, levelKeys, levelNames);
        this.setCheckboxes(true);
        this.setExclusion(true);
        this.setViewListener(true);
        this.setCollaborationEventListener(true);
    }

    // ----------------------------------------------------------------------------------------------
    // Handle menu choices.
    // ----------------------------------------------------------------------------------------------
    @Override
    public void     choiceAction(int item)
    {
	// Out-of-range indexes are clamped, so -1 selects Darkest (100) and 7 selects Light (-50).
	item = Math.max(0, item);	      // item can't be -1
	item = Math.min(contrastLevels.length - 1, item);
	this.currentContrast = contrastLevels[item];
        this.applyContrast();
    }

    /**
     * Writes to the performer and the profile only when the performer's current parameter 0
     * differs, so reapplying the same level saves nothing.
     */
    private void    applyContrast()
    {
        // don't do anything if the current value is the same as the user preference
        if (this.getPerformer().getImageEx(0) == this.currentContrast)
            return;

        this.getPerformer().setImageEx(0, this.currentContrast);
	this.getPerformer().getProfile().addInteger("Options", VueActionViewContrast.profileKey, this.currentContrast);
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
                int paramID = ((Integer)p[0]).intValue();
                // The value arrives as a Long and is narrowed with intValue. A value that matches
                // none of the four levels leaves both the checkmark and currentContrast unchanged.
                if (paramID == 0)
                {
		    // p[1] is actually a long
                    int longValue = ((Long)p[1]).intValue();
		    for (int i = 0; i < contrastLevels.length; i++)
		    {
			if (longValue == contrastLevels[i])
			{
			    this.setChoice(i);
			    this.currentContrast = longValue;
			    return;
			}
		    }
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

	// The options available for raster files are the same as for invert.
        if (! VueActionViewInvert.enableOption(this.getPerformer().getFileInfo()))
        {
            // Unsupported files return here before the switch, so no profile value reaches the
            // performer for them.
            this.setEnabled(false);
            return;
        }

        switch (ev.getEvent())
        {
	case VueEvent.ONACTIVEVIEW:
            this.setEnabledByCurrentState();
	    // Keep the current value (set it)
            this.selectLevel(this.currentContrast);
	    break;
        case VueEvent.ONSETFILE:
        case VueEvent.ONSETPAGE:
            this.setEnabledByCurrentState();
            // Reloads the saved level, defaulting to Normal (0), and applies it. A stored value
            // that is not one of the four levels is still applied as it is.
            this.currentContrast = this.getPerformer().getProfile().getInteger("Options",
						     VueActionViewContrast.profileKey, contrastLevels[2]);
	    this.selectLevel(this.currentContrast);
	    this.applyContrast();   // apply the contrast to the performer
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
     * Falls back to item 1 (Dark) when the value matches no level. For example, a stored 30 leaves
     * Dark checked while 30 is the value applyContrast sends.
     */
    private void selectLevel(int whichContrast)
    {
        // selects the proper menu-item for the specified contrast-level
	int selectItem = 1;
	for (int i = 0; i < contrastLevels.length; i++)
	{
	    if (whichContrast == contrastLevels[i])
	    {
		selectItem = i;
		break;
	    }
	}
	this.setChoice(selectItem);
    }

    @Override
    protected void
    enableAll()
    {
        // Availability here follows VueActionViewAntiAlias.enableOption, which also admits files
        // whose hints have bit 0x800 set.
        this.setEnabled(VueActionViewAntiAlias.enableOption(this.getPerformer().getFileInfo()));
    }
}
