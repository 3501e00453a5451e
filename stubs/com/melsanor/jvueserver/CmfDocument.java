// Stand-in for the document server: a vector page passed through from a ".cmf" file, whose display
// data the client decodes itself (model.EnhancedCmfPage, cmf.model.RecordStore). The file holds a
// page head and then the bands of band list 0, each exactly as the client reads a band:
//   head: byte-order magic (0x5A 0xA5 little-endian, 0xA5 0x5A big-endian), int palette size,
//         that many palette entries (ints, the page palette the client paints with);
//   bands: one after another, each with its own magic, attribute lists, records, band references
//          and glyphs.
// The bands are found by reading the file with the client's own RecordStore; the page range is the
// range of the decoded display list (drawing units, y up). One page, one band list.
package com.melsanor.jvueserver;

import com.melsanor.cmf.DisplayList;
import com.melsanor.cmf.MetafileFactory;
import com.melsanor.cmf.RenderState;
import com.melsanor.cmf.model.RecordStore;
import com.melsanor.core.BandListData;
import com.melsanor.core.PAN_CtlDimensions;
import com.melsanor.core.PAN_CtlFileInfo;
import com.melsanor.core.PAN_CtlRange;
import com.melsanor.core.VueRemoteException;
import com.melsanor.io.ConvertedInputStream;
import com.melsanor.job.JobGroup;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

class CmfDocument extends ServedDocument {

    private final int[] palette;
    private final byte[][] bands;
    private final PAN_CtlRange range;

    CmfDocument(File file) throws IOException {
        this(file, Files.readAllBytes(file.toPath()));
    }

    /** The page of a file whose head and bands are the given bytes (part of the file for an ECAD design). */
    CmfDocument(File file, byte[] data) throws IOException {
        super(file);
        ByteArrayInputStream in = new ByteArrayInputStream(data);
        JobGroup jobs = new JobGroup((JobGroup) null, "CMF reader", 1, 1);
        try {
            ConvertedInputStream head = new ConvertedInputStream(in, true, true);
            int size = head.readInt();
            if (size < 0 || size > in.available() / 4) {
                throw new IOException("bad palette size " + size);
            }
            palette = new int[size];
            for (int i = 0; i < size; i++) {
                palette[i] = head.readInt();
            }
            bands = split(data, data.length - in.available(), jobs);
            range = pageRange(bands, jobs);
        } catch (IOException ex) {
            throw new VueRemoteException("Not a CMF page file (page head and band stream): " + file.getName(), ex);
        } finally {
            jobs.kill(false);
        }
        if (range == null) {
            throw new VueRemoteException("The band stream of " + file.getName() + " draws nothing");
        }
    }

    /**
     * Cuts the bands apart: each is read by a RecordStore (as its own band list, so that the
     * attribute lists of later bands follow those of earlier ones), and ends where the reading stops.
     */
    private static byte[][] split(byte[] data, int offset, JobGroup jobs) throws IOException {
        List<byte[]> found = new ArrayList<byte[]>();
        RecordStore scratch = new RecordStore(jobs);
        try {
            while (offset < data.length) {
                ByteArrayInputStream in = new ByteArrayInputStream(data, offset, data.length - offset);
                ConvertedInputStream band = new ConvertedInputStream(in, true, true);
                scratch.load(found.size(), 0, 1, band, band.isConverted(), null);
                int end = data.length - in.available();
                found.add(Arrays.copyOfRange(data, offset, end));
                offset = end;
            }
        } finally {
            scratch.reset();
        }
        if (found.isEmpty()) {
            throw new IOException("no bands");
        }
        return found.toArray(new byte[found.size()][]);
    }

    /**
     * Loads the bands as band list 0, as the client does, and takes the range of its display list.
     */
    private static PAN_CtlRange pageRange(byte[][] bands, JobGroup jobs) throws IOException {
        RecordStore store = new RecordStore(jobs);
        try {
            for (int i = 0; i < bands.length; i++) {
                ConvertedInputStream band = new ConvertedInputStream(new ByteArrayInputStream(bands[i]), true, true);
                store.load(0, i, bands.length, band, band.isConverted(), null);
            }
            DisplayList list = MetafileFactory.createDisplayList(store);
            return list.getRange(new RenderState());
        } catch (InterruptedException ex) {
            throw new IOException("interrupted", ex);
        } finally {
            store.reset();
        }
    }

    int pageCount() {
        return 1;
    }

    void describePage(PAN_CtlFileInfo info, int page) {
        info.setDescription("CMF vector page");
        info.setType(2);
        info.setPageSize(new PAN_CtlRange(range));
        info.setDefaultExtents(new PAN_CtlRange(range));
        info.setTightExtents(new PAN_CtlRange(range));
        info.setCoordinates(new PAN_CtlRange(range));
        info.setDimensions(new PAN_CtlDimensions(range.width(), range.height()));
        info.setColorDepth((short) 24);
        info.setPalette(palette.clone());
        // one band list; no clips, overlays or hints, so the client decodes the bands itself
        info.setNumDisplayLists(1);
    }

    /**
     * fileGetMetafileBandListData: for each requested band list, the bands from the requested start
     * to the last band of the file.
     */
    BandListData[] bandLists(BandListData[] requests, int page) throws VueRemoteException {
        checkPage(page);
        BandListData[] answers = new BandListData[requests == null ? 0 : requests.length];
        for (int i = 0; i < answers.length; i++) {
            int list = requests[i].getBandListIndex();
            int start = requests[i].getStartBandIndex();
            if (list != 0) {
                throw new VueRemoteException("No band list " + list + " in " + getFile().getName()
                        + " (a .cmf file holds band list 0 only)");
            }
            if (start < 0 || start >= bands.length) {
                throw new VueRemoteException("No band " + start + " in " + getFile().getName());
            }
            answers[i] = new BandListData(0, start, bands.length - 1);
            for (int b = start; b < bands.length; b++) {
                answers[i].setBandData(b, bands[b]);
            }
        }
        return answers;
    }
}
