/*
 * Returns every value of the first Enumerator, then every value of the second. It always reads one
 * value ahead and uses 0 to mean there are no values left.
 */
package com.melsanor.geom3d.mesh;

import com.melsanor.util.Enumerator;

import java.util.NoSuchElementException;

/**
   An Enumerator over the elements of one Enumerator followed by those of another.
*/
class ChainedEnumerator implements com.melsanor.util.Enumerator {
   int nextValue;
   private final Enumerator first;
   private final Enumerator second;
   private final MeshTopology owner;
   ChainedEnumerator(final MeshTopology owner, Enumerator o1,Enumerator o2) {
      this.owner = owner; first = o1; second = o2;
      // The constructor reads the first value, so hasNext only has to test nextValue. A source
      // value of 0 looks the same as running out, so it ends the whole chain.
      nextValue = advance();
   }
   public boolean hasNext() { return nextValue != 0; }
   public int next()
      throws NoSuchElementException
   {
      if (!hasNext()) throw new NoSuchElementException("Out of enumerator scoop");

      int  out = nextValue; nextValue = advance(); return out;
   }
   private int advance() {
     if (first.hasNext()) {
         return first.next();
      } else if (second.hasNext()) {
         return second.next();
      } else return 0;
   }
}
