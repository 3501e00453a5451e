/*
 * Runs the clearance checks of a design rule request: pad to pad, pad to trace, trace to trace and
 * component to component, each only when its limit is zero or more. A check gathers the entities
 * of two kinds, buckets them by the value countConnections returns, and passes chosen bucket pairs
 * to one reused PairwiseDistanceSearch with one reused ClearanceContext as callback. Pairs found
 * come back through that context to reportViolation, which reads the check type set just before
 * the search. Loops stop once the reporter can take no more violations.
 */
package com.melsanor.jvue2d.drc;

import com.melsanor.core.DRCRequest;
import com.melsanor.core.DocumentInsertionInfo;
import com.melsanor.core.Vec2DMinimumDistance;
import com.melsanor.jvue2d.Vue2DEntity;
import com.melsanor.jvue2d.drc.violations.ClearanceViolation;
import com.melsanor.util.Enumerator;
import com.melsanor.util.IntHashtable;

import java.util.Enumeration;
import java.util.Vector;

public class ClearanceRuleChecker
{
    private ViolationReporter drcContext;
    private PairwiseDistanceSearch pairChecker;
    private ClearanceContext clearance;
    /**
     * Kind of the check in progress, read by reportViolation during the search: 8 pad to pad, 7
     * pad to trace, 6 trace to trace, 9 component to component, -1 before any check.
     */
    private int checkType;
    /**
     * Copied from the request at the start of check; it forces negative pad and trace limits to 0
     * and turns touching pairs on different nets into short kinds.
     */
    private boolean shortCircuitSet;
    
    public ClearanceRuleChecker(final ViolationReporter drcContext) {
        this.pairChecker = null;
        this.clearance = null;
        this.checkType = -1;
        this.shortCircuitSet = false;
        this.drcContext = drcContext;
    }
    
    private ViolationReporter getContext() {
        return this.drcContext;
    }
    
    public void check() {
        final ViolationReporter context = this.getContext();
        // Nothing runs if the reporter is already full; each later step checks again, because an
        // earlier step may have filled it.
        if (!context.canReportMore()) {
            return;
        }
        final DRCRequest request = context.getRequest();
        double minClearancePadToPad = request.getMinClearancePadToPad();
        this.shortCircuitSet = request.isShortCircuitSet();
        // With short circuit checking on, a negative limit becomes 0, so the pair is still
        // searched for touching shapes.
        if (this.shortCircuitSet && minClearancePadToPad < 0.0) {
            minClearancePadToPad = 0.0;
        }
        if (minClearancePadToPad >= 0.0) {
            this.setCheckType(8);
            this.checkClearance("Padstack", "Padstack", minClearancePadToPad);
        }
        // Fall back to whole traces when there are no trace segments
        String s = "Trace Segment";
        final Enumeration entitiesOfType = this.getContext().getContext().getEntitiesOfType(s);
        if (entitiesOfType == null || !entitiesOfType.hasMoreElements()) {
            s = "Trace";
        }
        double minClearancePadToTrace = request.getMinClearancePadToTrace();
        if (this.shortCircuitSet && minClearancePadToTrace < 0.0) {
            minClearancePadToTrace = 0.0;
        }
        if (minClearancePadToTrace >= 0.0 && context.canReportMore()) {
            this.setCheckType(7);
            this.checkClearance("Padstack", s, minClearancePadToTrace);
        }
        double minClearanceTraceToTrace = request.getMinClearanceTraceToTrace();
        if (this.shortCircuitSet && minClearanceTraceToTrace < 0.0) {
            minClearanceTraceToTrace = 0.0;
        }
        if (minClearanceTraceToTrace >= 0.0 && context.canReportMore()) {
            this.setCheckType(6);
            this.checkClearance(s, s, minClearanceTraceToTrace);
        }
        // Component spacing gets no short circuit override, so a negative limit always skips it.
        final double minClearanceCompToComp = request.getMinClearanceCompToComp();
        if (minClearanceCompToComp >= 0.0 && context.canReportMore()) {
            this.setCheckType(9);
            this.checkClearance("Component Instance", "Component Instance", minClearanceCompToComp);
        }
    }
    
    private void setCheckType(final int checkType) {
        this.checkType = checkType;
    }
    
    private int getCheckType() {
        return this.checkType;
    }
    
