package com.melsanor.jvue2d.impl;

import com.melsanor.core.DRCRequest;
import com.melsanor.core.DRCViolation;
import com.melsanor.core.EntityListData;
import com.melsanor.core.PAN_Snap;
import com.melsanor.core.Pan2DHitInfo;
import com.melsanor.core.Vec2DMinimumDistance;
import com.melsanor.core.Vec2DShowEntity;
import com.melsanor.io.ConvertedInputStream;
import com.melsanor.job.TaskProgressListener;
import com.melsanor.jvue2d.Vue2DCustomEntities;
import com.melsanor.jvue2d.Vue2DDesignRuleChecker;
import com.melsanor.jvue2d.Vue2DEntity;
import com.melsanor.jvue2d.Vue2DEntityDefinition;
import com.melsanor.jvue2d.Vue2DEntityDefinitionEnumerator;
import com.melsanor.jvue2d.Vue2DEntityEnumerator;
import com.melsanor.jvue2d.Vue2DHighlight;
import com.melsanor.jvue2d.Vue2DModel;
import com.melsanor.jvue2d.Vue2DSelector;
import com.melsanor.jvue2d.Vue2DSnap;
import com.melsanor.jvue2d.drc.DistanceAnalyzer;
import com.melsanor.jvue2d.drc.DistanceCallback;
import com.melsanor.util.EntityHandle;
import com.melsanor.util.LongHashtable;
import com.melsanor.util.Messages;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/**
 * Base implementation of the data model. It keeps the entity definitions and
 * the loaded entity lists and resolves entities by type, name or handle. The
 * view-specific work is left to subclasses through the abstract methods.
 */
public abstract class EntityModel implements Vue2DModel {
    /** Entity definitions keyed by type name. */
    private final Hashtable definitionsByType = new Hashtable(23);

    /** Entity definitions in insertion order; index doubles as the type id. */
    private final Vector definitionList = new Vector();

    /** Per-type entity lists keyed by type name. */
    private final Hashtable entityListsByType = new Hashtable(23);

    private Vue2DSelector selector;
    private Vue2DHighlight highlight;
    private Vue2DSnap snap;
    private Vue2DDesignRuleChecker designRuleChecker;
    private Vue2DCustomEntities customEntities;

    private LongHashtable handleCache = null;
    private LongHashtable entityHandles = null;
    private DataCache dataStore = null;

    /**
     * Default constructor; instantiates the helper components backing the
     * selector, highlighter, snap engine, design-rule checker and cache.
     */
    public EntityModel() {
        // Each helper gets this model, so it is created here before any definitions or lists are
        // loaded.
        selector = new EntitySelection(this);
        highlight = new HighlightImpl(this);
        snap = new SnapImpl(this);
        designRuleChecker = new RuleCheckRunner(this);
        customEntities = new CustomEntityStore(this);

        // The single data store is shared by every block created when entity lists are loaded.
        dataStore = new DataCache();
    }

    /**
     * Appends the type name of every registered entity definition.
     */
    private void addAllTypes(Vector types) {
        Enumeration names = definitionsByType.keys();
        while (names.hasMoreElements()) {
            types.addElement((String) names.nextElement());
        }
    }

