/*
 * Decodes an uncompressed bitmap from a stream into an AWT Image. The stream holds an optional
 * file header, then the info header, then either direct 24 or 32 bit pixels or a palette followed
 * by 1, 2, 4 or 8 bit indices. Every public read goes through readImage, which checks the headers,
 * picks a reader by bit count and leaves the result for getImage. Rows are stored bottom-up, so
 * each reader fills the raster from its last row upward. A requested constant alpha and an
 * optional color key are applied as pixels or palette entries are built.
 */
package com.melsanor.wmf;

import com.melsanor.io.ConvertedInputStream;
import com.melsanor.util.Messages;

import java.awt.Image;
import java.awt.Point;
import java.awt.image.BufferedImage;
import java.awt.image.ColorModel;
import java.awt.image.DirectColorModel;
import java.awt.image.IndexColorModel;
import java.awt.image.WritableRaster;
import java.io.IOException;
import java.io.InputStream;

/**
 * WmfDib - This class is used to read a Device-Independent Bitmap.
 */
public class WmfDib {

    /**
     * Alpha 255 as a byte; blendAlpha leaves a source alpha unchanged when the foreground equals
     * this.
     */
    private static final byte OPAQUE = (byte) 255;

    private DIBFileHeader fileHeader = new DIBFileHeader();

    private BitmapHeader  infoHeader = new BitmapHeader();

    /**
     * Only the read overload that takes a color key passes this flag on; the others pass false.
     */
    private boolean transparent = true;

    /**
     * Null until a read succeeds; readImage clears it before decoding.
     */
    private Image image = null;

    private static final boolean DEBUG = false;

    /**
     * default constructor.
     */
    public WmfDib() {
        fileHeader = new DIBFileHeader();
        infoHeader = new BitmapHeader();
    }

    /**
     * set the size of the bitmap header
     */
    public WmfDib(int width, int height) {
        this();
        infoHeader.imageWidth = width;
        infoHeader.imageHeight = height;
    }


    /**
     * sets if the bitmap is transparent
     */
    public void setTransparent(boolean transparent) {
        this.transparent = transparent;
    }

    /**
     * returns if bitmap is transparent
     */
    private boolean getTransparent() {
        return transparent;
    }

    public Image getImage() {
        return image;
    }

    /**
     * Bits per pixel.
     */
    public int getBitCount() {
        return infoHeader.bitsPerPixel;
    }

    /**
     * Number of colors in color table.
     */
    public int getColorsUsed() {
        return infoHeader.colorsUsed;
    }

    /**
     * returns compression flag; only 0 (uncompressed) is supported.
     */
    public int getCompression() {
        return infoHeader.compression;
    }

    /**
     * Number of bytes in the image data.
     */
    public int getImageSize() {
        return infoHeader.imageSize;
    }

    /**
     * Image width.
     */
    public int getWidth() {
        return infoHeader.imageWidth;
    }

    /**
     * Image height.
     */
    public int getHeight() {
        return infoHeader.imageHeight;
    }

    /**
     * Read the image from the stream.
     */
    public void read (ConvertedInputStream in, boolean hasHeader)
        throws IOException {
        // Every read overload passes opaque true, so palette alpha bytes are forced to 255 before
        // they are blended with the requested alpha.
        readImage(in, null, hasHeader, true, 0, false, true, OPAQUE);
    }

    /**
     * Read the image from the stream.
     */
    public void read (ConvertedInputStream in, boolean hasHeader, int colorKey,
                      byte opacity) throws IOException {
        // The color key and opacity apply here, and transparency follows setTransparent.
        readImage(in, null, hasHeader, true, colorKey, getTransparent(), true, opacity);
    }

    /**
     * Read the image of a given size from the stream.
     */
    public void read(ConvertedInputStream in, Point imageSize,
                         boolean hasHeader) throws IOException {
        // imageSize gives the raster size in pixels; rows of the stream beyond its height are read
        // and dropped.
        readImage(in, imageSize, hasHeader, true, 0, false, true, OPAQUE);
    }

    /**
     * Read the image from the stream specifying if the image needs to be aligned
     * on 4-byte boundaries.
     */
    public void read(ConvertedInputStream in, boolean hasHeader,
        boolean needsAlignment) throws IOException {
        // With needsAlignment false, indexed rows are read without padding to 4 bytes; the 24 and
        // 32 bit readers ignore the flag.
        readImage(in, null, hasHeader, needsAlignment, 0, false, true, OPAQUE);
    }

