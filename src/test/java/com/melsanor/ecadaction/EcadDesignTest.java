/*
 * Opens the ECAD sample design once for the whole class through a VueBean connected to a server on
 * the local samples directory. It loads the current page's model with the entity lists the tests
 * need and keeps the bean, model and 2D controller in static fields. Each test then calls the
 * controller, model or bean and checks names, bill-of-materials rows, snap hits, layer visibility
 * and a design rule violation against values known for the sample. The last test starts the full
 * JVue application and reads the grid settings dialog's texts. The layer test restores the
 * visibility it changes before it ends.
 */
package com.melsanor.ecadaction;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.melsanor.core.DRCRequest;
import com.melsanor.core.DRCViolation;
import com.melsanor.core.DocID;
import com.melsanor.core.DocumentInsertionInfo;
import com.melsanor.core.PAN_CtlPoint;
import com.melsanor.core.PAN_LAYER;
import com.melsanor.core.PAN_Snap;
import com.melsanor.core.Pan2DHitInfo;
import com.melsanor.ecadaction.dialogs.GridSettingsDialog;
import com.melsanor.job.JobGroup;
import com.melsanor.jvue.JVue;
import com.melsanor.jvue2d.Vue2DEntity;
import com.melsanor.model.CachingModel;
import com.melsanor.model.Page;
import com.melsanor.vuebean.Vue2DController;
import com.melsanor.vuebean.VueBean;
import com.melsanor.vueframe.VueFrame;

import java.awt.Component;
import java.awt.Container;
import java.awt.EventQueue;
import java.awt.Frame;
import java.awt.GraphicsEnvironment;
import java.awt.Panel;
import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.List;
import java.util.Vector;

import javax.swing.AbstractButton;
import javax.swing.JComponent;
import javax.swing.border.TitledBorder;

import org.junit.AfterClass;
import org.junit.Assume;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The ECAD tools on the sample design samples/sample.ecad, served by the stand-in document server:
 * the page is opened and loaded through a VueBean (entity lists and bands), and each tool's work is
 * done through the controller and model the tool calls.
 */
public class EcadDesignTest {

    /**
     * Shared by all tests; set once in open and released in close.
     */
    private static VueBean bean;
    private static CachingModel model;
    private static Vue2DController controller;

    @BeforeClass
    public static void open() throws Exception {
        bean = new VueBean("AUTO");
        bean.setRootJobGroup(JobGroup.getRootJobGroup(new Panel()));
        // The host is built from the absolute path of the samples directory, resolved against the
        // working directory, so the tests must run from the project directory.
        bean.getServerControl().setHost("direct://" + new File("samples").getAbsolutePath());
        bean.getServerControl().connect();
        bean.getServerControl().setUser("guest");
        bean.getServerControl().sessionOpen();
        // Both checks must hold or setup fails and no test in the class runs.
        assertTrue(bean.setFile(new DocID("sample.ecad")));
        assertTrue(bean.isEcadPage());
        Page page = bean.getDocument().getCurrentPage();
        // The first load brings in the page and its model; the model is cast to CachingModel, so a
        // model of another type fails here with a ClassCastException.
        page.triggerLoad(false);
        model = (CachingModel) page.getModel();
        // asking for the lists queues them; the next load, on this thread, fetches them
        String[] types = {"Net", "Component Instance", "Pin", "Trace"};
        for (int i = 0; i < types.length; i++) {
            model.getEntities(types[i]);
        }
        page.triggerLoad(false);
        controller = bean.getController().get2DController();
    }

    @AfterClass
    public static void close() throws Exception {
        // bean is null only if the VueBean constructor failed, and then there is nothing to close.
        if (bean != null) {
            bean.closeFile();
            bean.getServerControl().sessionClose();
        }
    }

