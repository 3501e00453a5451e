package com.melsanor.mrkaction.dialogs;

import com.melsanor.smaction.mouseTools.SnapListener;

/** Interface implemented by all measurement classes 
 *
 */
public interface MeasureSession extends SnapListener {
    //------------------------------------------
    // Method definitions
    //------------------------------------------
    /**
     * Sets whether dimensions are added.
     * 
     */
    public void setAddDimensions(boolean enable);

    /**
     * Returns whether dimensions are added.
     * 
     */
    public boolean isAddDimensions();

    /**
     * Returns currently measured entity type.
     * 
     */
    public short getCurrentEntityType();

    /** Opens the measurement session.
     */
    public void open();

    /** Resets the measurement data. 
     */
    public void reset();
    
    /** Closes the measurement session.
     */
    public void close();

}
