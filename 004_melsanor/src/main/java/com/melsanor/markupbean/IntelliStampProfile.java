/*
 * Builds a list of IntelliStampSpec objects from sectioned properties text. A Stamps section gives
 * NumStamps, and each stamp is read from a section named Stamp followed by its zero-based index.
 * parseDefinition clears the shared stamps Vector, loads the text, then calls parseStamp for each
 * index. parseStamp reads size, flags, image file, font and numbered attribute keys into
 * DMSAttributeSpec objects that carry permission bit flags. The getInteger, getBoolean and
 * getDouble helpers turn missing or unparsable values into defaults given by the caller. The
 * static getReadableAttributes picks readable attribute names, and queryAttributes fetches their
 * Property values from an AttributeSource.
 */
package com.melsanor.markupbean;

import com.melsanor.core.PAN_CtlPoint;
import com.melsanor.core.Property;
import com.melsanor.graphics2d.Graphics2DFactory;
import com.melsanor.util.Messages;
import com.melsanor.util.SectionPropertiesFile;

import java.io.IOException;
import java.io.Reader;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.StringTokenizer;
import java.util.Vector;

public class IntelliStampProfile
{
    protected static final String STAMPS_SECTION = "Stamps";
    protected static final String STAMPS_COUNT = "NumStamps";

    /**
     * Prefix only: a stamp section is named by appending its index, so index 0 reads [Stamp0] and
     * index 1 reads [Stamp1].
     */
    public static final String STAMP_SECTION = "Stamp";

    protected static final String STAMP_NAME = "Name";
    protected static final String STAMP_SIZE = "Size";
    protected static final String STAMP_IMAGE_FILE = "ImageFile";
    protected static final String STAMP_FONT = "Font";
    protected static final String STAMP_ISOTROPIC = "Isotropic";
    protected static final String STAMP_READONLY = "ReadOnly";
    protected static final String STAMP_ATTRIBUTE_COUNT = "NumAttributes";
    /**
     * parseDefinition also uses this as the upper bound on stamp indexes, so at most 64 stamps
     * (Stamp0 to Stamp63) are read whatever NumStamps says.
     */
    public static final int STAMP_ATTRIBUTE_MAXCOUNT = 64;
    protected static final String STAMP_ATTRIBUTE = "Attribute";
    protected static final String STAMP_ATTRIBUTE_TYPE = "Type";
    protected static final String STAMP_ATTRIBUTE_VALUE = "Value";
    protected static final String STAMP_ATTRIBUTE_PICK_LIST =
            "PickList";
    protected static final String STAMP_ATTRIBUTE_CONSTRAINED =
            "Constrained";
    protected static final String STAMP_ATTRIBUTE_MULTI_VALUE =
            "MultiValue";
    protected static final String STAMP_ATTRIBUTE_POS_X = "PosX";
    protected static final String STAMP_ATTRIBUTE_POS_Y = "PosY";
    protected static final String STAMP_ATTRIBUTE_TEXT_ALIGNMENT =
            "TextAlignment";
    protected static final String STAMP_ATTRIBUTE_TEXT_SIZE = "TextSize";
    protected static final String STAMP_ATTRIBUTE_READONLY = "ReadOnly";
    protected static final String STAMP_ATTRIBUTE_PERM = "Permission";
    protected static final String STAMP_ATTRIBUTE_PERM_READONCE =
            "ReadOnce";
    protected static final String STAMP_ATTRIBUTE_PERM_READ = "Read";
    protected static final String STAMP_ATTRIBUTE_PERM_MODIFY = "Edit";
    protected static final String STAMP_ATTRIBUTE_PERM_WRITE = "Write";
    protected static final String STAMP_ATTRIBUTE_HIDDEN = "Hidden";
    protected static final String STAMP_ATTRIBUTE_MAPPED_TO =
            "MappedTo";
    protected static final String STAMP_ATTRIBUTE_FORMAT = "Format";

