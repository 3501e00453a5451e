package com.melsanor.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.melsanor.cmf.RenderState;
import com.melsanor.core.DocID;
import com.melsanor.graphics2d.Graphics2DFactory;
import com.melsanor.vuebean.ServedBean;
import com.melsanor.vuebean.VueBean;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Panel;
import java.awt.image.BufferedImage;
import java.io.File;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * A vector page (samples/sample.cmf) painted before its bands have come in, as a page opened after
 * another document often is, draws its records once the bands are loaded.
 */
public class VectorPagePaintedEarlyTest {

    private static VueBean bean;

    @BeforeClass
    public static void connect() throws Exception {
        // The viewer is given no custom settings here, so the page is drawn the way a freshly
        // connected bean draws it.
        bean = new VueBean("AUTO");
        // Documents are served from the samples directory, so the DocID below names the file
        // relative to it.
        ServedBean.connect(bean, new Panel(), new File("samples").getAbsolutePath());
    }

    @AfterClass
    public static void close() throws Exception {
        ServedBean.close(bean);
    }

    /** Plays the page's display list onto a white image; returns the draw status. */
    private static int draw(EnhancedCmfPage model, BufferedImage image) throws Exception {
        Graphics2D awt = image.createGraphics();
        try {
            awt.setColor(Color.white);
            awt.fillRect(0, 0, image.getWidth(), image.getHeight());
            // The display list is played inside this clip, which covers the whole image.
            awt.setClip(0, 0, image.getWidth(), image.getHeight());
            RenderState state = model.createDefaultContext();
            // the image lock the view's render options carry
            state.setUserObject(new Object());
            return model.getEnhancedCmf().draw(Graphics2DFactory.createGraphics2D(awt), state);
        } finally {
            awt.dispose();
        }
    }

    @Test
    public void pagePaintedBeforeItsBandsDrawsThemOnceLoaded() throws Exception {
        assertTrue(bean.setFile(new DocID("sample.cmf")));
        Page page = bean.getDocument().getCurrentPage();
        EnhancedCmfPage model = (EnhancedCmfPage) page.getModel();

        BufferedImage image = new BufferedImage(260, 320, BufferedImage.TYPE_INT_RGB);
        // no band yet: the paint is not done, so the view paints the page again
        assertTrue(draw(model, image) <= 0);

        // The next assert expects status 1 right away, so the bands must be loaded when this call
        // returns.
        page.scheduleLoad(false);
        assertEquals(1, draw(model, image));
        int drawn = 0;
        for (int y = 0; y < image.getHeight(); y++) {
            for (int x = 0; x < image.getWidth(); x++) {
                // getRGB carries an alpha byte even for TYPE_INT_RGB, so it is masked off and only
                // the colour is compared with white.
                if ((image.getRGB(x, y) & 0xFFFFFF) != 0xFFFFFF) {
                    drawn++;
                }
            }
        }
        assertTrue(drawn > 0);
    }
}
