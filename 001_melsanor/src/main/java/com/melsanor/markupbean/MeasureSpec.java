/*
 * Holds the data for a measurement markup on top of a polyline spec: the measured text (default
 * "0"), a unit code, whether the unit is shown, an optional symbol and an area flag. The value
 * constructors set text and unit, some also the display flag and symbol. Only the copy constructor
 * sets the area flag, which is otherwise false until setArea is called.
 */
package com.melsanor.markupbean;

import com.melsanor.core.PAN_CtlPolygon;

public class MeasureSpec extends PolyLineSpec {
    String text = "0";
    /**
     * The char literal widens to the int 65535, which stays in place until a constructor sets
     * another unit.
     */
    int unit = '\uffff';
    boolean displayUnit = false;
    String symbol = null;
    boolean area = false;
    /**
     * Fixed so serialized instances stay readable after changes to this class.
     */
    static final long serialVersionUID = 4579572641661185448L;

    public MeasureSpec(MarkupBean entity, PAN_CtlPolygon polygon, String text, int unit) {
        super(entity, polygon);
        this.text = text;
        this.unit = unit;
    }

    public MeasureSpec(PolyLineSpec PolyLineSpec, String text, int unit) {
        super(PolyLineSpec);
        this.text = text;
        this.unit = unit;
    }

    public MeasureSpec(MarkupEntitySpec entitySpec, PAN_CtlPolygon polygon, String text, int unit) {
        super(entitySpec, polygon);
        this.text = text;
        this.unit = unit;
    }

    public MeasureSpec(MarkupEntitySpec entitySpec, PAN_CtlPolygon polygon, String text, int unit, boolean displayUnit) {
        super(entitySpec, polygon);
        this.text = text;
        this.unit = unit;
        this.displayUnit = displayUnit;
    }

    public MeasureSpec(MarkupEntitySpec entitySpec, PAN_CtlPolygon polygon, String text, int unit, boolean displayUnit, String symbol) {
        super(entitySpec, polygon);
        this.text = text;
        this.unit = unit;
        this.displayUnit = displayUnit;
        this.symbol = symbol;
    }

    /**
     * Copies all five fields through the getters, so the text and symbol strings are shared, not
     * duplicated.
     */
    public MeasureSpec(MeasureSpec measureSpec) {
        super(measureSpec);
        this.text = measureSpec.getText();
        this.unit = measureSpec.getUnit();
        this.displayUnit = measureSpec.isDisplayingUnit();
        this.symbol = measureSpec.getSymbol();
        this.area = measureSpec.isArea();
    }

    public String getText() {
        return this.text;
    }

    public int getUnit() {
        return this.unit;
    }

    public void setDisplayingUnit(boolean displayingUnit) {
        this.displayUnit = displayingUnit;
    }

    public boolean isDisplayingUnit() {
        return this.displayUnit;
    }

    public void setArea(boolean area) {
        this.area = area;
    }

    public boolean isArea() {
        return this.area;
    }

    public String getSymbol() {
        return this.symbol;
    }

    /**
     * Adds only the unit and polygon to the superclass text, not the text, symbol or flags.
     */
    public String paramString() {
        return super.paramString() + ", unit = " + this.unit + " polygon = " + this.getPolygon();
    }
}
