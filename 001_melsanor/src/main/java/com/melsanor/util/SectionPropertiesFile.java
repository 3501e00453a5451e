package com.melsanor.util;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.io.Reader;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A properties file made of sections, as an .ini file:
 * <pre>
 * [Section]
 * key=value
 * </pre>
 * Lines starting with ';' or '#' are comments. Loading more data adds to (and overrides) what was
 * loaded before.
 */
public class SectionPropertiesFile {

    private final boolean ordered;
    /**
     * Maps a section name to its key map. Both levels are LinkedHashMap when ordered, so save
     * keeps the order in which sections and keys were read.
     */
    private final Map sections;

    public SectionPropertiesFile() {
        this(false);
    }

    /**
     * @param ordered whether sections and keys keep the order they were read or put in (as save
     * writes them)
     */
    public SectionPropertiesFile(boolean ordered) {
        this.ordered = ordered;
        this.sections = newMap();
    }

    private Map newMap() {
        return ordered ? (Map) new LinkedHashMap() : (Map) new HashMap();
    }

    public void load(InputStream in) throws IOException {
        // Uses the platform default charset, as save does, so a file written by save reads back
        // the same.
        load(new InputStreamReader(in));
    }

    public void load(Reader in) throws IOException {
        BufferedReader reader = new BufferedReader(in);
        // Keys before any section header go to the section "". save writes it as "[]", and load
        // reads that back to "".
        String section = "";
        String line;
        // The reader is not closed here; the caller keeps it.
        while ((line = reader.readLine()) != null) {
            line = line.trim();
            if (line.length() == 0 || line.charAt(0) == ';' || line.charAt(0) == '#') {
                continue;
            }
            if (line.charAt(0) == '[' && line.endsWith("]")) {
                // "[ A ]" names section "A". The section is made even if no key follows, so save
                // still writes it.
                section = line.substring(1, line.length() - 1).trim();
                getSection(section, true);
                continue;
            }
            int eq = line.indexOf('=');
            // A line without '=' or starting with '=' is dropped. The value runs from the first
            // '=' on, so it may hold '='. A key read again overrides the earlier value.
            if (eq > 0) {
                putValue(section, line.substring(0, eq).trim(), line.substring(eq + 1).trim());
            }
        }
    }

    private Map getSection(String section, boolean create) {
        Map keys = (Map) sections.get(section);
        if (keys == null && create) {
            keys = newMap();
            sections.put(section, keys);
        }
        return keys;
    }

    /**
     * @return the section names (String)
     */
    public java.util.Enumeration getSections() {
        // Backed by the live key set, so no section may be added while enumerating.
        return Collections.enumeration(sections.keySet());
    }

    /**
     * @return the key names (String) of the section; none for an unknown section
     */
    public java.util.Enumeration getKeys(String section) {
        Map keys = getSection(section, false);
        return Collections.enumeration(keys != null ? keys.keySet() : Collections.EMPTY_SET);
    }

    /**
     * @return the value, or null when the section or key is missing
     */
    public String getValue(String section, String key) {
        return getValue(section, key, null);
    }

    /**
     * @return the value, or defaultValue when the section or key is missing
     */
    public String getValue(String section, String key, String defaultValue) {
        Map keys = getSection(section, false);
        String value = (keys != null) ? (String) keys.get(key) : null;
        return (value != null) ? value : defaultValue;
    }

    public void putValue(String section, String key, String value) {
        getSection(section, true).put(key, value);
    }

    /**
     * Writes all sections.
     *
     * @param header written first as a comment line, unless empty
     */
    public void save(OutputStream out, String header) throws IOException {
        PrintWriter writer = new PrintWriter(new OutputStreamWriter(out));
        if (header != null && header.length() > 0) {
            writer.println("; " + header);
        }
        for (Iterator s = sections.entrySet().iterator(); s.hasNext();) {
            Map.Entry section = (Map.Entry) s.next();
            writer.println("[" + section.getKey() + "]");
            for (Iterator k = ((Map) section.getValue()).entrySet().iterator(); k.hasNext();) {
                Map.Entry entry = (Map.Entry) k.next();
                // A null value is written empty and reads back as "" rather than null.
                writer.println(entry.getKey() + "=" + (entry.getValue() != null ? entry.getValue() : ""));
            }
            writer.println();
        }
        writer.flush();
        // PrintWriter keeps write errors to itself; checkError is the only way they show.
        if (writer.checkError()) {
            throw new IOException("Failed to write properties file");
        }
        // Closes the caller's stream as well.
        out.close();
    }
}
