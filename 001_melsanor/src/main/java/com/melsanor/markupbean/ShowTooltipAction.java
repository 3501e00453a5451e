/*
 * Timer callback that shows the tooltip passed to its constructor, through
 * HoverTooltip.onShowTimerFired, when the show delay ends.
 */
package com.melsanor.markupbean;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

class ShowTooltipAction
    implements ActionListener
{

    ShowTooltipAction(HoverTooltip hovertooltip)
    {
        tooltip = hovertooltip;
    }

    public void actionPerformed(ActionEvent actionevent)
    {
        HoverTooltip.onShowTimerFired(tooltip);
    }

    private final HoverTooltip tooltip;
}
