/*
 * Reports which optional roles a named entity attribute has, each role being one bit of the short
 * flags value given at construction, plus a suffix string that is set separately inside the
 * package.
 */
package com.melsanor.jvue2d.impl;

import com.melsanor.jvue2d.Vue2DEntityDefinitionAttribute;

public class AttributeDefinition implements Vue2DEntityDefinitionAttribute {

    private static final short FLAG_PUBLIC = 1;

    private static final short FLAG_DISPLAYABLE = 2;

    private static final short FLAG_SEARCHABLE = 4;

    private static final short FLAG_BROWSE_TIP = 8;

    private static final short FLAG_BOM = 16;

    private static final short FLAG_SUFFIX = 32;

    private String name;

    /**
     * Bit set read by the is/has methods: 1 public, 2 displayable, 4 searchable, 8 browse tip, 16
     * bom, 32 has suffix; for example flags 6 makes the attribute both displayable and searchable.
     */
    private short flags;

    private String suffix;

    public AttributeDefinition(String name, short flags) {
        this.name = name;
        this.flags = flags;
    }

    /**
     * Stores the text independently of the FLAG_SUFFIX bit, so getSuffix can return a value while
     * hasSuffix is false, or null while it is true.
     */
    void setSuffix(String value) {
        suffix = value;
    }

    public String getName() {
        return name;
    }

    public boolean isPublic() {
        return (flags & FLAG_PUBLIC) != 0;
    }

    public boolean isDisplayable() {
        return (flags & FLAG_DISPLAYABLE) != 0;
    }

    public boolean isSearchable() {
        return (flags & FLAG_SEARCHABLE) != 0;
    }

    public boolean isForBrowseTip() {
        return (flags & FLAG_BROWSE_TIP) != 0;
    }

    public boolean isBom() {
        return (flags & FLAG_BOM) != 0;
    }

    public boolean hasSuffix() {
        return (flags & FLAG_SUFFIX) != 0;
    }

    public String getSuffix() {
        return suffix;
    }

    /**
     * Suffix and the suffix flag are left out of this text.
     */
    public String toString() {
        return new StringBuffer().append("Definition Attribute name=").append(getName()).append(" public=").append(isPublic()).append(" disp=").append(isDisplayable()).append(" search=").append(isSearchable()).append(" bom=").append(isBom()).append(" browsetip=").append(isForBrowseTip()).toString();
    }
}
