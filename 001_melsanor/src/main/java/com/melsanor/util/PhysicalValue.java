/*
 * Holds one numeric measurement together with a type (length, area, volume, mass, density, angle
 * or inertia) and the length, mass and angle units it is expressed in. getValue with target units
 * multiplies the stored value by scaleFactor, which combines lengthFactor, massFactor and
 * angleFactor according to the type. unitToString builds a readable unit label from the
 * Constants.UNITS name tables and Resources dialog strings, and getUnits supplies
 * code-to-resource-key tables for each unit kind.
 */
package com.melsanor.util;

import com.melsanor.core.Constants;

import java.util.Hashtable;

/** This stores a physical value (length, mass, etc) and units
*/
public class PhysicalValue {
    /**
     * Value kinds; scaleFactor and unitToString switch on these, and any other byte gets a factor
     * of 1 and an empty unit label.
     */
    public final static byte VOLUME_TYPE = 0x01,
                              AREA_TYPE = 0x02,
                              LENGTH_TYPE = 0x03,
                              DENSITY_TYPE = 0x04,
                              MASS_TYPE = 0x05,
                              ANGLE_TYPE = 0x06,
                              INERTIA_TYPE = 0x07;


    /**
     * Selectors for getUnits, naming which table of unit codes to return.
     */
    public final static byte LENGTH_UNIT_TYPE  = 0x01,
                              MASS_UNIT_TYPE   = 0x02,
                              ANGLE_UNIT_TYPE  = 0x03;

    /**
     * Length unit codes as stored in lengthUnit; toUtilUnitCode maps them to the codes
     * Util.getConversionFactor and Constants.UNITS[1] use.
     */
    public final static byte Length_Unit_Inch = 0,
                              Length_Unit_MilliMeter = 1,
                              Length_Unit_Twips = 2,
                              Length_Unit_CentiMeter = 3,
                              Length_Unit_DeciMeter = 4,
                              Length_Unit_Meter = 5,
                              Length_Unit_KiloMeter = 6,
                              Length_Unit_Foot = 7,
                              Length_Unit_Yard = 8,
                              Length_Unit_Mile = 9,
                              Length_Unit_ThousandthInch = 10,
                              Length_Unit_TenThousandthInch = 11,
                              Length_Unit_Micron = 12,
                              Length_Unit_MicronInch = 13;

    /**
     * Mass unit codes, passed straight to Units.convertMassUnit and used directly as the index
     * into Constants.UNITS[2].
     */
    public final static byte Mass_Unit_Gram        = 0,
                              Mass_Unit_KiloGram    = 1,
                              Mass_Unit_Miligram    = 2,
                              Mass_Unit_Pound       = 3,
                              Mass_Unit_Tonne       = 4,
                              Mass_Unit_Ton         = 5,
                              Mass_Unit_Ounce       = 6,
                              Mass_Unit_Slug        = 7;

    /**
     * Angle unit codes, used directly as the index into Constants.UNITS[0].
     */
    public final static byte Angle_Unit_Degree    = 0,
                              Angle_Unit_Radian    = 1;

    /**
     * Decides which of the three unit fields scaleFactor and unitToString consult.
     */
    private byte type;
    private double value;
    private int lengthUnit;
    private int massUnit;
    private int angleUnit;


    /**
     * All three units are stored whatever the type; the ones the type does not use are ignored, so
     * callers may pass any code for them.
     */
    public PhysicalValue(byte valueType, double newValue, int newLengthUnit, int newMassUnit, int newAngleUnit) {
        type=valueType;
        value = newValue;
        lengthUnit= newLengthUnit;
        massUnit = newMassUnit;
        angleUnit = newAngleUnit;
    }


    /**
     * Prints the raw value, a space, then the localized unit label.
     */
    public String toString(){
        return (""+value+" "+unitToString());
    }
    /**
     * Returns the stored value in its own units.
     */
    public double getValue(){
        return value;
    }
    /**
     * Returns the value scaled to the given units.
     */
    public double getValue(int newLengthUnit, int newMassUnit, int newAngleUnit){
        // For example, an ANGLE_TYPE value of 180 stored in degrees, asked for in radians, gives
        // 180 * PI/180 = PI.
        return value*scaleFactor (newLengthUnit, newMassUnit, newAngleUnit);
    }

