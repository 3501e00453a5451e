/*
 * Accepts a visitor without calling it and always returns null from getBounds, whatever rectangle
 * is passed.
 */
package com.melsanor.cmf.records;

import com.melsanor.core.PAN_Rectangle;

class EmptyRecord extends MetaRecord {
    private final RecordFactory table;

    EmptyRecord(RecordFactory table) {
        this.table = table;
    }

    public void accept(RecordVisitor v) {
    }

    public PAN_Rectangle getBounds(PAN_Rectangle r) {
        return null;
    }
}
