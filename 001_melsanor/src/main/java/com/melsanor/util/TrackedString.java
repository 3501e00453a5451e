package com.melsanor.util;

/**
 * A string value that remembers whether it was changed since it was last marked clean.
 */
class TrackedString {

    private String value;
    private boolean dirty;

    /**
     * A new value counts as changed.
     */
    TrackedString(String value) {
        this.value = value;
        this.dirty = true;
    }

    String getValue() {
        return value;
    }

    /**
     * Sets the value; it becomes dirty only when it differs from the old one.
     */
    void setValue(String value) {
        // An equal value leaves the flag as it is, so a clean value set to the same text stays
        // clean.
        if (value == null ? this.value != null : !value.equals(this.value)) {
            this.value = value;
            this.dirty = true;
        }
    }

    boolean isDirty() {
        return dirty;
    }

    void setDirty(boolean dirty) {
        this.dirty = dirty;
    }

    public String toString() {
        return value;
    }
}
