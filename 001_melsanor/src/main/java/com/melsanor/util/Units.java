/*
 * Numbers seven quantity dimensions, from 0 for angle through 6 for mass times area, and records
 * which base dimensions each one is built from. This lets callers keep one unit list per base
 * dimension in their own int[][] and look up, replace or test the list for any dimension. The
 * label, conversion and calibration methods follow the same numbering and derive composite
 * dimensions from base ones, for example by squaring the length factor for area.
 */
package com.melsanor.util;

import com.melsanor.core.Constants;

/**
 * A utility class for units related operations
 */
public abstract class Units {

    /**
     * Composite rows list mass before length, and that order decides which entry of a units pair
     * or of a both-lists array belongs to which base.
     */
    private static final int[][] unitSubTypes = {
        {0},        // angle
        {1},        // length
        {2},        // mass
        {1},        // area (length squared)
        {1},        // volume (length cubed)
        {2,1},      // density (mass over volume)
        {2,1}       // mass times area
    };

    public static final int[] getSubTypes(int dimension) {
        return (dimension >= 0 && dimension < unitSubTypes.length)
                ? unitSubTypes[dimension] : null;
    }

    /**
     * whichOne is 1-based, so getSubType(5, 2) is 1; any bad dimension or position gives 0xffff.
     */
    public static final int getSubType(int dimension, int whichOne) {
        return (dimension < 0 || dimension >= unitSubTypes.length
                || whichOne <= 0 || whichOne > unitSubTypes[dimension].length)
                ? 0xffff : unitSubTypes[dimension][--whichOne];
    }

    // returns the 1-based position of subType in the dimension's list, or 0 if absent
    public static final int range(int dimension, int subType) {
        if (dimension < 0 || dimension >= unitSubTypes.length) {
            return 0;
        }
        int i = 0;
        while (i < unitSubTypes[dimension].length
                && unitSubTypes[dimension][i] != subType) {
            i++;
        }
        // The post-increment turns the 0-based index into the 1-based answer. For dimension 5 and
        // subType 1 the loop stops at i = 1 and 2 is returned, while an absent subType leaves i at
        // the row length and gives 0.
        return (i++ < unitSubTypes[dimension].length) ? i : 0;
    }

    public static final int[] getList(int[][] allLists, int dimension) {
        if (dimension < 0 || allLists == null) {
            return null;
        }
        // A dimension past the end of the caller's array falls back to its first base, so a
        // three-entry array answers area and volume with the length list and density with the mass
        // list.
        if (dimension >= allLists.length) {
            dimension = getSubType(dimension, 1);
        }
        return (dimension >= 0 && dimension < allLists.length)
                ? allLists[dimension] : null;
    }

    public static final int[] getList(int[][] allLists, int dimension,
            int whichSubType) {
        return getList(allLists, getSubType(dimension, whichSubType));
    }

    public static final int[][] getBothLists(int[][] allLists, int dimension) {
        int[] subTypes = getSubTypes(dimension);
        if (subTypes == null) {
            return null;
        }
        int[][] answer = new int[subTypes.length][];
        for (int i = 0; i < subTypes.length; i++) {
            answer[i] = getList(allLists, subTypes[i]);
        }
        return answer;
    }

    public static final boolean setList(int[][] allLists, int dimension, 
            int[] list) {
        if (dimension < 0 || allLists == null) {
            return false;
        }
        if (dimension >= allLists.length) {
            dimension = getSubType(dimension, 1);
        }
        // An index still out of range, including 0xffff from the fallback, raises
        // ArrayIndexOutOfBoundsException, which becomes false with nothing stored.
        try {
            allLists[dimension] = list;
            return true;
        } catch (ArrayIndexOutOfBoundsException e) {
            return false;
        }
    }

    public static final boolean setList(int[][] allLists, int dimension, 
            int whichSubType, int[] list) {
        return setList(allLists,
                getSubType(dimension, whichSubType), list);
    }

    public static final boolean setList(int[][] allLists, int dimension,
            int[][] newBothLists) {
        if (allLists == null || newBothLists == null) {
            return false;
        }
        int[] subTypes = getSubTypes(dimension);
        if (subTypes == null || subTypes.length != newBothLists.length) {
            return false;
        }
        boolean ok = true;
        for (int i = 0; i < subTypes.length; i++) {
            // With &&, the first failed store skips the remaining stores but leaves earlier ones
            // in place, and the result is false.
            ok = ok && setList(allLists, subTypes[i], newBothLists[i]);
        }
        return ok;
    }

    public static final boolean isSupported(int[][] allLists, int dimension, 
            int expressUnit) {
        int[] list = getList(allLists, dimension);
        if (list == null) {
            return false;
        }
        int index = 0;
        while (index < list.length && list[index] != expressUnit) {
            index++;
        }
        return index < list.length;
    }

    public static final boolean isSupported(int[][] allLists, int dimension,
            int whichSubType, int expressUnit) {
        return isSupported(allLists,
                getSubType(dimension, whichSubType), expressUnit);
    }
    
