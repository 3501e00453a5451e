/*
 * Connects the generic entity model hooks to a CachingModel owner, so that highlighting,
 * design-rule checks, extents, angles and distances are answered by the owner or its document.
 * Each hook first asks isDrcDistanceEnabled, which is the owner's enhanced-CMF flag. When it is
 * true, the work runs through the owner's compute methods with a RenderState context. When it is
 * false, the work goes to the document's file control or to the CachingModel static readers. List
 * loading is coordinated through the owner's loader and its lock: forceEntityListLoad queues the
 * request and then waits on that lock.
 */
package com.melsanor.model;

import com.melsanor.cmf.DistanceOptions;
import com.melsanor.cmf.RenderState;
import com.melsanor.core.DRCRequest;
import com.melsanor.core.DRCViolation;
import com.melsanor.core.EntityListData;
import com.melsanor.core.PAN_CtlRange;
import com.melsanor.core.PAN_LAYER;
import com.melsanor.core.PAN_Snap;
import com.melsanor.core.Pan2DHitInfo;
import com.melsanor.core.Vec2DMinimumDistance;
import com.melsanor.core.Vec2DShowEntity;
import com.melsanor.core.VueRemoteException;
import com.melsanor.job.TaskProgressListener;
import com.melsanor.jvue2d.Vue2DEntity;
import com.melsanor.jvue2d.drc.DistanceCallback;
import com.melsanor.jvue2d.impl.EntityList;
import com.melsanor.jvue2d.impl.EntityModel;
import com.melsanor.jvue2d.impl.EntityRecord;
import com.melsanor.util.Messages;
import com.melsanor.vuebean.event.VueModelEvent;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

class EntityModelAdapter extends EntityModel {
    /**
     * Every page, document, loader and lock lookup in this adapter goes through this owner.
     */
    private final CachingModel owner;

    EntityModelAdapter(CachingModel owner) {
        this.owner = owner;
    }

    @Override
    protected void loadMissingList(String entityTypeName) {
        // Null, empty or whitespace-only type names are ignored, so no request is queued for them.
        if (entityTypeName != null && entityTypeName.trim().length() != 0) {
            this.owner.getLoader().queueEntityLists(new String[]{entityTypeName}, false);
        }
    }

    @Override
    protected void showEntities(Vec2DShowEntity[] entities) {
        try {
            // The server highlight and the viewer refresh happen only without enhanced CMF, but
            // event 7 is raised in both cases.
            if (!isDrcDistanceEnabled()) {
                this.owner.getPage().getDocument().getFileControl().fileSetHighlight(entities);
                this.owner.getPage().getDocument().getVueBean().getViewer().refreshHighlight();
                this.owner.getPage().getDocument().getVueBean().getViewer().refresh();
            }
            onStateChanged(7, this.owner, entities);
        } catch (Exception ex) {
            Messages.debugMsg("Failed to set highlight", ex);
        }
    }

    @Override
    protected Pan2DHitInfo[] findSnapHits(PAN_Snap snap) {
        return this.owner.hitTest(snap);
    }

    @Override
    protected DRCViolation[] runDesignRuleCheck(DRCRequest request, TaskProgressListener listener) {
        try {
            // The result is null when the remote call fails, so callers must accept a null
            // violation array.
            return this.owner.getPage().getDocument().getFileControl().fileGetDesignRuleViolations(request, listener);
        } catch (VueRemoteException ex) {
            Messages.debugMsg("Failed to get design rule violations", ex);
            return null;
        }
    }

    @Override
    protected void onStateChanged(int eventType, Object source, Object info) {
        // The owner is passed as the model, and the caller's source and info are passed through
        // unchanged. A null anywhere in the page, document, bean or broadcaster chain ends in the
        // empty catch, so the event is dropped without a message.
        VueModelEvent event = new VueModelEvent(eventType, this.owner, source, info);
        try {
            this.owner.getPage().getDocument().getVueBean().getVueEventBroadcaster().notifyListeners(event);
        } catch (NullPointerException e) {
        }
    }

