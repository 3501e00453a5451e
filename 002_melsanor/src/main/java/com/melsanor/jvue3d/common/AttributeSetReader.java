/*
 * Reads compressed attribute streams for 3D entities and answers value lookups and text searches
 * against them. loadAttributes reads the name/index map first, then builds or extends entity type
 * definitions from each definition stream, then inflates each requested attribute set and appends
 * its raw bytes to one shared RenderContext buffer. loadedSetOffsets records where each set starts
 * in that buffer. getAttribute and hasAttribute turn an entity index into a set key by subtracting
 * the attribute set ID offset, seek to that set and walk its groups of typed values. When a set is
 * not loaded yet, removeIndices asks the entity provider to fetch it, so lookups give null or
 * false until a later loadAttributes call stores it.
 */
package com.melsanor.jvue3d.common;

import com.melsanor.core.AttributeData;
import com.melsanor.io.ConvertedInputStream;
import com.melsanor.io.RenderContext;
import com.melsanor.io.StreamSource;
import com.melsanor.jvue3d.VueEntity;
import com.melsanor.jvue3d.VueEntityAttributes;
import com.melsanor.jvue3d.VueEntityDefinitionAttribute;
import com.melsanor.util.Messages;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.zip.Inflater;
import java.util.zip.InflaterInputStream;

/**
 * Every loaded set for one stream source lives in a single growing buffer, so an offset in
 * loadedSetOffsets only has meaning against that buffer.
 */
class AttributeSetReader implements AttributeStore
{
    /** Marks an attribute set ID offset that has not been set. */
    public static final int INVALID_OFFSET = -1;

    public final static int TYPE_ONE = 1;

    public final static int TYPE_TWO = 2;

    /**
     * These level values double as entity type IDs in the two type maps below, where WIRE, FACE,
     * EDGE, VERTEX and PMI use the literal IDs 5 to 9.
     */
    public final static int LEVEL_ROOT = 0;

    public final static int LEVEL_PAGE = 1;

    public final static int LEVEL_ASSEMBLY = 2;

    public final static int LEVEL_PART = 3;

    public final static int LEVEL_BODY = 4;

    /** Index of associated attribute stream/set. */
    private int attrSetIdOffset = INVALID_OFFSET;

    /** special assigned entity attributes that contain AGILE Property data
     *  whose names are unknown and variable beforehand so prefix to find them
     */
    private static final String AGILE_KEYWORD =  "AGILE"; //$NON-NLS-1$

    /**
     * Stream attributes whose names start with this prefix are left out of entity definitions by
     * readAttributeDefinitions.
     */
    private static final String RESERVED_ATTRIBUTE_PREFIX = "__PRC_RESERVED_ATTRIBUTE_"; //$NON-NLS-1$

    /** Source of data streams, each attribute stream is an entry. */
    private StreamSource streamSource;

    /** Indicates if the stream has been read */
    private boolean attributeMapLoaded = false;

    /** Map attribute names (Strings) to indices (int) */
    private HashMap nameToIndex = null;

    /** Map indices (Integers) to Strings */
    private HashMap indexToName = null;

    /** Map of attribute set IDs to their offset in the attribute buffer */
    private HashMap loadedSetOffsets = null;

    /** The next usable offset into the attribute buffer */
    private int nextDataOffset = 0;

    /** Buffer used to hold attribute set when it is being read in */
    private RenderContext attributeBuffer = null;

    public boolean changed = false;

    /** Entity provider, part of viewed VueEntity tree. */
    private EntityProvider entityProvider;

    /** The offset of the entity IDs embedded in VueEntities. */
    private int entityOffset;

    /**
     * Maps type names to numeric entity type IDs; TYPE_ID_TO_NAME holds the inverse pairs, and
     * both must be kept in step when a type is added.
     */
    static final HashMap TYPE_NAME_TO_ID = new HashMap();

    static final HashMap TYPE_ID_TO_NAME = new HashMap();

