package com.melsanor.vuelink.authentication;

/**
 * A parameter for a DMS log in.
 */
public final class AuthorizationParam {

    final String m_id;
    final String m_name;
    /**
     * When true, the login display should hide the input field, as for passwords.
     */
    final boolean m_bHidden;
    /**
     * Null when no internal data was given.
     */
    final String m_internalData;

    /**
     * Creates a new not-hidden authorization parameter with no internal data.
     *
     * @param id id of the parameter
     * @param name display name of the parameter
     */
    public AuthorizationParam(final String id, final String name) {
        // Defaults to a visible field with no internal data.
        this(id, name, false);
    }

    public AuthorizationParam(final String id, final String name, final boolean bHidden) {
        this(id, name, bHidden, null);
    }

    /**
     * Creates a new authorization parameter with internal data.
     *
     * @param id id of the parameter
     * @param name display name of the parameter
     * @param bHidden {@code true} if the the login display should hide the input field
     * @param internalData internal data associated with the object
     */
    public AuthorizationParam(final String id, final String name, final boolean bHidden, final String internalData) {
        super();

        // All fields are final, so a parameter cannot change after construction. No field is
        // checked for null.
        m_id = id;
        m_name = name;
        m_bHidden = bHidden;
        m_internalData = internalData;
    }

    /**
     * gets the ID of the parameter.
     *
     * @return the ID of the parameter.
     */
    public String getID() {
        return m_id;
    }

    /**
     * gets the name associated with the ID.
     *
     * @return the name of the parameter.
     */
    public String getName() {
        return m_name;
    }

    /**
     * gets whether the parameter should be hidden.
     *
     * @return true if the parameter should be hidden.
     */
    public boolean isHidden() {
        return m_bHidden;
    }

    /**
     * Gets the internal data associated with the parameter.
     *
     * @return internal data, or null if no data is associated with the parameter
     */
    public String getInternalData() {
        return m_internalData;
    }
}
