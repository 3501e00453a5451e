/*
 * Handles a click on a menu item whose name encodes an entity ID. It walks from the picked entity
 * up its parent chain to find the entity with that ID. It then clears the controller's current
 * selection and selects that entity through MouseToolSelect.applySelectionFor, using the add and
 * replace flags given at construction. Items with other names, and IDs that match no entity in the
 * chain, leave the selection unchanged.
 */
package com.melsanor.smaction.mouseTools;

import com.melsanor.gui.CMenuItem;
import com.melsanor.jvue3d.VueEntity;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Vector;

class SelectMenuListener implements ActionListener {
      private VueEntity entity;
      private VueEntity selectedEntity;
      private boolean addMode;
      private boolean replaceMode;
      private final MouseToolSelect mouseTool;

      public SelectMenuListener(MouseToolSelect mouseTool, VueEntity en, VueEntity selEn, boolean mode, boolean replace) {
          this.mouseTool = mouseTool;
          entity = en;
          selectedEntity = selEn;
          addMode = mode;
          replaceMode = replace;
      }

      /* (non-Javadoc)
       * @see java.awt.event.ActionListener#actionPerformed(java.awt.event.ActionEvent)
       */
      public void actionPerformed(ActionEvent evt) {
          Object src = evt.getSource();
          // Only menu items whose name starts with "000" are handled; any other source or name is
          // ignored.
          if ((!(src instanceof CMenuItem)) || (!((CMenuItem) src).getName().startsWith("000"))) {
              return;
          }
          // The whole name is parsed as a decimal integer, so leading zeros drop out ("00042"
          // gives 42); a "000" name with non-digits makes the Integer constructor throw
          // NumberFormatException.
          int nHandle = (new Integer(((CMenuItem) src).getName())).intValue();
          // verify that the VueEntity selected is related to the selectedHandle
          VueEntity en = this.entity;
          // Starting at the picked entity itself, climb through parents until the ID matches; en
          // ends as that entity or ancestor, or null when nothing in the chain matches.
          while (en != null && en.getID() != nHandle) {
              en = en.getParent();
          }
          if (en == null) {
              return;
          }

          // unselect currently selected entities
          VueEntity[] entities = (this.mouseTool.get3DController()).getSelector().get();
          if (entities != null) {
              // With a single selected entity, the stored selectedEntity is removed rather than
              // the array element itself.
              if (entities.length == 1) {
                  (this.mouseTool.get3DController()).getSelector().remove(selectedEntity);
              } else {
                  // Initial capacity is half the selection size, capped at 10 (30 selected gives
                  // 10); the Vector grows as needed.
                  int size = entities.length / 2;
                  int maxSize = Math.min(size, 10);
                  Vector vector = new Vector(maxSize);
                  // Every non-null selected entity is collected, so the whole current selection is
                  // removed in one call.
                  for (int i = 0; i < entities.length; i++) {
                      VueEntity enCurrent = entities[i];
                      if (enCurrent == null) {
                          continue;
                      }
                      if (enCurrent.getParent() != en) {
                          enCurrent.getParent();
                      }
                      vector.addElement(entities[i]);
                  }
                  VueEntity[] toRemove = new VueEntity[vector.size()];
                  vector.copyInto(toRemove);
                  (this.mouseTool.get3DController()).getSelector().remove(toRemove);
              }
          }
          // apply the new selection
          MouseToolSelect.applySelectionFor(this.mouseTool, new VueEntity[] {en}, addMode, replaceMode);
      }
  }
