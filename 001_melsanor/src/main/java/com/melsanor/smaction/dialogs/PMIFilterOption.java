package com.melsanor.smaction.dialogs;

/*--------------------------------------------------------------------------
 * NAME:
 * PMIFilterOption
 *
 * FUNCTION DESCRIPTION: This class describe the aspects of a PMI filter.
 *--------------------------------------------------------------------------
 */
class PMIFilterOption {

    /**
    * The index of this option in the model option array.
    */
    private int index;

    /**
    * The name of option.
    */
    private String name;

    /**
    * Indicate whether this option is enable.
    */
    private Boolean enabled;

    /**
    * The state of this option.
    */
    private Integer state;
    private final PMIFilterOptionsPage page;

    /**
    * Constructs <code>PMIFilterOption</code> object.
    *
    * @param index      the index of this option in the model option array
    * @param name       the name of this option
    * @param enabled    if this option is enabled
    * @param state      the state of this option
    */
    public PMIFilterOption(PMIFilterOptionsPage page, int index, String name, Boolean enabled, Integer state) {
        this.page = page;
        this.index = index;
        this.name = name;
        this.enabled = enabled;
        this.state = state;
    }

    /**
    * @return the index of this option in the mode option array
    */
    public int getIndex() {
        return index;
    }

    /**
    * @return the name of this option
    */
    public String getName() {
        return name;
    }

    /**
    * @return the enabled of this option
    */
    public Boolean isEnabled() {
        return enabled;
    }

    /**
    * Sets the enabled of this option.
    *
    * @param enabled the new enabled of this option
    */
    public void setEnabled(Boolean enabled) {
        this.enabled = enabled;
    }

    /**
    * @return the state of this option
    */
    public Integer getState() {
        return state;
    }

    /**
    * Sets the state of this option. A current state of 3 is never changed.
    *
    * @param state the new state of this option
    */
    public void setState(Integer state) {
        // Once an option is in state 3 it stays there; the null check is missing, so the starting
        // state must not be null.
        if (this.state.intValue() != 3)
            this.state = state;
    }
}
