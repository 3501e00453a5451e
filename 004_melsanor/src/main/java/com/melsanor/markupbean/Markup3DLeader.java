/*
 * Reads a 3D leader record from a converted stream and hands it to a concrete entity chosen by a
 * type code. readLeader reads a size, the entity header and a short type, then creates a text,
 * vertex or note entity sharing this leader's entity spec. It copies the read context to that
 * entity and lets it read the rest. read and write do nothing.
 */
package com.melsanor.markupbean;

import com.melsanor.io.ConvertedInputStream;
import com.melsanor.io.ConvertedOutputStream;

import java.io.IOException;

class Markup3DLeader extends MarkupPolyline {

    /**
     * Leader style passed to text leaders created by readLeader.
     */
    transient private int leaderStyle = 4;

    public Markup3DLeader(MarkupEntitySpec superSpec) {
        // Uses leader style 4 when none is given.
        this(superSpec, 4);
    }

    Markup3DLeader(MarkupEntitySpec superSpec, int leaderStyle) {
        super.setEntitySpec(superSpec);
        this.leaderStyle = leaderStyle;
    }

    /**
     * Sets the entity spec.
     */
    @Override
    public void setEntitySpec(MarkupEntitySpec es) {
        super.setEntitySpec(es);
    }

    /**
     * Returns the entity spec for this leader.
     */
    @Override
    public MarkupEntitySpec getFullEntitySpec() {
        return getEntitySpec();
    }


    @Override
    public int getEntityType() {
        return 25;
    }

    /**
     * Returns the UDE name used for reading the entity
     * @return the UDE name
     */
    @Override
    public String getUDEName() {
        return "ude_3dlder.dll";
    }


    public MarkupEntityImpl readLeader(ConvertedInputStream dis) throws IOException {

        // The size comes before the header and is passed on to the chosen entity's readLeader.
        int size = dis.readInt();
        readEntityHeader(dis);
        short ldTyp = dis.readShort();
        MarkupEntityImpl ent = this;
        // 0 = text, 2 = vertex, 1 = note
        if (ldTyp == 0) {
            // Only text leaders receive the leader style.
            ent = new Markup3DText(getEntitySpec(), leaderStyle);
        } else if (ldTyp == 2) {
            ent = new Markup3DVertex(getEntitySpec());
        } else if (ldTyp == 1) {
            ent = new Markup3DNote(getEntitySpec());
        }

        // A type code other than 0, 1 or 2 leaves ent as this leader, so an IOException naming the
        // code is thrown unless this class is LeaderReadable.
        if (ent instanceof LeaderReadable) {
            ent.setReadContext(getReadContext());
            ((LeaderReadable) ent).readLeader(dis, size);
        } else {
            throw new IOException("Leader entity not defined for " + ldTyp);
        }
        return ent;
    }

    @Override
    public void read(ConvertedInputStream dis) throws IOException {

    }

    @Override
    public void write(ConvertedOutputStream dos) throws IOException {

    }
}
