package com.melsanor.vueconnection;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.melsanor.core.ChannelRequest;
import com.melsanor.core.ChannelResponse;
import com.melsanor.core.DocID;
import com.melsanor.core.DocumentInfo;
import com.melsanor.core.PAN_CtlRange;
import com.melsanor.core.PageInfo;
import com.melsanor.core.Property;
import com.melsanor.core.RenderOptions;
import com.melsanor.core.VueRemoteException;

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
 * Opens a raster document through ServerControl against the stand-in document server
 * (JVUESERVER direct://folder).
 */
public class DirectServerTest {

    @ClassRule
    public static TemporaryFolder folder = new TemporaryFolder();

    private static ServerControl server;

    @BeforeClass
    public static void connect() throws Exception {
        BufferedImage image = new BufferedImage(40, 30, BufferedImage.TYPE_INT_RGB);
        // The red pixel at (0,0) lets the render test check that a source region starting at the
        // origin lands at the origin of the output.
        image.setRGB(0, 0, 0xff0000);
        ImageIO.write(image, "png", new File(folder.getRoot(), "small.png"));

        server = new ServerControl("guest", "direct://" + folder.getRoot().getPath());
        server.connect();
        server.sessionOpen();
    }

    @AfterClass
    public static void close() throws Exception {
        // server is null when setup failed before assigning it, and the guard keeps a
        // NullPointerException here from being reported on top of that failure.
        if (server != null) server.sessionClose();
    }

    @Test
    public void opensPngAndReadsPageInfo() throws Exception {
        DocID doc = server.fileOpen(new DocID("small.png"), null, null);
        assertNotNull(doc);
        assertFalse(doc.isNullDocID());

        // exec takes a method name, the document and an argument array and returns an untyped
        // result that each caller casts; a PNG is expected to report type 1 and a single page.
        DocumentInfo info = (DocumentInfo) server.exec("documentInfo", doc, null);
        assertEquals(1, info.getType());
        assertEquals(1, info.getPagesNumber());

        // Pages are asked for from 1, and the page size comes back equal to the image's pixel
        // size, 40 by 30.
        PageInfo page = (PageInfo) server.exec("pageInfo", doc, new Object[] {Integer.valueOf(1), Boolean.TRUE});
        PAN_CtlRange size = page.getPageSize(null);
        assertEquals(40.0, size.width(), 0.0);
        assertEquals(30.0, size.height(), 0.0);
        server.fileClose(doc);
    }

    @Test
    public void rendersRegionScaledAsPng() throws Exception {
        DocID doc = server.fileOpen(new DocID("small.png"), null, null);
        RenderOptions options = new RenderOptions();
        options.setPage(1);
        options.setFormat("PNG");
        // The source is the top-left quarter, 20 by 15 of the 40 by 30 image, drawn into 80 by 60,
        // so each source pixel is scaled by 4 in each direction and the red pixel covers the
        // output's origin.
        options.setSource(new PAN_CtlRange(0, 0, 20, 15));
        options.setDestination(new PAN_CtlRange(0, 0, 80, 60));
        byte[] png = (byte[]) server.exec("fileRender", doc, new Object[] {options});
        BufferedImage out = ImageIO.read(new ByteArrayInputStream(png));
        assertEquals(80, out.getWidth());
        assertEquals(60, out.getHeight());
        assertEquals(0xff0000, out.getRGB(0, 0) & 0xffffff);
        server.fileClose(doc);
    }

    @Test
    public void savesMarkupAndReadsItBack() throws Exception {
        DocID doc = server.fileOpen(new DocID("small.png"), null, null);
        Property markup = new Property("Markup", new Property[] {new Property("CSI_DocName", "small.rev1")});
        byte[] data = {1, 2, 3, 4};
        // The server answers with the saved markup property, whose CSI_DocName must come back
        // unchanged, and stores the four bytes as small.rev1.mkp in the served folder.
        Property saved = (Property) server.exec("fileMarkupSave", doc, new Object[] {markup, data, Boolean.FALSE});
        assertEquals("small.rev1", saved.getSinglePropertyValue("CSI_DocName"));
        assertTrue(new File(folder.getRoot(), "small.rev1.mkp").isFile());

        // The folder is fresh for this class and only this test saves markup, so the list holds
        // exactly one entry; passing that entry back to fileMarkupOpen must return the same bytes.
        Property list = (Property) server.exec("fileMarkupGetList", doc, new Object[] {Boolean.FALSE});
        assertEquals(1, list.getChildrenWithName("Markup").length);
        byte[] read = (byte[]) server.exec("fileMarkupOpen", doc, new Object[] {list.getChildrenWithName("Markup")[0]});
        assertTrue(Arrays.equals(data, read));
        server.fileClose(doc);
    }

    @Test
    public void missingFileGivesRemoteError() throws Exception {
        // The server's failure reaches the caller as a VueRemoteException whose message names the
        // file; a successful open fails the test instead.
        try {
            server.fileOpen(new DocID("missing.png"), null, null);
            fail("opened a missing file");
        } catch (VueRemoteException expected) {
            assertTrue(expected.getMessage(), expected.getMessage().indexOf("missing.png") >= 0);
        }
    }
    /**
     * A connection whose server answers "work" first with a pending result (the id to poll), and
     * the poll for it with the final result.
     */
    private static final class PendingOnceConnection extends ConnectionBase {
        public void connect(String hostname) {}
        public void disconnect() {}
        public int getPort() { return 0; }

        /**
         * One response is built per request, in the same order, each carrying the channel and
         * request ids of its request.
         */
        protected ChannelResponse[] exec(ChannelRequest[] reqs) {
            ChannelResponse[] res = new ChannelResponse[reqs.length];
            for (int i = 0; i < reqs.length; i++) {
                ChannelRequest req = reqs[i];
                res[i] = new ChannelResponse(req.getChannelID(), req.getRequestID());
                if ("channelGetResponse".equals(req.getMethod())) {
                    res[i].setResult("done", true);
                } else {
                    res[i].setResult(new Long(req.getRequestID()), false);
                }
            }
            return res;
        }
    }

    @Test
    public void pendingResultIsPolledWithoutFurtherRequests() throws Exception {
        final PendingOnceConnection connection = new PendingOnceConnection();
        // The job is started before the call and cancelled after the caller ends or times out.
        connection.startJob(null);
        final Object[] answer = new Object[1];
        // exec runs on its own daemon thread so a poll loop that never ends cannot hang the test:
        // join waits at most 10 s, and a daemon thread does not keep the JVM alive.
        Thread caller = new Thread() {
            public void run() {
                try {
                    answer[0] = connection.exec(0, "work", null, null);
                } catch (VueRemoteException ex) {
                    answer[0] = ex;
                }
            }
        };
        caller.setDaemon(true);
        caller.start();
        caller.join(10000);
        connection.cancelJob();
        // answer holds "done" only when the pending id was polled and the final result returned; a
        // thrown VueRemoteException, or a timeout that leaves null, fails here.
        assertEquals("done", answer[0]);
    }
}
