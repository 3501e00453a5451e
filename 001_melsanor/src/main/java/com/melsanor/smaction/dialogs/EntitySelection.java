/*
 * Presents the selection of an AssemblyExplodeDialog as one VueEntity, with single() choosing the
 * mode on every call. With a null or empty array it is the controller's entity, and with one
 * element it is that element; in both cases each entity method forwards to that entity. With
 * several elements the object acts as a parentless group: its children are the array, and its
 * info, transform and attributes views are the object itself. In group mode, boxes are unioned in
 * world space and every transform is identity. setEntities switches the mode for all later calls,
 * and the array is held as given.
 */
package com.melsanor.smaction.dialogs;

import com.melsanor.core.HMatrix;
import com.melsanor.core.PAN_CtlRange;
import com.melsanor.geom3d.GeomEntity;
import com.melsanor.jvue3d.EntityFilter;
import com.melsanor.jvue3d.Vue3DUtil;
import com.melsanor.jvue3d.VueAttributeModifiers;
import com.melsanor.jvue3d.VueEntity;
import com.melsanor.jvue3d.VueEntityAttributes;
import com.melsanor.jvue3d.VueEntityInfo;
import com.melsanor.jvue3d.VueEntityTransform;

import java.util.Hashtable;
import java.util.Vector;

/**
 * The entity an AssemblyExplodeDialog explodes: the whole model when nothing is selected, the
 * selected entity when one is, and else an assembly without parent whose children are the selected
 * entities, placed in world space (identity transform, box = union of the world boxes).
 */
class EntitySelection implements VueEntity, VueEntityInfo, VueEntityTransform, VueEntityAttributes {
  private final AssemblyExplodeDialog owner;
  private VueEntity[] entities;
  /**
   * Used only in group mode, since getEntityAttributes forwards to the single entity otherwise.
   */
  private final Hashtable userAttributes = new Hashtable();

  EntitySelection(AssemblyExplodeDialog owner, VueEntity[] entities) {
    this.owner = owner;
    this.entities = entities;
  }

  void setEntities(VueEntity[] entities) {
    this.entities = entities;
  }

  VueEntity[] getEntities() {
    return entities;
  }

  /** The one entity this selection stands for, or null when it is a group of several. */
  private VueEntity single() {
    // No selection stands for the controller's entity, so the dialog then works on that entity.
    if (entities == null || entities.length == 0)
      return AssemblyExplodeDialog.getController(owner).getVueEntity();
    // Null signals the group case to every caller; it occurs only for two or more elements.
    return entities.length == 1 ? entities[0] : null;
  }

  public int getID() {
    VueEntity e = single();
    // A group has no ID of its own and reports -1, TYPE_PART, subtype 0 and SM_UNKNOWN below.
    return e != null ? e.getID() : -1;
  }

  public int getType() {
    VueEntity e = single();
    return e != null ? e.getType() : VueEntity.TYPE_PART;
  }

  public int getSubType() {
    VueEntity e = single();
    return e != null ? e.getSubType() : 0;
  }

  public int getSMType() {
    VueEntity e = single();
    return e != null ? e.getSMType() : SM_UNKNOWN;
  }

  public VueEntity getParent() {
    VueEntity e = single();
    return e != null ? e.getParent() : null;
  }

  public VueEntity getAncestor(EntityFilter filter) {
    VueEntity e = single();
    return e != null ? e.getAncestor(filter) : null;
  }

  public int getChildCount() {
    VueEntity e = single();
    // Reached only when single() returned null, so entities holds at least two elements here.
    return e != null ? e.getChildCount() : entities.length;
  }

  public VueEntity[] getChildren() {
    VueEntity e = single();
    // Clones the array so a caller cannot reorder or replace the selection.
    return e != null ? e.getChildren() : entities.clone();
  }

