/*
 * Record without fields of its own that only dispatches itself to a visitor.
 */
package com.melsanor.cmf.records;

import java.io.IOException;

public class MarkerRecord extends BaseRecord {

    @Override
    public void accept(MetaVisitor visitor) throws IOException, InterruptedException {
        visitor.visit(this);
    }

}
