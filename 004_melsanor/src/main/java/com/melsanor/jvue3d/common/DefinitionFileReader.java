/*
 * Parses a binary attribute-definition stream into EntityDefinitionImpl objects. readDefinitions
 * fills two tables, top-level blocks by name and nested blocks by integer index; getDefinitions
 * turns each top-level block into a definition, and each block's addAttributes follows its
 * references into the indexed table, prefixing nested attribute names. readDefinitions must run
 * before getDefinitions, which otherwise returns an empty array. Lengths and counts read through
 * readString and readCount are checked for sign, and buffers grow with the data actually read
 * rather than with the declared size.
 */
package com.melsanor.jvue3d.common;

import com.melsanor.io.ConvertedInputStream;
import com.melsanor.jvue3d.VueEntityAttributes;

import java.io.ByteArrayOutputStream;
import java.io.DataInput;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

class DefinitionFileReader
{
	/**
	 * Maps each known entity attribute constant to itself, so resolveAttributeName can swap an
	 * equal name for the constant's own instance.
	 */
	private final static HashMap knownAttributes;
	/**
	 * Top-level blocks keyed by name; each becomes one definition in getDefinitions.
	 */
	private HashMap attributeDefinitions = new HashMap();
	/**
	 * Nested blocks keyed by Integer index, reached only through reference lists.
	 */
	private HashMap definitionsByIndex = new HashMap();


	static
	{
		knownAttributes = new HashMap();

		knownAttributes.put(VueEntityAttributes.ATTRIB_FILE_PROPERTIES, VueEntityAttributes.ATTRIB_FILE_PROPERTIES);
		knownAttributes.put(VueEntityAttributes.ATTRIB_NAME, VueEntityAttributes.ATTRIB_NAME);
		knownAttributes.put(VueEntityAttributes.ATTRIB_DESCRIPTION, VueEntityAttributes.ATTRIB_DESCRIPTION);
		knownAttributes.put(VueEntityAttributes.ATTRIB_GEOMETRY_ID, VueEntityAttributes.ATTRIB_GEOMETRY_ID);
		knownAttributes.put(VueEntityAttributes.ATTRIB_VISIBILITY, VueEntityAttributes.ATTRIB_VISIBILITY);
		knownAttributes.put(VueEntityAttributes.ATTRIB_COLOR, VueEntityAttributes.ATTRIB_COLOR);
		knownAttributes.put(VueEntityAttributes.ATTRIB_HIGHLIGHT_COLOR, VueEntityAttributes.ATTRIB_HIGHLIGHT_COLOR);
		knownAttributes.put(VueEntityAttributes.ATTRIB_BBOX_COLOR, VueEntityAttributes.ATTRIB_BBOX_COLOR);
		knownAttributes.put(VueEntityAttributes.ATTRIB_RENDERMODE, VueEntityAttributes.ATTRIB_RENDERMODE);
		knownAttributes.put(VueEntityAttributes.ATTRIB_MESHRESOLUTION, VueEntityAttributes.ATTRIB_MESHRESOLUTION);
		knownAttributes.put(VueEntityAttributes.ATTRIB_TRANSPARENCY, VueEntityAttributes.ATTRIB_TRANSPARENCY);
		knownAttributes.put(VueEntityAttributes.ATTRIB_DENSITY, VueEntityAttributes.ATTRIB_DENSITY);
		knownAttributes.put(VueEntityAttributes.ATTRIB_DENSITY_VALUE, VueEntityAttributes.ATTRIB_DENSITY_VALUE);
		knownAttributes.put(VueEntityAttributes.ATTRIB_DENSITY_UNITS, VueEntityAttributes.ATTRIB_DENSITY_UNITS);
		knownAttributes.put(VueEntityAttributes.ATTRIB_SECTION, VueEntityAttributes.ATTRIB_SECTION);
		knownAttributes.put(VueEntityAttributes.ATTRIB_LAYERINDEX, VueEntityAttributes.ATTRIB_LAYERINDEX);
		knownAttributes.put(VueEntityAttributes.ATTRIB_IMPORTED_MODELS, VueEntityAttributes.ATTRIB_IMPORTED_MODELS);
		knownAttributes.put(VueEntityAttributes.ATTRIB_CUSTOM_ATTRIBUTES, VueEntityAttributes.ATTRIB_CUSTOM_ATTRIBUTES);
		knownAttributes.put(VueEntityAttributes.ATTRIB_COMPARE_STATE, VueEntityAttributes.ATTRIB_COMPARE_STATE);
		knownAttributes.put(VueEntityAttributes.ATTRIB_PMI_RENDERABOVEMODEL, VueEntityAttributes.ATTRIB_PMI_RENDERABOVEMODEL);
		knownAttributes.put(VueEntityAttributes.ATTRIB_PMI_CONFIGURATION, VueEntityAttributes.ATTRIB_PMI_CONFIGURATION);
		knownAttributes.put(VueEntityAttributes.ATTRIB_HYPERLINK, VueEntityAttributes.ATTRIB_HYPERLINK);
		knownAttributes.put(VueEntityAttributes.ATTRIB_MATERIAL, VueEntityAttributes.ATTRIB_MATERIAL);
		knownAttributes.put(VueEntityAttributes.ATTRIB_MISSING_XREF, VueEntityAttributes.ATTRIB_MISSING_XREF);
	}


