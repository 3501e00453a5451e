package com.melsanor.jvue2d.drc;

import com.melsanor.core.PAN_CtlRange;
import com.melsanor.core.Vec2DMinimumDistance;
import com.melsanor.jvue2d.Vue2DEntity;
import com.melsanor.util.GeometryUtil;

import java.util.Vector;

/**
 * EntityMatcher performs spatial entity matching to find pairs of entities
 * whose minimum distance is below a threshold. The distance itself is
 * computed by the associated DistanceCalculator.
 */
public class EntityMatcher
{
    private Vue2DEntity[] entities1 = null;
    private Vue2DEntity[] entities2 = null;

    private DistanceCalculator solver = null;
    private MatchCallback callback = null;
    private Object context = null;

    /**
     * Each Candidate represents a matching pair of entities.
     */
    private class Candidate
    {
        /**
         * The first index is for the entities1 array and the second index for
         * the entities2 array of the outer EntityMatcher class.
         */
        int firstIndex, secondIndex;

        /**
         * The minimum distance between the bounding boxes of the two entities.
         */
        double distance;
    }

    /**
     * The list of all candidates which are within threshold units apart.
     */
    private Vector candidates = new Vector();

    /**
     * The index of the closest candidate, or -1 if there is none.
     */
    private int bestIndex = -1;

    /**
     * The name of an attribute; pairs of entities sharing the same string
     * value of this attribute are not matched.
     */
    private String attributeName = null;

    /**
     * Public constructor with associated DistanceCalculator and context
     * object. The context object is included in the calls to the
     * DistanceCalculator.
     * 
     * @param solver A concrete DistanceCalculator implementation.
     * @param context An opaque object passed in to the DistanceCalculator's
     *        minimumDistance method.
     */
    public EntityMatcher(DistanceCalculator solver, Object context)
    {
        this.solver = solver;
        this.context = context;
    }

    /**
     * The main entry point of the EntityMatcher class.
     * 
     * @param entity1 The first vector of entities to perform the match.
     * @param entity2 The second vector of entities to perform the match. If
     *        both vectors are the same, use the same parameter for both the
     *        entity1 and entity2 parameters.
     * @param callback The callback based on the MatchCallback interface.
     */
    public void match(Vector entity1, Vector entity2, MatchCallback callback)
    {
        // The vectors are copied into arrays, so changing them while the callbacks run does not
        // affect the indices held by the candidates. Every element must be a Vue2DEntity, or
        // copyInto throws ArrayStoreException.
        this.entities1 = new Vue2DEntity[entity1.size()];
        entity1.copyInto(this.entities1);
        this.entities2 = new Vue2DEntity[entity2.size()];
        entity2.copyInto(this.entities2);
        this.callback = callback;

        // Candidate state is reset on every call, so one matcher can be reused, but it must not
        // run two matches at the same time.
        candidates.removeAllElements();
        bestIndex = -1;

        searchCandidates();
        applyMatches();
    }

    /**
     * @param name The name of the attribute whose equal string values exclude
     *        a pair of entities from being matched, or null for none.
     */
    public void setAttributeName(String name)
    {
        attributeName = name;
    }

    /**
     * 
     * @param entity1
     * @param entity2
     * @return true if the values of the match attribute differ between the two
     *         entities.
     */
    private boolean attributesDiffer(Vue2DEntity entity1, Vue2DEntity entity2)
    {
        if (attributeName == null)
        {
            return true;
        }

        Object o1 = entity1.getAttribute(attributeName);
        Object o2 = entity2.getAttribute(attributeName);

        // Missing or non-String values count as different, so such pairs are never excluded.
        if (o1 == null || o2 == null || !(o1 instanceof String)
                || !(o2 instanceof String))
        {
            return true;
        }

        return !((String) o1).equals((String) o2);
    }

    /**
     * @return true unless both strings are non-null and equal.
     */
    private boolean stringsDiffer(String name1, String name2)
    {
        if (name1 == null || name2 == null)
        {
            return true;
        }

        return !name1.equals(name2);
    }

