package com.melsanor.jvue;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.awt.Frame;
import java.awt.GraphicsEnvironment;
import java.awt.image.BufferedImage;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javax.imageio.ImageIO;

import org.junit.Assume;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The ActiveX control in the container it is given: it starts the viewer inside it, tells its
 * listener when the viewer is initialized and opens the file it is given.
 */
public class JVueAXTest {

    @Rule
    public TemporaryFolder temp = new TemporaryFolder();

    @Test
    public void controlStartsTheViewerInItsContainerAndOpensTheFileItIsGiven() throws Exception {
        Assume.assumeFalse(GraphicsEnvironment.isHeadless());
        // Blank images of 64x48 and 48x64 pixels. Their content is never checked, only that they
        // open.
        ImageIO.write(new BufferedImage(64, 48, BufferedImage.TYPE_INT_RGB), "png", temp.newFile("first.png"));
        ImageIO.write(new BufferedImage(48, 64, BufferedImage.TYPE_INT_RGB), "png", temp.newFile("second.png"));
        final CountDownLatch initDone = new CountDownLatch(1);
        final CountDownLatch viewReady = new CountDownLatch(1);
        JVueAX control = new JVueAX();
        // Both values are set before initActiveX. The server root is the temporary folder, and
        // FILENAME names a file written into it.
        control.setValue("JVUESERVER", "direct://" + temp.getRoot().getAbsolutePath());
        control.setValue("FILENAME", "first.png");
        control.addJVueAXEventListener(new JVueAXEventListener() {
            public void doneInit(JVueAXEvent event) { initDone.countDown(); }
            // Only file event code 1 releases viewReady. Any other file event is ignored.
            public void onFileEvent(JVueAXEvent event) { if (event.getEvent() == 1) viewReady.countDown(); }
            public void onViewEvent(JVueAXEvent event) {}
            public void onMarkupEvent(JVueAXEvent event) {}
            public void onStateEvent(JVueAXEvent event) {}
        });
        Frame frame = new Frame();
        frame.add(control);
        frame.setSize(640, 480);
        // The frame is shown before initActiveX, so the control already sits in a displayed
        // container when the viewer starts.
        frame.setVisible(true);
        try {
            control.initActiveX();
            assertTrue("the container is told the viewer is initialized", initDone.await(60, TimeUnit.SECONDS));
            assertTrue("the viewer shows the first file", viewReady.await(60, TimeUnit.SECONDS));
            // The viewer must be the control's first child component.
            assertTrue("the viewer is placed in the container", control.getComponent(0) instanceof JVue);

            control.setFile("second.png");
            // setFile is checked only through getFile. No file event is awaited for the second
            // image.
            assertEquals("second.png", control.getFile());
        } finally {
            // The frame is disposed even when an assertion or a wait fails, so no frame outlives
            // the test.
            frame.dispose();
        }
    }
}