    /**
     * Read the image from the stream.
     */
    private void readImage (ConvertedInputStream in, Point imageSize,
                            boolean hasHeader, boolean needsAlignment,
                            int colorKey, boolean transparent, boolean opaque, byte alpha)
        throws IOException {

        // The file header is read only when the caller says it is present, and dataOffset is
        // checked only then.
        if (hasHeader) {
            /*
             * Read the file header, which is the bitmapfileheader.
             */
            fileHeader.read(in);
        }

        infoHeader.read(in);

        // the image data must follow the 14 byte file header, a 40 byte info header and the palette
        long paletteEntries = 0;
        // Paletted depths need at least 2 to the bit count entries. For 8 bit with colorsUsed 0
        // that is 256 entries, so 54 + 4*256 = 1078 is the only accepted offset; for 24 and 32 bit
        // it is 54.
        if (getBitCount() == 1 || getBitCount() == 2 || getBitCount() == 4 || getBitCount() == 8) {
            paletteEntries = Math.max((long) getColorsUsed(), 1L << getBitCount());
        }
        if (hasHeader && fileHeader.dataOffset != 54L + 4L * paletteEntries) {
            throw new IOException ("Offset and header sizes differ");
        }

        if (getCompression() != 0) {
            throw new IOException("Uncompressed images only!!");
        }

        // Rejects a negative width or height, or a pixel count that overflows int, before any
        // buffer is sized.
        checkedSize(getWidth(), getHeight());

        image = null;
        int shift = 0;
        // shift is log2 of pixels per byte: 1 bit packs 8 pixels (shift 3), 2 bit packs 4, 4 bit
        // packs 2 and 8 bit packs 1.
        switch (getBitCount()) {
        case 1:  /* Indexed */
            shift = 3;
            break;

        case 2:
            shift = 2;
            break;

        case 4:
            shift = 1;
            break;

        case 8:  /* Indexed */
            shift = 0;
            break;

        case 24: /* Full color */
            image = readRgbImage(in, imageSize, alpha, colorKey, transparent);
            break;

        case 32:
            image = read32BitImage(in, imageSize, alpha, colorKey, transparent);
            break;

        default:
           throw new IOException ("Unsupported bpp = " + getBitCount());
        }

        // The indexed depths leave image null after the switch, which sends them to
        // readIndexedImage with the shift chosen above.
        if (image == null) {
            image = readIndexedImage(in, getWidth(), getHeight(), getColorsUsed(),
                                     shift, needsAlignment, imageSize, colorKey,
                                     transparent, opaque, alpha);
        }
    }

    /**
     * Read RGB image format from the input stream
     */
    private BufferedImage readRgbImage(InputStream in, Point imageSize, byte alpha, int colorKey,
                                       boolean transparent) throws IOException {
        ColorModel colorModel;
        WritableRaster r;
        // alpha is a signed byte, so the shift sign-extends it; the mask keeps only the top byte,
        // so (byte)255 gives 0xff000000.
        int rgbAlpha = (alpha << 24) & 0xff000000;
        int rgbColorKey = colorKey & 0x00ffffff;

        int imgsize = getImageSize();
        // imgsize only decides whether to decode: when the image size and width*height are both
        // zero, the method returns null.
        if (imgsize == 0) {
            imgsize = getHeight() * getWidth();
        }
        if (imgsize == 0) {
            return null;
        }

        // A fully opaque image without a color key uses a 24-bit model with no alpha; otherwise
        // the default ARGB model carries both the alpha and the key.
        if (alpha == OPAQUE && transparent == false) {
            colorModel = new DirectColorModel(24, 0x00FF0000,0x0000FF00,0x000000FF,0);
        } else {
            colorModel = ColorModel.getRGBdefault();
        }

        // Rows of 3-byte pixels are padded to a multiple of 4 bytes; width 5 gives 15 bytes and
        // (15+3)>>2<<2 = 16.
        long stride = (3L * getWidth()) + 3;
        int srcStride = checkedSize((stride >> 2) << 2, 1); /* Equivalent to /4*4   */

        int height = getHeight();
        int width = getWidth();
        byte source[] = new byte[srcStride];
        int rc;

        int imgW = width;
        int imgH = height;
        if (imageSize != null) {
            imgW = imageSize.x;
            imgH = imageSize.y;
        }
        r = colorModel.createCompatibleWritableRaster(imgW, imgH);
        // Rows are read from the bottom of the image upward, so the first row in the stream fills
        // raster row height-1.
        for (int i=height-1; i>=0; i--) {
            rc = readFully(in, source, 0, source.length);
            if (rc != srcStride) {
                throw new IOException ("Expecting " + srcStride +
                                       " bytes, got " + rc +
                                       " at line " + (height -  i ));
            }
            // Rows past the requested height are still read, so the stream stays positioned at the
            // next row, and are then skipped.
            if (i >= imgH) { continue; }
            int curPos = 0;
            int sz = 1;
            int pixels[] = new int[sz];
            for (int col=0; col<imgW; col++) { /* Flip image for 1st quadrant */
                // Pixel bytes are stored blue, green, red and are reassembled here into 0xRRGGBB.
                int b = (source[curPos+2]&0xff) << 16 | (source[curPos+1]&0xff) << 8 | (source[curPos] & 0xff);
                pixels[0] = b;
                // When transparent, pixels that match the key keep alpha 0 and so are transparent in the ARGB model.
                if (!transparent || pixels[0] != rgbColorKey) {
                    pixels[0] |= rgbAlpha;
                }
                r.setDataElements(col, i, pixels);
                curPos += 3;
            }
        }
        return new BufferedImage(colorModel, r, false, null);
    }

