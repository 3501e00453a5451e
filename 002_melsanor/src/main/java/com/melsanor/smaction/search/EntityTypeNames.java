package com.melsanor.smaction.search;

import com.melsanor.jvue3d.EntityFilter;
import com.melsanor.jvue3d.VueEntity;
import com.melsanor.jvue3d.VueEntityDefinitionAttribute;
import com.melsanor.jvue3d.VueSelector;
import com.melsanor.vuebean.Vue3DController;
import com.melsanor.vuebean.VueBean;

import java.util.Vector;

/**
 * Entity type names of a 3D model and the search over its entities.
 * <p>
 * The entity definitions of a model are named after the entity types ("PART", "BODY", "WIRE", ...);
 * PMI definitions are named "PMI_" and the PMI kind ("PMI_NOTE", "PMI_PMIGROUP", ...).
 */
public class EntityTypeNames {
    /** Definition names by entity type (VueEntity.TYPE_*). */
    private static final String[] TYPE_KEYS = {
        "UNKNOWN", "SHEET", "ASSEMBLY", "PART", "BODY", "PMI", "WIRE", "FACE", "EDGE", "VERTEX"};

    /** Display names by entity type. */
    private static final String[] TYPE_NAMES = {
        "Unknown", "Sheet", "Assembly", "Part", "Body", "PMI", "Wire", "Face", "Edge", "Vertex"};

    /** PMI definition names by PMI sub type (1 to 16). */
    private static final String[] PMI_KEYS = {
        "PMI", "PMI_COORDINATESYSTEM", "PMI_DATUMFEATURESYMBOL", "PMI_DATUMTARGET", "PMI_DIMENSION",
        "PMI_FEATURECONTROLFRAME", "PMI_PMIGROUP", "PMI_LINEWELD", "PMI_LOCATOR", "PMI_NOTE",
        "PMI_REFERENCEGEOMETRY", "PMI_SPOTWELD", "PMI_SURFACEFINISH", "PMI_CAPTURE", "PMI_VIEW",
        "PMI_REFERENCE", "PMI_WIRE"};

    private final VueBean bean;
    /**
     * Filled by search and extended by addParentEntities; getResults hands out this same vector.
     */
    private final Vector results = new Vector();

    public EntityTypeNames(VueBean bean) {
        this.bean = bean;
    }

    /** The name of the entity definition of an entity type and sub type. */
    public static String getDefinitionName(int type, int subType) {
        // PMI sub types outside 1 to 16, including 0, fall back to the plain "PMI" name.
        if (type == VueEntity.TYPE_PMI) {
            return subType > 0 && subType < PMI_KEYS.length ? PMI_KEYS[subType] : PMI_KEYS[0];
        }
        // An out-of-range type maps to "UNKNOWN"; the sub type is not used for non-PMI entities.
        return type >= 0 && type < TYPE_KEYS.length ? TYPE_KEYS[type] : TYPE_KEYS[0];
    }

    public static boolean isPmiType(String definitionName) {
        // Case is ignored, so "pmi" and "Pmi_Note" both count; null does not.
        return definitionName != null && (definitionName.equalsIgnoreCase("PMI")
                || definitionName.toUpperCase().startsWith("PMI_"));
    }

    /** The entity type (VueEntity.TYPE_*) of a definition name; 0 if unknown. */
    public static int getClearEntityType(String definitionName) {
        if (isPmiType(definitionName)) {
            return VueEntity.TYPE_PMI;
        }
        // Starts at 1 so "UNKNOWN" is never matched by name; it is the result for every name not
        // found, null included.
        for (int i = 1; i < TYPE_KEYS.length; i++) {
            if (TYPE_KEYS[i].equalsIgnoreCase(definitionName)) {
                return i;
            }
        }
        return VueEntity.TYPE_UNKNOWN;
    }

    /** The type under which an entity is listed (its entity type). */
    public static int resolveClearEntityType(int type, int subType) {
        // The sub type does not change the listed type, so every PMI kind is listed as TYPE_PMI.
        return type;
    }

    public static String getClearEntityTypeName(int type) {
        // Out-of-range types show as "Unknown".
        return type >= 0 && type < TYPE_NAMES.length ? TYPE_NAMES[type] : TYPE_NAMES[0];
    }

