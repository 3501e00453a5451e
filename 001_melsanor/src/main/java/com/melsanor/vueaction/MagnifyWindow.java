/*
 * Shows a magnified piece of the active document view in a separate dialog while the user holds
 * the left button on the main view. The constructor hooks this dialog into the default mouse layer
 * of the view's mouse tool managers (all three for a compare frame), turns off the frame's popup
 * menu and markup action mode, and builds a viewer for the current performer. Left press and drag
 * call magnifyAt, which turns the pointer position into a source range that paint draws across the
 * whole window, and reports the point to the mode. close undoes each of those constructor steps,
 * and windowClosing saves the window bounds to the profile so the next magnifier reopens there.
 */
package com.melsanor.vueaction;

import com.melsanor.core.PAN_CtlPoint;
import com.melsanor.core.PAN_CtlRange;
import com.melsanor.core.RenderOptions;
import com.melsanor.gui.SDialog;
import com.melsanor.markupbean.MarkupBean;
import com.melsanor.util.Messages;
import com.melsanor.util.Util;
import com.melsanor.view.BaseViewer;
import com.melsanor.view.BufferedViewer;
import com.melsanor.view.CompareRenderer;
import com.melsanor.vuebean.CompareVueBean;
import com.melsanor.vuebean.VueBean;
import com.melsanor.vuebean.VueMouseToolManager;
import com.melsanor.vuebean.event.VueEvent;
import com.melsanor.vuebean.event.VueViewListener;
import com.melsanor.vueframe.CompareInternalFrame;
import com.melsanor.vueframe.VueFrame;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.awt.event.WindowEvent;
import java.awt.event.WindowListener;
import java.util.StringTokenizer;

class MagnifyWindow extends SDialog implements SpecialViewMode, MouseListener, MouseMotionListener, WindowListener, VueViewListener
{

	static final long serialVersionUID = -5131703841716864783L;

	private static final Dimension DEFAULT_SIZE = new Dimension(200, 160);

	private final VueActionViewSpecialViewModes m_mode;
    /**
     * This is the source range drawn by paint; it stays null until the first magnifyAt, and paint
     * draws nothing while it is null.
     */
    private PAN_CtlRange m_viewExtents;
    private BaseViewer m_viewer;
    /**
     * This is set by a left press and cleared by any unconsumed release, and mouseDragged
     * magnifies only while it is true.
     */
    boolean m_bMouseDown;

    public MagnifyWindow(VueActionViewSpecialViewModes mode, String title)
    {
        super(mode.getFrame().getOwnerFrame());
        m_viewExtents = null;
        m_bMouseDown = false;
        m_mode = mode;
        setLayout(new BorderLayout());

        restoreBounds();
        setTitle(title);
        // Markup actions stay suspended while the window is open; close restores them with
        // restablishMarkupActionMode.
        m_mode.removeMarkupActionMode();
        getVueFrame().getVueBroadcaster().addViewListener(this);
        addWindowListener(this);
        // A compare frame has three beans, each with its own mouse tool manager, so a press in any
        // of its panes reaches this dialog.
        if(getVueFrame().getActiveView() instanceof CompareInternalFrame)
        {
            CompareInternalFrame compareinternalframe = (CompareInternalFrame)getVueFrame().getActiveView();
            addMouseListeners(compareinternalframe.getFirstVueBean().getMouseToolManager());
            addMouseListeners(compareinternalframe.getSecondVueBean().getMouseToolManager());
            addMouseListeners(compareinternalframe.getCompareVueBean().getMouseToolManager());
        } else
        {
            addMouseListeners(getVueBean().getMouseToolManager());
        }
        getVueFrame().setPopupMenuEnabled(false);
        updateViewer();
        show();
    }

    private final VueFrame getVueFrame()
    {
        return m_mode.getFrame();
    }

    private final VueBean getVueBean()
    {
        return m_mode.getPerformer();
    }

    private final MarkupBean getMarkupBean()
    {
        return m_mode.getMarkupBean();
    }

    private BaseViewer getViewer()
    {
        return m_viewer;
    }

    public void refresh()
    {
        // updateViewer runs first and swaps in a new viewer if the performer changed, so onDispose
        // and refresh act on the viewer for the current bean.
        updateViewer();
        getViewer().onDispose();
        getViewer().refresh();
    }

    public void showAt(Point point, boolean flag)
    {
        magnifyAt(point);
    }