    static 
    {
        TYPE_NAME_TO_ID.put("BODY", new Integer(LEVEL_BODY)); //$NON-NLS-1$
        TYPE_NAME_TO_ID.put("ASSEMBLY", new Integer(LEVEL_ASSEMBLY)); //$NON-NLS-1$
        TYPE_NAME_TO_ID.put("PART", new Integer(LEVEL_PART)); //$NON-NLS-1$
        TYPE_NAME_TO_ID.put("WIRE", new Integer(6)); //$NON-NLS-1$
        TYPE_NAME_TO_ID.put("FACE", new Integer(7)); //$NON-NLS-1$
        TYPE_NAME_TO_ID.put("EDGE", new Integer(8)); //$NON-NLS-1$
        TYPE_NAME_TO_ID.put("PAGE", new Integer(LEVEL_PAGE)); //$NON-NLS-1$
        TYPE_NAME_TO_ID.put("VERTEX", new Integer(9)); //$NON-NLS-1$
        TYPE_NAME_TO_ID.put("PMI", new Integer(5)); //$NON-NLS-1$
        TYPE_ID_TO_NAME.put(new Integer(LEVEL_BODY), "BODY"); //$NON-NLS-1$
        TYPE_ID_TO_NAME.put(new Integer(LEVEL_ASSEMBLY), "ASSEMBLY"); //$NON-NLS-1$
        TYPE_ID_TO_NAME.put(new Integer(6), "WIRE"); //$NON-NLS-1$
        TYPE_ID_TO_NAME.put(new Integer(LEVEL_PART), "PART"); //$NON-NLS-1$
        TYPE_ID_TO_NAME.put(new Integer(7), "FACE"); //$NON-NLS-1$
        TYPE_ID_TO_NAME.put(new Integer(8), "EDGE"); //$NON-NLS-1$
        TYPE_ID_TO_NAME.put(new Integer(LEVEL_PAGE), "PAGE"); //$NON-NLS-1$
        TYPE_ID_TO_NAME.put(new Integer(9), "VERTEX"); //$NON-NLS-1$
        TYPE_ID_TO_NAME.put(new Integer(5), "PMI"); //$NON-NLS-1$
    }

    /**
     * All maps start empty and the value buffer is created lazily. entityOffset is added to
     * definition IDs to find their entities, and it is passed back to the provider when sets are
     * requested.
     */
    public AttributeSetReader(StreamSource streamSource, int entityOffset, EntityProvider entityProvider)
    {
        this.streamSource = streamSource;
        this.entityOffset = entityOffset;
        this.entityProvider = entityProvider;

        this.nameToIndex = new HashMap();
        this.indexToName = new HashMap();
        this.loadedSetOffsets = new HashMap();
    }

    /**
     * Reads a header of two ints, the second being the declared stream size, and checks that size
     * against the buffer. It then wraps the remaining bytes of the same stream in a zlib
     * InflaterInputStream, carrying over the byte order detected while reading the header. Returns
     * null when the size check fails or reading the header throws.
     */
    private final static ConvertedInputStream inflateStream(byte[] buffer) 
    {
        ByteArrayInputStream bais;
        ConvertedInputStream cis;

        try
        {
            bais = new ByteArrayInputStream(buffer);
            cis = new ConvertedInputStream(bais, true, true);
            // read attribute stream HEADER
            cis.readInt();
            // For example, a header declaring 500 bytes in a 400-byte buffer fails the check below
            // and yields null.
            int streamSize = cis.readInt();
            boolean converted = cis.isConverted();
            
            if (streamSize > buffer.length)
            {
                Messages.error("Invalid compressed stream, aborting.\n" + //$NON-NLS-1$
                        "Buffer size is maller than compressed stream size " + //$NON-NLS-1$
                        streamSize + ">" + buffer.length); //$NON-NLS-1$
                return null;
            }

            // Reading continues from bais after the eight header bytes, so the inflater sees only
            // the compressed body; 1024 is the inflater's read buffer size.
            InflaterInputStream iis = new InflaterInputStream(
                    bais, new Inflater(), 1024);

            return new ConvertedInputStream(iis, converted, false);
        }
        catch(IOException e)
        {
            Messages.error("Error while reading compressed stream data", e); //$NON-NLS-1$
            return null;
        }
    }

