/*
 * Combines a polyline spec, whose polygon is the note's rectangle, with its own NoteSpec. Each
 * constructor builds a new NoteSpec from the given one's insertion point, icon name and RTF bytes,
 * so that note gets index -1 and a null name. The attachment code starts at 1 and the icon size at
 * -1 until set.
 */
package com.melsanor.markupbean;

import com.melsanor.core.PAN_CtlPolygon;

public class Note3DSpec extends PolyLineSpec {
    private int m_attachedTo = 1;
    private short m_iconSize = -1;
    NoteSpec m_noteSpec = null;
    static final long serialVersionUID = 7532472788935990525L;

    public Note3DSpec(MarkupBean mkbean, PAN_CtlPolygon rect, NoteSpec spec) {
        super(mkbean, rect);
        // NoteSpec keeps the byte array it is given, so both specs share the same RTF bytes.
        this.m_noteSpec = new NoteSpec(spec, spec.getInsertionPoint(), spec.getIconName(), spec.getRTF());
    }

    public Note3DSpec(PolyLineSpec spec, NoteSpec nspec) {
        super(spec);
        this.m_noteSpec = new NoteSpec(nspec, nspec.getInsertionPoint(), nspec.getIconName(), nspec.getRTF());
    }

    public Note3DSpec(MarkupEntitySpec spec, PAN_CtlPolygon rect, NoteSpec nspec) {
        super(spec, rect);
        this.m_noteSpec = new NoteSpec(nspec, nspec.getInsertionPoint(), nspec.getIconName(), nspec.getRTF());
    }

    public NoteSpec getNoteSpec() {
        return this.m_noteSpec;
    }

    public String paramString() {
        return super.paramString() + ", NoteSpec ...";
    }

    public void setAttachedTo(int val) {
        this.m_attachedTo = val;
    }

    public int getAttachedTo() {
        return this.m_attachedTo;
    }

    public void setIconSize(short val) {
        this.m_iconSize = val;
    }

    public short getIconSize() {
        return this.m_iconSize;
    }

    /**
     * Returns the class name string used for this spec's entity.
     */
    public String getEntityClassName() {
        return "com.melsanor.markupbean.Markup3DNote";
    }
}
