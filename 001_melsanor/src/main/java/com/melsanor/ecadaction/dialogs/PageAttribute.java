package com.melsanor.ecadaction.dialogs;

import com.melsanor.jvue2d.Vue2DEntityDefinitionAttribute;

/**
 * Fixed "Page" attribute: displayable only, and not public, searchable, BOM, browse-tip or
 * suffixed.
 */
class PageAttribute implements Vue2DEntityDefinitionAttribute
{
  /**
   * Constructs this object.
   */
  PageAttribute(EntityBrowserDialog o)
  {
    owner = o;
  }
  
  /**
   * Get the attribute name
   * @return The attribute name.
   */
  public String getName()
  {
    return "Page";
  } 
  
  /**
   * Check if the attribute is public read/viewed for the current role.
   * @return <b>True</b> if the attribute is public.
   */
  public boolean isPublic()
  {
    return false;
  } 	
  
  /**
   * Check if the attribute is viewable.
   * @return <b>True</b> if the attribute is displayable.
   */
  public boolean isDisplayable()
  {
    return true;
  } 
  
  /**
   * Check if the attribute is searchable.
   * @return <b>True</b> if the attribute is searchable.
   */
  public boolean isSearchable()
  {
    return false;
  } 
  
  /**
   * Check if the attribute is BOM attribute.
   * @return <b>True</b> if the attribute is BOM attribute.
   */
  public boolean isBom()
  {
    return false;
  } 
  
  /**
   * Check if the attribute is used for filling the Browse Tip with attribute value.
   * @return <b>True</b> if the attribute is used for the Browse Tip.
   */
  public boolean isForBrowseTip()
  {
    return false;
  } 
  
  /**
   * Check if the attribute has suffix.
   * @return <b>True</b> if the attribute has suffix.
   */
  public boolean hasSuffix()
  {
    return false;
  } 
  
  /**
   * Get the attribute suffix
   * @return The attribute suffix.
   */
  public String getSuffix()
  {
    // Returns null, consistent with hasSuffix returning false.
    return null;
  }
  
  private final EntityBrowserDialog owner;
}