	public void readDefinitions(DataInput in)
			throws IOException
	{
		// The section counts are not checked; a zero or negative count reads no blocks in that
		// section.
		int count = in.readInt();

		for (int i = 0; i < count; i++)
		{
			String name = readString(in);
			DefinitionBlock block = new DefinitionBlock();
			block.read(in);
			// A repeated name replaces the earlier block; a zero-length name is stored under a
			// null key.
			attributeDefinitions.put(name, block);
		}

		// Second section: each entry is an index, a type name and a block; the type name becomes
		// the prefix of attributes reached through it.
		count = in.readInt();

		for (int i = 0; i < count; i++)
		{
			int index = in.readInt();
			String typeName = readString(in);
			DefinitionBlock block = new DefinitionBlock();
			block.read(in);
			definitionsByIndex.put(new Integer(index), new NamedDefinition(typeName, block));
		}
	}


	/**
	 * The array order follows HashMap iteration, not the order of the stream.
	 */
	public EntityDefinitionImpl[] getDefinitions()
	{
		EntityDefinitionImpl out[] = new EntityDefinitionImpl[attributeDefinitions.size()];
		Map.Entry entry;
		String definitionName;

		int j = 0;

		for (Iterator i = attributeDefinitions.entrySet().iterator(); i.hasNext(); )
		{
			entry = (Map.Entry) i.next();
			definitionName = (String) entry.getKey();

			DefinitionBlock block = (DefinitionBlock) entry.getValue();
			// The flags combine to 6 (2 | 4), so each definition reports mixed and searchable but
			// not abstract.
			EntityDefinitionImpl def = new EntityDefinitionImpl(definitionName,
					(byte) (EntityDefinitionImpl.FLAG_MIXED | EntityDefinitionImpl.FLAG_SEARCHABLE));
			// Empty prefixes leave top-level attribute names as stored; only nesting adds
			// prefixes.
			block.addAttributes("", "", def);
			out[j++] = def;
		}

		return out;
	}


	static String readString(DataInput in)
			throws IOException
	{
		int len = in.readInt();

		// A zero length yields null rather than an empty string, so callers such as getFieldFlags
		// must accept null.
		if (len == 0)
			return null;

		if (len < 0)
			throw new IOException("Invalid string length: " + len);

		// read in chunks so that the buffer only grows with the data actually present
		byte[] chunk = new byte[Math.min(len, 8192)];
		ByteArrayOutputStream buf = new ByteArrayOutputStream(chunk.length);
		int remaining = len;
		while (remaining > 0)
		{
			// With a declared length of 20000 the loop reads 8192, 8192 and 3616 bytes; readFully
			// throws if the stream ends first, so a false length fails before a large buffer is
			// built.
			int n = Math.min(remaining, chunk.length);
			in.readFully(chunk, 0, n);
			buf.write(chunk, 0, n);
			remaining -= n;
		}
		// Bytes are decoded with the platform default charset.
		return new String(buf.toByteArray());
	}


