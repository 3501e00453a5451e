package com.melsanor.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.melsanor.core.DocID;
import com.melsanor.core.PAN_CtlRange;
import com.melsanor.core.PageInfo;
import com.melsanor.core.Property;
import com.melsanor.core.RenderOptions;
import com.melsanor.core.VueRemoteException;
import com.melsanor.vueconnection.ServerControl;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.util.Arrays;

import javax.imageio.ImageIO;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Opens a raster document through DocumentControl (fileCreate, then fileOpen with partial-result
 * polling) against the stand-in document server (JVUESERVER direct://folder).
 */
public class DocumentControlDirectTest {

    /**
     * Static, so the folder exists before connect() runs and is removed after the whole class.
     */
    @ClassRule
    public static TemporaryFolder folder = new TemporaryFolder();

    private static ServerControl server;

    @BeforeClass
    public static void connect() throws Exception {
        // The pixels stay at their initial value; only the 64 x 48 size matters to the tests.
        BufferedImage image = new BufferedImage(64, 48, BufferedImage.TYPE_INT_RGB);
        ImageIO.write(image, "png", new File(folder.getRoot(), "page.png"));

        // The server reads files from the temporary folder, so "page.png" below names the file
        // written above.
        server = new ServerControl("guest", "direct://" + folder.getRoot().getPath());
        server.connect();
        server.sessionOpen();
    }

    @AfterClass
    public static void close() throws Exception {
        // server stays null if its constructor threw, so there is no session to close.
        if (server != null) server.sessionClose();
    }

    private static DocumentControl open(String name) throws VueRemoteException {
        // Opening happens in the constructor, which is why a missing file fails right here.
        return new DocumentControl(server, new DocID(name), null, null, null, false, null);
    }

    @Test
    public void opensPngReadsPageInfoAndRenders() throws Exception {
        DocumentControl doc = open("page.png");
        assertFalse(doc.getDocId().isNullDocID());
        assertEquals(1, doc.documentInfo().getPagesNumber());

        PageInfo page = doc.pageInfo(1, null);
        PAN_CtlRange size = page.getPageSize(null);
        // Page size is the image size in pixels, so the source range is 0..64 by 0..48.
        assertEquals(64.0, size.width(), 0.0);
        assertEquals(48.0, size.height(), 0.0);

        RenderOptions options = new RenderOptions();
        options.setPage(1);
        options.setFormat("PNG");
        options.setSource(size);
        // The destination is half the source on each axis, giving a 32 x 24 image.
        options.setDestination(new PAN_CtlRange(0, 0, 32, 24));
        BufferedImage out = ImageIO.read(new ByteArrayInputStream(doc.fileRender(options)));
        assertEquals(32, out.getWidth());
        assertEquals(24, out.getHeight());
        doc.fileClose();
    }

    @Test
    public void savesMarkupAndReadsItBack() throws Exception {
        DocumentControl doc = open("page.png");
        // The CSI_DocName child names the markup, "page.notes", beside the document.
        Property markup = new Property("Markup", new Property[] {new Property("CSI_DocName", "page.notes")});
        byte[] data = {9, 8, 7};
        doc.fileMarkupSave(markup, data, false);
        assertTrue(doc.fileMarkupExists(markup));
        assertTrue(Arrays.equals(data, doc.fileMarkupOpen(markup)));
        // Exactly one Markup entry is listed after the save.
        assertEquals(1, doc.fileMarkupGetList(Boolean.FALSE).getChildrenWithName("Markup").length);
        doc.fileClose();
    }

    @Test
    public void missingFileGivesRemoteError() throws Exception {
        try {
            open("absent.png");
            fail("opened a missing file");
        } catch (VueRemoteException expected) {
            // The error message must name the file that could not be opened.
            assertTrue(expected.getMessage(), expected.getMessage().indexOf("absent.png") >= 0);
        }
    }
}
