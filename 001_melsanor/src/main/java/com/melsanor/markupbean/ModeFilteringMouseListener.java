/*
 * Forwards mouse and motion events to two optional delegates: pressListener receives press,
 * release, click, enter and exit, and motionListener receives move and drag. Each handler drops
 * events already consumed and events arriving while the bean's action mode is 'D' or 'F'. The
 * delegates start as null and are set through the package-private fields; until then every event
 * is ignored.
 */
package com.melsanor.markupbean;

import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;

// Referenced classes of package com.melsanor.markupbean:
// MarkupBean, EscapeKeyListener

class ModeFilteringMouseListener
    implements MouseListener, MouseMotionListener
{

    /**
     * Private; instances are made through the two-argument constructor.
     */
    private ModeFilteringMouseListener(MarkupBean markupbean)
    {
        pressListener = null;
        motionListener = null;
        bean = markupbean;
        pressListener = null;
        motionListener = null;
    }

    public void mousePressed(MouseEvent mouseevent)
    {
        // Checked first, so an event handled by an earlier listener never reaches the delegate.
        if (mouseevent.isConsumed())
            return;
        // The mode is read through the static accessor on every event, so a mode change applies
        // from the next event on.
        if (MarkupBean.getActionModeOf(bean) == 'D' || MarkupBean.getActionModeOf(bean) == 'F')
            return;
        if (pressListener != null)
            pressListener.mousePressed(mouseevent);
    }

    public void mouseReleased(MouseEvent mouseevent)
    {
        if (mouseevent.isConsumed())
            return;
        if (MarkupBean.getActionModeOf(bean) == 'D' || MarkupBean.getActionModeOf(bean) == 'F')
            return;
        if (pressListener != null)
            pressListener.mouseReleased(mouseevent);
    }

    public void mouseClicked(MouseEvent mouseevent)
    {
        if (mouseevent.isConsumed())
            return;
        if (MarkupBean.getActionModeOf(bean) == 'D' || MarkupBean.getActionModeOf(bean) == 'F')
            return;
        if (pressListener != null)
            pressListener.mouseClicked(mouseevent);
    }

    public void mouseEntered(MouseEvent mouseevent)
    {
        if (mouseevent.isConsumed())
            return;
        if (MarkupBean.getActionModeOf(bean) == 'D' || MarkupBean.getActionModeOf(bean) == 'F')
            return;
        if (pressListener != null)
            pressListener.mouseEntered(mouseevent);
    }

    public void mouseExited(MouseEvent mouseevent)
    {
        if (mouseevent.isConsumed())
            return;
        if (MarkupBean.getActionModeOf(bean) == 'D' || MarkupBean.getActionModeOf(bean) == 'F')
            return;
        if (pressListener != null)
            pressListener.mouseExited(mouseevent);
    }

    /**
     * Motion events use the separate motionListener, which can be set without pressListener.
     */
    public void mouseMoved(MouseEvent mouseevent)
    {
        if (mouseevent.isConsumed())
            return;
        if (MarkupBean.getActionModeOf(bean) == 'D' || MarkupBean.getActionModeOf(bean) == 'F')
            return;
        if (motionListener != null)
            motionListener.mouseMoved(mouseevent);
    }

    public void mouseDragged(MouseEvent mouseevent)
    {
        if (mouseevent.isConsumed())
            return;
        if (MarkupBean.getActionModeOf(bean) == 'D' || MarkupBean.getActionModeOf(bean) == 'F')
            return;
        if (motionListener != null)
            motionListener.mouseDragged(mouseevent);
    }

    /**
     * Package entry point that delegates to the private constructor.
     */
    ModeFilteringMouseListener(MarkupBean markupbean, EscapeKeyListener escapekeylistener)
    {
        this(markupbean);
    }

    /**
     * Both delegates may stay null; every handler checks for null before forwarding.
     */
    MouseListener pressListener;
    MouseMotionListener motionListener;
    private final MarkupBean bean;
}
