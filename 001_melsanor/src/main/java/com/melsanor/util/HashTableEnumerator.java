/*
 * Yields the int key of every HashEntry in a bucket array, scanning buckets upward from index 0
 * and following each chain through next before moving on. hasNext loads the next non-empty bucket
 * into current as a side effect, and next continues from there, so the two calls can be mixed
 * freely. next throws NoSuchElementException once every bucket has been read.
 */
package com.melsanor.util;

import java.util.NoSuchElementException;

class HashTableEnumerator implements IndexSuccession {
    int index;
    HashEntry[] buckets;
    HashEntry current;

    HashTableEnumerator(HashEntry[] buckets) {
        this.buckets = buckets;
        this.index = 0;
    }

    public boolean hasNext() {
        if (current != null) {
            return true;
        }
        while (this.index < buckets.length) {
            // index is post-incremented, so it always names the first bucket not yet loaded and no
            // bucket is visited twice.
            current = this.buckets[this.index++];
            if (current != null) {
                return true;
            }
        }
        return false;
    }
    
    public int next() {
        if (this.current == null) {
            while (this.index < this.buckets.length) {
                this.current = this.buckets[this.index++];
                if (this.current != null) {
                    break;
                }
            }
        }
        if (this.current != null) {
            int result = this.current.key;
            this.current = this.current.next;
            return result;
        }
        throw new NoSuchElementException("EnumerationImpl");
    }
}
