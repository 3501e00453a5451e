package com.melsanor.jvue2d.drc;

import com.melsanor.core.PAN_CtlRange;
import com.melsanor.core.Vec2DMinimumDistance;
import com.melsanor.jvue2d.Vue2DEntity;
import com.melsanor.util.Maths;

import java.util.Vector;

/**

  Algorithm for pairwise comparisons between two sets of objects.

  Candidate pairs are first selected by comparing the extents of the
  entities against the best upper bound found so far; only those pairs
  are then evaluated exactly through the context.

   @see DistanceCallback  */


public class PairwiseDistanceSearch {

    private DrcContext context;
    private Object queryKey;

    // incoming arrays of root set and candidate set
    private Vue2DEntity firstEntities[] = null;
    private Vue2DEntity secondEntities[] = null;
    private DistanceCallback callback;

    /**
     * Holds CandidatePair objects that index into firstEntities and secondEntities, and is cleared
     * at the start of each search.
     */
    private Vector pairs = new Vector();

    // attribute on which the user wants to filter the search
    // when EntityType pairs are not sufficient to reduce the search space further
    private String attributeName = null;
    /**
     * Index into pairs of the pair with the tightest upper bound, or -1 when no pair has been
     * recorded.
     */
    private int bestPairIndex = -1;

    /**
      Constructor
      @param context   Context used to compute distances between entities
      @param queryKey  Key passed to the context with each distance computation
    */
    public PairwiseDistanceSearch(DrcContext context, Object queryKey) {
        this.context = context;
        this.queryKey = queryKey;
    }

    /**
     * The vectors are copied into arrays so that the pair indices stay valid even if the caller
     * changes the vectors later.
     */
    public void search(Vector childVector, Vector candidateVector, DistanceCallback callback) {
        firstEntities = new Vue2DEntity[childVector.size()]; 
        childVector.copyInto(firstEntities);
        secondEntities = new Vue2DEntity[candidateVector.size()]; 
        candidateVector.copyInto(secondEntities);

        this.callback = callback;

        this.pairs.removeAllElements();
        // This reset is needed because one instance may run several searches; a stale index would
        // point past the new pairs list.
        bestPairIndex = -1;

        // gather the search space (entity pairs whose extents are within the current minimum distance)
        findCandidatePairs();

        // evaluate only the entity pairs in the search space
        evaluateCandidates();
    }

    /**
      Mark the attribute names on which the search should be filtered
    */
    public void setAttributeName(String attributeName) {
        this.attributeName = attributeName;
    } 

    /**
      Check whether two entities differ based on the filter attribute name marked for this search,
      Returns true if no "attributeName" has been marked
      @param  e1 First entity 
      @param  e2 Second Entity
    */
    private boolean differsByAttribute(Vue2DEntity e1, Vue2DEntity e2) {
    
        // No filter attribute - hence they differ
        if(attributeName == null) return true;

        Object attribute1 = e1.getAttribute(attributeName);
        Object attribute2 = e2.getAttribute(attributeName);

        // Filter attribute undefined - hence they differ
        if (attribute1 == null || attribute2 == null) return true;

        // Check if not String - just ignore it   
        if (! (attribute1 instanceof String) || !(attribute2 instanceof String)) return true;

        String attributeValue1 = (String) attribute1;
        String attributeValue2 = (String) attribute2;

        // The filter attribute is defined for both the entities - see if the values differ
        return !attributeValue1.equals(attributeValue2);
    }


    /**
     * Treats a null on either side as a difference, so only two equal non-null strings count as
     * the same.
     */
    private boolean differs(String first, String second) {
        if (first == null || second == null) return true;
        return !first.equals(second);
    }

    /**
     * Identity rather than equals() is compared element by element, so two lists holding the same
     * objects in the same order count as the same set.
     */
    private boolean sameEntities(Vue2DEntity[] a1, Vue2DEntity[] a2) {
        if (a1 == a2) return true;
        if (a1.length != a2.length) return false;
        boolean same = true;
        for (int i = 0; i < a1.length; i++) {
            if (a1[i] != a2[i]) {
                same = false;
                break;
            }
        }
        return same;
    }

