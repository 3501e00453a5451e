package com.melsanor.jvue3d.common;

import com.melsanor.core.PAN_CtlRange;
import com.melsanor.geom3d.GeomEntity;
import com.melsanor.geom3d.MeshGeometry;
import com.melsanor.geom3d.PickContext;
import com.melsanor.jvue3d.Vue3DUtil;
import com.melsanor.jvue3d.VueEntityInfo;
import com.melsanor.util.Messages;

/**
 * Keeps one owner and four cached ranges. initialBox and localBox serve the plain box; boundingBox
 * and globalBox serve the styled box.
 */
class EntityBoundingBoxTransform implements VueEntityInfo {

    private SceneEntity owner = null;

    private PAN_CtlRange initialBox = null;
    private PAN_CtlRange localBox = null;
    private PAN_CtlRange boundingBox = null;
    private PAN_CtlRange globalBox = null;

    /**
     * A null owner is logged and then rejected, so owner is never null afterwards.
     */
    EntityBoundingBoxTransform(SceneEntity ow) {
        if (ow == null) {
            Messages.error("Can't create entity info object...");
            throw new IllegalArgumentException("Invalid owner entity!!!");
        }
        owner = ow;
    }

    EntityBoundingBoxTransform(SceneEntity ow, PAN_CtlRange bb) {
        this(ow);
        setBoundingBox(bb);
    }

    /**
     * Returns the bounding box for the entity. The given range is reused as
     * the return value if it is not null. Returns null for configurations or
     * when no bounding box is available.
     *
     * @param bb Bounding box to reuse, can be null.
     * @return Bounding box or null if not available.
     *
     * @see PAN_CtlRange
     * @see com.melsanor.geom3d.GeomEntity
     */
    public PAN_CtlRange getBoundingBox(PAN_CtlRange bb) {
        if (Vue3DUtil.isConfiguration(owner)) {
            return null;
        }
        return computeBoundingBox(bb, true, false, null);
    }

    /**
     * Returns the bounding box including styled content if it is available,
     * otherwise the plain bounding box.
     *
     * @param bb Bounding box to reuse, can be null.
     * @param pickCtx Text rendering context, can be null.
     * @return Bounding box or null if not available.
     *
     * @see PAN_CtlRange
     * @see com.melsanor.geom3d.GeomEntity
     */
    public PAN_CtlRange getBoundingBoxWithStyle(PAN_CtlRange bb,PickContext pickCtx) {
        if (Vue3DUtil.isConfiguration(owner)) {
            return null;
        }
        PAN_CtlRange box = computeBoundingBox(bb, true, true,pickCtx);
        if (box != null) {
            return box;
        }
        return computeBoundingBox(bb, true, false,pickCtx);
    }

    /**
     * Tries the geometry range first, then the stored base box, then adds the extra box. Without
     * usable geometry it falls back to the stored boxes alone. The local flag only reaches
     * loadGeometry.
     */
    PAN_CtlRange computeBoundingBox(PAN_CtlRange bb, boolean local, boolean withStyle, PickContext pickCtx) {
        if (Vue3DUtil.isConfiguration(owner)) {
            return null;
        }

        PAN_CtlRange box = null;

        AbstractVueModel model = owner.getRoot();
        if (pickCtx == null) {
            // With no context given, the model's PMI text style is used, so a context is always
            // present below.
            pickCtx = PickContext.createWithId(model.getSettings().getPmiTextRenderingStyle());
        }
        // Loads geometry lazily so getGeometry below can return it.
        if (!owner.isValid()) {
            owner.updateBoundingBox(model, local, pickCtx);
        }

        GeomEntity geom = owner.getGeometry();
        boolean faceBounds =  owner.getType() == 5;
        PAN_CtlRange initBox = (withStyle ? boundingBox : initialBox);
        PAN_CtlRange extraBox = (withStyle ? globalBox : localBox);

        // Uses the geometry when it is available.
        if ((geom != null) && model.isEntityVisible(owner)) {
            // Computes bounding box
            if (faceBounds) {
                // Type 5 owners must carry a MeshGeometry, or this cast throws.
                MeshGeometry mesh = (MeshGeometry)geom;
                // Closed meshes compute no range here and use the stored base box instead.
                if (!mesh.isClosed()) {
                // Locks the mesh, the same lock EdgeInfo takes for its mesh reads.
                synchronized (mesh) {
                    box = mesh.clipRange(bb, pickCtx, withStyle);
                }
                }
            } else {
                // Type 6 owners never query the geometry range and rely on the stored box.
                if (owner.getType() != 6) {
                    box = geom.getBoundsOf(bb);
                }
            }
            if (box == null) {
                // Box computation fails, uses a copy of the initial one.
                box = (initBox == null) ? null : new PAN_CtlRange(initBox);
            }
            if (box != null) {
                // Box computation succeeds, applies extra box.
                if (model.isAnyVisible(owner) && (extraBox != null)) {
                    // The extra box is added only when the model allows it for this owner.
                    box.add(extraBox);
                }
                // Adjusts output box.
                if (bb == null) {
                    bb = new PAN_CtlRange(box);
                } else {
                    bb.setRange(box);
                }

                return bb;
            }
        }

        // Computes partial box.
        box = extraBox;
        // Here the extra box takes precedence over the base box, rather than being added to it.
        if (box == null) {
            box = initBox;
        }
        if (box == null) {
            // Only the model itself gets the default HUNDRED range; other entities with no box
            // return null.
            if (model != owner) return null;
            box = PAN_CtlRange.HUNDRED;
        }
        if (bb == null) {
            bb = new PAN_CtlRange(box);
        } else {
            bb.setRange(box);
        }

        return bb;
    }

    /**
     * Writes the same range into both the initial and the styled base box, reusing existing
     * instances. Null clears both; the local and global boxes are left alone.
     */
    void setBoundingBox(PAN_CtlRange bb) {
        if (bb == null) {
            boundingBox = null;
            initialBox = null;
        } else {
            if (initialBox == null) {
                initialBox = new PAN_CtlRange(bb);
            } else {
                initialBox.setRange(bb);
            }
            if (boundingBox == null) {
                boundingBox = new PAN_CtlRange(bb);
            } else {
                boundingBox.setRange(bb);
            }
        }
    }

    /**
     * Returns the initial bounding box for the entity. The given range is
     * reused as the return value if it is not null.
     *
     * @param bb Bounding box to reuse, can be null.
     * @return Bounding box or null if not available.
     */
    public PAN_CtlRange getInitialBoundingBox(PAN_CtlRange bb) {
        // Returns null when no initial box is stored, even if bb was given; bb is then left
        // unchanged.
        if (initialBox == null) {
            bb = null;
        } else if (bb == null) {
            bb = new PAN_CtlRange(initialBox);
        } else {
            bb.setRange(initialBox);
        }
        return bb;
    }

    /**
     * Keeps a copy, so later changes to the argument do not reach the cached box.
     */
    void setLocalBox(PAN_CtlRange bb) {
        if (bb != null) {
            localBox = new PAN_CtlRange(bb);
        } else {
            localBox = null;
        }
    }

    void setGlobalBox(PAN_CtlRange bb) {
        if (bb != null) {
            globalBox = new PAN_CtlRange(bb);
        } else {
            globalBox = null;
        }
    }

    SceneEntity getOwner() {
        return owner;
    }

}
