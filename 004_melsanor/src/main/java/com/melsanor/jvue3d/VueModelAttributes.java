package com.melsanor.jvue3d;

/**
 * A set of attributes associated with a Vue model.
 *
 */
public interface VueModelAttributes
{
	/**
	 * Model's foreground color attribute definition.
	 */
	public static final Object ATTRIB_FOREGROUND_COLOR  = createATTRIB_FOREGROUND_COLOR ();
	/**
	 * Model's background color attribute definition.
	 */
	public static final Object ATTRIB_BACKGROUND_COLOR  = createATTRIB_BACKGROUND_COLOR ();
	/** 
	 * Clipping plane attribute definition.
	 */
	public static final Object ATTRIB_SECTION_PLANE = createATTRIB_SECTION_PLANE();
	/** 
	 * Clipping plane edge color
	 */
	public static final Object ATTRIB_SECTION_EDGE_COLOR  = createATTRIB_SECTION_EDGE_COLOR ();
	/** 
	 * Clipping plane fill hatch color
	 */
	public static final Object ATTRIB_SECTION_FILL_HATCH_COLOR  = createATTRIB_SECTION_FILL_HATCH_COLOR ();
	/** 
	 * Clipping plane fill color
	 */
	public static final Object ATTRIB_SECTION_FILL_COLOR  = createATTRIB_SECTION_FILL_COLOR ();
	/**
	 * Mouse action attribute.
	 */
	public static final Object ATTRIB_MOUSE_ACTION_ACTIVATED = createATTRIB_MOUSE_ACTION_ACTIVATED();
	/** 
	 * Dynamic display mode attribute.
	 */
	public static final Object ATTRIB_DYNAMIC_DISPLAY_MODE = createATTRIB_DYNAMIC_DISPLAY_MODE();
	/**
	 * Specifies whether smooth shading is on or off.
	 */
	public static final Object ATTRIB_SMOOTH_SHADING = createATTRIB_SMOOTH_SHADING();
	/**
	 * Specifies whether back face culling is on/off.
	 */
	public static final Object ATTRIB_BACK_FACE_CULL = createATTRIB_BACK_FACE_CULL();
	/**
	 * Specifies whether axes are displayed.
	 */
	public static final Object ATTRIB_SHOW_AXES = createATTRIB_SHOW_AXES();
	/**
	 * Specifies whether lighting is on or off.
	 */
	public static final Object ATTRIB_LIGHT = createATTRIB_LIGHT();
	/**
	 * Attribute for global line style object.
	 */
	public static final Object ATTRIB_LINE_STYLE = createATTRIB_LINE_STYLE();
	/**
	 * Attribute for PMI tree visibility.
	 */
	public static final Object ATTRIB_PMI_TREE_VISIBILITY = createATTRIB_PMI_TREE_VISIBILITY();
	/**
	 * Attribute for PMI view visibility.
	 */
	public static final Object ATTRIB_PMI_VIEW_VISIBILITY = createATTRIB_PMI_VIEW_VISIBILITY();
	/**
	 * Attribute for compare model.
	 */
	public static final Object ATTRIB_COMPARE_MODEL = createATTRIB_COMPARE_MODEL();
	/**
	 * Attribute for pmi text rendering style.
	 */
	public static final Object PMI_TEXT_RENDER_STYLE = createPMI_TEXT_RENDER_STYLE();
	/**
	 * Attribute for mesh logic.
	 */
	public static final Object ATTRIB_MESH_LOGIC = createATTRIB_MESH_LOGIC();
	/**
	 * Attribute for sheet logic.
	 */
	public static final Object ATTRIB_SHEET_LOGIC = createATTRIB_SHEET_LOGIC();

   /**
     * Create ATTRIB_FOREGROUND_COLOR
     *
     */

	static Object createATTRIB_FOREGROUND_COLOR() {
		// Each key is a String equal to its constant's name, so keys compare by value with
		// equals() and also print readably in logs.
		return "ATTRIB_FOREGROUND_COLOR";
	}

   /**
     * Create ATTRIB_BACKGROUND_COLOR
     *
     */

