package com.melsanor.smaction.mouseTools;

import com.melsanor.core.HMatrix;
import com.melsanor.core.PAN_CtlPoint;
import com.melsanor.core.PAN_CtlRange;
import com.melsanor.jvue3d.Vue3DUtil;
import com.melsanor.jvue3d.VueEntity;
import com.melsanor.util.Util;
import com.melsanor.vueframe.VueFrame;

import java.awt.Dimension;
import java.awt.Window;
import java.awt.event.InputEvent;
import java.awt.event.MouseEvent;

/**
 * Rotates the view, or with Shift held the selected entities, by dragging with the left button;
 * subclasses reuse createRotation and applyRotation.
 */
public  class MouseToolRotate extends MouseToolBase
{
    /**
     * Constructs an instance.
     */
    public MouseToolRotate(VueFrame vueFrame)
    {
        super(vueFrame);
    }

    public void mouseDragged(MouseEvent mouseEvent)
    {
        if (mouseEvent.isConsumed())
            { return; }

        if (isSuspended())
            { return; }

        if (!Util.isLeftButtonPressed(mouseEvent))
            { return; }

        PAN_CtlPoint curPt = new PAN_CtlPoint(mouseEvent.getPoint());
        PAN_CtlPoint dragVec = getDragVector(getLastPoint(), curPt, null);

        // Small drags are ignored and lastPoint is kept, so slow motion accumulates until it
        // becomes significant instead of being lost.
        if (isDragSignificant(dragVec))
        {
            setLastPoint(curPt);

            int eventMask = mouseEvent.getModifiers();

            //  Create a RotationSpec and apply it.
            setDragging(true);

            // The same modifier mask picks the transform in createRotation and the target in
            // applyRotation, so both must agree on Shift.
            applyRotation(createRotation(dragVec, eventMask), eventMask);

            updateCursor(506);
        }

        mouseEvent.consume();
    }

    public void mouseReleased(MouseEvent mouseEvent)
    {
        if (mouseEvent.isConsumed())
            { return; }

        if (isSuspended())
            { return; }

        // Only a left-button release ends the drag state; the base class still sees every release.
        if (Util.isLeftButtonPressed(mouseEvent))
        {
            setDragging(false);
        }

        super.mouseReleased(mouseEvent);
    }

    /**
     * Creates a RotationSpec based on the specified drag vector.
     * @param v The drag vector resulting from a mouse drag (in view coordinates).
     * @param eventMask Mouse event flags (like shift and control).
     * @return A RotationSpec object, null if no drag vector is given.
     */
    protected RotationSpec createRotation(PAN_CtlPoint v, int eventMask)
    {
        RotationSpec rotationSpec = null;
        if (v != null)
        {
            //  Determine the angle of Rotation.
            Dimension windowSize = getFrame().getSize();
            // The angle scales with the drag relative to the window: a 200 pixel drag across an
            // 800 pixel wide window gives 200 / 800 * 180 = 45 degrees, and a drag across the
            // whole window gives 180.
            double angle = Math.max(Math.abs(v.x) / windowSize.width,
                                    Math.abs(v.y) / windowSize.height) * 180.0;

            //  Exchange the x and y values to rotate about the axis perpendicular to
            //  the drag direction.
            PAN_CtlPoint axis = new PAN_CtlPoint(v.y, v.x);

            //  Transform the axis from the View onto the 3D Model.
            HMatrix viewTrans = (eventMask & InputEvent.SHIFT_MASK) != 0 ?
                                get3DController().getCamera().getModelViewTransform(null) :
                                get3DController().getCamera().getViewTransform(null);

            // Only the rotation part of the transform is used, transposed to map the view axis
            // back, so the axis stays a direction and is not shifted by translation.
            axis = viewTrans.removeTranslation().transpose().transform(axis, axis);

            // The pivot is the origin here; rotations about the selection centre are done in
            // applyUserTransform.
            rotationSpec = new RotationSpec(new PAN_CtlPoint(), axis, angle);
        }

        return rotationSpec;
    }

    /**
     * Applies a rotation to the current selection.
     * @param rotationSpec The specification for the rotation.
     * @param eventMask Mouse event flags (like shift and control).
     */
    protected void applyRotation(RotationSpec rotationSpec, int eventMask)
    {
        if (rotationSpec == null)
            { return; }

        // Shift rotates the selected entities in model space; otherwise the camera rotates.
        if ((eventMask & InputEvent.SHIFT_MASK) != 0)
        {
            //  Get the axis of rotation.
            PAN_CtlPoint axis = rotationSpec.getAxis().normalize();

            //  Apply the rotation.
            rotate(rotationSpec.getPivot(),
                   axis,
                   rotationSpec.getAngle());
        }
        else
            //  Rotate the view through the 3D controller.
            { get3DController().rotate(rotationSpec.getPivot(),
                         rotationSpec.getAxis(),
                         rotationSpec.getAngle(),
                         true); }

    }