    private void checkClearance(final String s, final String s2, final double n) {
        final DocumentInsertionInfo insertionInfo = this.getContext().getRequest().getInsertionInfo();
        // Both scale factors must be positive or the check is skipped; only the x scale converts
        // the limit, so 0.2 at scale 10 is searched as 2.0.
        if (!(insertionInfo.scale.x > 0.0 && insertionInfo.scale.y > 0.0)) {
            return;
        }
        final double n2 = n * insertionInfo.scale.x;
        final ViolationReporter context = this.getContext();
        final ClearanceContext clearance = this.getClearance();
        clearance.setClearance(n2);
        final Vector entities = this.collectEntities(s);
        final PairwiseDistanceSearch pairChecker = this.getPairChecker();
        pairChecker.setAttributeName("Net");
        // Buckets the first kind by connection value; key -2 has a special role and is paired with
        // every bucket on the other side, not only with its own key.
        final IntHashtable groupByLayer = this.groupByLayer(entities);
        if (!s.equals(s2)) {
            final IntHashtable groupByLayer2 = this.groupByLayer(this.collectEntities(s2));
            // Different kinds: the first kind's -2 bucket goes against every bucket of the second
            // kind, including that kind's -2 bucket.
            final Vector vector = (Vector)groupByLayer.get(-2);
            if (vector != null) {
                final Enumerator keys = groupByLayer2.keys();
                while (keys.hasNext() && context.canReportMore()) {
                    pairChecker.search(vector, (Vector)groupByLayer2.get(keys.next()), clearance);
                }
            }
            // Next, the second kind's -2 bucket goes against the first kind's other buckets; -2
            // against -2 was already done above.
            final Vector vector2 = (Vector)groupByLayer2.get(-2);
            if (vector2 != null) {
                final Enumerator keys2 = groupByLayer.keys();
                while (keys2.hasNext() && context.canReportMore()) {
                    final int next = keys2.next();
                    if (next == -2) {
                        continue;
                    }
                    pairChecker.search(vector2, (Vector)groupByLayer.get(next), clearance);
                }
            }
            // Last come buckets with the same key on both sides; -2 is skipped because it was
            // covered above, and a key absent on the second side pairs with nothing.
            final Enumerator keys3 = groupByLayer.keys();
            while (keys3.hasNext() && context.canReportMore()) {
                final int next2 = keys3.next();
                if (next2 == -2) {
                    continue;
                }
                final Vector vector3 = (Vector)groupByLayer.get(next2);
                final Vector vector4 = (Vector)groupByLayer2.get(next2);
                if (vector4 == null) {
                    continue;
                }
                pairChecker.search(vector3, vector4, clearance);
            }
        }
        else {
            // Same kind: each bucket, -2 included, is searched against itself, and the -2 bucket
            // also against every other bucket; keys -2, 1 and 3 give -2/-2, 1/1, -2/1, 3/3 and
            // -2/3, in the table's key order.
            final Vector vector5 = (Vector)groupByLayer.get(-2);
            final Enumerator keys4 = groupByLayer.keys();
            while (keys4.hasNext() && context.canReportMore()) {
                final int next3 = keys4.next();
                final Vector vector6 = (Vector)groupByLayer.get(next3);
                pairChecker.search(vector6, vector6, clearance);
                if (vector5 != null && next3 != -2) {
                    pairChecker.search(vector5, vector6, clearance);
                }
            }
        }
    }
    
    /**
     * Buckets entities by the value countConnections returns; -1, -3 and -4 drop the entity, and
     * any other value, -2 included, becomes a key. A full reporter ends the loop early with a
     * partial table.
     */
    private IntHashtable groupByLayer(final Vector vector) {
        final IntHashtable intHashtable = new IntHashtable();
        final int size = vector.size();
        final ViolationReporter context = this.getContext();
        final DrcContext context2 = context.getContext();
        for (int i = 0; i < size && context.canReportMore(); ++i) {
            final Vue2DEntity vue2DEntity = (Vue2DEntity)vector.elementAt(i);
            final int countConnections = context2.countConnections(vue2DEntity, context.getCachedContext());
            if (countConnections != -3 && countConnections != -4) {
                if (countConnections == -1) {
                    continue;
                }
                Vector vector2;
                if ((vector2 = (Vector)intHashtable.get(countConnections)) == null) {
                    vector2 = new Vector();
                    intHashtable.put(countConnections, vector2);
                }
                vector2.addElement(vue2DEntity);
            }
        }
        return intHashtable;
    }
    
