/*
 * Holds one instance of each of ten attribute kinds, created once in the constructor and returned
 * unchanged by every getter, so repeated calls give the same object. RecordStore reads each loaded
 * attribute into these instances before storing it. Its load methods also use them as the result
 * object when the caller passes none, so a value obtained that way is overwritten by the next read
 * of that kind. getAttribute exposes the same instances by a numeric kind.
 */
package com.melsanor.cmf.model;

public class AttributeSet2
{
    private StyleRecord recordState;
    private PairRecord clip;
    private PolygonData clipShape;
    private ScaleSetting lineStyleSetting;
    private LineStyle lineStyle;
    private ThickPolygon thickPoly;
    private IntMapping attributeModifier;
    private PointGrid multipleInserter;
    private Thickness thickness;
    private FillSetting fillSetting;

    /**
     * Every field is filled here and never reassigned, so no getter returns null.
     */
    public AttributeSet2()
    {
        this.recordState = new StyleRecord();

        this.clip = new PairRecord();
        this.clipShape = new PolygonData();
        this.lineStyleSetting = new ScaleSetting();
        this.lineStyle = new LineStyle();
        this.thickPoly = new ThickPolygon();
        this.attributeModifier = new IntMapping();
        this.multipleInserter = new PointGrid();
        this.thickness = new Thickness();
        this.fillSetting = new FillSetting();
    }

    public StyleRecord getRecordState()
    {
        return this.recordState;
    }

    public PairRecord getClip()
    {
        return this.clip;
    }

    public PolygonData getClipShape()
    {
        return this.clipShape;
    }

    public ScaleSetting getLineStyleSetting()
    {
        return this.lineStyleSetting;
    }

    public LineStyle getLineStyle()
    {
        return this.lineStyle;
    }

    public ThickPolygon getThickPoly()
    {
        return this.thickPoly;
    }

    public IntMapping getAttributeModifier()
    {
        return this.attributeModifier;
    }

    public PointGrid getMultipleInserter()
    {
        return this.multipleInserter;
    }

    public Thickness getThickness()
    {
        return this.thickness;
    }

    public FillSetting getFillSetting()
    {
        return this.fillSetting;
    }

    /**
     * Maps a kind number to its shared instance: 0 to 7 follow the field order, 9 is thickness and
     * 10 is fill setting, while 8, negative numbers and anything above 10 leave the result null.
     * For example, getAttribute(7) returns the same PointGrid as getMultipleInserter().
     */
    public Attribute getAttribute(int paramInt)
    {
        Attribute localAttribute = null;
        switch (paramInt)
        {
        case 0:
            localAttribute = getRecordState();
            break;
        case 1:
            localAttribute = getClip();
            break;
        case 2:
            localAttribute = getClipShape();
            break;
        case 3:
            localAttribute = getLineStyleSetting();
            break;
        case 4:
            localAttribute = getLineStyle();
            break;
        case 5:
            localAttribute = getThickPoly();
            break;
        case 6:
            localAttribute = getAttributeModifier();
            break;
        case 7:
            localAttribute = getMultipleInserter();
            break;
        case 9:
            localAttribute = getThickness();
            break;
        case 10:
            localAttribute = getFillSetting();
            break;
        case 8:
        default:
            break;
        }

        return localAttribute;
    }
}
