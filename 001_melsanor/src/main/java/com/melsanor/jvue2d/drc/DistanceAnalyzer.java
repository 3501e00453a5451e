package com.melsanor.jvue2d.drc;

import com.melsanor.core.Vec2DMinimumDistance;
import com.melsanor.jvue2d.Vue2DEntity;

import java.util.Vector;

/**
  Algorithm for find the minimum distance between two sets of 
  entities.  The sets are defined in a Vec2DMinimumDistance object,
  which includes a count and arrays of entity types and names. 
        
  The results of the search are placed into the same Vec2DMinimumDistance
  object that was used to define the set of entities to scan. Results
  include the minimum distance between all selected entities and which
  entities were involved.
  */
public class DistanceAnalyzer {
    private DrcContext context;

    public DistanceAnalyzer(DrcContext context) {
        this.context = context;
    }

    /**
      Method to find minimum distance, based on search parameters and
	  results structures passed in.
	  @param distanceResults Structure describing two sets of entities 
     	     to search, along with the results of the entity scan	*/
    public Vec2DMinimumDistance findMinimumDistance(Vec2DMinimumDistance distanceResults) {

        // build set of first entities to scan
        Vector entities1 = new Vector();
        int num1 = distanceResults.getFirstSetSize();
        for(int i = 0; i < num1; i++) {
            String type1 = distanceResults.getEntityTypeFromFirstSet(i);
            String name1 = distanceResults.getEntityNameFromFirstSet(i);
            // findEntity runs before the type check, so a "Net" entry is expanded from whatever it
            // returns, including null, while any other type is kept only when found.
            Vue2DEntity entity1 = context.findEntity(type1, name1);
            // The literal "Net" is compared case-sensitively, and a null type from the first set
            // throws a NullPointerException here.
            if(type1.equals("Net")) {
                // A null or empty net result adds nothing, so an unknown net simply drops out of
                // the scan.
                Vector nets = context.getNetEntities(entity1);
                if((nets != null) && (nets.size() > 0))
                    for(int j = 0; j < nets.size(); j++)
                        entities1.addElement(nets.elementAt(j));
            } else if(entity1 != null) {
	        entities1.addElement(entity1);
            }
        }

        // build set of second entities to scan
        Vector entities2 = new Vector();
        // The second set is built by the same rules as the first; if both resolve to the same
        // entities in the same order, the search only checks each unordered pair once.
        int num2 = distanceResults.getSecondSetSize();
        for(int i = 0; i < num2; i++) {
            String type2 = distanceResults.getEntityTypeFromSecondSet(i);
            String name2 = distanceResults.getEntityNameFromSecondSet(i);
            Vue2DEntity entity2 = context.findEntity(type2, name2);
            if(type2.equals("Net")) {
                Vector nets = context.getNetEntities(entity2);
                if((nets != null) && (nets.size() > 0))
                    for(int j = 0; j < nets.size(); j++)
                        entities2.addElement(nets.elementAt(j));
            } else if(entity2 != null) {
	        entities2.addElement(entity2);
            }
        }

        // search results handler
        DistanceCallback tracker = new MinimumDistanceTracker(this, distanceResults);

        // encapsulate pair-wise distance search algorithm
        PairwiseDistanceSearch pairwiseDistanceSearch = new PairwiseDistanceSearch(context, context.getContext());

        // scan set of first entities against set of second entities, notify callback for each evaluation
        pairwiseDistanceSearch.search(entities1, entities2, tracker);

        // return results
        return distanceResults;
    }
}
