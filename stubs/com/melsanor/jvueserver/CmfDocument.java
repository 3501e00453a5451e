// Stand-in for the document server: a vector page passed through from a ".cmf" file, whose display
// data the client decodes itself (model.EnhancedCmfPage, cmf.model.RecordStore). The file holds a
// page head and then the bands of band list 0, each exactly as the client reads a band:
//   head: byte-order magic (0x5A 0xA5 little-endian, 0xA5 0x5A big-endian), int palette size,
//         that many palette entries (ints, the page palette the client paints with);
//   bands: one after another, each with its own magic, attribute lists, records, band references
//          and glyphs.
// The bands are found by reading the file with the client's own RecordStore; the page range is the
// range of the decoded display list (drawing units, y up). One page, one band list.
// The head names no units, so the page reports unknown units (65535, the client takes its default
// file units) at the common screen resolution. The records are walked once, as the client's
// display list walks them, for what the page holds: its layers (the layer index of each record's
// record state, named by that index, coloured as its first record), its text (TTEXT and TEXT
// records, one string each, with their boxes) and the glyph fonts the text uses. The layer states
// the client sets are kept; fileSearch finds text in the strings in record order.
package com.melsanor.jvueserver;

import com.melsanor.cmf.DisplayList;
import com.melsanor.cmf.MetafileFactory;
import com.melsanor.cmf.RenderState;
import com.melsanor.cmf.model.BlockEntry;
import com.melsanor.cmf.model.ModelBlock;
import com.melsanor.cmf.model.RecordStore;
import com.melsanor.cmf.model.StyleRecord;
import com.melsanor.cmf.records.MetaRecord;
import com.melsanor.cmf.records.RecordFactory;
import com.melsanor.cmf.records.RecordHeader;
import com.melsanor.cmf.records.TTextRecord;
import com.melsanor.cmf.records.TextRecord;
import com.melsanor.core.BandListData;
import com.melsanor.core.PAN_CtlDimensions;
import com.melsanor.core.PAN_CtlCaretPos;
import com.melsanor.core.PAN_CtlFileInfo;
import com.melsanor.core.PAN_CtlPoint;
import com.melsanor.core.PAN_CtlRange;
import com.melsanor.core.PAN_CtlSearchInfo;
import com.melsanor.core.PAN_LAYER;
import com.melsanor.core.PAN_RESOURCEINFO;
import com.melsanor.core.PAN_Rectangle;
import com.melsanor.core.PAN_VIEWPORT;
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
import java.util.TreeMap;
import java.util.TreeSet;

class CmfDocument extends ServedDocument {

    private final int[] palette;
    private final byte[][] bands;
    private final PAN_CtlRange range;
    private final List<String> strings = new ArrayList<String>();
    /** per string, the x of each character boundary, then its bottom and top y */
    private final List<double[]> boxes = new ArrayList<double[]>();
    private final TreeSet<String> fonts = new TreeSet<String>();
    private PAN_LAYER[] layers;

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
            range = readPage(bands, jobs);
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
     * Loads the bands as band list 0, as the client does, reads the page's layers and text, and
     * takes the range of its display list.
     */
    private PAN_CtlRange readPage(byte[][] bands, JobGroup jobs) throws IOException {
        RecordStore store = new RecordStore(jobs);
        try {
            for (int i = 0; i < bands.length; i++) {
                ConvertedInputStream band = new ConvertedInputStream(new ByteArrayInputStream(bands[i]), true, true);
                store.load(0, i, bands.length, band, band.isConverted(), null);
            }
            readRecords(store);
            DisplayList list = MetafileFactory.createDisplayList(store);
            return list.getRange(new RenderState());
        } catch (InterruptedException ex) {
            throw new IOException("interrupted", ex);
        } finally {
            store.reset();
        }
    }

