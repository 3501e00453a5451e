package com.melsanor.meta.dib;

import java.awt.Color;
import java.awt.Image;
import java.awt.Point;
import java.awt.image.BufferedImage;
import java.io.DataInput;
import java.io.IOException;

/**
 * A device-independent bitmap read from a metafile: optional BITMAPFILEHEADER (14 bytes), the
 * BITMAPINFOHEADER (or 12-byte core header), the colour table (RGBQUADs, or 16-bit palette
 * indices for DIB_PAL_COLORS) and the uncompressed pixel rows (bottom-up when the height is
 * positive, each row padded to 4 bytes).
 */
public class DibBitmap {
    /**
     * Header sizes in bytes; any size of 40 or more is read as BITMAPINFOHEADER followed by extra
     * bytes.
     */
    private static final int FILE_HEADER_SIZE = 14;
    private static final int CORE_HEADER_SIZE = 12;
    private static final int INFO_HEADER_SIZE = 40;

    private int width;
    private int height;
    private int bitCount;
    private int compression;
    private int redMask;
    private int greenMask;
    private int blueMask;
    private int colorsUsed;
    private int[] colors = new int[0];
    private BufferedImage image;

    /**
     * Reads a whole DIB with an RGB colour table.
     */
    public void read(DataInput in, boolean hasFileHeader) throws IOException {
        readRgbColors(in, hasFileHeader);
    }

    /**
     * Reads a whole DIB with an RGB colour table, keeping only <code>size</code> pixels (or all
     * when null).
     */
    public void read(DataInput in, Point size, boolean hasFileHeader) throws IOException {
        readHeader(in, hasFileHeader);
        readColorTable(in, false);
        readBits(in, size, false);
    }

    /**
     * Reads a whole DIB whose colour table holds RGBQUAD entries.
     */
    public void readRgbColors(DataInput in, boolean hasFileHeader) throws IOException {
        read(in, null, hasFileHeader);
    }

    /**
     * Reads a whole DIB whose colour table holds 16-bit indices into the logical palette; with no
     * palette at hand an index gives the grey of that level.
     */
    public void readPalColors(DataInput in, boolean hasFileHeader) throws IOException {
        readHeader(in, hasFileHeader);
        readColorTable(in, true);
        readBits(in, null, false);
    }

    /**
     * Reads the bitmap header (after the file header when there is one).
     */
    public void readHeader(DataInput in, boolean hasFileHeader) throws IOException {
        if (hasFileHeader) {
            in.skipBytes(FILE_HEADER_SIZE);
        }
        // The first field of either header is its own size, and that picks the layout.
        int headerSize = in.readInt();
        if (headerSize == CORE_HEADER_SIZE) {
            width = in.readUnsignedShort();
            // The core header holds 16-bit sizes; the height stays signed so that a negative value
            // still means top-down rows.
            height = in.readShort();
            in.readShort(); // planes
            bitCount = in.readShort();
            compression = 0;
            colorsUsed = 0;
            return;
        }
        if (headerSize < INFO_HEADER_SIZE) {
            throw new IOException("Invalid DIB header size: " + headerSize);
        }
        width = in.readInt();
        height = in.readInt();
        in.readShort(); // planes
        bitCount = in.readShort();
        compression = in.readInt();
        in.readInt(); // image size
        in.readInt(); // x pixels per meter
        in.readInt(); // y pixels per meter
        colorsUsed = in.readInt();
        in.readInt(); // important colors
        int extra = headerSize - INFO_HEADER_SIZE;
        // With bitfields (3) the three masks follow the 40 bytes; in longer headers they belong to
        // the extension, so they are subtracted from the bytes to skip, never going below 0.
        if (compression == 3 && (bitCount == 16 || bitCount == 32)) {
            redMask = in.readInt();
            greenMask = in.readInt();
            blueMask = in.readInt();
            extra = Math.max(0, extra - 12);
        }
        in.skipBytes(extra);
        // The long cast keeps Math.abs(Integer.MIN_VALUE) from staying negative and passing the
        // check.
        if (width < 0 || width > 0x8000 || Math.abs((long) height) > 0x8000) {
            throw new IOException("Invalid DIB size: " + width + " x " + height);
        }
    }

    /**
     * Reads the colour table of the bitmap whose header was read: RGBQUAD entries, or 16-bit
     * palette indices when <code>paletteIndices</code> is set.
     */
    public void readColorTable(DataInput in, boolean paletteIndices) throws IOException {
        int count = colorsUsed;
        // A zero count means the full table for depths up to 8 bits; 4 bits gives 16 entries, and
        // deeper bitmaps get no table.
        if (count == 0 && bitCount <= 8) {
            count = 1 << bitCount;
        }
        if (count < 0 || count > 256 && bitCount <= 8) {
            throw new IOException("Invalid DIB colour count: " + count);
        }
        colors = new int[count];
        for (int i = 0; i < count; i++) {
            if (paletteIndices) {
                // Only the low byte of the index is kept, and it becomes a grey: index 0x0080
                // gives 0xFF808080.
                int level = in.readUnsignedShort() & 0xFF;
                colors[i] = 0xFF000000 | (level << 16) | (level << 8) | level;
            } else {
                int b = in.readUnsignedByte();
                int g = in.readUnsignedByte();
                int r = in.readUnsignedByte();
                in.readUnsignedByte();
                // RGBQUAD is stored as blue, green, red, reserved; the reserved byte is dropped
                // and alpha is forced opaque.
                colors[i] = 0xFF000000 | (r << 16) | (g << 8) | b;
            }
        }
    }

