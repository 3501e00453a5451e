/*
 * Shows the whole current page of the BirdsEye's performer at a small size, with its markup and a
 * BirdTracker rectangle marking the current view extents. The preferred size fits the page's
 * aspect ratio into 256 pixels. Each paint renders through a viewer that updateViewer keeps
 * matched to the performer and registers with the frame's broadcaster. View events mark the
 * picture invalid, and the next refresh event repaints it. The tracker reads the shared transform,
 * the dynamic flag and m_settingVE through the static accessors to send dragged extents back to
 * the performer.
 */
package com.melsanor.vueaction;

import com.melsanor.core.PAN_CtlRange;
import com.melsanor.core.RenderOptions;
import com.melsanor.graphics.ViewportTransform;
import com.melsanor.view.BaseViewer;
import com.melsanor.view.BufferedViewer;
import com.melsanor.view.CompareRenderer;
import com.melsanor.vuebean.CompareVueBean;
import com.melsanor.vuebean.VueBean;
import com.melsanor.vuebean.event.VueEvent;
import com.melsanor.vuebean.event.VueMarkupListener;
import com.melsanor.vuebean.event.VueViewListener;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

class BirdClient extends Component implements VueViewListener, VueMarkupListener, ActionListener
{

    private final BirdsEye owner;
    private BirdTracker m_tracker;
    /**
     * Preferred size, fixed by the constructor from the page's aspect ratio.
     */
    private Dimension m_size;
    private BaseViewer m_viewer;
    /**
     * Filled on each paint by updateTracker and reused by the tracker to map its rectangle back to
     * world coordinates.
     */
    private final ViewportTransform m_transform;
    /**
     * Set by view events so that the next ONREFRESHED event repaints this component.
     */
    private boolean m_invalid;
    /**
     * Toggled by actionPerformed: when set, the tracker applies the view extents on each drag,
     * otherwise only on release.
     */
    private boolean m_dynamic;
    /**
     * Set while the tracker itself applies view extents, so the ONVIEWEXTENTS event this causes
     * does not mark the picture invalid.
     */
    private boolean m_settingVE;

	static final long serialVersionUID = 2274787496045756538L;

    public BirdClient(BirdsEye birdseye)
    {
        m_tracker = null;
        m_size = new Dimension();
        m_transform = new ViewportTransform();
        m_invalid = false;
        m_dynamic = false;
        m_settingVE = false;
        owner = birdseye;
        PAN_CtlRange panctlrange = (BirdsEye.performerOf(birdseye)).getPageSizeEx();
        (BirdsEye.performerOf(birdseye)).worldToClient(panctlrange);
        // Fit the page's aspect ratio into a 256 pixel square.
        double d = Math.abs(panctlrange.width() > 1E-009D ? panctlrange.height() / panctlrange.width() : 1.0D);
        // A page wider than tall gets width 256: a 400 by 200 page gives d 0.5 and a 256 by 128
        // size; a 200 by 400 page gives d 2 and 128 by 256.
        if(d < 1.0D)
        {
            m_size.width = 256;
            m_size.height = (int)((double)256 * d + 0.5D);
        } else
        {
            m_size.width = (int)((double)256 / d + 0.5D);
            m_size.height = 256;
        }
        m_tracker = new BirdTracker(this);
        m_tracker.setComponent(this);
        // The tracker only listens to the mouse when the view is not locked in that mode.
        if(!BirdsEye.modeOf(birdseye).isInClbModeAndViewLocked())
        {
            addMouseListener(m_tracker);
            addMouseMotionListener(m_tracker);
        }
        updateViewer();
    }

    public void setEnabled(boolean flag)
    {
        if(m_tracker == null)
            return;
        // The listeners are removed first so enabling twice never registers the tracker twice.
        removeMouseListener(m_tracker);
        removeMouseMotionListener(m_tracker);
        if(flag)
        {
            addMouseListener(m_tracker);
            addMouseMotionListener(m_tracker);
        }
    }

    public Dimension getPreferredSize()
    {
        return m_size;
    }

    private BaseViewer getViewer()
    {
        return m_viewer;
    }

    public void refresh()
    {
        updateViewer();
        // Drops the viewer's cached images so the repaint renders the page again.
        getViewer().onDispose();
        getViewer().refresh();
    }

    public void updateViewer()
    {
        VueBean vuebean = BirdsEye.performerOf(owner);
        // A viewer built for an earlier performer is unregistered and disposed before a new one
        // replaces it.
        if(m_viewer != null && vuebean != m_viewer.getVueBean())
        {
            (BirdsEye.frameOf(owner)).getVueBroadcaster().removeModelListener(m_viewer);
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
            (BirdsEye.frameOf(owner)).getVueBroadcaster().addModelListener(m_viewer);
        }
    }

