/*
 * Timer callback that hides the tooltip passed to its constructor; HoverTooltip uses it as the
 * action of its one-shot dismiss timer.
 */
package com.melsanor.markupbean;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

class HideTooltipAction
    implements ActionListener
{

    HideTooltipAction(HoverTooltip hovertooltip)
    {
        tooltip = hovertooltip;
    }

    public void actionPerformed(ActionEvent actionevent)
    {
        tooltip.hide();
    }

    private final HoverTooltip tooltip;
}