    /** True if the entity is of the definition name; "" matches every entity, "PMI" every PMI entity. */
    public static boolean matchesType(String definitionName, VueEntity entity) {
        if (definitionName == null || definitionName.length() == 0) {
            return true;
        }
        // Checked before the exact name because PMI entities with a sub type have "PMI_..."
        // definition names, which a plain "PMI" would otherwise miss.
        if (definitionName.equalsIgnoreCase("PMI")) {
            return entity.getType() == VueEntity.TYPE_PMI;
        }
        // Compared without case against the entity's own definition name; e.g. "pmi_note" matches
        // a PMI entity of sub type 9.
        return definitionName.equalsIgnoreCase(getDefinitionName(entity.getType(), entity.getSubType()));
    }

    /** The display name of an attribute value type. */
    public static String getTypeName(byte attributeType) {
        switch (attributeType) {
            case VueEntityDefinitionAttribute.TYPE_BOOL:
                return "Boolean";
            case VueEntityDefinitionAttribute.TYPE_DOUBLE:
            case VueEntityDefinitionAttribute.TYPE_FLOAT:
                return "Real";
            case VueEntityDefinitionAttribute.TYPE_STRING:
            case VueEntityDefinitionAttribute.TYPE_WSTRING:
                return "Text";
            case VueEntityDefinitionAttribute.TYPE_CHAR:
            case VueEntityDefinitionAttribute.TYPE_WCHAR:
                return "Character";
            case VueEntityDefinitionAttribute.TYPE_POINT:
                return "Point";
            case VueEntityDefinitionAttribute.TYPE_VECTOR:
                return "Vector";
            case VueEntityDefinitionAttribute.TYPE_COLOR:
                return "Color";
            case VueEntityDefinitionAttribute.TYPE_PHYSICAL_LENGTH:
                return "Length";
            case VueEntityDefinitionAttribute.TYPE_PHYSICAL_AREA:
                return "Area";
            case VueEntityDefinitionAttribute.TYPE_PHYSICAL_VOLUME:
                return "Volume";
            case VueEntityDefinitionAttribute.TYPE_PHYSICAL_ANGLE:
                return "Angle";
            case VueEntityDefinitionAttribute.TYPE_PHYSICAL_DENSITY:
                return "Density";
            case VueEntityDefinitionAttribute.TYPE_PHYSICAL_MASS:
                return "Mass";
            case VueEntityDefinitionAttribute.TYPE_PHYSICAL_INERTIA:
                return "Inertia";
            default:
                // "Integer" covers every code from TYPE_INT to TYPE_UCHAR not caught by a case
                // above; any other code gets an empty name.
                return attributeType >= VueEntityDefinitionAttribute.TYPE_INT
                        && attributeType <= VueEntityDefinitionAttribute.TYPE_UCHAR ? "Integer" : "";
        }
    }

    /**
     * Collects the entities of the model that match the request.
     * @return true if any entity was found
     */
    public boolean search(final SearchRequest request) {
        // Each search replaces the previous results, so a search that finds nothing leaves the
        // list empty.
        results.removeAllElements();
        Vue3DController controller = bean.getController().get3DController();
        // No 3D controller or no root entity counts as nothing found.
        VueEntity root = controller != null ? controller.getVueEntity() : null;
        if (root == null) {
            return false;
        }
        // The selector is fetched once and handed to every rule test of this walk.
        final VueSelector selector = controller.getSelector();
        VueEntity[] found = root.getDescendants(new EntityFilter() {
            public boolean ok(VueEntity entity) {
                return request.matches(entity, selector);
            }
        });
        // A null result from getDescendants is treated like no matches.
        for (int i = 0; found != null && i < found.length; i++) {
            results.addElement(found[i]);
        }
        return results.size() > 0;
    }

    /** Adds the entity that holds each found PMI entity (past PMI groups), once. */
    public void addParentEntities() {
        // The count is taken before the loop, so parents appended here are not scanned themselves.
        int count = results.size();
        for (int i = 0; i < count; i++) {
            VueEntity entity = (VueEntity) results.elementAt(i);
            if (entity.getType() != VueEntity.TYPE_PMI) {
                continue;
            }
            VueEntity parent = entity.getParent();
            // Climbs past nested PMI until the first non-PMI ancestor; a PMI with only PMI
            // ancestors adds nothing.
            while (parent != null && parent.getType() == VueEntity.TYPE_PMI) {
                parent = parent.getParent();
            }
            // Vector.contains compares with equals against found and already added entities, so
            // each parent appears once.
            if (parent != null && !results.contains(parent)) {
                results.addElement(parent);
            }
        }
    }

    /**
     * The live vector, not a copy; the next search clears it.
     */
    public Vector getResults() {
        return results;
    }
}
