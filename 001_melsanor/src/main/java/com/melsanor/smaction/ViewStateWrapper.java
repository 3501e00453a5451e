package com.melsanor.smaction;

/**
 * Holds one view state with its name, kind and optional index. Its fields are set once and never
 * changed.
 */
class ViewStateWrapper {

    // view state name
    private String name;
    // 0 = standard (indexed), 1 = native, 2 = user (SMActionViewViews.KIND_*)
    private int type;
    /**
     * Stays -1 for simple and special states, since only forStandard sets a real index.
     */
    private int index = -1;
    // the state
    private Object value;

    public static ViewStateWrapper forStandard(String name_, Object value_, int index_) {
      return new ViewStateWrapper(name_, value_, 0, index_);
    }
    
    public static ViewStateWrapper forNative(String name_, Object value_) {
      return new ViewStateWrapper(name_, value_, 1, -1);
    }

    public static ViewStateWrapper forUser(String name_, Object value_) {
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
    public Object getView() {
      return value;
    }

    /**
     * @return type
     */
    public int getKind() {
      return type;
    }
    
    /**
     * @return index
     */
    public int getStandardViewIndex() {
      return index;
    }

    /**
     * Returning the name lets the wrapper be shown directly in lists and menus.
     */
    public String toString() {
      return name;
    }
  }
