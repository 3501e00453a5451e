package com.melsanor.smaction.dialogs;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

class LightDialogOnListener implements ActionListener {
    private final SMVueLightDialog dialog;

    // -----------------------------------------------------------------------
    //
    // This constructor stores the dialog to interact with.
    //
    // </table>
    // </table>
    // Arg         Type        Purpose
    // SMVueLightDialog        The Dialog to interact with.
    // </table>
    //
    // -----------------------------------------------------------------------

    LightDialogOnListener(SMVueLightDialog dialog) {
        this.dialog = dialog;
    }

    // -----------------------------------------------------------------------
    //
    // This method applies the light mode with true and disables the
    // custom radio button.
    // </table>
    // -----------------------------------------------------------------------

    public void actionPerformed(ActionEvent event) {
        SMVueLightDialog.applyLightMode(dialog, true);

        // As with the off listener, the custom option is disabled after the mode is applied.
        SMVueLightDialog.getCustomRadio(dialog).setEnabled(false); 
    }
}