    /**
     * @return true if both arrays are the same or hold the same entities in
     *         the same order.
     */
    private boolean arraysEqual(Vue2DEntity[] array1, Vue2DEntity array2[])
    {
        if (array1 == array2)
        {
            return true;
        }

        if (array1.length != array2.length)
        {
            return false;
        }

        boolean equal = true;

        for (int i = 0; i < array1.length; ++i)
        {
            if (array1[i] != array2[i])
            {
                equal = false;
                break;
            }
        }

        return equal;
    }

    /**
     * Calculates the bounding boxes for all the entities in a given array.
     * 
     * @param entities The given entities
     * @return array of PAN_CtlRange
     */
    private PAN_CtlRange[] computeRanges(Vue2DEntity[] entities)
    {
        PAN_CtlRange[] ranges = new PAN_CtlRange[entities.length];

        for (int i = 0; i < entities.length; ++i)
        {
            PAN_CtlRange range = entities[i].getExtents();
            // This sorts the points of the range returned by getExtents, so minimum and maximum
            // corners are ordered before any distance is measured. It relies on getExtents
            // returning a non-null range.
            range.sortpoints();
            ranges[i] = range;
        }

        return ranges;
    }

    /**
     * Collects all pairs of entities whose bounding boxes are within the
     * threshold, tightening the threshold as closer pairs are found.
     */
    private void searchCandidates()
    {
        /**
         * Check to see if entity1 and entity2 hold the same entities; if so,
         * each pair is visited only once.
         */
        Vue2DEntity[] entities2 = this.entities2;
        // The result is true when both arrays are the same object or hold the same entities in the
        // same order. In that case the inner loop starts at i + 1, so each unordered pair is
        // tested once and no entity is paired with itself.
        boolean duplicates = arraysEqual(this.entities1, entities2);

        int len1 = this.entities1.length;
        int len2 = entities2.length;

        PAN_CtlRange[] ranges1, ranges2;
        ranges1 = ranges2 = null;
        ranges1 = computeRanges(this.entities1);

        if (!duplicates)
        {
            ranges2 = computeRanges(entities2);
        }
        else
        {
            // Sharing the ranges is only valid because both arrays hold identical entities at each
            // index.
            ranges2 = ranges1;
        }

        String[] strings2 = null;
        if (attributeName != null)
        {
            strings2 = new String[len2];

            for (int i = 0; i < len2; ++i)
            {
                Object o = entities2[i].getAttribute(attributeName);

                if (o != null && o instanceof String)
                {
                    strings2[i] = (String) o;
                }
            }
        }

        double bestDistance = Double.MAX_VALUE;
        double threshold = callback.getThreshold();
        int cycleCounter = 0;
        int cycleCounter2;

        for (int i = 0; i < len1; ++i)
        {
            // Periodically check if we should continue ...
            if (cycleCounter == 10)
            {
                if (callback.shouldContinue())
                {
                    cycleCounter = 0;
                }
                else
                {
                    break;
                }
            }

            ++cycleCounter;

            Vue2DEntity entity1 = this.entities1[i];

            PAN_CtlRange range1 = ranges1[i];

            // Entities without extents are skipped here and in the inner loop, and they never
            // become candidates.
            if (range1 == null)
            {
                continue;
            }

            String string1 = null;
            if (attributeName != null)
            {
                Object o = entity1.getAttribute(attributeName);

                if (o != null && o instanceof String)
                {
                    string1 = (String) o;
                }
            }

            cycleCounter2 = 0;
            // When both lists hold the same entities, starting at i + 1 skips the diagonal and the
            // mirrored pairs. For example, with three entities only (0,1), (0,2) and (1,2) are
            // tested.
            int j = duplicates ? i + 1 : 0;

            for (; j < len2; ++j)
            {
                // Periodically check if we should continue ...
                if (cycleCounter2 == 10)
                {
                    if (callback.shouldContinue())
                    {
                        cycleCounter2 = 0;
                    }
                    else
                    {
                        // This break only ends the inner loop. The outer loop goes on until its
                        // own check also gets a false answer.
                        break;
                    }
                }

                ++cycleCounter2;

                PAN_CtlRange range2 = ranges2[j];

                if (range2 == null)
                {
                    continue;
                }

                Vue2DEntity entity2 = entities2[j];

                // Pairs whose attribute holds the same String value are skipped. If either value
                // is null or not a String, the pair is still compared. Values for the second list
                // are cached in strings2 so they are not looked up once per pair.
                if (attributeName != null && string1 != null
                        && strings2[j] != null && string1.equals(strings2[j]))
                {
                    continue;
                }

                double distanceSq = GeometryUtil.minDistanceSquared(range1, range2);

                // Comparing squared distances avoids a square root for every rejected pair. The
                // square root is taken only for pairs that are kept.
                if (distanceSq > threshold * threshold)
                {
                    continue;
                }

                Candidate c = this.new Candidate();
                c.firstIndex = i;
                c.secondIndex = j;

                c.distance = Math.sqrt(distanceSq);
                candidates.addElement(c);

                // The best pair is ranked by the farthest distance between its two boxes, not the
                // nearest. Whatever the two entities really are, their true minimum distance
                // cannot exceed this value, so it is a guaranteed upper bound, and the threshold
                // can be tightened to it without dropping the true closest pair.
                distanceSq = GeometryUtil.maxDistanceSquared(range1, range2);

                if (bestIndex == -1 || distanceSq < bestDistance * bestDistance)
                {
                    bestDistance = Math.sqrt(distanceSq);
                    // The callback may adjust or clamp the new threshold, so it is read back on
                    // the next line instead of reusing bestDistance. Candidates already stored
                    // keep their place in the list and are filtered again against the final
                    // threshold in applyMatches.
                    if (bestDistance < threshold)
                    {
                        callback.setThreshold(bestDistance);

                        threshold = callback.getThreshold();
                    }
                    bestIndex = candidates.size() - 1;
                }
            }
        }
    }

