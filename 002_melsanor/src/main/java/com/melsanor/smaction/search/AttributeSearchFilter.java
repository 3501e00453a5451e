package com.melsanor.smaction.search;

import com.melsanor.core.PAN_LAYER;
import com.melsanor.jvue3d.EntityFilter;
import com.melsanor.jvue3d.VueEntity;
import com.melsanor.jvue3d.VueEntityAttributes;
import com.melsanor.jvue3d.VueEntityDefinition;
import com.melsanor.jvue3d.VueEntityDefinitionAttribute;
import com.melsanor.util.Resources;
import com.melsanor.vuebean.VueBean;

import java.awt.Color;
import java.util.Enumeration;
import java.util.HashMap;

/**
 * Search element filter that applies a test for attributes. It can be configured to match test with
 * definition attribute names, values or both.
 * <p>
 * @see EntityFilter for details.
 * <p>
 * @see VueEntityDefinition
 * @see VueEntityDefinitionAttribute
 */
public class AttributeSearchFilter implements EntityFilter {
    /**
     * Search only by attribute names.
     */
    public static final int MODE_DEFINITION_NAMES = 0;

    /** Search attribute values */
    public static final int MODE_ENTITY_VALUES = 1;

    /** Search for values and names */
    public static final int MODE_BOTH = 2;

    private String m_sSearchText = "";

    private int m_iMode = MODE_DEFINITION_NAMES;

    private VueBean m_objVueBean = null;

    private HashMap definitionMatchCache;

    /**
     * Create a filter.
     * <p>
     * @param aVueBean Vue bean controlling the view being searched. Used to lookup attributes and
     *            format values.
     * @param aSearchText Text to match.
     * @param aMode Filter mode (one of predefined constants).
     * @throws NullPointerException if aSearchText is null.
     */
    public AttributeSearchFilter(VueBean aVueBean, String aSearchText, int aMode) {
        // The search text is lower-cased once here, so every comparison must lower-case the
        // candidate string too; an empty search text matches any non-null string, since
        // indexOf("") is 0.
        m_sSearchText = aSearchText.toLowerCase();
        m_iMode = aMode;
        m_objVueBean = aVueBean;
    }

    /**
     * Maps a render mode code to its localized label, falling back to code 1 when the value is
     * null or not an Integer; an unlisted code yields null, so callers must check before using the
     * result.
     */
    private String renderModeLabel(Object renderModeValue) {
        int mode = 1;

        if ((renderModeValue != null) && (renderModeValue instanceof Integer)) {
            mode = (((Integer) renderModeValue).intValue());
        }

        String modeLabel = null;

        switch (mode) {
            case 1:
                modeLabel = (Resources.loadDialogString("SMVIEW_SHADED"));
                break;

            case 32768:
                modeLabel = (Resources.loadDialogString("SMVIEW_REFLECTIVEWIRE"));
                break;

            case 8:
                modeLabel = (Resources.loadDialogString("SMVIEW_HIDDENLINE"));
                break;

            case 16:
                modeLabel = (Resources.loadDialogString("SMVIEW_SILHOUETTE"));
                break;

            case 16384:
                modeLabel = (Resources.loadDialogString("SMVIEW_REFLECTIVE"));
                break;

            case 32:
                modeLabel = (Resources.loadDialogString("SMVIEW_SHADEDWIRE"));
                break;

            case 4:
                modeLabel = (Resources.loadDialogString("SMVIEW_WIREFRAME"));
                break;

            case 2:
                modeLabel = (Resources.loadDialogString("SMVIEW_WIREPOLYGONS"));
                break;

            default:
                break;
        }

        return modeLabel;
    }

    /**
     * Check whether an entity passes this filter.
     * <p>
     * @param entity Entity to test
     * @return boolean true if the entity matches this filter.
     */
    @Override
    public boolean ok(VueEntity entity) {
        // An unknown mode falls through to the default branch and rejects every entity.
        boolean matchesAttributes = false;

        switch (m_iMode) {
            case MODE_DEFINITION_NAMES:
                matchesAttributes = matchesDefinitionAttributes(entity);
                break;

            case MODE_ENTITY_VALUES:
                matchesAttributes = matchesEntityAttributes(entity);
                break;

            case MODE_BOTH:
                // In MODE_BOTH the cheaper, cached name test runs first and the value scan runs
                // only when it fails.
                matchesAttributes = matchesDefinitionAttributes(entity);

                if (!matchesAttributes) {
                    matchesAttributes = matchesEntityAttributes(entity);
                }

                break;

            default:
                break;

        }

        return matchesAttributes;
    }

    /**
     * Created lazily; the cache lives as long as this filter, so a filter must not be reused after
     * the definitions or the search text change.
     */
    private HashMap getDefinitionMatchCache() {
        if (definitionMatchCache == null) {
            definitionMatchCache = new HashMap();
        }

        return definitionMatchCache;
    }