    private void updateViewer()
    {
        VueBean vuebean = getVueBean();
        // The viewer is tied to one VueBean: when the performer changes, the old viewer is
        // unregistered as a model listener and disposed. A new one is then built, a
        // CompareRenderer for a CompareVueBean and a BufferedViewer otherwise, and registered in
        // its place.
        if(m_viewer != null && vuebean != m_viewer.getVueBean())
        {
            getVueFrame().getVueBroadcaster().removeModelListener(m_viewer);
            m_viewer.dispose();
            m_viewer = null;
        }
        if(m_viewer == null)
        {
            if(vuebean instanceof CompareVueBean)
            {
                m_viewer = new CompareRenderer((CompareVueBean)vuebean, this);
            } else
            {
                m_viewer = new BufferedViewer(vuebean, this);
            }
            getVueFrame().getVueBroadcaster().addModelListener(m_viewer);
        }
    }

    public Dimension getPreferredSize()
    {
        return DEFAULT_SIZE;
    }

    public void paint(Graphics g)
    {
        if(m_viewExtents != null)
        {
            // The performer's render options are set to map m_viewExtents onto the full window
            // size, and the viewer's cache is invalidated before each paint.
            RenderOptions renderoptions = getVueBean().getRenderOptions();
            renderoptions.setSource(m_viewExtents);
            renderoptions.setDestination(new PAN_CtlRange(getSize()));
            renderoptions.setFraction(-3);
            renderoptions.setComponent(this);
            try
            {
                (getViewer()).invalidateCache();
                (getViewer()).paint(g, renderoptions);
            }
            catch(InterruptedException _ex) { }
            // Markup is overlaid only when markup mode is on and markup is visible. It uses the
            // same mapping plus the markup bean's rotation and flip.
            if(getVueBean().isMarkupModeEnabled() && getVueBean().isMarkupVisible())
            {
                RenderOptions renderoptions1 = new RenderOptions(renderoptions);
                renderoptions1.setRotate(getMarkupBean().getRotationAngle());
                renderoptions1.setFlip(getMarkupBean().getFlip());
                getMarkupBean().renderOntoGraphics(g, renderoptions1);
            }
        }
    }

    public void close()
    {
        getVueFrame().getVueBroadcaster().removeViewListener(this);
        getVueFrame().getVueBroadcaster().removeModelListener(m_viewer);
        // Listeners are removed from the view that is active now, so that view must still be the
        // one the constructor hooked. The popup menu is re-enabled last, after the dialog is
        // disposed.
        if(getVueFrame().getActiveView() instanceof CompareInternalFrame)
        {
            CompareInternalFrame compareinternalframe = (CompareInternalFrame)getVueFrame().getActiveView();
            removeMouseListeners(compareinternalframe.getFirstVueBean().getMouseToolManager());
            removeMouseListeners(compareinternalframe.getSecondVueBean().getMouseToolManager());
            removeMouseListeners(compareinternalframe.getCompareVueBean().getMouseToolManager());
        } else
        {
            removeMouseListeners(getVueBean().getMouseToolManager());
        }
        m_mode.restablishMarkupActionMode();
        getViewer().dispose();
        dispose();
        getVueFrame().setPopupMenuEnabled(true);
    }

    public void windowClosing(WindowEvent windowevent)
    {
        // Bounds are saved only here, so a window closed by a right-button release in
        // mouseReleased keeps the bounds saved earlier.
        saveBounds();
        m_mode.deactivateMagnifyWindow();
        m_mode.notifyModeState(null);
    }

    public void windowActivated(WindowEvent windowevent) { }

    public void windowClosed(WindowEvent windowevent) { }

    public void windowDeactivated(WindowEvent windowevent) { }

    public void windowDeiconified(WindowEvent windowevent) { }

    public void windowIconified(WindowEvent windowevent) { }

    public void windowOpened(WindowEvent windowevent) { }

    public void magnifyAtEvent(MouseEvent mouseevent)
    {
        magnifyAt(mouseevent.getPoint());
    }

    // Shows a window-sized area around the point, zoomed in, and reports the point to the mode.
    public void magnifyAt(Point point)
    {
        // The rectangle is the window size centred on the point; for a 200x160 window and the
        // point (500, 300) it spans (400, 220) to (600, 380). Integer halving drops a pixel on odd
        // sizes, so a width of 201 gives 100 on each side. computeViewExtents is applied to this
        // range, which is then scaled by 0.3 and kept for paint.
        Dimension dimension = getSize();
        PAN_CtlPoint panctlpoint = new PAN_CtlPoint(point.x - dimension.width / 2, point.y - dimension.height / 2, 0.0D);
        PAN_CtlPoint panctlpoint1 = new PAN_CtlPoint(point.x + dimension.width / 2, point.y + dimension.height / 2, 0.0D);
        PAN_CtlRange panctlrange = new PAN_CtlRange(panctlpoint, panctlpoint1);
        (getVueBean()).computeViewExtents(panctlrange);
        panctlrange.scale(0.29999999999999999D);
        m_viewExtents = panctlrange;
        repaint();
        m_mode.notifyModeState(new PAN_CtlPoint(point.x, point.y));
    }

