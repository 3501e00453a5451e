package com.melsanor.ecadaction.dialogs;

/**
 * Holds an enumeration name with its options and default indices. The arrays are stored as given,
 * not copied, so callers share them.
 */
class RuleDescriptor {
  /** The enumeration name. */
  private String name;
  
  /** The enumeration value alias. */
  private String alias;
  
  /** The option count. */
  private int count;
  
  /** The option values. */
  private String[] options;
  
  /** The default value indices. */
  private String[] defaults;

  /**
   * Constructs this object.
   * @param name The enumeration name.
   * @param count The option count.
   * @param options An array of option values.
   * @param defaults An array of default value indices.
   */    
  RuleDescriptor(CrossProbeDialog o, String name, int count, String[] options, String[] defaults) {
    this.owner = o;
    this.name = name;
    // The count is stored apart from options.length and is not checked against it.
    this.count = count;
    this.options = options;
    this.defaults = defaults;
  }

  /**
   * Returns the enumeration name.
   * @return The name.
   */
  String getName() {
    return name;
  }

  /**
   * Returns the enumeration value alias.
   * @return The alias.
   */
  String getAlias() {
    return alias;
  }

  /**
   * Sets the enumeration value alias.
   * @param name The alias.
   */
  void setAlias(String name) {
    // The alias is set only through this method and stays null until then.
    this.alias = name;
  }

  /**
   * Returns the option count. 
   * @return The count.
   */
  int getCount() {
    return count;
  }

  /**
   * Returns the option values.
   * @return An array of option values.
   */
  String[] getOptions() {
    return options;
  }

  /**
   * Returns the default value indices.
   * @return An array of initial value indices.
   */
  String[] getDefaults() {
    return defaults;
  }
 
  private final CrossProbeDialog owner;
}
