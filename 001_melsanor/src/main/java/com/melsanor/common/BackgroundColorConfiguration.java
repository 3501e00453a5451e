/*
 * Holds one background color for each category of displayed file, with slot 0 used when no file is
 * set. getColorForFile picks a slot from the file's type code, hint bits and color depth.
 * setProfile and getProfile load and store the slots in the UI Colors section, converting between
 * Java colors and Windows RGB values with Util.
 */
package com.melsanor.common;

import com.melsanor.core.PAN_CtlFileInfo;
import com.melsanor.core.WIN_INIENTRY;
import com.melsanor.util.Profile;
import com.melsanor.util.Util;

import java.awt.Color;

public class BackgroundColorConfiguration
{
	public final static int NOFILESET = 0; 
    public final static int TWO_DIM = 1;
    public final static int GRAPH_MONO = 2;
    public final static int GRAPH_COLOR = 3;
    public final static int DESKTOP_DOC = 4;
    public final static int DESKTOP_SS = 5;
    public final static int EDA = 6;
    public final static int DATABASE = 7;
    public final static int ARCHIVE = 8;
    public final static String SECTION_UI_COLORS = "UI Colors";
    /**
     * Index i holds the profile key for slot i, so this order must match the constants NOFILESET
     * to ARCHIVE.
     */
    private final static String[] COLOR_KEYS = {"BKCOLORNOFILESET",
                                                   "BKCOLORVECTOR",
                                                   "BKCOLORMONORASTER",
                                                   "BKCOLORCOLORRASTER",
                                                   "BKCOLORDOCUMENT",
                                                   "BKCOLORSPREADSHEET",
                                                   "BKCOLOREDA",
                                                   "BKCOLORDATABASE",
                                                   "BKCOLORARCHIVE"};
    private Color[] colors;
    
    public BackgroundColorConfiguration()
    {
        // Defaults per slot are light gray for no file, 2D and EDA, and white for the rest.
        colors = new Color[] {Color.lightGray, Color.lightGray, Color.white, 
                Color.white, Color.white, Color.white, Color.lightGray, 
                Color.white, Color.white};
    }
    
    /**
     * Fills a new array, so setColor on the copy leaves the source unchanged; the Color objects
     * themselves are shared.
     */
    public BackgroundColorConfiguration(BackgroundColorConfiguration source)
    {
        Color[] sourceColors = source.colors;
        colors = new Color[sourceColors.length];
        for (int i = 0; i < colors.length; i++)
        {
            colors[i] = sourceColors[i];
        }
    }

    /**
     * type must be one of the slot constants. No range check is made, so other values throw
     * ArrayIndexOutOfBoundsException.
     */
    public void setColor(int type, Color col)
    {
        colors[type] = col;
    }
    
    public Color getColor(int type)
    {
        return colors[type];
    }
    
    public Color getColorForFile(PAN_CtlFileInfo fileInfo)
    {
        Color col;
        if (fileInfo == null)
        {
            col = colors[NOFILESET];
        }
        else
        {
            int type = fileInfo.getType();
            short colorDepth = fileInfo.getColorDepth();
            // Every case below assigns colorIdx, so this initial value is never read.
            int colorIdx = TWO_DIM;
            int hints = fileInfo.getHints();
            switch (type)
            {
                case 2: // vector
                    // Either hint bit selects the EDA color. For example, hints of 0x80000 or
                    // 0x100000 give EDA, while hints of 0 give TWO_DIM.
                    if ((hints & 0x80000) != 0
                        || (hints & 0x100000) != 0)
                    {
                        colorIdx = EDA;
                    }
                    else
                    {
                       colorIdx = TWO_DIM;
                    }
                    break;
                case 5: // desktop document
                    colorIdx = DESKTOP_DOC;
                    break;
                case 4: // spreadsheet
                    colorIdx = DESKTOP_SS;
                    break;
                case 6: // archive
                    colorIdx = ARCHIVE;
                    break;
                case 3: // database
                    colorIdx = DATABASE;
                    break;
                case 1: // raster graphic
                    // Only a depth of exactly 1 counts as monochrome, so for example depth 8 or 24
                    // gets GRAPH_COLOR.
                    if (colorDepth == 1)
                    {
                        colorIdx = GRAPH_MONO;
                    }
                    else
                    {
                        colorIdx = GRAPH_COLOR;
                    }
                    break;
                // Unlisted type codes fall back to the 2D color.
                default:
                    colorIdx = TWO_DIM;
                    break;
            }
            col = colors[colorIdx];
        }
        return col;
    }
    
    /**
     * Overloads rather than overrides Object.equals, so it runs only when the argument's static
     * type is BackgroundColorConfiguration. It stops at the first differing slot and expects this
     * object to have no null slots.
     */
    public boolean equals(BackgroundColorConfiguration other)
    {
        Color[] otherColors = other.colors;
        boolean eq = true;
        for (int i = 0; i < colors.length; i++)
        {
            if (!colors[i].equals(otherColors[i]))
            {
                eq = false;
                break;
            }
        }
        return eq;
        
    }
    
	/**Fetches config values */
	public void setProfile(Profile profile)
	{
	    String section = SECTION_UI_COLORS;
	    for (int i = 0; i < colors.length; i++)
	    {
	        // The current color, as a Windows value, is the default, so a missing key keeps it,
	        // and only a differing value replaces the slot.
	        int winColor = Util.jToWinRGB(colors[i]);
	        int newWinColor = profile.getInteger(section, COLOR_KEYS[i], winColor);
	        if (newWinColor != winColor)
	        {
	            colors[i] = new Color(Util.winToJRGB(newWinColor));
	        }
	    }
	}

    /**Retrieves config values*/
    public WIN_INIENTRY[] getProfile()
    {
        String section = SECTION_UI_COLORS;
        // Writes every slot, default or not, in slot order.
        WIN_INIENTRY[] entries = new WIN_INIENTRY[colors.length];
        for (int i = 0; i < colors.length; i++)
        {
            entries[i] = new WIN_INIENTRY(section, COLOR_KEYS[i], 
                    Util.jToWinRGB(colors[i].getRGB()));
        }
	    return entries;
    }
}