    private final PAN_CtlRange computeViewRange(Dimension dimension)
    {
        PAN_CtlRange panctlrange = (BirdsEye.performerOf(owner)).getPageSizeEx();
        // Stretches the page range to the component's width to height ratio, so the whole page
        // fits the destination.
        panctlrange.setRatio((double)dimension.width / (double)dimension.height);
        return panctlrange;
    }

    public void paint(Graphics g)
    {
        RenderOptions renderoptions = (BirdsEye.performerOf(owner)).getRenderOptions();
        Dimension dimension = getSize();
        PAN_CtlRange panctlrange = computeViewRange(dimension);
        renderoptions.setDestination(new PAN_CtlRange(dimension));
        renderoptions.setSource(panctlrange);
        renderoptions.setComponent(this);
        try
        {
            (getViewer()).invalidateCache();
            (getViewer()).paint(g, renderoptions);
        }
        catch(InterruptedException _ex) { }
        if((BirdsEye.performerOf(owner)).isMarkupModeEnabled() && (BirdsEye.performerOf(owner)).isMarkupVisible())
        {
            // The markup is drawn with a copy of the options carrying the markup bean's rotation
            // and flip.
            RenderOptions renderoptions1 = new RenderOptions(renderoptions);
            renderoptions1.setRotate((BirdsEye.markupBeanOf(owner)).getRotationAngle());
            renderoptions1.setFlip((BirdsEye.markupBeanOf(owner)).getFlip());
            (BirdsEye.markupBeanOf(owner)).renderOntoGraphics(g, renderoptions1);
        }
        // The tracker is placed and drawn last, so it stays on top of page and markup.
        updateTracker(renderoptions);
        m_tracker.draw(g);
    }

    public void onViewEvent(VueEvent vueevent)
    {
        // A view change drops the viewer's images as well, while an extents change only marks the
        // picture invalid.
        if(vueevent.getEvent() == VueEvent.ONVIEWCHANGED)
        {
            (getViewer()).onDispose();
            m_invalid = true;
        } else
        if(vueevent.getEvent() == VueEvent.ONVIEWEXTENTS && !m_settingVE)
            m_invalid = true;
        else
        if(vueevent.getEvent() == VueEvent.ONREFRESHED && m_invalid)
        {
            m_invalid = false;
            repaint();
        }
    }

    public void onMarkupEvent(VueEvent vueevent)
    {
        repaint();
    }

    // Places the tracker over the current view extents, mapped to client coordinates.
    private void updateTracker(RenderOptions renderoptions)
    {
        PAN_CtlRange panctlrange = (BirdsEye.performerOf(owner)).getViewExtents();
        if(panctlrange != null)
        {
            m_transform.setPageSize(renderoptions.getPageSize());
            m_transform.assignClipRange(renderoptions.getSource());
            m_transform.setViewRange(renderoptions.getDestination());
            m_transform.worldToClient(panctlrange);
            Dimension dimension = getSize();
            // Keeps the tracker 2 pixels inside the border: a 256 by 128 component allows (2, 2,
            // 252, 124).
            Rectangle rectangle = new Rectangle(2, 2, dimension.width - 4, dimension.height - 4);
            rectangle = rectangle.intersection(panctlrange.toRectangle());
            m_tracker.setRectangle(rectangle);
        }
    }

    public void actionPerformed(ActionEvent actionevent)
    {
        m_dynamic = !m_dynamic;
    }

    /**
     * Returns the same field as getViewerOf.
     */
    static BaseViewer viewerOf(BirdClient birdsEye$BirdClient)
    {
        return birdsEye$BirdClient.m_viewer;
    }

    static BaseViewer getViewerOf(BirdClient birdsEye$BirdClient)
    {
        return birdsEye$BirdClient.getViewer();
    }

    static boolean isDynamic(BirdClient birdsEye$BirdClient)
    {
        return birdsEye$BirdClient.m_dynamic;
    }

    static boolean setSettingVE(BirdClient birdsEye$BirdClient, boolean flag)
    {
        return birdsEye$BirdClient.m_settingVE = flag;
    }

    static ViewportTransform transformOf(BirdClient birdsEye$BirdClient)
    {
        return birdsEye$BirdClient.m_transform;
    }

    static BirdsEye eyeOf(BirdClient birdsEye$BirdClient)
    {
        return birdsEye$BirdClient.owner;
    }

}
