package com.melsanor.geom3d.mesh;

/**
 * A hash key that pairs a key object with an expert id. equals and hashCode cast value to String,
 * so only string keys work.
 */
class AttributeKey {  

    /** Constructor */
    AttributeKey(AttributeTable tbl, Object value, int id) {
        owner = tbl;
        this.value = null;
        this.id = 0;
        set(value, id);
    }   // Constructor
    
    /** The owner of the key */
    private final AttributeTable owner;

    /* *******************************************************************************************
     *
     * Public Access
     *
     * ******************************************************************************************/
    /** Sets the value and id of the key. This method allows for a single attribute key to
     * be reused.
     */
    public void set(Object value, int id) {
        this.value = value;
        this.id = id;
    }   // set

    /** Define as per specifications */
    public boolean equals(Object obj) {
        // Comparing with a non-AttributeKey throws ClassCastException rather than returning false.
        AttributeKey key = (AttributeKey) obj;
        return    (key.id == this.id) 
               && ((String)this.value).equals(key.value);
    }   // equals

    /** Define as per specifications */
    public int hashCode() {
        // Must stay consistent with equals, combining the id and the string's hash.
        return this.id + ((String)value).hashCode();
    }   // hashcode

    /* *******************************************************************************************
     *
     * Public variables
     *
     * ******************************************************************************************/
    /** The value of this key */
    public Object value;

    /** The id of this key */
    public int id;
}   // AttributeKey