    /**
     * Walks the records as the client's display list does: each drawing record's layer is the
     * layer index of its record state; text records give their string and box.
     */
    private void readRecords(RecordStore store) throws IOException {
        TreeMap<Integer, Integer> colours = new TreeMap<Integer, Integer>();
        RecordHeader header = new RecordHeader();
        RecordFactory factory = new RecordFactory();
        for (int b = 0; b < store.getRecordCount(); b++) {
            ModelBlock block = store.getRecord(b);
            BlockEntry entry;
            for (int e = 0; (entry = block.getEntry(e)) != null; e++) {
                for (int r = 0; entry.findRecord(r, header) != null; r++) {
                    MetaRecord record = store.getRecordElement(b, e, header, factory);
                    int type = header.getAlignment();
                    if (record == null || type == MetaRecord.TYPE_EOM || type == MetaRecord.TYPE_SETHANDLE
                            || type == MetaRecord.TYPE_BEGINENTITY || type == MetaRecord.TYPE_ENDENTITY
                            || type == MetaRecord.TYPE_BEGINLINK || type == MetaRecord.TYPE_ENDLINK) {
                        continue;
                    }
                    StyleRecord style = store.loadRecordState(header.getTag(), null);
                    int layer = style != null ? style.getLayer() : 0;
                    if (layer >= 0 && !colours.containsKey(layer)) {
                        colours.put(layer, style != null ? style.getColorIndex() : 0);
                    }
                    if (record instanceof TTextRecord) {
                        TTextRecord text = (TTextRecord) record;
                        int[] codes = new int[text.getPointCount()];
                        for (int i = 0; i < codes.length; i++) codes[i] = text.getCharCodes()[i] & 0xFF;
                        addText(codes, text.getCharOffsets(), text.getBounds(new PAN_Rectangle()));
                        fonts.add("TrueType font " + text.getFontIndex());
                    } else if (record instanceof TextRecord) {
                        TextRecord text = (TextRecord) record;
                        addText(Arrays.copyOf(text.getCharCodes(), text.getCharCount()), null,
                                text.getBounds(new PAN_Rectangle()));
                        fonts.add("font " + text.getFontId());
                    }
                }
            }
        }
        if (!colours.isEmpty()) {
            layers = new PAN_LAYER[colours.lastKey() + 1];
            for (int i = 0; i < layers.length; i++) {
                Integer colour = colours.get(i);
                layers[i] = new PAN_LAYER(i, String.valueOf(i), colour != null ? colour : 0, 1, 1);
            }
        }
    }

    /**
     * One string of the page: its characters (a zero advance after a code joins the two codes
     * into one character, as the client draws them) and the x of each character's edges, from
     * the advances, or spread evenly over the box without them.
     */
    private void addText(int[] codes, double[] advances, PAN_Rectangle bounds) {
        int count = codes.length;
        if (count == 0 || bounds == null) return;
        StringBuilder text = new StringBuilder();
        List<Double> edges = new ArrayList<Double>();
        double x = bounds.getMinX();
        edges.add(x);
        for (int i = 0; i < count; i++) {
            int code = codes[i];
            double advance = advances != null ? advances[i] : bounds.getWidth() / count;
            if (advances != null && i != count - 1 && advances[i + 1] == 0.0) {
                code = (code << 8) | codes[++i];
            }
            text.append((char) code);
            x += advance;
            edges.add(x);
        }
        double[] box = new double[edges.size() + 2];
        for (int i = 0; i < edges.size(); i++) box[i] = edges.get(i);
        box[box.length - 2] = bounds.getMinY();
        box[box.length - 1] = bounds.getMaxY();
        strings.add(text.toString());
        boxes.add(box);
    }

    int pageCount() {
        return 1;
    }

    /** fileGetStrings: the text of the page, one string per text record; null without text. */
    String[] strings() {
        return strings.isEmpty() ? null : strings.toArray(new String[strings.size()]);
    }

