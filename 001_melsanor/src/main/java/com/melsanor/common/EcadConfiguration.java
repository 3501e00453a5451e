/*
 * Holds the ECAD display, snapping, 3D-default and compare settings as eighteen primitive fields,
 * and moves them along three paths. setProfile reads them from a Profile, getProfile turns them
 * into WIN_INIENTRY records for writing, and getOptions/setOptions use a flat double array. The
 * constructor supplies the defaults, and setProfile falls back to each field's current value, so
 * reading into a fresh object leaves missing keys at those defaults. NB_LOCAL_ENTRIES sizes both
 * the entry array and the options array, but the slot order of the two differs. setSnapLimit and
 * setProfile keep the snap limit at zero or above.
 */
package com.melsanor.common;

import com.melsanor.core.WIN_INIENTRY;
import com.melsanor.util.Profile;
import com.melsanor.util.Util;

import java.awt.Color;

public class EcadConfiguration
{
   /**
    * Values for selectionHighlight; the constructor starts the field at ENTITY_COLOR, and no
    * setter or reader checks it against these two values.
    */
   public final static int ENTITY_COLOR = 0;
   public final static int DIM_UNSELECTED = 1;

   /**
    * Values for highlightMode; the constructor picks ZOOM_FIT, and nothing in this class restricts
    * the field to these three.
    */
   public final static int KEEP_CURRENT_ZOOM_LEVEL = 0;
   public final static int ZOOM_SELECTED = 1;
   public final static int ZOOM_FIT = 2;

   /**
    * Every entry read or written by setProfile and getProfile sits in this one profile section.
    */
   public final static String SECTION_ECAD_OPTIONS = "ECAD";

   public final static String ENTRY_SEL_HIGHLT = "ECAD_SELECTIONHIGHLIGHT";
   public final static String ENTRY_DIM_LEVEL = "ECAD_DIMLEVEL";
   public final static String ENTRY_HIGHLIGHT_MODE = "ECAD_HIGHLIGHT_MODE";
   public final static String ENTRY_SEL_COLOR = "ECAD_SELECTIONCOLOR";
   public final static String ENTRY_MEASURE_COLOR = "ECAD_MEASURECOLOR";
   public final static String ENTRY_FIRST_SET_COLOR = "MINDIST_SET1";
   public final static String ENTRY_SECOND_SET_COLOR = "MINDIST_SET2";
   public final static String ENTRY_SNAP_RADIUS = "ECAD_SNAPRADIUS";
   public final static String ENTRY_SNAP_LIMIT = "ECAD_SNAPLIMIT";
   public final static String ENTRY_BOARD_COLOR = "ECAD_3D_BOARDCOLOR";
   public final static String ENTRY_COMPONENT_COLOR = "ECAD_3D_COMPONENTCOLOR";
   public final static String ENTRY_DEF_BOARD_THICKNESS = "ECAD_3D_DEFAULTBOARDTHICKNESS";
   public final static String ENTRY_DEF_COMPONENT_HEIGHT = "ECAD_3D_DEFAULTCOMPONENTTHICKNESS";
   public final static String ENTRY_DEF_UNIT = "ECAD_3D_DEFAULTTHICKNESSUNIT";
   public final static String ENTRY_COMPARE_PROPAGATE_PAGE = "COMPARE_PROPAGATE_PAGE";
   public final static String ENTRY_COMPARE_PROPAGATE_LAYER = "COMPARE_PROPAGATE_LAYER";
   public final static String ENTRY_TOOLTIP = "Tooltip";
   public final static String ENTRY_CROSSPROBE_ACTION = "CrossProbe_Action";

   /**
    * Equals the number of instance fields and fixes the length of the getProfile array and the
    * options array; a new setting must raise it and fill a slot in both getProfile and getOptions,
    * or those arrays keep a null or zero slot.
    */
   public final static int NB_LOCAL_ENTRIES = 18;

   // default snap limit: unlimited
   public final static int DEFAULT_SNAP_LIMIT = 0x7fffffff;

