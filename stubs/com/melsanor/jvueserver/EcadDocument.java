// Stand-in for the document server: an ECAD design from a ".ecad" file, a vector page with the
// design's entity definitions and entity lists, all three in the client's own byte layouts:
//   byte-order magic (0x5A 0xA5 little-endian, 0xA5 0x5A big-endian), then
//   int length, the page (the ".cmf" layout of CmfDocument: page head and bands; BEGINENTITY /
//       ENDENTITY records carry the entity handles),
//   int length, the entity definitions (as jvue2d.impl.EntityModel.loadDefinitions reads them),
//   int list count, per list: int name length, name, int entity count, int length, the list data
//       (as EntityModel.loadEntityList reads an EntityListData).
// The file and page infos carry the ECAD hint, so the client opens the page with its ECAD model
// and tools. Definitions and lists go out as stored; the stand-in reads them with the client's
// EntityModel to answer from them: the layer state (one layer per LAYER entity, in list order, as
// the record states number them), the bill of materials and its attributes (from the
// "Component Instance" entities). Design rule checks are not answered: the client runs them itself
// on the page it decodes (RuleCheckRunner, as the page has the decoded display list).
package com.melsanor.jvueserver;

import com.melsanor.core.DRCRequest;
import com.melsanor.core.DRCViolation;
import com.melsanor.core.EntityListData;
import com.melsanor.core.PAN_CtlFileInfo;
import com.melsanor.core.PAN_LAYER;
import com.melsanor.core.PAN_Snap;
import com.melsanor.core.Pan2DHitInfo;
import com.melsanor.core.Vec2DMinimumDistance;
import com.melsanor.core.Vec2DShowEntity;
import com.melsanor.core.VueRemoteException;
import com.melsanor.io.ConvertedInputStream;
import com.melsanor.job.TaskProgressListener;
import com.melsanor.jvue2d.Vue2DEntity;
import com.melsanor.jvue2d.Vue2DEntityDefinition;
import com.melsanor.jvue2d.drc.DistanceCallback;
import com.melsanor.jvue2d.impl.AttributeDefinition;
import com.melsanor.jvue2d.impl.EntityModel;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

class EcadDocument extends CmfDocument {

    /** Page hint of a 2D ECAD page (VueBean.isEcadPage) whose rules can be checked (0x80000 marks one without). */
    private static final int HINT_ECAD = 0x100000;

    private final byte[] definitions;
    private final Map<String, EntityListData> lists = new LinkedHashMap<String, EntityListData>();
    private final Design design = new Design();
    private PAN_LAYER[] layers;

    EcadDocument(File file) throws IOException {
        this(file, sections(file));
    }

    private EcadDocument(File file, Object[] sections) throws IOException {
        super(file, (byte[]) sections[0]);
        definitions = (byte[]) sections[1];
        design.loadDefinitions(definitions);
        EntityListData[] stored = (EntityListData[]) sections[2];
        for (int i = 0; i < stored.length; i++) {
            lists.put(stored[i].getListName(), stored[i]);
            design.loadEntityList(stored[i]);
        }
        List<PAN_LAYER> found = new ArrayList<PAN_LAYER>();
        Enumeration e = design.getEntities("LAYER");
        while (e != null && e.hasMoreElements()) {
            found.add(new PAN_LAYER(found.size(), ((Vue2DEntity) e.nextElement()).getName(), 0, 1, 1));
        }
        layers = found.toArray(new PAN_LAYER[found.size()]);
    }

    /** The page, the definitions and the lists of the file. */
    private static Object[] sections(File file) throws IOException {
        byte[] data = Files.readAllBytes(file.toPath());
        try {
            ConvertedInputStream in = new ConvertedInputStream(new ByteArrayInputStream(data), true, true);
            byte[] page = read(in, data.length);
            byte[] definitions = read(in, data.length);
            EntityListData[] stored = new EntityListData[length(in.readInt(), data.length)];
            for (int i = 0; i < stored.length; i++) {
                stored[i] = new EntityListData(new String(read(in, data.length)), 0);
                int count = length(in.readInt(), data.length);
                stored[i].setData(read(in, data.length), count);
                stored[i].setTotalNumberOfEntities(count);
            }
            return new Object[] {page, definitions, stored};
        } catch (IOException ex) {
            throw new VueRemoteException("Not an ECAD design file (page, entity definitions, entity lists): " + file.getName(), ex);
        }
    }

    private static byte[] read(ConvertedInputStream in, int limit) throws IOException {
        byte[] bytes = new byte[length(in.readInt(), limit)];
        in.readFully(bytes);
        return bytes;
    }

    private static int length(int length, int limit) throws IOException {
        if (length < 0 || length > limit) {
            throw new IOException("bad length " + length);
        }
        return length;
    }

    void describePage(PAN_CtlFileInfo info, int page) {
        super.describePage(info, page);
        info.setDescription("ECAD design");
        info.setHints(HINT_ECAD);
    }

    /** Whether the document answers the call itself. */
    static boolean answers(String name) {
        return name.equals("fileGetEntityDefinitions") || name.equals("fileGetEntityLists")
                || name.equals("fileGetBomAttributes") || name.equals("fileGetBom");
    }

    /** The calls of answers(name); args[0] is the session and args[1] the document. */
    Object call(String name, Object[] args) throws VueRemoteException {
        if (name.equals("fileGetEntityDefinitions")) {
            return definitions;
        } else if (name.equals("fileGetEntityLists")) {
            return entityLists((EntityListData[]) args[2]);
        } else if (name.equals("fileGetBomAttributes")) {
            return bomAttributes();
        }
        return bom((String[]) args[2]);
    }

