package com.melsanor.jvue3d.common;

import com.melsanor.core.AttributeData;
import com.melsanor.geom3d.ValueReader;
import com.melsanor.io.ConvertedInputStream;
import com.melsanor.io.PagedDataStream;
import com.melsanor.util.IntHashtable;
import com.melsanor.util.Messages;

import java.io.ByteArrayInputStream;
import java.io.DataInput;
import java.io.IOException;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.zip.Inflater;
import java.util.zip.InflaterInputStream;

/**
 * This class is to read and cache the attribute data of one attribute set
 * block.
 * Page kinds: 1 attribute sets, 2 attribute definitions, 3 attribute values,
 * 4 attribute records.
 */
class AttributeSetLoader {
    /** Attribute path separator */    
    private static final String SEPARATOR = ":VCET:";
    /** The id of an attribute set not set */
    public static final int NO_SET = -1;
    /** The page number indicating unused. */
    private static final int UNSET_PAGE = -1;
    /** The id for an index not definied */
    private static final int UNSET_INDEX = -1;
    /** Attribute kind for another level attribute */
    private static final int LEAF_KIND = -2; 
    /** Entity id for value not set */
    public static final int NO_ENTITY = -1;
    
    /** Attribute set entries data stream */
    private PagedDataStream attributeSetStream;
    /** The stream for attribute definitions */
    private PagedDataStream definitionStream;
    /** The stream for attribute values */
    private PagedDataStream valueStream;
    /** The stream for attribute records */
    private PagedDataStream attributeStream;
    
    /** The attribute set entry header reader */
    private AttributeHeader header;
    /** Name reader */
    private NameReader nameReader;
    /** Value reader */
    private ValueHolder valueHolder;
    /** Attribute record reader */
    private ChainRecord record;
    /** The topology info about the page streams. */
    private MeshTopology topology;

    /** The loader context for the model containing the attribute set */    
    private com.melsanor.io.LoaderContext source; 
    
    /** The manager controlling all attribute loaders. */
    private AttributeManager manager;
    /** The Id of the block that this loader holds. */
    private int rootId;
    /** Attribute id offset for the data in this loader */
    private int offset = UNSET_INDEX;

    /** Cache the attribute entries name and offset position */
    private HashMap cache;
    
    /** 
     * Cache for search entries, create only if called upon. 
     */
    private IntHashtable searchCache = null;
    
    /**
     * Constructs an AttributeSetLoader with specified loader context 
     * and root Id.
     * @param source - the loader/open model context of the attribute set.
     * @param rootId - the block Id of the attribute set which references 
     * to this attribute loader.
     * @param manager - the manager controlling this loader.
     */
    public AttributeSetLoader(com.melsanor.io.LoaderContext source, int rootId,
        AttributeManager manager) {
        this.source = source;
        this.rootId = rootId;
        this.manager = manager;
        
        topology = new MeshTopology();        
        cache = new HashMap();
        createReaders();
    }
    
    /**
     * Create various readers 
     */
    private void createReaders() {
        header = new AttributeHeader();
        nameReader = new NameReader();
        valueHolder = new ValueHolder();
        record = new ChainRecord();
    }
    
    /**
     * Returns the data stream of the attribute sets.
     * @return the attribute set entry data stream.
     */
    private PagedDataStream attributeSetStream() {
        if (attributeSetStream == null)
            attributeSetStream = new PagedDataStream(source,
                "3D Attribute Set", 1024);
        return attributeSetStream;
    }
    
    /**
     * Returns the stream for attribute definitions.
     * @return the stream for attribute definitions.
     */
    private PagedDataStream definitionStream() {
        if (definitionStream == null)
            definitionStream = new PagedDataStream(source, 
                "3D Attribute Definition", 1024);
        return definitionStream;            
    }
    /**
     * Returns the stream for attribute values.
     * @return the stream for attribute values.
     */
    private PagedDataStream valueStream() {
        if (valueStream == null)
            valueStream = new PagedDataStream(source, 
                "3D Attribute Value", 1024);
        return valueStream;            
    }
    
    /**
     * Returns the stream for attribute hierarchy records.
     * @return the stream for attribute hierarchy records.
     */
    private PagedDataStream attributeStream() {
        if (attributeStream == null)
            attributeStream = new PagedDataStream(source, "3D Attribute",
                1024);
        return attributeStream;            
    }
    
    /**
     * Sets the global offset for the data in this attribute loader
     * @param offset the global offset for the data in this attribute loader.
     */
    public void setOffset(int offset) {
        // Set before the first load, this offset is kept: loadFrom takes the offset from the data
        // only while it is still UNSET_INDEX.
        this.offset = offset;
    }
    
    /**
     * Returns the global offset for the data in this attribute loader
     * @return the global offset for the data in this attribute loader
     */
    public int getOffset() {
        return offset;
    }
    
