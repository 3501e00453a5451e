/*
 * Tests one attribute of an entity against a rule built either for any value or for a test code
 * and a text value, with optional units. matches fetches the entity's effective attribute by name
 * and hands it to matchesValue, which chooses the comparison by the attribute's type: booleans by
 * equality, numeric and physical types as doubles, and everything else as case-insensitive text.
 * Physical values are converted only after setUnits has given a unit of 0 or more. getTests and
 * getTestName supply the choices and labels a caller shows for a type.
 */
package com.melsanor.smaction.search;

import com.melsanor.jvue3d.VueEntity;
import com.melsanor.jvue3d.VueEntityAttributes;
import com.melsanor.jvue3d.VueEntityDefinitionAttribute;
import com.melsanor.jvue3d.VueSelector;
import com.melsanor.util.PhysicalValue;
import com.melsanor.util.Resources;

import java.awt.Color;

/**
 * Attribute rule: the entity must have a value for the attribute and, unless any value passes,
 * the value must pass the test against the given value. Physical values are compared in the
 * chosen units (length units are unit codes of Util, mass and angle units those of PhysicalValue).
 */
public class AttribFilterCriteria extends FilterCriteria {
    /**
     * Test codes double as indexes into TEST_NAMES, so their order must match that array.
     */
    public static final int TEST_EQUAL = 0;
    public static final int TEST_NOT_EQUAL = 1;
    public static final int TEST_LESS = 2;
    public static final int TEST_LESS_EQUAL = 3;
    public static final int TEST_GREATER = 4;
    public static final int TEST_GREATER_EQUAL = 5;
    public static final int TEST_CONTAINS = 6;
    public static final int TEST_NOT_CONTAINS = 7;

    private static final String[] TEST_NAMES = {"=", "<>", "<", "<=", ">", ">=", "contains", "does not contain"};

    private final VueEntityDefinitionAttribute attribute;
    private final boolean anyValue;
    /**
     * Stays -1 for the any-value rule, whose matchesValue returns before any test is looked at.
     */
    private int test = -1;
    private String value;
    /**
     * A unit below 0 means no conversion; toUnits then returns the physical value as stored.
     */
    private int unit = -1;
    /**
     * Read only by toUnits for types 80 and 85, where it is converted as a length code.
     */
    private int secondUnit = -1;
    /**
     * Used only by toString; null leaves the unit text off.
     */
    private String unitText;

    /** Passes every entity that has a value for the attribute. */
    public AttribFilterCriteria(VueEntityDefinitionAttribute attribute) {
        this.attribute = attribute;
        this.anyValue = true;
    }

    /**
     * The value is kept as text and parsed per test in matchesValue, so a bad number shows up only
     * as a failed match.
     */
    public AttribFilterCriteria(VueEntityDefinitionAttribute attribute, int test, String value) {
        this.attribute = attribute;
        this.anyValue = false;
        this.test = test;
        this.value = value;
    }

    public void setUnits(int unit, int secondUnit, String unitText) {
        this.unit = unit;
        this.secondUnit = secondUnit;
        this.unitText = unitText;
    }

    public VueEntityDefinitionAttribute getAttribute() {
        return attribute;
    }

    public int getTest() {
        return test;
    }

    public String getValue() {
        return value;
    }

    public int getUnit() {
        return unit;
    }

    public int getSecondUnit() {
        return secondUnit;
    }

    /** The tests offered for an attribute type: booleans equal or not, numbers compare, texts also contain. */
    public static int[] getTests(byte type) {
        if (type == VueEntityDefinitionAttribute.TYPE_BOOL) {
            return new int[] {TEST_EQUAL, TEST_NOT_EQUAL};
        }
        if (isNumeric(type)) {
            return new int[] {TEST_EQUAL, TEST_NOT_EQUAL, TEST_LESS, TEST_LESS_EQUAL, TEST_GREATER, TEST_GREATER_EQUAL};
        }
        return new int[] {TEST_EQUAL, TEST_NOT_EQUAL, TEST_CONTAINS, TEST_NOT_CONTAINS};
    }

    public static String getTestName(int test) {
        // Out-of-range codes, such as the -1 of an any-value rule, give an empty label.
        return test >= 0 && test < TEST_NAMES.length ? TEST_NAMES[test] : "";
    }

    private static boolean isNumeric(byte type) {
        // Relies on the codes from TYPE_INT to TYPE_FLOAT forming one contiguous range; the
        // physical types from isPhysical count as numeric too.
        return (type >= VueEntityDefinitionAttribute.TYPE_INT && type <= VueEntityDefinitionAttribute.TYPE_FLOAT)
                || isPhysical(type);
    }

    private static boolean isPhysical(byte type) {
        // These are the types whose PhysicalValue toUnits converts; 68, 69 and 70 reach its
        // default branch.
        switch (type) {
            case 68:
            case 69:
            case 70:
            case 75:
            case 80:
            case 83:
            case 85:
                return true;
            default:
                return false;
        }
    }

