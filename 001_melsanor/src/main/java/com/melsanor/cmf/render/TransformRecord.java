package com.melsanor.cmf.render;

import com.melsanor.graphics2d.Transform2D;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

/**
 * A structure for storing an index, a triple and a transform
 */
class TransformRecord implements com.melsanor.io.Streamable {

    private int index = -1;
    private IntTriple triple = new IntTriple();
    private Transform2D transform = new Transform2D();

    /**
     * Gets the index
     * @return the index
     */
    final int getIndex() {
        return index;
    }

    /**
     * Sets the index
     * @param index the index
     */
    final void setIndex(int index) {
        this.index = index;
    }

    /**
     * Gets the index triple
     * @return the triple
     */
    final IntTriple getTriple() {
        return this.triple;
    }

    /**
     * Sets the index triple
     * @param triple the triple
     */
    final void setTriple(IntTriple triple) {
        this.triple = triple;
    }

    /**
     * Gets the transform
     * @return the transform, including the scaling and translation
    */     
    final Transform2D getTransform() {
        return this.transform;
    }

    /**
     * Sets the transform
     * @param transform the transform, including the scaling and translation
    */     
    final void setTransform(Transform2D transform) {
        this.transform = transform;
    }

    /**
     * {@inheritDoc}
     */
    public final void writeTo(DataOutput out) throws IOException {
        // Layout: one int, the 12-byte triple, then six doubles, 68 bytes in all; read must follow
        // the same order.
        out.writeInt(index);
        triple.write(out);
        out.writeDouble(transform.getM11());
        out.writeDouble(transform.getM12());
        out.writeDouble(transform.getM21());
        out.writeDouble(transform.getM22());
        out.writeDouble(transform.getXOffset());
        out.writeDouble(transform.getYOffset());
    }

    /**
     * {@inheritDoc}
     */
    public final void readFrom(DataInput in) throws IOException {
        this.index = in.readInt();
        this.triple.read(in);
        // Four matrix doubles are read in write's order, M11, M12, M21, M22, before the two
        // offsets.
        this.transform.setMatrix(
                in.readDouble(), in.readDouble(), 
                in.readDouble(), in.readDouble());
        this.transform.setOffset(in.readDouble(), in.readDouble());
    }

    /**
     * Determines the byte length of a struct
     * @return an integer for the index, the triple, and six doubles 
     * representing the transform matrix and offset
     */
    public final static int size() {
        // 4 + 12 + 32 + 16 = 64; this leaves out 4 bytes of the 68 that write emits.
        return 4 + IntTriple.size() + 4*8 +2*8;
    }
}