    /**
     * Inflates the map stream (data kind 4, id 0), which holds a count followed by name/index
     * pairs, and fills both lookup maps. Parse errors are logged, not thrown, so a truncated map
     * keeps the entries read so far; attributeMapLoaded is set either way.
     */
    private void readAttributeMap(AttributeData attribs) throws IOException
    {
        byte[] buffer = attribs.getData(4, 0);
        ConvertedInputStream iis = inflateStream(buffer);

        try
        {
            int mapSize = iis.readInt();

            for(int i = 0; i < mapSize; i++)
            {
                String propertyName = StreamUtil.readString(iis);
                int propertyIndex = iis.readInt();

                // A repeated name or index overwrites the earlier entry, so the two maps can
                // disagree when the stream holds duplicates.
                this.nameToIndex.put(propertyName, propertyIndex);
                this.indexToName.put(propertyIndex, propertyName);
            }
        }
        catch(Exception e)
        {
            Messages.error("Exception while parsing attribute map.", e); //$NON-NLS-1$
        }
        finally
        {
            this.attributeMapLoaded = true;
            if(iis != null)
                iis.close();
        }
    }

    /**
     * For each loaded set ID, finds its entity (ID plus entityOffset) and gets or creates the
     * definition for that entity's type. It then adds an attribute definition for each named
     * attribute in the set's stream. Values are read only to move past them; the type of the last
     * value decides each attribute's data type.
     */
    private void readAttributeDefinitions(AttributeData attribs) 
    throws IOException 
    {
        byte[] buffer;
        ConvertedInputStream iis;
        
        int[] definitionOffsets = attribs.getLoadedAttributeSets();

        for(int i = 0; definitionOffsets != null && i < definitionOffsets.length; i++)
        {
            int definitionID = definitionOffsets[i];

            VueEntity entity = this.entityProvider.getEntityTree().getEntity(definitionID + this.entityOffset);
            
            if(entity != null)
            {
                // An entity type ID that is not in TYPE_ID_TO_NAME gives a null type name here.
                String entityType = (String)TYPE_ID_TO_NAME.get(entity.getType());
                EntityDefinition definition = (EntityDefinition)this.entityProvider.getEntityTree().getEntityDefinition(entityType);
                
                // A new definition starts with seven standard attributes, all with flags 6, so
                // each type gets them once before any stream attributes are appended.
                if(definition == null)
                {
                    definition = new EntityDefinition(entityType, (byte)4);
                    int flags = 6;
                    definition.addAttribute(new EntityDefinitionAttribute((String)VueEntityAttributes.ATTRIB_RENDERMODE, (byte)1, (short)flags));
                    definition.addAttribute(new EntityDefinitionAttribute((String)VueEntityAttributes.ATTRIB_NAME, (byte)12, (short)flags));
                    definition.addAttribute(new EntityDefinitionAttribute((String)VueEntityAttributes.ATTRIB_VISIBILITY, (byte)11, (short)flags));
                    definition.addAttribute(new EntityDefinitionAttribute((String)VueEntityAttributes.ATTRIB_COLOR, (byte)19, (short)flags));
                    definition.addAttribute(new EntityDefinitionAttribute((String)VueEntityAttributes.ATTRIB_MISSING_XREF, (byte)12, (short)flags));
                    definition.addAttribute(new EntityDefinitionAttribute((String)VueEntityAttributes.ATTRIB_DENSITY_VALUE, (String)VueEntityAttributes.ATTRIB_DENSITY, (byte)12, (short)flags));
                    definition.addAttribute(new EntityDefinitionAttribute((String)VueEntityAttributes.ATTRIB_IDENTIFIER, (byte)12, (short)flags));
                    definition.setRootID(attribs.getRootID());
                    this.entityProvider.getEntityTree().addEntityDefinition(definition);
                }
                
                // Data kind 3 holds the attribute set stream for this ID; loadAttributes reads the
                // same kind for the value data.
                buffer = attribs.getData(3, definitionID);

                if(buffer != null)
                {
                    iis = inflateStream(buffer);
                    
                    try
                    {
                        // The header holds a marker and the set ID, neither used here, followed by
                        // the flag that says whether definitions follow.
                        int endianCheck = iis.readInt();
                        int set_id = iis.readInt();
                        
                        // the definitions are only present when the flag is set
                        if (iis.readBoolean()) 
                        {
                            int definitionCount = iis.readInt();
                            
                            for(int j = 0; j < definitionCount; j++)
                            {
                                String name = null;

                                byte nameOptions = iis.readByte();

                                // Name option 1 carries an int that is skipped and leaves name
                                // null, so the attribute is parsed but not added. Option 2 is an
                                // index into the map read by readAttributeMap.
                                if(nameOptions == 1)
                                    iis.readInt();
                                else if(nameOptions == 2)
                                {
                                    int nameIndex = iis.readInt();
                                    name = (String)this.indexToName.get(nameIndex);
                                }
                                else
                                    continue; // unknown type, we gave up
                                
                                // Stays 0 when typeCount is 0; otherwise the last value wins, so
                                // an int followed by a string yields 12.
                                int dataType = 0;
                                int typeCount = iis.readInt();

                                for(int k = 0; k < typeCount; k++)
                                {
                                    // Value codes: 1 (int) and 3 (color) map to data type 1, 2
                                    // (float) to 9 and 4 (string) to 12. The value itself is
                                    // consumed so that later reads stay aligned.
                                    short type = iis.readShort();
                                    
                                    switch(type)
                                    {
                                    case 1: // int
                                    {
                                        iis.readInt();
                                        dataType = 1;
                                        break;
                                    }
                                    case 2: // float
                                    {
                                        dataType = 9;
                                        iis.readDouble();
                                        break;
                                    }
                                    case 3: // color
                                    {
                                        dataType = 1;                                        
                                        iis.readInt();
                                        break;
                                    }
                                    case 4: // string
                                    {
                                        dataType = 12;
                                        // A string value is present only when its leading flag is
                                        // true.
                                        if(iis.readBoolean())
                                            StreamUtil.readString(iis);
                                        break;
                                    }
                                    default:
                                    {
                                        Messages.error("Unsupported attribute type " + type); //$NON-NLS-1$
                                    }
                                    }
                                }
                                //check if the definitions have already been added 
                                if (name != null && definition.findAttribute(name) == null )
                                {
                                    // reserved attribute names are skipped
                                    if (!name.startsWith(RESERVED_ATTRIBUTE_PREFIX))
                                    {
                                        // Stream attributes get flags 7, while the standard
                                        // attributes added above get 6.
                                        int flags = 7;

                                        definition.addAttribute(new EntityDefinitionAttribute(name, (byte)dataType, (short)flags));

                                        // check for custom Agile attributes and add AGILE_PROPERTIES as
                                        // a legitimate attribute which can (in wrapper) be used to grab the Agile stuff)
                                        if (name.toUpperCase().contains(AGILE_KEYWORD) &&
                                        	(definition.findAttribute(VueEntityAttributes.ATTRIB_FILE_PROPERTIES.toString()) == null))
                                        {
                                        	// Added at most once per definition, as a placeholder
                                        	// with data type 0, so that getAttribute can return
                                        	// all of the entity's attribute values under this
                                        	// name.
                                        	definition.addAttribute(new EntityDefinitionAttribute(VueEntityAttributes.ATTRIB_FILE_PROPERTIES.toString(),
                                    				(byte)0, (short)flags));
                                        }
                                    }
                                }
                            }
                        } // ends reading attribute definition stream
                    }
                    catch(Exception e)
                    {
                        Messages.error("Exception while updating attribute definition.", e); //$NON-NLS-1$
                    }
                    finally
                    {
                        this.attributeMapLoaded = true;
                        if(iis != null)
                            iis.close();
                    }
                }
            }
        }
    }