    /**
     * Resets the attribute loader.
     */
    public void reset() {
        // Only the full-load flag is cleared; per-page counts and cached definition positions
        // stay, so later checks fall back to the page counts.
        topology().setFullyLoaded(false);
    }
    
    /**
     * Reads and caches attribute data.
     * @param data the raw attribute data
     */
    public void load(AttributeData data) throws IOException {
        loadFrom(data);
    }
    
    /**
     * Processes the raw attribute data into this loader.
     */
    private void loadFrom(AttributeData data) throws IOException {
        int[] pages = null;

        /* set the block size. */
        int blockSize = data.getPageDataSize();
        MeshTopology topology = topology();
        // A non-positive size from the data keeps the previous block size.
        if (blockSize > 0)
            topology.setBlockSize(blockSize);

        /* ensure arrays of the same sizes as the loaded ones. */
        int count2 = data.getNumPages(2);
        // Capacity only grows, so pages loaded earlier keep their counts.
        if (count2 > 0)
            topology.ensureCapacity(2, count2);
        
        int count1 = data.getNumPages(1);
        if (count1 > 0)
            topology.ensureCapacity(1, count1);

        int count3 = data.getNumPages(3);
        if (count3 > 0)
            topology.ensureCapacity(3, count3);

        int count4 = data.getNumPages(4);
        if (count4 > 0)
            topology.ensureCapacity(4, count4);

        /* set offset */
        if (this.offset == UNSET_INDEX)
            this.offset = data.getAttrSetIDOffset();

        /* attribute sets */
        pages = data.getPageIndices(1);
        readPages(data, 1, pages, attributeSetStream());
        
        /* attribute definitions */
        pages = data.getPageIndices(2);
        PagedDataStream stream = definitionStream();
        readPages(data, 2, pages, stream);
        // Must follow readPages: the scan needs the definition bytes in the stream and uses the
        // page byte counts recorded by the read as its bounds.
        indexEntries(pages);
        
        /* values */
        pages = data.getPageIndices(3);
        readPages(data, 3, pages, valueStream());
        
        /* records */
        pages = data.getPageIndices(4);
        readPages(data, 4, pages, attributeStream());
        
        boolean fullLoaded = data.isFullyLoaded();
        // A full load makes every position count as present; otherwise the sets reported loaded
        // leave the pending list so they can be requested again if still absent.
        if (fullLoaded) {
            topology.setFullyLoaded(fullLoaded);
        } else {
            topology.setMissingFrom(data.getLoadedAttributeSets());
        }
    }

    /**
     * Scans through definitions and hashes their position information.
     * @param pages the page indices
     */
    private void indexEntries(int[] pages) throws IOException {
        if (pages == null)
            return;

        int blockSize = topology().getBlockSize();
        PagedDataStream stream = definitionStream();
        NameReader nameReader = nameReader();
        int start = 0;
        int page = 0;
        for (int i = 0; i < pages.length; i++) {
            /* skip to block start */
            start = pages[i] * blockSize;
            // The scan stops at the end of the loaded part of the page. Example: blockSize 1024,
            // page 3 with 1024 bytes loaded scans from 3072 up to 4096.
            page = start + topology().get(2, pages[i]);
            stream.seek(start);
            for (int j = stream.getPosition(); j < page; j = stream.getPosition()) {
                // readNameSkip must move the stream forward, or this loop never ends.
                nameReader.readNameSkip(stream);
                // Maps a definition name to its byte position in the definition stream; a name
                // seen again replaces the earlier position.
                cache.put(nameReader.name, new Integer(j));
            }
        }
        
    }
    
