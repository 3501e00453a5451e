package com.melsanor.ecadaction;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.melsanor.core.PAN_CtlRange;
import com.melsanor.jvue2d.Vue2DEntity;
import com.melsanor.jvue2d.Vue2DEntityEnumerator;

import java.util.Hashtable;
import java.util.Vector;

import org.junit.Test;

/**
 * The nets tool (EcadActionNets) lists the pins on the selected nets by running a NetPinCollector
 * over the design: only pins are visited, and a pin belongs to a net when its "Net" attribute is
 * the net's name.
 */
public class NetPinCollectorTest {

    /** An entity of the design: a type, a name and its attributes. */
    static class Part implements Vue2DEntity {
        final String type;
        final String name;
        final Hashtable attributes = new Hashtable();

        Part(String type, String name, String net) {
            this.type = type;
            this.name = name;
            // Entities without a net get no "Net" key at all rather than an empty value.
            if (net != null) {
                attributes.put("Net", net);
            }
        }

        public String getType() { return type; }
        public String getName() { return name; }
        /**
         * The handle comes from the name, so it is the same for each part in every run.
         */
        public int getHandle() { return name.hashCode(); }
        public String getDisplayName() { return name; }
        public PAN_CtlRange getExtents() { return null; }
        public Vue2DEntity getParent() { return null; }
        /**
         * There is no hierarchy: these enumerations visit nothing and report success.
         */
        public boolean enumAncestors(Vue2DEntityEnumerator e) { return true; }
        public int getChildCount() { return 0; }
        public boolean enumChildren(Vue2DEntityEnumerator e) { return true; }
        public boolean enumDescendants(Vue2DEntityEnumerator e) { return true; }
        public Object getAttribute(String attr) { return attributes.get(attr); }
        public boolean hasSameAttribute(Vue2DEntity e, String attr) { return false; }
        public Object getResolvedAttribute(String attr) { return getAttribute(attr); }
        public int getPageNumber() { return 1; }
    }

    /**
     * A small design: two nets, five pins (one without a net) and a component. Entities are
     * enumerated the way the 2D model does: the enumerator's types, and every entity of a type
     * when it asks for -1 entities.
     */
    static class Design {
        final Vector entities = new Vector();
        /**
         * Records the types the collector asked for, so a test can check that it asked only for
         * pins.
         */
        final Vector visitedTypes = new Vector();

        Part add(String type, String name, String net) {
            Part p = new Part(type, name, net);
            entities.addElement(p);
            return p;
        }

        boolean enumEntities(Vue2DEntityEnumerator enumerator) {
            // Only the types the enumerator names are visited, which is how a collector limits
            // itself to pins.
            for (int t = 0; t < enumerator.getNumTypes(); t++) {
                String type = enumerator.getType(t);
                visitedTypes.addElement(type);
                // The collector must ask for every entity of a type (-1); any other count fails
                // here.
                assertEquals(-1, enumerator.getNumEntities(type));
                for (int i = 0; i < entities.size(); i++) {
                    Part p = (Part) entities.elementAt(i);
                    if (p.getType().equals(type)) {
                        // Entities are handed over in the order they were added, which fixes the
                        // order of the asserted names.
                        enumerator.nextEntity(p);
                    }
                }
            }
            return true;
        }
    }

    private Design design;
    private Part gnd;
    private Part vcc;

    private void buildDesign() {
        design = new Design();
        gnd = design.add("Net", "GND", null);
        vcc = design.add("Net", "VCC", null);
        design.add("Pin", "U1.1", "GND");
        design.add("Pin", "U1.2", "VCC");
        design.add("Pin", "R1.1", "GND");
        design.add("Pin", "R1.2", "VCC");
        // A pin with no net must be skipped, not matched or failed on.
        design.add("Pin", "TP1.1", null);
        // a component that carries a Net attribute is no pin and stays out
        design.add("Component Instance", "C1", "GND");
    }

    private static String names(Vector pins) {
        StringBuffer b = new StringBuffer();
        for (int i = 0; i < pins.size(); i++) {
            b.append(i == 0 ? "" : ",").append(((Vue2DEntity) pins.elementAt(i)).getName());
        }
        return b.toString();
    }

    @Test
    public void collectsThePinsWhoseNetIsTheNetName() {
        buildDesign();
        Vector pins = new Vector();
        assertTrue(design.enumEntities(new NetPinCollector(null, gnd, pins)));
        // GND pins in design order; TP1.1 has no net, and C1 is not a pin.
        assertEquals("U1.1,R1.1", names(pins));
        assertEquals(1, design.visitedTypes.size());
        assertEquals("Pin", design.visitedTypes.elementAt(0));
    }

    @Test
    public void severalNetsGatherIntoOneList() {
        buildDesign();
        Vector pins = new Vector();
        design.enumEntities(new NetPinCollector(null, gnd, pins));
        // The same list is appended to, not cleared, so the VCC pins follow the GND pins.
        design.enumEntities(new NetPinCollector(null, vcc, pins));
        assertEquals("U1.1,R1.1,U1.2,R1.2", names(pins));
    }

    @Test
    public void aNetWithoutPinsCollectsNothing() {
        buildDesign();
        Vector pins = new Vector();
        // The net NC is added after the design is built, so it exists but no pin names it.
        design.enumEntities(new NetPinCollector(null, design.add("Net", "NC", null), pins));
        assertEquals(0, pins.size());
    }
}
