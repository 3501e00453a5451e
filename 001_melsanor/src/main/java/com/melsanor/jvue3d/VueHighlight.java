/*
 * Declares the highlight operations of a 3D model, keyed by HighlightOptions: adding, removing,
 * clearing and enabling them, finding those on an entity, creating highlight entities and sending
 * one to a Faceter.
 */
package com.melsanor.jvue3d;

/**
 * Highlights shown on the entities of a 3D model.
 */
public interface VueHighlight
{
  public void addHighlight(HighlightOptions options);
  public void clearHighlight();
  public VueEntity createHighlightEntity(int type, int geomID, VueEntity parent);
  public void enableHighlight(boolean enabled, HighlightOptions options);
  public HighlightOptions[] getHighlightOptions(VueEntity entity);
  public boolean outputHighlight(HighlightOptions options, Faceter faceter);
  public void removeHighlight(HighlightOptions options);
}