    /**
     * Results are cached per type and subtype key, because the definition, and so the answer, is
     * the same for every entity of one type.
     */
    private boolean matchesDefinitionAttributes(VueEntity entity) {
        String key = EntityTypeNames.getDefinitionName(entity.getType(), entity.getSubType());
        HashMap matchCache = getDefinitionMatchCache();
        Boolean cacheResult = (Boolean) matchCache.get(key);
        if (cacheResult != null) {
            return cacheResult.booleanValue();
        }

        VueEntityDefinition def = m_objVueBean.getController().get3DController().getEntityDefinition(key);
        // A missing definition or attribute list is cached as false, so the lookup is not repeated
        // for that key.
        if (def == null) {
            matchCache.put(key, Boolean.FALSE);
            return false;
        }

        Enumeration attributeE = def.getAttributes();
        if (attributeE == null) {
            matchCache.put(key, Boolean.FALSE);
            return false;
        }

        // Scan all attribute names for the search text.
        boolean match = false;
        // The loop does not stop at the first match; the result is the same either way, only the
        // scan is longer.
        while (attributeE.hasMoreElements()) {
            VueEntityDefinitionAttribute attribute = (VueEntityDefinitionAttribute) attributeE.nextElement();
            if (attribute.getName().toLowerCase().indexOf(m_sSearchText) > -1) {
                match = true;
            }
        }
        
        // Boolean.TRUE and Boolean.FALSE are stored so the cache holds no new Boolean objects.
        matchCache.put(key, match ? Boolean.TRUE : Boolean.FALSE);
        return match;
    }

    /**
     * Tests the common attributes one by one with their display form before the general value
     * scan, so that codes such as render mode match by label rather than by number.
     */
    private boolean matchesEntityAttributes(VueEntity entity) {
        /* Quick check for name attribute -- which is a typical match. */
        VueEntityAttributes attributes = entity.getEntityAttributes();

        // A non-String name value would raise ClassCastException at the cast below.
        Object nameObj = attributes.getEffectiveAttribute(VueEntityAttributes.ATTRIB_NAME);
        if (nameObj != null) {
            String name = (String) nameObj;

            if (name != null) {
                if (name.toLowerCase().indexOf(m_sSearchText) != -1) {
                    return true;
                }
            }
        }

        /* Now try other standard values. */
        Object renderModeObj = attributes.getEffectiveAttribute(VueEntityAttributes.ATTRIB_RENDERMODE);

        if (renderModeObj != null) {
            String renderModeString = renderModeLabel(renderModeObj);

            if ((renderModeString != null) && (renderModeString.toLowerCase().indexOf(m_sSearchText) != -1)) {
                return true;
            }
        }

        /* Check colour, searched as a "(r, g, b)" string. */
        Object colorObj = attributes.getEffectiveAttribute(VueEntityAttributes.ATTRIB_COLOR);
        // Color is matched by its text form, for example red 255, green 0, blue 0 gives "(255, 0,
        // 0)", so a search for "255, 0" matches it.
        if ((colorObj != null) && (colorObj instanceof Color)) {
            Color colorValue = (Color) colorObj;
            int red = colorValue.getRed();
            int green = colorValue.getGreen();
            int blue = colorValue.getBlue();
            String strVal = "(" + red + ", " + green + ", " + blue + ")";
            if (strVal.toLowerCase().indexOf(m_sSearchText) != -1) {
                return true;
            }
        }

        /* Layer index is handled explicitly. */
        Object layerObj = attributes.getEffectiveAttribute(VueEntityAttributes.ATTRIB_LAYERINDEX);

        // A negative layer index has neither a number nor a name to match and is skipped.
        if ((layerObj != null) && (layerObj instanceof Integer)) {
            int index = ((Integer) layerObj).intValue();

            if (index >= 0) {
                // The user may be searching by layer index.
                if (layerObj.toString().toLowerCase().indexOf(m_sSearchText) > -1) {
                    return true;
                }

                // Otherwise perhaps they are searching by layer name.  Try
                // to look up the name.
                PAN_LAYER[] states = m_objVueBean.getLayersState();

                // The index is bounds-checked against the current layer state array before use; an
                // index beyond it is matched only by its number.
                if ((states != null) && (index < states.length)) {
                    PAN_LAYER layer = states[index];

                    if (layer != null) {
                        String name = layer.getName();

                        // The layer name is assumed non-null here; a null name throws
                        // NullPointerException.
                        if (name.toLowerCase().indexOf(m_sSearchText) > -1) {
                            return true;
                        }
                    }
                }
            }
        }

        /* Mesh resolution is matched by its label. */
        Object meshResObj = attributes.getEffectiveAttribute(VueEntityAttributes.ATTRIB_MESHRESOLUTION);

        // Mesh resolution codes 0 to 3 are matched by the English labels below; any other value is
        // matched by its numeric text.
        if ((meshResObj != null) && (meshResObj instanceof Number)) {
            int meshResValue = ((Number) meshResObj).intValue();

            String meshResLabel = null;

            switch (meshResValue) {
                case 2:
                    meshResLabel = "High";
                    break;

                case 0:
                    meshResLabel = "Low";
                    break;

                case 1:
                    meshResLabel = "Medium";
                    break;

                case 3:
                    meshResLabel = "Very High";
                    break;
            }

            if (meshResLabel == null) {
                meshResLabel = meshResObj.toString();
            }

            if (meshResLabel.toLowerCase().indexOf(m_sSearchText) > -1) {
                return true;
            }
        }

        // Finally, check all values.
        boolean vueSDKMatch = matchesAttributes(entity);
        return vueSDKMatch;
    }