    /**
     * No flag here uses the bit value 1. The default is read|modify|write, 4|8|16 = 28, and
     * applies when an attribute has no Permission key and no true ReadOnly key.
     */
    protected static final int STAMP_ATTRIBUTE_FLAG_READONCE = 2;
    protected static final int STAMP_ATTRIBUTE_FLAG_READ = 4;
    protected static final int STAMP_ATTRIBUTE_FLAG_MODIFY = 8;
    protected static final int STAMP_ATTRIBUTE_FLAG_WRITE = 16;
    protected static final int STAMP_ATTRIBUTE_FLAG_DEFAULT =
            STAMP_ATTRIBUTE_FLAG_READ |
            STAMP_ATTRIBUTE_FLAG_MODIFY | STAMP_ATTRIBUTE_FLAG_WRITE;
    /**
     * PERM_STRINGS and PERM_FLAGS are parallel arrays: the name at position n maps to the bit at
     * position n, so both must keep the same order and length.
     */
    protected static final String[] PERM_STRINGS =
            {STAMP_ATTRIBUTE_PERM_READONCE, STAMP_ATTRIBUTE_PERM_READ,
                    STAMP_ATTRIBUTE_PERM_MODIFY, STAMP_ATTRIBUTE_PERM_WRITE};
    protected static final int[] PERM_FLAGS =
            {STAMP_ATTRIBUTE_FLAG_READONCE, STAMP_ATTRIBUTE_FLAG_READ,
                    STAMP_ATTRIBUTE_FLAG_MODIFY, STAMP_ATTRIBUTE_FLAG_WRITE};

    /**
     * Holds the parsed stamps; cleared at the start of each parseDefinition and returned as is by
     * getStamps.
     */
    private final Vector stamps = new Vector();

    /**
     * Leaves the stamp list empty until parseDefinition is called.
     */
    protected IntelliStampProfile() {}

    public IntelliStampProfile(String profile, MarkupEntitySpec entitySpec)
    {
        parseDefinition(profile, entitySpec);
    }

    public IntelliStampProfile(Reader reader, MarkupEntitySpec entitySpec)
    {
        parseDefinition(reader, entitySpec);
    }

    public int parseDefinition(String definition, MarkupEntitySpec entitySpec)
    {
        return parseDefinition(new StringReader(definition), entitySpec);
    }

    public int parseDefinition(Reader profile, MarkupEntitySpec entitySpec)
    {
        // Clearing first makes a second parse replace the earlier stamps instead of appending to
        // them.
        stamps.clear();
        SectionPropertiesFile propertiesFile = new SectionPropertiesFile();
        try {
            propertiesFile.load(profile);
        } catch (IOException ex) {
            // A load failure is only logged; parsing goes on with whatever the properties file
            // holds.
            Messages.error("Error when parsing intelli-stamp definition.");
        }
        // -1 marks a missing or unparsable NumStamps; after the logged error the loop runs zero
        // times and 0 is returned.
        int stampCount = getInteger(propertiesFile, STAMPS_SECTION, STAMPS_COUNT, -1);
        if (stampCount < 0) {
            Messages.error("No stamps defined");
        }
        for (int i = 0; i < stampCount && i < STAMP_ATTRIBUTE_MAXCOUNT; i++)
        {
            IntelliStampSpec stamp = parseStamp(propertiesFile, i, entitySpec);
            if (stamp != null) {
                stamps.add(stamp);
            }
        }
        // parseStamp returns null only for a negative index, which this loop never passes, so each
        // index read adds one stamp.
        return stamps.size();
    }

    /**
     * Returns the live Vector, not a copy, so a later parseDefinition also clears the list a
     * caller holds.
     */
    public Vector getStamps() {
        return stamps;
    }

    protected static int getInteger(SectionPropertiesFile propertiesFile,
            String section, String key, int defaultValue)
    {
        try {
            // A null default lets a missing key be told apart from one that is present.
            String valueString = propertiesFile.getValue(section, key, null);
            if (valueString == null) {
                return defaultValue;
            }
            // Integer.valueOf does not trim, so a value such as "12 " throws and falls back to the
            // default.
            return Integer.valueOf(valueString).intValue();
        } catch (NumberFormatException ex) {
            Messages.msg("Failed to parse entry [" + section + "]" + key +
                    ", returning default value", ex);
            return defaultValue;
        }

    }

    protected static boolean getBoolean(SectionPropertiesFile propertiesFile,
            String section, String key, boolean defaultValue)
    {
        // Any non-zero integer is true and 0 is false, while a word such as true is not an integer
        // and yields the default. Example: a default of true passes 1, so a missing key gives 1 !=
        // 0, which is true.
        return (getInteger(propertiesFile, section, key,
                (defaultValue ? 1 : 0)) != 0);
    }

    protected static double getDouble(SectionPropertiesFile propertiesFile,
            String section, String key, double defaultValue)
    {
        try {
            String valueString = propertiesFile.getValue(section, key, null);
            if (valueString == null) {
                return defaultValue;
            }
            return Double.valueOf(valueString).doubleValue();
        } catch (NumberFormatException ex) {
            Messages.msg("Failed to parse entry [" + section + "]" + key +
                    ", returning default value", ex);
            return defaultValue;
        }
    }

