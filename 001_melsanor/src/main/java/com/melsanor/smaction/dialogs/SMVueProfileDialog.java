/*
 * A base for dialogs that edit an SMProfile; subclasses create the profile type and copy values
 * between dialog and profile. setConfiguration accepts only a profile of exactly the created class
 * and loads it into the dialog. saveConfiguration copies the dialog into the current profile and
 * writes it to the frame's profile store. readConfiguration installs a fresh profile, reads it
 * from that store and loads it. A null configuration or store makes save and read return false.
 */
package com.melsanor.smaction.dialogs;

import com.melsanor.dialogs.VueBasicDialog;
import com.melsanor.smaction.profiles.SMProfile;
import com.melsanor.vueframe.VueFrame;

public abstract class SMVueProfileDialog
  extends VueBasicDialog
{
  private SMProfile profile = null;
  
  public SMVueProfileDialog(VueFrame frame, String name)
  {
    this(frame, name, null, true);
  }
  
  public SMVueProfileDialog(VueFrame frame, String name, boolean flag)
  {
    this(frame, name, null, flag);
  }
  
  public SMVueProfileDialog(VueFrame frame, String name, String[] buttons, boolean flag)
  {
    super(frame, name, buttons, flag);
    setDefaultCloseOperation(1);
  }
  
  public SMVueProfileDialog(VueFrame frame, String name, String[] buttons, String[] extraButtons, boolean flag)
  {
    super(frame, name, buttons, extraButtons, flag);
    setDefaultCloseOperation(1);
  }
  
  public SMProfile getConfiguration()
  {
    return this.profile;
  }
  
  public boolean setConfiguration(SMProfile profile)
  {
    // Only profiles of the type this dialog creates are accepted
    if (createProfile().getClass() != profile.getClass()) {
      return false;
    }
    this.profile = profile;
    return transferProfile(profile, false);
  }
  
  protected SMProfile buildProfile()
  {
    SMProfile newProfile = createProfile();
    transferProfile(newProfile, true);
    return newProfile;
  }
  
  protected boolean pushConfiguration()
  {
    return transferProfile(getConfiguration(), true);
  }
  
  public boolean saveConfiguration()
  {
    try
    {
      pushConfiguration();
      return getConfiguration().writeProfile(getFrame().getProfile());
    }
    catch (NullPointerException exception) {}
    return false;
  }
  
  public boolean readConfiguration()
  {
    SMProfile newProfile = createProfile();
    setConfiguration(newProfile);
    try
    {
      boolean read = newProfile.readProfile(getFrame().getProfile());
      // transferProfile runs before the read flag is tested, so the dialog is loaded even when
      // reading fails; true needs both to succeed.
      return transferProfile(newProfile, false) && read;
    }
    catch (NullPointerException exception) {}
    return false;
  }
  
  protected abstract SMProfile createProfile();
  
  /**
   * buildProfile, pushConfiguration and saveConfiguration pass true; setConfiguration and
   * readConfiguration pass false.
   */
  protected abstract boolean transferProfile(SMProfile profile, boolean toProfile);
}
