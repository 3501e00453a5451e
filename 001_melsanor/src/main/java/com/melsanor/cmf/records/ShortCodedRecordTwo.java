/*
 * ShortCodedRecord subtype whose only addition is dispatching itself to the visitor.
 */
package com.melsanor.cmf.records;

import java.io.IOException;

public class ShortCodedRecordTwo extends ShortCodedRecord {

    public void accept (RecordVisitor v) throws IOException, InterruptedException {
        v.visit(this);
    }
}
