/*
 * Drives a single reusable tooltip window for the markup entity under the cursor in a
 * PolygonPointEditor. Two one-shot timers make it work: showFor either shows at once or restarts
 * the show timer, whose ShowTooltipAction reaches showTooltipWindow through onShowTimerFired. Once
 * the window is visible, the hide timer's HideTooltipAction calls hide after its delay.
 * tooltipEntity and tooltipPoint must be set before the show timer fires, because
 * showTooltipWindow reads them to build and place the text. The window is created lazily on first
 * show and reused, and dispose releases it.
 */
package com.melsanor.markupbean;

import com.melsanor.core.PAN_CtlPoint;
import com.melsanor.core.PAN_CtlRange;
import com.melsanor.gui.CTimer;
import com.melsanor.gui.GUIFactory;
import com.melsanor.gui.SMessageWindow;
import com.melsanor.util.Messages;
import com.melsanor.util.Resources;

import java.awt.Component;
import java.awt.Point;
import java.text.MessageFormat;
import java.util.Date;

// Referenced classes of package com.melsanor.markupbean:
// PolygonPointEditor, ShowTooltipAction, HideTooltipAction, MarkupEntityImpl,
// MarkupGroup, MarkupEntity, MarkupHyperlink

class HoverTooltip
{

    /**
     * i is the show delay and j the dismiss delay, both passed to GUIFactory.createTimer;
     * PolygonPointEditor passes 750 and 5000. With repeats off, each restart schedules at most one
     * show or one hide.
     */
    public HoverTooltip(PolygonPointEditor polygonpointeditor, int i, int j)
    {
        showTimer = null;
        hideTimer = null;
        tooltipWindow = null;
        tooltipEntity = null;
        tooltipPoint = null;
        owner = polygonpointeditor;
        showTimer = null;
        hideTimer = null;
        tooltipWindow = null;
        tooltipEntity = null;
        tooltipPoint = null;
        showTimer = GUIFactory.createTimer(i, new ShowTooltipAction(this));
        showTimer.setRepeats(false);
        hideTimer = GUIFactory.createTimer(j, new HideTooltipAction(this));
        hideTimer.setRepeats(false);
    }

    /**
     * A group is narrowed to the first child whose bounding rectangle holds the device point; if
     * none does, the group itself is used. For the entity already tracked, a visible window gets
     * another full dismiss period, and otherwise the show delay restarts at the new point. A
     * different entity hides the current tooltip and is then shown at once when flag is true, or
     * after the show delay.
     */
    public void showFor(MarkupEntityImpl markupentityimpl, PAN_CtlPoint pan_ctlpoint, boolean flag)
    {
        if (markupentityimpl instanceof MarkupGroup)
        {
            for (int i = 0; i < markupentityimpl.getChildCount(); i++)
            {
                MarkupEntityImpl markupentityimpl1 = (MarkupEntityImpl)markupentityimpl.getChild(i);
                PAN_CtlRange pan_ctlrange = new PAN_CtlRange(markupentityimpl1.getBoundingRect());
                // The child's rectangle is in world coordinates and pan_ctlpoint is a device
                // point, so the range is converted before the containment test.
                owner.bean.worldToDevice(pan_ctlrange);
                if (pan_ctlrange.contains(pan_ctlpoint))
                {
                    markupentityimpl = markupentityimpl1;
                    break;
                }
            }

        }
        if (markupentityimpl == null)
            hide();
        else
        if (tooltipEntity == markupentityimpl)
        {
            if (tooltipWindow != null && tooltipWindow.isVisible())
                hideTimer.restart();
            else
            {
                tooltipPoint = pan_ctlpoint;
                showTimer.restart();
            }
        } else
        {
            tooltipEntity = markupentityimpl;
            tooltipPoint = pan_ctlpoint;
            // hide stops both timers, so a show still pending for the previous entity cannot fire.
            hide();
            if (flag)
            {
                tooltipEntity = markupentityimpl;
                tooltipPoint = pan_ctlpoint;
                showTooltipWindow();
            } else
            {
                showTimer.restart();
            }
        }
    }

    /**
     * tooltipEntity is kept, so hovering the same entity again takes the same-entity branch of
     * showFor and only restarts a timer.
     */
    public void hide()
    {
        showTimer.stop();
        hideTimer.stop();
        if (tooltipWindow != null)
            tooltipWindow.setVisible(false);
    }

