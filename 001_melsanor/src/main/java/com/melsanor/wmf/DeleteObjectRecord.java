/*
 * On playback, asks the player to delete the stored object at the index this record read.
 */
package com.melsanor.wmf;

public class DeleteObjectRecord extends WmfIndexRecord {
    public DeleteObjectRecord(WmfRecordHeader hdr) {
        super(hdr);
        setName("DeleteObject");
    }

    public void play(WmfGraphicsPlayer player) {
        player.deleteObject(index);
    }
}