    /**
     * performs pattern matching in the captured expression and entity data. It is valid to call
     * this method upon a filter created with {@link #AttributeSearchFilter} constructor.
     * <p>
     * @param vueEnt entity to match
     * @return true if captured expression occurs in the attribute name or value of entity else false.
     */
    public boolean matchesAttributes(VueEntity vueEnt) {
        // Unlike ok, this method reads the definition again on every call and uses no cache.
        VueEntityDefinition def = m_objVueBean.getController().get3DController().getEntityDefinition(
                EntityTypeNames.getDefinitionName(vueEnt.getType(), vueEnt.getSubType()));

        // The attribute is stored at the definition level.
        if (def == null) {
            return false;
        }

        Enumeration eAttributes = def.getAttributes();

        if (eAttributes == null) {
            return false;
        }

        // However the value is stored at the entity level

        VueEntityAttributes attribs = vueEnt.getEntityAttributes();

        if (attribs == null) {
            return false;
        }

        // Each definition attribute is tested by name and/or value according to the mode; the
        // first hit returns true.
        while (eAttributes.hasMoreElements()) {
            VueEntityDefinitionAttribute vueAtt = (VueEntityDefinitionAttribute) eAttributes.nextElement();

            if (m_iMode == MODE_DEFINITION_NAMES || m_iMode == MODE_BOTH) {
                if (vueAtt.getName().toLowerCase().indexOf(m_sSearchText.toLowerCase()) > -1) {
                    return true;
                }
            }

            if (m_iMode == MODE_ENTITY_VALUES || m_iMode == MODE_BOTH) {
                // The value is looked up on the entity by the definition's attribute name; an
                // attribute the entity lacks is skipped.
                Object attrValue = attribs.getEffectiveAttribute(vueAtt.getName());
                byte type = vueAtt.getType();

                if (attrValue == null) {
                    continue;
                }

                String strVal = "";

                // Convert color, render mode, layer and mesh resolution values to something
                // that can be compared with the entered search text.
                if (VueEntityAttributes.ATTRIB_RENDERMODE.equals(vueAtt.getName())) {
                    // renderModeLabel can return null; the null check before the final match
                    // covers that.
                    strVal = renderModeLabel(attrValue);
                } else if (VueEntityAttributes.ATTRIB_COLOR.equals(vueAtt.getName()) &&
                           (attrValue instanceof Color)) {
                    Color colorValue = (Color) attrValue;
                    int red = colorValue.getRed();
                    int green = colorValue.getGreen();
                    int blue = colorValue.getBlue();
                    strVal = "(" + red + ", " + green + ", " + blue + ")";
                } else if (VueEntityAttributes.ATTRIB_LAYERINDEX.equals(vueAtt.getName())) {
                    if (attrValue != null && (attrValue instanceof Integer)) {
                        int index = ((Integer) attrValue).intValue();

                        if (index >= 0) {
                            // The index number is tested first; if it fails, strVal is replaced by
                            // the layer name and tested again below.
                            strVal = attrValue.toString();

                            if (strVal.toLowerCase().indexOf(m_sSearchText.toLowerCase()) > -1) {
                                return true;
                            }

                            PAN_LAYER[] states = m_objVueBean.getLayersState();

                            if ((states != null) && (index < states.length)) {
                                PAN_LAYER layer = states[index];

                                if (layer != null) {
                                    strVal = layer.getName();
                                }
                            }
                        }
                    }
                } else if (VueEntityAttributes.ATTRIB_MESHRESOLUTION.equals(vueAtt.getName())) {
                    if (attrValue instanceof Number) {
                        int meshResValue = ((Number) attrValue).intValue();

                        switch (meshResValue) {
                            case 2:
                                strVal = "High";
                                break;

                            case 0:
                                strVal = "Low";
                                break;

                            case 1:
                                strVal = "Medium";
                                break;

                            case 3:
                                strVal = "Very High";
                                break;
                        }
                    }

                    // Covers mesh resolution values that are not Numbers or fall outside codes 0
                    // to 3.
                    if (strVal == null || strVal.length() == 0) {
                        strVal = attrValue.toString();
                    }
                } else if (type == 13) {
                    // Attributes of type 13 hold a Character, which is matched by its numeric
                    // code, for example 'A' gives "65".
                    strVal = Integer.toString(((Character) attrValue).charValue());
                } else {
                    strVal = attrValue.toString();
                }

                if (strVal != null && strVal.toLowerCase().indexOf(m_sSearchText.toLowerCase()) > -1) {
                    return true;
                }

            }
        }

        return false;
    }
}