    /**
     * Read a 32 bpp image
     */
    private BufferedImage read32BitImage(InputStream in, Point imageSize, byte alpha,
                                         int colorKey, boolean transparent) throws IOException {

        ColorModel colorModel;
        WritableRaster r;

        int imgsize = getImageSize();
        if (imgsize == 0) {
            imgsize = getHeight() * getWidth();
        }
        if (imgsize == 0) {
            return null;
        }

        colorModel = ColorModel.getRGBdefault();

        // 32-bit rows are 4 bytes per pixel and so already a multiple of 4, so no padding is
        // added.
        int srcStride = checkedSize(4L, getWidth());

        int height = getHeight();
        int width = getWidth();
        byte source[] = new byte[srcStride];
        int rc;

        int imgW = width;
        int imgH = height;
        if (imageSize != null) {
            imgW = imageSize.x;
            imgH = imageSize.y;
        }
        r = colorModel.createCompatibleWritableRaster(imgW, imgH);

        for (int i=height-1; i>=0; i--) {
            rc = readFully(in, source, 0, source.length);
            if (rc != source.length) {
                throw new IOException ("Expecting " + source.length +
                                       " bytes, got " + rc +
                                       " at line " + (height -  i ));
            }
            if (i >= imgH) { continue; }
            int curPos = 0;
            int sz = 1;
            int pixels[] = new int[sz];
            for (int col=0; col<imgW; col++) { /* Flip image for 1st quadrant */
                byte a = (byte) (source[curPos+3] & 0xff);
                // Stream bytes are blue, green, red, alpha and are assembled here as 0xAARRGGBB.
                int b = (a << 24) | (source[curPos+2]&0xff) << 16 | (source[curPos+1]&0xff) << 8 | (source[curPos] & 0xff);
                // The key is compared with the whole 32-bit value, alpha included; a match keeps
                // that alpha, sets the color bits to white and skips blending.
                if (b == colorKey) {
                    pixels[0] = b | 0x00ffffff; /* color key matched: make the color white */
                } else {
                    // Other pixels have their stored alpha blended with the requested one.
                    a = blendAlpha(alpha, a);
                    pixels[0] = (b & 0x00ffffff) | ((a & 0x000000ff) << 24);
                }
                r.setDataElements(col, i, pixels);
                curPos += 4;
            }
        }
        return new BufferedImage(colorModel, r, false, null);
    }

    /**
     * Returns the minimum palette length for a shift: 8>>shift bits per pixel give 1<<bits
     * entries, so shift 1 (4 bits) gives 16 and shift 3 gives 2.
     */
    private static final int paletteSize(int shift) {
        int paletteSize = (8 >> shift);
        if (paletteSize < 1) {
            paletteSize = 0;
        }
        return (1 << paletteSize);

    }

