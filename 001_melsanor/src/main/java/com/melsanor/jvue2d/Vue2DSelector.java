package com.melsanor.jvue2d;

/**
 * The selected entities of a model and the snap settings used to pick them.
 */
public interface Vue2DSelector
{
    int count();

    void set(Vue2DEntity[] entities, Object source);

    void add(Vue2DEntity[] entities, Object source);

    void add(Vue2DEntity entity, Object source);

    void remove(Vue2DEntity[] entities, Object source);

    void remove(Vue2DEntity entity, Object source);

    Vue2DEntity[] get();

    void setSnapRadius(int radius);

    int getSnapRadius();

    void setSnapLimit(int limit);

    int getSnapLimit();
}
