/*
 * Filters entities by comparing each one with a fixed reference entity. An entity passes when its
 * type, its effective name attribute and its effective geometry id all match the reference's. A
 * missing attribute set counts as null for both keys, and two nulls match. So two entities of the
 * same type that both lack attributes pass.
 */
package com.melsanor.smaction;

import com.melsanor.jvue3d.EntityFilter;
import com.melsanor.jvue3d.VueEntity;
import com.melsanor.jvue3d.VueEntityAttributes;

/**
 * Passes the entities identical to a given one: same type, same name and same geometry id (the
 * given entity itself passes too).
 */
class IdenticalPartsFilter implements EntityFilter {
    private final VueEntity reference;

    IdenticalPartsFilter(SMActionSelectIdenticalParts action, VueEntity reference) {
        this.reference = reference;
    }

    public boolean ok(VueEntity entity) {
        return entity.getType() == reference.getType()
                && sameAttribute(entity, VueEntityAttributes.ATTRIB_NAME)
                && sameAttribute(entity, VueEntityAttributes.ATTRIB_GEOMETRY_ID);
    }

    private boolean sameAttribute(VueEntity entity, Object key) {
        Object value = attribute(entity, key);
        Object wanted = attribute(reference, key);
        // If the reference has no value, the entity passes only when its value is null as well.
        // Otherwise equals decides, so a null value on the entity fails.
        return wanted == null ? value == null : wanted.equals(value);
    }

    private static Object attribute(VueEntity entity, Object key) {
        VueEntityAttributes attributes = entity.getEntityAttributes();
        return attributes == null ? null : attributes.getEffectiveAttribute(key);
    }
}
