/*
 * Starts the full viewer with JVue.main on a served temporary folder holding a red 64 by 48 PNG,
 * then polls the open frames until a shown VueFrame's active bean has a page size and a fully
 * decoded image. The frame is shared by both tests and only disposed afterwards. One test types a
 * name into the browse dialog's editable combo and reads the selected DocID without pressing
 * Enter; the other paints a BufferedViewer once on the event thread and counts repaint requests on
 * its canvas.
 */
package com.melsanor.vueaction;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import com.melsanor.core.PAN_CtlRange;
import com.melsanor.core.RenderOptions;
import com.melsanor.jvue.JVue;
import com.melsanor.model.ImageModel;
import com.melsanor.model.Page;
import com.melsanor.view.BufferedViewer;
import com.melsanor.vuebean.VueBean;
import com.melsanor.vueaction.dialogs.BrowseDialog;
import com.melsanor.vueframe.VueFrame;

import java.awt.Canvas;
import java.awt.Container;
import java.awt.Component;
import java.awt.EventQueue;
import java.awt.Frame;
import java.awt.GraphicsEnvironment;
import java.awt.Image;
import java.awt.Toolkit;
import java.awt.image.BufferedImage;
import java.io.File;
import java.util.concurrent.atomic.AtomicInteger;

import javax.imageio.ImageIO;
import javax.swing.JComboBox;
import javax.swing.JTextField;

import org.junit.AfterClass;
import org.junit.Assume;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Open in New Window's file dialog and the bird's eye view's viewer, on a frame started by JVue
 * against the stand-in server.
 */
public class ViewMenuWindowsTest {

    @ClassRule
    public static TemporaryFolder temp = new TemporaryFolder();

    private static VueFrame frame;

    @BeforeClass
    public static void startFrame() throws Exception {
        // Skips the whole class when no display is available, since a frame has to be shown.
        Assume.assumeFalse(GraphicsEnvironment.isHeadless());
        File server = temp.newFolder("server");
        BufferedImage page = new BufferedImage(64, 48, BufferedImage.TYPE_INT_RGB);
        java.awt.Graphics g = page.getGraphics();
        g.setColor(java.awt.Color.red);
        g.fillRect(0, 0, 64, 48);
        ImageIO.write(page, "png", new File(server, "sample.png"));
        // The server parameter points at the folder holding sample.png, and FILENAME opens it on
        // start.
        JVue.main(new String[] {"-param", "JVUESERVER=direct://" + server.getAbsolutePath(),
                                "-param", "FILENAME=sample.png"});
        // Polls every 200 ms for up to 60000 ms; the loop stops as soon as a matching frame is
        // found.
        for (long end = System.currentTimeMillis() + 60000; frame == null && System.currentTimeMillis() < end; Thread.sleep(200)) {
            for (Frame f : Frame.getFrames()) {
                VueBean bean = f instanceof VueFrame && f.isShowing() ? ((VueFrame) f).getActiveBean() : null;
                // The frame counts only once its page has a positive width and its image is
                // decoded, so the paint test never runs against a half-loaded page.
                if (bean != null && bean.getPageSizeEx() != null && bean.getPageSizeEx().width() > 0 && imageDecoded(bean))
                    frame = (VueFrame) f;
            }
        }
        // Fails setup when no frame qualified within the time limit.
        assertNotNull("the frame shows sample.png", frame);
    }

    /** Whether the page's image is decoded, so a paint draws it whole (status 3) on a slow machine too. */
    private static boolean imageDecoded(VueBean bean) {
        Page page = bean.getDocument() == null ? null : bean.getDocument().getCurrentPage();
        Image image = page != null && page.getModel() instanceof ImageModel ? ((ImageModel) page.getModel()).getImage() : null;
        // prepareImage returns true only when the image is already fully prepared; passing no
        // observer means nothing is notified later.
        return image != null && Toolkit.getDefaultToolkit().prepareImage(image, -1, -1, null);
    }

    @AfterClass
    public static void closeFrame() {
        // dispose the frame only: JVue.destroy would exit the JVM of a stand-alone start
        if (frame != null)
            frame.dispose();
    }

    /** The editable combo of the dialog: the file name. */
    private static JComboBox findCombo(Container c) {
        // Searches depth first and returns the first editable combo found, or null when the tree
        // has none.
        for (Component child : c.getComponents()) {
            JComboBox found = child instanceof JComboBox && ((JComboBox) child).isEditable() ? (JComboBox) child
                    : child instanceof Container ? findCombo((Container) child) : null;
            if (found != null)
                return found;
        }
        return null;
    }

    @Test
    public void typedNameIsTheSelectedDocumentWithoutEnter() throws Exception {
        BrowseDialog dialog = new BrowseDialog(frame);
        dialog.construct();
        JComboBox combo = findCombo(dialog.getContentPane());
        ((JTextField) combo.getEditor().getEditorComponent()).setText("sample.cmf");
        // The text set in the combo's editor is already the selection, with no Enter pressed.
        assertEquals("sample.cmf", dialog.getSelectedDocID().getRemoteName());
        dialog.dispose();
    }

    @Test
    public void invalidatedViewerPaintsOnceWithoutAskingForAnotherPaint() throws Exception {
        final AtomicInteger repaints = new AtomicInteger();
        final Canvas canvas = new Canvas() {
            // AWT's repaint overloads end up in this one, so counting here counts every repaint
            // requested.
            public void repaint(long tm, int x, int y, int width, int height) {
                repaints.incrementAndGet();
            }
        };
        canvas.setSize(200, 160);
        final VueBean bean = frame.getActiveBean();
        final BufferedViewer viewer = new BufferedViewer(bean, canvas);
        final BufferedImage image = new BufferedImage(200, 160, BufferedImage.TYPE_INT_RGB);
        final int[] status = new int[1];
        // The paint runs on the event thread, as a window's paint would, and the test waits for it
        // to finish.
        EventQueue.invokeAndWait(new Runnable() {
            public void run() {
                RenderOptions options = bean.getRenderOptions();
                options.setDestination(new PAN_CtlRange(canvas.getSize()));
                options.setSource(bean.getPageSizeEx());
                options.setComponent(canvas);
                try {
                    // what the bird's eye, magnifier and pan windows do on each paint
                    viewer.invalidateCache();
                    // The paint status is kept in an array because the anonymous Runnable cannot
                    // assign a local variable.
                    status[0] = viewer.paint(image.getGraphics(), options);
                } catch (InterruptedException ex) {
                    throw new IllegalStateException(ex);
                }
            }
        });
        // Gives any deferred repaint request half a second to arrive before the count is checked.
        Thread.sleep(500);
        viewer.dispose();
        // Status 3 means the page was drawn whole by this one paint.
        assertEquals(3, status[0]);
        assertEquals("the red page is drawn", 0xff0000, image.getRGB(100, 80) & 0xffffff);
        // Zero repaints means the invalidated viewer did not ask its canvas for another paint.
        assertEquals(0, repaints.get());
    }
}