    @Override
    protected void setAttributeValue(String entityTypeName, String attributeName) {
        // Linear search for the first entity whose name equals attributeName. The list returned
        // for the type is used without a null check.
        EntityList entityList = getEntityList(entityTypeName);
        int startIndex = -1;
        int i = 0;
        while (true) {
            if (i >= entityList.size()) {
                break;
            } else if (!entityList.getEntity(i).getName().equals(attributeName)) {
                i++;
            } else {
                startIndex = i;
                break;
            }
        }
        // When no entity matches, the method returns without loading anything.
        if (startIndex >= 0) {
            // extents are loaded for the whole chunk that holds the matching entity
            int chunkSize = "Net".equals(entityTypeName) ? 10 : 100;
            // Example: for "Net" the chunk is 10 entities, so a match at index 23 gives chunk 2,
            // start 20 and chunkEnd 30. In a list of 25 entities, end is clamped to 25 and the
            // length is 5. Other types use chunks of 100.
            int chunk = startIndex / chunkSize;
            int chunkEnd = (chunk + 1) * chunkSize;
            int start = chunk * chunkSize;
            int end = chunkEnd > entityList.size() ? entityList.size() : chunkEnd;
            PAN_CtlRange[] enitityRanges = null;
            int length = end - start;
            if (isDrcDistanceEnabled()) {
                // Abstract types have no server extents of their own, so each range is built from
                // the extents of its related entities.
                if (super.getEntityDefinition(entityTypeName).isAbstract()) {
                    enitityRanges = new PAN_CtlRange[length];
                    for (int j = 0; j < length; j++) {
                        enitityRanges[j] = computeEntityRange(entityList.getEntity(start + j));
                    }
                } else {
                    // The handles of the whole chunk go to the owner, which is polled every 500 ms
                    // until it returns a non-null array. If the wait is interrupted, the ranges
                    // stay null and no extents are set.
                    int[] handles = new int[length];
                    for (int j = 0; j < length; j++) {
                        handles[j] = entityList.getEntity(start + j).getHandle();
                    }
                    try {
                        while ((enitityRanges = this.owner.computeEntityExtents(handles)) == null) {
                            Thread.sleep(500L);
                        }
                    } catch (InterruptedException ex) {
                        Messages.debugMsg("Entity extents loading interrupted", ex);
                    }
                }
            } else {
                // Without enhanced CMF, the extents for the half-open index range [start, end)
                // come from the owner's cached data.
                enitityRanges = CachingModel.readExtentsOf(this.owner, entityTypeName, start, end);
            }
            int j = 0;
            while (true) {
                // Ranges are matched to entities by position from start. A null array leaves every
                // entity unchanged.
                if (enitityRanges != null && j < length) {
                    ((EntityRecord) entityList.getEntity(start + j)).setExtents(enitityRanges[j]);
                    j++;
                } else {
                    return;
                }
            }
        }
    }

    private PAN_CtlRange computeEntityRange(Vue2DEntity entity) {
        // Unions the extents of the entity's related entities. The result is null when there are
        // none, and null as soon as any related entity has no extents. Empty sentinel ranges are
        // skipped. An empty accumulator is replaced by a new range built from the next extents,
        // and union then writes into that accumulator.
        Vector entities = getRelatedEntities(entity);
        int length = entities.size();
        PAN_CtlRange range = null;
        if (length > 0) {
            for (int i = 0; i < length; i++) {
                PAN_CtlRange entityRange = ((Vue2DEntity) entities.elementAt(i)).getExtents();
                if (entityRange == null) {
                    return null;
                }
                if (range == null || isEmptyRange(range)) {
                    range = new PAN_CtlRange(entityRange);
                } else if (!isEmptyRange(entityRange)) {
                    range.union(entityRange, range);
                }
            }
        }
        return range;
    }