    private static ColorModel readPalette(InputStream in, int paletteSize, int shift,
                                          int colorKey, boolean transparent,
                                          boolean opaque, byte alpha) throws IOException {
        // A palette shorter than the minimum for its depth, including colorsUsed 0, is widened so
        // every index has an entry; the extra entries are also read from the stream.
        paletteSize = paletteSize < paletteSize(shift) ? paletteSize(shift) : paletteSize;
        byte paletteBuffer[] = readPaletteEntries(in, paletteSize, opaque, alpha);
        ColorModel colorModel = null;
        int transparencyPixel = -1;

        // The key lookup runs on the already reordered palette, so the key's red, green and blue
        // bytes line up with the entries.
        if (transparent) {
            transparencyPixel = findColorIndex(colorKey, paletteBuffer);
        }

        // Without a transparent index the model relies on each entry's alpha; with one, that index
        // is fully transparent.
        if (transparencyPixel < 0) {
            colorModel = new IndexColorModel((8 >> shift), paletteSize,
                                             paletteBuffer, 0, true);
        } else {
            colorModel = new IndexColorModel((8 >> shift), paletteSize,
                                             paletteBuffer, 0, true,
                                             transparencyPixel);
        }
        return colorModel;
    }

    /**
     * Returns the first entry whose red, green and blue bytes equal the key's, ignoring alpha, or
     * -1 when none match.
     */
    private static int findColorIndex(int colorKey, byte[] palette) {
        byte key[] = new byte[3];
        key[0] = (byte) ((colorKey & 0x00ff0000) >> 16);
        key[1] = (byte) ((colorKey & 0x0000ff00) >> 8);
        key[2] = (byte) (colorKey & 0x000000ff);
        int colorIndex = -1;
        for (int i = 0; i < palette.length; i += 4) {
            if (key[0] == palette[i] &&
                key[1] == palette[i + 1] &&
                key[2] == palette[i + 2]) {
                colorIndex = i / 4;
                break;
            }
        }
        return colorIndex;
    }

    /**
     * Read a pallete-based image from the stream
     */
    private static BufferedImage readIndexedImage(InputStream in, int width, int height,
                                           int paletteSize, int shift,
                                           boolean needsAlignment,
                                           Point imageSize, int colorKey, boolean transparent,
                                           boolean opaque, byte alpha) throws IOException {

        if (shift >= 4 || shift < 0) {
            throw new IOException("Invalid shift " + shift);
        }
        ColorModel colorModel = readPalette(in, paletteSize, shift, colorKey, transparent, opaque, alpha);
        // indexMask is pixels per byte minus one: 7 for 1 bit, 1 for 4 bit and 0 for 8 bit.
        int indexMask = (1 << shift) - 1;
        // Row bytes round up to whole bytes; width 10 at 1 bit gives (10+7)>>3 = 2, and alignment
        // then raises it to 4.
        long rowLength = ((long) width + indexMask) >> shift;
        if (needsAlignment) {
            rowLength = ((rowLength + 3) >> 2) << 2;
        }
        byte buffer[] = new byte[checkedSize(rowLength, height)];
        int length = (int) rowLength;
        // Fills buffer bottom-up at rowLength stride, so buffer row 0 ends up as the top of the
        // image.
        readPixelRows(in, buffer, length, height);
        int bitsPerPixel;
        if (shift != 0) {
            // unpack several pixels per byte into one byte per pixel
            bitsPerPixel = 8 >> shift;
            int valueMask = (1 << bitsPerPixel) - 1;
            int shifts[] = new int[indexMask+1];
            for (int x = 0; x <= indexMask; x++) {
                // Leftmost pixels sit in the high bits: at 1 bit the shifts run from 7 down to 0,
                // and at 4 bit they are 4 and 0.
                shifts[x] = (indexMask - x) * bitsPerPixel;
            }
            byte buffer2[] = new byte[checkedSize(width, height)];
            int outIndex = 0;
            for (int y = 0; y < height; y++) {
                int rowStart = y * length;
                for (int x = 0; x < width; x++) {
                    // The shift sign-extends the byte, but valueMask keeps only the index bits.
                    buffer2[outIndex++] = (byte)
                        ((buffer[rowStart + (x >> shift)] >> shifts[x & indexMask]) & valueMask);
                }

            }
            // After unpacking, each row holds exactly width indices with no padding.
            length = width;
            buffer = buffer2;
        }

        // A requested imageSize replaces the raster size used below.
        if (imageSize != null) {
            width = imageSize.x;
            height = imageSize.y;
        }
        WritableRaster r = colorModel.createCompatibleWritableRaster(width, height);

        // A single bulk copy works only when rows have no padding. Otherwise the first width bytes
        // of each row are copied one row at a time, as for 8 bit width 10 with aligned rows of 12.
        if (width == length) {
            r.setDataElements(0, 0, width, height, buffer);
        } else {
            byte sample[] = new byte[width];
            for (int row = 0; row < height; row++) {
                System.arraycopy(buffer, row * length, sample, 0, width);
                r.setDataElements(0, row, width, 1, sample);
            }
        }
        return new BufferedImage(colorModel, r, false, null);
    }