   // column settings entries for the PCB and schematic tables
	public static final String ENTRY_PCBCOMPONENTS = "EDAPCBCOLCOMPINST";
	public static final String ENTRY_PCBCOMPONENT_ASSOC = "EDAPCBCOLCOMPPIN";
	public static final String ENTRY_PCBNETS = "EDAPCBCOLNET";
	public static final String ENTRY_PCBNETS_ASSOC = "EDAPCBCOLNETPIN";
	public static final String ENTRY_SCHCOMPONENTS = "EDASCHCOLCOMPINST";
	public static final String ENTRY_SCHCOMPONENT_ASSOC = "EDASCHCOLCOMPPIN";
	public static final String ENTRY_SCHNETS = "EDASCHCOLNET";
	public static final String ENTRY_SCHNETS_ASSOC = "EDASCHCOLNETPIN";
	/**
	 * The HIDDEN and ORDERS keys repeat the eight table keys above; none of these column keys is
	 * among the eighteen settings carried by setProfile, getProfile or the options arrays.
	 */
	public static final String ENTRY_PCBCOMPONENTS_HIDDEN = "EDAPCBCOLCOMPINSTHIDDEN";
	public static final String ENTRY_PCBCOMPONENT_ASSOC_HIDDEN = "EDAPCBCOLCOMPPINHIDDEN";
	public static final String ENTRY_PCBNETS_HIDDEN = "EDAPCBCOLNETHIDDEN";
	public static final String ENTRY_PCBNETS_ASSOC_HIDDEN = "EDAPCBCOLNETPINHIDDEN";
	public static final String ENTRY_SCHCOMPONENTS_HIDDEN = "EDASCHCOLCOMPINSTHIDDEN";
	public static final String ENTRY_SCHCOMPONENT_ASSOC_HIDDEN = "EDASCHCOLCOMPPINHIDDEN";
	public static final String ENTRY_SCHNETS_HIDDEN = "EDASCHCOLNETHIDDEN";
	public static final String ENTRY_SCHNETS_ASSOC_HIDDEN = "EDASCHCOLNETPINHIDDEN";
	public static final String ENTRY_PCBCOMPONENTS_ORDERS = "EDAPCBCOLCOMPINSTORDERS";
	public static final String ENTRY_PCBCOMPONENT_ASSOC_ORDERS = "EDAPCBCOLCOMPPINORDERS";
	public static final String ENTRY_PCBNETS_ORDERS = "EDAPCBCOLNETORDERS";
	public static final String ENTRY_PCBNETS_ASSOC_ORDERS = "EDAPCBCOLNETPINORDERS";
	public static final String ENTRY_SCHCOMPONENTS_ORDERS = "EDASCHCOLCOMPINSTORDERS";
	public static final String ENTRY_SCHCOMPONENT_ASSOC_ORDERS = "EDASCHCOLCOMPPINORDERS";
	public static final String ENTRY_SCHNETS_ORDERS = "EDASCHCOLNETORDERS";
	public static final String ENTRY_SCHNETS_ASSOC_ORDERS = "EDASCHCOLNETPINORDERS";
	public static final String ENTRY_SAVECOLUMNS = "EDASAVECOLSETTINGS";

   private int selectionHighlight;
   /**
    * No range is enforced on the dim level by the setter, setProfile or setOptions; the
    * constructor starts it at 0.5.
    */
   private double unselectedDimLevel;
   private int highlightMode;
   /**
    * Colors are packed ARGB ints from Color.getRGB with alpha 255 in the top byte, so the default
    * yellow is stored as the negative int -256.
    */
   private int selectionColor;
   private int measureColor;
   private int firstSetColor;
   private int secondSetColor;
   private int snapRadius;
   /**
    * The default Integer.MAX_VALUE stands for no limit, as the constant's comment says;
    * setSnapLimit and setProfile turn any non-positive value into 0.
    */
   private int snapLimit;
   private int boardColor;
   private int componentColor;
   private double defaultBoardThickness;
   private double defaultComponentHeight;
   private int defaultUnit;
   private boolean propagatePage;
   private boolean propagateLayer;
   private boolean tooltipEnabled;
   private int crossProbeAction;

