/*
 * Embeds a VueBean viewer in an applet that shows one document named by applet parameters. init
 * applies the parameters over the field defaults and opens a server session through the bean's
 * server control. It then registers the applet as the bean's view listener, loads the file, and
 * sets the view to the page size before placing the bean in the center. After the first
 * end-of-paint view event the page-size extents are applied once more, and when zoom is allowed a
 * right mouse press restores them. destroy closes the server session.
 */
package com.melsanor.vuebean.applet;

import com.melsanor.core.PAN_CtlRange;
import com.melsanor.job.JobGroup;
import com.melsanor.util.Messages;
import com.melsanor.util.Util;
import com.melsanor.vuebean.VueBean;
import com.melsanor.vuebean.event.VueEvent;
import com.melsanor.vuebean.event.VueViewListener;

import java.applet.Applet;
import java.awt.BorderLayout;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;

public class ThumbnailApplet extends Applet implements VueViewListener, MouseListener {
    /**
     * Each value field holds the default used when the parameter named by the key beside it is
     * absent; init replaces it with any non-null parameter, an empty one included.
     */
    private String useProxy = "false";
    private final String useProxyKey = "USEPROXY";
    private String verbose = "false";
    private final String verboseKey = "VERBOSE";
    private String rmiHost = "localhost";
    private final String rmiHostKey = "RMIHOST";
    private String fileName = "";
    private final String fileNameKey = "FILENAME";
    private String userName = "guest";
    private final String userNameKey = "USERNAME";
    private String allowZoom = "false";
	private final String allowZoomKey = "ALLOWZOOM";
	private String format = "AUTO";
	private final String formatKey = "FORMAT";
    private VueBean bean = null;
	private PAN_CtlRange viewExtents = null;
    /**
     * Set after the first ONENDPAINT is handled, so the page extents are reapplied only once per
     * applet.
     */
    private boolean extentsApplied = false;

    public ThumbnailApplet() {
        ;
    }

    public String getAppletInfo() {
        return "Thumbnail Sample Applet. (c) Melsanor Systems Inc. 2000";
    }

    public synchronized void init() {
        VueBean b = null;
        String value = null;

        value = getParameter(useProxyKey);
        if (value != null) {
            useProxy = value;
        }
        value = getParameter(verboseKey);
        if (value != null) {
            verbose = value;
        }
        value = getParameter(rmiHostKey);
        if (value != null) {
            rmiHost = value;
        }
        value = getParameter(fileNameKey);
        if (value != null) {
            fileName = value;
        }
        value = getParameter(userNameKey);
        if (value != null) {
            userName = value;
        }
        value = getParameter(allowZoomKey);
        if (value != null) {
            allowZoom = value;
        }
		value = getParameter(formatKey);
        if (value != null) {
            format = value;
        }
        Messages.setVerbosity(verbose);
        bean = new VueBean(format);
        // The bean is not in the applet yet when setFile runs, so it gets the applet's job group
        // (as the frame gives its own).
        bean.setRootJobGroup(JobGroup.getRootJobGroup(this));
        // The steps run in order: host, connect, user, then session open. Any exception is logged
        // and ends init, so no view listener is registered, no file is set and the bean is never
        // added to the applet.
        try {
            bean.getServerControl().setHost(rmiHost);
            bean.getServerControl().connect();
            bean.getServerControl().setUser(userName);
            bean.getServerControl().sessionOpen();
        } catch (Exception e1) {
            Messages.msg("Initialization failed.", e1);
            return;
        }
        bean.getVueEventBroadcaster().addViewListener(this);
        try {
            // The applet is registered as a view listener before setFile, so it can receive the
            // paint events the new file produces.
            bean.setFile(fileName);
        } catch (Exception e2) {
            Messages.msg("setFile failed", e2);
            return;
        }
        // compareTo is case-sensitive, so only the exact string "true" enables the right-click
        // reset; "TRUE" or "yes" leave the mouse listener off.
        if (allowZoom.compareTo("true") == 0) {
            bean.addMouseListener(this);
        }
		// The page size is kept in viewExtents so mousePressed can compare the current view extents
		// against it later.
		viewExtents = bean.getFileInfo().getPageSize();
		bean.setViewExtents(viewExtents);
		this.setLayout(new BorderLayout());
		this.add("Center", bean);
    }

    public String[][] getParameterInfo() {
        String[][] info =
            {
                { useProxyKey, "String", "Use proxy settings" },
                { verboseKey, "String", "Verbose output" },
                { rmiHostKey, "String", "Host name of the RMI server" },
                { fileNameKey, "String", "URL of document to view" },
                { userNameKey, "String", "User name" },
                { allowZoomKey, "String", "Allow zoom operations" },
				{ formatKey, "String", "Format used to render image" } };
        return info;
    }

    /**
     * The bean reference is cleared only when sessionClose succeeds; if it throws, the error is
     * logged and the reference stays.
     */
    public synchronized void destroy() {
        try {
            bean.getServerControl().sessionClose();
            bean = null;
        } catch (Exception e) {
            Messages.error("Failed to close session.", e);
        }
        System.gc();
    }

    public synchronized void stop() {

    }

    /**
     * extentsApplied is not reset here, so a file set through this method does not get the
     * one-time end-of-paint extents again.
     */
    public void setFile(String url) {
        bean.setFile(url);
        repaint();
    }

    /**
     * The broadcaster routes only VIEWEVENT-type events to this listener. Of those, only the first
     * ONENDPAINT acts, setting the page size as the view extents once the first paint has
     * finished.
     */
    public void onViewEvent( VueEvent event ) {
    	if( event.getEvent() == VueEvent.ONENDPAINT ) {
    		if( extentsApplied == false ) {
				bean.setViewExtents( bean.getFileInfo().getPageSize() );
				extentsApplied = true;
			}
    	}
    }
	/**
	 * A right button press restores the full page extents. It skips the call when the view extents
	 * equal the extents saved at init.
	 */
	public void mousePressed(MouseEvent event) {
        if (event.isConsumed()) {
            return;
        } else if (Util.isRightButtonPressed(event)) {
            if (bean != null && bean.getFileInfo() != null) {
                if (!viewExtents.equals(bean.getViewExtents())) {
                    bean.setViewExtents(bean.getFileInfo().getPageSize());
                }
            }
        }			
	}
	public void mouseReleased(MouseEvent event) {}
	public void mouseClicked(MouseEvent event) {}
	public void mouseEntered(MouseEvent event) {}
	public void mouseExited(MouseEvent event) {}
}