    private boolean isEmptyRange(PAN_CtlRange range) {
        // The empty-range sentinel is min at Double.MAX_VALUE and max at -Double.MAX_VALUE on both
        // axes.
        return range.min.x == Double.MAX_VALUE && range.min.y == Double.MAX_VALUE && range.max.x == -Double.MAX_VALUE && range.max.y == -Double.MAX_VALUE;
    }

    @Override
    public double getMinAcuteAngle(String entityType) {
        // -1 is the result when enhanced CMF finds no traces for the type.
        double minAcuteAngle = -1.0d;
        if (isDrcDistanceEnabled()) {
            // The handles of the type's net traces are collected and passed to the owner in one
            // call.
            Vector traces = getNetTraces(entityType);
            if (traces != null && traces.size() > 0) {
                int[] traceHandles = new int[traces.size()];
                for (int i = 0; i < traceHandles.length; i++) {
                    traceHandles[i] = ((Vue2DEntity) traces.elementAt(i)).getHandle();
                }
                minAcuteAngle = this.owner.computeMinAcuteAngle(traceHandles);
            }
        } else {
            // Without enhanced CMF, the angle comes from the owner's cached data.
            minAcuteAngle = CachingModel.minAcuteAngleOf(this.owner, entityType);
        }
        return minAcuteAngle;
    }

    @Override
    public void setEntityAttributes(String[] keys, Hashtable[] values) {
        try {
            this.owner.getPage().getDocument().getFileControl().fileSetEntityAttributes(keys, values);
        } catch (VueRemoteException ex) {
            // The exception is logged without its cause, and the attributes are simply not set.
            Messages.debugMsg("Failed to set entity attributes.");
        }
    }

    /**
     * Unknown types are dropped before the loader is asked. The method then blocks on the owner's
     * lock until every remaining type has a loaded list, so it returns only after something calls
     * notify on that lock once the lists are in.
     */
    public void forceEntityListLoad(String[] entityTypes) {
        if (entityTypes == null || entityTypes.length == 0) {
            return;
        }
        Vector actualTypes = new Vector();
        for (int i = 0; i < entityTypes.length; i++) {
            if (getEntityDefinition(entityTypes[i]) != null) {
                actualTypes.addElement(entityTypes[i]);
            }
        }
        // If every type was unknown, the array is empty. The loader is still called, and the wait
        // ends at once because an empty set counts as loaded.
        String[] entityTypeArray = new String[actualTypes.size()];
        actualTypes.copyInto(entityTypeArray);
        try {
            CachingModel.loaderOf(this.owner).forceEntityListLoad(entityTypeArray);
            synchronized (CachingModel.lockOf(this.owner)) {
                while (!areEntityListsLoaded(entityTypeArray)) {
                    CachingModel.lockOf(this.owner).wait();
                }
            }
        } catch (VueRemoteException ex) {
            // A remote failure becomes an unchecked IllegalStateException. An interruption instead
            // restores the thread's interrupt flag and returns, possibly before the lists are
            // loaded.
            Messages.debugMsg("Failed to load entity lists from server", ex);
            throw new IllegalStateException("Failed to load entity lists from server");
        } catch (InterruptedException ex2) {
            Messages.debugMsg("Entity list loading has been interrupted", ex2);
            Thread.currentThread().interrupt();
        }
    }

    /**
     * True for a null or empty array. Otherwise it stops at the first type whose list is not
     * loaded.
     */
    private boolean areEntityListsLoaded(String[] entityTypes) {
        if (entityTypes == null || entityTypes.length == 0) {
            return true;
        }
        boolean allLoaded = true;
        int i = 0;
        while (true) {
            if (i >= entityTypes.length) {
                break;
            } else if (hasLoadedList(entityTypes[i])) {
                i++;
            } else {
                allLoaded = false;
                break;
            }
        }
        return allLoaded;
    }