   public EcadConfiguration()
   {
      selectionHighlight = ENTITY_COLOR;
      unselectedDimLevel = 0.5;
      highlightMode = ZOOM_FIT;
      selectionColor = Color.yellow.getRGB();
      measureColor = Color.red.getRGB();
      firstSetColor = Color.blue.getRGB();
      secondSetColor = Color.cyan.getRGB();
      snapRadius = 5;
      // unlimited by default
      snapLimit = DEFAULT_SNAP_LIMIT;
      // The three-argument Color constructor sets alpha to 255, so these defaults carry full alpha
      // like the named colors above.
      boardColor = (new Color(0, 100, 0)).getRGB();
      componentColor = (new Color(40, 40, 40)).getRGB();
      defaultBoardThickness = 40;
      defaultComponentHeight = 40;
      // Nothing in this class converts the thickness or height when this unit code changes.
      defaultUnit = 12;
      propagatePage = true;
      propagateLayer = true;
      tooltipEnabled = true;
      crossProbeAction = 1;
   }

   /**
    * Copies every field one by one; all are primitives, so the copy shares no state with rhs, and
    * a null rhs throws NullPointerException.
    */
   public EcadConfiguration(EcadConfiguration rhs)
   {
      selectionHighlight = rhs.selectionHighlight;
      unselectedDimLevel = rhs.unselectedDimLevel;
      highlightMode = rhs.highlightMode;
      selectionColor = rhs.selectionColor;
      measureColor = rhs.measureColor;
      firstSetColor = rhs.firstSetColor;
      secondSetColor = rhs.secondSetColor;
      snapRadius = rhs.snapRadius;
      snapLimit = rhs.snapLimit;
      boardColor = rhs.boardColor;
      componentColor = rhs.componentColor;
      defaultComponentHeight = rhs.defaultComponentHeight;
      defaultBoardThickness = rhs.defaultBoardThickness;
      defaultUnit = rhs.defaultUnit;
      propagatePage = rhs.propagatePage;
      propagateLayer = rhs.propagateLayer;
      tooltipEnabled = rhs.tooltipEnabled;
      crossProbeAction = rhs.crossProbeAction;
   }

   /**
    * Stores the value unchecked; among the setters only setSnapLimit adjusts its input.
    */
   public void setSelectionHighlight(int hightlightColor)
   {
      selectionHighlight = hightlightColor;
   }

   public int getSelectionHighlight()
   {
      return selectionHighlight;
   }

   public void setUnSelectedDimLevel(double level)
   {
      unselectedDimLevel = level;
   }

   public double getUnselectedDimlevel()
   {
      return unselectedDimLevel;
   }

   public void setHighlightMode(int mode)
   {
      highlightMode = mode;
   }

   public int getHighlightMode()
   {
      return highlightMode;
   }

   public void setSelectionColor(int rgb)
   {
      selectionColor = rgb;
   }

   public int getSelectionColor()
   {
      return selectionColor;
   }

   public void setMeasureColor(int rgb)
   {
      measureColor = rgb;
   }

   public int getMeasureColor()
   {
      return measureColor;
   }

   public void setFirstSetColor(int rgb)
   {
      firstSetColor = rgb;
   }

   public int getFirstSetColor()
   {
      return firstSetColor;
   }

   public void setSecondSetColor(int rgb)
   {
      secondSetColor = rgb;
   }

   public int getSecondSetColor()
   {
      return secondSetColor;
   }

   public int getSnapRadius()
   {
      return snapRadius;
   }

   public void setSnapRadius(int radius)
   {
      snapRadius = radius;
   }

   public int getSnapLimit()
   {
      return snapLimit;
   }

   public void setSnapLimit(int limit)
   {
      // Zero or a negative input stores 0, e.g. -5 gives 0, while 12 stays 12.
      snapLimit = (limit > 0) ? limit : 0;
   }

   public void setBoardColor(int rgb)
   {
      boardColor = rgb;
   }

   public int getBoardColor()
   {
      return boardColor;
   }

   public void setComponentColor(int rgb)
   {
      componentColor = rgb;
   }

   public int getComponentColor()
   {
      return componentColor;
   }

