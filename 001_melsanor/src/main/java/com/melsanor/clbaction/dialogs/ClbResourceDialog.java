package com.melsanor.clbaction.dialogs;

import com.melsanor.mrkaction.dialogs.ColorPaletteMenu;
import com.melsanor.util.Resources;

/**
 * A ColorPaletteMenu that loads its resource strings from the dialog
 * resources.
 */
class ClbResourceDialog extends ColorPaletteMenu {

  /**
   * Kept for the life of the menu.
   */
  private final AddUserDialog dialog;

  /**
   * Creates the menu for the given dialog.
   */
  ClbResourceDialog(AddUserDialog newDialog) {
    super();
    dialog = newDialog;
  }

  /**
   * Loads strings from the dialog resources instead of the menu's default source.
   */
  protected StringBuffer loadResourceStringBuffer(String key) {
    return Resources.loadDialogStringBuffer(key);
  }
  
}
