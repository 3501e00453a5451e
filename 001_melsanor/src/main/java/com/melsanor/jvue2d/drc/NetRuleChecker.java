/*
 * Runs the net-based rule checks of a request: nets with more vias than allowed, pins with no net,
 * and Net entities with no matching net name. check first copies the three settings from the
 * request, then runs each enabled check in a fixed order while the reporter can still take
 * violations.
 */
package com.melsanor.jvue2d.drc;

import com.melsanor.core.DRCRequest;
import com.melsanor.core.PAN_CtlRange;
import com.melsanor.jvue2d.Vue2DEntity;
import com.melsanor.jvue2d.Vue2DEntityDefinition;
import com.melsanor.jvue2d.drc.violations.DrillSizeViolation;
import com.melsanor.jvue2d.drc.violations.EmptyNetViolation;

import java.util.Enumeration;
import java.util.Hashtable;

public class NetRuleChecker
{
    private ViolationReporter drcContext;
    /**
     * A value of -1 disables the via count check; it is copied from the request in loadRequest.
     */
    private int maxViaCount;
    private boolean unconnectedPinSet;
    private boolean emptyNetsSet;
    
    public NetRuleChecker(final ViolationReporter drcContext) {
        this.maxViaCount = -1;
        this.unconnectedPinSet = false;
        this.emptyNetsSet = false;
        this.drcContext = drcContext;
    }
    
    private ViolationReporter getContext() {
        return this.drcContext;
    }
    
    private DrcContext getDesignData() {
        return this.getContext().getContext();
    }
    
    private void loadRequest() {
        final DRCRequest request = this.getContext().getRequest();
        this.maxViaCount = request.getMaxViaCount();
        this.unconnectedPinSet = request.isUnconnectedPinSet();
        this.emptyNetsSet = request.isEmptyNetsSet();
    }
    
    public void check() {
        // The settings are read again on every call, so each check uses what the reporter's
        // request holds at that moment.
        this.loadRequest();
        final ViolationReporter context = this.getContext();
        if (context.canReportMore()) {
            this.prepareNetChecks();
        }
        if (this.maxViaCount >= 0 && context.canReportMore()) {
            this.checkViaCounts();
        }
        if (this.unconnectedPinSet && context.canReportMore()) {
            this.checkUnconnectedPins();
        }
        if (this.emptyNetsSet && context.canReportMore()) {
            this.checkUnmatchedNets();
        }
    }
    
    /**
     * Resets the Net entity type only when the via count check will run, so the reset comes before
     * checkViaCounts reads the nets.
     */
    private void prepareNetChecks() {
        if (this.maxViaCount >= 0) {
            this.getDesignData().resetEntityType("Net");
        }
    }
    
    /**
     * Counts vias in one of two ways. When Net entities define a Via Count attribute, each net
     * whose Integer count is above the limit is reported with that count. Otherwise vias are
     * tallied by their Net attribute and each net found by that name is reported; for example,
     * with limit 2 and vias on nets A, A, A and B, only A is reported, with 3. Nets with an empty
     * extent are skipped either way.
     */
    private void checkViaCounts() {
        final DrcContext designData = this.getDesignData();
        final Vue2DEntityDefinition definition = designData.getEntityDefinition("Net");
        if (definition == null) {
            return;
        }
        final ViolationReporter context = this.getContext();
        if (definition.isAttributeDefined("Via Count")) {
            final Enumeration entitiesOfType = designData.getEntitiesOfType("Net");
            if (entitiesOfType == null) {
                return;
            }
            while (entitiesOfType.hasMoreElements() && context.canReportMore()) {
                final Vue2DEntity vue2DEntity = (Vue2DEntity)entitiesOfType.nextElement();
                if (this.isEmptyExtent(vue2DEntity.getExtents())) {
                    continue;
                }
                final Object attribute = vue2DEntity.getAttribute("Via Count");
                if (attribute == null || !(attribute instanceof Integer) || (int)attribute <= this.maxViaCount) {
                    continue;
                }
                context.reportViolation(new DrillSizeViolation(vue2DEntity, 5, (int)attribute));
            }
            return;
        }
        // Without a via count attribute, count the vias of each net
        final Enumeration entitiesOfType2 = designData.getEntitiesOfType("Via");
        if (entitiesOfType2 == null) {
            return;
        }
        final Hashtable<String, Integer> hashtable = new Hashtable<String, Integer>();
        while (entitiesOfType2.hasMoreElements() && context.canReportMore()) {
            // Vias without a Net attribute are not counted.
            final String s = (String)((Vue2DEntity)entitiesOfType2.nextElement()).getAttribute("Net");
            if (s == null) {
                continue;
            }
            final Integer n = hashtable.get(s);
            if (n == null) {
                hashtable.put(s, new Integer(1));
            }
            else {
                hashtable.put(s, new Integer((int)n + 1));
            }
        }
        final Enumeration<String> keys = hashtable.keys();
        while (keys.hasMoreElements() && context.canReportMore()) {
            final String key = keys.nextElement();
            final Integer obj = hashtable.get(key);
            if ((int)obj <= this.maxViaCount) {
                continue;
            }
            // A tallied name with no Net entity of that name is not reported.
            final Vue2DEntity net_named = designData.findEntity("Net", key);
            if (net_named == null) {
                continue;
            }
            if (this.isEmptyExtent(net_named.getExtents())) {
                continue;
            }
            context.reportViolation(new DrillSizeViolation(net_named, 5, (int)obj));
        }
    }
    