   public void setDefaultBoardThickness(double thickness)
   {
      defaultBoardThickness = thickness;
   }

   public double getDefaultBoardThickness()
   {
      return defaultBoardThickness;
   }

   public void setDefaultComponentHeight(double height)
   {
      defaultComponentHeight = height;
   }

   public double getDefaultComponentHeight()
   {
      return defaultComponentHeight;
   }

   public void setDefaultUnit(int unit)
   {
      defaultUnit = unit;
   }

   public int getDefaultUnit()
   {
      return defaultUnit;
   }

   public void setPropagatePage(boolean page)
   {
      propagatePage = page;
   }

   public boolean isPropagatePage()
   {
      return propagatePage;
   }

   public void setPropagateLayer(boolean layer)
   {
      propagateLayer = layer;
   }

   public boolean isPropagateLayer()
   {
      return propagateLayer;
   }

   public void setTooltipEnabled(boolean tooltip)
   {
      tooltipEnabled = tooltip;
   }

   public boolean isTooltipEnabled()
   {
      return tooltipEnabled;
   }
   
   public void setCrossProbeAction(int action)
   {
      crossProbeAction = action;
   }
   
   public int getCrossProbeAction()
   {
      return crossProbeAction;
   }

   /**
    * Compares all eighteen fields with ==, so a NaN dim level or thickness never matches, while
    * 0.0 and -0.0 do. The parameter type makes this an overload of Object.equals, so it is chosen
    * only when the argument's static type is EcadConfiguration.
    */
   public boolean equals(EcadConfiguration rhs)
   {
      if (rhs == null)
      {
         return false;
      }
      if (selectionHighlight == rhs.selectionHighlight
         && unselectedDimLevel == rhs.unselectedDimLevel
         && highlightMode == rhs.highlightMode
         && selectionColor == rhs.selectionColor
         && measureColor == rhs.measureColor
         && firstSetColor == rhs.firstSetColor
         && secondSetColor == rhs.secondSetColor
         && snapRadius == rhs.snapRadius
         && snapLimit == rhs.snapLimit
         && boardColor == rhs.boardColor
         && componentColor == rhs.componentColor
         && defaultComponentHeight == rhs.defaultComponentHeight
         && defaultBoardThickness == rhs.defaultBoardThickness
         && defaultUnit == rhs.defaultUnit
         && propagatePage == rhs.propagatePage
         && propagateLayer == rhs.propagateLayer
         && tooltipEnabled == rhs.tooltipEnabled
         && crossProbeAction == rhs.crossProbeAction)
      {
         return true;
      }
      return false;
   }

