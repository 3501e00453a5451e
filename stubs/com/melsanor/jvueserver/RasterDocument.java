// Stand-in for the document server: one open raster document of the document folder, read with
// javax.imageio (every image of the file is a page), and rendered as the client asks: the source
// range of the page (in pixels, y down) scaled onto the destination size, turned and flipped about
// the page centre, encoded as PNG or JPEG bytes that the client decodes. A page is in pixels at the
// resolution its image metadata gives, else at the common screen resolution. A transparent render
// (mode 0x100000, or any render of a document opened as an overlay, whose page the client loads
// with its document's modes) has no background fill and leaves the page's background pixels
// (those of the background colour) transparent.
package com.melsanor.jvueserver;

import com.melsanor.core.PAN_CtlDimensions;
import com.melsanor.core.PAN_CtlFileInfo;
import com.melsanor.core.PAN_CtlPoint;
import com.melsanor.core.PAN_CtlRange;
import com.melsanor.core.RenderOptions;
import com.melsanor.core.VueRemoteException;

import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.geom.AffineTransform;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.Iterator;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import javax.imageio.ImageIO;
import javax.imageio.ImageReader;
import javax.imageio.metadata.IIOMetadata;
import javax.imageio.metadata.IIOMetadataFormatImpl;
import javax.imageio.stream.ImageInputStream;

class RasterDocument extends ServedDocument {

    /** The render mode of a transparent render (no background fill), as the client asks for overlays. */
    private static final int TRANSPARENT = 0x100000;

    private final String format;
    private final int[][] sizes;
    private final int[] depths;
    private final double[][] resolutions;
    private int cachedPage = 0;
    private BufferedImage cachedImage;

    /**
     * Reads the page count and sizes; a file that javax.imageio cannot read is refused.
     */
    RasterDocument(File file) throws IOException {
        super(file);
        ImageInputStream in = ImageIO.createImageInputStream(getFile());
        if (in == null) {
            throw new VueRemoteException("Cannot read " + getFile().getName());
        }
        try {
            Iterator<ImageReader> readers = ImageIO.getImageReaders(in);
            if (!readers.hasNext()) {
                throw new VueRemoteException("Unsupported document type: " + getFile().getName()
                        + " (the stand-in document server serves raster images, .cmf band streams and .mesh streams)");
            }
            ImageReader reader = readers.next();
            try {
                reader.setInput(in);
                format = reader.getFormatName().toUpperCase();
                int count = reader.getNumImages(true);
                sizes = new int[count][];
                depths = new int[count];
                resolutions = new double[count][];
                for (int i = 0; i < count; i++) {
                    sizes[i] = new int[] {reader.getWidth(i), reader.getHeight(i)};
                    depths[i] = reader.getRawImageType(i) != null
                            ? reader.getRawImageType(i).getColorModel().getPixelSize() : 24;
                    resolutions[i] = resolution(reader.getImageMetadata(i));
                }
            } finally {
                reader.dispose();
            }
        } finally {
            in.close();
        }
    }

    int pageCount() {
        return sizes.length;
    }

    /**
     * The x and y resolution (dots per inch) of the image's standard metadata (its pixel size in
     * millimetres), else the common screen resolution.
     */
    private static double[] resolution(IIOMetadata metadata) {
        double[] dpi = {SCREEN_DPI, SCREEN_DPI};
        if (metadata == null || !metadata.isStandardMetadataFormatSupported()) return dpi;
        Element root = (Element) metadata.getAsTree(IIOMetadataFormatImpl.standardMetadataFormatName);
        String[] names = {"HorizontalPixelSize", "VerticalPixelSize"};
        for (int i = 0; i < 2; i++) {
            NodeList nodes = root.getElementsByTagName(names[i]);
            if (nodes.getLength() == 0) continue;
            try {
                double mm = Double.parseDouble(((Element) nodes.item(0)).getAttribute("value"));
                if (mm > 0) dpi[i] = 25.4 / mm;
            } catch (NumberFormatException ex) {
                // no usable value: the screen resolution stays
            }
        }
        return dpi;
    }

    /**
     * The file and page description of a page; the page range is the image in pixels.
     */
    void describePage(PAN_CtlFileInfo info, int page) {
        int w = sizes[page - 1][0];
        int h = sizes[page - 1][1];
        info.setDescription(format + " image");
        info.setType(1);
        PAN_CtlRange range = new PAN_CtlRange(0, 0, w, h);
        info.setPageSize(range);
        info.setDefaultExtents(range);
        info.setTightExtents(range);
        info.setCoordinates(range);
        info.setDimensions(new PAN_CtlDimensions(w, h));
        info.setColorDepth((short) depths[page - 1]);
        info.setNumDisplayLists(1);
        // pixels (units 0) at the image's resolution
        info.getInsertion().units = 0;
        info.getInsertion().dpi = new PAN_CtlPoint(resolutions[page - 1][0], resolutions[page - 1][1]);
    }