	private static int readCount(DataInput in)
			throws IOException
	{
		int count = in.readInt();
		// Negative counts are rejected here because they would otherwise size arrays and lists.
		if (count < 0)
			throw new IOException("Invalid count: " + count);
		return count;
	}


	private static int[] readIntList(DataInput in, int length)
			throws IOException
	{
		// Capacity starts at most 1024 and doubles up to length; for length 3000 it goes 1024,
		// 2048, 3000, so the returned array holds exactly length elements.
		int[] list = new int[Math.min(length, 1024)];
		for (int j = 0; j < length; j++)
		{
			if (j == list.length)
			{
				// The long arithmetic keeps the doubling from overflowing int before it is capped
				// at length.
				int[] grown = new int[(int) Math.min((long) length, (long) list.length * 2)];
				System.arraycopy(list, 0, grown, 0, list.length);
				list = grown;
			}
			list[j] = in.readInt();
		}
		return list;
	}


	private NamedDefinition getNamedDefinition(int index)
	{
		return (NamedDefinition) definitionsByIndex.get(new Integer(index));
	}


	private String resolveAttributeName(String name)
	{
		String resolved = (String) knownAttributes.get(name);
		// Names not in the table pass through unchanged.
		return resolved != null ? resolved : name;
	}


	/**
	 * Parses a fixed local file and discards the result; any IOException is ignored.
	 */
	public static final void main(String[] args)
	{
		try {
			FileInputStream in = new FileInputStream("c:\\temp\\defs.dat");
			ConvertedInputStream cin = new ConvertedInputStream(in, true, false);
			DefinitionFileReader reader = new DefinitionFileReader();
			reader.readDefinitions(cin);
			in.close();
		}
		catch (IOException e) {
		}
	}


	/**
	 * A block holds attribute refs, the definitions that plain refs point into, and the index
	 * lists that reference refs point into, read in that order.
	 */
	private class DefinitionBlock
	{
		private static final String SEPARATOR = ":";
		private static final String VCET_SEPARATOR = ":VCET:";
		private AttributeRef[] attributeRefs = null;
		private AttributeDefinition[] attributeDefs = null;
		private int[][] indexLists = null;


		public void read(DataInput in)
				throws IOException
		{
			int refCount = readCount(in);
			// Initial capacity is capped at 1024 so a large declared count does not preallocate
			// before the entries are read.
			ArrayList refs = new ArrayList(Math.min(refCount, 1024));
			for (int i = 0; i < refCount; i++)
			{
				AttributeRef ref = new AttributeRef();
				ref.read(in);
				refs.add(ref);
			}
			attributeRefs = (AttributeRef[]) refs.toArray(new AttributeRef[refs.size()]);

			int attrCount = readCount(in);
			ArrayList defs = new ArrayList(Math.min(attrCount, 1024));
			for (int i = 0; i < attrCount; i++)
			{
				AttributeDefinition def = new AttributeDefinition();
				def.read(in);
				defs.add(def);
			}
			attributeDefs = (AttributeDefinition[]) defs.toArray(new AttributeDefinition[defs.size()]);

			int listCount = readCount(in);
			ArrayList lists = new ArrayList(Math.min(listCount, 1024));
			int listLength;
			for (int i = 0; i < listCount; i++)
			{
				listLength = readCount(in);
				lists.add(readIntList(in, listLength));
			}
			indexLists = (int[][]) lists.toArray(new int[lists.size()][]);
		}


