package com.melsanor.smaction.dialogs;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

class LightDialogOffListener implements ActionListener {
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

    LightDialogOffListener(SMVueLightDialog dialog) {
        this.dialog = dialog;
    }

    // -----------------------------------------------------------------------
    //
    // This method applies the light mode with false and disables the
    // custom radio button.
    // </table>
    // -----------------------------------------------------------------------

    public void actionPerformed(ActionEvent e) {
        SMVueLightDialog.applyLightMode(dialog, false);
        // The custom option is disabled whichever mode is applied.
        SMVueLightDialog.getCustomRadio(dialog).setEnabled(false); 
    }
}
