package com.melsanor.cmf.records;

import java.io.IOException;

/**
 * An implementor visits different MetaRecord(s).
 *
 */
public interface RecordVisitor {

    /**
     * Implement the visit method as needed.
     * @param record the MetaRecord
     * @throws IOException
     * @throws InterruptedException
     * @see com.melsanor.cmf.records.LineRecord
     */
    public void visit(LineRecord record) throws IOException, InterruptedException;

    /**
     * Implement the visit method as needed.
     * @param record the MetaRecord
     * @throws IOException
     * @throws InterruptedException
     * @see com.melsanor.cmf.records.LineRecord2
     */
    public void visit(LineRecord2 record)  throws IOException, InterruptedException;

    /**
     * Implement the visit method as needed.
     * @param record the MetaRecord
     * @throws IOException
     * @throws InterruptedException
     * @see com.melsanor.cmf.records.PolygonRecord
     */
    public void visit(PolygonRecord record) throws IOException, InterruptedException;

    /**
     * Implement the visit method as needed.
     * @param record the MetaRecord
     * @throws IOException
     * @throws InterruptedException
     * @see com.melsanor.cmf.records.PolygonRecord2
     */
    public void visit(PolygonRecord2 record) throws IOException, InterruptedException;

    /**
     * Implement the visit method as needed.
     * @param record the MetaRecord
     * @throws IOException
     * @throws InterruptedException
     * @see com.melsanor.cmf.records.RectangleRecord
     */
    public void visit(RectangleRecord record) throws IOException, InterruptedException;

    /**
     * Implement the visit method as needed.
     * @param record the MetaRecord
     * @throws IOException
     * @throws InterruptedException
     * @see com.melsanor.cmf.records.MetaEllipticArc
     */
    public void visit(MetaEllipticArc record) throws IOException, InterruptedException;

    /**
     * Implement the visit method as needed.
     * @param record the MetaRecord
     * @throws IOException
     * @throws InterruptedException
     * @see com.melsanor.cmf.records.MetaEllipseRecord
     */
    public void visit(MetaEllipseRecord record) throws IOException, InterruptedException;

    /**
     * Implement the visit method as needed.
     * @param record the MetaRecord
     * @throws IOException
     * @throws InterruptedException
     * @see com.melsanor.cmf.records.BitmapRecord
     */
    public void visit(BitmapRecord record) throws IOException, InterruptedException;

    /**
     * Implement the visit method as needed.
     * @param record the MetaRecord
     * @throws IOException
     * @throws InterruptedException
     * @see com.melsanor.cmf.records.BlockInsertRecord
     */
    public void visit(BlockInsertRecord record) throws IOException, InterruptedException;

    /**
     * Implement the visit method as needed.
     * @param record the MetaRecord
     * @throws IOException
     * @throws InterruptedException
     * @see com.melsanor.cmf.records.BlockXrefRecord
     */
    public void visit(BlockXrefRecord record) throws IOException, InterruptedException;

    /**
     * Implement the visit method as needed.
     * @param record the MetaRecord
     * @throws IOException
     * @throws InterruptedException
     * @see com.melsanor.cmf.records.PolyPolygonRecord
     */
    public void visit(PolyPolygonRecord record) throws IOException, InterruptedException;

    /**
     * Implement the visit method as needed.
     * @param record the MetaRecord
     * @throws IOException
     * @throws InterruptedException
     * @see com.melsanor.cmf.records.BoundedRecord
     */
    public void visit(BoundedRecord record) throws IOException, InterruptedException;

    /**
     * Implement the visit method as needed.
     * @param record the MetaRecord
     * @throws IOException
     * @throws InterruptedException
     * @see com.melsanor.cmf.records.OffsetRecord
     */
    public void visit(OffsetRecord record) throws IOException, InterruptedException;

    /**
     * Implement the visit method as needed.
     * @param record the MetaRecord
     * @throws IOException
     * @throws InterruptedException
     * @see com.melsanor.cmf.records.ShortCodedRecordOne
     */
    public void visit(ShortCodedRecordOne record) throws IOException, InterruptedException;

    /**
     * Implement the visit method as needed.
     * @param record the MetaRecord
     * @throws IOException
     * @throws InterruptedException
     * @see com.melsanor.cmf.records.ShortCodedRecordTwo
     */
    public void visit(ShortCodedRecordTwo record) throws IOException, InterruptedException;

    /**
     * Implement the visit method as needed.
     * @param record the MetaRecord
     * @throws IOException
     * @throws InterruptedException
     * @see com.melsanor.cmf.records.HandleRecordOne
     */
    public void visit(HandleRecordOne record) throws IOException, InterruptedException;

    /**
     * Implement the visit method as needed.
     * @param record the MetaRecord
     * @throws IOException
     * @throws InterruptedException
     * @see com.melsanor.cmf.records.HandleRecordTwo
     */
    public void visit(HandleRecordTwo record) throws IOException, InterruptedException;

    /**
     * Implement the visit method as needed.
     * @param record the MetaRecord
     * @throws IOException
     * @throws InterruptedException
     * @see com.melsanor.cmf.records.HandleRecordFour
     */
    public void visit(HandleRecordFour record)  throws IOException, InterruptedException;

    /**
     * Implement the visit method as needed.
     * @param record the MetaRecord
     * @throws IOException
     * @throws InterruptedException
     * @see com.melsanor.cmf.records.HandleRecordThree
     */
    public void visit(HandleRecordThree record) throws IOException, InterruptedException;

    /**
     * Implement the visit method as needed.
     * @param record the MetaRecord
     * @throws IOException
     * @throws InterruptedException
     * @see com.melsanor.cmf.records.HandleRecordFive
     */
    public void visit(HandleRecordFive record) throws IOException, InterruptedException;

    /**
     * Implement the visit method as needed.
     * @param record the MetaRecord
     * @throws IOException
     * @throws InterruptedException
     * @see com.melsanor.cmf.records.TTextRecord
     */
    public void visit(TTextRecord record) throws IOException, InterruptedException;

    /**
     * Implement the visit method as needed.
     * @param record the MetaRecord
     * @throws IOException
     * @throws InterruptedException
     * @see com.melsanor.cmf.records.TextRecord
     */
    public void visit(TextRecord record) throws IOException, InterruptedException;

    /**
     * Implement the visit method as needed.
     * @param record the MetaRecord
     * @throws IOException
     * @throws InterruptedException
     * @see com.melsanor.cmf.records.TextRecord2
     */
    public void visit(TextRecord2 record) throws IOException, InterruptedException;
}