    /**
     * Same first-failure scan as above, but it checks each list's fully-loaded state. An empty
     * array gives true.
     */
    private boolean isAllFullyLoaded(EntityListData[] entityLists) {
        boolean allLoaded = true;
        int i = 0;
        while (true) {
            if (i >= entityLists.length) {
                break;
            } else if (entityLists[i].isFullyLoaded()) {
                i++;
            } else {
                allLoaded = false;
                break;
            }
        }
        return allLoaded;
    }

    @Override
    public Vec2DMinimumDistance computeMinimumDistance(Vec2DMinimumDistance request) {
        try {
            // Any exception, not only a remote one, results in null.
            return this.owner.getPage().getDocument().getFileControl().fileGetMinimumDistance(request);
        } catch (Exception ex) {
            Messages.debugMsg("Failed to get minimum distance", ex);
            return null;
        }
    }

    @Override
    protected Object createCheckContext() {
        // The context exists only with enhanced CMF. The hooks below cast it to RenderState, and
        // they all return a fallback when CMF is off.
        return isDrcDistanceEnabled() ? this.owner.createDefaultContext() : null;
    }

    @Override
    protected Enumeration enumerateConnected(Vue2DEntity node, Object checkContext) {
        // Null when enhanced CMF is off, so callers get no connected entities to walk.
        return isDrcDistanceEnabled() ? this.owner.getEntityEnumeration(node.getHandle(), (RenderState) checkContext) : null;
    }

    @Override
    protected Vec2DMinimumDistance computeDistanceBetween(DistanceCallback callback, Object checkContext, Vue2DEntity n1, Vue2DEntity n2) {
        if (isDrcDistanceEnabled()) {
            // Each distance option is filled from one callback query, then both entity handles are
            // measured by the owner with the shared context. The result is null without enhanced
            // CMF.
            DistanceOptions options = new DistanceOptions();
            options.setMinDistance(callback.getMinimumDistance());
            options.setMaxDistance(callback.getTolerance());
            options.setSnapToGrid(callback.acceptsEntityPairs());
            options.setIgnoreHidden(callback.reportsProgress());
            options.setAllowSelf(callback.isExhaustive());
            return this.owner.computeMinDistance(options, (RenderState) checkContext, n1.getHandle(), n2.getHandle());
        }
        return null;
    }

    @Override
    protected int computeHandleValue(Vue2DEntity node, Object checkContext) {
        // -4 is the value used when enhanced CMF is off. Otherwise the owner returns the entity's
        // physical layer id.
        return isDrcDistanceEnabled() ? this.owner.getPhysicalLayerId(node.getHandle(), (RenderState) checkContext) : -4;
    }

    @Override
    protected String getTypeName(int conduitTypeIdentifier) {
        try {
            // Returns the name of the first layer whose ID matches. The result is "" when there
            // are no layers, no layer matches, or any exception occurs.
            PAN_LAYER[] layers = this.owner.getPage().getDocument().getVueBean().getLayersState();
            if (layers == null) {
                return "";
            }
            String name = "";
            int i = 0;
            while (true) {
                if (i >= layers.length) {
                    break;
                } else if (layers[i].getID() != conduitTypeIdentifier) {
                    i++;
                } else {
                    name = layers[i].getName();
                    break;
                }
            }
            return name;
        } catch (Exception ex) {
            ex.printStackTrace();
            return "";
        }
    }

    @Override
    protected boolean isDrcDistanceEnabled() {
        // This single flag chooses between the owner's local computation and the server path for
        // every hook in this class.
        return this.owner.hasEnhancedCmf();
    }

    @Override
    public int getPageNumber() {
        // The page number is the owner page's index.
        return this.owner.getPage().getPageIndex();
    }

    @Override
    public void releaseCachedData(int elementID) {
        // Only the server path holds cached data to release, so nothing is done with enhanced CMF.
        // A failure is logged as an error.
        if (!isDrcDistanceEnabled()) {
            try {
                this.owner.getPage().getDocument().getFileControl().fileReleaseCachedData(elementID);
            } catch (VueRemoteException ex) {
                Messages.error("Exception while delete design error respository.", ex);
            }
        }
    }
}
