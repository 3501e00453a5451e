/*
 * Checks the table model behind the ECAD browsers using attribute definitions and entities built
 * as java.lang.reflect.Proxy stubs instead of real design objects. Each test puts attribute
 * definitions in one Vector, giving one column each, and entities in another, giving one row each.
 * It hands both to the model and reads cells back. The page test also shows that the page column
 * is filled only after setPageColumnKey names it. The last test calls the static ordering helper
 * directly, with no model.
 */
package com.melsanor.ecadaction;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.melsanor.jvue2d.Vue2DEntity;
import com.melsanor.jvue2d.Vue2DEntityDefinitionAttribute;

import java.lang.reflect.Proxy;
import java.util.HashMap;
import java.util.Map;
import java.util.Vector;

import org.junit.Test;

/**
 * Rules of the entity table model that the ECAD browsers (components, nets, entity browser parts
 * table) rest on: one column per attribute, cells from the resolved attribute plus its suffix, the
 * page column from the entity's page, and natural ordering of reference designators.
 */
public class EntityTableModelTest {

    /**
     * Stub definition answering getName, getSuffix and hasSuffix, which is true only when a suffix
     * is given. Every other boolean method answers true and anything else answers null, so the
     * model sees an attribute that passes each boolean check it makes.
     */
    private static Vue2DEntityDefinitionAttribute attribute(final String name, final String suffix) {
        return (Vue2DEntityDefinitionAttribute) Proxy.newProxyInstance(
            EntityTableModelTest.class.getClassLoader(), new Class[] {Vue2DEntityDefinitionAttribute.class},
            (proxy, method, args) -> {
                switch (method.getName()) {
                    case "getName": return name;
                    case "hasSuffix": return suffix != null;
                    case "getSuffix": return suffix;
                    default: return method.getReturnType() == boolean.class ? Boolean.TRUE : null;
                }
            });
    }

    /**
     * Stub entity where getResolvedAttribute and getAttribute both look the name up in the same
     * map, so the test cannot tell which one the model reads. getPageNumber returns the given page
     * and every other call returns null.
     */
    private static Vue2DEntity entity(final int page, final Map<String, Object> attributes) {
        return (Vue2DEntity) Proxy.newProxyInstance(
            EntityTableModelTest.class.getClassLoader(), new Class[] {Vue2DEntity.class},
            (proxy, method, args) -> {
                switch (method.getName()) {
                    case "getPageNumber": return page;
                    case "getResolvedAttribute":
                    case "getAttribute": return attributes.get(args[0]);
                    default: return null;
                }
            });
    }

    @Test
    public void cellsComeFromResolvedAttributesWithSuffix() {
        Vector defs = new Vector();
        defs.add(attribute("RefDes", null));
        defs.add(attribute("Height", "mil"));
        Map<String, Object> values = new HashMap<>();
        values.put("RefDes", "R1");
        values.put("Height", 12);
        Vector ents = new Vector();
        ents.add(entity(3, values));

        EntityTableModel model = new EntityTableModel(defs, ents);
        assertEquals(2, model.getColumnCount());
        assertEquals("RefDes", model.getColumnName(0));
        assertEquals("R1", model.getValueAt(0, 0));
        // The Height cell joins value 12 and suffix "mil" with one space, giving "12 mil". RefDes
        // has no suffix, so "R1" stays bare.
        assertEquals("12 mil", model.getValueAt(0, 1));
    }

    @Test
    public void pageColumnShowsTheEntityPage() {
        Vector defs = new Vector();
        defs.add(attribute("Page", null));
        Vector ents = new Vector();
        ents.add(entity(4, new HashMap<String, Object>()));

        EntityTableModel model = new EntityTableModel(defs, ents);
        // Before a page column key is set, "Page" is an ordinary attribute column. The entity's
        // map has no "Page" entry, so the cell shows the empty string rather than the page number
        // 4.
        assertEquals("", model.getValueAt(0, 0));
        model.setPageColumnKey("Page");
        assertEquals("4", model.getValueAt(0, 0));
    }

    @Test
    public void referenceDesignatorsCompareByNumber() {
        // R2 comes before R10 because the digits compare as numbers (2 < 10), not as text, where
        // "1" would sort before "2". C1 before R1 compares the letters, and the empty string comes
        // before anything.
        assertTrue(EntityTableModel.compareNaturally("R2", "R10"));
        assertFalse(EntityTableModel.compareNaturally("R10", "R2"));
        assertTrue(EntityTableModel.compareNaturally("C1", "R1"));
        assertTrue(EntityTableModel.compareNaturally("", "R1"));
    }
}
