package com.melsanor.smaction.dialogs;

import com.melsanor.smaction.profiles.SMProfile;
import com.melsanor.smaction.profiles.SMProfileUnits;

/**
 * <code>SMProfileUnits</code> of a <code>SMVueUnitDialog</code> which never needs updates.
 */
class UnitsProfile extends SMProfileUnits {
  /**
   * The owning <code>SMVueUnitDialog</code>.
   */
  private final SMVueUnitDialog dialog;
  
  /**
   * Constructs the <code>SMProfileUnits</code>.
   * 
   * @param dialog
   * The owning <code>SMVueUnitDialog</code>.
   */
  UnitsProfile(SMVueUnitDialog dialog) {
    super();
    this.dialog = dialog;
  }
  
  /**
   * @see com.melsanor.smaction.profiles.SMProfileUnits#needUpdates
   */
  public boolean needUpdates(SMProfile model) {
    // Always false, so this profile never asks for updates.
    return false;
  }
}
