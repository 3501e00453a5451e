package com.melsanor.common;

import com.melsanor.core.PAN_CtlFileInfo;
import com.melsanor.core.WIN_INIENTRY;
import com.melsanor.util.Profile;
import com.melsanor.util.Util;

import java.awt.Color;
import java.io.Serializable;

/**
 * A class that contains the background colors.
 * 
 */
public class BackgroundColorConfiguration implements Serializable {
    /**
     * These group codes index m_colors and PROFILE_KEYS directly, so they must stay 0..8 and in
     * the same order as those keys.
     */
    public static final int NOFILESET = 0;
    public static final int TWO_DIM = 1;
    public static final int GRAPH_MONO = 2;
    public static final int GRAPH_COLOR = 3;
    public static final int DESKTOP_DOC = 4;
    public static final int DESKTOP_SS = 5;
    public static final int EDA = 6;
    public static final int DATABASE = 7;
    public static final int ARCHIVE = 8;
    		
    public static final String SECTION_UI_COLORS = "UI Colors";

    /**
     * Entry i is the profile key for group code i; the order must match the group constants.
     */
    private static final String[] PROFILE_KEYS = 
    {
        "BKCOLORNOFILESET",  		
        "BKCOLORVECTOR", 		
        "BKCOLORMONORASTER",		
        "BKCOLORCOLORRASTER",
        "BKCOLORDOCUMENT",    		
        "BKCOLORSPREADSHEET",    		
        "BKCOLOREDA",    		
        "BKCOLORDATABASE",
        "BKCOLORARCHIVE"
    };

    private Color m_colors[];
    
    /**
     * Constructor.
     */
    public BackgroundColorConfiguration() {

       // Size 9 matches the nine group codes and PROFILE_KEYS; adding a group means growing all
       // three.
       m_colors = new Color[9];

       m_colors[NOFILESET] = Color.lightGray;
       m_colors[TWO_DIM] = Color.lightGray;
       m_colors[GRAPH_MONO] = Color.white;
       m_colors[GRAPH_COLOR] = Color.white;
       m_colors[DESKTOP_DOC] = Color.white;
       m_colors[DESKTOP_SS] = Color.white;
       m_colors[EDA] = Color.lightGray;
       m_colors[DATABASE] = Color.white;
       m_colors[ARCHIVE] = Color.white;
    }
    
    /**
     * Constructor.
     * 
     * @param bcc BackgroundColorConfiguration The configured background colors.
     */
    public BackgroundColorConfiguration(BackgroundColorConfiguration bcc) {
        
        // Only the array is copied; the Color objects themselves are shared, which is fine because
        // java.awt.Color is immutable.
        Color[] sc = bcc.m_colors;
        
        m_colors = new Color[sc.length];
        for (int i = 0; i < m_colors.length; ++i) {
            m_colors[i] = sc[i];
        }
    }
    
    /**
     * Sets the background color.
     * 
     * @param group int The group.
     * @param c Color The color.
     */
    public void setColor(int group, Color c) {
        
        // An out-of-range group throws ArrayIndexOutOfBoundsException; a null color is stored and
        // will later break equals and getProfile.
        m_colors[group] = c;
        
    }

    /**
     * Returns the background color of a group.
     * 
     * @return Color The background color.
     */
    public Color getColor(int group) {
        return m_colors[group];
    }

    /**
     * Returns the background color for the given file.
     * 
     * @return Color The background color.
     */
    public Color getColorForFile(PAN_CtlFileInfo fi) {
        
        int group = NOFILESET;
        
        // With no file the no-file-set color is returned.
        if (fi == null) {
            return m_colors[group];
        }
        
        int filetype = fi.getType();
        short pixdepth = fi.getColorDepth();
        int hints = fi.getHints();

        // file type codes as reported by the file info
        switch(filetype)
        {
            case 1:
                // A colour depth of 1 bit per pixel picks the monochrome group; any other depth
                // picks the colour group.
                if (pixdepth == 1) {
                    group = GRAPH_MONO;
                }
                else {
                    group = GRAPH_COLOR;
                }
                break;
            case 2:
                // If either hint bit 0x80000 or 0x100000 is set, the EDA color is used instead of
                // the 2D one.
                if ( ((hints & (0x80000 | 0x100000)) != 0)) {
                    group = EDA;
                }
                else {
                    group = TWO_DIM;
                }
                break;
            case 3:
                group = DATABASE;
                break;
            case 4:
                group = DESKTOP_SS;
                break;
            case 5:
                group = DESKTOP_DOC;
                break;
            case 6:
                group = ARCHIVE;
                break;
            // Unlisted file types get the 2D color rather than the no-file color.
            default:
                group = TWO_DIM;
                break;
        }
 
        return m_colors[group];
        
    }

    /**
     * Indicates whether some configuration is equal to this one.
     * 
     * @param bcc The configuration with which to compare.
     * @return true if this object is the same as the bcc argument, false
     * otherwise.
     */
    public boolean equals(BackgroundColorConfiguration bcc) {

        boolean same = true;
        
        // The other object must not be null, or a NullPointerException is thrown here; both arrays
        // are assumed to have the same length.
        Color[] sc = bcc.m_colors; 

        for (int i = 0; i < m_colors.length && same; ++i) {
            same = m_colors[i].equals(sc[i]);
        }       
        
        return same;
        
    }

    /**
     * Initializes the group colors based on the contents of a profile.
     * 
     * @param profile the configuration profile.
     */
    public void setProfile(Profile profile)
    {
        int color, deflt;
        
        for (int i = 0; i < m_colors.length; ++i) {
            
            // The current color serves as the fallback, so a key missing from the profile leaves
            // the color unchanged.
            deflt = Util.jToWinRGB(m_colors[i]);
            color = profile.getInteger(SECTION_UI_COLORS,PROFILE_KEYS[i],deflt);
            
            // A new Color is created only when the profile value differs from the current one.
            if (color != deflt) {
                m_colors[i] = new Color(Util.winToJRGB(color));
            }
        }
    }

    /**
     * Returns the profile corresponding to the stored colors.
     * @return WIN_INIENTRY array containing the profile.
     */
    public WIN_INIENTRY[] getProfile()
    {
        WIN_INIENTRY[] table = new WIN_INIENTRY[m_colors.length];
        
        for (int i = 0; i < m_colors.length; ++i) {
            table[i] = new WIN_INIENTRY(SECTION_UI_COLORS,
                    PROFILE_KEYS[i],Util.jToWinRGB(m_colors[i].getRGB()));
        }

        return table;
    }
}