    /**
     * Reads all byte pages for specified index map and appends to cacheable 
     * byte stream.
     * @param data the raw attribute data.
     * @param kind the type of data on this stream
     * @param pages the page indices
     * @param stream the stream to append pages.
     */
    private void readPages(AttributeData data, int kind, int[] pages, 
        PagedDataStream stream) throws IOException {
        if (pages == null)
            return;
            
        MeshTopology topology = topology();
        int blockSize = topology.getBlockSize();
        for (int i = 0; i < pages.length; i++) {
            // Rejects a non-positive block size, a page outside the capacity set by
            // ensureCapacity, and a page whose end would pass Integer.MAX_VALUE; the long cast
            // keeps that product from wrapping. Example: page 5 at 1024 bytes ends at 6 * 1024 =
            // 6144.
            if (blockSize <= 0 || pages[i] < 0
                || pages[i] >= topology.arrayOf(kind).length
                || (long)(pages[i] + 1) * blockSize > Integer.MAX_VALUE)
                throw new IOException("Invalid 3D attribute page " + pages[i]);
            int used = topology.get(kind, pages[i]);
            // New bytes go after those already loaded in the page, so a page can arrive in pieces.
            // Example: blockSize 1024, page 2 with 100 bytes used gives offset 2048 + 100 = 2148.
            int offset = pages[i] * blockSize + used;
            byte[] buffer = data.getData(kind, pages[i]);
            int size = 0;                
            if (buffer != null) {
                ByteArrayInputStream bis = 
                    new ByteArrayInputStream(buffer);
                ConvertedInputStream reader = new ConvertedInputStream(
                    bis, true, true);
                // Once any page reports converted data the whole stream is switched to
                // little-endian; nothing here switches it back.
                if (reader.isConverted())
                    stream.setByteOrder(ByteOrder.LITTLE_ENDIAN);
                // skip the 8-byte page header before the compressed data
                bis.skip(8L); 
                Inflater inflater = new Inflater();
                InflaterInputStream iis = 
                    new InflaterInputStream(bis, inflater,
                    1024);
                ConvertedInputStream cis = 
                    new ConvertedInputStream(iis,
                    reader.isConverted());
                
                try {
                    size = cis.readInt();
                    /* for attribute set entries and records the integer read 
                     * is a record count, convert it to a byte size. */
                    int unit = 1;
                    // Kind 1 counts 8-byte headers and kind 4 counts 12-byte records; kinds 2 and
                    // 3 already give a byte size.
                    if (kind == 1)
                        unit = AttributeHeader.HEADER_SIZE;
                    else if (kind == 4)
                        unit = ChainRecord.RECORD_SIZE;
                    // The count must fit in the free part of the page, which also keeps size *
                    // unit from overflowing. Example: blockSize 1024, used 1000, kind 4 (12-byte
                    // records) allows at most 24 / 12 = 2 records.
                    if (size < 0 || size > (blockSize - used) / unit)
                        throw new IOException("Invalid 3D attribute page size "
                            + size);
                    size *= unit;
                    stream.readFrom(cis, size, offset);
                } finally {
                    // Inflater holds native memory until end() is called, so it is released even
                    // when the size check or the read fails.
                    inflater.end();
                }
            }
            
            // A page without data still records a size of 0, leaving its used count unchanged;
            // after a failed read this line is not reached, so the page stays unmarked.
            topology.add(kind, pages[i], size);
        }
    }
    /**
     * Return the model context master.
     * @return the model context master.
     */
    private com.melsanor.io.LoaderContext source() {
        return source;
    }
    
    /**
     * Returns the data stream topology of this loader.
     * @return the data stream topology of this loader.
     */
    private MeshTopology topology() {
        return topology;
    }
    
    /**
     * Returns the attribute set header for startup.
     * @return the attribute set header
     */
    private AttributeHeader header() {
        return header;
    }
    /**
     * Returns the attribute name/value holder. 
     * @return the attribute name/value holder.
     */
    private NameReader nameReader() {
        return nameReader;
    }

    /**
     * Returns the attribute value holder.
     * @return the attribute value holder .
     */
    private ValueHolder valueHolder() {
        return valueHolder;
    }
    
    /**
     * Returns the record data holder.
     * @return the record data holder
     */
    private ChainRecord record() {
        return record;
    }

    /**
     * Returns the local id of the global id.
     * @param globalId the global id
     * @return the local id of the global id.
     */
    private int toLocal(int globalId) {
        return globalId - getOffset();
    }

    /**
     * Requests data from the model and marks the ids as missing.
     * @param localIds the local entity ids to ask data for.
     */
    private void requestLoad(int[] localIds) {
        // Null or empty input sends nothing and marks nothing.
        if (localIds == null || localIds.length == 0)
            return;
        
        int[] ids = toGlobalArray(localIds);
        manager.sendToModel(rootId, ids);
        
        MeshTopology topology = topology();
        // Ids are marked pending after the request so later misses do not trigger another request;
        // a partial load removes them again through setMissingFrom.
        for (int i = 0; i < localIds.length; i++)
            topology.addMissing(localIds[i]);
    }

    /**
     * Returns all ids as global ids.
     * @param local array of local ids
     * @return all ids as global ids
     */
    private int[] toGlobalArray(int[] local) {
        int offset = getOffset();
        int[] global = new int[local.length];
        for (int i = 0; i < local.length; i++)
            global[i] = local[i] + offset;
        
        return global;
    }
    
