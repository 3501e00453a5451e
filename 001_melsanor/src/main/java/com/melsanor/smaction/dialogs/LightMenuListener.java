/*
 * Maps a click on the light preview's popup menu, found by its position in the owner's menu-item
 * list, to an edit of the owner's light configuration. With no light selected, only the first item
 * acts, adding a white light where the popup opened. With a light selected, items 1 and 2 remove
 * or edit it, and items 3 to 7 snap it to a fixed axis direction. Each handled item ends with a
 * canvas repaint, and updateCustomLight runs unless the switch returns early.
 */
package com.melsanor.smaction.dialogs;

import com.melsanor.core.PAN_CtlPoint;

import java.awt.Color;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

/**
 * Handles the items of the light preview's popup menu.
 */
class LightMenuListener implements ActionListener
{
   private final SMVueLightDialog owner;

   private LightMenuListener(SMVueLightDialog dialog)
   {
      owner = dialog;
   }

   public void actionPerformed(ActionEvent event)
   {
      // Find the index of the menu item that fired, or -1
      int i = SMVueLightDialog.getMenuItems(owner).size();
      // Scans from the last item down, so with eight items a click on the fourth yields i = 3; a
      // source not in the list ends the loop at -1 and no light is touched.
      do
         i--;
      while ((i >= 0) && (event.getSource() != SMVueLightDialog.getMenuItems(owner).elementAt(i)));

      if (i >= 0)
      {
         PAN_CtlPoint position;
         if (SMVueLightDialog.getSelectedLightIndex(owner) < 0)
         {
            switch (i)
            {
            case 0:
               // addDefaultLight returns the new light's index, which replaces i so the following
               // setters address that light.
               i = SMVueLightDialog.getLightConfig(owner).addDefaultLight();
               SMVueLightDialog.getLightConfig(owner).setLightPosition(i, LightPreviewListener.screenToSphereFor(SMVueLightDialog.getPreviewListener(owner), SMVueLightDialog.getPopupPosition(owner)));
               SMVueLightDialog.getLightConfig(owner).setLightPrimaryColor(i, Color.WHITE);
               SMVueLightDialog.getLightConfig(owner).setLightSecondaryColor(i, Color.WHITE);
               SMVueLightDialog.getLightConfig(owner).setLightIntensity(i, 1.0D);
               SMVueLightDialog.getLightConfig(owner).setLightSecondaryIntensity(i, 1.0D);
               owner.applyLight();
               break;
            default:
               return;
            }
         }
         else
         {
            // Items that don't assign a new position keep this stored value for the store below.
            position = SMVueLightDialog.getLightConfig(owner).getLightPosition(SMVueLightDialog.getSelectedLightIndex(owner));
            switch (i)
            {
            case 1:
               SMVueLightDialog.getLightConfig(owner).removeLight(SMVueLightDialog.getSelectedLightIndex(owner));
               SMVueLightDialog.selectLightAt(owner, -1);
               owner.applyLight();
               break;
            case 2:
               if (SMVueLightDialog.showLightDialogAt(owner, SMVueLightDialog.getSelectedLightIndex(owner)))
                  owner.applyLight();
               break;
            case 3:
               // Items 3 to 7 pick a unit vector on one axis: +z, -x, +x, +y, -y in item order.
               position = new PAN_CtlPoint(0.0D, 0.0D, 1.0D);
               break;
            case 4:
               position = new PAN_CtlPoint(-1.0D, 0.0D, 0.0D);
               break;
            case 5:
               position = new PAN_CtlPoint(1.0D, 0.0D, 0.0D);
               break;
            case 6:
               position = new PAN_CtlPoint(0.0D, 1.0D, 0.0D);
               break;
            case 7:
               position = new PAN_CtlPoint(0.0D, -1.0D, 0.0D);
               break;
            default:
               return;
            }
            SMVueLightDialog.getLightConfig(owner).setLightPosition(SMVueLightDialog.getSelectedLightIndex(owner), position);
            // Items 3 to 7 apply the lights once their new position is stored.
            if (i >= 3)
               owner.applyLight();
         }
         SMVueLightDialog.getLightCanvas(owner).repaint();
      }
      SMVueLightDialog.updateCustomLight(owner);
   }

   /*
    * The second argument is not used.
    */
   LightMenuListener(SMVueLightDialog dialog, LightDialogOffListener unused)
   {
      this(dialog);
   }
}
