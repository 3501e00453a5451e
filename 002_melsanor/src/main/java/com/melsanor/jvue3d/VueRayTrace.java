/*
 * Single-method contract that runs a ray trace configured by RayTraceOptions.
 */
package com.melsanor.jvue3d;

public interface VueRayTrace
{
  void rayTrace(RayTraceOptions options);
}