    /**
     * @see com.melsanor.jvue3d.common.AttributeStore#loadAttributes(AttributeData)
     */
    @Override
    public void loadAttributes(AttributeData attribs) throws IOException
    {
        byte[] buffer;
        ConvertedInputStream iis;
        
        // read map
        readAttributeMap(attribs);

        // read definitions
        readAttributeDefinitions(attribs);

        // The offset is taken from the data only when none has been set, so an earlier setIndex
        // call is kept. Every set key used in lookups is an entity index minus this offset.
        if(this.attrSetIdOffset == INVALID_OFFSET)
            this.attrSetIdOffset = attribs.getAttrSetIDOffset();

        // All requested sets share one buffer, and each new set is appended at nextDataOffset.
        RenderContext buffer_rc = getAttributeBuffer();

        int[] setOffsets = attribs.getRequestedAttributeSets();
        
        for(int i = 0; setOffsets != null && i < setOffsets.length; i++)
        {
            int setOffset = setOffsets[i];

            buffer = attribs.getData(3, setOffset);

            if(buffer != null)
            {
                new ByteArrayInputStream(buffer);

                iis = inflateStream(buffer);
                if(iis == null)
                    continue;

                // The shared buffer switches to little-endian once any set reports a converted
                // byte order, and it stays that way for later sets.
                if(iis.isConverted())
                    buffer_rc.setByteOrder(ByteOrder.LITTLE_ENDIAN);

                try
                {
                    // read attribute stream
                    int endianCheck = iis.readInt();
                    // The second header int is the byte length of the set's body, which is copied
                    // verbatim into the shared buffer.
                    int anotherOffset = iis.readInt();
                    // Rejects negative lengths and lengths that would push nextDataOffset past
                    // Integer.MAX_VALUE. For example, with nextDataOffset at 100, any length above
                    // MAX_VALUE minus 100 is refused.
                    if(anotherOffset < 0 || anotherOffset > Integer.MAX_VALUE - this.nextDataOffset)
                    {
                        throw new IOException("Invalid attribute set size (" + anotherOffset //$NON-NLS-1$
                                              + ") when reading attribute stream"); //$NON-NLS-1$
                    }
                    // A set that is already loaded is skipped, so repeated requests do not append
                    // duplicate copies; its stream is still closed in finally.
                    if(this.loadedSetOffsets.get(setOffset) == null)          
                    {
                        // all attribute sets are appended to one buffer
                        int dataOffset = this.nextDataOffset;
                        // For example, sets of 40 and 60 bytes loaded in turn start at 0 and 40,
                        // which leaves nextDataOffset at 100.
                        this.loadedSetOffsets.put(setOffset, dataOffset);

                        buffer_rc.readFrom(iis, anotherOffset, dataOffset);
                        this.nextDataOffset += anotherOffset;
                    }
                }
                catch(Exception e)
                {
                    Messages.error("Exception while reading attribute data.", e); //$NON-NLS-1$
                }
                finally
                {
                    this.attributeMapLoaded = true;
                    iis.close();
                }
            }
        }
    }
    
