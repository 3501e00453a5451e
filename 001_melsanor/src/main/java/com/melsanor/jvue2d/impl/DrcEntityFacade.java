/*
 * Adapts EntityModel to the DrcContext interface used by the rule checkers. Queries that depend on
 * entity lists first check hasLoadedList and call forceEntityListLoad for any type not yet loaded,
 * then delegate to the model; the remaining methods forward straight to the model.
 */
package com.melsanor.jvue2d.impl;

import com.melsanor.core.Vec2DMinimumDistance;
import com.melsanor.jvue2d.Vue2DEntity;
import com.melsanor.jvue2d.Vue2DEntityDefinition;

import java.util.Enumeration;
import java.util.Vector;

public class DrcEntityFacade implements com.melsanor.jvue2d.drc.DrcContext {

    private EntityModel repository;

    public DrcEntityFacade(EntityModel repo) {
        repository = repo;
    }

    public Enumeration getEntitiesOfType(String type) {
        if (!repository.hasLoadedList(type)) {
            repository.forceEntityListLoad(new String[] { type });
        }
        return repository.getEntities(type);
    }

    /**
     * Uses the "Trace Segment" list when that definition exists, otherwise "Trace", and loads it
     * before asking the model for the segments attached to e.
     */
    public Vector getAttachedEntities(Vue2DEntity e) {
        String type = "Trace";
        if (getEntityDefinition("Trace Segment") != null) {
            type = "Trace Segment";
        }
        if (!repository.hasLoadedList(type)) {
            repository.forceEntityListLoad(new String[] { type });
        }
        return repository.getTraceSegments(e);
    }

    public Vue2DEntityDefinition getEntityDefinition(String type) {
        return repository.getEntityDefinition(type);
    }

    public void resetEntityType(String type) {
        // Delegates to loadTypesWithAttribute with the given value.
        repository.loadTypesWithAttribute(type);
    }

    /**
     * Loads each listed type that is not loaded yet, one forceEntityListLoad call per name, before
     * collecting matching entities from the model.
     */
    public Vector collectAttached(Vue2DEntity e, Vector names) {
        for (int i = 0; i < names.size(); i++) {
            Vector toLoad = new Vector();
            String name = (String) names.elementAt(i);
            if (!repository.hasLoadedList(name)) {
                toLoad.addElement(name);
            }
            if (toLoad.size() > 0) {
                String[] array = new String[toLoad.size()];
                toLoad.copyInto(array);
                repository.forceEntityListLoad(array);
            }
        }
        return repository.collectEntitiesMatching(e, names);
    }

    public Vector getNetEntities(Vue2DEntity e) {
        return repository.collectRelatedEntities(e, true);
    }

    public Enumeration getRelatedEntities(Vue2DEntity entity, Object netNumberHandles) {
        return repository.enumerateConnected(entity, netNumberHandles);
    }

    public Vue2DEntity findEntity(String type, String name) {
        return repository.getEntity(type, name);
    }

    public Enumeration enumerateEntities(String name) {
        // Null from the model is passed on as null rather than as an empty enumeration.
        Vector traces = repository.getNetTraces(name);
        return traces == null ? null : traces.elements();
    }

    public Object getContext() {
        return repository.createCheckContext();
    }

    public Vec2DMinimumDistance computeMinimumDistance(com.melsanor.jvue2d.drc.DistanceCallback callback, Object queryHandle, Vue2DEntity entity1, Vue2DEntity entity2) {
        return repository.computeDistanceBetween(callback, queryHandle, entity1, entity2);
    }

    public int countConnections(Vue2DEntity entity, Object param) {
        return repository.computeHandleValue(entity, param);
    }

    public String nameForIndex(int index) {
        return repository.getTypeName(index);
    }
}