    /**
     * Returns the definition index for specified path and boolean flag to
     * stop when reached first definition. The id must be local.
     * @param id the starting index of search
     * @param path full hierarchy path delimited by separator 
     *      (should not contain the leaf name and value pair)
     * @param stopFirst true to stop search when find first definition
     * @return the definition string index.
     * @throws IOException when error occurred accessing data.
     * @throws MissingDataException when the index is not found in the 
     *      loaded data.
     */
    private int findIndex(int id, String path, boolean stopFirst)
        throws IOException {
        /* check the cache of definition positions first. */
        Integer data = (Integer)cache.get(path);
        // A cached position returns at once, without reading any set data or requesting anything.
        if (data != null)
            return data.intValue();
        
        String name = null;
        AttributeHeader header = header();
        ChainRecord record = record();
        
        readHeader(id, header);
        // header.first is copied out before the loop because readHeader below reuses the same
        // header object for the children.
        int chainIndex = header.first;
        MeshTopology topology = topology();
        ArrayList missingList = new ArrayList();
        int valueId = -1;
        while (chainIndex != ChainRecord.NO_INDEX) {
            readRecord(id, chainIndex, record);
            chainIndex = record.next;
            if (record.kind != LEAF_KIND)
                continue;
            
            int childId = record.index;
            // The header of set id starts at id * 8 (HEADER_SIZE bytes each); e.g. set 10 starts
            // at byte 80.
            boolean containsIndex =
                topology.contains(1, childId * 8);
            // Only a loaded child without a name/value pair is followed, and only when stopFirst
            // is false; if several exist, the last one in the chain is used.
            if (!stopFirst && containsIndex) {
                readHeader(childId, header);            
                if (header.value == UNSET_INDEX) {
                    /* a child set without a name/value pair, continue the 
                     * search there. */
                    valueId = childId;
                    continue;
                }
            }
            
            // Unloaded children are collected for one request; those already pending are left out
            // so they are not asked for twice.
            if (!containsIndex && !topology.isMissing(childId))
                missingList.add(new Integer(childId));
        }
        
        // With no child to descend into, the path is reported as not loaded; the id array may be
        // empty, and requestLoad then sends nothing.
        if (valueId == -1) {
            int[] ids = new int[missingList.size()];
            for (int i = 0; i < ids.length; i++)
                ids[i] = ((Integer)missingList.get(i)).intValue();
            throw new MissingDataException(ids);
        }
            
        int index = findIndex(valueId, path, stopFirst); 
        return index;            
    }

    /**
     * Gets attribute entry header information.
     * @param id the header index
     * @param header the header to fill info.
     */
    private void readHeader(int id, AttributeHeader header)
        throws IOException {        
        MeshTopology topology = topology();
        // Only the first byte position of the header is checked for presence.
        int offset = id * 8;
        if (topology.contains(1, offset))
            header.read(attributeSetStream().seek(offset));
        else            
            throwMissing(id);
    }

    /**
     * Gets the definition info for the raw byte position.
     * @param id the attribute set id
     * @param position the raw byte position.
     * @param reader the reader to fill info.
     */
    private void readName(int id, int position, NameReader reader) 
        throws IOException {
        if (topology().contains(2, position))
            reader.readNameValue(definitionStream().seek(position));
        else
            throwMissing(id);
    }
    
    /**
     * Gets the value for the value info.
     * @param id the id for the missing data
     * @param position the byte position for value.
     * @param valueHolder the holder to hold value reader.
     */
    private void readValue(int id, int position, ValueHolder valueHolder) 
        throws IOException {
        if (topology().contains(3, position))
            valueHolder.read(valueStream().seek(position));
        else
            throwMissing(id);
    }
    
    /**
     * Returns the chained record information.
     * @param id the id for missing data
     * @param index the index of the record
     * @param record the record data
     */
    private void readRecord(int id, int index, ChainRecord record) 
        throws IOException {
        MeshTopology topology = topology();
        // Records are RECORD_SIZE (12) bytes each; e.g. index 5 starts at byte 60.
        int offset = index * ChainRecord.RECORD_SIZE;
        if (topology.contains(4, offset))
            record.read(attributeStream().seek(offset));
        else
            throwMissing(id);
    }
    
    /**
     * Reads the record information and follows records of kind -1 to the
     * record they point to.
     * @param id the id of the attribute set
     * @param index the index of the record offset.
     * @param record the record data.
     */
    private void readRecordChained(int id, int index, ChainRecord record) 
        throws IOException {
        MeshTopology topology = topology();
        int offset = index * ChainRecord.RECORD_SIZE;
        if (topology.contains(4, offset)) {
            record.read(attributeStream().seek(offset));
            // A kind of -1 (ChainRecord.NO_INDEX) marks a redirect; the same record object is
            // refilled from the target until a non-redirect record is reached.
            if (record.kind == -1)
                readRecordChained(id, record.index, record);
        } else {
            throwMissing(id);
        }
    }

    /**
     * Throws a missing data exception 
     * @param id the id for the missing data
     */
    private void throwMissing(int id) {
        int[] ids = null;
        // An id already pending yields null ids, which requestLoad ignores, so no second request
        // is sent while the first is outstanding.
        if (!topology().isMissing(id))
            ids = new int[]{id};
        
        throw new MissingDataException(ids);        
    }
    
