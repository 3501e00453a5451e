/*
 * Concrete two-int record whose only added behaviour is sending itself to a visitor.
 */
package com.melsanor.cmf.records;

import java.io.IOException;

public class PairBasedRecord extends IntPairRecord {

    @Override
    public void accept(MetaVisitor visitor) throws IOException, InterruptedException {
        visitor.visit(this);
    }
}