    public void hideIfShowing(MarkupEntityImpl markupentityimpl)
    {
        if (tooltipEntity == markupentityimpl)
            hide();
    }

    /**
     * If the window cannot be created, the failure is only logged and nothing is shown, and the
     * hide timer is not started either.
     */
    private void showTooltipWindow()
    {
        Component component = owner.bean.getGraphicsSource();
        if (tooltipWindow != null)
            tooltipWindow.setVisible(false);
        else
            try
            {
                tooltipWindow = new SMessageWindow(component);
            }
            catch (Throwable throwable)
            {
                Messages.debugMsg(20, "Unable to create tool tip");
            }
        if (tooltipWindow == null)
        {
            return;
        } else
        {
            // Places the window 5 pixels right of and below the hover point, measured from the
            // component's screen origin. For example, a component at screen (100,200) with a hover
            // at (10,20) gives (115,225).
            Point point = component.getLocationOnScreen();
            int i = 5;
            point.x += tooltipPoint.x + (double)i;
            point.y += tooltipPoint.y + (double)i;
            tooltipWindow.setText(buildTooltipText(tooltipEntity));
            tooltipWindow.setLocation(point);
            tooltipWindow.setVisible(true);
            hideTimer.restart();
            return;
        }
    }

    /**
     * The text is built from the entity's own tooltip text (50 is passed as the limit), then the
     * first hyperlink child's text, then a footer. The footer comes from the MARKUP_ENTITY_TOOLTIP
     * resource: its first part takes the arguments newline, author and date, and its second part
     * also takes the session info. A null author becomes an empty string.
     */
    private String buildTooltipText(MarkupEntityImpl markupentityimpl)
    {
        if (markupentityimpl == null)
            return null;
        String s = markupentityimpl.getTooltipText(50);
        if (!s.equals(""))
            s = s + "\n";
        int i = markupentityimpl.getChildCount();
        for (int j = 0; j < i; j++)
        {
            MarkupEntity markupentity = markupentityimpl.getChild(j);
            if (markupentity instanceof MarkupHyperlink)
            {
                s = s + markupentity.getTooltipText(50);
                s = s + "\n";
                break;
            }
        }

        StringBuffer stringbuffer = Resources.loadFrameStringBuffer("MARKUP_ENTITY_TOOLTIP");
        Object obj = null;
        Date date = new Date(markupentityimpl.getModificationDate());
        String s1 = markupentityimpl.getAuthorName();
        if (s1 == null)
            s1 = "";
        if (markupentityimpl.getSessionInfo() == null)
        {
            MessageFormat messageformat = new MessageFormat(Resources.nextPart(stringbuffer));
            s = s + messageformat.format(new String[] {
                "\n", s1, PolygonPointEditor.getDateFormat().format(date)
            });
        } else
        {
            // Skips the first part so that the session variant, the second part, is the one
            // formatted.
            Resources.nextPart(stringbuffer);
            MessageFormat messageformat1 = new MessageFormat(Resources.nextPart(stringbuffer));
            s = s + messageformat1.format(new String[] {
                "\n", s1, PolygonPointEditor.getDateFormat().format(date), markupentityimpl.getSessionInfo()
            });
        }
        return s;
    }

    /**
     * Stops both timers before releasing the window, so no timer callback acts on a disposed
     * window.
     */
    public void dispose()
    {
        showTimer.stop();
        hideTimer.stop();
        if (tooltipWindow != null)
        {
            tooltipWindow.setVisible(false);
            tooltipWindow.dispose();
        }
    }

    /**
     * Gives ShowTooltipAction access to the private showTooltipWindow.
     */
    static void onShowTimerFired(HoverTooltip hovertooltip)
    {
        hovertooltip.showTooltipWindow();
    }

    private final PolygonPointEditor owner;
    /**
     * The timers are created in the constructor. tooltipWindow stays null until the first show,
     * and stays null if creating it fails.
     */
    CTimer showTimer;
    CTimer hideTimer;
    SMessageWindow tooltipWindow;
    MarkupEntityImpl tooltipEntity;
    PAN_CtlPoint tooltipPoint;
}
