package com.melsanor.smaction.mouseTools;

import com.melsanor.core.PAN_CtlPoint;

import java.awt.Dimension;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;

/**
 * This class handles the accelerator keys for rotation.
 */
class MouseRotateKeyListener extends KeyAdapter
{
    private final MouseToolRotate rotateTool;

    /**
     * Constructs an instance with the specified rotate tool, listening for
     * accelerator keys.
     *
     * @param rotate The rotate tool to use for rotation.
     */
    MouseRotateKeyListener(MouseToolRotate rotate)
    {
        this.rotateTool = rotate;
    }

    public void keyPressed(KeyEvent keyEvent)
    {
        // Only allow accelerator keys on a 3D page.
        if (rotateTool.getFrame() != null && rotateTool.getFrame().getActiveBean() != null
            && rotateTool.getFrame().getActiveBean().is3dPage())
        {
            RotationSpec rotationSpec;
            PAN_CtlPoint vec;

            //  Use one eighteenth of the window size, in pixels, as the drag
            //  vector. The Y coordinate is inverted.
            Dimension windowSize = rotateTool.getFrame().getSize();

            int key = keyEvent.getKeyCode();
            // Integer division: an 900 pixel high window gives 50 pixels, which createRotation
            // turns into a 10 degree rotation.
            vec = key == KeyEvent.VK_UP ?                    // up
                  new PAN_CtlPoint(0.0,
                                   -windowSize.height / 18) :
                  key == KeyEvent.VK_DOWN ?                // down
                  new PAN_CtlPoint(0.0,
                                   windowSize.height / 18) :
                  key == KeyEvent.VK_RIGHT ?                   // right
                  new PAN_CtlPoint(windowSize.width / 18, 0.0) :
                  key == KeyEvent.VK_LEFT ?                // left
                  new PAN_CtlPoint(-windowSize.width / 18, 0.0) :
                  null;

            //  Apply the rotation based on this vector.
            rotationSpec = rotateTool.createRotation(vec, keyEvent.getModifiers());
            rotateTool.applyRotation(rotationSpec, keyEvent.getModifiers());
        }
    }
}
