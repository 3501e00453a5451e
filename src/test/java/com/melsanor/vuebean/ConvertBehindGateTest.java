/*
 * Converts a 64 by 48 PNG, written into a temporary folder, to JPEG and to TIFF through a VueBean
 * connected by ServedBean to that folder. For each format the test looks up the document's convert
 * format by name. It fills RasterConvertOptions with that format's module, an output path, the
 * full page range and a scale factor of 100, then calls fileConvert. The returned server stream is
 * gzipped, so it is unzipped while being copied to the output file. Both outputs must keep the
 * page size, and the TIFF must keep the single red pixel.
 */
package com.melsanor.vuebean;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.melsanor.core.DocID;
import com.melsanor.core.ObjectID;
import com.melsanor.core.PAN_Format;
import com.melsanor.core.RasterConvertOptions;
import com.melsanor.model.DocumentControl;
import com.melsanor.vueconnection.ServerInputStream;

import java.awt.Panel;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.zip.GZIPInputStream;

import javax.imageio.ImageIO;

import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * File › Convert behind the licence check: the steps VueBeanController.getConvertFormats and
 * convert take once past it (the document's convert formats, fileConvert, and the gzipped server
 * stream copied to the file the options name), against the stand-in document server.
 */
public class ConvertBehindGateTest {

    @ClassRule
    public static TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void convertsRasterPageToJpegAndTiffOfTheSameSize() throws Exception {
        BufferedImage sheet = new BufferedImage(64, 48, BufferedImage.TYPE_INT_RGB);
        // The red pixel at (10,10) is checked only in the TIFF output, since JPEG compression can
        // shift its color.
        sheet.setRGB(10, 10, 0xff0000);
        ImageIO.write(sheet, "png", new File(folder.getRoot(), "sheet.png"));
        VueBean bean = new VueBean("AUTO");
        ServedBean.connect(bean, new Panel(), folder.getRoot().getPath());
        assertTrue(bean.setFile(new DocID("sheet.png")));

        PAN_Format[] formats = bean.getDocument().getRequests().getConvertFormats();
        for (String name : new String[] {"JPEG", "TIFF"}) {
            PAN_Format format = null;
            // A later match overwrites an earlier one, so the last format with that name is used;
            // no match leaves null and the assert fails naming the format.
            for (PAN_Format f : formats) if (f.getName().equals(name)) format = f;
            assertNotNull(name, format);
            RasterConvertOptions options = new RasterConvertOptions();
            options.setFormat(format.getModule());
            options.setFileName(new File(folder.getRoot(), "out/sheet." + format.getExtension()).getPath());
            options.setInputRange(bean.getFileInfo().getPageSize());
            options.setScaleType(1);
            // With this scale the output is expected to stay 64 by 48, as the assertions below
            // check.
            options.setScaleFactor(100);

            DocumentControl file = bean.getDocument().getFileControl();
            // The returned id names the server stream that holds the converted file.
            ObjectID stream = file.fileConvert(options, null);
            InputStream in = new GZIPInputStream(new ServerInputStream(file.getRemoteInputStream(stream)));
            // The out folder is created just before copying because Files.copy does not create
            // parent folders, and it fails if the target already exists.
            new File(options.getFileName()).getParentFile().mkdirs();
            Files.copy(in, new File(options.getFileName()).toPath());
            in.close();

            BufferedImage out = ImageIO.read(new File(options.getFileName()));
            assertEquals(name, 64, out.getWidth());
            assertEquals(name, 48, out.getHeight());
        }
        // This path relies on the TIFF format reporting tif as its extension.
        BufferedImage tiff = ImageIO.read(new File(folder.getRoot(), "out/sheet.tif"));
        assertEquals(0xff0000, tiff.getRGB(10, 10) & 0xffffff);
        bean.closeFile();
        bean.getServerControl().sessionClose();
    }
}
