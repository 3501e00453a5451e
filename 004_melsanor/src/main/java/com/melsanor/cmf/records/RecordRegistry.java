package com.melsanor.cmf.records;

import com.melsanor.core.PAN_Rectangle;

public class RecordRegistry {

    private FillRecord fillRecord = new FillRecord();
    private BrushRecord2 brushRecord2 = new BrushRecord2();
    private BoxedRecord boxedRecord = new BoxedRecord();
    private EllipseRecord ellipseRecord = new EllipseRecord();
    private RoundRectRecord roundRectRecord = new RoundRectRecord();
    private BrushRecord brushRecord = new BrushRecord();
    private MarkerRecord markerRecord = new MarkerRecord();
    private LineRecord lineRecord = new LineRecord();
    private ChordRecord chordRecord = new ChordRecord();
    private DibRecord dibRecord = new DibRecord();
    private PointRecord pointRecord = new PointRecord();
    private PolygonRecord polygonRecord = new PolygonRecord();
    private PolyPointsRecord polyPointsRecord = new PolyPointsRecord();
    private BitmapRecord bitmapRecord = new BitmapRecord();
    private ImageRecord imageRecord = new ImageRecord();
    private PolygonRecord2 polygonRecord2 = new PolygonRecord2();
    private PairBasedRecord pairBasedRecord = new PairBasedRecord();
    private CompressedDibRecord compressedDibRecord = new CompressedDibRecord();
    private SimpleRecord simpleRecord = new SimpleRecord();
    private PaletteRecord paletteRecord = new PaletteRecord();
    private ClipRecord clipRecord = new ClipRecord();
    private RegionRecord regionRecord = new RegionRecord();
    private TextRecord2 textRecord2 = new TextRecord2();
    private TextRecord textRecord = new TextRecord();
    private StringRecord stringRecord = new StringRecord();
    private ExtTextRecord extTextRecord = new ExtTextRecord();
    private AnchorRecord anchorRecord = new AnchorRecord();
    private EscapeRecord escapeRecord = new EscapeRecord();
    private MetaRecord unknownRecord = new MetaRecord() {
        @Override
        public void accept(MetaVisitor visitor) {
        }

        @Override
        public PAN_Rectangle expandBounds(PAN_Rectangle bounds) {
            return null;
        }
    };

    private FillRecord getFillRecord() {
        return fillRecord;
    }

    private BrushRecord2 getBrushRecord() {
        return brushRecord2;
    }

    private BoxedRecord getBoxedRecord() {
        return boxedRecord;
    }

    private EllipseRecord getPenRecord() {
        return ellipseRecord;
    }

    private RoundRectRecord getViewRecord() {
        return roundRectRecord;
    }

    private BrushRecord getCircleRecord() {
        return brushRecord;
    }

    private MarkerRecord getPointRecord() {
        return markerRecord;
    }

    private LineRecord getTextRecord() {
        return lineRecord;
    }

    private ChordRecord getFontRecord() {
        return chordRecord;
    }

    private DibRecord getRangeRecord() {
        return dibRecord;
    }

    private PointRecord getPointRecord2() {
        return pointRecord;
    }

    private PolygonRecord getColorRecord() {
        return polygonRecord;
    }

    private PolyPointsRecord getPolyRecord() {
        return polyPointsRecord;
    }

    private BitmapRecord getClipRecord() {
        return bitmapRecord;
    }

    private ImageRecord getImageRecord() {
        return imageRecord;
    }

    private PolygonRecord2 getPolygonRecord() {
        return polygonRecord2;
    }

    private PairBasedRecord getPointRecordAlt() {
        return pairBasedRecord;
    }

    private CompressedDibRecord getLineRecord() {
        return compressedDibRecord;
    }

    private SimpleRecord getArcRecord() {
        return simpleRecord;
    }

    private PaletteRecord getSymbolRecord() {
        return paletteRecord;
    }

    private ClipRecord getEllipseRecord() {
        return clipRecord;
    }

    private RegionRecord getHeaderRecord() {
        return regionRecord;
    }

    private TextRecord2 getStyleRecord() {
        return textRecord2;
    }

    private TextRecord getPathRecord() {
        return textRecord;
    }

    private StringRecord getScaleRecord() {
        return stringRecord;
    }

    private ExtTextRecord getMarkerRecord() {
        return extTextRecord;
    }

    private AnchorRecord getAnchorRecord() {
        return anchorRecord;
    }

    private EscapeRecord getShapeRecord() {
        return escapeRecord;
    }

    public MetaRecord recordForType(int type) {
        MetaRecord record = null;
        switch (type) {
            case -2147483648:
                record = getPointRecord2();
                break;
            case 1:
                record = getTextRecord();
                break;
            case 2:
                record = getColorRecord();
                break;
            case 4:
                record = getClipRecord();
                break;
            case 8:
                record = getViewRecord();
                break;
            case 16:
                record = getPenRecord();
                break;
            case 32:
                record = getPathRecord();
                break;
            case 64:
                record = getFontRecord();
                break;
            case 128:
                record = getImageRecord();
                break;
            case 256:
                record = getPolygonRecord();
                break;
            case 512:
                record = getScaleRecord();
                break;
            case 1024:
                record = getPointRecordAlt();
                break;
            case 2048:
                record = getLineRecord();
                break;
            case 4096:
                record = getArcRecord();
                break;
            case 8192:
                record = getSymbolRecord();
                break;
            case 16384:
                record = getMarkerRecord();
                break;
            case 32768:
                record = getAnchorRecord();
                break;
            case 65536:
                record = getBrushRecord();
                break;
            case 131072:
            case 1048576:
            case 2097152:
                // these types have no record
                break;
            case 262144:
                record = getStyleRecord();
                break;
            case 524288:
                record = getPolyRecord();
                break;
            case 4194304:
                record = getShapeRecord();
                break;
            case 8388608:
                record = getBoxedRecord();
                break;
            case 16777216:
                record = getRangeRecord();
                break;
            case 33554432:
                record = getCircleRecord();
                break;
            case 67108864:
                record = getPointRecord();
                break;
            case 268435456:
                record = getEllipseRecord();
                break;
            case 536870912:
                record = getHeaderRecord();
                break;
            case 1073741824:
                record = getFillRecord();
                break;
            default:
                record = unknownRecord;
                break;
        }
        return record;
    }
}
