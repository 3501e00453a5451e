package com.melsanor.vueaction.dialogs;

import com.melsanor.core.PAN_VIEW;

/**
 * Entry of the view selection combo: shows the name of its view.
 */
class ViewComboItem {

    private final PAN_VIEW view;

    ViewComboItem(ViewSelectDialog dialog, PAN_VIEW view) {
        this.view = view;
    }

    /**
     * The label is the view's name; the dialog argument is not kept.
     */
    public String toString() {
        return view.getName();
    }
}
