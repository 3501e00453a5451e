package com.melsanor.jvue3d.common;

import com.melsanor.core.AttributeData;
import com.melsanor.jvue3d.VueEntity;
import com.melsanor.util.IndexSuccession;
import com.melsanor.util.IntHashtable;
import com.melsanor.util.Messages;

import java.io.IOException;
import java.util.ArrayList;

/**
 * This class manages loaders for attribute sets of a model. This class has 
 * one master attribute loader, and satellite ones for further attribute 
 * sets.
 */
class AttributeManager {
    /** Private lock */
    private final Object lock = new Object();
    
    /** The model context master */
    private com.melsanor.io.LoaderContext source;
    /** Request the model to load attributes */
    private VueModel2 model;
    /** Loaders for all attribute sets */
    private IntHashtable loaders = new IntHashtable();
    
    public AttributeManager(com.melsanor.io.LoaderContext source) {
        this.source = source;
        
        // Loader 0 is the master with offset 0; loaders created later keep NO_SET until their
        // first load supplies an offset.
        createLoader(0);
        loader(0).setOffset(0);
    }
    
    /**
     * Sets the model reference.
     * @param model the model to allow loads for attribute data
     */
    public void setModel(VueModel2 model) {
        this.model = model;
    }
    
    /** 
     * Resets the master attribute set loader.
     */
    public void reset() {
        loader(0).reset();
    }
    
    /**
     * Sends the requested message to the model for data of specified entity.
     * @param rootId the block id to load
     * @param entityIds the entity ids within block
     */
    public void sendToModel(int rootId, int[] entityIds) {
        // setModel must have been called first; the request is answered later through load.
        model.requestAttributes(rootId, entityIds);
    }
    
    /**
     * Creates a loader for the specified root attribute set entity.
     * @param rootId the root id of the loader.
     */
    public void createLoader(int rootId) {
        loaders.put(rootId, new AttributeSetLoader(source, rootId, this));
    }
    
    /**
     * Returns the object private lock
     * @return the object private lock
     */
    private Object lock() {
        return lock;
    }
    /**
     * Returns the loader for specified associated ID.
     * @param id the root block ID
     * @return the attribute loader with specified id.
     */
    private AttributeSetLoader loader(int id) {
        return (AttributeSetLoader)loaders.get(id);
    }
    
    /*--------------------------------------------------------------*/
    
    /**
     * Reads and caches attribute data.
     * @param data the raw attribute data
     */
    public void load(AttributeData data) throws IOException {
        synchronized (lock()) {
            try {
                // A loader for the data's root id must already exist.
                loader(data.getRootID())
                    .load(data);
                model.notifyLoaded(5);
            } finally {
                // notifyAll sits in finally so threads waiting in ensureLoaded recheck even when
                // loading fails.
                lock().notifyAll();

            }
        }
    }
    