    public boolean equals (PhysicalValue other ) {
        if ( type != other.type)
            return false;
/*BROKEN IMPLEMENT THIS*/
        return false;
    }

    /**
     * Area squares the length factor and volume cubes it, so a length factor of 10 gives 100 or
     * 1000; density divides the mass factor by the cubed length factor and inertia multiplies it
     * by the squared length factor.
     */
    protected double scaleFactor (int newLengthUnit, int newMassUnit, int newAngleUnit){
        double factor=1;
        switch (type){
            case PhysicalValue.AREA_TYPE:{
                factor = lengthFactor (newLengthUnit);
                factor *=factor;
                break;
            }
            case PhysicalValue.LENGTH_TYPE:{
                factor = lengthFactor (newLengthUnit);
                break;
            }
            case PhysicalValue.VOLUME_TYPE:{
                factor = lengthFactor (newLengthUnit);
                factor *=factor * factor;
                break;
            }
            case PhysicalValue.ANGLE_TYPE:{
                factor = angleFactor (newAngleUnit);

                break;
            }
            case PhysicalValue.MASS_TYPE:{
                factor = massFactor(newMassUnit);
                break;
            }
            case PhysicalValue.DENSITY_TYPE:{
                factor =  lengthFactor (newLengthUnit);
                factor *=factor * factor;
                factor =massFactor(newMassUnit)/factor;
                break;
            }
            case PhysicalValue.INERTIA_TYPE:{
                factor = lengthFactor (newLengthUnit);
                factor *= factor;
                factor *=massFactor(newMassUnit);
                break;
            }
        }
        return factor;
    }
    /**
     * Only a degree-to-radian or radian-to-degree change scales the value; the same unit, or any
     * other code, returns 1.
     */
    protected double angleFactor (int newAngleUnit){
        if ((newAngleUnit == Angle_Unit_Radian) && (angleUnit==Angle_Unit_Degree))
            return (Math.PI/180);
        if ((newAngleUnit == Angle_Unit_Degree) && (angleUnit==Angle_Unit_Radian))
            return 180/Math.PI;
        return 1;
    }

    // maps a length unit of this class to the unit code used by Util
    protected int toUtilUnitCode(int mmUnitCode){
        // Codes 0 to 13 become 1, 2 and then 4 to 15, so Twips (2) maps to 4 and code 3 is never
        // produced; any unknown code falls back to 1, the Inch mapping.
        switch (mmUnitCode){
            case 0:  return 1;
            case 1:  return 2;
            case 2:  return 4;
            case 3:  return 5;
            case 4:  return 6;
            case 5:  return 7;
            case 6:  return 8;
            case 7:  return 9;
            case 8:  return 10;
            case 9:  return 11;
            case 10:  return 12;
            case 11:  return 13;
            case 12:  return 14;
            case 13:  return 15;
        }
        return 1;
    }