	static Object createATTRIB_BACKGROUND_COLOR() {
		return "ATTRIB_BACKGROUND_COLOR";
	}

   /**
     * Create ATTRIB_SECTION_PLANE
     *
     */

	static Object createATTRIB_SECTION_PLANE() {
		return "ATTRIB_SECTION_PLANE";
	}

   /**
     * Create ATTRIB_SECTION_EDGE_COLOR
     *
     */

	static Object createATTRIB_SECTION_EDGE_COLOR() {
		return "ATTRIB_SECTION_EDGE_COLOR";
	}

   /**
     * Create ATTRIB_SECTION_FILL_HATCH_COLOR
     *
     */

	static Object createATTRIB_SECTION_FILL_HATCH_COLOR() {
		return "ATTRIB_SECTION_FILL_HATCH_COLOR";
	}

   /**
     * Create ATTRIB_SECTION_FILL_COLOR
     *
     */

	static Object createATTRIB_SECTION_FILL_COLOR() {
		return "ATTRIB_SECTION_FILL_COLOR";
	}

   /**
     * Create ATTRIB_MOUSE_ACTION_ACTIVATED
     *
     */

	static Object createATTRIB_MOUSE_ACTION_ACTIVATED() {
		return "ATTRIB_MOUSE_ACTION_ACTIVATED";
	}

   /**
     * Create ATTRIB_DYNAMIC_DISPLAY_MODE
     *
     */

	static Object createATTRIB_DYNAMIC_DISPLAY_MODE() {
		return "ATTRIB_DYNAMIC_DISPLAY_MODE";
	}

   /**
     * Create ATTRIB_SMOOTH_SHADING
     *
     */

	static Object createATTRIB_SMOOTH_SHADING() {
		return "ATTRIB_SMOOTH_SHADING";
	}

   /**
     * Create ATTRIB_BACK_FACE_CULL
     *
     */

	static Object createATTRIB_BACK_FACE_CULL() {
		return "ATTRIB_BACK_FACE_CULL";
	}

   /**
     * Create ATTRIB_SHOW_AXES
     *
     */

	static Object createATTRIB_SHOW_AXES() {
		return "ATTRIB_SHOW_AXES";
	}

   /**
     * Create ATTRIB_LIGHT
     *
     */

	static Object createATTRIB_LIGHT() {
		return "ATTRIB_LIGHT";
	}

   /**
     * Create ATTRIB_LINE_STYLE
     *
     */

	static Object createATTRIB_LINE_STYLE() {
		return "ATTRIB_LINE_STYLE";
	}

   /**
     * Create ATTRIB_PMI_TREE_VISIBILITY
     *
     */

	static Object createATTRIB_PMI_TREE_VISIBILITY() {
		return "ATTRIB_PMI_TREE_VISIBILITY";
	}

   /**
     * Create ATTRIB_PMI_VIEW_VISIBILITY
     *
     */

	static Object createATTRIB_PMI_VIEW_VISIBILITY() {
		return "ATTRIB_PMI_VIEW_VISIBILITY";
	}

   /**
     * Create ATTRIB_COMPARE_MODEL
     *
     */

	static Object createATTRIB_COMPARE_MODEL() {
		return "ATTRIB_COMPARE_MODEL";
	}

   /**
     * Create PMI_TEXT_RENDER_STYLE
     *
     */

	static Object createPMI_TEXT_RENDER_STYLE() {
		// The constant and its value have the same name and neither carries the ATTRIB_ prefix.
		return "PMI_TEXT_RENDER_STYLE";
	}

   /**
     * Create ATTRIB_MESH_LOGIC
     *
     */

	static Object createATTRIB_MESH_LOGIC() {
		// This key drops the ATTRIB_ prefix, so its String value differs from the constant's name;
		// code that matches on the text must use "MESH_LOGIC".
		return "MESH_LOGIC";
	}

   /**
     * Create ATTRIB_SHEET_LOGIC
     *
     */

	static Object createATTRIB_SHEET_LOGIC() {
		// Like the mesh logic key, this value has no ATTRIB_ prefix; a lookup by the literal name
		// "ATTRIB_SHEET_LOGIC" will not match it.
		return "SHEET_LOGIC";
	}

}
