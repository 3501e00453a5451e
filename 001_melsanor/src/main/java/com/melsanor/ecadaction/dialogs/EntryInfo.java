package com.melsanor.ecadaction.dialogs;

/** List label information. */
class EntryInfo 
{  
  /** The entry number. */
  private int number; 
  
  /** The entry label. */
  private String label;
  
  /** The entry text. */
  private String text;
  
  /** The entry detail. */
  private String detail;
  
  /**
   * Immutable label record; the owner reference is kept but unused by the accessors.
   */
  EntryInfo(CrossProbeDialog o, int number, String label, String text, String detail)
  {
    owner = o;
    this.number = number;
    this.label = label;
    this.text = text;
    this.detail = detail;
  }
  
  /**
   * Get entry number
   */
  
  int getNumber()
  {
    return number;
  }
  
  /**
  * @return The entry label.
  */
  String getLabel()
  {
    return label;
  }

  /**
   * @return The entry text.
   */
  String getText()
  {
    return text;
  }

  /**
   * @return The entry detail.
   */
  String getDetail()
  {
    return detail;
  }
  
  private final CrossProbeDialog owner; 
}