    /**
     * Copies the enumerated entities of a kind into a new Vector; a null enumeration gives an
     * empty one.
     */
    private Vector collectEntities(final String s) {
        final Vector vector = new Vector();
        final DrcContext context = this.getContext().getContext();
        // Padstacks are the pins together with the vias
        if (s.equals("Padstack")) {
            final Enumeration entitiesOfType = context.getEntitiesOfType("Pin");
            final Enumeration entitiesOfType2 = context.getEntitiesOfType("Via");
            if (entitiesOfType != null) {
                while (entitiesOfType.hasMoreElements()) {
                    vector.addElement(entitiesOfType.nextElement());
                }
            }
            if (entitiesOfType2 != null) {
                while (entitiesOfType2.hasMoreElements()) {
                    vector.addElement(entitiesOfType2.nextElement());
                }
            }
        }
        else {
            final Enumeration entitiesOfType3 = context.getEntitiesOfType(s);
            if (entitiesOfType3 != null) {
                while (entitiesOfType3.hasMoreElements()) {
                    vector.addElement(entitiesOfType3.nextElement());
                }
            }
        }
        return vector;
    }
    
    /**
     * Created on first use from the reporter's design and cached contexts, then reused for every
     * check.
     */
    private PairwiseDistanceSearch getPairChecker() {
        if (this.pairChecker == null) {
            this.pairChecker = new PairwiseDistanceSearch(this.getContext().getContext(), this.getContext().getCachedContext());
        }
        return this.pairChecker;
    }
    
    /**
     * One context serves all checks; checkClearance sets its limit before each search.
     */
    private ClearanceContext getClearance() {
        if (this.clearance == null) {
            this.clearance = new ClearanceContext(this);
        }
        return this.clearance;
    }
    
    /**
     * Callback target for each pair found. A pair at distance 0 or less becomes a short when short
     * circuit checking is on, the check is pad or trace based and the entities are not on the same
     * net: 6 becomes 10, 7 becomes 11 and 8 becomes 12, while 9 is never remapped.
     */
    private void reportViolation(final Vue2DEntity vue2DEntity, final Vue2DEntity vue2DEntity2, final Vec2DMinimumDistance vec2DMinimumDistance) {
        final double minimumDistance = vec2DMinimumDistance.getMinimumDistance();
        int checkType = this.getCheckType();
        if (minimumDistance <= 0.0 && this.shortCircuitSet && (checkType == 8 || checkType == 7 || checkType == 6) && !this.sameNet(vue2DEntity, vue2DEntity2)) {
            switch (checkType) {
                case 6: {
                    checkType = 10;
                    break;
                }
                case 7: {
                    checkType = 11;
                    break;
                }
                case 8: {
                    checkType = 12;
                    break;
                }
            }
        }
        // The reported layer is the first layer index of the distance result, named through the
        // design context.
        final int firstLayerIndex = vec2DMinimumDistance.getFirstLayerIndex();
        final String nameForIndex = this.getContext().getContext().nameForIndex(firstLayerIndex);
        this.getContext().reportViolation(new ClearanceViolation(vue2DEntity, vue2DEntity2, vec2DMinimumDistance.getFirstPoint(), vec2DMinimumDistance.getSecondPoint(), vec2DMinimumDistance.getMinimumDistance(), firstLayerIndex, nameForIndex, checkType));
    }
    
    /**
     * True only when both Net attributes are equal Strings; a missing or non-String net on either
     * side counts as different, so touching pairs without nets are reported as shorts.
     */
    private boolean sameNet(final Vue2DEntity vue2DEntity, final Vue2DEntity vue2DEntity2) {
        final Object attribute = vue2DEntity.getAttribute("Net");
        final Object attribute2 = vue2DEntity2.getAttribute("Net");
        if (attribute instanceof String && attribute2 instanceof String) {
            final String s = (String)attribute;
            final String s2 = (String)attribute2;
            if (s != null && s2 != null) {
                return s.equals(s2);
            }
        }
        return false;
    }
    
    /**
     * Package-level bridges that let ClearanceContext reach the private reportViolation and
     * getContext.
     */
    static void reportViolation(final ClearanceRuleChecker clearanceRuleChecker, final Vue2DEntity vue2DEntity, final Vue2DEntity vue2DEntity2, final Vec2DMinimumDistance vec2DMinimumDistance) {
        clearanceRuleChecker.reportViolation(vue2DEntity, vue2DEntity2, vec2DMinimumDistance);
    }
    
    static ViolationReporter getContext(final ClearanceRuleChecker clearanceRuleChecker) {
        return clearanceRuleChecker.getContext();
    }
}