    /**
     * {@inheritDoc}
     * <p>
     * When the enumerator does not list specific types, every registered
     * definition is reported. Otherwise only definitions of the requested types
     * are passed to the enumerator. Returns true if the enumeration completed.
     */
    @Override
    public boolean enumEntityDefinitions(Vue2DEntityDefinitionEnumerator enumerator) {
        boolean completed = true;
        Vector types = new Vector();
        int requested = enumerator.getNumTypes();
        // A count of -1 from the enumerator means every type. Requested types with no definition
        // reach nextDefinition as null.
        if (requested == -1) {
            addAllTypes(types);
        } else {
            for (int i = 0; i < requested; i++) {
                String typeName = enumerator.getType(i);
                types.addElement(typeName);
            }
        }

        int count = types.size();
        for (int i = 0; i < count; i++) {
            String typeName = (String) types.elementAt(i);
            Vue2DEntityDefinition def = (Vue2DEntityDefinition) definitionsByType.get(typeName);
            enumerator.nextDefinition(def);
        }

        // This is always true; no path here stops the enumeration early.
        return completed;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Enumeration getEntityDefinitions() {
        return definitionList.elements();
    }

    /**
     * Registers a definition under both its type name and positional index.
     */
    private void addDefinition(EntityDefinition definition) {
        // A second definition with the same type replaces the map entry but stays in the list too,
        // so the two indexes can disagree.
        definitionsByType.put(definition.getType(), definition);
        definitionList.addElement(definition);
    }

    private EntityDefinition getDefinitionAt(int index) {
        return (EntityDefinition) definitionList.elementAt(index);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Vue2DEntityDefinition getEntityDefinition(String type) {
        return (Vue2DEntityDefinition) definitionsByType.get(type);
    }

    /**
     * Runs an entity enumeration for the requested types and entity names. If a
     * requested type has no loaded list, the load is requested from the view
     * model instead. Returns false if any list still has to be loaded.
     */
    @Override
    public boolean enumEntities(Vue2DEntityEnumerator enumerator) {
        boolean finished = true;

        Vector types = listRequestedTypes(enumerator);
        int typeCount = types.size();
        for (int i = 0; i < typeCount; i++) {
            String typeName = (String) types.elementAt(i);
            // Unknown or null type names are skipped quietly and do not mark the enumeration
            // unfinished.
            if (typeName == null || getEntityDefinition(typeName) == null) {
                continue;
            }

            EntityList typeList = (EntityList) entityListsByType.get(typeName);
            // A list that exists but is incomplete is still loading, so no new load is requested;
            // in both cases the result is reported as unfinished.
            if (typeList == null || !typeList.isComplete()) {
                if (typeList == null) {
                    loadMissingList(typeName);
                }
                finished = false;
                continue;
            }

            Vector entityNames = listEntityNames(enumerator, typeName);
            int nameCount = entityNames.size();
            for (int n = 0; n < nameCount; n++) {
                String name = (String) entityNames.elementAt(n);
                // A requested name that is not in the list is passed on to the enumerator as
                // whatever getEntityByName returns for it.
                Vue2DEntity entity = typeList.getEntityByName(name);
                enumerator.nextEntity(entity);
            }
        }

        return finished;
    }

    /**
     * Gathers the entity types the enumerator is interested in. An enumerator
     * that references every type yields the full registered set.
     */
    private Vector listRequestedTypes(Vue2DEntityEnumerator enumerator) {
        Vector types = new Vector();
        int requested = enumerator.getNumTypes();
        if (requested == -1) {
            addAllTypes(types);
        } else {
            for (int i = 0; i < requested; i++) {
                String typeName = enumerator.getType(i);
                types.addElement(typeName);
            }
        }
        return types;
    }

    /**
     * Adds the name of every loaded entity of the given type.
     */
    private void collectEntityNames(Vue2DEntityEnumerator enumerator,
                                    String typeName,
                                    Vector dest) {
        EntityList typeList = (EntityList) entityListsByType.get(typeName);
        int listSize = typeList.size();
        for (int i = 0; i < listSize; i++) {
            Vue2DEntity entity = typeList.getEntity(i);
            dest.addElement(entity.getName());
        }
    }

    /**
     * Produces the explicit list of entity names requested for a type. An
     * enumerator that does not bound the entity count yields every name of the
     * loaded list.
     */
    private Vector listEntityNames(Vue2DEntityEnumerator enumerator,
                                   String typeName) {
        Vector names = new Vector();
        // A count of -1 means every entity of the type. This branch relies on the caller having
        // checked that the list is loaded, since collectEntityNames does not check for null.
        if (enumerator.getNumEntities(typeName) == -1) {
            collectEntityNames(enumerator, typeName, names);
            return names;
        }

        // getNumEntities is called again on every pass, so the enumerator has to return the same
        // count each time.
        for (int i = 0; i < enumerator.getNumEntities(typeName); i++) {
            String name = enumerator.getEntityName(typeName, i);
            names.addElement(name);
        }

        return names;
    }

    /**
     * Returns the loaded entity list of a type, or null when none has been
     * loaded.
     */
    protected EntityList getEntityList(String typeName) {
        return (EntityList) entityListsByType.get(typeName);
    }

    /**
     * Enumerable view over every entity of the named type.
     */
    @Override
    public Enumeration getEntities(String typeName) {
        // A null return means the type is unknown, its load has only just been requested, or its
        // list is still incomplete.
        if (typeName == null || getEntityDefinition(typeName) == null) {
            return null;
        }

        EntityList typeList = (EntityList) entityListsByType.get(typeName);
        if (typeList == null) {
            loadMissingList(typeName);
            return null;
        } else if (!typeList.isComplete()) {
            return null;
        } else {
            return typeList.elements();
        }
    }

    /**
     * Reports whether a given type already has a fully loaded entity list.
     */
    protected boolean hasLoadedList(String typeName) {
        EntityList typeList = (EntityList) entityListsByType.get(typeName);
        return typeList != null && typeList.isComplete();
    }

    /**
     * Returns the entities of every type that defines the given attribute.
     * Types without a loaded list are loaded with a single forced load first.
     */
    protected Enumeration findEntitiesWithAttribute(String attributeName) {
        Vector defs = definitionList;
        Vector matchingTypes = new Vector();
        Vector missingTypes = new Vector();

        // Collect the matching types and note those not loaded yet

        int count = defs.size();
        for (int i = 0; i < count; i++) {
            Vue2DEntityDefinition def = (Vue2DEntityDefinition) defs.elementAt(i);
            if (def.isAttributeDefined(attributeName)) {
                String typeName = def.getType();
                // Types that are already loaded still go into matchingTypes; only the missing ones
                // are passed to the forced load.
                if (!hasLoadedList(typeName)) {
                    missingTypes.addElement(typeName);
                }
                matchingTypes.addElement(typeName);
            }
        }

        // Force a load of the missing types and include them in the enumeration

        if (missingTypes.size() > 0) {
            String[] reload = new String[missingTypes.size()];
            missingTypes.copyInto(reload);
            forceEntityListLoad(reload);
        }

        // Finally build entity list for the enumeration

        Vector results = new Vector();
        // The enumeration runs after the forced load so the newly loaded lists can be included,
        // but enumEntities still skips any list that is not complete yet.
        enumEntities(new TypedEntityEnumerator(this, matchingTypes, results));
        return results.elements();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Vue2DEntity getEntity(String typeName, String entityName) {
        // Unlike getEntity(int), no check is made that the type is defined, so an unknown type
        // name also triggers a load request.
        EntityList typeList = (EntityList) entityListsByType.get(typeName);
        if (typeList == null) {
            loadMissingList(typeName);
            return null;
        }

        return typeList.getEntityByName(entityName);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Vue2DSelector getSelector() {
        return selector;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Vue2DHighlight getHighlight() {
        return highlight;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Vue2DSnap getSnap() {
        return snap;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Vue2DDesignRuleChecker getDesignRuleChecker() {
        return designRuleChecker;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Vue2DCustomEntities getCustomEntities() {
        return customEntities;
    }

    /**
     * Reads the entity definition table from the given buffer and registers
     * each definition with its attributes.
     */
    public void loadDefinitions(byte[] buffer) {
        try {
            ByteArrayInputStream bufferReader = new ByteArrayInputStream(buffer);
            ConvertedInputStream reader = new ConvertedInputStream(
                    bufferReader, true, true);

            // The buffer length caps every length prefix read below, so a corrupt count fails fast
            // with an IOException instead of allocating an oversized array.
            int limit = buffer.length;
            int defCount = reader.readInt();
            for (int i = 0; i < defCount; i++) {
                String typeName = readString(reader, limit);
                byte stateBits = reader.readByte();

                EntityDefinition definition = new EntityDefinition(typeName,
                        stateBits);
                // Type ids start at 1 while the definition list index starts at 0, so the id of a
                // definition is always its list index plus one.
                definition.setTypeId(i + 1);
                addDefinition(definition);

                int attributeCount = reader.readInt();
                for (int j = 0; j < attributeCount; j++) {
                    int nameLength = checkLength(reader.readInt(), limit);
                    byte[] nameBytes = new byte[nameLength];
                    reader.readFully(nameBytes);
                    String attrName = new String(nameBytes);

                    short valueType = reader.readShort();
                    byte category = reader.readByte();
                    short flags = reader.readShort();
                    // This string is read only to advance the stream past it; its value is
                    // discarded.
                    readString(reader, limit);

                    AttributeDefinition attrDef = new AttributeDefinition(
                            attrName, flags);

                    // The suffix string is present in the stream only when the flags say so, so
                    // skipping this check would misalign every following field.
                    if (attrDef.hasSuffix()) {
                        String suffix = readString(reader, limit);
                        attrDef.setSuffix(suffix);
                    }

                    definition.addAttribute(valueType, category, attrDef);
                }
            }
        } catch (Exception err) {
            Messages.error("Unexpected error while loading entity definition table", err);
        }
    }

    /**
     * Loads each of the given entity lists.
     */
    public void loadEntityLists(EntityListData[] datas) {
        for (int i = 0; i < datas.length; i++) {
            EntityListData data = datas[i];
            loadEntityList(data);
        }
    }

    /**
     * Reads the entities of one list and adds them to the entity list of its
     * type, creating that list when needed.
     */
    public void loadEntityList(EntityListData data) {
        try {
            byte[] listData = data.getData();
            int limit = listData.length;
            ByteArrayInputStream bufferReader = new ByteArrayInputStream(
                    listData);
            ConvertedInputStream reader = new ConvertedInputStream(
                    bufferReader, true, true);
            String listName = data.getListName();
            EntityDefinition definition = (EntityDefinition) definitionsByType.get(listName);
            if (definition == null) {
                Messages.error("Did not find definition for type: " +
                        listName);
                return;
            }

            // A list may arrive in several parts; later parts append to the list created by the
            // first, and only the first part sets the expected size.
            EntityList list = (EntityList) entityListsByType.get(
                    definition.getType());
            if (list == null) {
                list = new EntityList(definition);
                list.setExpectedSize(data.getTotalNumberOfEntities());
                entityListsByType.put(definition.getType(), list);
            }

            int entityCount = data.getNumberOfEntities();
            EntityBlock segment = null;

            for (int i = 0; i < entityCount; i++) {
                String name = readString(reader, limit);
                int type = reader.readInt();
                int id = reader.readInt();
                // The chunk length is checked against the whole list buffer, so a negative or
                // oversized value ends the load through the catch below.
                int chunkLength = checkLength(reader.readInt(), limit);

                // An entity with an empty chunk keeps index -1; its codec gets whichever block is
                // current at that moment, which may be null.
                int chunkIndex = -1;
                byte[] chunk = new byte[chunkLength];
                reader.readFully(chunk);
                // Empty chunks are not appended, so they never use block capacity or start a new
                // block.
                if (chunkLength > 0) {
                    if (segment != null) {
                        // A full block is packed and dropped before the append below, so each
                        // block is packed exactly once, either here or after the loop.
                        if (!segment.hasCapacity()) {
                            segment.pack();
                            segment = null;
                        }
                    }

                    if (segment == null) {
                        segment = new EntityBlock(dataStore, reader.isConverted());
                    }

                    chunkIndex = segment.appendChunk(chunk);
                }

                // The handle combines type and id, and getEntity(int) splits it again to find the
                // list and then the entity within it.
                int handle = EntityHandle.getHandle(type, id);
                EntityRecord entity = new EntityRecord(this,
                        definition.getType(),
                        name, new AttributeValueCodec(chunkIndex, segment),
                        handle);

                int hierarchyCount = reader.readInt();
                if (hierarchyCount > 0) {
                    int parentType = reader.readInt();
                    int parentID = reader.readInt();
                    // A negative parent type means no parent; the parent id is still read so the
                    // stream stays aligned.
                    if (parentType >= 0) {
                        entity.setParentId(EntityHandle.getHandle(parentType,
                                parentID));
                    }

                    int childCount = reader.readInt();
                    if (childCount > 0) {
                        // Each child takes two ints, eight bytes in all, so a count above a eighth
                        // of the buffer cannot be genuine and is rejected before allocating the
                        // array.
                        checkLength(childCount, limit / 8);
                        int[] childIds = new int[childCount];
                        for (int j = 0; j < childCount; j++) {
                            int childType = reader.readInt();
                            int childID = reader.readInt();
                            childIds[j] = EntityHandle.getHandle(childType,
                                    childID);
                        }
                        entity.setChildIds(childIds);
                    }
                }

                list.add(entity);
            }

            // The last block is still open after the loop and has to be packed here.
            if (segment != null) {
                segment.pack();
            }
            // Entities were appended one at a time, so the handle index is rebuilt once at the end
            // rather than per entity.
            list.rebuildHandleIndex();
        } catch (Exception err) {
            Messages.error("Unexpected error while loading entity lists", err);
        }
    }

    /**
     * Reads a length-prefixed string from the stream.
     */
    private String readString(ConvertedInputStream stream) throws IOException {
        return readString(stream, Integer.MAX_VALUE);
    }

    /**
     * Reads a length-prefixed string whose length may not exceed the limit.
     */
    private String readString(ConvertedInputStream stream, int limit) throws IOException {
        // The two-argument form uses Integer.MAX_VALUE as its limit, so it only rejects negative
        // lengths.
        int length = checkLength(stream.readInt(), limit);
        byte[] data = new byte[length];
        stream.readFully(data);
        return new String(data);
    }

    /**
     * Returns the length if it lies between zero and the limit.
     */
    private static int checkLength(int length, int limit) throws IOException {
        // Zero is a valid length, and it gives an empty array.
        if (length < 0 || length > limit) {
            throw new IOException("Invalid length: " + length);
        }
        return length;
    }

    /**
     * Clears the cached extents of every loaded entity list.
     */
    private void unloadAllLists() {
        Enumeration lists = entityListsByType.elements();
        while (lists.hasMoreElements()) {
            EntityList list = (EntityList) lists.nextElement();
            // Only the extents are cleared here; the entities themselves stay loaded.
            list.clearExtents();
        }
    }

    /**
     * @return the visibility flag of every type, in the same order as
     *         {@link #getTypeNames()}. A type defaults to visible when its
     *         custom entity or the Visible attribute is missing.
     */
    public boolean[] getTypeVisibility() {
        Vue2DEntity entity;
        int count = this.definitionList.size();
        // The local variable hides the field but holds the same store, taken from the getter.
        Vue2DCustomEntities customEntities = getCustomEntities();
        boolean[] result = new boolean[count];

        for (int i = 0; i < count; i++) {
            entity = customEntities.getEntity(
                    "ENTITY_TYPE_ATTRIBUTES",
                    ((EntityDefinition) this.definitionList.elementAt(i)).getType());
            Boolean visible = null;
            if (entity != null) {
                visible = (Boolean) entity.getAttribute("Visible");
            }
            // A missing entity, or one without a Visible attribute, counts as visible.
            result[i] = visible == null ? true : visible.booleanValue();
        }

        return result;
    }

    /**
     * @return the type names of all definitions, in registration order.
     */
    public String[] getTypeNames() {
        int count = definitionList.size();
        String[] types = new String[count];
        for (int i = 0; i < count; i++) {
            EntityDefinition def = (EntityDefinition) definitionList.elementAt(i);
            types[i] = def.getType();
        }
        return types;
    }

    /**
     * Clears the list extents and the handle value cache.
     */
    public void reset() {
        // Only the extents and the handle cache are dropped; definitions, entity lists and stored
        // chunk data are kept.
        unloadAllLists();
        // A null cache is rebuilt lazily by getCachedHandleValue on its next call.
        handleCache = null;
    }

    /**
     * {@inheritDoc}
     * <p>
     * Resolves the noEntity sentinel without touching any data, otherwise
     * resolves the type list from the handle and returns the entity, or null
     * when the type has not been loaded.
     */
    @Override
    public Vue2DEntity getEntity(int handle) {
        // Integer.MAX_VALUE is the handle that stands for no entity, and it returns before any
        // list lookup or load request.
        if (handle == Integer.MAX_VALUE)
            return null; // noEntity handle

        int type = EntityHandle.getType(handle);
        int id = EntityHandle.getID(handle);

        // Types are indexed by definition order here, so the type taken from the handle must match
        // the definition list position.
        String[] types = getTypeNames();
        // A type beyond the known definitions yields null instead of an array index error.
        if (types == null || type >= types.length) {
            return null;
        }

        EntityList list = (EntityList) entityListsByType.get(types[type]);
        if (list != null) {
            return list.getEntityByHandle(id);
        }

        // The request to load the missing list is only started; the caller gets null now and must
        // ask again later.
        loadMissingList(types[type]);
        return null;
    }

    /**
     * Collects the traces of the named net, or returns null when there is no
     * such net.
     */
    protected Vector getNetTraces(String name) {
        Vector nets = null;
        Vue2DEntity net = getEntity("Net", name);
        if (net != null) {
            nets = getTraceSegments(net);
        }
        return nets;
    }

    /**
     * Collects the trace entities related to the given net. If an entity
     * definition named "Trace Segment" exists it is used, else "Trace".
     */
    protected Vector getTraceSegments(Vue2DEntity net) {
        String tracesType = "Trace";
        // "Trace Segment" is preferred whenever it is defined, even if "Trace" is defined as well.
        if (getEntityDefinition("Trace Segment") != null) {
            tracesType = "Trace Segment";
        }

        Vector traceSegments = new Vector();
        enumEntities(new NamedEntityMatcher(this, tracesType, net,
                traceSegments));
        return traceSegments;
    }

    /**
     * Ensures that every type defining the given attribute has a loaded list.
     * All missing types are loaded with a single forced load.
     */
    protected void loadTypesWithAttribute(String attributeName) {
        Vector defs = definitionList;
        Vector missingLists = new Vector();

        // Collect the matching types whose lists are missing

        int count = defs.size();
        for (int i = 0; i < count; i++) {
            Vue2DEntityDefinition def = (Vue2DEntityDefinition) defs.elementAt(i);
            if (def.isAttributeDefined(attributeName)) {
                String typeName = def.getType();
                if (!hasLoadedList(typeName)) {
                    missingLists.addElement(typeName);
                }
            }
        }

        // Force a load of all missing types in one go

        if (missingLists.size() > 0) {
            String[] requiredLists = new String[missingLists.size()];
            missingLists.copyInto(requiredLists);
            forceEntityListLoad(requiredLists);
        }
    }

    /**
     * Collects the entities related to the given entity without forcing any new
     * list load.
     */
    protected Vector getRelatedEntities(Vue2DEntity forEntity) {
        return collectRelatedEntities(forEntity, false);
    }

    /**
     * Collects the entities related to the given entity by type. If
     * <code>loadMissingLists</code> is set then the related types without a
     * loaded list are loaded before the related entities are gathered.
     */
    protected Vector collectRelatedEntities(Vue2DEntity forEntity,
                                            boolean loadMissingLists) {
        String entityType = forEntity.getType();

        Vector defs = definitionList;
        Vector types = new Vector();

        // Assemble the types that define an attribute named after the entity type

        int count = defs.size();
        for (int i = 0; i < count; i++) {
            Vue2DEntityDefinition def = (Vue2DEntityDefinition) defs.elementAt(i);
            // A type counts as related when it defines an attribute whose name equals the type of
            // the given entity.
            if (def.isAttributeDefined(entityType)) {
                types.addElement(def.getType());
            }
        }

        // Force a load of all missing types in one go

        if (loadMissingLists) {
            Vector missingLists = new Vector();
            for (int i = 0; i < types.size(); i++) {
                String typeName = (String) types.elementAt(i);
                if (!hasLoadedList(typeName)) {
                    missingLists.addElement(typeName);
                }
            }

            if (missingLists.size() > 0) {
                String[] requiredLists = new String[missingLists.size()];
                missingLists.copyInto(requiredLists);
                forceEntityListLoad(requiredLists);
            }
        }

        // Lists that are still missing are skipped during the enumeration, so without loading the
        // result may leave out related entities.
        return collectEntitiesMatching(forEntity, types);
    }

    /**
     * Runs an {@link AttributeValueMatcher} pass over the given types and
     * returns the matching entities.
     */
    protected Vector collectEntitiesMatching(Vue2DEntity afterEntity,
                                             Vector afterTypes) {
        String entityType = afterEntity.getType();
        String entityName = afterEntity.getName();
        Vector entities = new Vector();
        enumEntities(new AttributeValueMatcher(this, afterTypes, entityName,
                entityType, entities));
        return entities;
    }

    /**
     * Clears the current selection and all highlights.
     */
    public void clearSelectionAndHighlight() {
        // These casts assume the constructor's own helper classes are still in place; a replaced
        // selector or highlighter would throw ClassCastException.
        EntitySelection selection = (EntitySelection) getSelector();
        selection.clear();
        HighlightImpl higlighter = (HighlightImpl) getHighlight();
        higlighter.clearHighlights();
    }

    /**
     * {@inheritDoc}
     * <p>
     * Unless DRC distance analysis is enabled the subclass computes the
     * measure itself; otherwise the request is answered by the analyzer.
     */
    @Override
    public Vec2DMinimumDistance getMinimumDistance(Vec2DMinimumDistance request) {
        // When DRC distance analysis is enabled, the subclass's computeMinimumDistance is not used
        // here at all.
        if (!isDrcDistanceEnabled()) {
            return computeMinimumDistance(request);
        }

        // A new facade and analyzer are created on every call, so no state carries over from one
        // request to the next.
        DrcEntityFacade facade = new DrcEntityFacade(this);
        DistanceAnalyzer analyzer = new DistanceAnalyzer(facade);
        return analyzer.findMinimumDistance(request);
    }

    /**
     * Returns the value computed by computeHandleValue for the entity, cached
     * by the entity's handle.
     */
    protected int getCachedHandleValue(Vue2DEntity forEntity, Object helper) {
        int handle = forEntity.getHandle();

        if (handleCache == null) {
            handleCache = new LongHashtable();
        }

        // contains is checked first so that a cached value, including zero, is returned without
        // calling computeHandleValue again.
        if (handleCache.contains(handle)) {
            return (int) handleCache.get(handle);
        }

        int result = computeHandleValue(forEntity, helper);

        // The value is cached for each handle until reset drops the whole cache.
        handleCache.put(handle, result);

        return result;
    }

    /**
     * @return the entityHandles
     */
    public LongHashtable getEntityHandles() {
        return entityHandles;
    }

    /**
     * @param val
     *            the entityHandles to set
     */
    public void setEntityHandles(LongHashtable val) {
        entityHandles = val;
    }

    public void clearStorage() {
        // This closes the shared chunk store that every EntityBlock created during list loading
        // writes into.
        dataStore.close();
    }

    public long getStorageUsed() {
        return dataStore.getCachedBytes();
    }

    public long getStorageSize() {
        return dataStore.getAllocatedBytes();
    }

    public long readStorage(long requestedSize) {
        // The return value is whatever evictBytes returns for the requested size.
        return dataStore.evictBytes(requestedSize);
    }

    public void writeStorage(long type) {
        // The argument is passed straight on as the store's maximum size.
        dataStore.setMaxSize(type);
    }

    /**
     * View-specific type naming, awaiting its definition in the implementing
     * subclass.
     */
    protected abstract String getTypeName(int type);

    /**
     * View-specific minimum-distance computation, awaiting its definition in
     * the implementing subclass.
     */
    public abstract Vec2DMinimumDistance computeMinimumDistance(Vec2DMinimumDistance request);

    protected abstract void onStateChanged(int type, final java.lang.Object n, final java.lang.Object o);

    protected abstract void loadMissingList(String type);

    @Override
    public abstract void forceEntityListLoad(final java.lang.String[] p0);

    protected abstract void showEntities(final Vec2DShowEntity[] p0);

    protected abstract Pan2DHitInfo[] findSnapHits(final PAN_Snap p0);

    protected abstract DRCViolation[] runDesignRuleCheck(DRCRequest request, TaskProgressListener progressMonitor);

    protected abstract void setAttributeValue(String p0, String p1);

    protected abstract Object createCheckContext();

    protected abstract Enumeration enumerateConnected(Vue2DEntity p0, Object p1);

    protected abstract Vec2DMinimumDistance computeDistanceBetween(DistanceCallback p0, Object p1, Vue2DEntity p2, Vue2DEntity p3);

    protected abstract int computeHandleValue(final com.melsanor.jvue2d.Vue2DEntity p0, Object helper);

    @Override
    public abstract double getMinAcuteAngle(final java.lang.String p0);

    @Override
    public abstract void setEntityAttributes(final java.lang.String[] p0, final Hashtable p1[]);

    protected abstract boolean isDrcDistanceEnabled();

    public abstract int getPageNumber();

}
