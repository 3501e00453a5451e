package com.melsanor.vueframe;

import com.melsanor.util.Java2SecAction;

/**
 * Privileged read of the system property that names a local GUI definition file.
 */
class UiFileAction extends Java2SecAction {
  private final String property;

  UiFileAction(String property) {
    this.property = property;
  }

  public Object run() {
    return System.getProperty(property);
  }
}