    /**
     *  This method rotates the current selection about the specified centerpoint and axis.
     *  The rotation angle is specified in degrees. Positive angles are in the right hand
     *  direction. This method calculates the HMatrix needed to implement the rotation and
     *  calls applyUserTransform() to apply it to the entity or selected entities.
     *
     *  @param center  The point about which to rotate.
     *  @param axis    The axis about which to rotate. The axis is assumed to be
     *                 in Model space.
     *  @param angle   The angle to rotate, in degrees. Positive angles are the
     *                 right-hand direction about the axis.
     */
    public void rotate(PAN_CtlPoint center,
                       PAN_CtlPoint axis,
                       double angle)
    {
        //  Rotation vector
        double xx = axis.getX();
        double yy = axis.getY();
        double zz = axis.getZ();
        double theta = (angle * Math.PI) / 180.0;  // rotation angle
        double cost = Math.cos(theta);
        double sint = Math.sin(theta);
        // One minus cos theta: at 90 degrees cost is 0 so cost0 is 1, and at 0 degrees cost0 is 0,
        // which makes the matrix the identity.
        double cost0 = 1.0 - cost;

        //  Axis-angle rotation matrix rows.
        PAN_CtlPoint p0 = new PAN_CtlPoint( cost0 * xx * xx + cost,    // r00,
                                          cost0 * xx * yy - sint * zz, // r01,
                                          cost0 * xx * zz + sint * yy ); // r02

        PAN_CtlPoint p1 = new PAN_CtlPoint( cost0 * yy * xx + sint * zz, // r10,
                                          cost0 * yy * yy + cost,        // r11,
                                          cost0 * yy * zz - sint * xx ); // r12

        PAN_CtlPoint p2 = new PAN_CtlPoint( cost0 * zz * xx - sint * yy, // r20,
                                          cost0 * zz * yy + sint * xx,   // r21,
                                          cost0 * zz * zz + cost );      // r22

        //  Now apply the rotation matrix to our centerpoint.
        PAN_CtlPoint pivot = new PAN_CtlPoint(p0.dot(center), p1.dot(center), p2.dot(center));

        //  Negate the rotated point and translate it by the centerpoint.
        pivot.scale(-1.0).translate(center);

        //  Form the HMatrix.
        HMatrix hm = new HMatrix(new double[] {
                                                   p0.x, p0.y, p0.z, pivot.x,
                                                   p1.x, p1.y, p1.z, pivot.y,
                                                   p2.x, p2.y, p2.z, pivot.z,
                                                   0.0,  0.0,  0.0,  1.0,
                                               });

        //  Transform the selection.
        applyUserTransform(hm);
    }

    /**
     * Performs a user transform on the current selection, or on the
     * controller's VueEntity when nothing is selected.
     * <p>
     * The HMatrix is applied about the centroid of all of the entities, taking
     * the transforms of their parent entities into account.  If the argument is
     * null, the User Transform for the entities is removed.
     *
     * @param userXform An HMatrix to transform the object with respect
     *                  to its parent entities.  Null to remove the user transform.
     */
    private void applyUserTransform(HMatrix userXform)
    {
        //  Source: Set of entities to transform.
        VueEntity[] source = get3DController().getSelector().get();
        // With no selection the whole entity of the controller is transformed instead.
        if (source == null)
        {
            //  No selection: transform the controller's entity.
            source = new VueEntity[] { get3DController().getVueEntity() };
        }
        // Both centres are computed from the same entities; center is overwritten on each pass and
        // reset from centroid, which stays unchanged.
        PAN_CtlPoint centroid = getSelectionCenter(source);
        PAN_CtlPoint center = getSelectionCenter(source);
        HMatrix cumMat = new HMatrix();
        HMatrix localMat = new HMatrix();
        for (int index = 0; index < source.length; index++)
        {
            VueEntity selEntity = source[index];
            if (userXform == null)
            {
                //  Remove the current user transform.
                selEntity.getEntityTransform().setUserTransform(null);
            }
            else
            {
                //  Apply the new transform.
                center.setPoint(centroid);
                cumMat.loadIdentity();
                // Builds translate to centre, then the user transform, then translate back by the
                // transformed centre.
                HMatrix rotMat = cumMat.translate(center, false).mult(userXform);
                center = userXform.transform(center, center);
                HMatrix xform = rotMat.translate(center.scale(-1.00), false);

                //  For entities with a parent, we need to multiply in some inverse matrices.
                if (selEntity.getParent() != null)
                {
                    // For a child entity the transform is conjugated by the parent's complete
                    // transform so it acts in the parent's frame.
                    HMatrix pdup = selEntity.getParent().getEntityTransform().
                                   getCompleteTransform(localMat);    // dest is used as a temp.
                    HMatrix combined = xform.mult(pdup);
                    localMat = pdup.invert();
                    xform = localMat.mult(combined);
                }
                // The new transform is composed with the existing user transform, so rotations
                // accumulate across drag steps.
                cumMat = xform.mult(selEntity.getEntityTransform().
                                 getUserTransform(localMat));   // dest is used as a temp.

                selEntity.getEntityTransform().setUserTransform(cumMat);
            }
        }
    }

    /**
     * Calculates the centroid of all of the entities in the given array.
     * @param vueEntities The entities to measure.
     * @return The centroid of all of the entities in the given array, null if
     *         there is no bounding box.
     */
    private PAN_CtlPoint getSelectionCenter(VueEntity[] vueEntities)
    {
        // Returns null when the entities give no bounding box.
        PAN_CtlRange selectionBox = Vue3DUtil.getBoundingBox(vueEntities);

        return (selectionBox == null) ? null : selectionBox.center();
    }

    /**
     * Sets the arrow key accelerators for rotation on a given window.
     * @param window The window that is the source of key events.
     */
    public void setAccelerators(Window window)
    {
        window.addKeyListener(new MouseRotateKeyListener(this));
    }
}
