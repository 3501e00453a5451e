package com.melsanor.util;

import com.melsanor.core.WIN_INIENTRY;

import java.text.ParseException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/**
 * This class is similar to Java Properties but more flexible for melsanor needs
 */
public class Profile 
{
    /**
     * Maps upper-cased section name to a Hashtable of upper-cased key to TrackedString.
     */
    private final Hashtable sections = new Hashtable();

    /** 
     * Constructor
     *
     */
    public Profile()
    {
    }

    /** 
     * Constructor
     *
     * @param profile add profile into this profile
     */
    public Profile(Profile profile)
    {
        add(profile.getAllSections());
    }

    /** 
     * add the WIN_INIENTRY into the profile
     *
     * @param entries entries to be added
     */
    /**
     * @return true when the profile holds no section
     */
    public synchronized boolean isEmpty()
    {
        return sections.isEmpty();
    }

    public synchronized void add(WIN_INIENTRY entries[])
    {
        if (entries == null) return;

        // Captured before adding, so loading into an empty profile leaves every entry clean while
        // merging into a populated one leaves them dirty.
        boolean wasNotDirty = sections == null || sections.isEmpty();
    
        for (int i = 0; i < entries.length; i++)
        {
            add(entries[i]);
        }

        if (wasNotDirty)
        {
            // Clears the dirty flag on all entries, including any that existed only if the table
            // was empty, i.e. none.
            setModified(false);
        }
    }

    /** 
     * add the WIN_INIENTRY into the profile
     *
     * @param entry
     */
    public synchronized void add(WIN_INIENTRY entry)
    {
        if (entry == null) return;

        addString(entry.getSection(), entry.getKey(), entry.getValue());
    }

    /** 
     * add a string to the sections hashtable
     *
     * @param section key to search the value
     * @param key value to search
     * @param svalue value to be added
     */
    public synchronized void addString(String section, String key, String svalue)
    {

        // Sections and keys are stored upper-cased, so lookups are case-insensitive; a null
        // section or key throws here.
        section = section.toUpperCase();
        key = key.toUpperCase();

        Hashtable h = getSectionTable(section);
    
        if (h == null)
        {
            h = new Hashtable();
        
            sections.put(section, h);
        }
    
        TrackedString val = (TrackedString) h.get(key);
    
        if (val != null)
        {
            // Updating in place keeps the existing TrackedString so its tracking state applies to
            // the new value.
            val.setValue(svalue);
        }
        else
        {
            h.put(key, new TrackedString(svalue));
        }
    }

    /**
     * add an integer to the sections hashtable
     *
     * @param section key to search the value
     * @param key value to search
     * @param value value to be added
     */
    public synchronized void addInteger(String section, String key, int value)
    {
        // Stored as decimal text, e.g. 42 becomes "42", which getInteger parses back.
        addString(section, key, value + "");
    }

    /** 
     * add a boolean to the sections hashtable
     *
     * @param section key to search the value
     * @param key value to search
     * @param value value to be added
     */
    public synchronized void addBoolean(String section, String key, boolean value)
    {
        // Booleans are stored as "1" or "0"; getBoolean treats any non-zero integer as true.
        addInteger(section, key, value ? 1 : 0);
    }

    /** 
     * @param section String whose table needs to be retrieved
     *
     * @return Hashtable of given section
     */
    private synchronized Hashtable getSectionTable(String section)
    {
        section = section.toUpperCase();

        return (Hashtable) sections.get(section);
    }

    // Reads the values of the given entries from the profile
    // @param  entries entries to fill
    public synchronized void getValue(WIN_INIENTRY entries[])
    {
        if (entries == null)
            return;

        for (int i = 0; i < entries.length; i++)
        {
            getValue(entries[i]);
        }
    }

    // Reads the value of the given entry from the profile,
    // keeping its current value as the default
    // @param  entry entry to fill
    public synchronized void getValue(WIN_INIENTRY entry)
    {
        entry.setValue(getString(entry.getSection(), entry.getKey(), entry.getValue()));
    }

    /** 
     * Gets the string value from the hashtable
     *
     * @param section key to get the sectionTable
     * @param key key to get String value
     * @param defaultValue specifies the default value
     *
     * @return  the String value if found else default value
     */
    public synchronized String getString(String section, String key, String defaultValue)
    {
        if (section == null || key == null)
        {
            Messages.error("Trying to read invalid section="
                           + section + " and key=" + key);
        
            // Returns null even when a default was passed, so typed getters must cope with a null
            // string.
            return null;
        }
    
        key = key.toUpperCase();

        Hashtable h = getSectionTable(section);

        if (h == null) return defaultValue;

        TrackedString val = (TrackedString) h.get(key);

        if (val == null) return defaultValue;

        return val.getValue();
    }

    /** 
     * Gets the integer value from the hashtable
     *
     * @param section key to get the sectionTable
     * @param key key to get value from hashtable
     * @param defaultValue specifies the default value
     * 
     * @return  the int value if found else default value
     */
    public int getInteger(String section, String key, int defaultValue)
    {
        // The default is passed as text so a missing entry parses back to defaultValue; a null
        // section or key makes str null and the trim below throws.
        String str = getString(section, key, defaultValue + "");
        int result = defaultValue;

        try 
        {
            str = str.trim().toLowerCase();

            // Accepts hex with a 0x prefix, e.g. "0x1F" gives 31; unparseable text falls back to
            // defaultValue.
            if (str.startsWith("0x"))
            {
                str = str.substring(2);
                result = Integer.parseInt(str, 0x10);
            }
            else
            {
                result = Integer.parseInt(str);
            }
        }
        catch (NumberFormatException ex) {}

        return result;
    }

