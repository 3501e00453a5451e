/*
 * Renders the light preview on an OpenGL canvas and turns mouse input into edits of the owner
 * dialog's light configuration. display draws a lit, flattened sphere using the configured lights,
 * then small unlit markers at each light's position. The mouse handlers select the light under the
 * cursor, drag it across the sphere, or open its popup menu or its settings dialog. Canvas points
 * become unit vectors through screenToSphere, and nearestLightIndex matches such a vector against
 * the stored positions. Light state lives in the owner; this class keeps only fixed geometry
 * constants.
 */
package com.melsanor.smaction.dialogs;

import com.melsanor.core.PAN_CtlPoint;
import com.melsanor.gui.CPopupMenu;
import com.melsanor.util.Messages;
import com.melsanor.util.Util;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Point;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;

import javax.media.opengl.GL;
import javax.media.opengl.GLAutoDrawable;
import javax.media.opengl.GLEventListener;
import javax.media.opengl.glu.GLUquadric;

/**
 * Draws the light preview sphere with its lights and lets the user pick and drag the lights.
 */
final class LightPreviewListener implements GLEventListener, MouseListener, MouseMotionListener
{
   private final SMVueLightDialog owner;

   /**
    * One GL id per light slot, eight in all; display indexes it by light number, so getMaxLights
    * and getLightCount must stay at or below eight.
    */
   private final int[] lightIds = { 16384, 16385, 16386, 16387, 16388, 16389, 16390, 16391 };
   private final double sphereRadius;
   /**
    * Scale from a stored unit position to where the light is placed and drawn; also the radius
    * inside which screenToSphere gives points a positive z.
    */
   private final double lightDistance;
   private final double innerRadius;
   /**
    * Radius of each light marker, also the pick tolerance in nearestLightIndex.
    */
   private final double markerRadius;

   private LightPreviewListener(SMVueLightDialog dialog)
   {
      owner = dialog;

      sphereRadius = 0.85D;

      innerRadius = 0.65D;

      markerRadius = 0.065D;

      lightDistance = 0.9D;
   }

   /**
    * Runs once per GL context; display never sets the material values again, so it relies on them.
    */
   public void init(GLAutoDrawable drawable)
   {
      GL gl = drawable.getGL();

      gl.glEnable(2929);

      gl.glLightModelf(2898, 1.0F);

      gl.glEnable(2977);
      gl.glDisable(2884);

      float[] ambient = { 1.0F, 1.0F, 1.0F, 1.0F };
      float[] diffuse = { 1.0F, 1.0F, 1.0F, 1.0F };

      gl.glEnable(2903);
      gl.glMaterialfv(1032, 4608, ambient, 0);
      gl.glMaterialfv(1032, 4609, diffuse, 0);

      float[] specular = { 0.6F, 0.6F, 0.6F, 1.0F };
      float[] shininess = { 20.0F };
      gl.glMaterialfv(1032, 4610, specular, 0);
      gl.glMaterialfv(1032, 5633, shininess, 0);
   }

