package com.melsanor.util;

import java.util.NoSuchElementException;

class LongHashTableEnumerator implements LongEnumerator {

    int index;
    LongHashEntry[] buckets;
    LongHashEntry current;
    boolean returnKeys;

    // constructor
    LongHashTableEnumerator(LongHashEntry[] init, boolean returnKeys_) {
        buckets = init;
        // Buckets are walked from last to first, and index is decremented before each read.
        index = buckets.length;
        returnKeys = returnKeys_;
    }

    /**
     * hasNext:
     * 
     * @return boolean
     */
    public boolean hasNext() {
        if (current != null) {
            return true;
        }

        // get to first bucket that has an entry
        while (index-- > 0) {
            current = buckets[index];
            if (current != null) {
                return true;
            }
        }

        return false;
    }

    /**
     * next: returns the key or value of the current entry and moves along the chain,
     * going to the next non-empty bucket when needed. Throws NoSuchElementException
     * when there are no more entries.
     * 
     * @return long
     */
    public long next() {
        if (current == null) {

            // get to first bucket that has an entry
            while (index-- > 0) {
                current = buckets[index];
                if (current != null) {
                    break;
                }
            }
        }

        if (current == null) {
            throw new NoSuchElementException("LongEnumeratorImpl");
        }
        // The entry is taken and the cursor moved on before choosing between key and value.
        LongHashEntry currentEntry = current;

        current = currentEntry.next;
        // returnKeys decides whether keys or values are returned, and it is fixed when the object
        // is built.
        if (returnKeys) {
            return currentEntry.key;
        } else {
            return currentEntry.value;
        }
    }

}