    /** 
     * Gets the double value from the hashtable
     *
     * @param section key to get the sectionTable
     * @param key key to get the string value from the hashtable
     * @param defaultValue specifies the default value
     *
     * @return  the Double value if found else default value
     */
    public double getDouble(String section, String key, double defaultValue)
    {
        // Null default lets a missing entry skip parsing and return defaultValue directly.
        String str = getString(section, key, null);
        double result = defaultValue;
    
        if (str != null)
        {
            try 
            {
                result = parseDouble(str);
            }
            catch (ParseException ex) {}
        }

        return result;
    }

    /**
     * adds a double value to the defined section
     * 
     * @param section the string of section
     * @param key the key used to store the value
     * @param value the double value for storing
     * 
     */
    public synchronized void addDouble(String section, String key, double value)
    {
        addString(section, key, formatDouble(value));
    }

    /**
     * Gets the boolean value for the specified key form the section
     *
     * @param section key to get the sectionTable
     * @param key  key to get String value
     * @param defaultValue specifies the default value
     *
     * @return  the Boolean value if found else default value
     */
    public boolean getBoolean(String section, String key, boolean defaultValue)
    {
        // Any non-zero integer is true, so "2" and "0x1" both read as true; non-numeric text gives
        // the default.
        return getInteger(section, key, defaultValue ? 1 : 0) != 0;
    }
 
    /**
     * Gets All INI Entries from the profile
     *
     *
     * @return  WIN_INIENTRY[] list of the entries
     */
    public synchronized WIN_INIENTRY[] getAllSections()
    {
        Vector vect = new Vector();
        for (Enumeration e = sections.keys(); e.hasMoreElements();)
        {
            String section = (String) e.nextElement();
            Hashtable h = getSectionTable(section);

            for (Enumeration e2 = h.keys(); e2.hasMoreElements();)
            {
                String key = (String) e2.nextElement();

                // Keys come from the table, so the "" default is only reached if the entry
                // disappears between calls.
                vect.addElement(new WIN_INIENTRY(section, key, getString(section, key, "")));
            }
        }

        WIN_INIENTRY entries[] = new WIN_INIENTRY[vect.size()];

        int i = 0;
    
        for (Enumeration e = vect.elements(); e.hasMoreElements();)
        {
            entries[i++] = (WIN_INIENTRY) e.nextElement();
        }

        return entries;
    }

    /**
     * Gets the modified sections.
     *
     * @return Array of INI entries.
     */
    public synchronized WIN_INIENTRY[] getModifiedSections()
    {
        Vector vect = new Vector();
        for (Enumeration e = sections.keys(); e.hasMoreElements();)
        {
            String section = (String) e.nextElement();
            Hashtable h = getSectionTable(section);

            for (Enumeration e2 = h.keys(); e2.hasMoreElements();)
            {
                String key = (String) e2.nextElement();
            
                TrackedString tr = (TrackedString) h.get(key);

                if (tr.isDirty())
                {
                    vect.addElement(new WIN_INIENTRY(section,
                                                     key,
                                                     tr.getValue()));
                }
            }
        }

        WIN_INIENTRY[] entries = null;

        // Returns null rather than an empty array when nothing is dirty.
        if (vect.size() > 0)
        {
            entries = new WIN_INIENTRY[vect.size()];
            vect.copyInto(entries);
        }

        return entries;
    }
    
    /**
     * Check if the entry exist in the profile
     *
     * @param section value of the key
     * @param key key to be checked for entry
     *  
     * @return true if exists | false otherwise
     */
    public synchronized boolean entryExists(String section, String key)
    {
        // A null key throws here, unlike getString which logs and returns null.
        key = key.toUpperCase();

        Hashtable h = getSectionTable(section);

        if (h == null) return false;

        TrackedString val = (TrackedString) h.get(key);

        return val != null;
    }


    /**
     * Changes the status of all TrackedStrings contained in this profile
     *
     * @param modified If true, sections are marked as modified. Otherwise they are marked as
     *                 not modified.
     */
    public synchronized void setModified(boolean modified)
    {
        for (Enumeration e = sections.keys(); e.hasMoreElements();)
        {
            String section = (String) e.nextElement();
            Hashtable h = getSectionTable(section);

            for (Enumeration e2 = h.elements(); e2.hasMoreElements();)
            {
            
                TrackedString str = (TrackedString) e2.nextElement();

                str.setDirty(modified);
            }
        }
    }

    /**
     * Converts double into a String
     *
     * @param value double value to be converted to String
     * 
     * @return String the converted String value
     */
    public static String formatDouble(double value)
    {
        // Shared formatting with parseDouble keeps addDouble and getDouble round-trip consistent.
        return Util.formatDouble(value, 5, 6, false);
    }
 
    /**
     * Converts String into a Double
     *
     * @param value the String to be converted to Double
     *
     * @return Double the converted double value
     */
    public static double parseDouble(String value) throws ParseException
    {
        return Util.parseDouble(value, false);
    }
}