    /**
     * Check if attributes exists and request for load if missing.
     * @param values the array of entity to be checked.
     * @return true if loaded false otherwise.
     */
    public boolean ensureLoaded(VueEntity[] values) {
        synchronized (lock()) {
            Object lock = null;
            
            /* group entity ids under the same attribute loader id */
            IntHashtable set = new IntHashtable();
            if (values != null && values.length > 0) {
                for (int i = 0; i < values.length; i++) {
                    int id = loaderIdFor(values[i]);
                    ArrayList list = (ArrayList)set.get(id);
                    if (list == null) {
                        list = new ArrayList();
                        set.put(id, list);
                    }
                    
                    // Entities must be VueEntity2 here; grouping by loader gives each loader a
                    // single request.
                    list.add(new Integer(((VueEntity2)values[i]).getGlobalId()));
                }
            } else {
                com.melsanor.util.IndexSuccession it = loaders.keys();
                ArrayList list = new ArrayList();
                // With no entities, every loader is asked for everything through a single
                // NO_ENTITY id; the list is shared but never changed.
                list.add(new Integer(-1));
                while (it.hasNext())
                    set.put(it.next(), list);
            }
    
            /* ensure data per loader for respective ids. */
            boolean loaded = true;
            com.melsanor.util.IndexSuccession setIterator= set.keys();
            IntHashtable checked = new IntHashtable();
            while (setIterator.hasNext()) {
                int id = setIterator.next();
                AttributeSetLoader loader = (AttributeSetLoader)loaders.get(id);
                ArrayList list = (ArrayList)set.get(id);
                int[] values2 = new int[list.size()];
                for (int i = 0; i < list.size(); i++)
                    values2[i] = ((Integer)list.get(i)).intValue();
                
                checked.put(id, values2);
                // A loader without an offset cannot map global ids to local ones, so the ids go
                // straight to the model and the result is not loaded.
                if (loader.getOffset() == AttributeSetLoader.NO_SET) {
                    /* the loader has no offset yet, ask the model for the 
                     * data. */
                    sendToModel(id, values2);
                    loaded = false;
                    continue;
                }
                
                loaded = loader.ensureLoaded(values2) && loaded;
            }
            
            if (loaded)
                return true;
            
            try {
                do {
                    // wait releases the lock so load can run; the loop rechecks after each notify
                    // because it may have been for other data.
                    lock().wait();
                    
                    loaded = isLoaded(checked);
                } while (!loaded);
            } catch (InterruptedException e1) {
                Messages.debugMsg("Loading 3D attribute data " +
                    "is interrupted.", e1);
                    
                // After an interrupt the state is checked once more and returned without waiting
                // again.
                loaded = isLoaded(checked);
            }
            
            return loaded;
        }
    }
    
    /**
     * Returns true if all ids in the specified map are loaded.
     * @param checked the map containg id list filed with entity ids.
     * @return true if all ids in the specified map are loaded.
     */
    private boolean isLoaded(IntHashtable checked) {
        boolean result = true;
        com.melsanor.util.IndexSuccession collection = checked.keys();
        
        while (collection.hasNext()) {
            int id = collection.next();
            int[] values = (int[])(int[])checked.get(id);
            // A NO_ENTITY list stays unloaded until that loader is fully loaded.
            AttributeSetLoader loader = loader(id);
            /* the loader must have an offset and the data of the specified 
             * items must be loaded. */
            if (loader.getOffset() == AttributeSetLoader.NO_SET ||
                !loader.isLoaded(values)) {
                result = false;
                break;
            }
        }
        return result;
    }
    
    /**
     * Returns true if the pattern matches any of the value of specified entity.
     * @param entity the entity to match value for
     * @param pattern the string pattern to match attribute value
     * @return true if attribute data match the specified string e.g., "YELLOW"
     */
    public boolean matches(VueEntity2 entity, String pattern) {
        synchronized (lock()) {
            int id = loaderIdFor(entity);
            int globalId = entity.getGlobalId();
            AttributeSetLoader loader = loader(id);
            // Without an offset the request is sent and false is returned at once; a later call
            // sees the data.
            if (loader.getOffset() != AttributeSetLoader.NO_SET)        
                return loader.matches(globalId, pattern);
            else
                sendToModel(id, new int[]{globalId});
            
            return false;
        }
    }

    /**
     * Returns the value of specified entity.
     * @param entity the entity to search property value of 
     * @param key the attribute path delimited by separator 
     * @return the value as defined in key path for specified entity.
     */
    public Object getValue(VueEntity2 entity, Object key) {
        synchronized (lock()) {
            int id = loaderIdFor(entity); 
            int globalId = entity.getGlobalId();
            // An entity without a global id has no attribute data, so nothing is requested.
            if (globalId == -1)
                return null;
                
            AttributeSetLoader loader = loader(id);
            if (loader.getOffset() != AttributeSetLoader.NO_SET)
                return loader.getValue(globalId, key);

            sendToModel(id, new int[]{globalId});
            
            return null;
        }
    }

    /**
     * Returns the loader ID for the specified entity.
     * @param e the entity that has a loader for current tree level.
     * @return the loader ID for the specified entity.
     */
    private int loaderIdFor(VueEntity e) {
        VueEntity e2 = e;
        // Walks up from the entity to the nearest one, itself included, whose ID has a registered
        // loader.
        while (loader(e2.getID()) == null)
            e2 = e2.getParent();
        
        return e2.getID();
    }
}