    /**
     * fileSearch: the next hit of the search text from the start position (flow = string number
     * from 1, offset = character in it), downward or upward, with its caret position (after the
     * hit going down, at its start going up, so that the same call finds the next one) and its
     * four corners.
     */
    PAN_CtlSearchInfo search(PAN_CtlSearchInfo info) {
        String what = info.getSearchString();
        info.setFound(false);
        info.setNumOccurences(0);
        info.setFoundBPoints(null);
        PAN_CtlCaretPos start = info.getStartPos() != null ? info.getStartPos() : new PAN_CtlCaretPos(1, 1, 0);
        int flow = Math.max(start.getFlow(), 1) - 1;
        if (what == null || what.length() == 0 || flow >= strings.size()) return info;
        boolean down = info.isDownward();
        for (int s = flow; s >= 0 && s < strings.size(); s += down ? 1 : -1) {
            String text = strings.get(s);
            int from = s != flow ? (down ? 0 : text.length()) : start.getOffset();
            int at = find(text, what, from, down, info.isMatchCase(), info.isMatchWholeWord());
            if (at >= 0) {
                double[] box = boxes.get(s);
                double x0 = box[at], x1 = box[at + what.length()];
                double y0 = box[box.length - 2], y1 = box[box.length - 1];
                info.setFound(true);
                info.setNumOccurences(1);
                info.setFoundPos(new PAN_CtlCaretPos(1, s + 1, down ? at + what.length() : at));
                info.setFoundBPoints(new PAN_CtlPoint[] {new PAN_CtlPoint(x0, y0), new PAN_CtlPoint(x1, y0),
                        new PAN_CtlPoint(x1, y1), new PAN_CtlPoint(x0, y1)});
                return info;
            }
        }
        return info;
    }

    /**
     * The first hit starting at or after from going down, or the last one ending at or before
     * from going up; -1 for none.
     */
    private static int find(String text, String what, int from, boolean down, boolean matchCase, boolean wholeWord) {
        int n = what.length();
        int first = down ? Math.max(from, 0) : Math.min(from, text.length()) - n;
        for (int i = first; i >= 0 && i + n <= text.length(); i += down ? 1 : -1) {
            if (text.regionMatches(!matchCase, i, what, 0, n)
                    && (!wholeWord || ((i == 0 || !Character.isLetterOrDigit(text.charAt(i - 1)))
                        && (i + n == text.length() || !Character.isLetterOrDigit(text.charAt(i + n)))))) {
                return i;
            }
        }
        return -1;
    }

    /** fileGetLayersState: the page's layers with the states last set; null without records. */
    synchronized PAN_LAYER[] layers() {
        if (layers == null) return null;
        PAN_LAYER[] copy = new PAN_LAYER[layers.length];
        for (int i = 0; i < copy.length; i++) copy[i] = new PAN_LAYER(layers[i]);
        return copy;
    }

    /** fileGetViewportsState: one viewport, holding the page's layers. */
    PAN_VIEWPORT[] viewports() {
        PAN_LAYER[] current = layers();
        return current == null ? null : new PAN_VIEWPORT[] {new PAN_VIEWPORT(current)};
    }

    /** fileSetLayersState: keeps the states the client sets for the page's layers. */
    synchronized void setLayers(PAN_LAYER[] set) {
        for (int i = 0; layers != null && set != null && i < set.length; i++) {
            for (int j = 0; j < layers.length; j++) {
                if (set[i] != null && set[i].getID() == layers[j].getID()) layers[j] = new PAN_LAYER(set[i]);
            }
        }
    }

    /** fileSetViewportsState: the layers of the first viewport. */
    void setViewports(PAN_VIEWPORT[] set) {
        if (set != null && set.length > 0 && set[0] != null) setLayers(set[0].getLayers());
    }

    /** The glyph fonts that the page's text is drawn with, which the file holds. */
    PAN_RESOURCEINFO[] resources() {
        PAN_RESOURCEINFO[] found = new PAN_RESOURCEINFO[fonts.size()];
        int i = 0;
        for (String font : fonts) {
            found[i] = new PAN_RESOURCEINFO(PAN_RESOURCEINFO.RC_FONT, font, getFile().getName(), false);
            found[i++].setResolvedPath(getFile().getPath());
        }
        return found;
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
        // the head names no units: unknown units, at the common screen resolution
        info.getInsertion().units = 65535;
        info.getInsertion().dpi = new PAN_CtlPoint(SCREEN_DPI, SCREEN_DPI);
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
