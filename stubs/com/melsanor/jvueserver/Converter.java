// Stand-in for the document server: file conversion. The formats offered for a raster document are
// the image writers of javax.imageio here, one PAN_Format each (raster type 1, module "PCRS_" and
// the writer's first file suffix, the colour depths 1, 8 and 24 that the writer encodes, the
// multi-page hint when it writes sequences). A conversion renders the pages asked with the
// document's own render (the input range at the scale or size of the options, on white) in the
// colour depth asked and writes them with the writer of the chosen module. Vector and 3D pages are
// drawn by the client, not by the stand-in: no format is offered for them and converting them fails.
package com.melsanor.jvueserver;

import com.melsanor.core.ConvertOptions;
import com.melsanor.core.ConvertOptions2D;
import com.melsanor.core.PAN_CtlRange;
import com.melsanor.core.PAN_Format;
import com.melsanor.core.RenderOptions;
import com.melsanor.core.VueRemoteException;

import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import javax.imageio.IIOImage;
import javax.imageio.ImageIO;
import javax.imageio.ImageTypeSpecifier;
import javax.imageio.ImageWriter;
import javax.imageio.spi.IIORegistry;
import javax.imageio.spi.ImageWriterSpi;
import javax.imageio.stream.ImageOutputStream;

class Converter {

    /** The format hint the convert dialog reads as "writes several pages". */
    private static final int MULTI_PAGE = 128;
    private static final int[] DEPTHS = {1, 8, 24};
    private static final int[] IMAGE_TYPES = {
        BufferedImage.TYPE_BYTE_BINARY, BufferedImage.TYPE_BYTE_GRAY, BufferedImage.TYPE_INT_RGB};

    /**
     * fileGetConvertFormats: the image formats written here, for a raster document; none for the
     * others.
     */
    static PAN_Format[] formats(ServedDocument doc) throws IOException {
        List<PAN_Format> formats = new ArrayList<PAN_Format>();
        for (Iterator<ImageWriterSpi> i = writers(); doc instanceof RasterDocument && i.hasNext(); ) {
            ImageWriterSpi spi = i.next();
            List<Integer> depths = new ArrayList<Integer>();
            for (int d = 0; d < DEPTHS.length; d++) {
                if (spi.canEncodeImage(ImageTypeSpecifier.createFromBufferedImageType(IMAGE_TYPES[d]))) {
                    depths.add(DEPTHS[d]);
                }
            }
            int[] colorDepths = new int[depths.size()];
            for (int d = 0; d < colorDepths.length; d++) colorDepths[d] = depths.get(d);
            String name = "";
            for (String n : spi.getFormatNames()) if (n.length() > name.length()) name = n.toUpperCase();
            boolean multiPage = spi.createWriterInstance().canWriteSequence();
            formats.add(new PAN_Format(name, module(spi), spi.getFileSuffixes()[0], 1,
                    multiPage ? MULTI_PAGE : 0, 0, 0, colorDepths, null));
        }
        return formats.toArray(new PAN_Format[formats.size()]);
    }

    /**
     * fileConvert: the pages from..to of the document, written in the format of the options.
     */
    static byte[] convert(ServedDocument doc, ConvertOptions options) throws IOException {
        ImageWriterSpi spi = null;
        for (Iterator<ImageWriterSpi> i = writers(); options != null && i.hasNext(); ) {
            ImageWriterSpi next = i.next();
            if (module(next).equalsIgnoreCase(options.getFormat())) spi = next;
        }
        if (!(options instanceof ConvertOptions2D) || spi == null) {
            throw new VueRemoteException("The stand-in document server cannot convert to "
                    + (options == null ? null : options.getFormat()));
        }
        ConvertOptions2D o = (ConvertOptions2D) options;
        ImageWriter writer = spi.createWriterInstance();
        if (o.getToPage() > o.getFromPage() && !writer.canWriteSequence()) {
            throw new VueRemoteException(options.getFormat() + " holds one page only");
        }
        int type = -1;
        for (int d = 0; d < DEPTHS.length; d++) {
            boolean encodes = spi.canEncodeImage(ImageTypeSpecifier.createFromBufferedImageType(IMAGE_TYPES[d]));
            if (encodes && (o.getColorDepth() == -1 || o.getColorDepth() == DEPTHS[d])) type = IMAGE_TYPES[d];
        }
        if (type == -1) {
            throw new VueRemoteException(options.getFormat() + " has no colour depth " + o.getColorDepth());
        }

        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        ImageOutputStream out = ImageIO.createImageOutputStream(bytes);
        try {
            writer.setOutput(out);
            boolean sequence = writer.canWriteSequence();
            if (sequence) writer.prepareWriteSequence(null);
            for (int page = o.getFromPage(); page <= o.getToPage(); page++) {
                IIOImage image = new IIOImage(page(doc, o, page, type), null, null);
                if (sequence) writer.writeToSequence(image, null);
                else writer.write(image);
            }
            if (sequence) writer.endWriteSequence();
        } finally {
            out.close();
            writer.dispose();
        }
        return bytes.toByteArray();
    }

    /**
     * One page rendered by the document: the whole page (extents) or the input range, at the
     * scale factor (scale type 1) or at the width and height in pixels.
     */
    private static BufferedImage page(ServedDocument doc, ConvertOptions2D o, int page, int type) throws IOException {
        PAN_CtlRange range = o.getArea() == 0 || o.getInputRange() == null
                ? doc.fileInfo(page).getPageSize() : o.getInputRange();
        double scale = o.getScaleFactor() / 100.0;
        int w = (int) Math.round(o.getScaleType() == 1 ? Math.abs(range.width()) * scale : o.getWidth());
        int h = (int) Math.round(o.getScaleType() == 1 ? Math.abs(range.height()) * scale : o.getHeight());
        RenderOptions render = new RenderOptions();
        render.setPage(page);
        render.setSource(range);
        render.setDestination(new PAN_CtlRange(0, 0, w, h));
        render.setBackground(0xffffff);
        BufferedImage rendered = ImageIO.read(new ByteArrayInputStream(doc.render(render)));
        BufferedImage image = new BufferedImage(rendered.getWidth(), rendered.getHeight(), type);
        Graphics2D g = image.createGraphics();
        try {
            g.drawImage(rendered, 0, 0, null);
        } finally {
            g.dispose();
        }
        return image;
    }

    private static Iterator<ImageWriterSpi> writers() {
        return IIORegistry.getDefaultInstance().getServiceProviders(ImageWriterSpi.class, true);
    }

    private static String module(ImageWriterSpi spi) {
        return "PCRS_" + spi.getFileSuffixes()[0].toUpperCase();
    }
}
