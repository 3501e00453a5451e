package com.melsanor.vuebean;

import com.melsanor.core.PAN_CtlRange;
import com.melsanor.core.PAN_LINK;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Stroke;
import java.util.HashSet;
import java.util.Iterator;

public class HotSpotManager
{
    private VueBean vueBean = null;
    private Stroke stroke = null;
    private Color color = null;
    private HashSet highlights = new HashSet();
    private PAN_LINK selectedLink = null;
    private String javaScriptFunction;

    /**
     * Creates a hotspot manager
     * 
     * @param vueBean
     *            the bean whose links are highlighted
     * @param thickness
     *            line width of the highlight
     * @param r
     *            red component of the highlight color
     * @param g
     *            green component of the highlight color
     * @param b
     *            blue component of the highlight color
     */
    public HotSpotManager(VueBean vueBean, int thickness, int r, int g, int b)
    {
        stroke = new BasicStroke(thickness);
        color = new Color(r, g, b);
        this.vueBean = vueBean;
    }

    /**
     * Set the javascript function to be called on a hotspot event.
     * 
     * @param jsFunction
     *            the function name
     */
    public void setJavaScriptFunction(String jsFunction)
    {
        javaScriptFunction = jsFunction;
    }

    /**
     * Gets the JavaScript function string
     * 
     * @return the function name, or null if none was set
     */
    public String getJavaScriptFunction()
    {
        return javaScriptFunction;
    }

    /**
     * Add a hotspot highlight
     * 
     * @param hotSpotName
     *            name or ID of the hotspot
     */
    public void addHighlight(String hotSpotName)
    {
        PAN_LINK link = findLink(hotSpotName);
        if (link != null)
        {
            highlights.add(link);
            vueBean.repaint();
        }
    }

    /**
     * Remove a hotspot highlight
     * 
     * @param hotSpotName
     *            name or ID of the hotspot
     */
    public void removeHighlight(String hotSpotName)
    {
        PAN_LINK link = findLink(hotSpotName);
        if (link != null)
        {
            highlights.remove(link);
            vueBean.repaint();
        }
    }

    /**
     * Removes all highlights
     */
    public void removeAllHighlight()
    {
        // Unlike add and remove, this does not repaint, so cleared highlights stay visible until
        // the next repaint.
        highlights.clear();
    }

    private PAN_LINK findLink(String hotSpotName)
    {
        PAN_LINK links[] = vueBean.getLinks();
        if (links != null)
        {
            for (int i = 0; i < links.length; i++)
            {
                HotSpot hs = new HotSpot(links[i]);
                // Each link's target is reparsed on every lookup, so the cost grows with the
                // number of links. The first link whose NAME or ID equals the argument, ignoring
                // case, wins.
                if (hs.getProperty(HotSpot.PROPERTY_NAME).compareToIgnoreCase(
                    hotSpotName) == 0
                    || hs.getProperty(HotSpot.PROPERTY_ID).compareToIgnoreCase(
                        hotSpotName) == 0)
                {
                    return links[i];
                }
            }
        }
        // An unknown name, or a bean with no links, yields null. Callers then leave highlights
        // unchanged and do not repaint.
        return null; // we couldn't find it
    }

    void setSelectedLink(PAN_LINK link)
    {
        selectedLink = link;
        vueBean.repaint();
    }

    private void drawLink(Graphics g, PAN_LINK link)
    {
        if (link != null)
        {
            // The range is copied before the corners are converted in place, so the link's own
            // world coordinates stay untouched.
            PAN_CtlRange r = new PAN_CtlRange(link.getRange());
            if (r.isValidRange() == true)
            {
                vueBean.worldToClient(r.max);
                vueBean.worldToClient(r.min);
                // Min and abs make the rectangle valid whatever the corner order after conversion,
                // such as a flipped y axis. With min (10,40) and max (30,20) it draws at (10,20),
                // 20 by 20.
                g.drawRect((int) Math.min(r.min.x, r.max.x), (int) Math.min(
                    r.min.y, r.max.y), (int) Math.abs(r.min.x - r.max.x),
                    (int) Math.abs(r.min.y - r.max.y));
            }
        }
    }

    /**
     * Highlights all the hotspots
     * 
     * @param g
     *            the graphics to draw on
     */
    public void paint(Graphics g)
    {
        // The cast requires a Graphics2D, as Swing and Java2D contexts provide. Any other Graphics
        // throws ClassCastException.
        Graphics2D g2d = (Graphics2D) g;
        Stroke oldStroke = g2d.getStroke();
        Color oldColor = g2d.getColor();
        g2d.setStroke(stroke);
        g2d.setColor(color);

        // Show regular highlights
        Iterator i = highlights.iterator();
        while (i.hasNext())
        {
            PAN_LINK link = (PAN_LINK) i.next();
            drawLink(g2d, link);
        }

        // Show the selected link
        drawLink(g2d, selectedLink);

        // The caller's stroke and color are restored so later painting on the shared Graphics is
        // unaffected.
        g2d.setStroke(oldStroke);
        g2d.setColor(oldColor);
    }
}
