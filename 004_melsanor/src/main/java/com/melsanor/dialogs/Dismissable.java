package com.melsanor.dialogs;

/**
* Something that can be dismissed.
*/
public interface Dismissable {
    /**
     * Dismisses this object.
     */
    void dismiss();
}
