package com.melsanor.geom3d.mesh;

import com.melsanor.io.ConvertedInputStream;

import java.io.IOException;
import java.io.Serializable;
import java.util.Arrays;

/**
 * This class represents an element in a mesh topology, such as a
 * polyline or an arc.  It maintains the primary and secondary Ids that
 * identify it, its indices and flags, and can read itself from a stream.
 * This class has the base methods shared by all of its subtypes.<P>
 */
class MeshElement implements Serializable {
   private int id = 0;
   private int secondary = 0;
   private int[] indices = null;
   private int flags = 0;
   private int key = 0;
   private final MeshTopology owner;

   MeshElement(MeshTopology owner, int v) { this(owner, v, null, 0); }

   MeshElement(MeshTopology owner, int v, int [] d) { this(owner, v, d, 0); }

   MeshElement(MeshTopology owner, int v, int flags) {
     this(owner,v,null,flags);
   }

   MeshElement(MeshTopology owner, int v, int [] d, int flags) {
      this.owner = owner; id = v; indices = d; this.flags = flags;
   }
   /** Returns the primary ID */
   int getId() { return id; }
   /** Returns the secondary ID */
   int getSecondary() { return secondary; }
   /** Returns the flags */
   int getFlags() { return flags; }
   /** Returns the attribute bound to this mesh element */
   Object resolve(Object scoop) {
      AttributeTable ma = owner.getGeometry().getAttributes();
      return ma != null ? ma.getAttributeValue(keyOf(scoop)) : null;
   }
   /** Returns the id of the attribute bound to this mesh element */
   int keyOf(Object scoop) {
      AttributeTable ma = owner.getGeometry().getAttributes();
      return ma != null ? ma.getAttributeId(scoop, key) : 0;
   }
   /**
    * A null index array counts as empty.
    */
   int getIndexCount() { return indices == null ? 0 : indices.length; }
   int[] getIndices() { return indices; }
   /**
    * Throws if indices is null or the offset is outside the array.
    */
   int getIndex(int offset) { return indices[offset]; }

   void setIndices(int[] values) { indices = values; }

   /**
    * The stream holds the key, the secondary id, then, unless bit 1 of memberFlags is set, a count
    * and that many indices.
    */
   void read(ConvertedInputStream stream, byte memberFlags)  throws IOException {
      key =  stream.readInt();
      secondary = stream.readInt();
      // When bit 1 is set, no index data is read and the current indices are kept.
      if ((memberFlags & 1) == 0) {
         int ni =  stream.readInt();
         int[] newIndices = null;
         // A zero or negative count leaves the element with null indices.
         if (ni > 0) {
            // Grow the array as values arrive so that its size follows the data actually read
            newIndices = new int[Math.min(ni, 1024)];
            for (int k = 0; k < ni; ++k) {
               if (k == newIndices.length) {
                  // Doubles the array up to the declared count; e.g. for 3000 indices it grows
                  // 1024, 2048, then 3000.
                  newIndices = Arrays.copyOf(newIndices, (int) Math.min((long) ni, 2L * k));
               }
               newIndices[k] = stream.readInt();
            }
         }
         setIndices(newIndices);
      }
   }
}
