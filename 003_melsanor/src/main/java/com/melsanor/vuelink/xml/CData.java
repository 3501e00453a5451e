package com.melsanor.vuelink.xml;

/**
 * A property value that is written to the XML document as a CDATA section.
 */
public class CData {

    /**
     * Kept as given, null included.
     */
    private final String m_data;

    public CData(String data) {
        m_data = data;
    }

    /**
     * Returns the text of the CDATA section.
     *
     * @return <CODE>String</CODE>
     */
    public String getData() {
        return m_data;
    }
}
