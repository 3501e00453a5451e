/*
 * Adds one control point, the insertion point, to a markup entity spec. The constructors pass the
 * bean or source spec up to MarkupEntitySpec. The copy constructor stores the same PAN_CtlPoint
 * reference as the source, so both specs refer to one point object.
 */
package com.melsanor.markupbean;

import com.melsanor.core.PAN_CtlPoint;

public class InsertionPointSpec extends MarkupEntitySpec
{
    private PAN_CtlPoint ipt = null;
    static final long serialVersionUID = -441032965866052349L;

    public InsertionPointSpec(MarkupBean markupbean, PAN_CtlPoint pan_ctlpoint)
    {
        super(markupbean);
        ipt = pan_ctlpoint;
    }

    public InsertionPointSpec(MarkupEntitySpec markupentityspec, PAN_CtlPoint pan_ctlpoint)
    {
        super(markupentityspec);
        ipt = pan_ctlpoint;
    }

    public InsertionPointSpec(InsertionPointSpec insertionpointspec)
    {
        super(insertionpointspec);
        ipt = insertionpointspec.ipt;
    }

    public PAN_CtlPoint getInsertionPoint()
    {
        return ipt;
    }
}