    /**
     * @see com.melsanor.jvue3d.common.AttributeStore#getAttribute(int, Object)
     */
    @Override
    public Object getAttribute(int index, Object name)
    {
        // The request only starts a load, so a set that is not yet loaded makes the lookup below
        // return null on this call.
        try
        {
            this.removeIndices(new int[] {index});
            // This name has no stored value of its own. Instead it collects every other attribute
            // of the entity type's definition that has a value into a map of name to string, or
            // returns null when none has one or the definition lacks the placeholder.
            if (VueEntityAttributes.ATTRIB_FILE_PROPERTIES.equals(name)) {
            	// Unlike readAttributeDefinitions, the index is used here as the entity ID without
            	// adding entityOffset.
            	VueEntity entity = this.entityProvider.getEntityTree().getEntity(index);
            	if (entity != null) 
                {
                    String entityType = (String)TYPE_ID_TO_NAME.get(entity.getType());
                    EntityDefinition definition = (EntityDefinition)this.entityProvider.getEntityTree().getEntityDefinition(entityType);
                    if ((definition != null) && 
                    	(definition.findAttribute(VueEntityAttributes.ATTRIB_FILE_PROPERTIES.toString()) != null)) {
                    	HashMap result = null;
						//enumerate through all attribute definitions (excluding FILE_PROPERTIES) and compose HashMap
                    	for (Enumeration attribEnum = definition.getAttributes(); attribEnum.hasMoreElements(); ) {
                    		VueEntityDefinitionAttribute attribDef = (VueEntityDefinitionAttribute)attribEnum.nextElement();
                    		if (!attribDef.getName().equals(VueEntityAttributes.ATTRIB_FILE_PROPERTIES)) {
                    			Object val = findAttributeValue(index, attribDef.getName());
                    			if (val != null) {
                    				if (result == null) {
                    					result = new HashMap();
                    				}
                    				result.put(attribDef.getName(), val.toString());
                    			}
                    		}
                    	}
                    	return result;
                    }
                }
            	return null;
            } 
            else {
            	return findAttributeValue(index, name);
            }
        } 
        catch(IOException e) 
        {
            Messages.error(
                "Exception while getting attribute. Set ID = " + index + ", " + name, e); //$NON-NLS-1$ //$NON-NLS-2$
        }
        return null;
    }
    
