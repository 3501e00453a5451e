package com.melsanor.vueaction.dialogs;

import com.melsanor.jvue2d.Vue2DEntityDefinition;
import com.melsanor.jvue2d.Vue2DEntityDefinitionEnumerator;

import java.util.Vector;

/**
 * Collects the type name of every 2D entity definition into the given vector, in arrival order
 * (the type lists of the minimum distance panel and dialog).
 */
class EntityTypeCollector implements Vue2DEntityDefinitionEnumerator {

   private final Vector types;

   EntityTypeCollector(Object owner, Vector types) {
      this.types = types;
   }

   /**
    * -1 asks for definitions of all types.
    */
   public int getNumTypes() {
      return -1;
   }

   public String getType(int index) {
      return null;
   }

   public void nextDefinition(Vue2DEntityDefinition definition) {
      types.addElement(definition.getType());
   }
}