    /**
     * Applies the match results to the callback, starting with the closest
     * candidate.
     */
    private void applyMatches()
    {
        if (bestIndex == -1)
        {
            return;
        }

        Candidate bestCandidate = (Candidate) candidates.elementAt(bestIndex);
        // The closest candidate is reported first, and it is reported even if the callback later
        // lowers the threshold below its distance. Every other candidate is then reported in the
        // order it was found.
        reportMatch(callback, this.entities1[bestCandidate.firstIndex],
                entities2[bestCandidate.secondIndex]);

        int count = candidates.size();
        int cycleCounter = 0;

        for (int i = 0; i < count; ++i)
        {
            if (i != bestIndex)
            {
                // Periodically check if we should continue ...
                if (cycleCounter == 10)
                {
                    if (callback.shouldContinue())
                    {
                        cycleCounter = 0;
                    }
                    else
                    {
                        break;
                    }
                }

                ++cycleCounter;

                Candidate candidate = (Candidate) candidates.elementAt(i);

                // The threshold may have shrunk after this candidate was stored. Only candidates
                // whose box distance is still within the final threshold are reported. For
                // example, with a starting threshold of 10, a pair stored at distance 8 is dropped
                // if a later pair lowers the threshold to 5.
                if (candidate.distance <= callback.getThreshold())
                {
                    reportMatch(callback, entities1[candidate.firstIndex],
                            entities2[candidate.secondIndex]);
                }
            }
        }
    }

    private void reportMatch(MatchCallback callback, Vue2DEntity entity1,
            Vue2DEntity entity2)
    {
        Vec2DMinimumDistance computedMinimum = computeDistance(callback,
                entity1, entity2);

        // A null result from the DistanceCalculator suppresses the onMatch call for this pair.
        if (computedMinimum != null)
        {
            callback.onMatch(entity1, entity2, computedMinimum);
        }
    }

    private Vec2DMinimumDistance computeDistance(MatchCallback callback,
            Vue2DEntity entity1, Vue2DEntity entity2)
    {
        return solver.minimumDistance(callback, context, entity1, entity2);
    }
}
