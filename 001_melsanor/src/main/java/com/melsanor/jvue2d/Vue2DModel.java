/*
 * Declares the entity model of one 2D page: lookups of entity definitions and entities by type,
 * name or handle, plus the selection, highlight, snap, rule-check and custom-entity helpers of the
 * same page.
 */
package com.melsanor.jvue2d;

import com.melsanor.core.Vec2DMinimumDistance;

import java.util.Enumeration;
import java.util.Hashtable;

/**
 * The entity model of one 2D page: definitions, entities, selection, highlight, snap and rule checks.
 */
public interface Vue2DModel
{
    boolean enumEntityDefinitions(Vue2DEntityDefinitionEnumerator enumerator);

    Enumeration getEntityDefinitions();

    Vue2DEntityDefinition getEntityDefinition(String type);

    boolean enumEntities(Vue2DEntityEnumerator enumerator);

    Enumeration getEntities(String type);

    Vue2DEntity getEntity(String type, String name);

    /**
     * Entities can be found either by type and name or by the integer handle that
     * Vue2DEntity.getHandle returns.
     */
    Vue2DEntity getEntity(int handle);

    Vue2DSelector getSelector();

    Vue2DHighlight getHighlight();

    Vue2DSnap getSnap();

    Vue2DDesignRuleChecker getDesignRuleChecker();

    Vue2DCustomEntities getCustomEntities();

    Vec2DMinimumDistance getMinimumDistance(Vec2DMinimumDistance request);

    void forceEntityListLoad(String[] types);

    double getMinAcuteAngle(String netName);

    void setEntityAttributes(String[] names, Hashtable[] attributes);

    int getPageNumber();

    void releaseCachedData(int elementID);
}
