package com.melsanor.jvue3d;

import com.melsanor.util.Messages;

import java.util.HashMap;
import java.util.Hashtable;
import java.util.Vector;
import java.util.regex.Pattern;

/**
 * Keeps native entity ids, persistent ids and path strings in step; the persistent id is the index
 * of the path string in persistentStrings.
 */
public class MapNativeAndPersistentIDs {
    /**
     * Native id to persistent index; Integer keys come from autoboxing.
     */
    private Hashtable nativeToPersistentIds = new Hashtable();
    private Hashtable persistentToNativeIds = new Hashtable();
    private HashMap persistentIdByString = new HashMap();
    private Vector persistentStrings = new Vector();

    public MapNativeAndPersistentIDs() {
    }

    /**
     * Returns the live table, not a copy; changes affect this mapping.
     */
    public Hashtable getNativeToPersistentIdMap() {
        return nativeToPersistentIds;
    }

    public Hashtable getPersistentToNativeIdMap() {
        return persistentToNativeIds;
    }

    public void addNativeAndPersistentId(int nativeId, String persistentString) {
        // The new persistent id equals the list size before adding, so ids run 0, 1, 2 in
        // insertion order.
        int idPosition = persistentStrings.size();
        persistentStrings.add(persistentString);
        // A repeated path string overwrites this entry with the newer index, while the list keeps
        // both.
        persistentIdByString.put(persistentString, idPosition);

        // Add to hashMap for later entity.id lookup
        nativeToPersistentIds.put(nativeId, idPosition);
        // A repeated native id likewise overwrites the older binding in the forward table, while
        // the reverse table keeps both entries.
        persistentToNativeIds.put(idPosition, nativeId);
    }

    public String getPersistentStringFromNativeId(int nativeId) {
        Integer persistentId = getPersistentFromNativeId(nativeId);
        if (persistentId == null) {
            return null;
        }
        return getPersistentStringFromId(persistentId);
    }

    public String getPersistentStringFromId(int persistentId) {
        // Returns null for -1, for ids past the end and for an empty list; a negative id other
        // than -1 reaches get and throws.
        if (!persistentStrings.isEmpty() && persistentId != -1 && persistentId < persistentStrings.size()) {
            return (String) persistentStrings.get(persistentId);
        } else {
            return null;
        }
    }

    public Integer getPersistentFromNativeId(int nativeId) {
        // The isEmpty test only skips the lookup; a missing key also yields null.
        if (!nativeToPersistentIds.isEmpty() && nativeToPersistentIds.get(nativeId) != null) {
            return (Integer) nativeToPersistentIds.get(nativeId);
        } else {
            return null;
        }
    }

    public Integer getNativeFromPersistentId(int persistentId) {
        if (!persistentToNativeIds.isEmpty() && (persistentToNativeIds.get(persistentId) != null)) {
            return (Integer) persistentToNativeIds.get(persistentId);
        } else {
            return null;
        }
    }

    /**
     * All four structures are cleared together so indices and strings stay aligned.
     */
    public void reset() {
        nativeToPersistentIds.clear();
        persistentToNativeIds.clear();
        persistentIdByString.clear();
        persistentStrings.clear();
    }

    /**
     * Parses the Name/ID string format from the Model Tree and searches for a
     * matching persistent id corresponding to it.
     * 
     * @param path
     *            : - input string of '$'-separated levels, each in the
     *            format Name=&lt;name&gt;;ID=&lt;id&gt;
     * @return: The equivalent persistentId, or -1 if none matches
     */
    public int retrievePersistentIdFromModel(String path) {
        // A null path falls through to the debug message and -1.
        if (path != null) {
            String[] segments = path.split(Pattern.quote("$"));

            // The first segment must carry the Name and ID tags
            String firstName = null;
            String firstId = null;
            // Parses the first level; the result is not used further. If ";ID=" is missing,
            // indexOf gives -1 and the ID becomes the text from index 3 onward.
            firstId = segments[0].substring(segments[0].indexOf(";ID=") + 4);
            // Without ";ID=" the end index is -1 and substring throws
            // StringIndexOutOfBoundsException.
            firstName = segments[0].substring((segments[0].indexOf("Name=") + 5),
                segments[0].indexOf(";ID="));

            boolean match = true;

            // Compare each stored path level by level with the requested one
            for (int entityIdx = 0; entityIdx < persistentStrings.size(); entityIdx++) {

                // Split the current entity's path into its levels
                String entityString = (String) persistentStrings.get(entityIdx);

                String[] currentEntityLevels = entityString.split(Pattern.quote("$"));

                // Only paths with the same depth are compared; "Name=A;ID=1$Name=B;ID=" has two
                // levels.
                if (currentEntityLevels.length == segments.length) {
                    // Inner for loop checks for pair-wise matches of levels
                    for (int i = 0; i < segments.length; i++) {
                        String segId = null;
                        String segName = null;
                        // Reset for each level so a mismatch on one candidate does not carry into
                        // the next.
                        match = true;

                        segId = segments[i].substring(segments[i].indexOf(";ID=") + 4);
                        segName = segments[i].substring((segments[i].indexOf("Name=") + 5),
                            segments[i].indexOf(";ID="));

                        if (!matchesPathSegment(currentEntityLevels[i],
                            segId, segName)) {
                            match = false;
                            break; // No match found. No need to check other
                                   // levels.
                        }
                    }

                    if (match) {
                        // The list index is the persistent id because both are assigned in the
                        // same order.
                        return entityIdx;
                    }
                }
            }

        }

        Messages.debugMsg("retrievePersistentIdFromModel: Could not locate "
            + path + " in model tree");

        return -1;
    }

    /**
     * Returns true when a stored level matches a requested ID and Name.
     */
    private boolean matchesPathSegment(String entityInfo, String segId,
        String segName) {
        boolean match = false;

        String entId = entityInfo.substring(entityInfo.indexOf(";ID=") + 4);
        String entName = entityInfo.substring((entityInfo.indexOf("Name=") + 5),
            entityInfo.indexOf(";ID="));

        // Find matching entity based on ID and Name pair
        String foundMatch = null;
        // With a non-empty ID, both ID and Name must be equal.
        if (!segId.isEmpty() && !entId.isEmpty() && entId.equals(segId) && entName.equals(segName)) {
            foundMatch = entityInfo;
            match = true;
        }
        // Check by name alone (if ID is empty)
        if (segId.isEmpty() && !segName.isEmpty() && entName.equals(segName)) {
            foundMatch = entityInfo;
            match = true;
        }
        // Already matched by one of the checks above
        if ((foundMatch != null) && foundMatch == entityInfo) {
            match = true;
        }

        return match;
    }
}
