package com.melsanor.jvue2d;

import com.melsanor.core.PAN_CtlRange;

/**
 * An entity of a 2D model: typed, named, with attributes, extents and a place in the entity tree.
 */
public interface Vue2DEntity
{
    String getType();

    String getName();

    int getHandle();

    /** Name shown to the user: the Name attribute, else RefDes, else getName(). */
    String getDisplayName();

    PAN_CtlRange getExtents();

    Vue2DEntity getParent();

    /**
     * The enumerator's counts choose what is visited, -1 taking every type or every entity.
     */
    boolean enumAncestors(Vue2DEntityEnumerator enumerator);

    int getChildCount();

    boolean enumChildren(Vue2DEntityEnumerator enumerator);

    boolean enumDescendants(Vue2DEntityEnumerator enumerator);

    Object getAttribute(String attributeName);

    boolean hasSameAttribute(Vue2DEntity entity, String attributeName);

    Object getResolvedAttribute(String attributeName);

    int getPageNumber();
}