    /**
     * Check if attribute exists and request for load if missing.
     * @param globalIds the array of ids to load from the model.
     * @return true if loaded false otherwise.
     */
    public boolean ensureLoaded(int[] globalIds) {
        if (globalIds == null || globalIds.length == 0)
            return true;
    
        MeshTopology topology = topology();
        if (topology.isFullyLoaded())
            return true;
    
        /* a single NO_ENTITY id requests everything. */
        if (globalIds.length == 1 && globalIds[0] == NO_ENTITY) {
            // A single NO_ENTITY id is sent on as a request and is reported as not loaded until
            // the topology is fully loaded.
            manager.sendToModel(rootId, globalIds);
            return false;
        }
    
        int[] localIds = toLocalArray(globalIds);
        boolean okToAdd = true;
        ArrayList missing = new ArrayList(localIds.length);

        
        for (int i = 0; i < localIds.length; i++) {
            boolean contained = topology.contains(1,
                                                  localIds[i] * 8);
            // Only ids that are neither loaded nor already pending are requested; pending ids
            // still make the result false.
            if (!contained && !topology.isMissing(localIds[i]))
                missing.add(new Integer(localIds[i]));
                
            okToAdd = okToAdd && contained;
        }
        
        if (missing.size() > 0) {
            int[] data = new int[missing.size()];
            for (int i = 0; i < missing.size(); i++)
                data[i] = ((Integer)missing.get(i)).intValue();

            requestLoad(data);
        }
        
        return okToAdd;
    }
    
    /**
     * Returns local ids for specified global ids.
     * @param global the global ids to change to local ids.
     * @return the local id reference to specified global ids.
     */
    private int[] toLocalArray(int[] global) {
        int offset = getOffset();
        int[] local = new int[global.length];
        for (int i = 0; i < global.length; i++)
            local[i] = global[i] - offset;
        
        return local;
    }
    
    /**
     * Returns true if the data of every specified id is loaded.
     * @param globalIds the array of ids to check.
     * @return true if every item specified is loaded false otherwise.
     */
    public boolean isLoaded(int[] globalIds) {
        MeshTopology topology = topology();
        if (topology.isFullyLoaded())
            return true;
        
        if (globalIds.length == 1 && globalIds[0] == NO_ENTITY)
            return false;
        
        boolean okToAdd = true;
        for (int i = 0; i < globalIds.length; i++) {
            // Only the header slot of each id is checked, not the records or values it links to.
            if (!topology.contains(1, toLocal(globalIds[i]) * 8)) {
                okToAdd = false;
                break;
            }
        }
            
        return okToAdd;
    }
    
    /**
     * Returns true if the pattern matches any of the value in this model. 
     * @param globalId the global id of the entity
     * @param pattern the string pattern to match attribute value 
     *      (converted to uppercase)
     * @return true if attribute data match the specified string e.g., "YELLOW"
     */
    public boolean matches(int globalId, String pattern) {
        boolean result = false;
        try {
            // The cache belongs to this loader and is cleared for each call, so it only holds
            // entries of the current search.
            IntHashtable searchCache = searchCache();
            /* drop the results of earlier searches. */
            searchCache.clear();
            // Both pattern and values are upper-cased, so matching is a case-insensitive substring
            // test.
            result = matchesSearch(toLocal(globalId), pattern.toUpperCase(),
                searchCache);
        } catch (MissingDataException e) {
            // Missing data is requested and the call reports no match; a later call can succeed
            // once the data has loaded.
            requestLoad(e.getIds());
        } catch (IOException e) {
            Messages.error("Exception while searching 3D " +
                "attribute for " + pattern, e);
        }

        return result;
    }

    /**
     * Returns the instance of the cache for searches.
     * @return the instance of the cache for searches.
     */
    private IntHashtable searchCache() {
        if (searchCache == null)
            searchCache = new IntHashtable();
        
        return searchCache;
    }
    
    /**
     * Returns true if the pattern matches any of the value in this attribute
     * set.
     * @param id the id of the attribute set
     * @param pattern the string pattern to match attribute value
     * @param cache the data structure to cache the search to avoid searching
     *      values that were searched before.
     * @return true if attribute data match the specified string e.g., "YELLOW"
     */
    private boolean matchesSearch(int id, String pattern, IntHashtable cache) 
        throws IOException {
        AttributeHeader header = header();
        ChainRecord record = record();
        ValueHolder holder = valueHolder();
        
        int valueId = -1;

        // header, record and holder are shared and are overwritten by the recursive calls below,
        // so each field needed later is copied into a local first.
        readHeader(id, header);
        int chainIndex = header.first;
        boolean result = false;
        while (chainIndex != ChainRecord.NO_INDEX && !result) {
            readRecord(id, chainIndex, record);

            // The next link is saved before readRecordChained can overwrite the shared record with
            // its redirect target; reading it afterwards would follow the target's chain instead.
            chainIndex = record.next;
            if (record.kind == ChainRecord.NO_INDEX)
                readRecordChained(id, record.index, record);
            
            // The search cache is keyed by the record kind, not by the value text.
            int index = record.kind;
            int recordIndex = record.index;        
            if (index == LEAF_KIND) {
                int childId = recordIndex;
                readHeader(childId, header);
                if (header.value == UNSET_INDEX) {
                    // child set without a value, searched last
                    valueId = childId;
                    continue;
                } 
                
                // Child sets with a name/value pair are searched without the cache, so their
                // matches are never discarded.
                result = matchesSearch(childId, pattern, null);
                continue;
            } 
                
            readValue(id, recordIndex, holder);
            if (holder.value != null) {
                result = holder.value.toString().toUpperCase().indexOf(pattern)
                    != -1;
                // A match on a kind already seen in this search is discarded and the walk goes on
                // with the next record.
                if (result && cache != null && cache.containsKey(index)) {
                    result = false;
                    continue;
                }
                
                if (cache != null)
                    cache.put(index, Boolean.TRUE);
            }
        }
           
        /* found nothing, search the child set without a value */
        if (!result && valueId != -1)
            result = matchesSearch(valueId, pattern, cache);
        
        return result;
    }
    