    private PAN_CtlRange[] computeRanges(Vue2DEntity[] entities) {
        PAN_CtlRange[] theRanges = new PAN_CtlRange[entities.length];
        for (int i = 0; i < entities.length; i++) {
            // Each entity's extents are sorted in place; a null from getExtents throws here, even
            // though later loops skip null ranges.
            PAN_CtlRange rg = entities[i].getExtents();
            rg.sortpoints();
            theRanges[i] = rg; 
        }
        return theRanges;
    }
    
    private void findCandidatePairs() {

    	    Vue2DEntity[] arrRoot = firstEntities;
    	    Vue2DEntity[] arrCandidate = secondEntities;
    	    boolean same = sameEntities(arrRoot, arrCandidate);
    	
            // init root and candidate set
            int rootSize = arrRoot.length;
            int candidateSize = arrCandidate.length;

            int ticker = 0;
            // This holds an actual distance, not a squared one, so it is squared before each
            // comparison with a squared maximum.
            double upperBounds = Double.MAX_VALUE;
        
            // init extent arrays; the candidate set reuses the root extents if
	    // the set of first and second entities are the same.
    	    PAN_CtlRange arrRootRanges[] = computeRanges(arrRoot);
	    PAN_CtlRange arrCandidateRanges[] = same ? arrRootRanges : computeRanges(arrCandidate);
	    
	    // Seeded from the callback so that a minimum already known to the caller prunes pairs from
	    // the start.
	    double bestSoFar = callback.getMinimumDistance();
	    
            // cache the candidates' filter attribute values
            String candidateAttributeValues[] = null;
            if (attributeName != null) {
                 // Entries stay null for candidates without a String attribute, and such
                 // candidates are never filtered out.
                 candidateAttributeValues = new String[candidateSize];
                 for(int ic = 0; ic < candidateSize; ic++) {
                         Vue2DEntity entityC = arrCandidate[ic];
                         Object attributeC = entityC.getAttribute(attributeName);
                         if(attributeC !=null && attributeC instanceof String) {
                                 String attributeValueC = (String) attributeC;
                                 candidateAttributeValues[ic] = attributeValueC;
                         }
                 }
            }

	        Vue2DEntity entityF;
    	    PAN_CtlRange rangeF;
            String rootAttributeValue;
       
            // outer loop over the root set
            for (int indexF = 0; indexF < rootSize; indexF++) {
                // take a break every once in a while
                if (ticker == 10) {
                    if (!callback.canContinue()) {
                        return;
                    }
                    ticker = 0;
                }
                ticker++;

                entityF = arrRoot[indexF];
                rangeF = arrRootRanges[indexF];
	            if (rangeF == null)
		            continue;

                rootAttributeValue = null;
                if (attributeName != null) {
                    Object rootAttribute = entityF.getAttribute(attributeName);
                    if(rootAttribute !=null && rootAttribute instanceof String) {
                            rootAttributeValue = (String) rootAttribute;
                    }
                }

                // if arrRoot == arrCandidate, we can scan only later entries in candidate
                int startIndex = (same) ? (indexF + 1) : 0;

                // inner loop over the candidate set
                int ticker1 = 0;
                for (int indexCandidate = startIndex; indexCandidate < candidateSize; indexCandidate++) {
                    if (ticker1 == 10) {
                        // Unlike the outer check, this only leaves the inner loop, and the outer
                        // check then catches it within the next ten roots.
                        if (!callback.canContinue()) break;
                        ticker1 = 0;
                    }
                    ticker1++;

                    PAN_CtlRange rangeCandidate = arrCandidateRanges[indexCandidate];
                    if(rangeCandidate==null) 
			continue;
                    Vue2DEntity entityCandidate = arrCandidate[indexCandidate];
                    // Pairs that share the same filter value, such as two entities on one net, are
                    // skipped; a missing value on either side keeps the pair.
                    if (attributeName!=null && rootAttributeValue !=null && candidateAttributeValues[indexCandidate]!=null) {
                        if(rootAttributeValue.equals(candidateAttributeValues[indexCandidate])) continue;
                    } 
                    double distance = Maths.getMinSquaredDistance(rangeF, rangeCandidate);
                    // Distances are compared in squared form to avoid a square root; for example,
                    // a bestSoFar of 3 accepts a squared extent gap of up to 9.
                    if(distance <= (bestSoFar * bestSoFar)) {

                        // Candidate interesting, record the pair
                        CandidatePair candidatePair  = new CandidatePair(this, null);
                        candidatePair.firstIndex = indexF;
                        candidatePair.secondIndex = indexCandidate;
                        // Stores the unsquared lower bound, which is compared later with
                        // getMinimumDistance.
                        candidatePair.distance = Math.sqrt(distance);
                        pairs.addElement(candidatePair);

                        double maximumDistance = Maths.getMaxSquaredDistance(rangeF, rangeCandidate);
                        // The largest extent distance is a guaranteed upper bound on the true
                        // distance, so the smallest such bound tightens the pruning for later
                        // candidates.
                        if(bestPairIndex == -1 || maximumDistance < (upperBounds * upperBounds)) {
                            upperBounds = Math.sqrt(maximumDistance);
                            callback.setMinimumDistance(upperBounds);
                            bestSoFar = callback.getMinimumDistance();
                            bestPairIndex = pairs.size() - 1;
                        }

                    }

                }
            }
    }

