package com.melsanor.markupbean;

import com.melsanor.core.PAN_LAYER;

import java.awt.Color;

/**
 * A layer of a markup: it holds the markup entities, its colour, visibility, read-only state
 * and the stored layer information (id, name, colour, state).
 */
public interface MarkupLayer
{
    public Markup getMarkup();

    public PAN_LAYER getInformation();

    public void setInformation(PAN_LAYER info);

    public String getName();

    public Color getColor();

    public void setColor(Color color);

    public boolean isVisible();

    public void setVisible(boolean visible);

    public boolean isReadOnly();

    public void setReadOnly(boolean readOnly);

    public MarkupEntity[] getEntities();

    public int getEntityCount();

    public boolean addEntity(MarkupEntity entity);

    public boolean removeEntity(MarkupEntity entity);

    public MarkupLayer copy(Markup owner);

    public void reIndexEntities(String pageNum);
}