    private static final byte[] readPaletteEntries(InputStream in,
                                                   int paletteSize, boolean opaque, byte alpha) throws IOException {
        // Each entry is 4 bytes, read as blue, green, red and a fourth byte.
        byte paletteBuffer[] = new byte[paletteSize * 4];
        int rc = readFully(in, paletteBuffer, 0, paletteBuffer.length);
        if (rc != paletteBuffer.length) {
            throw new IOException("Error while reading pallete: expecting "
                                  + paletteBuffer.length + " bytes, got " + rc);
        }

        for (int k = 0; k < paletteBuffer.length; k += 4) {
            // With opaque set, the fourth byte becomes 255 before blending, so the requested alpha
            // alone decides palette opacity.
            if (opaque) {
                paletteBuffer[k+3] = OPAQUE;
            }
            paletteBuffer[k+3] = blendAlpha(alpha, paletteBuffer[k+3]);

            // Swapping bytes 0 and 2 turns blue, green, red into the red, green, blue order that
            // IndexColorModel reads from an interleaved array.
            byte b = paletteBuffer[k];
            paletteBuffer[k] = paletteBuffer[k + 2];
            paletteBuffer[k + 2] = b;
        }
        return paletteBuffer;
    }

    private static final void readPixelRows(InputStream in, byte buffer[],
                                      int length, int imageHeight) throws IOException {
        // Stream rows are bottom-up, so the first row read lands at the last buffer row.
        for (int scanline = imageHeight - 1; scanline >= 0; scanline--) {
            int rc = readFully(in, buffer, scanline * length, length);
            if (rc != length) {
                throw new IOException(
                    "Error while reading image data: expecting "
                    + length + " bytes, got "
                    + rc + " at line " + (imageHeight - scanline - 1)
                    + "/" + imageHeight
                    );
            }
        }
    }

    /**
     * read <len> bytes from an InputStream
     */
    private static int readFully(InputStream in, byte[] b, int offset, int len)
        throws IOException {
        // A single read may return fewer bytes than asked, and the loop below keeps reading until
        // len bytes arrive.
        int got = in.read(b, offset, len);
        // End of stream on the first read is logged and reported as 0 bytes; the callers then
        // throw on the short count.
        if (got < 0) {
            Messages.error ("DIBImage.streamRead:  Error reading data: " +
                                "unexpected EOF");
            got = 0;
        } else if (got != len) {
            int needed = len - got;
            int n = 0;
            // Trace: with len 10, a first read of 4 gives needed 6; a read of 3 brings got to 7
            // and needed to 3; a read of 3 then ends the loop with got 10.
            do {
                needed -= n;
                n = in.read(b, offset + got, needed);
                // End of stream partway through is logged, and the partial count is returned.
                if (n < 0) {
                    Messages.error ("DIBImage.streamRead:  Error while reading " +
                                       "image data: expecting "
                                       + len + " bytes, got " + got);
                    return got;
                }
                got += n;
            } while(n != needed);
        }
        return got;
    }

    /**
     * Returns count * unit as an array size, or throws if either value is
     * negative or the result does not fit in an int.
     */
    private static int checkedSize(long count, long unit) throws IOException {
        // Both operands are range-checked before multiplying, so the long product is exact; 70000
        // x 70000 is rejected because it exceeds Integer.MAX_VALUE.
        if (count < 0 || unit < 0 || count > Integer.MAX_VALUE
            || unit > Integer.MAX_VALUE || count * unit > Integer.MAX_VALUE) {
            throw new IOException("Invalid image data size: " + count + " x " + unit);
        }
        return (int) (count * unit);
    }

    /**
     * Blend the fgnd alpha value with the src pixel value
     */
    private static byte blendAlpha(byte fgndAlpha, byte srcAlpha) {
        // An opaque foreground leaves the source alpha unchanged, and an opaque source takes the
        // foreground alpha. Otherwise the two are multiplied with integer division, so 128 and 200
        // give 25600/255 = 100.
        if (fgndAlpha != OPAQUE) {
            if (srcAlpha == OPAQUE) {
                srcAlpha = fgndAlpha;
            } else {
                int a1 = srcAlpha & 0xff;
                int a2 = fgndAlpha & 0xff;
                int alpha = (a1 * a2) / 255;
                srcAlpha = (byte)(alpha & 0xff);
            }
        }
        return srcAlpha;
    }

}
