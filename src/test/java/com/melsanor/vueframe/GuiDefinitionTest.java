/*
 * Checks the JVue.gui resource two ways: parsed by ViewBarManager, and compared with the menus of
 * a frame that JVue.main opens. The second test reads the VIEW section's top-level popups straight
 * from the resource text and turns each into its label. It then expects the frame's menu bar to
 * show exactly those texts, in the same order. A temporary folder serves as the document server
 * and holds the PNG the frame opens; without a display that test is skipped.
 */
package com.melsanor.vueframe;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.melsanor.jvue.JVue;
import com.melsanor.util.Resources;

import java.awt.Frame;
import java.awt.GraphicsEnvironment;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import javax.imageio.ImageIO;
import javax.swing.JMenuBar;

import org.junit.Assume;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The GUI definition resource JVue.gui: its sections, and the menus the frame builds from it.
 */
public class GuiDefinitionTest {

    @Rule
    public TemporaryFolder temp = new TemporaryFolder();

    /**
     * Reads the whole resource as UTF-8, with the try closing the stream; a missing resource fails
     * on the message before any read.
     */
    private static String guiText() throws Exception {
        try (InputStream in = VueFrame.class.getResourceAsStream("/com/melsanor/vueframe/resources/JVue.gui")) {
            assertNotNull("JVue.gui resource", in);
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            in.transferTo(out);
            return out.toString(StandardCharsets.UTF_8.name());
        }
    }

    @Test
    public void everySectionTheFrameAsksForIsThere() throws Exception {
        ViewBarManager manager = new ViewBarManager(null);
        manager.parseDefinitions(guiText());
        // Sections 0 to 11 are checked, and a failure message names the view whose definition is
        // missing.
        for (int i = 0; i < 12; i++)
            assertTrue("section " + manager.getViewName(i), manager.hasDefinition(i));
    }

    /** Texts of the POPUPs directly under the MENUBAR of the VIEW section, as UiBuilder labels them. */
    private static List<String> viewMenuTexts(String gui) {
        List<String> texts = new ArrayList<String>();
        boolean inView = false, inMenuBar = false;
        int depth = 0;
        for (String line : gui.split("\r?\n")) {
            // Splitting the trimmed line on whitespace, '=' and ',' turns a line such as BEGIN
            // UI=VIEW into the tokens BEGIN, UI, VIEW; a blank line gives one empty token that
            // matches no command.
            String[] t = line.trim().split("[\\s=,]+");
            String cmd = t[0].toUpperCase();
            // Every BEGIN UI line starts a new section, turning inView on for VIEW and off for any
            // other.
            if (cmd.equals("BEGIN") && t.length > 2 && t[1].equalsIgnoreCase("UI"))
                inView = t[2].equalsIgnoreCase("VIEW");
            else if (inView && cmd.equals("MENUBAR"))
                inMenuBar = true;
            else if (inMenuBar && cmd.equals("BEGIN"))
                depth++;
            else if (inMenuBar && cmd.equals("END") && --depth == 0)
                inMenuBar = false;
            else if (inMenuBar && depth == 1 && cmd.equals("POPUP")) {
                // The popup name is looked up as a frame string key, falling back to the
                // upper-cased name itself; its text then goes through getText, and nextPart takes
                // the first part as the shown label.
                String key = Resources.loadFrameString(t[1].toUpperCase());
                texts.add(Resources.nextPart(new StringBuffer(Resources.getText(key == null ? t[1].toUpperCase() : key))));
            }
        }
        return texts;
    }

    @Test
    public void frameStartedByJVueHasTheMenusOfTheViewDefinition() throws Exception {
        Assume.assumeFalse(GraphicsEnvironment.isHeadless());
        File server = temp.newFolder("server");
        File png = temp.newFile("sample.png");
        ImageIO.write(new BufferedImage(64, 48, BufferedImage.TYPE_INT_RGB), "png", png);

        // JVue.main returns before the frame is built, so the frame is searched for below.
        JVue.main(new String[] {"-param", "JVUESERVER=direct://" + server.getAbsolutePath(),
                                "-param", "FILENAME=" + png.getAbsolutePath()});

        VueFrame frame = null;
        JMenuBar menuBar = null;
        // Polls every 200 ms for up to 60 s until a showing VueFrame carries a Swing JMenuBar; a
        // menu bar of another kind keeps the loop waiting.
        for (long end = System.currentTimeMillis() + 60000; menuBar == null && System.currentTimeMillis() < end; Thread.sleep(200)) {
            for (Frame f : Frame.getFrames()) {
                if (f instanceof VueFrame && f.isShowing() && ((VueFrame) f).getRootPane().getCMenuBar() instanceof JMenuBar) {
                    frame = (VueFrame) f;
                    menuBar = (JMenuBar) frame.getRootPane().getCMenuBar();
                }
            }
        }
        try {
            assertNotNull("the frame shows a menu bar", menuBar);
            List<String> shown = new ArrayList<String>();
            for (int i = 0; i < menuBar.getMenuCount(); i++)
                shown.add(menuBar.getMenu(i).getText());
            // The comparison is of ordered lists, so the menus must appear in the order their
            // POPUPs are listed.
            assertEquals(viewMenuTexts(guiText()), shown);
        } finally {
            // dispose the frame only: JVue.destroy would exit the JVM of a stand-alone start
            if (frame != null)
                frame.dispose();
            // Only the PNG is deleted here, and the TemporaryFolder rule removes the folders after
            // the test.
            Files.deleteIfExists(png.toPath());
        }
    }
}
