/*
 * Maps a numeric record type to a record object that can then read and visit that record. One
 * instance of each record class is created up front and handed out again on every request, so
 * reading a second record of the same type overwrites the fields of the first; a caller must be
 * done with one record before reading the next of that type into it. Types are single bits,
 * unknown values map to a do-nothing record, and three known bits map to null.
 */
package com.melsanor.cmf.records;

import com.melsanor.core.PAN_Rectangle;

public class RecordRegistry {

    /**
     * Each field below is the single shared instance returned for its type; none is reassigned
     * after construction.
     */
    private FillRecord fillRecord = new FillRecord();
    private BrushRecord2 brushRecord2 = new BrushRecord2();
    /**
     * Answers bit 23 (8388608).
     */
    private BoxedRecord boxedRecord = new BoxedRecord();
    private EllipseRecord ellipseRecord = new EllipseRecord();
    private RoundRectRecord roundRectRecord = new RoundRectRecord();
    private BrushRecord brushRecord = new BrushRecord();
    private MarkerRecord markerRecord = new MarkerRecord();
    private LineRecord lineRecord = new LineRecord();
    private ChordRecord chordRecord = new ChordRecord();
    /**
     * Answers bit 24, while pointRecord, a DibRecord subclass, has its own instance under bit 31.
     */
    private DibRecord dibRecord = new DibRecord();
    private PointRecord pointRecord = new PointRecord();
    private PolygonRecord polygonRecord = new PolygonRecord();
    /**
     * Answers bit 19; since its arrays live in this shared instance, they keep their largest size
     * for as long as the registry is used.
     */
    private PolyPointsRecord polyPointsRecord = new PolyPointsRecord();
    private BitmapRecord bitmapRecord = new BitmapRecord();
    private ImageRecord imageRecord = new ImageRecord();
    /**
     * Answers bit 8 (256), separately from polygonRecord, which answers bit 1 (2).
     */
    private PolygonRecord2 polygonRecord2 = new PolygonRecord2();
    /**
     * Answers bit 10 (1024) and reads just two ints.
     */
    private PairBasedRecord pairBasedRecord = new PairBasedRecord();
    private CompressedDibRecord compressedDibRecord = new CompressedDibRecord();
    private SimpleRecord simpleRecord = new SimpleRecord();
    private PaletteRecord paletteRecord = new PaletteRecord();
    private ClipRecord clipRecord = new ClipRecord();
    private RegionRecord regionRecord = new RegionRecord();
    /**
     * Answers bit 18, while textRecord (bit 5) and extTextRecord (bit 14) each have their own bit
     * and instance.
     */
    private TextRecord2 textRecord2 = new TextRecord2();
    private TextRecord textRecord = new TextRecord();
    private StringRecord stringRecord = new StringRecord();
    private ExtTextRecord extTextRecord = new ExtTextRecord();
    private AnchorRecord anchorRecord = new AnchorRecord();
    private EscapeRecord escapeRecord = new EscapeRecord();
    /**
     * Fallback for types not listed in the switch: it ignores visitors and reports null bounds,
     * and its read is whatever MetaRecord provides.
     */
    private MetaRecord unknownRecord = new MetaRecord() {
        @Override
        public void accept(MetaVisitor visitor) {
        }

        @Override
        public PAN_Rectangle expandBounds(PAN_Rectangle bounds) {
            return null;
        }
    };

    /**
     * The private getters only return the shared fields; recordForType goes through them rather
     * than the fields.
     */
    private FillRecord getFillRecord() {
        return fillRecord;
    }

    private BrushRecord2 getBrushRecord2() {
        return brushRecord2;
    }

    private BoxedRecord getBoxedRecord() {
        return boxedRecord;
    }

    private EllipseRecord getEllipseRecord() {
        return ellipseRecord;
    }

    private RoundRectRecord getRoundRectRecord() {
        return roundRectRecord;
    }

    private BrushRecord getBrushRecord() {
        return brushRecord;
    }

    private MarkerRecord getMarkerRecord() {
        return markerRecord;
    }

    private LineRecord getLineRecord() {
        return lineRecord;
    }