    /**
     * Looks up the attribute's map index, seeks to the entity's set and walks it: a leading flag,
     * a group count, then for each group a kind byte, an optional int, a value count and typed
     * values. Only a kind-2 group whose int equals the attribute's index can yield a result, and
     * the first present value in that group is returned boxed.
     */
    private Object findAttributeValue(int index, Object name) throws IOException
    {
        Integer temp = (Integer) this.nameToIndex.get(name.toString());
        if (temp != null) {
            int val = temp.intValue();
            byte type;
            
            // The set key is the index minus the set ID offset, with a negative offset counted as
            // 0; for example, an offset of 10 turns index 15 into key 5.
            Integer offset = (Integer)this.loadedSetOffsets.get(index - (Math.max(0, this.getIndex())));
            if(offset == null)
                return null;

            RenderContext buffer = getAttributeBuffer();
            buffer.seek(offset.intValue());

            if(buffer.readBoolean() == false)
                return null;
            
            int entityAttrGroups = buffer.readInt();

            for(int i = 0; i < entityAttrGroups; i++)
            {
                boolean setIDNotFound = true;
                type = buffer.readByte();

                // Kind-0 groups carry no count or values, so the loop moves straight to the next
                // group.
                if(type == 0x00)
                    continue;
                // A kind-1 group's int never matches. Any other kind is logged and then read as if
                // it had no int.
                if(type == 0x01)
                    buffer.readInt();
                else if(type == 0x02)
                    setIDNotFound = buffer.readInt() != val;
                else
                    Messages.error("Invalid stream, received bt = " + type); //$NON-NLS-1$

                int attrCount = buffer.readInt();

                // Values in non-matching groups are still read so that the position stays aligned
                // for the next value.
                for(int j = 0; j < attrCount; j++)
                {
                    short aType = buffer.readShort();
                    switch(aType) 
                    {
                    case 0x01: // int
                    {
                        int intVal = buffer.readInt();
                        if(!setIDNotFound)
                            return Integer.valueOf(intVal);
                        break;
                    }
                    case 0x02: // float
                    {
                        double doubleVal = buffer.readDouble();
                        if(!setIDNotFound)
                            return new Double(doubleVal);
                        break;
                    }
                    case 0x03: // color
                    {
                        int colorVal = buffer.readInt();
                        if(!setIDNotFound)
                            return Integer.valueOf(colorVal);
                        break;
                    }
                    case 0x04: // string
                    {                   
                        // Strings with a false flag, and strings of length zero (which come back
                        // null), are passed over, and the search goes on to the next value.
                        boolean isEmpty = !buffer.readBoolean();
                        if(isEmpty)
                            break;

                        String str = readString(buffer);
                        if(!setIDNotFound && str != null)
                            return str;
                        break;                                    
                    }
                    default:
                    {
                        // Unknown type
                    }
                    }
                }
            }
        }
        return null;
    }

