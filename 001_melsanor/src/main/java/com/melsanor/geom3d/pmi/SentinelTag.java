/*
 * Empty type whose instance selects ContactResult's package-visible constructor.
 */
package com.melsanor.geom3d.pmi;

class SentinelTag
{
}
