package com.melsanor.vueframe;

import com.melsanor.util.Java2SecAction;

/**
 * Privileged read of a local GUI definition file (VueFrame.loadGuiFile, "file://" GUIFILE).
 */
class UiFileAction extends Java2SecAction {
  private final String property;

  UiFileAction(String fileName) {
    this.property = fileName;
  }

  public Object run() {
    // property holds the file name passed in; the text read is the action's result.
    return VueFrame.readLocalFileText(property);
  }
}
