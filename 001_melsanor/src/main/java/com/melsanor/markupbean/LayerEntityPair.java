/*
 * Pairs a markup layer with an entity; both stay null until set.
 */
package com.melsanor.markupbean;

public class LayerEntityPair {
    public MarkupLayer layer = null;
    public MarkupEntity entity = null;
}
