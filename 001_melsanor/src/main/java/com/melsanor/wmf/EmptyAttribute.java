package com.melsanor.wmf;

/**
 * This represents a hole in the object table.
 */
class EmptyAttribute extends WmfBase {

    /**
     * Construction
     */
    public EmptyAttribute() {
    }

}