    public void mousePressed(MouseEvent mouseevent)
    {
        // An event that another layer already consumed is ignored. A left press magnifies at once
        // and consumes the event so it is not handled further.
        if(mouseevent.isConsumed())
        {
            return;
        } else
        {
            if(Util.isLeftButtonPressed(mouseevent))
            {
                magnifyAtEvent(mouseevent);
                m_bMouseDown = true;
                mouseevent.consume();
            }
            return;
        }
    }

    public void mouseReleased(MouseEvent mouseevent)
    {
        if(mouseevent.isConsumed())
            return;
        m_bMouseDown = false;
        // A right-button release closes the magnifier through the mode; a left release is consumed
        // to match the consumed press.
        if(Util.isRightButtonPressed(mouseevent))
        {
            m_mode.deactivateMagnifyWindow();
            m_mode.notifyModeState(null);
        } else
        if(Util.isLeftButtonPressed(mouseevent))
            mouseevent.consume();
    }

    public void mouseDragged(MouseEvent mouseevent)
    {
        if(mouseevent.isConsumed())
            return;
        // Drags are followed only after a left press on a hooked view.
        if(m_bMouseDown)
        {
            magnifyAtEvent(mouseevent);
            mouseevent.consume();
        }
    }

    public void mouseMoved(MouseEvent mouseevent) { }

    public void mouseClicked(MouseEvent mouseevent) { }

    public void mouseEntered(MouseEvent mouseevent) { }

    public void mouseExited(MouseEvent mouseevent) { }

    public void onViewEvent(VueEvent vueevent)
    {
        // Only ONVIEWCHANGED is handled: it calls onDispose on the viewer, as refresh does, and
        // repaints with the stored extents.
        if(vueevent.getEvent() == VueEvent.ONVIEWCHANGED)
        {
            (getViewer()).onDispose();
            repaint();
        }
    }

    private void addMouseListeners(VueMouseToolManager vuemousetoolmanager)
    {
        // The listeners go on DEFAULT_LAYER, and removeMouseListeners must use the same layer to
        // take them off.
        vuemousetoolmanager.setMouseListener(VueMouseToolManager.DEFAULT_LAYER, this);
        vuemousetoolmanager.setMouseMotionListener(VueMouseToolManager.DEFAULT_LAYER, this);
    }

    private void removeMouseListeners(VueMouseToolManager vuemousetoolmanager)
    {
        vuemousetoolmanager.removeMouseListener(VueMouseToolManager.DEFAULT_LAYER, this);
        vuemousetoolmanager.removeMouseMotionListener(VueMouseToolManager.DEFAULT_LAYER, this);
    }

    private void restoreBounds()
    {
        // The profile value has the form "x,y,width,height" as written by saveBounds, so
        // "10,20,300,240" gives setBounds(10, 20, 300, 240). A missing value, a token count other
        // than four, or a non-numeric token leaves flag false; a non-numeric token also raises a
        // RuntimeException that is logged. Each of these falls back to DEFAULT_SIZE of 200x160.
        String s = getVueBean().getProfile().getString("Options", "MagWinBounds", null);
        boolean flag = false;
        if(s != null)
            try
            {
                StringTokenizer stringtokenizer = new StringTokenizer(s, ",");
                if(stringtokenizer.countTokens() == 4)
                {
                    setBounds(Integer.valueOf(stringtokenizer.nextToken()).intValue(), Integer.valueOf(stringtokenizer.nextToken()).intValue(), Integer.valueOf(stringtokenizer.nextToken()).intValue(), Integer.valueOf(stringtokenizer.nextToken()).intValue());
                    flag = true;
                }
            }
            catch(RuntimeException runtimeexception)
            {
                Messages.debugMsg("Failed to parse magnify window bounds profile", runtimeexception);
            }
        if(!flag)
            setSize(DEFAULT_SIZE);
    }

    private void saveBounds()
    {
        Rectangle rectangle = getBounds();
        String s = (new StringBuffer()).append(rectangle.x).append(",").append(rectangle.y).append(",").append(rectangle.width).append(",").append(rectangle.height).toString();
        getVueBean().getProfile().addString("Options", "MagWinBounds", s);
    }

}
