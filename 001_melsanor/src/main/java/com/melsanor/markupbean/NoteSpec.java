/*
 * Extends an iconic spec with a byte array returned by getRTF, plus a note index and name. The
 * array is kept by reference, not copied. Index stays -1 and name null unless the six-argument
 * constructor is used.
 */
package com.melsanor.markupbean;

import com.melsanor.core.PAN_CtlPoint;

public class NoteSpec extends IconicSpec {
    /**
     * Final reference, but getRTF hands out the same array, so its contents can still be changed
     * by callers.
     */
    private final byte[] data;
    private String m_noteName = null;
    private int m_index = -1;
    static final long serialVersionUID = -4752772531480706376L;

    public NoteSpec(MarkupBean mkbean, PAN_CtlPoint point, String filename, byte[] data) {
        super(mkbean, point, filename);
        this.data = data;
    }

    public NoteSpec(MarkupEntitySpec spec, PAN_CtlPoint point, String filename, byte[] data) {
        super(spec, point, filename);
        this.data = data;
    }

    public NoteSpec(MarkupEntitySpec spec, PAN_CtlPoint point, String filename, byte[] data, int noteIndex, String noteName) {
        super(spec, point, filename);
        this.data = data;
        this.m_index = noteIndex;
        this.m_noteName = noteName;
    }

    public byte[] getRTF() {
        return this.data;
    }

    /**
     * Returns the class name string used for this spec's entity.
     */
    public String getEntityClassName() {
        return "com.melsanor.markupbean.MarkupNote";
    }

    public int getIndex() {
        return this.m_index;
    }

    public String getNoteName() {
        return this.m_noteName;
    }
}
