/*
 * Privileged action returning VueFrame.lookupFrame's result for the stored name.
 */
package com.melsanor.vueframe;

import com.melsanor.util.Java2SecAction;

class FrameLookupAction extends Java2SecAction {
  private final String  name;

  FrameLookupAction(String name) {
    this.name = name;
  }

  public Object run() {
    return VueFrame.lookupFrame(name);
  }

}