    /**
     * Treats a range as empty when it is null, reports itself empty, or has max X equal to
     * Double.MAX_VALUE together with min X equal to Double.MIN_VALUE; the via and pin checks
     * ignore entities with such extents.
     */
    private boolean isEmptyExtent(final PAN_CtlRange range) {
        return !(range != null && !range.isEmpty() && (range.getMaxX() != Double.MAX_VALUE || range.getMinX() != Double.MIN_VALUE));
    }
    
    /**
     * Collects the Net attribute values of the entities from enumerateEntities("Net") into a table
     * keyed by name, then reports each entity from getEntitiesOfType("Net") whose name is not a
     * key. A later entity with the same Net value replaces an earlier one, which leaves the result
     * unchanged because only the keys are looked up.
     */
    private void checkUnmatchedNets() {
        final DrcContext designData = this.getDesignData();
        final ViolationReporter context = this.getContext();
        final Enumeration enumerateEntities = designData.enumerateEntities("Net");
        final Hashtable<String, Vue2DEntity> hashtable = new Hashtable<String, Vue2DEntity>();
        while (enumerateEntities.hasMoreElements() && context.canReportMore()) {
            final Vue2DEntity vue2DEntity = (Vue2DEntity)enumerateEntities.nextElement();
            final String s = (String)vue2DEntity.getAttribute("Net");
            if (s != null) {
                hashtable.put(s, vue2DEntity);
            }
        }
        final Enumeration entitiesOfType = designData.getEntitiesOfType("Net");
        if (entitiesOfType == null) {
            return;
        }
        while (entitiesOfType.hasMoreElements() && context.canReportMore()) {
            final Vue2DEntity vue2DEntity2 = (Vue2DEntity)entitiesOfType.nextElement();
            if (hashtable.get(vue2DEntity2.getName()) == null) {
                context.reportViolation(new EmptyNetViolation(vue2DEntity2));
            }
        }
    }
    
    /**
     * Reports each pin that has a non-empty extent and no Net attribute, with kind 4 and a value
     * of -1.
     */
    private void checkUnconnectedPins() {
        final Enumeration entitiesOfType = this.getDesignData().getEntitiesOfType("Pin");
        final ViolationReporter context = this.getContext();
        if (entitiesOfType == null) {
            return;
        }
        while (entitiesOfType.hasMoreElements() && context.canReportMore()) {
            final Vue2DEntity vue2DEntity = (Vue2DEntity)entitiesOfType.nextElement();
            if (this.isEmptyExtent(vue2DEntity.getExtents())) {
                continue;
            }
            if (vue2DEntity.getAttribute("Net") != null) {
                continue;
            }
            context.reportViolation(new DrillSizeViolation(vue2DEntity, 4, -1.0));
        }
    }
}