    private IntelliStampSpec parseStamp(SectionPropertiesFile propertiesFile, int index, MarkupEntitySpec entitySpec)
    {
        if (index < 0) {
            return null;
        }
        // A missing Name becomes "No name " plus the index, for example "No name 0" for [Stamp0].
        String sectionName = STAMP_SECTION + index;
        String name = propertiesFile.getValue(sectionName, STAMP_NAME, "No name " + index);
        double x, y;
        IntelliStampSpec stampSpec = null;
        // With no entity spec, the cast selects the MarkupBean constructor overload for the null
        // argument.
        if (entitySpec != null) {
            stampSpec = new IntelliStampSpec(entitySpec, null, name);
        } else {
            stampSpec = new IntelliStampSpec((MarkupBean) null, null, name);
        }
        String sizeString =
                propertiesFile.getValue(sectionName, STAMP_SIZE, null);
        if (sizeString != null) {
            sizeString = sizeString.trim();
            if (sizeString.length() > 0) {
                // reset the size only if the string is valid
                // and the fixed flag is set OK, i.e. the string is not empty
                String sizeTokens[] = sizeString.split(",");
                // Size is "width,height,workerId,fixed", each token trimmed. Fewer than four
                // tokens or a bad number lands in the catch and leaves the size as constructed.
                // Example: "100, 50, 3, 0" sets a 100x50 point for worker 3, and setStampFixedSize
                // receives !false, which is true.
                try {
                    double width = Double.valueOf(sizeTokens[0].trim()).doubleValue();
                    double height = Double.valueOf(sizeTokens[1].trim()).doubleValue();
                    int workerId = Integer.valueOf(sizeTokens[2].trim()).intValue();
                    boolean fixedSize =
                            (Integer.valueOf(sizeTokens[3].trim()).intValue() != 0);
                    stampSpec.setStampSize(new PAN_CtlPoint(width, height), workerId);
                    stampSpec.setStampFixedSize(!fixedSize);
                } catch (Exception ex) {
                    Messages.msg("Failed to parse stamp size value = " +
                            sizeString + ".", ex);
                }
            }
        }
        // ReadOnly defaults to false and Isotropic to true when the key is absent or not an
        // integer.
        stampSpec.setEntityReadOnly(getBoolean(propertiesFile, sectionName, STAMP_READONLY, false));
        stampSpec.setIsotropic(getBoolean(propertiesFile, sectionName, STAMP_ISOTROPIC, true));
        stampSpec.setMetafileName(propertiesFile.getValue(sectionName, STAMP_IMAGE_FILE, null));
        String fontStr = propertiesFile.getValue(sectionName, STAMP_FONT, null);
        boolean fontFound = false;
        if (fontStr != null) {
            // Font is "face,height,weight". A missing or bad token stops the parse there and keeps
            // the values read so far, with height 10 and no bold as fallbacks. Example: "Arial,12"
            // keeps face Arial, height 12 and attributes 0.
            StringTokenizer st = new StringTokenizer(fontStr, ",");
            String fontFaceName = null;
            int fontHeight = 10;
            int fontAttributes = 0;
            try {
                fontFaceName = st.nextToken().trim();
                fontHeight = Integer.parseInt(st.nextToken().trim());
                int fontWeight = Integer.parseInt(st.nextToken().trim());
                // weights of 700 and above are bold
                if (fontWeight >= 700) {
                    fontAttributes |= 1;
                }
            } catch (Exception ex) {
                Messages.error("Error parsing font", ex);
            }
            // Creation is tried even after a parse error, possibly with a null face name. Only a
            // successful create sets fontFound; otherwise the default font is set below.
            try {
                stampSpec.setFont(Graphics2DFactory.createFont(fontFaceName, fontAttributes, 0.0, fontHeight));
                fontFound = true;
            } catch (Exception ex) {
                Messages.error("Enable create font", ex);
            }
        }
        if (!fontFound) {
            stampSpec.setFont(Graphics2DFactory.getDefaultFont());
        }
        int attributeCount =
                getInteger(propertiesFile, sectionName, STAMP_ATTRIBUTE_COUNT, 0);
        Vector attributes = new Vector();
        DMSAttributeSpec anAttribute = null;
        String attrNameStr = null;
        String attrTypeStr = null;
        String attrValStr = null;
        String attrMappedToStr = null;
        String attrPickListStr = null;
        String attrFmtStr = null;
        String attrSizeStr = null;
        boolean attrHidden = false;
        boolean attrIsMultiVal = false;
        boolean attrIsConstrained = false;
        boolean attrIsReadOnly = false;
        int attrPerm = 0;
        String attrPermStr = null;
        String[] permStrings = null;
        int alignment;
        String suffix;
        // Attribute keys are one-based: i = 0 reads Attribute1, PosX1, PosY1 and so on.
        for (int i = 0; i < attributeCount; i++) {
            suffix = Integer.toString(i + 1);
            attrNameStr = propertiesFile.getValue(sectionName, STAMP_ATTRIBUTE + suffix, null);
            x = getDouble(propertiesFile, sectionName, STAMP_ATTRIBUTE_POS_X + suffix, Double.NaN);
            y = getDouble(propertiesFile, sectionName, STAMP_ATTRIBUTE_POS_Y + suffix, Double.NaN);
            // An attribute without both a valid PosX and PosY is dropped. The array set on the
            // stamp can then be shorter than NumAttributes, and its indexes no longer match the
            // key suffixes.
            if (Double.isNaN(x) || Double.isNaN(y)) {
                Messages.error("Invalid position for attribute " +
                        attrNameStr + ".  Ignoring attribute.");
                continue;
            }
            attrTypeStr = propertiesFile.getValue(sectionName, STAMP_ATTRIBUTE_TYPE + suffix, null);
            anAttribute = new DMSAttributeSpec(attrNameStr, null,
                    attrTypeStr, new PAN_CtlPoint(x, y));
            // Permissions are zeroed here and receive the computed bits once, after all other keys
            // are read.
            anAttribute.setPermissions(0);
            attrValStr = propertiesFile.getValue(sectionName, STAMP_ATTRIBUTE_VALUE + suffix, null);
            anAttribute.setDefaultValue(attrValStr);
            Messages.debugMsg("Stamp " + name + "\tattribute " + anAttribute.getName() +
                    "\tdefault value = " + anAttribute.getDefaultValue());
            anAttribute.setValueType(attrTypeStr);
            attrFmtStr = propertiesFile.getValue(sectionName, STAMP_ATTRIBUTE_FORMAT + suffix, null);
            if (attrFmtStr != null) {
                anAttribute.setDateFormat(attrFmtStr);
            }
            attrMappedToStr = propertiesFile.getValue(sectionName, STAMP_ATTRIBUTE_MAPPED_TO + suffix, null);
            anAttribute.setDmsName(attrMappedToStr);
            attrHidden = getBoolean(propertiesFile, sectionName, STAMP_ATTRIBUTE_HIDDEN + suffix, false);
            anAttribute.setHidden(attrHidden);
            attrIsMultiVal = getBoolean(propertiesFile, sectionName, STAMP_ATTRIBUTE_MULTI_VALUE + suffix, false);
            anAttribute.setMultiValue(attrIsMultiVal);
            attrIsConstrained = getBoolean(propertiesFile, sectionName,
                    STAMP_ATTRIBUTE_CONSTRAINED + suffix, false);
            anAttribute.setConstrained(attrIsConstrained);
            attrPickListStr = propertiesFile.getValue(sectionName,
                    STAMP_ATTRIBUTE_PICK_LIST + suffix, null);
            // parseMultiValue is called even when the key is absent, so it receives null for a
            // missing PickList.
            anAttribute.setPickList(DMSAttributeSpec.parseMultiValue(attrPickListStr));
            attrSizeStr = propertiesFile.getValue(sectionName,
                    STAMP_ATTRIBUTE_TEXT_SIZE + suffix, null);
            // Text size is "width,height". Its tokens are not trimmed, so a space after the comma
            // breaks the parse. A single token throws ArrayIndexOutOfBoundsException, which this
            // catch also handles.
            if (attrSizeStr != null) {
                String[] sizeTokens = attrSizeStr.split(",");
                try {
                    double textWidth = Double.valueOf(sizeTokens[0]).doubleValue();
                    double textHeight = Double.valueOf(sizeTokens[1]).doubleValue();
                    anAttribute.setTextSize(new PAN_CtlPoint(textWidth, textHeight));
                } catch (NumberFormatException | ArrayIndexOutOfBoundsException ex) {
                    Messages.error("Failed to parse attribute " + attrNameStr +
                            " text size, ignorind it.", ex);
                }
            }
            // Alignment defaults to 0 when the key is missing or not an integer.
            alignment = getInteger(propertiesFile, sectionName, STAMP_ATTRIBUTE_TEXT_ALIGNMENT + suffix, 0);
            anAttribute.setTextAlignment(alignment);
            // Reset for each attribute so bits from the previous attribute do not carry over.
            attrPerm = 0;
            attrPermStr = propertiesFile.getValue(sectionName, STAMP_ATTRIBUTE_PERM + suffix, null);
            if (attrPermStr != null) {
                // Names are trimmed and matched without regard to case, and unknown names add
                // nothing. Example: "read, Edit" gives 4|8 = 12, "ReadOnce,Write" gives 2|16 = 18,
                // and a list of only unknown names gives 0.
                permStrings = attrPermStr.split(",");
                for (int k = 0; permStrings != null && k < permStrings.length; k++) {
                    if (permStrings[k] == null) {
                        continue;
                    }
                    permStrings[k] = permStrings[k].trim();
                    for (int n = 0; n < PERM_STRINGS.length; n++) {
                        if (permStrings[k].equalsIgnoreCase(
                                PERM_STRINGS[n])) {
                            attrPerm |= PERM_FLAGS[n];
                        }
                    }
                }
            } else {
                // Without a Permission key, ReadOnly chooses read only (4) or the default 28. When
                // a Permission key is present, ReadOnly is never consulted.
                attrIsReadOnly = getBoolean(propertiesFile, sectionName, STAMP_ATTRIBUTE_READONLY + suffix, false);
                if (attrIsReadOnly) {
                    attrPerm = STAMP_ATTRIBUTE_FLAG_READ;
                } else {
                    attrPerm = STAMP_ATTRIBUTE_FLAG_DEFAULT;
                }
            }
            anAttribute.addPermission(attrPerm);
            attributes.add(anAttribute);
        }
        // Dropped attributes leave no null gaps: the array holds only attributes that had a
        // position.
        stampSpec.setAttributes((DMSAttributeSpec[]) attributes.toArray(
                new DMSAttributeSpec[attributes.size()]));
        return stampSpec;
    }