   public void display(GLAutoDrawable drawable)
   {
      GL gl = drawable.getGL();
      gl.glClearColor(0.204F, 0.808F, 0.937F, 0.0F);
      gl.glClear(16640);

      float f = (float)SMVueLightDialog.getLightConfig(owner).getAmbientLight();

      gl.glLightModelfv(2899, new float[] { f, f, f, 1.0F }, 0);

      gl.glMatrixMode(5888);
      gl.glPushMatrix();
      try
      {
         gl.glLoadIdentity();

         gl.glTranslated(0.0D, 0.0D, -5.0D);

         gl.glMatrixMode(5889);
         gl.glPushMatrix();
         try
         {
            gl.glLoadIdentity();
            gl.glFrustum(-1.0D, 1.0D, -1.0D, 1.0D, 4.0D, 6.0D);
            // Turns off every slot first so lights removed since the last frame no longer shine.
            for (int i = 0; i < SMVueLightDialog.getLightConfig(owner).getMaxLights(); i++)
               gl.glDisable(lightIds[i]);
            // A light whose color is not valid RGB, or whose position is null, makes colorToFloats
            // or pointToFloats throw; that light is logged and left disabled, and the rest still
            // draw.
            for (int i = 0; i < SMVueLightDialog.getLightConfig(owner).getLightCount(); i++)
               try
               {
                  gl.glLightfv(lightIds[i], 4609, colorToFloats(SMVueLightDialog.getLightConfig(owner).getLightPrimaryRgb(i)), 0);

                  gl.glLightfv(lightIds[i], 4610, colorToFloats(SMVueLightDialog.getLightConfig(owner).getLightSecondaryRgb(i)), 0);

                  gl.glLightfv(lightIds[i], 4611, pointToFloats(SMVueLightDialog.getLightConfig(owner).getLightPosition(i)), 0);

                  gl.glEnable(lightIds[i]);
               }
               catch (RuntimeException e)
               {
                  Messages.debugMsg(new StringBuffer().append("Bad settings for light").append(i).toString());
               }
            gl.glEnable(2896);
            gl.glEnable(2881);

            gl.glEnable(2884);
            gl.glEnable(3456);

            gl.glColor3f(0.813F, 0.8196F, 0.952F);

            GLUquadric quadric = SMVueLightDialog.getGlu(owner).gluNewQuadric();
            try
            {
               SMVueLightDialog.getGlu(owner).gluQuadricDrawStyle(quadric, 100012);
               SMVueLightDialog.getGlu(owner).gluQuadricOrientation(quadric, 100020);
               gl.glMatrixMode(5888);
               // Flattens the sphere along z to about 0.765 of its depth before drawing it at
               // sphereRadius.
               gl.glScaled(1.0D, 1.0D, 0.7647058823529412D);
               SMVueLightDialog.getGlu(owner).gluSphere(quadric, sphereRadius, 25, 25);
            }
            finally
            {
               SMVueLightDialog.getGlu(owner).gluDeleteQuadric(quadric);
            }
         }
         finally
         {
            // On the normal path this pops the modelview stack, which the sphere block made
            // current; the outer finally switches back to the projection stack to pop it.
            gl.glPopMatrix();
         }
      }
      finally
      {
         gl.glMatrixMode(5889);
         gl.glPopMatrix();
      }

      gl.glDisable(2896);

      // Unlit markers showing where each light sits
      GLUquadric quadric = SMVueLightDialog.getGlu(owner).gluNewQuadric();
      try
      {
         SMVueLightDialog.getGlu(owner).gluQuadricDrawStyle(quadric, 100012);
         SMVueLightDialog.getGlu(owner).gluQuadricNormals(quadric, 100000);
         for (int j = 0; j < SMVueLightDialog.getLightConfig(owner).getLightCount(); j++)
         {
            gl.glPushMatrix();
            try
            {
               // Places the marker at the stored position scaled by lightDistance, with z negated
               // for the translation; an error from a bad position or color skips only that
               // marker.
               PAN_CtlPoint position = (PAN_CtlPoint)SMVueLightDialog.getLightConfig(owner).getLightPosition(j).clone();
               position.scale(lightDistance);
               gl.glTranslated(position.x, position.y, -position.z);
               gl.glColor4fv(colorToFloats(SMVueLightDialog.getLightConfig(owner).getLightPrimaryRgb(j)), 0);
               SMVueLightDialog.getGlu(owner).gluQuadricOrientation(quadric, 100020);
               SMVueLightDialog.getGlu(owner).gluQuadricNormals(quadric, 100001);

               SMVueLightDialog.getGlu(owner).gluSphere(quadric, markerRadius, 10, 10);
            }
            catch (RuntimeException e)
            {
            }
            finally
            {
               gl.glPopMatrix();
            }
         }
      }
      finally
      {
         SMVueLightDialog.getGlu(owner).gluDeleteQuadric(quadric);
      }
   }

   public void reshape(GLAutoDrawable drawable, int x, int y, int width, int height)
   {
   }

   public void displayChanged(GLAutoDrawable drawable, boolean modeChanged, boolean deviceChanged)
   {
   }

   public void mousePressed(MouseEvent event)
   {
      if (event.getSource() == SMVueLightDialog.getLightCanvas(owner))
      {
         // Every press re-selects: the light within markerRadius of the press, or -1 when none is
         // near, which deselects.
         SMVueLightDialog.selectLightAt(owner, nearestLightIndex(screenToSphere(event.getPoint())));

         // Shows the popup here and again on release, since platforms differ in which mouse event
         // reports the popup trigger.
         if (event.isPopupTrigger())
         {
            CPopupMenu menu = SMVueLightDialog.getLightPopupMenuAt(owner, event.getPoint());
            owner.showPopup(menu, event.getPoint());
         }
      }
   }

   public void mouseDragged(MouseEvent event)
   {
      // Only a left-button drag with a light selected moves it; the canvas repaints for any drag.
      if ((event.getSource() == SMVueLightDialog.getLightCanvas(owner)) && (Util.isLeftButtonPressed(event)) && (SMVueLightDialog.getSelectedLightIndex(owner) >= 0))
      {
         SMVueLightDialog.getLightConfig(owner).setLightPosition(SMVueLightDialog.getSelectedLightIndex(owner), screenToSphere(event.getPoint()));
         owner.applyLight();
      }
      SMVueLightDialog.getLightCanvas(owner).repaint();
   }

