/*
 * Has no payload; play asks the player to save its current context.
 */
package com.melsanor.wmf;

public class SaveContextRecord extends NoDataRecord {
    public SaveContextRecord(WmfRecordHeader header) {
        super(header);
        setName("SaveContext");
    }

    public void play(WmfGraphicsPlayer player) {
        player.saveContext();
    }
}
