/*
 * Pairs a renderer with a transparency flag and a distance, and defines their ordering through le.
 */
package com.melsanor.jvue3d.gl;

import com.melsanor.util.Orderable;

class DrawItem implements Orderable
{
    private EntityGlRenderer node;
    private boolean transparent;
    private double distance;
    
    private final SceneRenderer owner;

    DrawItem(SceneRenderer owner,
             EntityGlRenderer node,
             boolean transparent,
             double distance)
    {
        this.owner = owner;

        this.node = node;
        this.transparent = transparent;
        this.distance = distance;
    }

    public boolean le(Orderable o)
    {
        DrawItem i = (DrawItem) o;
        if (!transparent)
        {
            // Transparency takes precedence over distance.
            return (i.transparent || i.distance <= distance);
        }

        // A transparent item ranks at or below another item only if that item is also transparent
        // and no farther away. An opaque item ranks at or below any transparent item, and at or
        // below an opaque item at the same or lesser distance. For example, opaque at 5 le opaque
        // at 3 is true.
        return (i.transparent && i.distance <= distance);
    }

    static boolean isTransparent(DrawItem i)
    {
        return i.transparent;
    }

    static EntityGlRenderer getNode(DrawItem i)
    {
        return i.node;
    }
}
