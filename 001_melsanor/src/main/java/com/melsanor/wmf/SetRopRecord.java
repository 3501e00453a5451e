package com.melsanor.wmf;

public class SetRopRecord extends ShortArrayRecord {
    /**
     * SetROP record; executing it does nothing.
     */
    public SetRopRecord(WmfRecordHeader hdr) {
        super(hdr);
        setName("SetROP");
    }
    
    /**
     * The body is still read by ShortArrayRecord, but playing it changes nothing.
     */
    public void play(WmfGraphicsPlayer player) {  }
    
}
