package com.melsanor.common;

import com.melsanor.core.WIN_INIENTRY;
import com.melsanor.util.Profile;

import java.awt.Color;
import java.util.Vector;

/**
 * This class contains various color configuration settings.
 * 
 */
public class ColorConfiguration {
	
    /**
     * Group codes index colorTables and PROFILE_PREFIXES; they must stay 0..5 in the same order as
     * the prefixes.
     */
    public static final int COMMON = 0;
    public static final int TWO_DIM = 1;
    public static final int GRAPHICS = 2;
    public static final int DESKTOP = 3;
    public static final int EDA = 4;
    public static final int THREE_DIM = 5;

    /**
     * Entry codes index each group's table and ENTRY_NAMES; they must stay 0..12 in the same order
     * as the names.
     */
    public static final int BACKGROUND = 0;
    public static final int SELECTION  = 1;
    public static final int MEASUREMENT = 2;
    public static final int MINDIST_SET1 = 3;
    public static final int MINDIST_SET2 = 4;
    public static final int DEF_BOARD = 5;
    public static final int DEF_COMPONENT =6;
	public static final int SECTION_EDGES =7;
	public static final int SECTION_FILLHATCH =8;
	public static final int SECTION_FILL=9;

	public static final int HIGHLIGHT_VERTEX=10;
	public static final int HIGHLIGHT_EDGE=11;
	public static final int HIGHLIGHT_FACE=12;

    private static final String PROFILE_SECTION = "Colors";								   	
    private static final String[] PROFILE_PREFIXES = {
        "Common_",
        "Two_Dim_",
        "Graphics_",
        "Desktop_",
        "EDA_",
        "THREE_DIM_"
    };								   	
    /**
     * Entry j is the name for entry code j; the names form the profile keys together with the
     * group prefix, so changing the spelling of a name breaks profiles that were already saved.
     */
    private static final String[] ENTRY_NAMES = {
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
        "HighlightFace"
    };

	private static final int GROUP_COUNT = 6;
	private static final int ENTRY_COUNT = 13;

    /**
     * Only the COMMON table is created up front; other group tables stay null until a color is
     * set, and their null entries fall back to COMMON.
     */
    private Color[][] colorTables = new Color[GROUP_COUNT][];
	
	
    /**
     * Constructor
     */
    public ColorConfiguration() {
        Color[] commonColors = new Color[ENTRY_COUNT];
        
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
       
        // COMMON must be fully filled, since getColor and setProfile read from it without checking
        // for null.
        colorTables[COMMON] = commonColors;
    }
    
    /**
     * Constructor.
     * 
     * @param cc ColorConfiguration the configured colors.
     */
    public ColorConfiguration(ColorConfiguration cc) {
        
        Color[][] sct = cc.colorTables;
        
        // Only the non-null entries are copied, so the copy keeps the same fallback behaviour; the
        // tables are rebuilt, not shared.
        for (int i = 0; i < GROUP_COUNT; ++i) {
            for (int j = 0; j < ENTRY_COUNT; ++j) {
                if (sct[i] != null && sct[i][j] != null) {
                    setColor(i, j, sct[i][j]);
                }                    
            }               
        }
    }
    
    /**
     * Sets the color.
     * 
     * @param group int The group that the color is for.
     * @param color int The color id.
     * @param c Color The color.
     */
    public void setColor(int group, int color, Color c) {
        
        Color[] ct = colorTables[group];
        
        if (ct == null) {
            ct = new Color[ENTRY_COUNT];
            colorTables[group] = ct;
        }
        
        ct[color] = c;
    }
    
    /**
     * Gets the color.
     * 
     * @param group int The group that the color is for.
     * @param color int The color id.
     * @return Color the color.
     */
    public Color getColor(int group, int color) {
        
        Color[] ct = colorTables[group];
        Color c;
        
        if (ct == null || ct[color] == null) {
            // The fallback to COMMON keeps group tables sparse: a group returns the common color
            // unless it overrides that entry.
            c = colorTables[0][color];
        }
        else {
            c = ct[color];
        }
        
        return c;
    }
    
    /**
     * Indicates whether some configuration is equal to this one.
     * 
     * @param cc The configuration with which to compare.
     * @return true if this object is the same as the cc argument; false otherwise.
     */
    public boolean equals(ColorConfiguration cc) {

        if (cc == null) {
            return false;
        }
        
        Color[][] sct = colorTables; 
        Color[][] otr = cc.colorTables;
        
        boolean same = true;
        
        for (int i = 0; i < GROUP_COUNT && same; ++i) {
            // A group with no table is not treated as equal to one whose entries all match COMMON,
            // so two configurations that resolve to the same colors can still compare unequal.
            same = colorsEqual(sct[i], otr[i]);
        }
        
        return same;
    }
    
    /**
     * Checks to see if two arrays of colors are equal.
     * @param x Color[] The 1st color array.
     * @param y Color[] The 2nd color array.
     * @return true if both arrays hold the same colors; false otherwise.
     */
    private boolean colorsEqual(Color[] x, Color[] y) {
        
        if (x == null && y == null) {
            return true;
        }
        
        if (x == null || y == null) {
            return false;
        }

        boolean same = true;
        
        for (int i = 0; i < x.length; ++i) {
            // group tables may hold unset (null) entries
            if (x[i] == null ? y[i] != null : !x[i].equals(y[i])) {
                same = false;
            }
        }
        
        return same;
        
    }

    /**
     * Initializes the group colors based on the contents of a profile.
     * 
     * @param p Profile the configuration profile.
     */
    public void setProfile(Profile p) {

        for (int i = 0; i < ENTRY_COUNT; ++i) {
            int c = colorTables[0][i].getRGB();
            // The key is the prefix and the entry name joined, for example "Common_" + "Selection"
            // gives "Common_Selection".
            int rc = p.getInteger(PROFILE_SECTION,PROFILE_PREFIXES[0]+ENTRY_NAMES[i], c);
            if (rc!=c){
                setColor(0, i, new Color(rc)); 
            }
            
            for (int j = 1; j < GROUP_COUNT; ++j) {
                // The group value defaults to the resolved common value, so a group override is
                // stored only when it differs from the common color; this keeps the group tables
                // sparse.
                int rct = p.getInteger(PROFILE_SECTION,PROFILE_PREFIXES[j]+ENTRY_NAMES[i], rc);
                if (rct != rc) {
                    setColor(j, i, new Color(rct));
                }
            }
        }
    }

    /**
     * Returns the profile corresponding to the stored colors
     * @return WIN_INIENTRY[] the profile.
     */
    public WIN_INIENTRY[] getProfile() {
        Vector v = new Vector(GROUP_COUNT * ENTRY_COUNT);
        WIN_INIENTRY[] wp;
        
        for (int i = 0; i < GROUP_COUNT; ++i) {
            for (int j = 0; j < ENTRY_COUNT; ++j) {
                if (colorTables[i] != null) {
                    Color c = colorTables[i][j];
                    if (c != null) {
                        // Only explicitly set entries are written, so groups that only inherit
                        // colors leave no profile keys.
                        v.addElement(new WIN_INIENTRY(PROFILE_SECTION,
                                PROFILE_PREFIXES[i]+ENTRY_NAMES[j], 
                                c.getRGB()));
                    }
                }
            }
        }
        
        wp = new WIN_INIENTRY[v.size()];
        v.copyInto(wp);
        
        return wp;
    }
}
