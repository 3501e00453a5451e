package com.melsanor.smaction.dialogs;

/**
 * One row of the attributes table: the attribute's display name, the name of its data type and
 * its value as text.
 */
class AttributeRow
{
    private final String name;
    private final String typeName;
    private final String value;

    /**
     * The type name is looked up once here from the byte type.
     */
    AttributeRow(AttributesPage page, String name, byte type, String value)
    {
        this.name = name;
        this.typeName = AttributesPage.typeNameOf(page, type);
        this.value = value;
    }

    String getName()
    {
        return name;
    }

    String getTypeName()
    {
        return typeName;
    }

    String getValue()
    {
        return value;
    }
}
