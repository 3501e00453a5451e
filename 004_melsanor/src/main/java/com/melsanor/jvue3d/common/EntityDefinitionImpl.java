package com.melsanor.jvue3d.common;

import com.melsanor.jvue3d.VueEntityDefinition;
import com.melsanor.jvue3d.VueEntityDefinitionAttribute;
import com.melsanor.util.Messages;

import java.util.Enumeration;
import java.util.Vector;

/**
 * VueEntityDefinition implementation.
 * <p>
 * Method getAttributes() returns the attributes defined for this type.
 * 
 *
 */
class EntityDefinitionImpl
		implements VueEntityDefinition
{

	static final byte FLAG_ABSTRACT = 1;
	static final byte FLAG_MIXED = 2;
	static final byte FLAG_SEARCHABLE = 4;


	private final byte flags;

	private final Vector attributes = new Vector();

	private final String type;
	private int passId = -1;


	EntityDefinitionImpl( String type, byte flags )
	{
		this.type = type;
		this.flags = flags;
	}


	public String getType()
	{
		return type;
	}


	void setPassId(int v)
	{
		passId = v;
	}


	int getPassId()
	{
		return passId;
	}


	/**
	 * Returns all attributes defined for this type.
	 */
	public Enumeration getAttributes()
	{
		return attributes.elements();
	}


	/**
	 * Returns true if an attribute with specified name is defined for this type.
	 */
	public boolean isAttributeDefined( String attribName )
	{
		return findAttribute( attribName ) != null;
	}
	
	
	private EntityAttribute findAttribute( String attribName )
	{
		EntityAttribute attrib = null;
		
		if( attribName != null )
		{
			for( Enumeration enu = getAttributes(); enu.hasMoreElements(); )
			{
				EntityAttribute attrib2 = (EntityAttribute )enu.nextElement();
				
				if( attribName.equals( attrib2.getName() ) )
				{
					attrib = attrib2;
					break;
				}
			}
		}
		
		return attrib;
	}


	/**
	 * Returns true if this type is abstract.
	 */
	public boolean isAbstract()
	{
		return ( flags & FLAG_ABSTRACT ) != 0;
	}


	/**
	 * Returns true if this type is marked as mixed.
	 */
	public boolean isMixed()
	{
		return ( flags & FLAG_MIXED ) != 0;
	}
	
	
	public boolean isSearchable()
	{
		return ( flags & FLAG_SEARCHABLE ) != 0;
	}


	void addAttribute( EntityAttribute attrib )
	{
		attributes.addElement( attrib );
	}
	

	/**
	 * The flag and value type arguments are ignored; only attrib is stored.
	 */
	void addDefinitionAttribute( short fieldFlags, byte valueType, VueEntityDefinitionAttribute attrib )
	{
		attributes.addElement( attrib );
	}


	/**
	 * Merges only when both the type and the flags match. Attributes already present are marked
	 * for passId. New ones are copied in marked unused, and pruneAttributes later decides whether
	 * they stay.
	 */
	boolean merge( EntityDefinitionImpl type, int passId )
	{
		if( this.type.equals( type.type ) && this.flags == type.flags )
		{
			for( Enumeration enu = type.getAttributes(); enu.hasMoreElements(); )
			{
				EntityAttribute attrib1 = (EntityAttribute )enu.nextElement();

				EntityAttribute attrib2 = findAttribute( attrib1.getName() );
				
				if( attrib2 != null )
				{
					// mark the attribute as used in this pass
					attrib2.addPass( passId );
				}
				else
				{
					// add the attribute, marked as unused
					attrib1.setUsed( false );
					attrib1.addPass( passId );
					
					addAttribute( attrib1 );
				}
			}

			return true;
		}
		else
		{
			Messages.error( "Can not merge two different entity definition types" );
			return false;
		}
	}


	/**
	 * Pass 0 leaves attributes untouched. Any other pass resets every attribute to unused and
	 * records the pass, so only those merged in later get marked used again.
	 */
	void markAttributes( int passId )
	{
		if( passId != 0 )
		{
			for( Enumeration enu = getAttributes(); enu.hasMoreElements(); )
			{
				EntityAttribute attrib = (EntityAttribute )enu.nextElement();

				// first force the attribute useless, so when merging, we will
				// mark only the ones that are used
				attrib.setUsed( false );
				attrib.addPass( passId );
			}
		}
	}
	

	/**
	 * Removes the attributes that are not marked as used for the given pass.
	 */
	void pruneAttributes( int passId )
	{
		// The loop runs backwards so that removing an element does not shift the indices still to
		// be visited.
		for( int i = attributes.size() - 1; i >= 0; i-- )
		{
			EntityAttribute attrib = (EntityAttribute )attributes.get( i );

			attrib.updateUsed( passId );
			if(	!attrib.isUsed() )
			{
				attributes.remove( i );
			}
		}
	}
	
	
	public String describe()
	{
		StringBuffer buf = new StringBuffer();
		
		buf.append( type );
		buf.append( "\n" );
		
		for( int i = 0; i < attributes.size(); i++ )
		{
			EntityAttribute attrib = (EntityAttribute )attributes.get( i );
			
			buf.append( "\t" );
			buf.append( ((EntityAttribute )attrib).describe() ); 
			buf.append( "\n" );
			
		}
		
		return buf.toString();
	}
}