    /**
     * Joins the names of Vue2DEntity elements with commas, giving "" for an empty enumeration, so
     * a list can be compared as one string.
     */
    private static String names(Enumeration entities) {
        StringBuffer b = new StringBuffer();
        while (entities.hasMoreElements()) {
            b.append(b.length() == 0 ? "" : ",").append(((Vue2DEntity) entities.nextElement()).getName());
        }
        return b.toString();
    }

    @Test
    public void netsAreListedAndANetShowsItsPins() {
        assertEquals("VCC,GND,SIG,OUT", names(controller.getEntities("Net")));
        Vector pins = new Vector();
        // NetPinCollector is handed the SIG net and a Vector to fill while the model enumerates
        // its entities; the expected pins are U1-3 and R1-1.
        model.enumEntities(new NetPinCollector(null, controller.getEntity("Net", "SIG"), pins));
        assertEquals("U1-3,R1-1", names(pins.elements()));
    }

    @Test
    public void billOfMaterialsGroupsTheComponentsOnTheServer() {
        // Entry 1 of the attributes is expected to be an array whose first element is an attribute
        // name and second an Integer, here Part Number and 1.
        Object[] attributes = controller.getBOMAttributes(false);
        assertEquals("Part Number", ((Object[]) attributes[1])[0]);
        assertEquals(Integer.valueOf(1), ((Object[]) attributes[1])[1]);
        // Rows are grouped by part number and value, and three groups are expected; in each row,
        // element 0 holds the grouping values and element 1 the designators, so row 1 gives
        // RC0603-10K, 10k for R1 and R2.
        Object[] rows = controller.generateBOM(new String[] {"Part Number", "Value"}, true);
        assertEquals(3, rows.length);
        Object[] resistors = (Object[]) rows[1];
        assertEquals("[RC0603-10K, 10k]", Arrays.toString((Object[]) resistors[0]));
        assertEquals("[R1, R2]", Arrays.toString((String[]) resistors[1]));
    }

    @Test
    public void entityBrowserAndTypeFilterListTheTypesAndEntities() {
        // The expected list begins with the layer entity types and ends with the four types asked
        // for in open, in the same order.
        assertEquals("[LAYERSET, LAYER, Physical Layer, PHYSICALLAYERMATRIX, Net, Component Instance, Pin, Trace]",
                Arrays.toString(model.getEntityTypeNames()));
        assertEquals("U1,R1,R2,C1", names(controller.getEntities("Component Instance")));
    }

    @Test
    public void entityBrowserFindsNoDefinitionOfATypeThatNoSchematicPageHas() {
        // the browser's findDefinition: the page's definitions first, then the design's schematic
        // pages; this layout page is a schematic page of no design
        assertNull(controller.getEntityDefinition("Wire"));
        assertNull(controller.getDesignEntityDefinition("Wire"));
    }

    private static Pan2DHitInfo[] hitsAt(double x, double y) {
        // Snaps at (x, y) with a tolerance of 0.005 on both axes, limited to traces, pins and
        // component instances; getHits may give null when nothing is near, which the layer test
        // allows.
        return controller.getSnap().getHits(new PAN_Snap(new PAN_CtlPoint(x, y), 0.005, 0.005, 0, 0, 127,
                new String[] {"Trace", "Pin", "Component Instance"}, false));
    }

    @Test
    public void selectFindsTheTraceAtAPoint() {
        // (0.5, 0.361) lies on trace T9, the same trace named in the clearance violation below.
        Pan2DHitInfo[] hits = hitsAt(0.5, 0.361);
        assertNotNull(hits);
        assertEquals("Trace", hits[0].getEntityType());
        assertEquals("T9", hits[0].getEntityName());
    }

    @Test
    public void layersAreListedAndAHiddenLayerIsLeftOut() {
        PAN_LAYER[] layers = bean.getLayersState();
        assertEquals("Top", layers[0].getName());
        assertEquals("Bottom", layers[1].getName());
        // Exactly one hit is expected at (0.3, 0.1) while both layers show, and none once Bottom
        // is hidden, so that hit lies on Bottom.
        assertEquals(1, hitsAt(0.3, 0.1).length);
        layers[1].setState(0);
        bean.setLayersState(layers);
        try {
            Pan2DHitInfo[] hits = hitsAt(0.3, 0.1);
            assertTrue(hits == null || hits.length == 0);
        } finally {
            layers[1].setState(1);
            bean.setLayersState(layers);
        }
    }

