package com.melsanor.markupbean;

import com.melsanor.io.ConvertedInputStream;
import com.melsanor.io.ConvertedOutputStream;

import java.io.IOException;

/**
 * 3D Leaders delegate their reading to the enclosed entity. When a leader is
 * read, the text, vertex or note entity described by the stream is created
 * and reads the remainder of the leader.
 *
 * Within this class, read and write do nothing. readLeader on the other hand
 * reads the whole leader.
 *
 */
class Markup3DLeader extends MarkupPolyline {

    /**
     * Entity variant handed to Markup3DText when the leader describes text; the public constructor
     * uses 4.
     */
    private transient int textVariant = 4;

    public Markup3DLeader(MarkupEntitySpec spec) {
         this(spec, 4);
     }

     Markup3DLeader(MarkupEntitySpec spec, int type) {
       super.setEntitySpec(spec);
       textVariant = type;
    }

    public void setEntitySpec(MarkupEntitySpec spec) {
      super.setEntitySpec(spec);
    }

    /**
     * No extra fields exist, so the plain spec is the full spec.
     */
    public MarkupEntitySpec getFullEntitySpec() {
        return getEntitySpec();
    }

    /**
     * Return method for this instantiable measure tool.
     * @return the entity type.
     */
    public int getEntityType() {
        return 25;
    }

    /**
     * Returns the library name for the leader.
     * @return a {@code String}
     */
    public String getUDEName() {
        return "ude_3dlder.dll";
    }

     /**
      * Reads a leader and instantiates the entity it describes, which then
      * reads the rest of the leader.
      * @throws IOException if the leader type is not defined or an error
      * occured on the input stream.
      */
    public MarkupEntityImpl readLeader(ConvertedInputStream stream) throws IOException {
        // The length is read before the font and type and is passed to the created entity.
        int length = stream.readInt();
        readFont(stream);
        short type = stream.readShort();
         // Type 0 creates text, 1 a note and 2 a vertex. Any other type leaves this leader, which
         // is not a LeaderReader here and so raises IOException.
         MarkupEntityImpl entity = this;
        if (type == 0) {
            entity = new Markup3DText(getEntitySpec(), textVariant);
        } else if (type == 2) {
            entity = new Markup3DVertex(getEntitySpec());
        } else if (type == 1) {
            entity = new Markup3DNote(getEntitySpec());
        }
        if (entity instanceof LeaderReader) {
            // The created entity takes the conversion flag, so it decodes the rest of the stream
            // the same way.
            entity.setReadConverted(isReadConverted());
            ((LeaderReader)entity).readLeader(stream, length);
        } else {
            throw new IOException("Leader entity not defined for " + type);
        }
        return entity;
     }
      /**
       * Does nothing; leaders are read through readLeader.
       *
       * @see #readLeader
       */
      public void read(ConvertedInputStream stream) throws IOException {
      }
      /**
       * Does nothing.
       *
       */
      public void write(ConvertedOutputStream stream) throws IOException {
      }
}