    /**
     * Load attribute data associated with the entity IDs.  Returns true if all
     * attribute data is available to retrieve, false if attribute data is not
     * loaded.
     * @param entityIDs the entity IDs to load.
     */
    @Override
    public boolean removeIndices(int[] entityIDs)
    {
        // If no IDs passed or no data, we've added everything.
        if ((entityIDs == null) || (entityIDs.length == 0)) {
            return true;
        }
        // build the list of entity IDs that we need data for.
        ArrayList requestIDs = new ArrayList();
        // Each ID is turned into a set key the same way as in lookups, and IDs of -1 are skipped.
        for (int i=0; i<entityIDs.length; i++) {
            int id = entityIDs[i];
            if (id == -1) {
                continue; // skip invalid set IDs
            }
            Object obj = this.loadedSetOffsets.get(id - (Math.max(0, this.getIndex())));
            if (obj == null) { // Data not loaded
                requestIDs.add(new Integer(id));
            }
        }
        // If the request list is not empty, request the missing sets.
        if (requestIDs.size() > 0) {
            int[] reqIDs = new int[requestIDs.size()];
            for (int i = 0; i < requestIDs.size(); i++) {
                reqIDs[i] = ((Integer)requestIDs.get(i)).intValue();
            }
            // Only missing IDs are requested, using the original IDs rather than set keys, with
            // entityOffset identifying the stream. A false result means some data was not loaded
            // at call time.
            entityProvider.requestAttributeSets(entityOffset, reqIDs);
            return false;
        }
        return true;
    }
    
    /**
     * Checks without requesting anything: true only when every ID other than -1 already has a
     * loaded set. A null or empty array yields true.
     */
    @Override
    public boolean addIndices(int[] entityIDs)
    {
        for (int i = 0; entityIDs != null && i < entityIDs.length; i++) 
        {
            if (entityIDs[i] == -1) // skip invalid set IDs
                continue;
            if (this.loadedSetOffsets.get(entityIDs[i] - (Math.max(0, this.getIndex()))) == null) 
                return false;
        }
        return true;
    }

    /**
     * @see com.melsanor.jvue3d.common.AttributeStore#hasAttribute(int,String)
     */
    @Override
    public boolean hasAttribute(int index, String name)
    {
        try
        {
            // Answers whether any string value in the entity's set contains the given text,
            // ignoring case; read errors are logged and give false.
            return searchAttributeText(index, name);
        }
        catch(IOException e)
        {
        	Messages.error("Exception while getting attribute.", e); //$NON-NLS-1$
        }
        return false;
    }

