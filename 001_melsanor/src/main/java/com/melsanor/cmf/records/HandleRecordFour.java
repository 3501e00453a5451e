/*
 * HandleRecord subtype that only dispatches itself to its own visitor overload.
 */
package com.melsanor.cmf.records;

import java.io.IOException;

public class HandleRecordFour extends HandleRecord {

    public void accept (RecordVisitor v) throws IOException, InterruptedException {
        v.visit(this);
    }
}
