package com.melsanor.cmf.records;

import com.melsanor.core.PAN_Rectangle;

public class RecordRegistry {

    private FillRecord fillRecord = new FillRecord();
    private BrushRecord2 brushRecord = new BrushRecord2();
    private BoxedRecord boxedRecord = new BoxedRecord();
    private EllipseRecord penRecord = new EllipseRecord();
    private RoundRectRecord viewRecord = new RoundRectRecord();
    private BrushRecord circleRecord = new BrushRecord();
    private MarkerRecord pointRecord = new MarkerRecord();
    private LineRecord textRecord = new LineRecord();
    private ChordRecord fontRecord = new ChordRecord();
    private DibRecord rangeRecord = new DibRecord();
    private PointRecord pointRecord2 = new PointRecord();
    private PolygonRecord colorRecord = new PolygonRecord();
    private PolyPointsRecord polyRecord = new PolyPointsRecord();
    private BitmapRecord clipRecord = new BitmapRecord();
    private ImageRecord imageRecord = new ImageRecord();
    private PolygonRecord2 polygonRecord = new PolygonRecord2();
    private PairBasedRecord pointRecordAlt = new PairBasedRecord();
    private CompressedDibRecord lineRecord = new CompressedDibRecord();
    private SimpleRecord arcRecord = new SimpleRecord();
    private PaletteRecord symbolRecord = new PaletteRecord();
    private ClipRecord ellipseRecord = new ClipRecord();
    private RegionRecord headerRecord = new RegionRecord();
    private TextRecord2 styleRecord = new TextRecord2();
    private TextRecord pathRecord = new TextRecord();
    private StringRecord scaleRecord = new StringRecord();
    private ExtTextRecord markerRecord = new ExtTextRecord();
    private AnchorRecord anchorRecord = new AnchorRecord();
    private EscapeRecord shapeRecord = new EscapeRecord();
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
        return brushRecord;
    }

    private BoxedRecord getBoxedRecord() {
        return boxedRecord;
    }

    private EllipseRecord getPenRecord() {
        return penRecord;
    }

    private RoundRectRecord getViewRecord() {
        return viewRecord;
    }

    private BrushRecord getCircleRecord() {
        return circleRecord;
    }

    private MarkerRecord getPointRecord() {
        return pointRecord;
    }

    private LineRecord getTextRecord() {
        return textRecord;
    }

    private ChordRecord getFontRecord() {
        return fontRecord;
    }

    private DibRecord getRangeRecord() {
        return rangeRecord;
    }

    private PointRecord getPointRecord2() {
        return pointRecord2;
    }

    private PolygonRecord getColorRecord() {
        return colorRecord;
    }

    private PolyPointsRecord getPolyRecord() {
        return polyRecord;
    }

    private BitmapRecord getClipRecord() {
        return clipRecord;
    }

    private ImageRecord getImageRecord() {
        return imageRecord;
    }

    private PolygonRecord2 getPolygonRecord() {
        return polygonRecord;
    }

    private PairBasedRecord getPointRecordAlt() {
        return pointRecordAlt;
    }

    private CompressedDibRecord getLineRecord() {
        return lineRecord;
    }

    private SimpleRecord getArcRecord() {
        return arcRecord;
    }

    private PaletteRecord getSymbolRecord() {
        return symbolRecord;
    }

    private ClipRecord getEllipseRecord() {
        return ellipseRecord;
    }

    private RegionRecord getHeaderRecord() {
        return headerRecord;
    }

    private TextRecord2 getStyleRecord() {
        return styleRecord;
    }

    private TextRecord getPathRecord() {
        return pathRecord;
    }

    private StringRecord getScaleRecord() {
        return scaleRecord;
    }

    private ExtTextRecord getMarkerRecord() {
        return markerRecord;
    }

    private AnchorRecord getAnchorRecord() {
        return anchorRecord;
    }

    private EscapeRecord getShapeRecord() {
        return shapeRecord;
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
