package com.melsanor.jvue3d.common;

import com.melsanor.core.HMatrix;
import com.melsanor.jvue3d.VueEntity;
import com.melsanor.jvue3d.VueEntityTransform;
import com.melsanor.util.Messages;
import com.melsanor.vuebean.event.VueModelEvent;

/**
 * Keeps transformation matrixes for an entity.
 */
class EntityTransform implements VueEntityTransform {

    /**
     * The matrices are final and updated in place. The complete transform combines the parent's
     * complete, the user and the part transforms.
     */
    private SceneEntity owner;

    final HMatrix partTransform = new HMatrix();
    final HMatrix userTransform = new HMatrix();
    final HMatrix completeTransform = new HMatrix();

    /**
     * All matrices start as identity, so omitted arguments leave identity.
     */
    private EntityTransform(SceneEntity ow) {
        if (ow == null) {
            Messages.error("Can't create entity transformation object...");
            throw new IllegalArgumentException("Invalid owner entity: null !!!");
        }

        owner = ow;

        completeTransform.loadIdentity();
        userTransform.loadIdentity();
        partTransform.loadIdentity();
    }

    EntityTransform(SceneEntity ow, HMatrix pt) {
        this(ow, pt, null);
    }

    /**
     * rt is stored as given and not recomputed from pt. It stays until the next user transform
     * change.
     */
    EntityTransform(SceneEntity ow, HMatrix pt, HMatrix rt) {
        this(ow);

        if (pt != null)
            partTransform.setMatrix(pt);

        if (rt != null)
            completeTransform.setMatrix(rt);
    }

    /**
     * Call when user transform of the entity must be modified. This method
     * refreshes the entity's complete transform and its children's, and
     * fires an event on the owner entity.
     */
    public void setUserTransform(HMatrix ut) {
        updateUserTransform(ut, true, true);
    }

    /*
     * Generic method to update user transform.
     */
    boolean updateUserTransform(HMatrix ut, boolean fireEvent,
            boolean forceEvent) {
        // Returns true only on an actual change. Null resets to identity, and an equal matrix
        // changes nothing, so no event fires even when forced.
        boolean result = false;
        if (ut == null) {
            // Whole transform is deleted.
            if (!userTransform.isIdentity()) {
                userTransform.loadIdentity();
                result = true;
            }
        } else {
            // Modifies user transform.
            if (!userTransform.equals(ut)) {
                userTransform.setMatrix(ut);
                result = true;
            }
        }

        // Updates cached matrixes and fires event if needed.
        if (result) {
            // The matrix is recomputed before invalidation and the attribute event, so listeners see the new
            // value. forceEvent is passed on as the deep flag and decides whether children are
            // refreshed.
            updateCompleteTransform(fireEvent, forceEvent);
            owner.invalidateUp();
            if (fireEvent) {
                owner.fireSimpleEvent(VueModelEvent.ONENTITYATTRIBUTE);
            }
        }

        return result;
    }


    /**
     * Returns user transform for the owner entity. Stores the result in the
     * matrix given as an argument, and returns the matrix used for storage.
     * The input value can be null.
     */
    public HMatrix getUserTransform(HMatrix mtx) {
        // Returns a copy, so callers cannot change the stored matrix.
        if (mtx == null)
            mtx = new HMatrix(userTransform);
        else
            mtx.setMatrix(userTransform);
        return mtx;
    }

    /**
     * Returns part transform for the owner entity.
     * Stores the result in the matrix given as an argument, and returns the
     * matrix used for storage. The input value can be null.
     */
    public HMatrix getPartTransform(HMatrix mtx) {
        if (mtx == null)
            mtx = new HMatrix(partTransform);
        else
            mtx.setMatrix(partTransform);
        return mtx;
    }

    /**
     * Returns complete transform for the owner entity, that is the parent's
     * complete transform, if any, combined with the user and part transforms.
     * Stores the result in the matrix given as an argument, and returns the
     * matrix used for storage. The input value can be null.
     */
    public HMatrix getCompleteTransform(HMatrix mtx) {
        if (mtx == null)
            mtx = new HMatrix(completeTransform);
        else
            mtx.setMatrix(completeTransform);
        return mtx;
    }

    /*
     * Sets new absolute transform.
     */
    private void setCompleteTransform(HMatrix mtx) {
        if (mtx == null)
            completeTransform.loadIdentity();
        else
            completeTransform.setMatrix(mtx);
    }

    /*
     * Refreshes absolute transform ("real" attributes of the entity).
     * Updates children entities' complete transform.
     */
    private void updateCompleteTransform(boolean fireEvent, boolean deep) {
        // Reads the parent's complete matrix, then applies user and then part. parentUser holds
        // the middle product so absolute can take the final result.
        HMatrix absolute = new HMatrix();
        if (owner.getParent() != null) {
            HMatrix parentUser = new HMatrix();
            VueEntityTransform xform =
                owner.getParent().getEntityTransform();
            xform.getCompleteTransform(absolute);
            absolute.mult(userTransform, parentUser);
            parentUser.mult(partTransform, absolute);
        } else {
            userTransform.mult(partTransform, absolute);
        }
        completeTransform.setMatrix(absolute);

        // Applies user transform to sub entities too.
        if (deep) {
            EntityTransform xform;
            VueEntity[] children = owner.getChildren();
            // Bounded by getChildCount rather than the array length. Children refresh deeply
            // without events, so only the entity where the change began fires event 4.
            for (int i = 0; i < owner.getChildCount(); i++) {
                // Assumes every child's transform is an EntityTransform; otherwise the cast
                // throws.
                xform = (EntityTransform)children[i].getEntityTransform();
                xform.updateCompleteTransform(false, true);
            }
        }

        // Notifies target entity listeners.
        if (fireEvent) {
            owner.fireEvent(VueModelEvent.ONENTITYTRANSFORM,
                null, true);
        }
    }

}