		public void addAttributes(String prefix, String displayPrefix, EntityDefinitionImpl def)
		{
			for (int i = 0; i < attributeRefs.length; i++)
			{
				AttributeRef ref = attributeRefs[i];
				// A reference ref selects a list of definitionsByIndex keys; each named block
				// found is expanded recursively with its name added to both prefixes.
				if (ref.isReference)
				{
					// Out-of-range indices and unknown keys are skipped rather than thrown.
					if (ref.index < 0 || ref.index >= indexLists.length)
						continue;

					int[] list = indexLists[ref.index];

					for (int j = 0; j < list.length; j++)
					{
						NamedDefinition nDef = getNamedDefinition(list[j]);
						if (nDef == null)
							continue;
						String name = nDef.name;
						// With empty prefixes, a block named Part holding Mass yields the
						// attribute name Part:VCET:Mass and a display name starting Part:, and a
						// deeper level nests the same way.
						nDef.definition.addAttributes(prefix + name + VCET_SEPARATOR, displayPrefix + name + SEPARATOR, def);
					}
				}
				else
				{
					if (ref.index < 0 || ref.index >= attributeDefs.length)
						continue;

					AttributeDefinition vDef = attributeDefs[ref.index];

					short flags = vDef.getFieldFlags();
					// The first attribute under a given full name wins; later ones with the same
					// name are not added.
					if( !def.isAttributeDefined( prefix + ref.name ) )
						def.addAttribute(new EntityAttribute(resolveAttributeName(prefix + ref.name),
								displayPrefix + vDef.displayName, vDef.valueType, flags));
				}
			}
		}
	}


	private class AttributeDefinition
	{
		private static final String PRIVATE = "private";
		private static final String PUBLIC = "public";	
		private static final String DISPLAYABLE = "displayable";
		private static final String SEARCHABLE = "searchable";
		private static final String COMPARABLE = "comparable";
		private static final String BROWSETIP = "browsetip";
		private static final String BOM = "bom";
		
		private static final short PUBLIC_TYPE = 1;
		private static final short DISPLAYABLE_TYPE = 3;
		private static final short SEARCHABLE_TYPE = 7;		
		private static final short BOM_TYPE = 15;
		
		public byte valueType;
		public String valueTypeName;
		public String attrFieldType;
		public String displayName;


		public void read(DataInput in)
				throws IOException
		{
			// Layout: one value-type byte, then value type name, field type and display name
			// strings, any of which may be null.
			valueType = in.readByte();
			valueTypeName = readString(in);
			attrFieldType = readString(in);
			displayName = readString(in);
		}
		
		/**
		 * Flags are nested bit sets: public 1, displayable 3 (1|2), searchable, comparable and
		 * browsetip 7 (1|2|4), bom 15; private, unknown or null field types give 0.
		 */
		public short getFieldFlags()
		{
			String fieldType = attrFieldType;
			int flags = 0;
			
			if( PUBLIC.equals( fieldType ) )
			{
				flags = PUBLIC_TYPE;
			}
			else if( PRIVATE.equals( fieldType ) )
			{
				flags = 0;
			}
			else if( DISPLAYABLE.equals( fieldType ) )
			{
				flags = DISPLAYABLE_TYPE;
			}
			else if( SEARCHABLE.equals( fieldType ) || COMPARABLE.equals( fieldType ) || BROWSETIP.equals( fieldType ) )
			{
				flags = SEARCHABLE_TYPE;
			}
			else if( BOM.equals( fieldType ) )
			{
				flags = BOM_TYPE;
			}
				
			return (short)flags;
		}
		
		@Override
		public String toString()
		{
			return "AttributeDefinition{ valueTypeByte: " + valueType + " valueTypeName: " + valueTypeName +
			" attrFieldType: " + attrFieldType + " displayName: " + displayName;
		}
	}



	private class AttributeRef
	{
		public String name;
		public boolean isReference;
		public int index;


		/**
		 * Layout: name string, a boolean, then an int index; the boolean chooses whether the index
		 * points into the block's index lists or its attribute definitions.
		 */
		public void read(DataInput in)
				throws IOException
		{
			name = readString(in);
			isReference = in.readBoolean();
			index = in.readInt();
		}
	}


	/**
	 * Pairs an indexed block with the type name that prefixes its attributes.
	 */
	private class NamedDefinition
	{
		public String name;
		public DefinitionBlock definition;


		public NamedDefinition(String name, DefinitionBlock definition)
		{
			this.name = name;
			this.definition = definition;
		}
	}
}
