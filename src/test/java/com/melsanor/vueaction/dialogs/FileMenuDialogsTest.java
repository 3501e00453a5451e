/*
 * Starts one JVue frame for the whole class and checks four File-menu dialog behaviours against
 * it. The first is the input range of a vector file after repeated label updates. The second is
 * the sub-format picked when the raster format changes. The third is DMS properties set from a
 * thread other than the event thread. The fourth is which ticked properties a Mobile Pack sync
 * sends. Each test builds and disposes its dialog on the event dispatch thread through
 * invokeAndWait and passes results out in one-element arrays. Private fields and methods are
 * reached by reflection.
 */
package com.melsanor.vueaction.dialogs;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.melsanor.core.ConvertOptions2D;
import com.melsanor.core.PAN_CtlFileInfo;
import com.melsanor.core.PAN_CtlPoint;
import com.melsanor.core.PAN_CtlRange;
import com.melsanor.core.PAN_Format;
import com.melsanor.core.Property;
import com.melsanor.jvue.JVue;
import com.melsanor.vuebean.VueBean;
import com.melsanor.vueframe.VueFrame;

import java.awt.Container;
import java.awt.EventQueue;
import java.awt.Frame;
import java.awt.GraphicsEnvironment;
import java.awt.event.ContainerAdapter;
import java.awt.event.ContainerEvent;
import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Method;

import javax.swing.JComboBox;

import org.junit.AfterClass;
import org.junit.Assume;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Dialogs of the File menu (Convert, File Properties, Synchronize Mobile Pack), on a frame started
 * by JVue on samples/sample.png.
 */
public class FileMenuDialogsTest {

    /**
     * Shared by all tests. startFrame sets it only once a shown VueFrame has an active bean whose
     * page width is above zero. It stays null if no such frame appears in time.
     */
    private static VueFrame frame;

    @BeforeClass
    public static void startFrame() throws Exception {
        // Without a display no frame can be shown, so the whole class is skipped rather than
        // failed.
        Assume.assumeFalse(GraphicsEnvironment.isHeadless());
        JVue.main(new String[] {"-param", "JVUESERVER=direct://" + new File("samples").getAbsolutePath(),
                                "-param", "FILENAME=sample.png"});
        // JVue.main returns before the file has loaded, so this polls every 200 ms for up to 60 s.
        // The loop ends as soon as frame is set.
        for (long end = System.currentTimeMillis() + 60000; frame == null && System.currentTimeMillis() < end; Thread.sleep(200)) {
            for (Frame f : Frame.getFrames()) {
                VueBean bean = f instanceof VueFrame && f.isShowing() ? ((VueFrame) f).getActiveBean() : null;
                // A page width above zero is the sign that sample.png has loaded, not merely that
                // a frame exists.
                if (bean != null && bean.getPageSizeEx() != null && bean.getPageSizeEx().width() > 0)
                    frame = (VueFrame) f;
            }
        }
        assertNotNull("the frame shows sample.png", frame);
    }

    @AfterClass
    public static void closeFrame() {
        // dispose the frame only: JVue.destroy would exit the JVM of a stand-alone start
        if (frame != null)
            frame.dispose();
    }

    /**
     * A vector file (type 2) has an insertion that offsets by (10,10) and scales by 2. Its input
     * range must stay 0,0-200,100. Scaled by 2 and offset by (10,10) once, that range would become
     * 10,10-410,210, and the exact assertion would catch it.
     */
    @Test
    public void refreshingTheExtentsLeavesTheInputRangeOfAVectorFile() throws Exception {
        // Each setter below gets a separate PAN_CtlRange built from given. A dialog that changed
        // one range in place therefore cannot change given or the other ranges.
        final PAN_CtlRange given = new PAN_CtlRange(0d, 0d, 200d, 100d);
        // A one-element array lets the Runnable hand its result back to the test thread.
        final PAN_CtlRange[] input = {null};
        EventQueue.invokeAndWait(new Runnable() {
            public void run() {
                PAN_CtlFileInfo info = new PAN_CtlFileInfo();
                info.setFileName("plan.cmf");
                info.setType(2);
                info.setPageSizes(new PAN_CtlRange[] {new PAN_CtlRange(given)});
                PAN_CtlFileInfo.Ins insertion = new PAN_CtlFileInfo.Ins();
                insertion.offset = new PAN_CtlPoint(10d, 10d, 0d);
                insertion.scale = new PAN_CtlPoint(2d, 2d, 1d);
                info.setInsertion(insertion);
                ConvertDialog dialog = new ConvertDialog(frame);
                dialog.setFileInfo(info);
                dialog.setDisplayRange(new PAN_CtlRange(given));
                dialog.setSelectionRange(new PAN_CtlRange(given));
                dialog.construct();
                // as a region radio or a scale change does, twice
                dialog.updateLabels(false);
                // The second call checks that the range does not drift when the labels are updated
                // again.
                dialog.updateLabels(false);
                input[0] = ((ConvertOptions2D) dialog.getOptions()).getInputRange();
                dialog.dispose();
            }
        });
        // With delta 0, any change at all to the range fails the test.
        assertArrayEquals(new double[] {0d, 0d, 200d, 100d},
                new double[] {input[0].min.x, input[0].min.y, input[0].max.x, input[0].max.y}, 0d);
    }

