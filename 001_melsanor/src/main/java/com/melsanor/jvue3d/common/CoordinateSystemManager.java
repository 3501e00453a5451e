/*
 * Keeps the model's list of coordinate systems, which starts with a global system of ID 0, and
 * tracks which system is active. Each method that changes the list or the active system sends a
 * coordinate-system-changed event to the owning model, but only when an owner was given. Lookups
 * scan the list by ID, except ID 0, which always returns the stored global system.
 */
package com.melsanor.jvue3d.common;

import com.melsanor.core.CoordinateSystem;
import com.melsanor.jvue3d.VueCoordinateSystem;
import com.melsanor.vuebean.event.VueModelEvent;

import java.util.Enumeration;
import java.util.Vector;

public class CoordinateSystemManager implements VueCoordinateSystem {

  private AbstractVueModel         owner;

  private Vector                   systems;
  private CoordinateSystem         globalSystem;
  private CoordinateSystem         activeSystem;

  public CoordinateSystemManager(AbstractVueModel vueModel) {
    owner = vueModel;
    systems = new Vector(7, 5);
    globalSystem = new CoordinateSystem(0, "Global Coordinate System");
    activeSystem = globalSystem;
    systems.addElement(globalSystem);
  }

  /**
   * Systems are matched with equals, so an equal instance replaces the old one at the same index.
   * The global and active references are moved to the new instance so that neither keeps pointing
   * at the replaced copy.
   */
  public void add(CoordinateSystem cs) {
    int idx = systems.indexOf(cs);
    if (idx >= 0) {
      if (cs.equals(globalSystem)) {
        globalSystem = cs;
      }
      if (cs.equals(activeSystem)) {
        activeSystem = cs;
      }
      systems.setElementAt(cs, idx);
    } else {
      systems.addElement(cs);
    }
    if (owner != null) {
      owner.fireEvent(VueModelEvent.ONCOORDINATESYSTEMCHANGED, owner, null);
    }
  }

  public CoordinateSystem get(int csysId) {
    if (csysId == 0) {
      return globalSystem;
    }
    CoordinateSystem cs;
    for (int i = 0; i < systems.size(); i++) {
      cs = (CoordinateSystem) systems.elementAt(i);
      if (cs.getID() == csysId) {
        return cs;
      }
    }
    return null;
  }

  public Enumeration get() {
    return systems.elements();
  }

  /**
   * Replaces the whole list with the array, in array order. A null or empty array resets the list
   * to the global system alone. The active system is then looked up by ID and becomes null when no
   * entry matches.
   */
  public void set(CoordinateSystem[] coordSystems, int activeSystemID) {
    if (coordSystems == null || coordSystems.length <= 0) {
      clear();
      return;
    }
    int i;
    systems.removeAllElements();
    for (i = 0; i < coordSystems.length; i++) {
      systems.addElement(coordSystems[i]);
    }
    activeSystem = get(activeSystemID);
    if (owner != null) {
      owner.fireEvent(VueModelEvent.ONCOORDINATESYSTEMCHANGED, owner, null);
    }
  }

  /**
   * ID 0 is refused and returns null, so the global system cannot be removed. Otherwise the first
   * entry with the ID is dropped.
   */
  public CoordinateSystem remove(int csysId) {
    if (csysId == 0) {
      return null;
    }
    CoordinateSystem cs;
    for (int i = 0; i < systems.size(); i++) {
      cs = (CoordinateSystem) systems.elementAt(i);
      if (cs.getID() == csysId) {
        systems.removeElementAt(i);
        if (owner != null) {
          owner.fireEvent(VueModelEvent.ONCOORDINATESYSTEMCHANGED, owner, null);
        }
        return cs;
      }
    }
    return null;
  }

  public void clear() {
    systems.removeAllElements();
    systems.addElement(globalSystem);
    if (owner != null) {
      owner.fireEvent(VueModelEvent.ONCOORDINATESYSTEMCHANGED, owner, null);
    }
  }

  /**
   * An unknown ID leaves the active system null. The event fires only when the active reference
   * actually changes.
   */
  public void setActiveSystem(int csysId) {
    CoordinateSystem oldCS = activeSystem;
    activeSystem = get(csysId);
    if (owner != null && activeSystem != oldCS) {
      owner.fireEvent(VueModelEvent.ONCOORDINATESYSTEMCHANGED, owner, null);
    }
  }

  public CoordinateSystem getActiveSystem() {
    return activeSystem;
  }
}