    @Test
    public void drcReportsThePlantedClearanceViolation() {
        // as the DRC dialog asks, in inches (the file units): 6 mil for each clearance rule
        DRCRequest request = new DRCRequest();
        // 0.006 inch is 6 mil; the violation expected below has its points 0.005 apart in y (0.36
        // and 0.355), which is 5 mil and under the limit.
        request.setMinClearancePadToPad(0.006);
        request.setMinClearancePadToTrace(0.006);
        request.setMinClearanceTraceToTrace(0.006);
        request.setMinClearanceCompToComp(0.006);
        request.setMaxViolations(100);
        request.setInsertionInfo(new DocumentInsertionInfo(bean.getFileInfo().getInsertion()));
        final List<DRCViolation> found = new ArrayList<DRCViolation>();
        // The callback adds each result as a DRCViolation and skips a null result set; the
        // assertions that follow expect all results to be in the list once getDesignRuleViolations
        // returns.
        controller.getDesignRuleViolations(request, results -> {
            if (results != null) for (Object o : results.getResults()) found.add((DRCViolation) o);
            return null;
        });
        assertEquals(1, found.size());
        DRCViolation v = found.get(0);
        assertEquals("T9 T11", v.getEntityName(0) + " " + v.getEntityName(1));
        assertEquals("Clearance Violation ((0.45, 0.36), (0.45, 0.355)) ", v.getBriefDescription());
        assertTrue(v.getDescription(), v.getDescription().contains("Layer = Top"));
    }

    /**
     * Walks the component tree depth first, taking the title of each titled border and the text of
     * each button, so the dialog's labels can be checked without knowing its layout.
     */
    private static void collectTexts(Container c, List<String> texts) {
        if (c instanceof JComponent && ((JComponent) c).getBorder() instanceof TitledBorder)
            texts.add(((TitledBorder) ((JComponent) c).getBorder()).getTitle());
        if (c instanceof AbstractButton)
            texts.add(((AbstractButton) c).getText());
        for (Component child : c.getComponents()) {
            if (child instanceof Container)
                collectTexts((Container) child, texts);
        }
    }

    @Test
    public void gridSettingsShowTheirTexts() throws Exception {
        // The application window needs a display, so the test is skipped when headless.
        Assume.assumeFalse(GraphicsEnvironment.isHeadless());
        JVue.main(new String[] {"-param", "JVUESERVER=direct://" + new File("samples").getAbsolutePath(),
                                "-param", "FILENAME=sample.ecad"});
        VueFrame frame = null;
        // Polls every 200 ms for up to 60 seconds until a showing VueFrame appears; if several are
        // showing, the last one found is kept.
        for (long end = System.currentTimeMillis() + 60000; frame == null && System.currentTimeMillis() < end; Thread.sleep(200)) {
            for (Frame f : Frame.getFrames()) {
                if (f instanceof VueFrame && f.isShowing())
                    frame = (VueFrame) f;
            }
        }
        assertNotNull("the frame is shown", frame);
        final VueFrame owner = frame;
        final List<String> texts = new ArrayList<String>();
        try {
            // The dialog is built and read on the event dispatch thread, and the frame is disposed
            // in finally even if building the dialog fails.
            EventQueue.invokeAndWait(() -> {
                GridSettingsDialog dialog = new GridSettingsDialog(owner, "SNAP_GRID");
                dialog.construct();
                collectTexts(dialog.getContentPane(), texts);
            });
        } finally {
            frame.dispose();
        }
        for (String text : new String[] {"Enable grid", "Offset", "Dotted", "Hatched", "Spacing"})
            assertTrue(texts.toString(), texts.contains(text));
    }
}
