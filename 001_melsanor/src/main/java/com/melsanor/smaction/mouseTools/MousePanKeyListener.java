package com.melsanor.smaction.mouseTools;

import com.melsanor.core.PAN_CtlPoint;
import com.melsanor.core.PAN_CtlRange;

import java.awt.Event;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;

/**
 * Handles the accelerator keys for panning.
 */
class MousePanKeyListener extends KeyAdapter
{
    private final MouseToolPan pan;
    /**
     * Constructs an instance that pans with the given tool when the arrow
     * keys are pressed.
     *
     * @param pan The pan tool to use.
     */
    MousePanKeyListener(MouseToolPan pan)
    {
        this.pan = pan;
    }

    public void keyPressed(KeyEvent keyEvent)
    {
        //  Only allow accelerator keys when exactly the shift modifier is used.
        if (keyEvent.getModifiers() == Event.SHIFT_MASK &&
                pan.getFrame() != null &&
                pan.getFrame().getActiveBean() != null &&
                pan.getFrame().getActiveBean().is3dPage())
        {
            PAN_CtlPoint vec;
            //  The pan step depends on the current view extents.
            PAN_CtlRange range = pan.getFrame().getActiveBean().getController().get3DController().getViewExtents(null);
            int key = keyEvent.getKeyCode();
            // Each key pans by one fiftieth of the view extents: a 100 unit high view moves 2
            // units.
            vec = key == KeyEvent.VK_UP ?                    // up
                  new PAN_CtlPoint(0.0, range.getHeight() / 50) :
                  key == KeyEvent.VK_DOWN ?                // down
                  new PAN_CtlPoint(0.0, -range.getHeight() / 50) :
                  key == KeyEvent.VK_RIGHT ?               // right
                  new PAN_CtlPoint(range.getWidth() / 50, 0.0) :
                  key == KeyEvent.VK_LEFT ?                // left
                  new PAN_CtlPoint(-range.getWidth() / 50, 0.0) :
                  null;

            // Other keys give a null vector.
            MouseToolPan.applyPanFor(pan, vec);

        }
    }
}
