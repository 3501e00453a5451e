package com.melsanor.vueaction.dialogs;

import com.melsanor.core.Property;
import com.melsanor.mrkaction.dialogs.MarkupComboItem;

/*
 * A row of the property table, holding a Property together with a flag.
 */
class PropertyRow extends MarkupComboItem 
{
   private final PropertyTableModel owner;
    
   /**
    * The flag starts as FALSE.
    */
   private Boolean flag = Boolean.FALSE;
    
   /**
    * Constructs a new PropertyRow using the passed in Property.
    *
    * @param owner the owning PropertyTableModel.
    * @param property the Property which this PropertyRow is based on.
    */
   public PropertyRow(PropertyTableModel owner, Property property)
   {
      super(property);
      this.owner = owner;   
   }
    
   public Boolean getFlag()
   {
      return flag;
   }
    
   /**
    * Null is accepted, so code reading getFlag must allow for it.
    */
   public void setFlag(Boolean newFlag)
   {
      flag = newFlag;
   }
    

}
