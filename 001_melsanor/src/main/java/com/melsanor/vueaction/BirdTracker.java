/*
 * Draws and moves the rectangle a BirdClient uses to show the view extents, and turns a drag of it
 * into new view extents of the performer. Each mouse event records its position, so a drag can
 * test the move against the client bounds before moving. In dynamic mode the extents follow every
 * drag; otherwise they are applied once on release. m_settingVE is set around these updates so the
 * client ignores the extents events they cause.
 */
package com.melsanor.vueaction;

import com.melsanor.core.PAN_CtlRange;
import com.melsanor.mrkaction.RectEntity;

import java.awt.Color;
import java.awt.Rectangle;
import java.awt.event.MouseEvent;

class BirdTracker extends RectEntity
{

    private final BirdClient client;
	static final long serialVersionUID = -6029942926694538268L;
	int lastX;
    int lastY;

    public BirdTracker(BirdClient birdsEye$BirdClient)
    {
        super();
        client = birdsEye$BirdClient;
        // Movable but not resizable, so a drag only shifts the rectangle and keeps its size.
        setMovable(true);
        setResizable(false);
        setLineWidth(2);
        setColor(Color.black);
    }

    public void mousePressed(MouseEvent mouseevent)
    {
        if(mouseevent.isConsumed())
            return;
        lastX = mouseevent.getX();
        lastY = mouseevent.getY();
        super.mousePressed(mouseevent);
    }

    public void mouseDragged(MouseEvent mouseevent)
    {
        if(mouseevent.isConsumed())
            return;
        // Outside creation, a drag that would move the rectangle past the client bounds is
        // ignored, and lastX and lastY keep the last accepted position.
        if(!isCreating() && isOutsideBounds(mouseevent))
        {
            return;
        } else
        {
            lastX = mouseevent.getX();
            lastY = mouseevent.getY();
            super.mouseDragged(mouseevent);
            if(BirdClient.isDynamic(client))
            {
            	// m_settingVE stays set through the whole drag and is cleared in mouseReleased.
            	BirdClient.setSettingVE(client, true);
                applyViewExtents();
                return;
            }
        }
    }

    // Maps the tracker rectangle back to world coordinates and makes it the view extents.
    private final void applyViewExtents()
    {
        PAN_CtlRange panctlrange = new PAN_CtlRange(getRectangle());
        (BirdClient.transformOf(client)).setRotationAngle(0.0D);
        (BirdClient.transformOf(client)).setFlip(0);
        (BirdClient.transformOf(client)).clientToWorld(panctlrange);
        PAN_CtlRange panctlrange1 = (BirdClient.transformOf(client)).getPageSize();
        // When the mapped range runs the other way from the page size, its ends are swapped to
        // match: a negative page height and a positive mapped height swap y.
        if(panctlrange1.width() * panctlrange.width() < 0.0D)
            panctlrange.swapX();
        if(panctlrange1.height() * panctlrange.height() < 0.0D)
            panctlrange.swapY();
        (BirdsEye.performerOf(BirdClient.eyeOf(client))).setViewExtents(panctlrange);
    }

    // True when moving the rectangle by this drag would leave the client area.
    private boolean isOutsideBounds(MouseEvent mouseevent)
    {
        Rectangle rectangle = getRectangle();
        // The rectangle is moved by the offset since the last accepted event to test where this
        // drag would put it.
        rectangle.translate(mouseevent.getX() - lastX, mouseevent.getY() - lastY);
        Rectangle rectangle1 = (BirdsEye.birdClientOf(BirdClient.eyeOf(client))).getBounds();
        return rectangle.x + rectangle.width > rectangle1.width || rectangle.x < rectangle1.x || rectangle.y + rectangle.height > rectangle1.height || rectangle.y < 0;
    }

    public void mouseReleased(MouseEvent mouseevent)
    {
        if(mouseevent.isConsumed())
            return;
        super.mouseReleased(mouseevent);
        if(!BirdClient.isDynamic(client))
        {
        	BirdClient.setSettingVE(client, true);
            applyViewExtents();
            BirdClient.setSettingVE(client, false);
            client.repaint();
        } else
        {
            BirdClient.setSettingVE(client, false);
        }
    }

}
