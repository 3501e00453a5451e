package com.melsanor.vueaction.dialogs;

import com.melsanor.core.PAN_CtlDimensions;

/**
 * A paper size entry of the print options' paper combo: the paper's name (shown) and dimensions.
 */
class PaperSizeItem {

    final String name;
    final PAN_CtlDimensions dimensions;

    PaperSizeItem(PrintOptionsPanel owner, String name, PAN_CtlDimensions dimensions) {
        this.name = name;
        this.dimensions = dimensions;
    }

    public String toString() {
        return name;
    }
}
