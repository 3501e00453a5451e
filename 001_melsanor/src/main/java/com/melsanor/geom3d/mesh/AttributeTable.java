package com.melsanor.geom3d.mesh;

import com.melsanor.core.PAN_Ctl3DLineStyle;
import com.melsanor.io.ConvertedInputStream;
import com.melsanor.io.StreamUtils;
import com.melsanor.util.Messages;
import com.melsanor.util.Util;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

/**
 * An AttributeTable represents a collection of Mesh attributes that can be
 * directly referenced internally through an integer ID and externally by using
 * a unique object This indirect reference allows attributes to be stored in a
 * compact way.
 */
public class AttributeTable {

    /**
     * Maps AttributeKey(key, expertId) to a 1-based attribute id. Id 0 means not registered.
     */
    private HashMap keyToId = new HashMap(11);
    private AttributeKey lookupKey = new AttributeKey(this, "", 0);
    private Object[] values = null;

    /**
     * Constructor. Creates a table with room for the given number of
     * attribute values.
     */
    public AttributeTable(int numValues) {
	values = new Object[numValues];
    }   // Attribute Table

    /* *************************************************************************
     * PUBLIC
     * *************************************************************************
     */
    /**
     * Get the attribute with the given key and key expertId. Note that the id
     * allows for the existence of multiple attributes with the same key but
     * registered by different experts.
     */
    public Object getAttribute(Object key, int expertId) {
	Object ret = null;
	int attribId = getAttributeId(key, expertId);
	if (attribId != 0) {
	    ret = getAttributeValue(attribId);
	}   // if
	return ret;
    }   // getAttribute

    /**
     * Get the id of the attribute with the given key and key expertId. Note
     * that the id allows for the existence of multiple attributes with the same
     * key but registered by different experts. Returns 0 if none is registered.
     */
    public int getAttributeId(Object key, int expertId) {
	int ret = 0;
	// The shared lookupKey avoids an allocation per lookup. It is mutated, so access is
	// synchronized on it.
	synchronized (lookupKey) {
	    lookupKey.set(key, expertId);
	    Integer integ = (Integer) keyToId.get(lookupKey);
	    if (integ != null) {
		ret = integ.intValue();
	    }   // if
	}   // synchronized
	return ret;
    }   // getAttributeId

    /**
     * Get the attribute that lives at the given id. This is the internal
     * referencing scheme for attributes.
     */
    public Object getAttributeValue(int id) {
	Object ret = null;
	// Ids are 1-based, so valid ids run from 1 to values.length, stored at index id - 1.
	if ((id > values.length) || (id <= 0)) {
	    Messages.debugMsg("Invalid attribute ID in call to getAttribute. " + id);
	} else {
	    ret = values[id - 1];
	}   // if .. else
	return ret;
    }   // getAttributeValue

