package com.melsanor.vuebean;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.melsanor.core.DocID;
import com.melsanor.core.MobilePackOptions;
import com.melsanor.core.MobilePackSyncOptions;
import com.melsanor.core.PAN_CtlFileInfo;
import com.melsanor.core.PAN_CtlPoint;
import com.melsanor.core.PAN_Rectangle;
import com.melsanor.core.Property;
import com.melsanor.markupbean.MarkupBean;
import com.melsanor.markupbean.RectangleSpec;
import com.melsanor.vueconnection.RemoteInputStream;
import com.melsanor.vueconnection.ServerInputStream;

import java.awt.Panel;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.zip.GZIPInputStream;

import javax.imageio.ImageIO;

import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Mobile packs behind the licence check: the steps VueBeanController.createMobilePack and
 * syncMobilePack take once past it, with the client's own markup save (VueBean.writeMarkup) on
 * the document and on a pack opened as a local file, against the stand-in document server.
 */
public class MobilePackBehindGateTest {

    @ClassRule
    public static TemporaryFolder folder = new TemporaryFolder();

    /**
     * Builds the bytes of one markup holding a single rectangle, sized to the bean's current page
     * with offset 0, scale 1 and 96 dpi; each call uses a fresh MarkupBean, so both saves carry
     * the same content under the names their properties give.
     */
    private static ByteArrayOutputStream markupData(VueBean bean) throws IOException {
        MarkupBean markup = new MarkupBean(null, "tester");
        markup.setPageSize(bean.getFileInfo().getPageSize());
        PAN_CtlFileInfo.Ins info = new PAN_CtlFileInfo.Ins();
        info.offset = new PAN_CtlPoint(0, 0);
        info.scale = new PAN_CtlPoint(1, 1);
        info.dpi = new PAN_CtlPoint(96, 96);
        markup.setBaseFileInfo(info);
        markup.loadProfile();
        markup.createMarkup();
        markup.addMarkupEntity(new RectangleSpec(markup, new PAN_Rectangle(10, 20, 30, 40)));
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        markup.writeMarkup(out);
        return out;
    }

    /**
     * The length of this array is the markup count the test checks after each step.
     */
    private static Property[] markups(VueBean bean) {
        return bean.getMarkupProperty(true).getChildrenWithName(Property.PROP_MARKUP);
    }

    @Test
    public void packTakesASecondMarkupAndSyncsItBesideTheDocument() throws Exception {
        File served = folder.newFolder("served");
        File received = folder.newFolder("received");
        ImageIO.write(new BufferedImage(64, 48, BufferedImage.TYPE_INT_RGB), "png", new File(served, "sheet.png"));
        VueBean bean = new VueBean("AUTO");
        ServedBean.connect(bean, new Panel(), served.getPath());
        assertTrue(bean.setFile(new DocID("sheet.png")));
        Property first = new Property(Property.PROP_MARKUP, new Property[] {new Property(Property.CSI_DocName, "sheet.alice")});
        assertNotNull(bean.writeMarkup(first, markupData(bean)));

        // createMobilePack: the pack of the document and its markup, copied to a local file.
        MobilePackOptions options = new MobilePackOptions();
        // Only the markups listed at this point go into the pack, which is just the first one.
        options.setMarkups(markups(bean));
        File pack = new File(received, "sheet.avp");
        RemoteInputStream stream = bean.getDocument().getFileControl().fileCreatePackageFile(options);
        InputStream in = new GZIPInputStream(new ServerInputStream(stream));
        Files.copy(in, pack.toPath());
        in.close();
        // The document is closed before the pack is opened, since the same bean opens both.
        bean.closeFile();

        // The client opens the pack it received as a local file and saves a second markup into it.
        assertTrue(bean.setFile(new DocID("upload://" + bean.getUserStr() + pack.getPath())));
        assertTrue(bean.getDocID().isPackageFile());
        assertEquals(1, markups(bean).length);
        // The size before the second save lets the assertion below detect that writeMarkup wrote
        // the local pack again.
        long packed = pack.length();
        Property second = new Property(Property.PROP_MARKUP, new Property[] {new Property(Property.CSI_DocName, "sheet.bob")});
        assertNotNull(bean.writeMarkup(second, markupData(bean)));
        assertEquals(2, markups(bean).length);
        assertTrue("the local pack is written again", pack.length() > packed);

        // syncMobilePack: the pack's markups go beside the packed document.
        MobilePackSyncOptions sync = new MobilePackSyncOptions();
        sync.setMarkups(markups(bean));
        // A null result is what a successful sync is expected to return here; reopening sheet.png
        // then confirms that both markups reached the served folder.
        assertNull(bean.getDocument().getFileControl().fileSyncPackageFile(sync));
        bean.closeFile();
        assertTrue(bean.setFile(new DocID("sheet.png")));
        assertEquals(2, markups(bean).length);
        bean.closeFile();
        bean.getServerControl().sessionClose();
    }
}