   public void mouseReleased(MouseEvent event)
   {
      if (event.getSource() == SMVueLightDialog.getLightCanvas(owner))
         if (event.isPopupTrigger())
         {
            CPopupMenu menu = SMVueLightDialog.getLightPopupMenuAt(owner, event.getPoint());
            owner.showPopup(menu, event.getPoint());
         }
         else if (Util.isLeftButtonPressed(event))
         {
            // When Util reports the left button, release clears the selection, so later drags move
            // nothing until the next press picks a light.
            SMVueLightDialog.selectLightAt(owner, -1);
         }
   }

   public void mouseClicked(MouseEvent event)
   {
      if ((event.getSource() == SMVueLightDialog.getLightCanvas(owner)) && (Util.isLeftButtonPressed(event)) && (event.getClickCount() == 2))
      {
         // The index may be -1 when no light is under the cursor; lights are reapplied only when
         // the dialog call returns true.
         if (SMVueLightDialog.showLightDialogAt(owner, nearestLightIndex(screenToSphere(event.getPoint()))))
            owner.applyLight();
         SMVueLightDialog.getLightCanvas(owner).repaint();
      }
   }

   public void mouseMoved(MouseEvent event)
   {
   }

   public void mouseEntered(MouseEvent event)
   {
   }

   public void mouseExited(MouseEvent event)
   {
   }

   /*
    * Determines which light (if any) is nearest to point.
    * @param point A point on the unit sphere.
    * @return The nearest light's index, or -1 if none are
    *         near the input point.
    */
   private int nearestLightIndex(PAN_CtlPoint point)
   {
      int i = -1;
      // The search radius starts at markerRadius and shrinks to each closer match, so only lights
      // within a marker's radius count and the nearest wins; with <= a tie goes to the later
      // index.
      double d1 = markerRadius;
      PAN_CtlPoint offset = new PAN_CtlPoint();
      for (int j = 0; j < SMVueLightDialog.getLightConfig(owner).getLightCount(); j++)
      {
         offset.setPoint(point);
         offset.offset(SMVueLightDialog.getLightConfig(owner).getLightPosition(j));
         // Dropping z compares only x and y, so two lights with equal x and y but opposite z can't
         // be told apart.
         offset.z = 0.0D;
         double d2 = offset.norm();

         if (d2 <= d1)
         {
            i = j;
            d1 = d2;
         }
      }
      return i;
   }

   /*
    * Maps a point on the canvas onto the preview sphere.
    */
   private final PAN_CtlPoint screenToSphere(Point point)
   {
      Dimension size = ((Component)SMVueLightDialog.getLightCanvas(owner)).getSize();
      double d2 = point.x;

      // Maps pixels to -1..1 with y flipped; on a 200x200 canvas the pixel (150, 100) gives x 0.5,
      // y 0.
      double d3 = d2 * 2.0D / size.width - 1.0D;
      d2 = point.y;
      double d4 = 1.0D - d2 * 2.0D / size.height;

      d2 = d3 * d3 + d4 * d4;

      // Inside radius lightDistance the divisor is 0.9, so (0.5, 0) gives z = sqrt(0.81 - 0.25) ≈
      // 0.748 and the result (0.556, 0, 0.832). At or beyond that radius the divisor is the
      // point's own distance, which puts it on the z = 0 rim, so (1, 0) gives (1, 0, 0). The
      // result always has length 1.
      double d5 = Math.max(lightDistance, Math.sqrt(d2));
      d2 = d5 * d5 - d2;
      if (d2 < 0.0D)
         d2 = 0.0D;

      return new PAN_CtlPoint(d3 / d5, d4 / d5, Math.sqrt(d2) / d5);
   }

   private final float[] colorToFloats(int rgb)
      throws RuntimeException
   {
      if (Util.isRGB(rgb))
      {
         Color color = new Color(rgb);
         // Scales each 0..255 channel by 1/255, so 255 gives 1.0 and 128 about 0.502; alpha is
         // fixed at 1.
         float f1 = 0.003921569F * color.getRed();
         float f2 = 0.003921569F * color.getGreen();
         float f3 = 0.003921569F * color.getBlue();
         return new float[] { f1, f2, f3, 1.0F };
      }
      throw new RuntimeException();
   }

   private final float[] pointToFloats(PAN_CtlPoint point)
      throws RuntimeException
   {
      if (point != null)
      {
         return new float[] { (float)(point.x * lightDistance), (float)(point.y * lightDistance), (float)(point.z * lightDistance), 1.0F };
      }
      throw new RuntimeException();
   }

   /*
    * The second argument is not used.
    */
   LightPreviewListener(SMVueLightDialog dialog, LightDialogOffListener unused)
   {
      this(dialog);
   }

   /**
    * Static access to screenToSphere, used by LightMenuListener to place a new light at the
    * popup's position.
    */
   static PAN_CtlPoint screenToSphereFor(LightPreviewListener listener, Point point)
   {
      return listener.screenToSphere(point);
   }
}