    /**
     * Requests the set if it is missing, then scans every string value of every group, whatever
     * the attribute's name. The layout walked is the same as in findAttributeValue, except that an
     * unknown group kind is logged and skipped without reading a count.
     */
    private boolean searchAttributeText(int index, String match) 
    throws IOException 
    {
        // Missing sets are requested here, so the first search on an entity that is not loaded
        // returns false.
        this.removeIndices(new int[] {index});
        
        if(match == null)
            return false;

        // search case-insensitively
        match = match.toLowerCase();
        
        Integer offset = (Integer) this.loadedSetOffsets.get(index - (Math.max(0, this.getIndex())));
        
        // attribute set not loaded yet
        if(offset == null)
            return false;
        

        RenderContext buffer = getAttributeBuffer();
        
        // An offset outside 0 to size is logged and treated as no match instead of seeking out of
        // range.
        if(offset.intValue() < 0 || offset.intValue() > buffer.size())
        {
            Messages.error("Invalid buffer access pos=" + offset + ",  size = " + buffer.size() + //$NON-NLS-1$ //$NON-NLS-2$
            		", buffer = " + buffer + ".  Aborting search for this entity."); //$NON-NLS-1$ //$NON-NLS-2$
            return false;
        }
        

        buffer.seek(offset.intValue());
        
        if(buffer.readBoolean() == false)
            return false;
        
        String value;
        byte type;

        int entityAttrGroups = buffer.readInt();
        
        for(int i = 0; i < entityAttrGroups; i++)
        {
            type = buffer.readByte();

            switch(type)
            {
            case 0x00:
                continue;
            case 0x01:
                buffer.readInt();
                break;
            case 0x02:
                buffer.readInt();
                break;
            default:
            {
                Messages.error("Unknown attribute stream " + type); //$NON-NLS-1$
                continue;
            }
            }

            int attrCount = buffer.readInt();

            // A count above 1000 is only logged; the loop still reads that many values.
            if(attrCount > 1000)
            {
                Messages.error("Probably reading a corrupt stream, attrib count = " + attrCount);
            }

            for(int j = 0; j < attrCount; j++)
            {
                short aType = buffer.readShort();

                switch(aType) 
                {
                case 0x01: // int
                {
                    buffer.readInt();
                    break;
                }
                case 0x02: // float
                {
                    buffer.readDouble();
                    break;
                }
                case 0x03: // color
                {
                    buffer.readInt();
                    break;
                }
                case 0x04: // string
                {                    
                    boolean readString = buffer.readBoolean();

                    if(!readString)
                        break;

                    value = readString(buffer);
                    
                    // Substring match on lowercased text, so searching for "Bolt" matches a value
                    // "M8 BOLT".
                    if(value != null && value.toLowerCase().contains(match))
                    {
                        return true;
                    }
                    break;
                }
                default:
                {
                    Messages.error("Unknown attribute type " + aType); //$NON-NLS-1$
                }
               }
            }

        }
        return false;
    }

    /**
     * Created on first use and kept for the reader's lifetime, since every offset in
     * loadedSetOffsets points into this one buffer.
     */
    private RenderContext getAttributeBuffer()
    {
        if(this.attributeBuffer == null)
            this.attributeBuffer = new RenderContext(this.streamSource, "3D Attribute Value", 1024); //$NON-NLS-1$

        return this.attributeBuffer;
    }

    /**
     * @see com.melsanor.jvue3d.common.AttributeStore#setIndex(int)
     */
    @Override
    public void setIndex(int index)
    {
        // Set keys are computed at lookup time, so changing this after sets are loaded changes
        // which stored set each entity index maps to.
        this.attrSetIdOffset = index;
    }
    
    /**
     * @see com.melsanor.jvue3d.common.AttributeStore#getIndex()
     */
    @Override
    public int getIndex()
    {
        return this.attrSetIdOffset;
    }
    
    /**
     * Checks if the stream's ID has been loaded.
     * @return true if available, false if unavailable
     * @see com.melsanor.jvue3d.common.AttributeStore#isReady()
     */
    @Override
    public boolean isReady() 
    {
        // True once an offset has come from setIndex or from the first loadAttributes call.
        return this.attrSetIdOffset != INVALID_OFFSET;
    }

    /**
     * Nothing to reset for this store.
     * @see com.melsanor.jvue3d.common.AttributeStore#reset()
     */
    @Override
    public void reset() 
    {}

    /**
     * Read string from given stream, which is already past the
     * boolean indicating whether to read the string.
     * @param buffer the stream to read from.
     * @return the read string or null
     * @throws IOException
     */
    static String readString(RenderContext buffer) throws IOException 
    {
        char currentChar;
        String value;

        // Reads an int length and then that many chars. A zero length gives null rather than an
        // empty string, and a negative length or one larger than the whole buffer throws; for
        // example, a length of 3 reads three chars.
        int stringLength = buffer.readInt();

        if(stringLength == 0)
            return null;
        if(stringLength < 0 || stringLength > buffer.size())
        {
            throw new IOException("Invalid string size (" + stringLength //$NON-NLS-1$
                                  + ") when reading attribute stream"); //$NON-NLS-1$
        }
        char[] stringArray = new char[stringLength];
        for(int strIndex = 0; strIndex < stringLength; strIndex++)
        {
            currentChar = (char)buffer.readChar();

            stringArray[strIndex] = currentChar;
        }
        
        value = new String(stringArray, 0, stringLength);
        return value;
    }
         
}
