/*
 * Adds nothing to an insertion-point spec except the class name string for its entity.
 */
package com.melsanor.markupbean;

import com.melsanor.core.PAN_CtlPoint;

public class PointerSpec extends InsertionPointSpec {
    static final long serialVersionUID = -2485997357528381852L;

    public PointerSpec(MarkupEntitySpec spec, PAN_CtlPoint pos) {
        super(spec, pos);
    }

    public String getEntityClassName() {
        return "com.melsanor.markupbean.MarkupPointer";
    }
}