    /**
     * TIFF has three sub-formats and JPEG has one. Picking TIFF's third (index 2) and then
     * switching to JPEG leaves index 2 past JPEG's list. The combo is expected to fall back to
     * index 0.
     */
    @Test
    public void switchingToARasterFormatWithFewerSubFormatsSelectsItsFirst() throws Exception {
        final int[] selected = {-1};
        EventQueue.invokeAndWait(new Runnable() {
            public void run() {
                int[] depths = {24};
                PAN_Format[] formats = {
                    new PAN_Format("TIFF", "tif", "tif", 1, 0, 0, 0, depths, new PAN_Format[] {
                        new PAN_Format("TIFF G4", "tif", "tif", 1, 0, 0, 0, depths, null),
                        new PAN_Format("TIFF LZW", "tif", "tif", 1, 0, 0, 0, depths, null),
                        new PAN_Format("TIFF RAW", "tif", "tif", 1, 0, 0, 0, depths, null)}),
                    new PAN_Format("JPEG", "jpg", "jpg", 1, 0, 0, 0, depths, new PAN_Format[] {
                        new PAN_Format("JPEG BASELINE", "jpg", "jpg", 1, 0, 0, 0, depths, null)})};
                PAN_CtlRange page = new PAN_CtlRange(0d, 0d, 64d, 48d);
                PAN_CtlFileInfo info = new PAN_CtlFileInfo();
                info.setFileName("sheet.png");
                info.setType(1);
                info.setPageSizes(new PAN_CtlRange[] {new PAN_CtlRange(page)});
                ConvertDialog dialog = new ConvertDialog(frame);
                dialog.setFileInfo(info);
                dialog.setDisplayRange(new PAN_CtlRange(page));
                dialog.setSelectionRange(new PAN_CtlRange(page));
                dialog.setFormats(formats);
                try {
                    // The combos are private, so they are read by reflection. Renaming either
                    // field makes getDeclaredField throw, and the error is rethrown below as a
                    // RuntimeException.
                    Field format = ConvertDialog.class.getDeclaredField("formatCombo");
                    Field subFormat = ConvertDialog.class.getDeclaredField("subFormatCombo");
                    format.setAccessible(true);
                    subFormat.setAccessible(true);
                    ((JComboBox) format.get(dialog)).setSelectedIndex(0);
                    ((JComboBox) subFormat.get(dialog)).setSelectedIndex(2);
                    ((JComboBox) format.get(dialog)).setSelectedIndex(1);
                    selected[0] = ((JComboBox) subFormat.get(dialog)).getSelectedIndex();
                } catch (ReflectiveOperationException e) {
                    throw new RuntimeException(e);
                }
                dialog.dispose();
            }
        });
        assertEquals(0, selected[0]);
    }

    /**
     * setProperties is called from the test thread, not the event thread. The container listener
     * records how many components reach dmsPanel and whether each arrives on the event dispatch
     * thread.
     */
    @Test
    public void dmsPropertiesArrivingLaterAreShownOnTheGuiThread() throws Exception {
        final FilePropertiesDialog[] dialog = {null};
        // Starts true and is ANDed with the check for each added component, so a single addition
        // off the event thread leaves it false.
        final boolean[] onGuiThread = {true};
        final int[] added = {0};
        EventQueue.invokeAndWait(new Runnable() {
            public void run() {
                dialog[0] = new FilePropertiesDialog(frame);
                // The listener is attached only after loadDmsTab, so components added while
                // loading the tab are not counted. Only components added for the later
                // setProperties are counted.
                dialog[0].setDmsEnabled(true);
                dialog[0].loadDmsTab();
                ((Container) dialog[0].dmsPanel).addContainerListener(new ContainerAdapter() {
                    public void componentAdded(ContainerEvent e) {
                        onGuiThread[0] &= EventQueue.isDispatchThread();
                        added[0]++;
                    }
                });
            }
        });
        // as the job that fetches the DMS properties does
        dialog[0].setProperties(new Property[] {new Property("Author", "bob")});
        // Events are run in order, so any work setProperties queued for the event thread runs
        // before this task. Once invokeAndWait returns, the counts can be read.
        EventQueue.invokeAndWait(new Runnable() {
            public void run() {
                dialog[0].dispose();
            }
        });
        // One property gives exactly one added component.
        assertEquals(1, added[0]);
        assertTrue(onGuiThread[0]);
    }

    /**
     * Both rows start ticked, and the second (Title) is then unticked. getDocumentProperties must
     * return only Author, with the row's first Property value, bob.
     */
    @Test
    public void untickedPropertiesAreNotSynchronized() throws Exception {
        final Property[][] sent = {null};
        EventQueue.invokeAndWait(new Runnable() {
            public void run() {
                PackNGoSyncDialog dialog = new PackNGoSyncDialog(frame);
                SyncPropertyTableModel model = new SyncPropertyTableModel(dialog, new SyncPropertyRow[] {
                        new SyncPropertyRow(dialog, true, new Property("Author", "bob"), new Property("Author", "ann")),
                        new SyncPropertyRow(dialog, true, new Property("Title", "plan"), new Property("Title", "old"))});
                // Column 0 holds the tick box, so this unticks row 1 as a click would.
                model.setValueAt(Boolean.FALSE, 1, 0);
                try {
                    // The model goes straight into the private propertyModel field, so
                    // getDocumentProperties reads these two rows.
                    Field field = PackNGoSyncDialog.class.getDeclaredField("propertyModel");
                    field.setAccessible(true);
                    field.set(dialog, model);
                    Method method = PackNGoSyncDialog.class.getDeclaredMethod("getDocumentProperties");
                    method.setAccessible(true);
                    sent[0] = (Property[]) method.invoke(dialog);
                } catch (Exception e) {
                    throw new RuntimeException(e);
                }
                dialog.dispose();
            }
        });
        assertEquals(1, sent[0].length);
        assertEquals("Author", sent[0][0].getName());
        // bob, not ann, shows that the first Property of the row is the one sent.
        assertEquals("bob", sent[0][0].getValue());
    }
}