   /**
    * Each read passes the field's current value as the fallback, so a missing entry leaves that
    * field as it was; a null profile throws NullPointerException on the first read.
    */
   public void setProfile(Profile profile)
   {
      selectionHighlight = profile.getInteger(
         SECTION_ECAD_OPTIONS, ENTRY_SEL_HIGHLT,
         selectionHighlight);
      unselectedDimLevel = profile.getDouble(
         SECTION_ECAD_OPTIONS, ENTRY_DIM_LEVEL,
         unselectedDimLevel);
      highlightMode = profile.getInteger(
         SECTION_ECAD_OPTIONS, ENTRY_HIGHLIGHT_MODE,
         highlightMode);

      selectionColor = profile.getInteger(
         SECTION_ECAD_OPTIONS, ENTRY_SEL_COLOR,
         selectionColor);

      measureColor = profile.getInteger(
         SECTION_ECAD_OPTIONS, ENTRY_MEASURE_COLOR,
         measureColor);

      firstSetColor = profile.getInteger(
         SECTION_ECAD_OPTIONS, ENTRY_FIRST_SET_COLOR,
         firstSetColor);

      secondSetColor = profile.getInteger(
         SECTION_ECAD_OPTIONS, ENTRY_SECOND_SET_COLOR,
         secondSetColor);

      snapRadius = profile.getInteger(
         SECTION_ECAD_OPTIONS, ENTRY_SNAP_RADIUS, snapRadius);

      snapLimit = profile.getInteger(
         SECTION_ECAD_OPTIONS, ENTRY_SNAP_LIMIT, snapLimit);

      // sanity check
      snapLimit = (snapLimit > 0) ? snapLimit : 0;

      // Board and component colors are the only ones written through Util.jToWinRGB and read back
      // through Util.winToJRGB. The current value is converted before it serves as the fallback,
      // so the fallback has the same form as a stored entry, and the result is converted back.
      boardColor = Util.winToJRGB(profile.getInteger(SECTION_ECAD_OPTIONS,
         ENTRY_BOARD_COLOR, Util.jToWinRGB(boardColor)));

      componentColor = Util.winToJRGB(profile.getInteger(SECTION_ECAD_OPTIONS,
         ENTRY_COMPONENT_COLOR, Util.jToWinRGB(componentColor)));

      defaultBoardThickness = profile.getDouble(SECTION_ECAD_OPTIONS, ENTRY_DEF_BOARD_THICKNESS,
         defaultBoardThickness);

      defaultComponentHeight = profile.getDouble(SECTION_ECAD_OPTIONS, ENTRY_DEF_COMPONENT_HEIGHT,
         defaultComponentHeight);

      defaultUnit = profile.getInteger(SECTION_ECAD_OPTIONS, ENTRY_DEF_UNIT,
         defaultUnit);

      propagatePage = profile.getBoolean(SECTION_ECAD_OPTIONS, ENTRY_COMPARE_PROPAGATE_PAGE,
         propagatePage);

      propagateLayer = profile.getBoolean(SECTION_ECAD_OPTIONS, ENTRY_COMPARE_PROPAGATE_LAYER,
         propagateLayer);

      tooltipEnabled = profile.getBoolean(SECTION_ECAD_OPTIONS, ENTRY_TOOLTIP,
         tooltipEnabled);

      crossProbeAction = profile.getInteger(SECTION_ECAD_OPTIONS, ENTRY_CROSSPROBE_ACTION, 
         crossProbeAction);

   }

   /**
    * Builds a new array of eighteen entries, one per field. Slot 9 holds thickness, slot 11 the
    * unit and slots 12 and 13 the set colors, which is not the order getOptions uses.
    */
   public WIN_INIENTRY[] getProfile()
   {
      WIN_INIENTRY[] entries;

      entries = new WIN_INIENTRY[NB_LOCAL_ENTRIES];

      entries[0] = new WIN_INIENTRY(SECTION_ECAD_OPTIONS, ENTRY_SEL_HIGHLT,
         selectionHighlight);
      entries[1] = new WIN_INIENTRY(SECTION_ECAD_OPTIONS, ENTRY_DIM_LEVEL,
         unselectedDimLevel);
      entries[2] = new WIN_INIENTRY(SECTION_ECAD_OPTIONS, ENTRY_HIGHLIGHT_MODE,
         highlightMode);
      entries[3] = new WIN_INIENTRY(SECTION_ECAD_OPTIONS, ENTRY_SEL_COLOR, selectionColor);
      entries[4] = new WIN_INIENTRY(SECTION_ECAD_OPTIONS, ENTRY_MEASURE_COLOR, measureColor);
      entries[5] = new WIN_INIENTRY(SECTION_ECAD_OPTIONS, ENTRY_SNAP_RADIUS, snapRadius);
      entries[6] = new WIN_INIENTRY(SECTION_ECAD_OPTIONS, ENTRY_SNAP_LIMIT, snapLimit);

      // Converted on write to mirror the winToJRGB conversion in setProfile, so the stored form
      // round-trips.
      entries[7] = new WIN_INIENTRY(SECTION_ECAD_OPTIONS, ENTRY_BOARD_COLOR,
         Util.jToWinRGB(boardColor));

      entries[8] = new WIN_INIENTRY(SECTION_ECAD_OPTIONS, ENTRY_COMPONENT_COLOR,
         Util.jToWinRGB(componentColor));

      entries[9] = new WIN_INIENTRY(SECTION_ECAD_OPTIONS, ENTRY_DEF_BOARD_THICKNESS,
         defaultBoardThickness);

      entries[10] = new WIN_INIENTRY(SECTION_ECAD_OPTIONS, ENTRY_DEF_COMPONENT_HEIGHT,
         defaultComponentHeight);

      entries[11] = new WIN_INIENTRY(SECTION_ECAD_OPTIONS, ENTRY_DEF_UNIT,
         defaultUnit);

      entries[12] = new WIN_INIENTRY(SECTION_ECAD_OPTIONS, ENTRY_FIRST_SET_COLOR,
         firstSetColor);

      entries[13] = new WIN_INIENTRY(SECTION_ECAD_OPTIONS, ENTRY_SECOND_SET_COLOR,
         secondSetColor);

      entries[14] = new WIN_INIENTRY(SECTION_ECAD_OPTIONS, ENTRY_COMPARE_PROPAGATE_PAGE,
         propagatePage);

      entries[15] = new WIN_INIENTRY(SECTION_ECAD_OPTIONS, ENTRY_COMPARE_PROPAGATE_LAYER,
         propagateLayer);

      entries[16] = new WIN_INIENTRY(SECTION_ECAD_OPTIONS, ENTRY_TOOLTIP,
         tooltipEnabled);

      entries[17] = new WIN_INIENTRY(SECTION_ECAD_OPTIONS, ENTRY_CROSSPROBE_ACTION,
         crossProbeAction);

      return entries;
   }

