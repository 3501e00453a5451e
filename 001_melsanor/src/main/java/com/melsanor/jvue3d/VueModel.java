package com.melsanor.jvue3d;

import com.melsanor.core.NodeModifier;
import com.melsanor.core.PAN_CtlPoint;
import com.melsanor.core.PAN_CtlPolygon;
import com.melsanor.core.PAN_CtlRange;

import java.awt.Rectangle;
import java.util.Enumeration;

/**
 * The root entity of a 3D model, as the viewer and its tools see it: the model's view (client
 * rectangle, extents, camera, lighting), its tools (selector, highlight, sectioning, ray trace,
 * coordinate and constraint systems) and its entity definitions.
 */
public interface VueModel extends VueEntity
{
  public Rectangle getClientRect(Rectangle rectangle);

  public void setClientRect(Rectangle rectangle);

  public PAN_CtlRange getViewExtents(PAN_CtlRange range);

  public void setViewExtents(PAN_CtlRange range);

  public PAN_CtlPoint worldToClient(PAN_CtlPoint worldPoint, PAN_CtlPoint clientPoint);

  public PAN_CtlPolygon worldToClient(PAN_CtlPolygon worldPoly, PAN_CtlPolygon clientPoly);

  public PAN_CtlPoint clientToWorld(PAN_CtlPoint clientPoint, PAN_CtlPoint worldPoint);

  public VueCamera getCamera();

  public VueLighting getLighting();

  public VueSettings getSettings();

  public VueSelector getSelector();

  public VueRayTrace getRayTrace();

  public VueHighlight getHighlight();

  public VueSectioning getSectioning();

  public VueCoordinateSystem getCoordinateSystem();

  public VueConstraintSystem getConstraintSystem();

  public VueMassProperties getMassProperties(VueEntity[] entities);

  /** @return the entity of the given instance id, or null */
  public VueEntity getEntity(int instanceId);

  public void delete(VueEntity[] entities);

  public boolean ensureEntityAttributes(VueEntity[] entities);

  public void setModifiers(NodeModifier[] modifiers, int mask);

  public int getEntityDefinitionsNum();

  public Enumeration getEntityDefinitions();

  public VueEntityDefinition getEntityDefinition(int index);

  public VueEntityDefinition getEntityDefinition(String type);
}
