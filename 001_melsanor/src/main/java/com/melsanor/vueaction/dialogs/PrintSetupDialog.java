package com.melsanor.vueaction.dialogs;

import com.melsanor.core.PAN_CtlRange;
import com.melsanor.mrkaction.RectEntity;
import com.melsanor.vuebean.VueBean;
import com.melsanor.vuebean.VueMouseToolManager;
import com.melsanor.vueframe.VueFrame;

import java.awt.Graphics;
import java.awt.Rectangle;
import java.awt.event.MouseEvent;

/**
 * Picks the print area on the active view while the print dialog is hidden: the user drags a
 * rectangle with the mouse; on release the tool leaves the view and hands the rectangle, in world
 * coordinates, to the print dialog (setRange), which shows itself again. A click without a drag
 * gives no area.
 */
class PrintSetupDialog extends RectEntity {

    private static final int TOOL_LAYER = 3;

    private final PrintDialog dialog;
    private final VueBean bean;

    PrintSetupDialog(VueFrame frame, PrintDialog dialog) {
        this.dialog = dialog;
        bean = frame.getActiveBean();
        setMovable(false);
        setResizable(false);
        setDrawingComponent(bean.getClientArea());
        VueMouseToolManager manager = bean.getMouseToolManager();
        manager.setMouseListener(TOOL_LAYER, this);
        manager.setMouseMotionListener(TOOL_LAYER, this);
    }

    public void mouseReleased(MouseEvent e) {
        if (e.isConsumed() || !isCreating()) {
            return;
        }
        super.mouseReleased(e);
        Rectangle r = getRectangle();
        // erase the rectangle (drawn in XOR mode)
        Graphics g = bean.getClientArea().getGraphics();
        try {
            draw(g);
        } finally {
            g.dispose();
        }
        VueMouseToolManager manager = bean.getMouseToolManager();
        manager.removeMouseListener(TOOL_LAYER, this);
        manager.removeMouseMotionListener(TOOL_LAYER, this);

        PAN_CtlRange range = null;
        if (r.width > 0 && r.height > 0) {
            range = new PAN_CtlRange(r.x, r.y, r.x + r.width, r.y + r.height);
            bean.clientToWorld(range);
        }
        dialog.setRange(range);
    }
}
