/*
 * Stores one scene entity's display attributes in two layers: part attributes, given at
 * construction or through setPartAttribute, and user overrides set at run time. When both layers
 * hold a key, the override wins. Setting an override first checks that the key may be set and
 * records the change. A visibility change invalidates the tree upward. Propagating keys are pushed
 * to every descendant, and a single entity-attribute event comes from the entity where the call
 * began. Setting the view visibility walks the subtree and reports all changed entities in one
 * event from the root model.
 */
package com.melsanor.jvue3d.common;

import com.melsanor.geom3d.GeomEntity;
import com.melsanor.geom3d.MeshEntity;
import com.melsanor.jvue3d.Vue3DUtil;
import com.melsanor.jvue3d.VueEntity;
import com.melsanor.jvue3d.VueEntityAttributes;
import com.melsanor.jvue3d.VueModelAttributes;
import com.melsanor.util.Messages;
import com.melsanor.vuebean.event.VueModelEvent;

import java.util.HashMap;
import java.util.Map;
import java.util.Vector;

class EntityAttributes implements VueEntityAttributes {

  /**
   * Sentinel stored by clearUserAttribute. Reads treat it as absent, and canSetAttribute refuses
   * any later value for that key.
   */
  private static final Object REMOVED_MARKER = new Object();
  private SceneEntity owner = null;
  private final HashMap partAttributes = new HashMap(17);
  private final HashMap userAttributes = new HashMap(17);
  private boolean frozen = false;

  EntityAttributes(final SceneEntity owner) {
    if (owner == null) {
      Messages.error("Can't create entity attributes object...");
      throw new IllegalArgumentException("Invalid owner entity : null !!!");
    }
    this.owner = owner;
    // By default, set visibility to true
    partAttributes.put(ATTRIB_VISIBILITY, Boolean.TRUE);
  }

  EntityAttributes(final SceneEntity owner, final EntityAttributes partAttributes) {
    this(owner, partAttributes.partAttributes);
  }

  /**
   * Part attributes passed here are copied over the default, so a map with visibility FALSE
   * replaces the TRUE set by the delegated constructor.
   */
  EntityAttributes(final SceneEntity owner, final Map partAttributes) {
    this(owner);
    if (partAttributes != null) {
      this.partAttributes.putAll(partAttributes);
    }
  }

  public void setUserAttribute(final Object key, final Object value) {
    applyAttribute(key, value, true, true);
  }

  public Object getUserAttribute(final Object key) {
    final Object o = key == null ? null : userAttributes.get(key);
    return o == REMOVED_MARKER ? null : o;
  }

  public Object getPartAttribute(final Object key) {
    return key == null ? null : partAttributes.get(key);
  }

  /**
   * A null or cleared override falls back to the part attribute. For example, a part color with no
   * user color is returned as is.
   */
  public Object getEffectiveAttribute(final Object key) {
    final Object o = getUserAttribute(key);
    return o == null ? getPartAttribute(key) : o;
  }

  void clearUserAttribute(final Object key) {
    userAttributes.put(key, REMOVED_MARKER);
  }

  /**
   * Returns whether this entity's own override changed. A null value removes the override, so the
   * part attribute shows again.
   */
  boolean applyAttribute(final Object key, final Object value, final boolean fireEvent, final boolean propagate) {

    if (!canSetAttribute(key, value)) {
      return false;
    }

    final boolean attribChanged = !valuesEqual(value, userAttributes.get(key));

    if (attribChanged) {
      if (value != null) {
        userAttributes.put(key, value);
      }
      else {
        userAttributes.remove(key);
      }
      // Visibility changed: invalidate the parent.
      if (key == ATTRIB_VISIBILITY) {
        final SceneEntity parent = (SceneEntity) owner.getParent();
        if (parent != null) {
          parent.invalidateUp();
        }
      }
      // Apply PMI visibility now as we have the view visibility attribute
      // value to be applied.
      else if (key == VueModelAttributes.ATTRIB_PMI_VIEW_VISIBILITY) {
        applyPmiViewVisibility((int[]) value);
      }
    }

    final boolean propagateToChildren = isPropagating(key);
    if (propagateToChildren && propagate) {
      final VueEntity[] children = owner.getChildren();
      if (children != null) {
        for (int i = 0; i < children.length; i++) {
          ((EntityAttributes) children[i].getEntityAttributes()).applyAttribute(key, value, false, true);
        }
      }
    }

    // Descendants were updated with events off, so this is the only event. It fires even when this
    // entity was unchanged if it has children, because their values may have changed.
    if (fireEvent && (attribChanged || owner.getChildCount() > 0)) {
      owner.fireEvent(VueModelEvent.ONENTITYATTRIBUTE, key, propagateToChildren);
    }

    return attribChanged;
  }

