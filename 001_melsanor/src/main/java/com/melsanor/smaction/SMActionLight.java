/*
 * Implements the Light menu action, which toggles a lighting dialog and keeps the 3D controller's
 * lighting in line with a stored LightProfile. When a file is set on a 3D page, the profile is
 * read from the settings and applied through setLight. During a collaboration session, incoming
 * lighting-attribute changes are written into the settings, after first saving the prior settings
 * in defaultProfile; leaving or closing the session writes that snapshot back, applies it, and
 * clears it.
 */
package com.melsanor.smaction;

import com.melsanor.collaboration.event.CollaborationEvent;
import com.melsanor.core.PAN_CtlPoint;
import com.melsanor.jvue3d.VueLighting;
import com.melsanor.jvue3d.VueModelAttributes;
import com.melsanor.smaction.dialogs.SMVueLightDialog;
import com.melsanor.smaction.profiles.LightProfile;
import com.melsanor.util.Util;
import com.melsanor.vueaction.VueActionMultiMenu;
import com.melsanor.vuebean.event.VueEvent;
import com.melsanor.vuebean.event.VueModelEvent;

import java.awt.Color;

/**
 * Provide the Light view/control menu.
 *
 */
public final class SMActionLight extends VueActionMultiMenu
{
  private static final String ACTION_NAME = "SMVIEW_LIGHT";

  /**
   * Null until first displayed and again after onDialogClosing; reused between shows.
   */
  private SMVueLightDialog lightDialog;
  /**
   * Snapshot of the saved light settings taken at the first collaborative lighting change;
   * restored and cleared when the session ends.
   */
  LightProfile defaultProfile = null;

  /**
   * Constructor
   */
  public SMActionLight()
  {
    super (ACTION_NAME);

    setCheckboxes(true);
    setModelListener(true);
    setCollaborationEventListener(true);
  }

  protected SMVueLightDialog getLightDialog() { return lightDialog; }
  /**
   * Only a non-null dialog is registered as a dialog listener.
   */
  protected void setLightDialog(SMVueLightDialog dialog)
  {
    lightDialog = dialog;
    if (lightDialog != null)
    {
      addDialogListener(lightDialog);
    }
  }

  public void displayLightDialog()
  {
    if(this.getLightDialog() == null)
    {
      this.setLightDialog(new SMVueLightDialog(this.getFrame(), this));
    }

    this.getLightDialog().show( );
  }




  public void clearLightDialog()
  {
    SMVueLightDialog dlg = getLightDialog();
    if (dlg != null)
    {
      dlg.close();
    }
  }

    /**
     * Unchecks menu entry 0 and drops the dialog so the next display builds a new one.
     */
    protected void onDialogClosing()
    {
        setChoice(0, false);
        setLightDialog((SMVueLightDialog) null);
    }


  /**
   * Sizes an empty profile to the lighting's maximum source count; throws if the controller has no
   * lighting.
   */
  public LightProfile initConfiguration()
  {
    LightProfile profile;
    
    VueLighting lighting = getPerformer().getController().get3DController().getLighting();

    if (lighting == null)
    {
      throw new NullPointerException("VueLighting interface null in initConfiguration");
    }

    int count = lighting.getMaxSources();
    profile = new LightProfile(count);

    return (profile);
  }
  
  public void choiceAction(int choice)
  {
    if (this.getLightDialog() != null && this.getLightDialog().isShowing())
    {
      this.clearLightDialog();
    }
    else
    {
      this.displayLightDialog();
    }
  }

  /**
   *  Copy current lighting configuration into a profile.
   *
   *  @param profile the profile to receive the data.
   */
  private void captureLighting (LightProfile profile)
  {
    VueLighting lighting = getPerformer().getController().get3DController().getLighting();

    if ((lighting == null) || (profile == null))
    {
      return;
    }

    // Defaults are restored before reading, so the profile receives the default lighting rather
    // than what was set before.
    lighting.restoreDefaults();

    int count = lighting.getMaxSources();

    profile.setAmbientLight(lighting.getAmbientLight());

    PAN_CtlPoint point = new PAN_CtlPoint();

    for(int i=0; i< count; i++)
    {
      if(lighting.isEnabled(i))
      {
        point = lighting.getPosition(i, point);
        int primaryRgb = lighting.getColor(i);
        int secondaryRgb = lighting.getSpecularColor(i);
        double primaryIntensity = toIntensity(primaryRgb);
        double secondaryIntensity = toIntensity(secondaryRgb);

        // Colours are stored as white, with each source's brightness kept only as the intensities.
        profile.addLight(point, Color.WHITE, Color.WHITE, primaryIntensity, secondaryIntensity);
      }
    }
  }

  /**
   * Uses the red channel scaled to 0..1, so 0x808080 gives 128/255, about 0.502; a value
   * Util.isRGB rejects gives 1.0.
   */
  private double toIntensity(int rgb)
  {
    double intensity = 255;
    if(Util.isRGB(rgb))
      intensity = new Color(rgb).getRed();
    intensity = (intensity)/255.0;
    return (intensity);
  }

