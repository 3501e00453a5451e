package com.melsanor.cmf.render;

import com.melsanor.cmf.RenderState;
import com.melsanor.cmf.model.BlockEntry;
import com.melsanor.cmf.model.ModelBlock;
import com.melsanor.cmf.model.RecordStore;
import com.melsanor.cmf.model.StyleRecord;
import com.melsanor.cmf.records.HandleRecord;
import com.melsanor.cmf.records.MetaRecord;
import com.melsanor.cmf.records.RecordHeader;
import com.melsanor.core.PAN_Rectangle;
import com.melsanor.util.Interruptable;

import java.io.IOException;

/**
 * Builds the display list from the model: walks the records of every loaded band of every band
 * list in order and writes one proxy per drawable record (band list, band, record index, no
 * transform, handle) into the page of its layer, with the record bounds. Entity and link records
 * mark the proxy ranges of their handle or link; the handle of an entity (or of a set-handle
 * record) goes with the records that follow it. The build runs in the calling thread.
 */
class DisplayState {
    private final DisplayList owner;
    private final DisplayListFacade facade;
    /**
     * Becomes true only after a build has walked every record; clearState resets it.
     */
    private boolean valid = false;

    DisplayState(DisplayList owner) {
        this.owner = owner;
        this.facade = new DisplayListFacade(owner);
    }

    final boolean isValid() {
        return valid;
    }

    final void clearState() {
        valid = false;
    }

    /**
     * Nothing is built in the background, so there is nothing to wait for.
     */
    final void awaitIdle() throws InterruptedException {
    }

    /**
     * Builds the display list for a render state.
     * @return true once the list is built, false while no band is loaded
     */
    final boolean update(RenderState display) throws IOException, InterruptedException {
        RecordStore model = owner.getModel();
        Interruptable interruptable = display.getInterruptable();
        RecordHeader header = new RecordHeader();
        PAN_Rectangle bounds = new PAN_Rectangle();
        // -1 means no current entity handle. The handle carries across records and bands until an
        // end-entity or a new handle replaces it.
        int handle = -1;
        // Links are numbered from 0 in the order they appear. An end-link record closes the
        // current number and then advances it.
        int link = 0;

        // Before the first band has come in there is nothing to build: the list stays unbuilt, so
        // a page drawn that early is drawn again once its bands are loaded.
        if (model.getRecordCount() == 0) {
            return false;
        }

        for (int b = 0; b < model.getRecordCount(); b++) {
            ModelBlock block = model.getRecord(b);
            BlockEntry entry;
            // Bands are walked until the first missing one, and records until readHeader returns
            // null past the end of the band.
            for (int e = 0; (entry = block.getEntry(e)) != null; e++) {
                for (int r = 0; entry.findRecord(r, header) != null; r++) {
                    // Checked for every record, so a render state can stop a long build between
                    // records.
                    if (interruptable != null) {
                        interruptable.checkState();
                    }
                    MetaRecord record = model.getRecordElement(b, e, header, facade.getRecordTable());
                    // A record the model cannot decode is skipped and gets no proxy.
                    if (record == null) {
                        continue;
                    }
                    switch (header.getAlignment()) {
                        case MetaRecord.TYPE_EOM:
                            break;
                        case MetaRecord.TYPE_SETHANDLE:
                            handle = ((HandleRecord) record).getEntityHandle();
                            break;
                        case MetaRecord.TYPE_BEGINENTITY:
                            handle = ((HandleRecord) record).getEntityHandle();
                            facade.beginBlock(handle);
                            break;
                        case MetaRecord.TYPE_ENDENTITY:
                            // An end-entity with no open handle closes nothing but still resets
                            // the handle.
                            if (handle >= 0) {
                                facade.endBlock(handle);
                            }
                            handle = -1;
                            break;
                        case MetaRecord.TYPE_BEGINLINK:
                            facade.beginPass(link);
                            break;
                        case MetaRecord.TYPE_ENDLINK:
                            facade.endPass(link++);
                            break;
                        default:
                            StyleRecord style = facade.resolveStyle(header);
                            // Records without a style go to layer 0.
                            short layer = (style != null) ? style.getLayer() : 0;
                            // A record's own handle takes precedence; otherwise it takes the
                            // handle of the enclosing entity or of the last set-handle record.
                            int recordHandle = (record.getHandle() >= 0) ? record.getHandle() : handle;
                            // -1 marks a proxy with no transform.
                            facade.writeEntry(b, e, r, -1, recordHandle, layer);
                            facade.writeBounds(record.getBounds(bounds));
                            break;
                    }
                }
            }
        }
        // Only reached after every band was walked. An interrupt or an IOException leaves the list
        // marked unbuilt.
        valid = true;
        return true;
    }
}
