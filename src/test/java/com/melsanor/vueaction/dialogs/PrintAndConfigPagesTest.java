/*
 * Drives the pen settings page of the print dialog and the measurement page of the configuration
 * dialog against a live VueFrame that JVue.main opens. The class setup polls the open frames until
 * one shows a bean with a non-empty page. Each test then builds its page on the event thread, with
 * that frame as the dialog owner, and hands the page a settings object. It triggers a load, save
 * or delete and asserts on that same object once invokeAndWait returns. Without a display the
 * whole class is skipped.
 */
package com.melsanor.vueaction.dialogs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import com.melsanor.common.Configuration;
import com.melsanor.common.PrintPenSettings;
import com.melsanor.dialogs.PageTreeDialog;
import com.melsanor.jvue.JVue;
import com.melsanor.vuebean.VueBean;
import com.melsanor.vueframe.VueFrame;

import java.awt.Component;
import java.awt.Container;
import java.awt.EventQueue;
import java.awt.Frame;
import java.awt.GraphicsEnvironment;
import java.io.File;

import javax.swing.AbstractButton;

import org.junit.AfterClass;
import org.junit.Assume;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Pages of the print dialog (pen settings) and of the configuration dialog (measurement), on a
 * frame started by JVue on samples/sample.png.
 */
public class PrintAndConfigPagesTest {

    private static VueFrame frame;

    @BeforeClass
    public static void startFrame() throws Exception {
        // Assume rather than fail: on a headless JVM the class is reported as skipped and no frame
        // is started, so frame stays null and closeFrame does nothing.
        Assume.assumeFalse(GraphicsEnvironment.isHeadless());
        JVue.main(new String[] {"-param", "JVUESERVER=direct://" + new File("samples").getAbsolutePath(),
                                "-param", "FILENAME=sample.png"});
        // JVue.main returns before the frame has loaded the file, so this polls every 200 ms for
        // up to 60 s and stops as soon as frame is set; a timeout shows up below as a null frame.
        for (long end = System.currentTimeMillis() + 60000; frame == null && System.currentTimeMillis() < end; Thread.sleep(200)) {
            for (Frame f : Frame.getFrames()) {
                // Only a showing VueFrame counts, and its active bean may still be null while the
                // document opens; a page width above zero marks the sample as loaded.
                VueBean bean = f instanceof VueFrame && f.isShowing() ? ((VueFrame) f).getActiveBean() : null;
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
     * invokeAndWait blocks until the task ends, so assertions after it see what the page wrote; an
     * exception inside the task comes back wrapped in InvocationTargetException and fails the
     * test.
     */
    private static void onEventThread(Runnable task) throws Exception {
        EventQueue.invokeAndWait(task);
    }

    /**
     * Depth-first search through the component tree for the first button whose text equals text
     * exactly, returning null when none matches; text must not be null, as equals is called on it.
     */
    private static AbstractButton findButton(Container c, String text) {
        for (Component child : c.getComponents()) {
            AbstractButton found = child instanceof AbstractButton && text.equals(((AbstractButton) child).getText())
                    ? (AbstractButton) child
                    : child instanceof Container ? findButton((Container) child, text) : null;
            if (found != null)
                return found;
        }
        return null;
    }

    /** A pen stored with only some color indexes, the way the page saves it. */
    private static PrintPenSettings penSettings() {
        PrintPenSettings settings = new PrintPenSettings();
        // The stored value names color index 5 only; after a load and save through the page, index
        // 5 must hold 0.02 while indexes 0 and 6 stay at -1.
        settings.putPen("Thin", "5=0.02,");
        settings.setSelectedPen("Thin");
        return settings;
    }

    @Test
    public void storedPenWidthsKeepTheirColorIndexes() throws Exception {
        final PrintPenSettings settings = penSettings();
        onEventThread(new Runnable() {
            public void run() {
                // setProperties loads the pen into the page and updateProperties writes the page
                // back into the same settings object, so the assertions check a full round trip.
                PenSettingsPanel page = new PenSettingsPanel(new PenSettingsDialog(frame));
                page.setProperties(settings);
                page.updateProperties();
            }
        });
        double[] widths = settings.getPen();
        assertEquals(0.02, widths[5], 1e-9);
        assertEquals("a row left at default", -1.0, widths[0], 0.0);
        assertEquals("a row left at default", -1.0, widths[6], 0.0);
    }

    @Test
    public void firstListedPenCanBeDeleted() throws Exception {
        final PrintPenSettings settings = penSettings();
        onEventThread(new Runnable() {
            public void run() {
                PenSettingsPanel page = new PenSettingsPanel(new PenSettingsDialog(frame));
                page.setProperties(settings);
                // Thin is the only pen and so the first listed; clicking the button labelled with
                // the page's DELETE string must remove it from settings.
                findButton((Container) page.getPanel(), page.getString("DELETE")).doClick();
            }
        });
        assertNull(settings.getPenByName("Thin"));
    }

    @Test
    public void defaultFileUnitIsLoadedAndSavedByItsCode() throws Exception {
        final Configuration configuration = new Configuration(true);
        configuration.setDefaultLengthUnit(1);
        // the last entry of the file unit list
        configuration.setDefaultFileUnit(15);
        onEventThread(new Runnable() {
            public void run() {
                MeasurementPage page = new MeasurementPage(new PageTreeDialog(frame, "CONFIG", "CATEGORY"));
                page.setConfiguration(configuration);
                page.updateProperties();
            }
        });
        // The file unit read back must equal the code set before the page loaded the
        // configuration.
        assertEquals(15, configuration.getDefaultFileUnit());
    }
}