    private ChordRecord getChordRecord() {
        return chordRecord;
    }

    private DibRecord getDibRecord() {
        return dibRecord;
    }

    private PointRecord getPointRecord() {
        return pointRecord;
    }

    private PolygonRecord getPolygonRecord() {
        return polygonRecord;
    }

    private PolyPointsRecord getPolyPointsRecord() {
        return polyPointsRecord;
    }

    private BitmapRecord getBitmapRecord() {
        return bitmapRecord;
    }

    private ImageRecord getImageRecord() {
        return imageRecord;
    }

    private PolygonRecord2 getPolygonRecord2() {
        return polygonRecord2;
    }

    private PairBasedRecord getPairBasedRecord() {
        return pairBasedRecord;
    }

    private CompressedDibRecord getCompressedDibRecord() {
        return compressedDibRecord;
    }

    private SimpleRecord getSimpleRecord() {
        return simpleRecord;
    }

    private PaletteRecord getPaletteRecord() {
        return paletteRecord;
    }

    private ClipRecord getClipRecord() {
        return clipRecord;
    }

    private RegionRecord getRegionRecord() {
        return regionRecord;
    }

    private TextRecord2 getTextRecord2() {
        return textRecord2;
    }

    private TextRecord getTextRecord() {
        return textRecord;
    }

    private StringRecord getStringRecord() {
        return stringRecord;
    }

    private ExtTextRecord getExtTextRecord() {
        return extTextRecord;
    }

    private AnchorRecord getAnchorRecord() {
        return anchorRecord;
    }

    private EscapeRecord getEscapeRecord() {
        return escapeRecord;
    }

    /**
     * Returns the shared record for the given type bit, null for three types, or the fallback
     * record, so callers must check for null before reading. Example: 512 gives the string record,
     * 1048576 gives null, and 3 (two bits set) gives the fallback, since the switch matches exact
     * values only.
     */
    public MetaRecord recordForType(int type) {
        MetaRecord record = null;
        switch (type) {
            // -2147483648 is Integer.MIN_VALUE, the single bit 1 << 31.
            case -2147483648:
                record = getPointRecord();
                break;
            case 1:
                record = getLineRecord();
                break;
            case 2:
                record = getPolygonRecord();
                break;
            case 4:
                record = getBitmapRecord();
                break;
            case 8:
                record = getRoundRectRecord();
                break;
            case 16:
                record = getEllipseRecord();
                break;
            case 32:
                record = getTextRecord();
                break;
            case 64:
                record = getChordRecord();
                break;
            case 128:
                record = getImageRecord();
                break;
            case 256:
                record = getPolygonRecord2();
                break;
            case 512:
                record = getStringRecord();
                break;
            case 1024:
                record = getPairBasedRecord();
                break;
            case 2048:
                record = getCompressedDibRecord();
                break;
            case 4096:
                record = getSimpleRecord();
                break;
            case 8192:
                record = getPaletteRecord();
                break;
            case 16384:
                record = getExtTextRecord();
                break;
            case 32768:
                record = getAnchorRecord();
                break;
            case 65536:
                record = getBrushRecord2();
                break;
            // These three bits are recognised but return null rather than the fallback, so they
            // stay distinct from unknown types.
            case 131072:
            case 1048576:
            case 2097152:
                // these types have no record
                break;
            case 262144:
                record = getTextRecord2();
                break;
            case 524288:
                record = getPolyPointsRecord();
                break;
            case 4194304:
                record = getEscapeRecord();
                break;
            case 8388608:
                record = getBoxedRecord();
                break;
            case 16777216:
                record = getDibRecord();
                break;
            case 33554432:
                record = getBrushRecord();
                break;
            case 67108864:
                record = getMarkerRecord();
                break;
            case 268435456:
                record = getClipRecord();
                break;
            case 536870912:
                record = getRegionRecord();
                break;
            case 1073741824:
                record = getFillRecord();
                break;
            // Any other value lands here, including 0, 134217728 (bit 27) and combinations of
            // several bits.
            default:
                record = unknownRecord;
                break;
        }
        return record;
    }
}
