/*
 * Runs ThumbnailApplet outside a browser by acting as both its AppletStub and its AppletContext.
 * main fills the parameter map, attaches the host as the stub, adds the applet to a frame, then
 * calls init and start before showing the frame. Context requests are reduced: document and status
 * requests print to standard output, stream lookups return nothing, and a named applet lookup
 * returns null.
 */
package com.melsanor.examples;

import com.melsanor.vuebean.applet.ThumbnailApplet;

import java.applet.Applet;
import java.applet.AppletContext;
import java.applet.AppletStub;
import java.applet.AudioClip;
import java.awt.Image;
import java.io.File;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import javax.swing.JFrame;

/**
 * Example: the browser's part for ThumbnailApplet. It hands the applet its parameters through an
 * AppletStub and AppletContext, then runs init and start in a frame.
 * Arguments: [file] (served from samples/).
 */
public class ThumbnailAppletHost implements AppletStub, AppletContext {
    /**
     * Keys must be upper-case, because getParameter upper-cases the requested name before the
     * lookup; a lower-case key put here would never be found.
     */
    private final Map<String, String> params = new HashMap<String, String>();
    private final Applet applet;

    ThumbnailAppletHost(Applet applet) {
        this.applet = applet;
    }

    public static void main(String[] args) {
        ThumbnailApplet applet = new ThumbnailApplet();
        ThumbnailAppletHost host = new ThumbnailAppletHost(applet);
        host.params.put("RMIHOST", "direct://samples");
        host.params.put("FILENAME", args.length > 0 ? args[0] : "sample.png");
        host.params.put("FORMAT", "AUTO");
        host.params.put("USERNAME", "guest");
        host.params.put("ALLOWZOOM", "true");
        // Set before init, since Applet.getParameter and getCodeBase delegate to the stub and
        // would otherwise find no stub.
        applet.setStub(host);

        JFrame frame = new JFrame("ThumbnailApplet");
        frame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
        frame.getContentPane().add(applet);
        frame.setSize(400, 300);
        applet.init();
        applet.start();
        frame.setVisible(true);
    }

    // AppletStub
    public boolean isActive() { return true; }
    public URL getDocumentBase() { return getCodeBase(); }
    public URL getCodeBase() {
        try {
            // The code base, and through getDocumentBase the document base too, is the current
            // working directory.
            return new File(".").getAbsoluteFile().toURI().toURL();
        } catch (MalformedURLException e) {
            // Yields null if the directory cannot be expressed as a URL.
            return null;
        }
    }
    public String getParameter(String name) { return params.get(name.toUpperCase()); }
    public AppletContext getAppletContext() { return this; }
    public void appletResize(int width, int height) { applet.setSize(width, height); }

    // AppletContext
    public AudioClip getAudioClip(URL url) { return Applet.newAudioClip(url); }
    public Image getImage(URL url) { return applet.getToolkit().getImage(url); }
    /**
     * Returns null for every name, even though getApplets lists the one hosted applet.
     */
    public Applet getApplet(String name) { return null; }
    public Enumeration<Applet> getApplets() { return Collections.enumeration(Collections.singletonList(applet)); }
    public void showDocument(URL url) { System.out.println("showDocument " + url); }
    public void showDocument(URL url, String target) { System.out.println("showDocument " + url + " " + target); }
    public void showStatus(String status) { System.out.println("status: " + status); }
    public void setStream(String key, InputStream stream) {}
    public InputStream getStream(String key) { return null; }
    public Iterator<String> getStreamKeys() { return Collections.<String>emptyList().iterator(); }
}
