package com.melsanor.vueframe;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.melsanor.jvue.JVue;

import java.awt.Frame;
import java.awt.GraphicsEnvironment;
import java.awt.image.BufferedImage;
import java.io.File;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

import javax.imageio.ImageIO;

import org.junit.Assume;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Script commands that a page sends to the viewer, run by the frame's ScriptManager.
 */
public class ScriptManagerTest {

    @Rule
    public TemporaryFolder temp = new TemporaryFolder();

    @Test
    public void setMarkupModeFalseLeavesTheViewOutOfMarkupMode() throws Exception {
        Assume.assumeFalse(GraphicsEnvironment.isHeadless());
        File png = temp.newFile("sheet.png");
        ImageIO.write(new BufferedImage(64, 48, BufferedImage.TYPE_INT_RGB), "png", png);
        JVue.main(new String[] {"-param", "JVUESERVER=direct://" + temp.getRoot().getAbsolutePath(),
                                "-param", "FILENAME=sheet.png"});

        VueFrame frame = null;
        for (long end = System.currentTimeMillis() + 60000; frame == null && System.currentTimeMillis() < end; Thread.sleep(200)) {
            for (Frame f : Frame.getFrames()) {
                if (f instanceof VueFrame && f.isShowing() && ((VueFrame) f).getActiveBean() != null
                        && ((VueFrame) f).getActiveBean().getDocument() != null) {
                    frame = (VueFrame) f;
                }
            }
        }
        try {
            assertNotNull("the frame shows the file", frame);
            final CountDownLatch done = new CountDownLatch(1);
            final AtomicReference<Object> result = new AtomicReference<Object>();
            frame.getScriptManager().setStatusListener(new ScriptStatusListener() {
                public void onScriptStatus(int pending, String command, Object data) {
                    result.set(data);
                    done.countDown();
                }
            });
            frame.getScriptManager().setMarkupMode(false);
            assertTrue("the command ends", done.await(60, TimeUnit.SECONDS));
            assertNull("no failure is reported", result.get());
            assertFalse(frame.getActiveBean().isMarkupModeEnabled());
        } finally {
            // dispose the frame only: JVue.destroy would exit the JVM of a stand-alone start
            if (frame != null)
                frame.dispose();
        }
    }
}