    /**
     * Renders the requested region of a page as PNG (or JPEG for the "JPG" format) bytes.
     */
    byte[] render(RenderOptions options) throws IOException {
        if (options == null || options.getSource() == null || options.getDestination() == null) {
            throw new VueRemoteException("Render needs a source and a destination range");
        }
        int pageNumber = options.getPage() < 1 ? getPage() : options.getPage();
        BufferedImage image = pageImage(pageNumber);
        PAN_CtlRange src = options.getSource();
        PAN_CtlRange dst = options.getDestination();
        int outW = (int) Math.round(Math.abs(dst.width()));
        int outH = (int) Math.round(Math.abs(dst.height()));
        if (outW < 1 || outH < 1 || src.width() == 0 || src.height() == 0) {
            throw new VueRemoteException("Empty render range");
        }

        // page -> destination: scale and move the source onto the destination, then turn and
        // flip about the destination point of the page centre, as the client's view transform
        double sx = dst.width() / src.width();
        double sy = dst.height() / src.height();
        AffineTransform at = new AffineTransform();
        at.preConcatenate(AffineTransform.getScaleInstance(sx, sy));
        at.preConcatenate(AffineTransform.getTranslateInstance(dst.min.x - src.min.x * sx, dst.min.y - src.min.y * sy));
        double angle = Math.toRadians(options.getRotationAngle());
        int flip = options.getFlip();
        if (angle != 0 || flip != 0) {
            PAN_CtlRange pageSize = options.getPageSize() != null ? options.getPageSize()
                    : new PAN_CtlRange(0, 0, image.getWidth(), image.getHeight());
            double[] c = {(pageSize.min.x + pageSize.max.x) / 2, (pageSize.min.y + pageSize.max.y) / 2};
            at.transform(c, 0, c, 0, 1);
            at.preConcatenate(AffineTransform.getTranslateInstance(-c[0], -c[1]));
            at.preConcatenate(AffineTransform.getRotateInstance(-angle));
            at.preConcatenate(AffineTransform.getScaleInstance((flip & 1) != 0 ? -1 : 1, (flip & 2) != 0 ? -1 : 1));
            at.preConcatenate(AffineTransform.getTranslateInstance(c[0], c[1]));
        }
        // the returned image starts at the destination's corner
        at.preConcatenate(AffineTransform.getTranslateInstance(-Math.min(dst.min.x, dst.max.x), -Math.min(dst.min.y, dst.max.y)));

        boolean transparent = options.isModeEnabled(TRANSPARENT) || getDocID().isOverlay();
        BufferedImage out = new BufferedImage(outW, outH, transparent ? BufferedImage.TYPE_INT_ARGB : BufferedImage.TYPE_INT_RGB);
        Graphics2D g = out.createGraphics();
        try {
            if (!transparent) {
                g.setColor(options.getBackgroundColor());
                g.fillRect(0, 0, outW, outH);
            }
            g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
            g.drawImage(image, at, null);
        } finally {
            g.dispose();
        }
        if (transparent) {
            int background = options.getBackgroundColor().getRGB() & 0xFFFFFF;
            for (int y = 0; y < outH; y++) {
                for (int x = 0; x < outW; x++) {
                    if ((out.getRGB(x, y) & 0xFFFFFF) == background) out.setRGB(x, y, 0);
                }
            }
        }
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        // JPEG holds no transparency, so a transparent render is always PNG
        String type = !transparent && "JPG".equalsIgnoreCase(options.getFormat()) ? "jpeg" : "png";
        if (!ImageIO.write(out, type, bytes)) {
            throw new VueRemoteException("No " + type + " writer");
        }
        return bytes.toByteArray();
    }

    /**
     * Decodes a page; the last decoded page is kept for the following tiles.
     */
    private synchronized BufferedImage pageImage(int pageNumber) throws IOException {
        checkPage(pageNumber);
        if (cachedPage != pageNumber) {
            ImageInputStream in = ImageIO.createImageInputStream(getFile());
            if (in == null) {
                throw new VueRemoteException("Cannot read " + getFile().getName());
            }
            try {
                Iterator<ImageReader> readers = ImageIO.getImageReaders(in);
                if (!readers.hasNext()) {
                    throw new VueRemoteException("Cannot read " + getFile().getName());
                }
                ImageReader reader = readers.next();
                try {
                    reader.setInput(in);
                    cachedImage = reader.read(pageNumber - 1);
                    cachedPage = pageNumber;
                } finally {
                    reader.dispose();
                }
            } finally {
                in.close();
            }
        }
        return cachedImage;
    }
}
