package com.melsanor.jvue3d;

/**
 * This interface encapsulates passed and returned parameters of a ray trace computation.
 */
public interface RayTraceOptions
{
  /**
   * Represents that all rays should be returned.
   */
  public static final int ALL_HITS = 0;

  /**
   * Return the entities to compute a ray trace with.
   */
  public com.melsanor.jvue3d.VueEntity[] getEntities();

  /**
   * Return the center of the ray trace.
   * @param result optionally specifies a point to store the return value in. It 
   * acts as a return value - it is modified to correspond to the value to be returned ({@link com.melsanor.core.PAN_CtlPoint#set(com.melsanor.core.PAN_CtlPoint)}.
   * @return the parameter passed if not null, otherwise a new point object.
   */
  public com.melsanor.core.PAN_CtlPoint getCenter(com.melsanor.core.PAN_CtlPoint result);

  /**
   * Return the radius of the ray tracer.
   */
  public double getRadius();

  /**
   * Return the maximum number of hits to return.
   */
  public int getMaxHits();

  /**
   * Return if the ray trace computation is to be exact.
   */
  public boolean getExact();

  /**
   * Optional. Return the topological filter; or null if disabled.
   */
  public int[] getTopologicalFilter();

  /**
   * Optional. Return the geometric filter; or null if disabled.
   */
  public int[] getGeometricFilter();

  /**
   * Return true if tangent should be computed.
   */
  public boolean getComputeTangent();

  /**
   * Return true if normal should be computed.
   */
  public boolean getComputeNormal();

  /**
   * Add a ray hit to the options.
   */
  public void addHit( com.melsanor.jvue3d.VueEntity vueEntity, com.melsanor.core.PAN_CtlPoint hit, com.melsanor.core.PAN_CtlPoint normal, com.melsanor.core.PAN_CtlPoint tangent);

  /**
   * Return the snap option for this rayTrace.
   */
  public int getSnapOption();

  /**
   * Set the snap option for this rayTrace computation.
   */
  public void setSnapOption(int option);
}
