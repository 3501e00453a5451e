/*
 * Adds an icon name to an insertion-point spec. Each constructor hands the point or source spec to
 * InsertionPointSpec and then records the icon name. The copy constructor reuses the source's icon
 * String, which can be shared because Strings cannot change.
 */
package com.melsanor.markupbean;

import com.melsanor.core.PAN_CtlPoint;

public class IconicSpec extends InsertionPointSpec
{
    private String iconName = null;
    static final long serialVersionUID = 7808090643353061146L;

    public IconicSpec(MarkupBean markupbean, PAN_CtlPoint pan_ctlpoint, String s)
    {
        super(markupbean, pan_ctlpoint);
        iconName = s;
    }

    public IconicSpec(MarkupEntitySpec markupentityspec, PAN_CtlPoint pan_ctlpoint, String s)
    {
        super(markupentityspec, pan_ctlpoint);
        iconName = s;
    }

    public IconicSpec(InsertionPointSpec insertionpointspec, String s)
    {
        super(insertionpointspec);
        iconName = s;
    }

    public IconicSpec(IconicSpec iconicspec)
    {
        super(iconicspec);
        iconName = iconicspec.iconName;
    }

    public String getIconName()
    {
        return iconName;
    }
}
