/*
 * Declares how the highlighted entities of a 2D model are set, added, removed, enabled and
 * queried. It also holds a model-wide mode, a colour and a dim level for unselected entities.
 */
package com.melsanor.jvue2d;

import com.melsanor.core.Vec2DShowEntity;

import java.awt.Color;
import java.util.Enumeration;

/**
 * The highlighted entities of a model with their highlight mode and colour.
 */
public interface Vue2DHighlight
{
    void set(Vue2DEntity[] entities);

    void set(Vue2DEntity[] entities, int mode, Color color);

    void add(Vue2DEntity[] entities);

    void add(Vue2DEntity[] entities, int mode, Color color);

    void add(Vue2DEntity entity);

    void add(Vue2DEntity entity, int mode, Color color);

    /**
     * Unlike add, this takes the colour as an int, returns the Vec2DShowEntity for the entity and
     * has a sendUpdate flag that the caller chooses.
     */
    Vec2DShowEntity createHighlight(Vue2DEntity entity, int mode, int color, boolean sendUpdate);

    void remove(Vue2DEntity[] entities);

    void remove(Vue2DEntity entity);

    Vec2DShowEntity removeHighlight(Vue2DEntity entity, boolean sendUpdate);

    void enable(Vue2DEntity entity);

    void disable(Vue2DEntity entity);

    void removeAllHighlight();

    Vec2DShowEntity getHighlight(Vue2DEntity entity);

    Enumeration getHighlightedEntities();

    Enumeration getHighlights();

    void setMode(int mode);

    int getMode();

    double getUnselectedDimLevel();

    void setUnselectedDimLevel(double value);

    void setColor(Color value);

    Color getColor();
}