  /**
   * Collects each entity in the subtree whose visibility changed and reports them together through
   * the root model, rather than sending one event per entity.
   */
  void applyPmiViewVisibility(final int[] values) {
    final Vector v = new Vector();
    applyPmiVisibility(owner, values, v);

    if (v.size() > 0) {
      final VueEntity[] entities = new VueEntity[v.size()];
      v.copyInto(entities);
      getRootModel().fireEvent(VueModelEvent.ONENTITYATTRIBUTE, entities, ATTRIB_VISIBILITY);
    }
  }

  /**
   * Only entity types 5 and 6 take part, and type 6 is looked up as subtype 16. A values entry of
   * 1 shows the entity and 0 hides it. Any other entry, an out-of-range index or a null array
   * gives null, which removes the override so part visibility applies. Propagation is off because
   * this walk already visits every descendant.
   */
  private void applyPmiVisibility(final VueEntity entity, final int[] values, final Vector v) {
    if (entity.getType() == 5 || entity.getType() == 6) {
      Boolean visibility = null;
      if (values != null) {
        final int subType = Vue3DUtil.entSubTypeToProfileType(entity.getType() == 6
                ? 16
                : entity.getSubType());
        if (subType >= 0 && subType < values.length) {
          final int viewVisibility = values[subType];
          if (viewVisibility == 1) {
            visibility = Boolean.TRUE;
          }
          else if (viewVisibility == 0) {
            visibility = Boolean.FALSE;
          }
        }
      }

      final boolean attribChanged = ((EntityAttributes) entity.getEntityAttributes()).applyAttribute(ATTRIB_VISIBILITY, visibility,
              false, false);
      if (attribChanged) {
        v.addElement(entity);
        ((SceneEntity) entity).invalidateUp();
        ((SceneEntity) entity).refreshHighlightsUp();
      }
    }

    if (entity.getChildCount() > 0) {
      final VueEntity[] entities = entity.getChildren();
      for (int i = 0; i < entities.length; i++) {
        applyPmiVisibility(entities[i], values, v);
      }
    }
  }

  private boolean isPropagating(final Object key) {
    return key == ATTRIB_VISIBILITY || key == ATTRIB_COLOR || key == ATTRIB_HIGHLIGHT_COLOR || key == ATTRIB_RENDERMODE
            || key == ATTRIB_TRANSPARENCY || key == ATTRIB_MATERIAL;
  }

  private boolean canSetAttribute(final Object key, final Object value) {
    // Render mode may only be set on mesh geometry (or cleared)
    final GeomEntity ge = owner.getGeometry();
    // A key cleared with REMOVED_MARKER stays locked. Render mode is accepted only when there is
    // no geometry, when the geometry is a mesh, or when the value is null.
    return key != null && userAttributes.get(key) != REMOVED_MARKER
            && (key != ATTRIB_RENDERMODE || ge == null || ge instanceof MeshEntity || value == null);
  }

  /**
   * Null equals only null; otherwise equals is called on whichever side is non-null.
   */
  private boolean valuesEqual(final Object val1, final Object val2) {
    if (val1 == null && val2 == null) {
      return true;
    }
    if (val1 != null) {
      return val1.equals(val2);
    }
    else {
      return val2.equals(val1);
    }
  }

  void setPartAttribute(final Object key, final Object value) {
    partAttributes.put(key, value);
  }

  boolean isFrozen() {
    return frozen;
  }

  void freeze() {
    frozen = true;
  }

  /**
   * Follows parent links to the top and casts that entity to the model, so the root must be an
   * AbstractVueModel.
   */
  private AbstractVueModel getRootModel() {
    VueEntity e = owner;
    while (e.getParent() != null) {
      e = e.getParent();
    }
    return (AbstractVueModel) e;
  }
}
