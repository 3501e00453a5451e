package com.melsanor.ecadaction.dialogs;

import com.melsanor.jvue2d.Vue2DEntityDefinition;
import com.melsanor.jvue2d.Vue2DEntityDefinitionAttribute;
import com.melsanor.jvue2d.Vue2DEntityDefinitionEnumerator;

import java.util.Enumeration;
import java.util.Vector;

/** Enumerator to collect multiple entity attributes */
class AttributeCollector implements Vue2DEntityDefinitionEnumerator
{
  /** The list of attributes */
  private Vector attributes;  

  /** The type of entity */
  private String type;
  
  /**
   * Constructs this object
   * @param type The type of entity.
   */  
  public AttributeCollector(BomGenerateDialog owner, String type) 
  {   
    this.owner = owner;
    attributes = new Vector(); 
    // The null assignment is overwritten at once by the next line.
    this.type = null;
    this.type = type;
  }
 
  /** 
   * Returns the number of types over which this enumerator will iterate. 
   * @return The number of types.
   */
  public int getNumTypes() 
  {
    return 1;
  }

  /** 
   * Returns the type of entity name with the given index.
   * @param index Index of the list item.
   * @return The entity type name.
   */
  public String getType( int index ) 
  {
    // Returns the same type for any index; getNumTypes limits iteration to index 0.
    return type;
  }   

  /** 
   * Invoked by the Vue2DEntityDefinitionManager for each entity definition that fits the search criteria specified in the 
   * getXxx method. You should override this for each enumerator class.
   * @param definition Information describing the entity.
   */
  public void nextDefinition( Vue2DEntityDefinition definition )
  {     
    // Null definitions are ignored so that enumeration carries on.
    if(definition == null) /* null definition */
    {
      // Do nothing.
    }
    else
    {    
      // Attributes from every definition visited are appended in order; duplicates across
      // definitions are kept.
      Enumeration enumeration = definition.getAttributes();
      while( enumeration.hasMoreElements() )
      {
        Vue2DEntityDefinitionAttribute attribute = (Vue2DEntityDefinitionAttribute) enumeration.nextElement();         
        
        // Null attributes are skipped.
        if(attribute != null) /* attribute is not null */
        {
          attributes.addElement(attribute);
        }
      }        
    }    
  }   
  
  /**
   * Returns all the collected attributes.
   * @return The list of attributes.
   */
  public Vector getAttributes()
  {
    // Returns the live vector, which keeps growing if enumeration continues.
    return attributes;
  }
  
  private final BomGenerateDialog owner;  
}
