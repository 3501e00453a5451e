/*
 * Responds to an action by building a fresh color chooser tied to the host dialog's frame and the
 * firing component. It stores the chooser in the host, registers the host as the applier of picked
 * colors and shows the chooser offset by the component's height.
 */
package com.melsanor.smaction.dialogs;

import com.melsanor.dialogs.ColorChooser;

import java.awt.Component;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

/**
 * Opens a color chooser below the component that fired the event.
 */
class DropdownListener implements ActionListener
{
   private final LightPropertiesDialog host;

   DropdownListener(LightPropertiesDialog dialog)
   {
      host = dialog;
   }

   public void actionPerformed(ActionEvent event)
   {
      Component source = (Component)event.getSource();
      Rectangle bounds = source.getBounds();

      LightPropertiesDialog.setColorChooser(host, new ColorChooser(LightPropertiesDialog.frameOf(host), source));

      LightPropertiesDialog.colorChooserOf(host).setColorApplier(host);
      LightPropertiesDialog.colorChooserOf(host).showAt(0, bounds.height);
   }
}
