/*
 * Builds a quarter-circle arc by writing an elliptic arc record's fields to bytes, reading them
 * back through MetaEllipticArc and turning the record into a Pan2DArc with EntityTypeDefinition.
 * The tests then check that the arc holds no point of the disc it bounds, and that ArcHitVisitor
 * measures a line that meets the full circle only outside the sweep to the nearer arc end.
 */
package com.melsanor.cmf.render;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import com.melsanor.cmf.records.MetaEllipticArc;
import com.melsanor.core.PAN_CtlPoint;
import com.melsanor.core.Pan2DArc;
import com.melsanor.core.Pan2DGeometryPool;
import com.melsanor.core.Pan2DLine;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import org.junit.Test;

/** Arcs built from elliptic arc records and measured against lines as the snapper does. */
public class ArcHitVisitorTest {

    /** Quarter circle of radius 10 about the origin, from (10,0) to (0,10), direction byte 1. */
    private static Pan2DArc quarterArc() throws Exception {
        // The fields are written big-endian by DataOutputStream in the order MetaEllipticArc.read
        // takes them, so adding, dropping or reordering a write shifts every later field.
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        out.writeDouble(0);
        out.writeDouble(0);
        out.writeBoolean(true);
        out.writeDouble(10);
        out.writeDouble(10);
        out.writeDouble(0);
        out.writeDouble(0);
        out.writeDouble(10);
        out.writeFloat((float) (Math.PI / 2));
        out.writeByte(1);
        out.writeByte(0);
        MetaEllipticArc record = new MetaEllipticArc();
        record.read(new DataInputStream(new ByteArrayInputStream(bytes.toByteArray())), null);
        EntityTypeDefinition builder = new EntityTypeDefinition(new Pan2DGeometryPool());
        builder.configure(false, null, null);
        // accept hands the record's fields to the builder, and build returns the geometry made
        // from them, cast here to Pan2DArc.
        record.accept(builder);
        return (Pan2DArc) builder.build();
    }

    @Test
    public void unfilledArcRecordHoldsNoInteriorPoint() throws Exception {
        // (3,3) is 4.24 from the origin at 45 degrees, inside the quarter disc, so the arc must be
        // only its curve for this to be false.
        assertFalse(quarterArc().contains(new PAN_CtlPoint(3, 3)));
    }

    @Test
    public void lineCrossingTheCircleOutsideTheSweepIsMeasuredToTheNearerEnd() throws Exception {
        // The line x = -5 meets the circle at y = +-8.66, both off the quarter; (0,10) is 5 away.
        ArcHitVisitor visitor = new ArcHitVisitor();
        visitor.setArc(quarterArc());
        new Pan2DLine(new PAN_CtlPoint(-5, -20), new PAN_CtlPoint(0, 40), (byte) 0).accept(visitor);
        // The other end, (10,0), is 15 from x = -5, so 5 is the smaller of the two end distances.
        assertEquals(5.0, visitor.getDistance(), 1e-9);
    }
}
