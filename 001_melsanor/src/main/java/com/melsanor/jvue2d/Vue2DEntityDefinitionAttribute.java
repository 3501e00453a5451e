package com.melsanor.jvue2d;

/**
 * Definition of one attribute of an entity type.
 */
public interface Vue2DEntityDefinitionAttribute
{
    String getName();

    boolean isPublic();

    boolean isDisplayable();

    boolean isSearchable();

    boolean isForBrowseTip();

    boolean isBom();

    boolean hasSuffix();

    String getSuffix();
}