    /**
     * Returns the value of specified attribute path on entity separated by 
     * the separator where the leaf kind is definition.
     * @param globalId the global id of the entity
     * @param key the attribute path
     * @return the value as defined in key path, or null if not found.
     */
    public Object getValue(int globalId, Object key) {
        Object result = null;
        try {
            // NO_ENTITY returns null without a lookup or a request; key must be a String.
            if (globalId != NO_ENTITY)
                result = lookup(toLocal(globalId), (String)key);
            // else do nothing, will return null when global id is not set.
        } catch (MissingDataException e) {
            requestLoad(e.getIds());
        } catch (IOException e) {
            Messages.error("Exception while reading " +
                "3D attribute data", e);
        }
        
        return result;
    }

    /**
     * Returns the value of specified attribute path where the leaf kind is 
     * definition.
     * @param id the local id
     * @param key the attribute path delimited by separator
     * @return the value as defined in key path, or null if not found.
     * @throws IOException if error occurred reading internal data.
     */
    private Object lookup(int id, String key) throws IOException {
        MeshTopology topology = topology();

        boolean bcontainsSeparator = true;
        // Only the first separator splits the path, and one at position 0 counts as none. Example:
        // "COLOR:VCET:NAME" gives startIndex 5; "COLOR" is resolved here and "NAME", starting at 5
        // + 6 = 11, is looked up in the child set.
        int startIndex = key.indexOf(SEPARATOR);
        bcontainsSeparator = startIndex > 0;

        int index = UNSET_INDEX;
        // With a separator, findIndex stops at the first definition; without one it may descend
        // through child sets lacking a name/value pair.
        if (bcontainsSeparator)
            index = findIndex(id, key.substring(0, startIndex), true);
        else
            index = findIndex(id, key, false);

        // findIndex overwrites the shared header and record, so this set's header must be read
        // only after it returns.
        AttributeHeader header = header();
        ChainRecord record = record();
        NameReader name = nameReader();
        ValueHolder holder = valueHolder();
        
        /* search for specified entry. */
        int valueId = UNSET_INDEX;

        readHeader(id, header);
        int chainIndex = header.first;
        Object value = null;
        // The walk stops at the first non-null value; a matching record whose value is null lets
        // it continue.
        while (chainIndex != ChainRecord.NO_INDEX && value == null) {
            readRecord(id, chainIndex, record);
            chainIndex = record.next;
            /* extract value of discovered record */
            if (record.kind == ChainRecord.NO_INDEX)
                readRecordChained(id, record.index, record);
                 
            int kind = record.kind;
            int position = record.index;    
            // A child set is entered only when a separator is present and its header value equals
            // the index resolved for the first segment; the rest of the path is looked up there.
            if (kind == LEAF_KIND) {
                int childId = position;
                readHeader(childId, header);
                if (header.value == UNSET_INDEX) {
                    /* a child set with no name/value pair, searched last. */
                    valueId = childId;
                    continue;
                } 
                
                /* descend with the rest of the path when the child's 
                 * definition matches the first path segment. */  
                if (bcontainsSeparator && (index == header.value))
                    value = lookup(childId, 
                        key.substring(startIndex + SEPARATOR.length()));
                else
                    continue;
            } else {
                /* leaf values only match a path without separator. */
                if (bcontainsSeparator || (index != kind))
                    continue;
                
                // A plain record matches only a key without separator, and only when its kind
                // equals the index resolved for the whole key.
                readValue(id, position, holder);
                value = holder.value;
            }
        }
        
        // A child set without a name/value pair is searched last, with the full key.
        if (value == null && valueId != UNSET_INDEX)
            value = lookup(valueId, key);
        
        return value;
    }
    
    /**
     * Defines a type of exception that denotes missing data.
     */
    private class MissingDataException extends RuntimeException {
        private int[] ids;
        
        /**
         * Constructs an exception with specified ids to request from the model.  
         * @param ids the array of ids for missing data.
         */
        public MissingDataException(int[] ids) {
            this.ids = ids;
        }