  public VueEntity[] getDescendants(EntityFilter filter) {
    VueEntity e = single();
    if (e != null)
      return e.getDescendants(filter);
    // Lists each selected entity that passes the filter, followed by what its own getDescendants
    // returns. For example, selection {A, B} with A yielding {A1} gives A, A1, B.
    Vector found = new Vector();
    for (int i = 0; i < entities.length; i++) {
      if (filter == null || filter.ok(entities[i]))
        found.addElement(entities[i]);
      VueEntity[] below = entities[i].getDescendants(filter);
      for (int j = 0; below != null && j < below.length; j++)
        found.addElement(below[j]);
    }
    // Gives null rather than an empty array when nothing matched.
    if (found.size() == 0)
      return null;
    VueEntity[] result = new VueEntity[found.size()];
    found.copyInto(result);
    return result;
  }

  public VueEntityInfo getEntityInfo() {
    VueEntity e = single();
    // The group answers as its own VueEntityInfo, so getBoundingBox below serves it.
    return e != null ? e.getEntityInfo() : this;
  }

  public VueEntityAttributes getEntityAttributes() {
    VueEntity e = single();
    return e != null ? e.getEntityAttributes() : this;
  }

  public VueEntityTransform getEntityTransform() {
    VueEntity e = single();
    return e != null ? e.getEntityTransform() : this;
  }

  public VueAttributeModifiers getAttributeModifiers() {
    VueEntity e = single();
    return e != null ? e.getAttributeModifiers() : null;
  }

  public GeomEntity getGeometry() {
    VueEntity e = single();
    return e != null ? e.getGeometry() : null;
  }

  public int getLayerIndex() {
    VueEntity e = single();
    return e != null ? e.getLayerIndex() : -1;
  }

  // VueEntityInfo of a group: the union of the world boxes of the selected entities.

  public PAN_CtlRange getBoundingBox(PAN_CtlRange range) {
    return unionOfBoxes(range, false);
  }

  public PAN_CtlRange getInitialBoundingBox(PAN_CtlRange range) {
    return unionOfBoxes(range, true);
  }

  /**
   * Entities without info or without a box are skipped. With range null the union is returned as a
   * new object; otherwise it is copied into range.
   */
  private PAN_CtlRange unionOfBoxes(PAN_CtlRange range, boolean initial) {
    PAN_CtlRange union = null;
    for (int i = 0; i < entities.length; i++) {
      VueEntityInfo info = entities[i].getEntityInfo();
      PAN_CtlRange box = info == null ? null
          : initial ? info.getInitialBoundingBox(null) : info.getBoundingBox(null);
      if (box == null)
        continue;
      // Maps each box through its entity's complete transform so that boxes under different
      // parents are unioned in one space.
      Vue3DUtil.transform(entities[i].getEntityTransform().getCompleteTransform(null), box, null, box);
      // The first box found starts the union, and each later one is merged into it.
      union = union == null ? box : union.union(box);
    }
    // With no box at all the result is null, and range is left untouched.
    if (union == null || range == null)
      return union;
    range.copyFrom(union);
    return range;
  }

  // VueEntityTransform of a group: it stands in world space.

  public void setUserTransform(HMatrix matrix) {
  }

  /**
   * setUserTransform ignores its matrix, so the group always reports identity for its user, part
   * and complete transforms.
   */
  public HMatrix getUserTransform(HMatrix matrix) {
    return identity(matrix);
  }

  public HMatrix getPartTransform(HMatrix matrix) {
    return identity(matrix);
  }

  public HMatrix getCompleteTransform(HMatrix matrix) {
    return identity(matrix);
  }

  /**
   * Fills the given matrix or, when it is null, returns a new one.
   */
  private static HMatrix identity(HMatrix matrix) {
    if (matrix == null)
      return new HMatrix();
    matrix.loadIdentity();
    return matrix;
  }

  // VueEntityAttributes of a group: only the attributes set on it.

  public void setUserAttribute(Object att, Object value) {
    // Hashtable rejects null values, so a null value removes the attribute instead.
    if (value == null)
      userAttributes.remove(att);
    else
      userAttributes.put(att, value);
  }

  public Object getUserAttribute(Object att) {
    return userAttributes.get(att);
  }

  public Object getPartAttribute(Object att) {
    // A group has no part attributes, so its effective attribute is just its user attribute.
    return null;
  }

  public Object getEffectiveAttribute(Object att) {
    return userAttributes.get(att);
  }
}
