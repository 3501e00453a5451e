package com.melsanor.smaction;

/**
 * Holds one view state with its name, kind and optional index. Its fields are set once and never
 * changed.
 */
class ViewStateWrapper {

    // view state name
    private String name;
    // 0 = indexed, 1 = simple, 2 = special
    private int type;
    /**
     * Stays -1 for simple and special states, since only createIndexed sets a real index.
     */
    private int index = -1;
    // the state
    private Object value;

    public static ViewStateWrapper createIndexed(String name_, Object value_, int index_) {
      return new ViewStateWrapper(name_, value_, 0, index_);
    }
    
    public static ViewStateWrapper createSimple(String name_, Object value_) {
      return new ViewStateWrapper(name_, value_, 1, -1);
    }

    public static ViewStateWrapper createSpecial(String name_, Object value_) {
      return new ViewStateWrapper(name_, value_, 2, -1);
    }

    private ViewStateWrapper(String name_, Object value_, int type_, int index_) {
      name = name_;
      value = value_;
      type = type_;
      index = index_;
    }

    /**
     * @return name
     */
    public String getName() {
      return name;
    }

    /**
     * @return value
     */
    public Object getValue() {
      return value;
    }

    /**
     * @return type
     */
    public int getType() {
      return type;
    }
    
    /**
     * @return index
     */
    public int getIndex() {
      return index;
    }

    /**
     * Returning the name lets the wrapper be shown directly in lists and menus.
     */
    public String toString() {
      return name;
    }
  }