        /**
         * Returns the array of ids for missing data.  
         * @return the array of ids for missing data.  
         */
        public int[] getIds() {
            return ids;
        }
    }
    
    /**
     * Defines a class that has attribute stream topology info.
     */
    private class MeshTopology {
        /** Reused to indicate unused page */
        private static final int NO_COUNT = -1;
        /** This indicates missing block */
        private static final int NO_BLOCK = -1;
        /** Number of pages in the string table handler */
        private int count2;
        /** Number of pages in the set table handler */
        private int count1;
        /** Number of pages in the values table handler */
        private int count3;
        /** Number of pages in the chain table handler */
        private int count4;
        /** The page size currently used by the model */
        private int blockSize;
        private boolean fullyLoaded = false;
        
        /**
         * Per page, the number of bytes loaded so far for kinds 1 to 4; a page is complete when
         * its entry equals blockSize.
         */
        private int[] array2;
        private int[] array1;
        private int[] array3;
        private int[] array4;
        
        /**
         * Ids requested from the model and not yet reported loaded.
         */
        private ArrayList missing;
        
        /**
         * Constructs a MeshTopology 
         */
        public MeshTopology() {
            count2 = NO_COUNT;
            count1 = NO_COUNT;
            count3 = NO_COUNT;
            count4 = NO_COUNT;
            
            array2 = new int[0];
            array1 = new int[0];
            array3 = new int[0];
            array4 = new int[0];
            
            missing = new ArrayList();
            blockSize = NO_BLOCK;
        }

        /**
         * Set the size of pages.
         * @param blockSize the size of the pages of the attribute set data.
         */
        public void setBlockSize(int blockSize) {
            this.blockSize = blockSize;
        }
        
        /**
         * Enlarges the byte page size to count entries.
         * @param type the byte page type        
         * @param count the number of entries 
         */
        public void ensureCapacity(int type, int count) {
            switch (type) {
            case 2:
                array2 = grow(array2, count);
                break;
                
            case 1:
                array1 = grow(array1, count);
                break;
                
            case 3:
                array3 = grow(array3, count);
                break;

            case 4:
                array4 = grow(array4, count);
                break;
            }
        }
        
        /**
         * Enlarges current byte page array to new capacity 
         * @param current the current data
         * @param newCapacity the new capacity after resize
         */
        private int[] grow(int[] current, int newCapacity) {
            // Arrays never shrink; existing counts are kept and new slots start at 0, so a resize
            // never drops loaded data.
            if (current == null) {
                current = new int[newCapacity];
                clearFrom(current, 0);
            } else if (current.length < newCapacity) {
                int[] enlarged = new int[newCapacity];
                System.arraycopy(current, 0, enlarged, 0, current.length);
                clearFrom(enlarged, current.length);
                current = enlarged;
            }
            
            return current;
        }
        
        /**
         * Sets the count of pages with specified type.
         * @param type the page type whose count will be set
         * @param count the count value.
         */
        public void setCount(int type, int count) {
            switch (type) {
            case 2:
                count2 = count;
                break;
                
            case 1:
                count1 = count;
                break;
                
            case 3:
                count3 = count;
                break;

            case 4:
                count4 = count;
                break;
            }
        }
                
        /**
         * Returns the number of page slots for specified page type.
         * @param type the page type
         * @return the number of page slots for specified page type.
         */ 
        public int getCount(int type) {
            int count = NO_COUNT;
            switch (type) {
            case 2:
                count = count2;
                break;
                
            case 1:
                count = count1;
                break;
                
            case 3:
                count = count3;
                break;

            case 4:
                count = count4;
                break;
            }
            
            return count;
            
        }

        /**
         * Returns the size of the blocks.
         * @return the block size
         */
        public int getBlockSize() {
            return blockSize;
        }
        
        /**
         * Clears byte page array from specified index
         * @param array the byte page count array to clear
         * @param start the starting index to clear the array down to its size
         */
        private void clearFrom(int[] array, int start) {
            for (int i = start; i < array.length; i++)
                array[i] = 0;
        }
        
        /**
         * Adds the value of delta to the current value at index for the specified
         * page type.
         * @param type the page type whose byte count will be added with delta.
         * @param index the byte page index
         * @param delta the value added to byte count
         */
        public void add(int type, int index, int delta) {
            int[] array = arrayOf(type);
            
            // The resulting count must stay within blockSize; readPages checks the size before
            // calling this.
            array[index] += delta;
        }
        
        /**
         * Returns the byte counts of the pages for specified type
         * @param type the stream data type
         * @return the byte counts of the pages for specified type
         */
        private int[] arrayOf(int type) {
            // Only types 1 to 4 are known; any other type gives null.
            int[] array = null;
            switch (type) {
            case 2:
                array = array2;
                break;
                
            case 1:
                array = array1;
                break;
                
            case 3:
                array = array3;
                break;
                
            case 4:
                array = array4;
                break;
            }
            
            return array;
        }
        
