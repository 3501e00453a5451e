// Stand-in for the document server: what every open document of the document folder shares (its
// file, server DocID, current page, the state the client sets, its properties (those the client
// sets are kept in memory) and markup files), whatever the kind of file. RasterDocument,
// CmfDocument and MeshDocument read their own files.
package com.melsanor.jvueserver;

import com.melsanor.core.DocID;
import com.melsanor.core.DocumentInfo;
import com.melsanor.core.PAN_CtlFileInfo;
import com.melsanor.core.PAN_CtlPoint;
import com.melsanor.core.PAN_RESOURCEINFO;
import com.melsanor.core.PageInfo;
import com.melsanor.core.Property;
import com.melsanor.core.RenderOptions;
import com.melsanor.core.VueRemoteException;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

abstract class ServedDocument {

    /** The common screen resolution, for pages whose file gives none. */
    static final double SCREEN_DPI = 96;

    private final File file;
    private final MarkupFiles markups;
    private DocID docID;
    private int page = 1;
    private final Map<String, Object> state = new HashMap<String, Object>();
    private final Map<String, Property> setProperties = new HashMap<String, Property>();

    ServedDocument(File file) {
        this.file = file;
        this.markups = new MarkupFiles(file);
    }

    File getFile() { return file; }

    DocID getDocID() { return docID; }

    void setDocID(DocID docID) { this.docID = docID; }

    MarkupFiles markups() { return markups; }

    synchronized int getPage() { return page; }

    synchronized void setPage(int page) throws VueRemoteException {
        checkPage(page);
        this.page = page;
    }

    synchronized Object getState(String name) { return state.get(name); }

    synchronized void setState(String name, Object value) { state.put(name, value); }

    /**
     * fileEnableModes / fileEnableOptions: sets or clears the given bits.
     */
    synchronized void enable(String name, int bits, Object enable) {
        Integer old = (Integer) state.get(name);
        int value = old == null ? 0 : old.intValue();
        boolean on = enable instanceof Boolean ? ((Boolean) enable).booleanValue()
                : enable instanceof Number && ((Number) enable).intValue() != 0;
        state.put(name, Integer.valueOf(on ? value | bits : value & ~bits));
    }

    /** The number of pages of the file. */
    abstract int pageCount();

    /** Fills the type, description, page range and hints of a page into the file info. */
    abstract void describePage(PAN_CtlFileInfo info, int page) throws VueRemoteException;

    void checkPage(int page) throws VueRemoteException {
        if (page < 1 || page > pageCount()) {
            throw new VueRemoteException("No page " + page + " in " + file.getName());
        }
    }

    /**
     * The file and page description of a page.
     */
    PAN_CtlFileInfo fileInfo(int page) throws VueRemoteException {
        checkPage(page);
        PAN_CtlFileInfo info = new PAN_CtlFileInfo();
        info.setFileName(file.getPath());
        info.setDocName(file.getName());
        info.setDate(file.lastModified() / 1000);
        info.setFileSize((int) Math.min(Integer.MAX_VALUE, file.length()));
        info.setPagesNumber(pageCount());
        PAN_CtlFileInfo.Ins ins = new PAN_CtlFileInfo.Ins();
        ins.offset = new PAN_CtlPoint(0, 0);
        ins.scale = new PAN_CtlPoint(1, 1);
        ins.dpi = new PAN_CtlPoint(0, 0);
        info.setInsertion(ins);
        describePage(info, page);
        return info;
    }

    DocumentInfo documentInfo() throws VueRemoteException {
        return new DocumentInfo(fileInfo(1));
    }

    PageInfo pageInfo(int page) throws VueRemoteException {
        return new PageInfo(fileInfo(page));
    }

    /**
     * fileRender: only raster documents are rendered by the stand-in; the client decodes the
     * other kinds itself.
     */
    byte[] render(RenderOptions options) throws IOException {
        throw new VueRemoteException("The stand-in document server renders raster images only, not " + file.getName());
    }

    /**
     * fileGetResourceInfoState: the resources (fonts, line styles, shapes, references) that the
     * file holds; none unless a kind of file says otherwise.
     */
    PAN_RESOURCEINFO[] resources() {
        return new PAN_RESOURCEINFO[0];
    }

    /** fileSetProperty: kept in memory, read back by fileGetProperty. */
    synchronized void setProperty(Property property) {
        if (property != null && property.getName() != null) setProperties.put(property.getName(), property);
    }

    /**
     * The document properties that the client has set, else those that the file holds (name,
     * size, date, folder, read-only), and those of Browse (ServerFiles); null for any other name.
     */
    Property property(String name) {
        synchronized (this) {
            if (setProperties.containsKey(name)) return setProperties.get(name);
        }
        String value = null;
        if (Property.CSI_DocName.equals(name)) value = file.getName();
        else if (Property.CSI_DocSize.equals(name)) value = String.valueOf(file.length());
        else if (Property.CSI_DocDateLastModified.equals(name)) value = String.valueOf(file.lastModified());
        else if (Property.CSI_DocLocation.equals(name)) value = file.getParent();
        else if (Property.CSI_DocReadOnly.equals(name)) value = String.valueOf(!file.canWrite());
        else if ("GUI".equals(name) || "CSI_ListItems".equals(name)) return ServerFiles.browse(name);
        return value == null ? null : new Property(name, value);
    }

    /**
     * fileGetProperties: the properties asked for (by name or by property) that the file holds.
     */
    Property[] properties(Object asked) {
        Object[] items = asked instanceof Object[] ? (Object[]) asked : new Object[0];
        java.util.List<Property> found = new java.util.ArrayList<Property>();
        for (int i = 0; i < items.length; i++) {
            Object item = items[i];
            Property p = property(item instanceof Property ? ((Property) item).getName() : (String) item);
            if (p != null) found.add(p);
        }
        return found.toArray(new Property[found.size()]);
    }
}
