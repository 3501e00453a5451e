/*
 * Keeps a table of colors indexed by group and color type, in which the COMMON group holds a full
 * set of defaults and other groups hold only overrides. getColor falls back to the COMMON entry
 * wherever a group has no row or no value for a type. setProfile reads the Colors section, taking
 * a group's value as an override only when it differs from the common one. getProfile writes back
 * just the entries that are set.
 */
package com.melsanor.common;

import com.melsanor.core.WIN_INIENTRY;
import com.melsanor.util.Profile;

import java.awt.Color;
import java.util.Vector;

/**
 * Contains a set of color groups. One color group (and all color groups) may
 * contain different variants of the same color. Despite the fact that some
 * color groups may contain duplicate colors, these colors can still be modified
 * separately from each other.
 */
public class ColorConfiguration
{
    // color groups
    public final static int COMMON = 0;
    public final static int TWO_DIM = 1;
    public final static int GRAPHICS = 2;
    public final static int DESKTOP = 3;
    public final static int EDA = 4;
    public final static int THREE_DIM = 5;

    // color types
    public final static int BACKGROUND = 0;
    public final static int SELECTION = 1; // used to paint selected item color
    public final static int MEASUREMENT = 2;
    public final static int MINDIST_SET1 = 3;
    public final static int MINDIST_SET2 = 4;
    public final static int DEF_BOARD = 5; // used for paint default object
    public final static int DEF_COMPONENT = 6; // used for paint default object
    public final static int SECTION_EDGES = 7;
    public final static int SECTION_FILLHATCH = 8;
    public final static int SECTION_FILL = 9;
    public final static int HIGHLIGHT_VERTEX = 10;
    public final static int HIGHLIGHT_EDGE = 11;
    public final static int HIGHLIGHT_FACE = 12;
    

    private static final String SECTION_NAME = "Colors";
    /**
     * Index g gives the key prefix for group g, and each COLOR_NAMES entry gives the suffix for
     * type t. For example, group EDA with type SELECTION uses the key EDA_Selection.
     */
    private static final String GROUP_PREFIXES[] = { "Common_", "Two_Dim_",
            "Graphics_", "Desktop_", "EDA_", "THREE_DIM_" };
    private static final String COLOR_NAMES[] = { 
        "Background",
        "Selection",
        "Measurement",
        "MinDistSet1",
        "MinDistSet2",
        "DefBorard",
        "DefComponent",
        "SectionEdges",
        "SectionFillHatch",
        "SectionFill",
        "HighlightVertex",
        "HighlightEdge",
        "HighlightFace" };

    private static final int GROUP_COUNT = GROUP_PREFIXES.length;
    private static final int COLOR_COUNT = COLOR_NAMES.length;
    /**
     * Rows stay null until setColor writes to a group, and a null row means the group has no
     * overrides.
     */
    private Color[][] colors = new Color[GROUP_COUNT][];

    /**
     * Only the COMMON row is filled. getColor relies on this row existing, and setProfile relies
     * on each of its entries being non-null.
     */
    public ColorConfiguration()
    {
        Color commonColors[] = new Color[COLOR_COUNT];
        commonColors[BACKGROUND] = Color.lightGray;
        commonColors[SELECTION] = Color.yellow;
        commonColors[MEASUREMENT] = Color.red;
        commonColors[MINDIST_SET1] = Color.blue;
        commonColors[MINDIST_SET2] = Color.cyan;
        commonColors[DEF_BOARD] = new Color(0, 100, 0);
        commonColors[DEF_COMPONENT] = new Color(40, 40, 40);
        commonColors[SECTION_EDGES] = Color.red;
        commonColors[SECTION_FILLHATCH] = Color.red;
        commonColors[SECTION_FILL] = Color.black;
        commonColors[HIGHLIGHT_VERTEX] = Color.red;
        commonColors[HIGHLIGHT_EDGE] = Color.red;
        commonColors[HIGHLIGHT_FACE] = Color.red;
        colors[COMMON] = commonColors;
    }

    /**
     * Copies through setColor, which builds new rows, so later changes to either object don't
     * reach the other. Null entries are skipped, so groups without values stay null in the copy.
     */
    public ColorConfiguration(ColorConfiguration source)
    {
        Color[][] sourceColors = source.colors;
        for (int g = 0; g < GROUP_COUNT; g++)
        {
            for (int c = 0; c < COLOR_COUNT; c++)
            {
                if ((sourceColors[g] != null) && (sourceColors[g][c] != null))
                {
                    setColor(g, c, sourceColors[g][c]);
                }
            }
        }
    }