    /**
     * Returns the names of the readable attributes.
     *
     * @param attributes Attributes to query.
     * @return List of readable attribute names.
     */
    public static ArrayList getReadableAttributes(DMSAttributeSpec[] attributes) {
        // Passes false, so read-once attributes are logged and left out.
        return getReadableAttributes(attributes, false);
    }

    /**
     * Returns the names of the readable attributes.
     *
     * @param attributes         Attributes to query.
     * @param allowReadOnceAttrs true to include read once attributes.
     * @return List of readable attribute names.
     */
    static ArrayList getReadableAttributes(DMSAttributeSpec[] attributes,
            boolean allowReadOnceAttrs)
    {
        ArrayList result = new ArrayList();
        for (DMSAttributeSpec attr : attributes) {
            // When allowReadOnceAttrs is false, an attribute that can read once is excluded, even
            // if it can also read normally.
            if (attr.canRead() || attr.canReadOnce()) {
                if (!allowReadOnceAttrs && attr.canReadOnce()) {
                    Messages.error("read once not allowed");
                } else {
                    // Including a read-once attribute consumes it: the ReadOnce bit is removed
                    // from the passed spec, so a later call no longer treats it as read-once.
                    if (attr.canReadOnce()) {
                        attr.removePermission(STAMP_ATTRIBUTE_FLAG_READONCE);
                    }
                    result.add(attr.getName());
                }
            }
        }
        return result;
    }

    /**
     * Query for attributes.
     * @param attrSource Attribute source.
     * @param attributes Attributes to query.
     * @return Map of the found properties, keyed by property name.
     */
    public static Map queryAttributes(final AttributeSource attrSource,
            final ArrayList attributes)
    {
        Map foundAttrs = new HashMap();
        Property[] properties = null;
        // Returns an empty map without querying when the list is null or empty, the source is
        // null, or the source is not ready.
        if (attributes != null && attributes.size() > 0 &&
                attrSource != null && attrSource.isReady())
        {
            // All names are sent in one call as a String array.
            properties = attrSource.getProperties((String[]) attributes.toArray(
                    new String[attributes.size()]));
            if (properties != null) {
                for (Property property : properties) {
                    // Null results and properties without a name are skipped, and a repeated name
                    // keeps the last property.
                    if (property != null && property.getName() != null) {
                        foundAttrs.put(property.getName(), property);
                    }
                }
            }
        }
        return foundAttrs;
    }
}