    // given a type and a set of units on that type (2 are given for the
    // composite types) return a human readable string representing the units,
    // or null if it cannot be built
    public static String getUnitString(int type, int[] units) {
        String returnString = null;
        String temp = null;
        try {
            // Composite types are assembled from base labels: area and volume append 2 or 3 to the
            // length label, density joins the mass and volume labels with '/', and type 6 joins
            // the mass and area labels with '*', reading units[1].
            if (type == 3)
                returnString = getUnitString(1, units[0]) + "2";
            else if (type == 4)
                returnString = getUnitString(1, units[0]) + "3";
            else if (type == 5)
                returnString = getUnitString(2, units[0]) + "/" + getUnitString(4, units[1]);
            else if (type == 6)
                returnString = getUnitString(2, units[0]) + "*" + getUnitString(3, units[1]);
            else
                returnString = Resources.loadDialogString("UNIT_"+Constants.UNITS[type][units[0]]);

            // Concatenating a null label yields the text null, so such a result is rejected. This
            // throw, and any index or null error from the lookups, ends in the catch with a null
            // result.
            if (returnString.indexOf("null") >= 0)
                throw new RuntimeException();
        } catch (RuntimeException e) { // null pointer exception...
            returnString = null;
        }
        return (returnString);
    }
    public static String getUnitString(int type, int unit, int unitSubType) {
        // if the unit is file then the sub units are important.
        int[] units = new int[1];
        units[0] = unit;
        // Unit 16 gets the UNIT_FILE label followed by the unitSubType label in parentheses; for
        // any other unit, unitSubType is ignored.
        if (units[0] == 16){
            String fileName =Resources.loadDialogString("UNIT_FILE");;
            fileName += "(" + getUnitString(type, unitSubType) + ")";
            return fileName;
          }
        else 
            return getUnitString(type, units);
    }
    
    public static String getUnitString(int type, int unit) {
        // called if a file is not the unit.
        int[] units = new int[1];
        units[0] = unit;
        return getUnitString(type, units);
    }
    
    // convert an angle value between angle unit 0 and the other angle units
    public static double convertAngleUnit(double value, int fromUnit, int toUnit) {

        double unit1 = 1;
        double unit2 = 1;
        // Only unit 0 carries a factor, 180/π. Converting 1 from unit 1 to unit 0 gives π/180 ≈
        // 0.01745, and converting between two non-zero units leaves the value unchanged.
        unit1 = (fromUnit == 0)? (180.0/Math.PI) : 1.0;
        unit2 = (toUnit == 0)? (180.0/Math.PI) : 1.0;
        return value * (unit1/unit2);
    }

    public static double convertLengthUnit(double value, int fromUnit, int toUnit) {
        return value*Util.getConversionFactor(toUnit)/Util.getConversionFactor(fromUnit);
    }

    public static double convertMassUnit(double value, int fromUnit, int toUnit) {
        double unit1 = 1;
        double unit2 = 1;
        // Unit 0 and any unlisted unit count as 1.0. The value is multiplied by the source factor
        // and divided by the target's, so 2 from unit 1 to unit 2 is 2 × 1000 / 0.001 = 2,000,000.
        unit1 = (fromUnit == 1)? 1000.0 :(fromUnit == 2)? (0.001) :
                (fromUnit == 3)? 453.59237 :(fromUnit == 4)? 1e6 : 
                (fromUnit == 5)? 907187.74 :
                (fromUnit == 6)?  28.34952312 :
                (fromUnit == 7)? 14593.90293 :
                1.0;
        unit2 = (toUnit == 1)? 1000.0 :(toUnit == 2)? (0.001) :
                (toUnit == 3)? 453.59237 :(toUnit == 4)? 1e6 : 
                (toUnit == 5)? 907187.74 :
                (toUnit == 6)?  28.34952312 :
                (toUnit == 7)? 14593.90293 :
                1.0;

        return value * unit1 / unit2;
    }

    // get the conversion factor between the default unit of this dimension
    // and the units passed
    public static double getConversionFactor(int dimension, int[] unit) {

        // Factors are measured from unit 1 for length and angle and from unit 0 for mass, so mass
        // gives 1 over the unit's factor. Dimensions 5 and 6 read unit[1] and need a two-entry
        // array.
        return (dimension == 1)? convertLengthUnit(1, 1, unit[0]) :
                (dimension == 2)? convertMassUnit(1, 0, unit[0]) :
                (dimension == 0)? convertAngleUnit(1, 1, unit[0]) :
                (dimension == 3)? Math.pow(getConversionFactor(1, unit[0]), 2) :
                (dimension == 4)? Math.pow(getConversionFactor(1, unit[0]), 3) :
                (dimension == 5)? (getConversionFactor(2, unit[0]) / getConversionFactor(4, unit[1])) :
                (dimension == 6)? (getConversionFactor(2, unit[0]) * getConversionFactor(3, unit[1])) :
                1.0;
    }
    public static double getConversionFactor(int dimension, int unit) {
        int[] units = new int[1];
        units[0] = unit;
        return getConversionFactor(dimension,units);
    }


    public static double getCalibrationFactor(int dimension, double extent) {
        // Extent is raised to the power of length in the dimension, and mass and angle count as
        // 1.0. For extent 2, volume gives 8, density gives 1/8 = 0.125 and dimension 6 gives 4.
        return (dimension == 1)? extent :
                (dimension == 3)? Math.pow(extent,2) :
                (dimension == 4)? Math.pow(extent,3) :
                (dimension == 5)? (getCalibrationFactor(2, extent) / getCalibrationFactor(4, extent)) :
                (dimension == 6)? (getCalibrationFactor(2, extent) * getCalibrationFactor(3, extent)) :
                1.0;
    }

}
