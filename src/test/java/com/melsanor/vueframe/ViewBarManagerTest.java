package com.melsanor.vueframe;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import com.melsanor.jvue.JVue;

import java.awt.Frame;
import java.awt.GraphicsEnvironment;
import java.awt.image.BufferedImage;
import java.io.File;

import javax.imageio.ImageIO;
import javax.swing.SwingUtilities;

import org.junit.Assume;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The bars of the frame's views, built per view from the GUI definition.
 */
public class ViewBarManagerTest {

    @Rule
    public TemporaryFolder temp = new TemporaryFolder();

    @Test
    public void closingTheActiveViewWithItsDataRemovedBuildsTheNextView() throws Exception {
        Assume.assumeFalse(GraphicsEnvironment.isHeadless());
        File png = temp.newFile("sheet.png");
        ImageIO.write(new BufferedImage(64, 48, BufferedImage.TYPE_INT_RGB), "png", png);
        JVue.main(new String[] {"-param", "JVUESERVER=direct://" + temp.getRoot().getAbsolutePath(),
                                "-param", "FILENAME=sheet.png"});

        VueFrame frame = null;
        for (long end = System.currentTimeMillis() + 60000; frame == null && System.currentTimeMillis() < end; Thread.sleep(200)) {
            for (Frame f : Frame.getFrames()) {
                if (f instanceof VueFrame && f.isShowing()) {
                    frame = (VueFrame) f;
                }
            }
        }
        try {
            assertNotNull("the frame shows", frame);
            final ViewBarManager manager = new ViewBarManager(frame);
            manager.parseDefinitions("BEGIN UI VIEW\nEND\nBEGIN UI COMPARE\nEND\n");
            SwingUtilities.invokeAndWait(new Runnable() {
                public void run() {
                    manager.selectView(0, false);
                    manager.selectView(1, true);
                }
            });
            assertEquals(1, manager.getActiveIndex());
        } finally {
            // dispose the frame only: JVue.destroy would exit the JVM of a stand-alone start
            if (frame != null)
                frame.dispose();
        }
    }
}
