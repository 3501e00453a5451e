/*
 * Shows the bird's-eye view as a resizable dialog owned by the main frame's owner window, with a
 * BirdClient filling its centre. The constructor builds a one-menu bar whose checkbox item sends
 * its actions to the BirdClient, registers that client as a view listener on the frame's
 * broadcaster, and shows the dialog at (20, 20). close undoes that registration, also removes the
 * client's viewer from the model listeners, and disposes both the viewer and the dialog.
 */
package com.melsanor.vueaction;

import com.melsanor.gui.CCheckBoxMenuItem;
import com.melsanor.gui.CMenu;
import com.melsanor.gui.CMenuBar;
import com.melsanor.gui.GUIFactory;
import com.melsanor.gui.SDialog;
import com.melsanor.markupbean.MarkupBean;
import com.melsanor.vuebean.VueBean;
import com.melsanor.vuebean.event.VueEventBroadcaster;
import com.melsanor.vueframe.VueFrame;

import java.awt.Point;
import java.awt.event.WindowEvent;
import java.awt.event.WindowListener;

class BirdsEye extends SDialog implements SpecialViewMode, WindowListener
{

	static final long serialVersionUID = -895095171638554826L;

	private final BirdClient m_bird;
    private final VueActionViewSpecialViewModes m_mode;

    /**
     * strLabels needs at least two entries: the first labels the menu and the second labels its
     * checkbox item.
     */
    public BirdsEye(VueActionViewSpecialViewModes mode, String title, String[] strLabels)
    {
        super(mode.getFrame().getOwnerFrame());
        m_mode = mode;
        m_bird = new BirdClient(this);
        setResizable(true);
        setTitle(title);

        CMenuBar menuBar = GUIFactory.createMenuBar();
        CMenu menu1 = m_mode.createMenu(strLabels[0]);
        CCheckBoxMenuItem menuItem = GUIFactory.createCheckBoxMenuItem();
        m_mode.setupAbstractButton(menu1, strLabels[0], null, null);
        m_mode.setupAbstractButton(menuItem, strLabels[1], null, null);

        menu1.add(menuItem);
        menuItem.addActionListener(m_bird);

        menuBar.add(menu1);
        getRootPane().setCMenuBar(menuBar);

        getContentPane().add("Center", m_bird);
        getVueFrame().getVueBroadcaster().addViewListener(m_bird);
        addWindowListener(this);

        setLocation(20, 20);
        pack();
        show();
    }

    private VueFrame getVueFrame()
    {
        return m_mode.getFrame();
    }

    private VueBean getVueBean()
    {
        return m_mode.getPerformer();
    }

    private MarkupBean getMarkupBean()
    {
        return m_mode.getMarkupBean();
    }

    public void refresh()
    {
        m_bird.refresh();
    }

    public void repaint()
    {
        m_bird.repaint();
    }

    public void showAt(Point point, boolean flag) { }

    public void setEnabled(boolean flag)
    {
        // m_bird is final but still null if this override runs before the constructor assigns it,
        // for instance when called from the superclass constructor.
        if(m_bird != null)
            m_bird.setEnabled(flag);
    }

    public void close()
    {
        // The broadcaster is reached only through the frame, so unregistering is skipped when
        // there is no frame; the viewer and the dialog are disposed either way.
        if(getVueFrame() != null)
        {
            VueEventBroadcaster vuebroadcaster = getVueFrame().getVueBroadcaster();
            vuebroadcaster.removeViewListener(m_bird);
            vuebroadcaster.removeModelListener(BirdClient.viewerOf(m_bird));
        }
        (BirdClient.getViewerOf(m_bird)).dispose();
        dispose();
    }

    public void windowClosing(WindowEvent windowevent)
    {
        // Instead of disposing the dialog itself, this asks the mode to switch the bird's-eye view
        // off and reports a null mode state.
        if(windowevent.getWindow() != getVueFrame())
        {
            m_mode.deactivateBirdsEye();
            m_mode.notifyModeState(null);
        }
    }

    public void windowActivated(WindowEvent windowevent) { }

    public void windowClosed(WindowEvent windowevent) { }

    public void windowDeactivated(WindowEvent windowevent) { }

    public void windowDeiconified(WindowEvent windowevent) { }

    public void windowIconified(WindowEvent windowevent) { }

    public void windowOpened(WindowEvent windowevent) { }

    /**
     * These package-level accessors let BirdClient reach this dialog's private state without
     * holding its own references.
     */
    static VueBean performerOf(BirdsEye birdseye)
    {
        return birdseye.getVueBean();
    }

    static VueActionViewSpecialViewModes modeOf(BirdsEye birdseye)
    {
        return birdseye.m_mode;
    }

    static VueFrame frameOf(BirdsEye birdseye)
    {
        return birdseye.getVueFrame();
    }

    static MarkupBean markupBeanOf(BirdsEye birdseye)
    {
        return birdseye.getMarkupBean();
    }

    static BirdClient birdClientOf(BirdsEye birdseye)
    {
        return birdseye.m_bird;
    }

}
