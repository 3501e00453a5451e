/*
 * Holds the root and candidate indexes of one entity pair and the square root of their minimum
 * squared extent distance.
 */
package com.melsanor.jvue2d.drc;

class CandidatePair {
	int firstIndex;
	int secondIndex;
	double distance;

    private final PairwiseDistanceSearch owner;

    private CandidatePair(PairwiseDistanceSearch owner) {
        this.owner = owner;
    }

    CandidatePair(PairwiseDistanceSearch owner, AccessMarker marker) {
       this(owner);
    }

}
