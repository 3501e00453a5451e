package com.melsanor.vueaction.dialogs;

import com.melsanor.core.Authorization;
import com.melsanor.dialogs.InformationDialog;
import com.melsanor.vuebean.event.VueEvent;
import com.melsanor.vueframe.VueFrame;

/**
 * Dialog for entering authorization information.
 *
 */
public class AuthorizationDialog extends InformationDialog {

   /**
    * Creates dialog
    * 
    * @param frame
    */
   public AuthorizationDialog(VueFrame frame) {
      super(frame, "AUTHORIZATION"); //$NON-NLS-1$
   }

   /**
    * Builds an authorization from the entered properties.
    */
   public Authorization getAuthorization() {
      // Built from whatever properties the dialog holds when called, whether or not it was
      // confirmed.
      return new Authorization(getProperties());
   }

    /**
     * Deliberately does nothing, so file events leave the entered values unchanged.
     */
    public void onFileEvent(VueEvent fileEvent) {}
}