    /**
     * Creates the group's row on first write, and indices aren't range-checked. Passing null
     * clears an override, so getColor falls back to COMMON again.
     */
    public void setColor(int colorGroup, int colorType, Color color)
    {
        Color group[] = colors[colorGroup];
        if (group == null)
        {
            group = new Color[COLOR_COUNT];
            colors[colorGroup] = group;
        }
        group[colorType] = color;
    }

    /**
     * Example: with no EDA row, getColor(EDA, SELECTION) returns the COMMON selection color, which
     * is yellow by default.
     */
    public Color getColor(int colorGroup, int colorType)
    {
        Color group[] = colors[colorGroup];
        Color color;
        if ((group == null) || (group[colorType] == null))
        {
            group = colors[COMMON];
            color = group[colorType];
        }
        else
        {
            color = group[colorType];
        }
        return color;
    }

    /**
     * Overloads rather than overrides Object.equals. It compares group by group and stops at the
     * first group that differs.
     */
    public boolean equals(ColorConfiguration other)
    {
        if (other == null)
        {
            return false;
        }
        boolean eq;
        Color[][] curColors = colors;
        Color[][] oColors = other.colors;

        eq = true;
        for (int g = 0; g < GROUP_COUNT; g++)
        {
            eq = colorsEqual(curColors[g], oColors[g]);
            if (!eq)
            {
                break;
            }
        }
        return eq;
    }

    /**
     * A null row equals only a null row, so a row whose entries are all null differs from a
     * missing row. Rows are always built COLOR_COUNT long, so c2 is as long as c1.
     */
    private boolean colorsEqual(Color[] c1, Color[] c2)
    {
        boolean eq;
        if ((c1 == null) && (c2 == null))
        {
            eq = true;
        }
        else if ((c1 == null) || (c2 == null))
        {
            eq = false;
        }
        else
        {
            eq = true;
            for (int i = 0; i < c1.length; i++)
            {
                // Null entries equal only null entries; comparing also continues after the first
                // difference.
                if ((c1[i] == null) ? (c2[i] != null) : !c1[i].equals(c2[i]))
                {
                    eq = false;
                }
            }
        }
        return eq;
    }

    /** Fetches config values */
    public void setProfile(Profile profile)
    {
        // Each type is read first for COMMON, then for each other group with the common value as
        // the default.
        for (int t = 0; t < COLOR_COUNT; t++)
        {
            int commonRGB = colors[COMMON][t].getRGB();
            String key = GROUP_PREFIXES[COMMON] + COLOR_NAMES[t];
            // Values are Color.getRGB ints with alpha included, stored without the Windows RGB
            // conversion used for background colors. new Color(int) below drops the alpha.
            int commonProfileRGB = profile.getInteger(SECTION_NAME, key,
                    commonRGB);
            if (commonProfileRGB != commonRGB)
            {
                setColor(COMMON, t, new Color(commonProfileRGB));
            }
            for (int g = 1; g < GROUP_COUNT; g++)
            {
                key = GROUP_PREFIXES[g] + COLOR_NAMES[t];
                int rgb = profile.getInteger(SECTION_NAME, key,
                        commonProfileRGB);
                // Only a value that differs from the common one creates an override. Example: with
                // Common_Selection absent (yellow) and EDA_Selection set to blue, only the EDA row
                // gets blue. A missing or equal group key leaves any existing override in that row
                // unchanged.
                if (rgb != commonProfileRGB)
                {
                    setColor(g, t, new Color(rgb));
                }
            }
        }
    }

    /** Retrieves config values */
    public WIN_INIENTRY[] getProfile()
    {
        Vector vec = new Vector(GROUP_COUNT * COLOR_COUNT);
        for (int g = 0; g < GROUP_COUNT; g++)
        {
            for (int t = 0; t < COLOR_COUNT; t++)
            {
                // Groups without a row are skipped, so entries come out group by group, then by
                // type, and only for colors that are set.
                if (colors[g] == null)
                {
                    continue;
                }
                Color c = colors[g][t];
                if (c != null)
                {
                    vec.addElement(new WIN_INIENTRY(SECTION_NAME,
                            GROUP_PREFIXES[g] + COLOR_NAMES[t], c.getRGB()));
                }
            }
        }
        WIN_INIENTRY entries[] = new WIN_INIENTRY[vec.size()];
        vec.copyInto(entries);
        return entries;
    }
}