        /**
         * Returns true if specified byte position is inside the byte page 
         * boundaries.
         * @param type the page data type 
         * @param position the byte position in stream data specified 
         * @return true if specified byte position is inside the byte page
         */
        public boolean contains(int type, int position) {
            // A full load makes every position present, even beyond the page arrays.
            if (fullyLoaded)
                return true;
            
            if (blockSize == NO_BLOCK)
                return false;
            
            // Example: blockSize 1024, position 2100 lies in page 2, which starts at 2048; with 60
            // bytes used it is present since 2100 < 2108.
            int index = position / blockSize;            
            int[] array = arrayOf(type);
            if (index >= array.length)
                return false;
            
            /* complete only when array is filled to page size. */
            /* otherwise the position must lie within the loaded part of 
             * the page. */
            if (array[index] == blockSize)
                return true;
            else
                return position < (index * blockSize + array[index]);
        }
        
        /**
         * Returns the number of bytes down a page specified for specified type
         * data
         * @param type the stream data type
         * @param index the page index
         * @return the number of bytes down a page specified for specified type
         *      data
         */
        public int get(int type, int index) {
            int[] array = arrayOf(type);
            return array[index];
        }

        /**
         * Controls the full load flag.
         * @param fullyLoaded true indicates all pages loaded, false otherwise.  
         */
        public void setFullyLoaded(boolean fullyLoaded) {
            this.fullyLoaded = fullyLoaded;
        }
        
        public boolean isFullyLoaded() {
            return fullyLoaded;
        }

        /**
         * Returns true if the id is missing.
         * @param id the id of the attribute.
         * @return true if the id is missing.
         */
        public boolean isMissing(int id) {
            // Linear search over boxed ids.
            return missing.contains(new Integer(id));
        }

        /**
         * Inserts an id into the missing array
         * @param id the id to add to missing.
         */
        public void addMissing(int id) {
            missing.add(new Integer(id));
        }

        /**
         * Remove the specified entries from the missing list
         */
        public void setMissingFrom(int[] list) {
            if (list == null || list.length == 0)
                return;
            
            for (int i = 0; i < list.length; i++)
                missing.remove(new Integer(list[i]));
        }
    }
    
    /**
     * Holds a typed attribute value read from the value stream.
     */
    private class ValueHolder {
        public Object value;
        
        public void read(DataInput stream) throws IOException {
            // The first byte is a type tag that tells ValueReader how to read the rest.
            value = ValueReader.readValue(stream.readByte(), stream);
        }
    }
    
    /**
     * Defines a class that binds the name with string entries.
     */
    private class NameReader {
        public String name;
        public String value;
        
        /**
         * Reads the name and string from current position of specified stream.
         * @param stream the data stream to read name and value pair
         */
        public void readNameValue(DataInput stream) throws IOException {
            name = ValueReader.readString(stream);
            value = ValueReader.readString(stream);
        }

        /**
         * Reads the name and skip value from current position of specified 
         * stream.
         * @param stream the data stream to read name, skip value pair
         */
        public void readNameSkip(DataInput stream) throws IOException {;
            name = ValueReader.readString(stream);            // get the string name
            // The value is stored as a count followed by two bytes per character, so it is skipped
            // as 2 * size bytes without being read.
            int size = stream.readInt();    // get the string length
            stream.skipBytes(2 * size);     // skip the string
        }
        
    }

    /**
     * Defines a class having information about chained definition.
     */
    private class ChainRecord {
        /** Flag to indicate end of chain */
        public static final int NO_INDEX = -1;  // indicates end of chain
        /** The hierarchy record size */
        public static final int RECORD_SIZE = 12;

        /** Type flag to indicate about leaf or another use depending on code */
        public int kind;
        /** Index of the child attribute set or value position */
        public int index;
        /** The next record in the chain */
        public int next;

        /**
         * Reads the attribute hierarchy record from a data position
         * @param stream the data stream
         */
        public void read(DataInput stream) throws IOException {
            // Three 4-byte ints, matching RECORD_SIZE of 12.
            kind = stream.readInt();
            index = stream.readInt();
            next = stream.readInt();
        }
    }
    
    /**
     * Defines a class to hold the header of an attribute set entry: a
     * value field and the index of the first record.
     */
    private class AttributeHeader {
        /** The attribute set offset size */
        public static final int HEADER_SIZE = 8;

        /** Name/value field */
        public int value;
        /** The first record index */
        public int first;

        /**
         * Reads an attribute set entry.
         * @param stream the data stream to read
         */
        public void read(DataInput stream) throws IOException {
            // Two 4-byte ints, matching HEADER_SIZE of 8, which is why set ids are multiplied by 8
            // when seeking.
            value = stream.readInt();
            first = stream.readInt();
        }
    }
}
