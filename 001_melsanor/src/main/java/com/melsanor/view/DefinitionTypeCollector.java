/*
 * Collects into a caller-supplied vector the type of each enumerated entity definition that
 * defines an attribute named after the given entity's type. The enumerator hands definitions to
 * nextDefinition one at a time.
 */
package com.melsanor.view;

import com.melsanor.jvue2d.Vue2DEntity;
import com.melsanor.jvue2d.Vue2DEntityDefinition;
import com.melsanor.jvue2d.Vue2DEntityDefinitionEnumerator;

import java.util.Vector;

/**
 * Internal convenience class used by HighlightRenderer.
 */
class DefinitionTypeCollector
    implements Vue2DEntityDefinitionEnumerator {
  private final Vue2DEntity entity;
  private final Vector matchingTypes;
  private final HighlightRenderer owner;

  DefinitionTypeCollector(HighlightRenderer owner,
                          Vue2DEntity e,
                          Vector v) {
    this.owner = owner;
    entity = e;
    matchingTypes = v;
  }

  public int getNumTypes() {
    return -1;
  }

  public String getType(int index) {
    return null;
  }

  public void nextDefinition(Vue2DEntityDefinition def) {
    // Types are appended without a duplicate check, so repeated matches stay in the vector.
    if (def.isAttributeDefined(entity.getType())) {
      matchingTypes.addElement(def.getType());
    }
  }
}
