/*
 * Groups two selections, held as raw Vectors, with the PAN_CtlMinimumDistance between them. The
 * constructor fills these package-visible fields.
 */
package com.melsanor.smaction.dialogs;

import com.melsanor.core.PAN_CtlMinimumDistance;

import java.util.Vector;

class MinDistanceSelection {
    Vector firstSelection, secondSelection;
    PAN_CtlMinimumDistance distance;
    private final MinDistancePage page;

    MinDistanceSelection(MinDistancePage parent, Vector b, Vector s,
            PAN_CtlMinimumDistance d) {
        page = parent;
        firstSelection = b;
        secondSelection = s;
        distance = d;
    }
}