    /** fileGetEntityLists: each asked list whole, as stored. */
    private EntityListData[] entityLists(EntityListData[] asked) throws VueRemoteException {
        EntityListData[] answers = new EntityListData[asked == null ? 0 : asked.length];
        for (int i = 0; i < answers.length; i++) {
            EntityListData stored = lists.get(asked[i].getListName());
            if (stored == null) {
                throw new VueRemoteException("No entity list " + asked[i].getListName() + " in " + getFile().getName());
            }
            answers[i] = new EntityListData(stored.getListName(), 0);
            answers[i].setData(stored.getData(), stored.getNumberOfEntities());
            answers[i].setTotalNumberOfEntities(stored.getTotalNumberOfEntities());
        }
        return answers;
    }

    /** The design's layers (its LAYER entities) with the states last set, in place of the page's. */
    synchronized PAN_LAYER[] layers() {
        PAN_LAYER[] copy = new PAN_LAYER[layers.length];
        for (int i = 0; i < copy.length; i++) copy[i] = new PAN_LAYER(layers[i]);
        return copy;
    }

    synchronized void setLayers(PAN_LAYER[] changed) {
        if (changed != null) layers = changed;
    }

    /**
     * fileGetBomAttributes: {name, 1 when a bill-of-material attribute else 0} for each displayable
     * attribute of "Component Instance" that a component has a value for.
     */
    private Object[] bomAttributes() {
        List<Object[]> found = new ArrayList<Object[]>();
        Vue2DEntityDefinition definition = design.getEntityDefinition("Component Instance");
        Enumeration e = definition == null ? null : definition.getAttributes();
        while (e != null && e.hasMoreElements()) {
            AttributeDefinition attribute = (AttributeDefinition) e.nextElement();
            if (attribute.isDisplayable() && hasValue(attribute.getName())) {
                found.add(new Object[] {attribute.getName(), Integer.valueOf(attribute.isBom() ? 1 : 0)});
            }
        }
        return found.toArray();
    }

    private boolean hasValue(String attribute) {
        for (Enumeration e = components(); e.hasMoreElements();) {
            if (!blank(((Vue2DEntity) e.nextElement()).getResolvedAttribute(attribute))) return true;
        }
        return false;
    }

    private Enumeration components() {
        Enumeration e = design.getEntities("Component Instance");
        return e != null ? e : new java.util.Vector().elements();
    }

    private static boolean blank(Object value) {
        return value == null || value.toString().length() == 0;
    }

    /**
     * fileGetBom: the components that have a value for one of the attributes, grouped by their
     * values of them; each row is {the values, the reference designators of the group}.
     */
    private Object[] bom(String[] attributes) {
        Map<List<String>, List<String>> groups = new LinkedHashMap<List<String>, List<String>>();
        Map<List<String>, Object[]> values = new LinkedHashMap<List<String>, Object[]>();
        for (Enumeration e = components(); e.hasMoreElements();) {
            Vue2DEntity component = (Vue2DEntity) e.nextElement();
            Object[] row = new Object[attributes == null ? 0 : attributes.length];
            List<String> key = new ArrayList<String>();
            boolean any = false;
            for (int i = 0; i < row.length; i++) {
                row[i] = component.getResolvedAttribute(attributes[i]);
                key.add(String.valueOf(row[i]));
                any |= !blank(row[i]);
            }
            if (!any) continue;
            if (!groups.containsKey(key)) {
                groups.put(key, new ArrayList<String>());
                values.put(key, row);
            }
            Object refDes = component.getResolvedAttribute("RefDes");
            groups.get(key).add(blank(refDes) ? component.getName() : refDes.toString());
        }
        List<Object[]> rows = new ArrayList<Object[]>();
        for (Map.Entry<List<String>, List<String>> group : groups.entrySet()) {
            List<String> refs = group.getValue();
            rows.add(new Object[] {values.get(group.getKey()), refs.toArray(new String[refs.size()])});
        }
        return rows.toArray();
    }

    /**
     * The design as the client's entity model reads it; only its definitions and lists are used,
     * nothing is drawn, loaded later or checked.
     */
    private static final class Design extends EntityModel {
        protected String getTypeName(int type) { return ""; }
        public Vec2DMinimumDistance computeMinimumDistance(Vec2DMinimumDistance request) { return null; }
        protected void onStateChanged(int type, Object n, Object o) { }
        protected void loadMissingList(String type) { }
        public void forceEntityListLoad(String[] types) { }
        protected void showEntities(Vec2DShowEntity[] entities) { }
        protected Pan2DHitInfo[] findSnapHits(PAN_Snap snap) { return null; }
        protected DRCViolation[] runDesignRuleCheck(DRCRequest request, TaskProgressListener listener) { return null; }
        protected void setAttributeValue(String type, String attribute) { }
        protected Object createCheckContext() { return null; }
        protected Enumeration enumerateConnected(Vue2DEntity entity, Object context) { return null; }
        protected Vec2DMinimumDistance computeDistanceBetween(DistanceCallback callback, Object context, Vue2DEntity e1, Vue2DEntity e2) { return null; }
        protected int computeHandleValue(Vue2DEntity entity, Object helper) { return -4; }
        public double getMinAcuteAngle(String net) { return -1; }
        public void setEntityAttributes(String[] types, Hashtable[] values) { }
        protected boolean isDrcDistanceEnabled() { return false; }
        public int getPageNumber() { return 1; }
        public void releaseCachedData(int id) { }
    }
}