    /**
      Evaluate the collected candidate pairs, starting with the pair
      that gave the best upper bound.
    */
    private void evaluateCandidates() {
        // No recorded pair means nothing fell within range, so the callback is never notified and
        // the results are left untouched.
        if(bestPairIndex == -1) return;
        CandidatePair candidatePair = (CandidatePair) pairs.elementAt(bestPairIndex);
        Vue2DEntity entity1 = firstEntities[candidatePair.firstIndex];
        Vue2DEntity entity2 = secondEntities[candidatePair.secondIndex]; 
        // The best-bound pair is evaluated first so that its exact distance lowers the minimum
        // before the other pairs are filtered.
        evaluatePair(callback, entity1, entity2);


        // evaluate the remaining pairs that may still be within the current minimum distance
        int size = pairs.size();
        int count = 0;
        int j;
        for(j=0; j < size; j++) {
            if(j == bestPairIndex) continue;
            if (count==10) {
                if(!callback.canContinue()) break;
                count = 0;
            } 
            count++;
            candidatePair = (CandidatePair) pairs.elementAt(j); 
            // Rechecked against the live minimum, which shrinks as pairs are evaluated, so later
            // pairs are skipped once their lower bound is too far.
            if(candidatePair.distance <= callback.getMinimumDistance()) {
                entity1 = firstEntities[candidatePair.firstIndex];
                entity2 = secondEntities[candidatePair.secondIndex];
                evaluatePair(callback, entity1, entity2);
            }
        }
    }

    /**
      Evaluate another pair of entities as a candidate for the minimum
      distance search. A non-null result is passed to the callback.
     */	
    private void evaluatePair(DistanceCallback callback, Vue2DEntity firstEntity, Vue2DEntity secondEntity) {
        // The context may return null for a pair, and such a pair is ignored.
        Vec2DMinimumDistance smallest = computeDistance(callback, firstEntity, secondEntity);
        if (smallest != null) {
            callback.onPairDistance(firstEntity, secondEntity, smallest);
        }
    }


    /**
      Computes the minimum distance between two entities through the context.
	  @param firstEntity First entity to check distance
	  @param secondEntity Second entity to check distance
	 */
    private Vec2DMinimumDistance computeDistance(DistanceCallback callback, Vue2DEntity firstEntity, Vue2DEntity secondEntity) {

        return context.computeMinimumDistance(callback, queryKey, firstEntity, secondEntity);
    }

}
