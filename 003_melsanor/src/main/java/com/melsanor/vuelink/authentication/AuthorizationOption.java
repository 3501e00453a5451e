package com.melsanor.vuelink.authentication;

/**
 * The option of an authorization parameter: an id, a name, the possible values and the index of the default value.
 */
public final class AuthorizationOption {

    final String m_id;
    final String m_name;
    final String[] m_values;
    final int m_default;

    public AuthorizationOption(final String id, final String name, final String[] values) {
        this(id, name, values, -1);
    }

    public AuthorizationOption(final String id, final String name, final String[] values, final int def) {
        super();
        m_id = id;
        m_name = name;
        // A null values array, or a default index at or past its end, is rejected. The value -1,
        // used by the three-argument form, means no default.
        if ((values == null) || (def >= values.length)) {
            throw new IllegalArgumentException("Invalid default value index");
        }
        // The array is stored and returned without copying, so later changes by the caller show
        // through.
        m_values = values;
        m_default = def;
    }

    public String getID() {
        return m_id;
    }

    public String getName() {
        return m_name;
    }

    public String[] getValues() {
        return m_values;
    }

    public int getDefaultValueIndex() {
        return m_default;
    }
}
