/*
 * On playback, passes the index this record read to the player's restoreContext call.
 */
package com.melsanor.wmf;

public class RestoreContextRecord extends WmfIndexRecord {
    public RestoreContextRecord(WmfRecordHeader hdr) {
        super(hdr);
        setName("RestoreContext");
    }

    public void play(WmfGraphicsPlayer player) {
        player.restoreContext(index);
    }
}
