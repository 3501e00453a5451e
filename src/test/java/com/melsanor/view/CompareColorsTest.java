/*
 * Renders a comparison of two small PNG drawings, served from one temporary folder, and checks
 * single pixels of the result. The base bean connects to the server; the compared bean reuses its
 * server control and root job group, and a CompareVueBean over both renders through its viewer
 * into a 40 by 30 image at a one-to-one scale. Pixels inside the circle, inside the square and
 * outside both must come out red, green and black.
 */
package com.melsanor.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.melsanor.core.DocID;
import com.melsanor.core.PAN_CtlRange;
import com.melsanor.core.RenderOptions;
import com.melsanor.vuebean.CompareVueBean;
import com.melsanor.vuebean.ServedBean;
import com.melsanor.vuebean.VueBean;

import java.awt.Canvas;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.Panel;
import java.awt.image.BufferedImage;
import java.io.File;

import javax.imageio.ImageIO;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Compares two raster drawings the way the compare view does (a second VueBean on the same server,
 * a CompareVueBean over both, its CompareRenderer): a circle only in the base drawing shows in the
 * deleted colour, a square only in the compared one in the added colour.
 */
public class CompareColorsTest {

    @ClassRule
    public static TemporaryFolder folder = new TemporaryFolder();

    private static VueBean base;
    private static VueBean compared;

    /**
     * Every drawing is 40 by 30 with a white ground, so the two differ only in the black shapes
     * drawn.
     */
    private static void drawing(String name, boolean circle, boolean square) throws Exception {
        BufferedImage image = new BufferedImage(40, 30, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = image.createGraphics();
        g.setColor(Color.white);
        g.fillRect(0, 0, 40, 30);
        g.setColor(Color.black);
        if (circle) {
            // The circle's box runs 4 to 16, so pixel (10,10) is inside it.
            g.fillOval(4, 4, 12, 12);
        }
        if (square) {
            // The square covers x 24 to 33 and y 8 to 17, so pixel (29,13) is inside it.
            g.fillRect(24, 8, 10, 10);
        }
        g.dispose();
        ImageIO.write(image, "png", new File(folder.getRoot(), name));
    }

    @BeforeClass
    public static void open() throws Exception {
        drawing("base.png", true, false);
        drawing("changed.png", false, true);
        base = new VueBean("AUTO");
        ServedBean.connect(base, new Panel(), folder.getRoot().getPath());
        assertTrue(base.setFile(new DocID("base.png")));
        // as VueFrame.configureBean does for the second bean
        compared = new VueBean("AUTO");
        // Sharing the server control and job group puts both documents on the same server session.
        compared.setServerControl(base.getServerControl());
        compared.setRootJobGroup(base.getRootJobGroup());
        assertTrue(compared.setFile(new DocID("changed.png")));
    }

    @AfterClass
    public static void close() throws Exception {
        // Skipped when setup never created the base bean; the session is closed only after both
        // files.
        if (base != null) {
            compared.closeFile();
            base.closeFile();
            base.getServerControl().sessionClose();
        }
    }

    @Test
    public void addedAndDeletedShowInTheirColours() throws Exception {
        // Both flags are turned on so that added and deleted parts are each coloured.
        CompareVueBean compare = new CompareVueBean(base, compared);
        compare.setRootJobGroup(base.getRootJobGroup());
        compare.enableAdditions(true);
        compare.enableDeletions(true);
        // the view's offscreen images, as a shown component would make them
        compare.setImageCreator(new Canvas() {
            public Image createImage(int width, int height) {
                return new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
            }
        });
        RenderOptions options = base.getRenderOptions();
        options.setPage(1);
        options.setSource(new PAN_CtlRange(0, 0, 40, 30));
        // Source and destination are both 40 by 30 from the origin, so page pixels map one to one
        // onto view pixels.
        options.setDestination(new PAN_CtlRange(0, 0, 40, 30));
        BufferedImage view = new BufferedImage(40, 30, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = view.createGraphics();
        try {
            compare.getViewer().renderView(g, options);
        } finally {
            g.dispose();
        }
        // Inside the circle, drawn only in the base: red.
        assertEquals(0xFF0000, view.getRGB(10, 10) & 0xFFFFFF);
        assertEquals(0x00FF00, view.getRGB(29, 13) & 0xFFFFFF);
        // (20,25) is white in both drawings yet must read black.
        assertEquals(0x000000, view.getRGB(20, 25) & 0xFFFFFF);
    }
}