    /**
     * The factor is the ratio of the Util factors for the stored and target units, after both
     * codes go through toUtilUnitCode; equal codes skip the lookup and give exactly 1.
     */
    protected double lengthFactor (int newLengthUnit){
        if(lengthUnit ==newLengthUnit )
             return 1.0;
        else
            return Util.getConversionFactor(toUtilUnitCode(lengthUnit))/Util.getConversionFactor(toUtilUnitCode(newLengthUnit));
    }
    /**
     * Converting a quantity of 1 yields the factor that getValue multiplies by; equal codes skip
     * the conversion.
     */
    protected double massFactor (int newMassUnit){
        if ( massUnit == newMassUnit )
            return 1;
        else
            return Units.convertMassUnit(1,massUnit,newMassUnit);
    }
    /**
     * Each table name is prefixed with "UNIT_" and looked up with Resources.loadDialogString; area
     * and volume append "^2" or "^3", and density yields a label shaped like mass/length^3.
     */
    public String unitToString () {
        String ret="";
        String unit = "";
        switch (type){
            case AREA_TYPE:{
                // Area and volume take their unit names from the length unit row, indexed with
                // the mapped Util code as length and density do.
                unit = Constants.UNITS[1][toUtilUnitCode(lengthUnit)];
                unit=Resources.loadDialogString("UNIT_"+unit);
                ret =""+unit+"^2";
                break;
            }
            case LENGTH_TYPE:{
                unit = Constants.UNITS[1][toUtilUnitCode(lengthUnit)];
                ret = Resources.loadDialogString("UNIT_"+unit);
                break;
            }
            case VOLUME_TYPE:{
                unit = Constants.UNITS[1][toUtilUnitCode(lengthUnit)];
                unit=Resources.loadDialogString("UNIT_"+unit);
                ret =""+unit+"^3";
                break;
            }
            case ANGLE_TYPE:{
                unit = Constants.UNITS[0][angleUnit];
                ret = Resources.loadDialogString("UNIT_"+unit);
                break;
            }
            case MASS_TYPE:{
                unit = Constants.UNITS[2][massUnit];
                ret = Resources.loadDialogString("UNIT_"+unit);
               break;
            }
            case DENSITY_TYPE:{
                unit = Constants.UNITS[2][massUnit];
                unit=Resources.loadDialogString("UNIT_"+unit);
                // Density indexes the length names with the mapped Util code, as LENGTH_TYPE does.
                String lengthName = Constants.UNITS[1][ toUtilUnitCode(lengthUnit)];
                lengthName=Resources.loadDialogString("UNIT_"+lengthName);
                ret = ""+unit+"/"+lengthName+"^3";
                break;
            }
        }
        return ret;
    }

    /**
     * Keys are Integer unit codes and values are resource keys; Twips and TenThousandthInch are
     * not in the length table, and an unknown unitType returns an empty table.
     */
    public static Hashtable getUnits(byte unitType){
        Hashtable lengthUnitTable = new Hashtable(20);

        if (unitType==ANGLE_UNIT_TYPE){
            lengthUnitTable.put(new Integer(Angle_Unit_Degree),"UNIT_DEG");
            lengthUnitTable.put(new Integer(Angle_Unit_Radian),"UNIT_RAD");
        } else if (unitType==LENGTH_UNIT_TYPE){
            lengthUnitTable.put(new Integer(Length_Unit_Inch),"UNIT_INCH");
            lengthUnitTable.put(new Integer(Length_Unit_MilliMeter),"UNIT_MM");
            lengthUnitTable.put(new Integer(Length_Unit_CentiMeter),"UNIT_CMETER");
            lengthUnitTable.put(new Integer(Length_Unit_DeciMeter),"UNIT_DMETER");
            lengthUnitTable.put(new Integer(Length_Unit_Meter),"UNIT_METER");
            lengthUnitTable.put(new Integer(Length_Unit_Mile),"UNIT_MILE");
            lengthUnitTable.put(new Integer(Length_Unit_Yard),"UNIT_YARD");
            lengthUnitTable.put(new Integer(Length_Unit_Micron),"UNIT_MICRON");
            lengthUnitTable.put(new Integer(Length_Unit_MicronInch),"UNIT_MICROINCH");
            lengthUnitTable.put(new Integer(Length_Unit_ThousandthInch),"UNIT_THOUSANDTHINCH");

        } else if(unitType == MASS_UNIT_TYPE){
            lengthUnitTable.put(new Integer(Mass_Unit_Pound),"UNIT_POUND");
            lengthUnitTable.put(new Integer(Mass_Unit_Gram),"UNIT_GRAM");
            lengthUnitTable.put(new Integer(Mass_Unit_KiloGram),"UNIT_KGRAM");
            lengthUnitTable.put(new Integer(Mass_Unit_Ton),"UNIT_TON");
            lengthUnitTable.put(new Integer(Mass_Unit_Tonne),"UNIT_TONNE");
            lengthUnitTable.put(new Integer(Mass_Unit_Ounce),"UNIT_OUNCE");
            lengthUnitTable.put(new Integer(Mass_Unit_Slug),"UNIT_SLUG");
        }
        return lengthUnitTable;
    }
}
