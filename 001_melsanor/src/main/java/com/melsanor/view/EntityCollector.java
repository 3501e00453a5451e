/*
 * Gathers into a caller-supplied vector each enumerated entity whose attribute, keyed by the
 * reference entity's type, equals the reference entity's name. getNumTypes and getType expose the
 * types to search, and nextEntity receives each candidate.
 */
package com.melsanor.view;

import com.melsanor.jvue2d.Vue2DEntity;
import com.melsanor.jvue2d.Vue2DEntityEnumerator;

import java.util.Vector;

/**
 * Internal convenience class used by HighlightRenderer.
 */
class EntityCollector implements Vue2DEntityEnumerator {
  private final Vue2DEntity entity;
  private final Vector types;
  private final Vector matches;
  private final HighlightRenderer owner;

  EntityCollector(HighlightRenderer owner,
                  Vector types2Search,
                  Vue2DEntity e,
                  Vector v) {
    this.owner = owner;
    types = types2Search;
    entity = e;
    matches = v;
  }

  public int getNumTypes() {
    return types.size();
  }

  public String getType(int index) {
    return (String) types.elementAt(index);
  }

  public int getNumEntities(String type) {
    return -1;
  }

  public String getEntityName(String type, int index) {
    return null;
  }

  public void nextEntity(Vue2DEntity e) {
    String name = entity.getName();
    String type = entity.getType();
    // Equals is called on the reference name, so a null attribute value on the candidate just
    // fails to match.
    if (name.equals(e.getAttribute(type))) {
      matches.addElement(e);
    }
  }
}
