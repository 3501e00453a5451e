/*
 * Defines the 20 shared keys that name model attributes, from colors and section-plane settings to
 * PMI visibility, mesh and sheet logic and global colors. Each key is a String handed out by a
 * static helper in this interface. All 20 strings differ, so no two keys are equal. Interface
 * fields are initialized in declaration order when the interface is initialized, and each
 * initializer calls a static helper declared further down.
 */
package com.melsanor.jvue3d;

public interface VueModelAttributes 
{
    /**
     * These fields are typed Object and set by method calls, so they are not compile-time
     * constants. Client classes read them at run time rather than inlining them, and they cannot
     * serve as switch case labels.
     */
    Object ATTRIB_FOREGROUND_COLOR = attribForegroundColorKey();

    Object ATTRIB_BACKGROUND_COLOR = attribBackgroundColorKey();

    Object ATTRIB_SECTION_PLANE = attribSectionPlaneKey();

    Object ATTRIB_SECTION_EDGE_COLOR = attribSectionEdgeColorKey();

    Object ATTRIB_SECTION_FILL_HATCH_COLOR = attribSectionFillHatchColorKey();

    Object ATTRIB_SECTION_FILL_COLOR = attribSectionFillColorKey();

    Object ATTRIB_MOUSE_ACTION_ACTIVATED = attribMouseActionActivatedKey();
    
    Object ATTRIB_DYNAMIC_DISPLAY_MODE = attribDynamicDisplayModeKey();

    Object ATTRIB_SMOOTH_SHADING = attribSmoothShadingKey();

    Object ATTRIB_BACK_FACE_CULL = attribBackFaceCullKey();

    Object ATTRIB_SHOW_AXES = attribShowAxesKey();

    Object ATTRIB_LIGHT = attribLightKey();

    Object ATTRIB_LINE_STYLE = attribLineStyleKey();

    Object ATTRIB_PMI_TREE_VISIBILITY = attribPmiTreeVisibilityKey();

    Object ATTRIB_PMI_VIEW_VISIBILITY = attribPmiViewVisibilityKey();

    Object ATTRIB_COMPARE_MODEL = attribCompareModelKey();

    Object PMI_TEXT_RENDER_STYLE = pmiTextRenderStyleKey();

    /**
     * The string for this key, like the one for ATTRIB_SHEET_LOGIC, has no "ATTRIB_" prefix, so
     * its value differs from the field's name.
     */
    Object ATTRIB_MESH_LOGIC = attribMeshLogicKey();

    Object ATTRIB_SHEET_LOGIC = attribSheetLogicKey();

    Object ATTRIB_GLOBAL_COLORS = attribGlobalColorsKey();


    /**
     * Each helper returns a fresh reference to a string literal, and all later helpers follow the
     * same pattern.
     */
    static Object attribForegroundColorKey() {
      return "ATTRIB_FOREGROUND_COLOR";
    }

    static Object attribBackgroundColorKey() {
      return "ATTRIB_BACKGROUND_COLOR";
    }

    static Object attribSectionPlaneKey() {
      return "ATTRIB_SECTION_PLANE";
    }

    static Object attribSectionEdgeColorKey() {
      return "ATTRIB_SECTION_EDGE_COLOR";
    }

    static Object attribSectionFillHatchColorKey() {
      return "ATTRIB_SECTION_FILL_HATCH_COLOR";
    }

    static Object attribSectionFillColorKey() {
      return "ATTRIB_SECTION_FILL_COLOR";
    }

    static Object attribMouseActionActivatedKey() {
      return "ATTRIB_MOUSE_ACTION_ACTIVATED";
    }

    static Object attribDynamicDisplayModeKey() {
      return "ATTRIB_DYNAMIC_DISPLAY_MODE";
    }

    static Object attribSmoothShadingKey() {
      return "ATTRIB_SMOOTH_SHADING";
    }

    static Object attribBackFaceCullKey() {
      return "ATTRIB_BACK_FACE_CULL";
    }

    static Object attribShowAxesKey() {
      return "ATTRIB_SHOW_AXES";
    }

    static Object attribLightKey() {
      return "ATTRIB_LIGHT";
    }

    static Object attribLineStyleKey() {
      return "ATTRIB_LINE_STYLE";
    }

    static Object attribPmiTreeVisibilityKey() {
      return "ATTRIB_PMI_TREE_VISIBILITY";
    }

    static Object attribPmiViewVisibilityKey() {
      return "ATTRIB_PMI_VIEW_VISIBILITY";
    }

    static Object attribCompareModelKey() {
      return "ATTRIB_COMPARE_MODEL";
    }

    static Object pmiTextRenderStyleKey() {
      return "PMI_TEXT_RENDER_STYLE";
    }

    static Object attribMeshLogicKey() {
      return "MESH_LOGIC";
    }

    static Object attribSheetLogicKey() {
      return "SHEET_LOGIC";
    }

    static Object attribGlobalColorsKey() {
      return "ATTRIB_GLOBAL_COLORS";
    }
}