    public boolean matches(VueEntity entity, VueSelector selector) {
        VueEntityAttributes attributes = entity.getEntityAttributes();
        // A missing attribute set fails the rule here, and a missing value fails it in
        // matchesValue.
        return attributes != null && matchesValue(attributes.getEffectiveAttribute(attribute.getName()));
    }

    /** The rule applied to one attribute value (null = the entity has none). */
    boolean matchesValue(Object entityValue) {
        // Even a not-equal or not-contains rule fails for an entity without the attribute.
        if (entityValue == null) {
            return false;
        }
        if (anyValue) {
            return true;
        }
        byte type = attribute.getType();
        if (type == VueEntityDefinitionAttribute.TYPE_BOOL) {
            // The rule value counts as true if it is "true" in any case or equals the dialog
            // string TRUE; anything else means false.
            boolean wanted = "true".equalsIgnoreCase(value) || value.equals(Resources.loadDialogString("TRUE"));
            // The entity value counts as true when it is a Boolean true, or text that is "true" in
            // any case or "1".
            boolean actual = entityValue instanceof Boolean ? ((Boolean) entityValue).booleanValue()
                    : "true".equalsIgnoreCase(entityValue.toString()) || "1".equals(entityValue.toString());
            // For example, actual true and wanted false under TEST_NOT_EQUAL gives false == false,
            // so the rule passes; any test other than TEST_EQUAL acts as not-equal.
            return (actual == wanted) == (test == TEST_EQUAL);
        }
        if (isNumeric(type)) {
            double wanted;
            try {
                // A rule value that does not parse makes every entity fail instead of throwing.
                wanted = Double.parseDouble(value.trim());
            } catch (NumberFormatException e) {
                return false;
            }
            double actual;
            // PhysicalValue is checked first so that its units are converted; plain numbers and
            // numeric text are compared as they are.
            if (entityValue instanceof PhysicalValue) {
                actual = toUnits((PhysicalValue) entityValue, type);
            } else if (entityValue instanceof Number) {
                actual = ((Number) entityValue).doubleValue();
            } else {
                try {
                    actual = Double.parseDouble(entityValue.toString().trim());
                } catch (NumberFormatException e) {
                    return false;
                }
            }
            switch (test) {
                // The double comparison is exact: an attribute computed as 0.1 + 0.2 does not
                // equal a rule value of 0.3.
                case TEST_EQUAL:         return actual == wanted;
                case TEST_NOT_EQUAL:     return actual != wanted;
                case TEST_LESS:          return actual < wanted;
                case TEST_LESS_EQUAL:    return actual <= wanted;
                case TEST_GREATER:       return actual > wanted;
                case TEST_GREATER_EQUAL: return actual >= wanted;
                // Contains tests on a numeric type land here and never match.
                default:                 return false;
            }
        }
        String actual = entityValue.toString();
        // A color is compared as text like "(255, 0, 0)", so an equal rule must use the same
        // format and spacing.
        if (entityValue instanceof Color) {
            Color c = (Color) entityValue;
            actual = "(" + c.getRed() + ", " + c.getGreen() + ", " + c.getBlue() + ")";
        }
        switch (test) {
            case TEST_EQUAL:        return actual.equalsIgnoreCase(value);
            case TEST_NOT_EQUAL:    return !actual.equalsIgnoreCase(value);
            // Both sides are lowercased; an empty rule value occurs in every text, so contains
            // passes all entities and not-contains passes none.
            case TEST_CONTAINS:     return actual.toLowerCase().indexOf(value.toLowerCase()) >= 0;
            case TEST_NOT_CONTAINS: return actual.toLowerCase().indexOf(value.toLowerCase()) < 0;
            default:                return false;
        }
    }

    /** A physical value in the units of this rule; without units its own value. */
    private double toUnits(PhysicalValue physical, byte type) {
        if (unit < 0) {
            return physical.getValue();
        }
        // Type 75 passes the unit as the third argument and 83 as the second. Types 80 and 85 pass
        // it second with the converted secondUnit first. Every other physical type passes the
        // converted unit first.
        switch (type) {
            case 75:
                return physical.getValue(0, 0, unit);
            case 83:
                return physical.getValue(0, unit, 0);
            case 80:
            case 85:
                return physical.getValue(toLengthUnit(secondUnit), unit, 0);
            default:
                return physical.getValue(toLengthUnit(unit), 0, 0);
        }
    }

    /** Util length unit code (1 = inch, 2 = mm, 4 and up) to the length unit of PhysicalValue. */
    private static int toLengthUnit(int utilUnit) {
        // Worked examples: 1 gives 0, 2 gives 1, 4 gives 2 and 5 gives 3; 0 or below gives 0
        // through the max.
        return utilUnit <= 2 ? Math.max(utilUnit - 1, 0) : utilUnit - 2;
    }

    public String toString() {
        String name = attribute.getEffectiveDisplayName();
        if (anyValue) {
            return name;
        }
        // A name of Length with test 3, value 10 and unit text mm gives "Length <= 10 mm".
        return name + " " + getTestName(test) + " " + value + (unitText != null ? " " + unitText : "");
    }
}
