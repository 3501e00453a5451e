/*
 * Answers snap queries by passing the snap request straight to the EntityModel's findSnapHits and
 * returning its hit array as is; it keeps no state beyond the model.
 */
package com.melsanor.jvue2d.impl;

public class SnapImpl implements com.melsanor.jvue2d.Vue2DSnap
{
   //--------------------------- Package Member Functions -------------------------------------------

   SnapImpl(EntityModel iview)
   {
      view = iview;
   }

   //--------------------------- Public Member Functions --------------------------------------------

   public com.melsanor.core.Pan2DHitInfo[] getHits(com.melsanor.core.PAN_Snap snap)
   {
      return view.findSnapHits(snap);
   }

   //--------------------------- Private Member Data ------------------------------------------------

   private EntityModel view = null;
}