   /**
    * Expects the layout that getOptions produces. A null array or one with fewer than eighteen
    * values returns false and changes nothing, and values past index 17 are ignored. The (int)
    * casts truncate toward zero: 4.9 gives 4, -4.9 gives -4, NaN gives 0, and out-of-range values
    * saturate to Integer.MIN_VALUE or MAX_VALUE. The snap limit here is stored as given, without
    * the clamp setSnapLimit applies.
    */
   public boolean setOptions(double[] options)
   {
      if (options != null && options.length >= NB_LOCAL_ENTRIES)
      {
         selectionHighlight = (int) options[0];
         unselectedDimLevel = options[1];
         highlightMode = (int) options[2];
         selectionColor = (int) options[3];
         measureColor = (int) options[4];
         firstSetColor = (int) options[5];
         secondSetColor = (int) options[6];
         snapRadius = (int) options[7];
         snapLimit = (int) options[8];
         boardColor = (int) options[9];
         componentColor = (int) options[10];
         // Slots 11 to 13 hold unit, thickness and height, an order that getOptions matches and
         // getProfile does not.
         defaultUnit = (int) options[11];
         defaultBoardThickness = options[12];
         defaultComponentHeight = options[13];
         // Any value above zero reads as true, so the 0.0 that getOptions writes for false
         // comes back as false; zero or a negative value gives false.
         propagatePage = (options[14] > 0) ? true : false;
         propagateLayer = (options[15] > 0) ? true : false;
         tooltipEnabled = (options[16] > 0) ? true : false;
         crossProbeAction = (int) options[17];

         return true;
      }
      return false;
   }

   /**
    * Packs the fields into a new array in the slot order setOptions reads. Every int fits a double
    * exactly, so colors survive a round trip: yellow goes out as -256.0 and comes back as -256.
    * Booleans become 1.0 or 0.0.
    */
   public double[] getOptions()
   {
      double[] options = new double[NB_LOCAL_ENTRIES];
      options[0] = selectionHighlight;
      options[1] = unselectedDimLevel;
      options[2] = highlightMode;
      options[3] = selectionColor;
      options[4] = measureColor;
      options[5] = firstSetColor;
      options[6] = secondSetColor;
      options[7] = snapRadius;
      options[8] = snapLimit;
      options[9] = boardColor;
      options[10] = componentColor;
      options[11] = defaultUnit;
      options[12] = defaultBoardThickness;
      options[13] = defaultComponentHeight;
      options[14] = (propagatePage) ? 1.0 : 0.0;
      options[15] = (propagateLayer) ? 1.0 : 0.0;
      options[16] = (tooltipEnabled) ? 1.0 : 0.0;
      options[17] = crossProbeAction;

      return options;
   }
}
