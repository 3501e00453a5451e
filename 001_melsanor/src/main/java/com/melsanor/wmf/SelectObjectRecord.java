/*
 * Passes the inherited object index to the player's selectObject.
 */
package com.melsanor.wmf;

public class SelectObjectRecord extends WmfIndexRecord {
    public SelectObjectRecord(WmfRecordHeader header) {
        super(header);
        setName("SelectObject");
    }

    public void play(WmfGraphicsPlayer player) {
        player.selectObject(index);
    }
}