    /**
     * This method attempts to load the state of an attribute table from a
     * ConvertedInputStream.
     */
    public boolean load(ConvertedInputStream ccstm) throws IOException {
	int nValues = values.length;

	// Stage 1: Load all the attribute values with their keys
	Object[] keys = new Object[nValues];
	for (int i = 0; i < nValues; ++i) {
	    int klass = ccstm.readInt();
	    // byteLen is used only to skip unknown types. Known types are parsed field by field and
	    // must use up exactly their bytes.
	    int byteLen = ccstm.readInt();
	    switch (klass) {
		case 0x07:	// LineStyle
		    keys[i] = MeshBase.LINESTYLE_ATTRIBUTE;
		    ccstm.readByte();  // Read -- ignored
		    PAN_Ctl3DLineStyle lstyle = new PAN_Ctl3DLineStyle();
		    if (readLineStyle(ccstm, lstyle)) {
			values[i] = lstyle;
		    } else {
			Messages.debugMsg("Failed to restore linestyle attribute from mesh stream.");
			values[i] = null;
		    }   // if .. else
		    break;

		case 0x02:	// Color
		    keys[i] = MeshBase.COLOR_ATTRIBUTE;
		    ccstm.readByte();  // Read -- ignored
		    int colorLong = ccstm.readInt();
		    values[i] = new Integer(Util.winToJRGB(colorLong));
		    break;

		case 0x04:	// Pixel Size
		    keys[i] = MeshBase.FILL_ATTRIBUTE;
		    ccstm.readByte();  // Read -- ignored
		    int sz = ccstm.readInt();
		    // if -1 don't convert.
		    values[i] = new Integer(sz < 0 ? sz : Util.winToJRGB(sz));
		    break;

		case 0x0c: 	// Double
		    keys[i] = MeshBase.TRANSPARENCY_ATTRIBUTE;
		    ccstm.readByte();  // Read -- ignored
		    Double doub = new Double(ccstm.readDouble());
		    values[i] = doub;
		    break;

                case 0x12: // AttributeMap
                    keys[i] = com.melsanor.geom3d.MeshGeometry.CUSTOM_ATTRIBUTE;
                    ccstm.readByte();  // Read -- ignored
                    Map map = com.melsanor.geom3d.AttributeReader.readAttributeMap(ccstm);
                    values[i] = map;
                    break;

		default:
		    Messages.debugMsg("Skipping attribute of type " + klass + ", byte length = " + byteLen);
		    StreamUtils.skipBytes(ccstm, byteLen);
		    values[i] = null;
		    // An unknown type still takes its slot, so later ids keep their positions.
		    keys[i] = UNKNOWN; // Enter anyway as null
	    }   // switch
	}   // for

	// stage 2: load the keys
	int nRegisters = ccstm.readInt();
	for (int i = 0; i < nRegisters; ++i) {
	    int expertId = ccstm.readInt();
	    int id = ccstm.readInt();
	    // Stream ids are 1-based, the same as getAttributeValue.
	    if (id <= 0 || id > nValues) {
		Messages.debugMsg("Invalid attribute ID in mesh stream. " + id);
		continue;
	    }   // if
	    register(keys[id - 1], id, expertId);
	}   // for

	return true;
    }   // load

    /* *************************************************************************
     * PACKAGE ACCESS
     * *************************************************************************
     */
    /**
     * Register the key. Note that the key is really just an expertId and
     * another key. This allows multiple attributes to be registered with the
     * same key, but by different experts.
     */
    boolean register(Object key, int attributeId, int expertId) {
	AttributeKey askey = new AttributeKey(this, key, expertId);
	keyToId.put(askey, new Integer(attributeId));
	return true;
    }   // register

    /**
     * Set the value of the attribute with the given id.
     */
    boolean setAttribute(Object obj, int id) {
	// An out-of-range id, including 0, is logged and reported by returning false.
	boolean ret = true;
	try {
	    values[id - 1] = obj;
	} catch (ArrayIndexOutOfBoundsException e) {
	    Messages.error(e + ": bad attribute ID in addAttribute.");
	    ret = false;
	}   // try .. catch
	return ret;
    }   // setAttribure

    boolean readLineStyle(ConvertedInputStream ccstm, PAN_Ctl3DLineStyle ls) throws IOException {
	boolean ret = true;
	short short0 = 1;
	// A non-negative first short marks a pixel style, and the short itself is the type. A negative
	// value is the negated world style.
	if ((short0 = ccstm.readShort()) >= 0) { // pixel type
	    ret = ls.setPixel(ccstm.readShort(), ccstm.readByte(), (byte) short0);
	} else {
	    short style = (short) (short0 * (-1));
	    int numArgs = ccstm.readShort(); // number of arguments
	    // The count is read as an unsigned 16-bit value, for example -1 becomes 65535.
	    if (numArgs < 0) {
		numArgs += 0x10000;
	    }   // if - unsigned
	    double[] patArgs = new double[numArgs];
	    for (int i = 0; i < numArgs; i++) {
		patArgs[i] = ccstm.readDouble();
	    }   // for - read args

	    ret = ls.setWorld(patArgs, (byte) style);
	}   // if .. else
	return ret;
    }   // readLineStyle

    static final Object SECTION_EDGES = "ATTRIB_SECTION_EDGES";
    static final Object UNKNOWN = "ATTRIB_UNKNOWN";
}   // AttributeTable
