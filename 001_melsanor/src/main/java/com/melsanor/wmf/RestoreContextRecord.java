package com.melsanor.wmf;

public class RestoreContextRecord extends WmfIndexRecord {
    public RestoreContextRecord(WmfRecordHeader hdr) {
        super(hdr);
        setRecordName("RestoreContext");
    }

    public void execute(WmfGraphicsPlayer player) {
        // The index read from the record selects the context to restore.
        player.restoreContext(index);
    }
}