  /**
   *  Set current lights as specified in profile.
   *
   *  @param profile the profile supplying the lighting to apply.
   */
  public void setLight(LightProfile profile)
  {

    VueLighting lighting = getPerformer().getController().get3DController().getLighting();

    if (lighting == null)
    {
      throw new NullPointerException("Profile null while setting light");
    }

    // A profile with no ambient light is filled from the defaults instead of being applied.
    if (!profile.hasAmbientLight())
    {
      captureLighting(profile);
    }
    else
    {

      lighting.setAmbientLight(profile.getAmbientLight());
      int count = lighting.getMaxSources();

      // Slots past the profile's light count are disabled; with 8 sources and 3 profile lights, 0
      // to 2 are set and 3 to 7 turned off.
      for (int i = 0; i < count; i++)
      {
        if (i < profile.getLightCount())
        {
          lighting.enable(i, true);

          PAN_CtlPoint point = profile.getLightPosition(i);
          if (point != null)
          {
            lighting.setPosition(i, point);
          }

          lighting.setColor(i,profile.getLightPrimaryRgb(i));
          lighting.setSpecularColor(i,profile.getLightSecondaryRgb(i));
        }
        else
        {
          lighting.enable(i, false);
        }
      }
    }
  }

  /**
   * Notify the action that its state should be updated in accordance with the
   * event.
   *
   * @param event  The event that has occurred.
   */
  public void onFileEvent(VueEvent event)
  {
    switch (event.getEvent())
    {
      // With no break, ONACTIVEVIEW also runs the ONSETPAGE and ONSETFILE steps, and ONSETPAGE
      // also reapplies the profile.
      case VueEvent.ONACTIVEVIEW:
      {
        this.setEnabledByCurrentState();

      }
      case VueEvent.ONSETPAGE:
      {
        this.clearLightDialog();

      }
      case VueEvent.ONSETFILE:
      {
        this.applyProfileToLighting();
        break;
      }
      case VueEvent.ONSETTINGFILE:
      {
        this.setEnabled(false);
        this.clearLightDialog();
        break;
      }
    }
  }


  private void applyProfileToLighting()
  {
    // Lighting is applied only on a 3D page with a performer present.
    if (this.getPerformer() != null &&
        this.getPerformer().is3dPage() )
    {
      LightProfile profile;

      profile = this.initConfiguration();
      profile.readProfile(this.getProfile());
      this.setLight(profile);
    }
  }

  public void onModelEvent(VueModelEvent mEvent)
  {
    if ( this.getPerformer().getCollaborationBean() != null &&
         this.getPerformer().getCollaborationBean().isInSession() &&
        (mEvent.getType() == VueModelEvent.ONENTITYATTRIBUTE) &&
        (mEvent.getArgument() == VueModelAttributes.ATTRIB_LIGHT) )
    {
      // The settings are saved only when no light dialog is visible; defaultProfile is read before
      // writeProfile overwrites them.
      if (lightDialog == null || !lightDialog.isVisible())
      {
        VueLighting lighting = this.getPerformer().getController().get3DController().getLighting();
        int count = lighting.getMaxSources();
        // Just grab curr lighting and store.
        if (defaultProfile == null)
        {
          defaultProfile = new LightProfile(count);
          defaultProfile.readProfile(this.getProfile());
        }
        LightProfile profile = new LightProfile(count);
        profile.setAmbientLight(lighting.getAmbientLight());
        for (int i = 0; i < count; i++)
        {
          if (lighting.isEnabled(i))
          {
            // Live colours are kept here, with both intensities fixed at 1.0.
            profile.addLight(lighting.getPosition(i, null),
                             new Color(lighting.getColor(i)),
                             new Color(lighting.getSpecularColor(i)),
                             1.0, 1.0);
          }
        }
        profile.writeProfile(this.getProfile());
      }
    }
  }

  
  public void onCollaborationEvent(CollaborationEvent colabEvent)
  {
    switch(colabEvent.getEvent())
    {
      case CollaborationEvent.ONJOINSESSION:
      case CollaborationEvent.ONGRANTCONTROL:
      case CollaborationEvent.ONLOCKUNLOCKVIEW:
      {
        this.setEnabledByCurrentState();
        // A non-controlling participant whose view is locked has the dialog closed.
        if (this.getPerformer().getCollaborationBean() != null &&
            !this.getPerformer().getCollaborationBean().isController() &&
            this.getPerformer().getCollaborationBean().isViewLocked())
        {
          this.clearLightDialog();
        }
        break;
      }
      case CollaborationEvent.ONLEAVESESSION:
      case CollaborationEvent.ONSESSIONCLOSED:
      {
        if (this.getPerformer().is3dPage())
        {
          // The snapshot is written back and applied only once, since it is cleared afterwards.
          if (defaultProfile != null)
          {
            defaultProfile.writeProfile(this.getProfile());
            setLight(defaultProfile);
            defaultProfile = null;
          }
        }
        break;
      }
    }
  }
}