    /**
     * Reads the pixel rows of the bitmap whose header and colours were read, keeping only
     * <code>size</code> pixels when given.
     */
    public void readBits(DataInput in, Point size, boolean ignored) throws IOException {
        if (compression != 0 && compression != 3) {
            throw new IOException("Compressed DIB not supported: " + compression);
        }
        int rows = Math.abs(height);
        // Rows are padded to 4 bytes: width 10 at 24 bits is 240 bits, so (240 + 31) / 32 * 4 = 32
        // bytes.
        int stride = ((width * bitCount + 31) / 32) * 4;
        byte[] row = new byte[stride];
        int imgW = size != null ? Math.min(size.x, width) : width;
        int imgH = size != null ? Math.min(size.y, rows) : rows;
        BufferedImage img = (imgW > 0 && imgH > 0)
            ? new BufferedImage(imgW, imgH, BufferedImage.TYPE_INT_ARGB) : null;
        for (int r = 0; r < rows; r++) {
            // Every row is read, even past the crop, so the stream always ends after the pixel
            // data.
            in.readFully(row);
            // A positive height stores the bottom row first.
            int y = height > 0 ? rows - 1 - r : r;
            if (img == null || y >= imgH) {
                continue;
            }
            for (int x = 0; x < imgW; x++) {
                img.setRGB(x, y, pixel(row, x));
            }
        }
        image = img;
    }

    private int pixel(byte[] row, int x) throws IOException {
        switch (bitCount) {
            case 1:
                // The leftmost pixel sits in the high bit of each byte; 4-bit pixels likewise take
                // the high nibble first.
                return color((row[x >> 3] >> (7 - (x & 7))) & 1);
            case 4:
                return color((row[x >> 1] >> ((x & 1) == 0 ? 4 : 0)) & 0xF);
            case 8:
                return color(row[x] & 0xFF);
            case 16: {
                int v = (row[2 * x] & 0xFF) | ((row[2 * x + 1] & 0xFF) << 8);
                if (compression == 3) {
                    return masked(v);
                }
                int r = (v >> 10) & 0x1F, g = (v >> 5) & 0x1F, b = v & 0x1F;
                // The default 16-bit layout is 5-5-5; each channel is shifted left by 3, so 31
                // becomes 248.
                return 0xFF000000 | ((r << 3) << 16) | ((g << 3) << 8) | (b << 3);
            }
            case 24:
                return 0xFF000000 | ((row[3 * x + 2] & 0xFF) << 16) | ((row[3 * x + 1] & 0xFF) << 8)
                    | (row[3 * x] & 0xFF);
            case 32:
                if (compression == 3) {
                    return masked((row[4 * x] & 0xFF) | ((row[4 * x + 1] & 0xFF) << 8)
                        | ((row[4 * x + 2] & 0xFF) << 16) | ((row[4 * x + 3] & 0xFF) << 24));
                }
                return 0xFF000000 | ((row[4 * x + 2] & 0xFF) << 16) | ((row[4 * x + 1] & 0xFF) << 8)
                    | (row[4 * x] & 0xFF);
            default:
                throw new IOException("Unsupported DIB bit count: " + bitCount);
        }
    }

    private int color(int index) {
        // Indices beyond the colour table draw opaque black instead of failing.
        return index < colors.length ? colors[index] : 0xFF000000;
    }

    private int masked(int v) {
        return 0xFF000000 | (channel(v, redMask) << 16) | (channel(v, greenMask) << 8)
            | channel(v, blueMask);
    }

    private static int channel(int v, int mask) {
        // Taken as unsigned so that masks using bit 31 shift and divide correctly.
        long m = mask & 0xFFFFFFFFL;
        if (m == 0) {
            return 0;
        }
        int shift = Long.numberOfTrailingZeros(m);
        long max = m >>> shift;
        long val = ((v & 0xFFFFFFFFL) & m) >>> shift;
        // Scales the channel to 0..255: mask 0xF800 gives shift 11 and max 31, so a value of 31
        // becomes 255.
        return (int) (val * 255 / max);
    }

    /**
     * Makes the pixels of the given colour transparent.
     */
    public void setTransparentColor(Color color) {
        if (image == null || color == null) {
            return;
        }
        // Alpha is ignored in the comparison; matching pixels become fully transparent 0.
        int rgb = color.getRGB() & 0xFFFFFF;
        for (int y = 0; y < image.getHeight(); y++) {
            for (int x = 0; x < image.getWidth(); x++) {
                if ((image.getRGB(x, y) & 0xFFFFFF) == rgb) {
                    image.setRGB(x, y, 0);
                }
            }
        }
    }

    public Image getImage() {
        return image;
    }

    public int getWidth() {
        return width;
    }

    /**
     * A negative (top-down) height is reported as its magnitude.
     */
    public int getHeight() {
        return Math.abs(height);
    }

    public int getBitCount() {
        return bitCount;
    }
}
