/*
 * Turns the gzip-compressed bytes passed to start into an uncompressed byte array, logs its size
 * and tells the page that content is loaded. getData returns that array. interrupt clears it. All
 * three methods synchronize on this object, so a reader never sees a half-written array.
 */
package com.melsanor.model;

import com.melsanor.util.Interruptable;
import com.melsanor.util.Messages;
import com.melsanor.view.PagedRenderer;
import com.melsanor.view.RenderTarget;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.zip.GZIPInputStream;

public class MetaFileModel extends PlaceholderModel {
    private byte[] data;

    MetaFileModel(Page page, ImageLoader loader) {
        super(page, loader);
        this.data = null;
    }

    @Override
    public synchronized void start(Object data, Interruptable source, boolean first) {
        // A null input throws before the page is notified.
        if (data == null) {
            throw new NullPointerException("Meta file is null");
        }
        try {
            // The same 100000 bytes serve as the gzip input buffer size and as the size of each
            // read chunk.
            int bufferSize = 100000;
            GZIPInputStream zis = new GZIPInputStream(new ByteArrayInputStream((byte[]) data), bufferSize);
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            byte[] buffer = new byte[bufferSize];
            int len = zis.read(buffer, 0, bufferSize);
            do {
                baos.write(buffer, 0, len);
                len = zis.read(buffer, 0, bufferSize);
            } while (len != -1 && len != 0);
            zis.close();
            baos.close();
            this.data = baos.toByteArray();
            Messages.msg(new StringBuffer().append("Image size: ").append(this.data.length).append(" bytes").toString());
        } catch (IOException ex) {
            // On a decompression error the field keeps its previous value, and the page is still
            // notified below.
            Messages.debugMsg("Cannot unzip EMF data", ex);
        }
        notifyLoaded();
    }

    public synchronized byte[] getData() {
        return this.data;
    }

    @Override
    public RenderTarget getViewHost() {
        return new PagedRenderer();
    }

    @Override
    public synchronized void interrupt() {
        this.data = null;
    }
}
