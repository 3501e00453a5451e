package com.melsanor.meta;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.melsanor.core.PAN_CtlRange;
import com.melsanor.graphics2d.CGraphics2D;
import com.melsanor.graphics2d.Graphics2DFactory;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Arrays;

import org.junit.Test;

/**
 * Plays small metafiles, built here in the EMF and WMF record layouts (little-endian), into a
 * graphics over an image and checks the pixels the records paint; a metafile cut inside a record
 * fails with an IOException.
 */
public class MetafilePlayTest {

	/**
	 * Colours as read back with alpha masked off.
	 */
	private static final int SIZE = 100;
	private static final int RED = 0xFF0000;
	private static final int WHITE = 0xFFFFFF;

	/** Little-endian record writer. */
	private static final class Bytes {
		private final ByteArrayOutputStream out = new ByteArrayOutputStream();

		/**
		 * Each value is written as 4 little-endian bytes.
		 */
		Bytes ints(int... values) {
			ByteBuffer b = ByteBuffer.allocate(4 * values.length).order(ByteOrder.LITTLE_ENDIAN);
			for (int v : values) {
				b.putInt(v);
			}
			out.write(b.array(), 0, b.capacity());
			return this;
		}

		/**
		 * Each value is cut to 16 bits, so values such as 0xF800 fit.
		 */
		Bytes shorts(int... values) {
			ByteBuffer b = ByteBuffer.allocate(2 * values.length).order(ByteOrder.LITTLE_ENDIAN);
			for (int v : values) {
				b.putShort((short) v);
			}
			out.write(b.array(), 0, b.capacity());
			return this;
		}

		byte[] toByteArray() {
			return out.toByteArray();
		}
	}

	/**
	 * An EMF of 100 x 100 device units: a solid red brush (COLORREF 0x000000FF), the stock null
	 * pen, and the rectangle (10,10)-(50,30).
	 */
	private static byte[] redRectangleEmf() {
		Bytes b = new Bytes();
		// EMR_HEADER: type, size, bounds, frame, signature, version, bytes, records, handles and
		// reserved, description count and offset, palette entries, device pixels, millimetres
		b.ints(1, 88, 0, 0, 100, 100, 0, 0, 2646, 2646, 0x464D4520, 0x10000, 180, 6);
		// 14 ints, 2 shorts and 7 ints make the 88 bytes the header declares. The file totals 88 +
		// 24 + 12 + 12 + 24 + 20 = 180 bytes in 6 records.
		b.shorts(2, 0);
		b.ints(0, 0, 0, 100, 100, 26, 26);
		// EMR_CREATEBRUSHINDIRECT: handle 1, BS_SOLID, red, no hatch
		b.ints(39, 24, 1, 0, 0x000000FF, 0);
		// EMR_SELECTOBJECT: the brush, then the stock null pen
		b.ints(37, 12, 1);
		// With the high bit set, the index names a stock object rather than a created handle.
		b.ints(37, 12, 0x80000008);
		// EMR_RECTANGLE: inclusive corners
		b.ints(43, 24, 10, 10, 50, 30);
		// EMR_EOF: no palette entries
		b.ints(14, 20, 0, 16, 20);
		return b.toByteArray();
	}

	/**
	 * The red rectangle EMF with a world transform before the rectangle: a quarter turn
	 * (x' = -y, y' = x) then 60 units to the right.
	 */
	private static byte[] rotatedRectangleEmf() {
		byte[] plain = redRectangleEmf();
		// The rectangle record starts at 88 + 24 + 12 + 12 = 136.
		int beforeRectangle = 88 + 24 + 12 + 12;
		ByteBuffer b = ByteBuffer.allocate(plain.length + 32).order(ByteOrder.LITTLE_ENDIAN);
		b.put(plain, 0, beforeRectangle);
		// EMR_SETWORLDTRANSFORM: eM11, eM12, eM21, eM22, eDx, eDy
		b.putInt(35).putInt(32).putFloat(0f).putFloat(1f).putFloat(-1f).putFloat(0f).putFloat(60f).putFloat(0f);
		b.put(plain, beforeRectangle, plain.length - beforeRectangle);
		return b.array();
	}

	/**
	 * A WMF with window origin (0,0) and extent 100 x 100: a solid red brush, a null pen and the
	 * rectangle (10,10)-(50,30).
	 */
	private static byte[] redRectangleWmf() {
		Bytes b = new Bytes();
		// header: type 1, header size 9 words, version, file size (words), objects, max record
		b.shorts(1, 9, 0x300).ints(0).shorts(2).ints(8).shorts(0);
		// META_SETWINDOWORG (y, x) and META_SETWINDOWEXT (height, width)
		b.ints(5).shorts(0x020B, 0, 0);
		b.ints(5).shorts(0x020C, 100, 100);
		// META_CREATEBRUSHINDIRECT: BS_SOLID, red, hatch
		b.ints(7).shorts(0x02FC, 0).ints(0x000000FF).shorts(0);
		// META_SELECTOBJECT: object 0
		b.ints(4).shorts(0x012D, 0);
		// META_CREATEPENINDIRECT: PS_NULL, width, (unused word), colour
		b.ints(8).shorts(0x02FA, 5, 0, 0).ints(0);
		// META_SELECTOBJECT: object 1
		b.ints(4).shorts(0x012D, 1);
		// META_RECTANGLE: bottom, right, top, left
		b.ints(7).shorts(0x041B, 30, 50, 10, 10);
		// META_EOF
		b.ints(3).shorts(0);
		return b.toByteArray();
	}

	private static BufferedImage play(int type, byte[] data) throws IOException, InterruptedException {
		BufferedImage image = new BufferedImage(SIZE, SIZE, BufferedImage.TYPE_INT_RGB);
		Graphics2D awt = image.createGraphics();
		awt.setColor(Color.white);
		awt.fillRect(0, 0, SIZE, SIZE);
		// a component graphics always comes clipped to the area being painted
		awt.setClip(0, 0, SIZE, SIZE);
		CGraphics2D g = Graphics2DFactory.createGraphics2D(awt);
		Metafile metafile = MetaFactory.createMetafile(type);
		metafile.setFile(data, 1);
		try {
			// The target range equals the image size, so one device unit maps to one pixel.
			metafile.play(g, new PAN_CtlRange(0, 0, SIZE, SIZE), new PlayOptions());
		} finally {
			awt.dispose();
		}
		return image;
	}

	private static int rgb(BufferedImage image, int x, int y) {
		return image.getRGB(x, y) & 0xFFFFFF;
	}

	@Test
	public void emfRectangleIsFilledWithTheSelectedBrush() throws Exception {
		Metafile emf = MetaFactory.createMetafile(MetaFactory.EMF);
		emf.setFile(redRectangleEmf(), 1);
		assertTrue(emf.isFileHeaderValid());

		BufferedImage image = play(MetaFactory.EMF, redRectangleEmf());
		assertEquals(RED, rgb(image, 30, 20));
		assertEquals(RED, rgb(image, 12, 12));
		// This pixel is just inside the inclusive corner (50,30).
		assertEquals(RED, rgb(image, 48, 28));
		assertEquals(WHITE, rgb(image, 5, 5));
		assertEquals(WHITE, rgb(image, 30, 40));
		assertEquals(WHITE, rgb(image, 70, 20));
	}

	@Test
	public void emfIsMappedOntoTheTargetRange() throws Exception {
		byte[] data = redRectangleEmf();
		BufferedImage image = new BufferedImage(SIZE, SIZE, BufferedImage.TYPE_INT_RGB);
		Graphics2D awt = image.createGraphics();
		awt.setColor(Color.white);
		awt.fillRect(0, 0, SIZE, SIZE);
		Metafile metafile = MetaFactory.createMetafile(MetaFactory.EMF);
		metafile.setFile(data, 1);
		// the 100 x 100 device bounds land on the left half, at half scale
		metafile.play(Graphics2DFactory.createGraphics2D(awt), new PAN_CtlRange(0, 0, 50, 50), new PlayOptions());
		awt.dispose();
		// At half scale the rectangle covers (5..25, 5..15). (30,20) lies inside the full-size
		// rectangle but outside the halved one.
		assertEquals(RED, rgb(image, 15, 10));
		assertEquals(WHITE, rgb(image, 30, 20));
	}

	@Test
	public void emfWorldTransformMovesTheDrawing() throws Exception {
		BufferedImage image = play(MetaFactory.EMF, rotatedRectangleEmf());
		// (10..51, 10..31) turns into (29..50, 10..51)
		assertEquals(RED, rgb(image, 40, 45));
		assertEquals(RED, rgb(image, 35, 15));
		assertEquals(WHITE, rgb(image, 25, 20));
		assertEquals(WHITE, rgb(image, 80, 20));
	}

	/**
	 * The EMF header of the red rectangle EMF, then a solid red pen, MoveToEx (10,10), a
	 * PolyBezierTo along y = 10 ending at (50,10), and a LineTo (50,50) that starts where the
	 * curve ended.
	 */
	private static byte[] bezierToEmf() {
		Bytes b = new Bytes();
		b.out.write(redRectangleEmf(), 0, 88);
		// EMR_CREATEPEN: handle 1, PS_SOLID, width (1,0), red
		b.ints(38, 28, 1, 0, 1, 0, 0x000000FF);
		b.ints(37, 12, 1);
		// EMR_MOVETOEX
		b.ints(27, 16, 10, 10);
		// EMR_POLYBEZIERTO: bounds, 3 points
		b.ints(5, 52, 10, 10, 50, 10, 3, 20, 10, 40, 10, 50, 10);
		// EMR_LINETO
		b.ints(54, 16, 50, 50);
		b.ints(14, 20, 0, 16, 20);
		return b.toByteArray();
	}

	@Test
	public void emfPolyBezierToMovesTheCurrentPosition() throws Exception {
		BufferedImage image = play(MetaFactory.EMF, bezierToEmf());
		// (30,10) lies on the curve along y = 10.
		assertEquals(RED, rgb(image, 30, 10));
		// the line starts at the end of the curve, not at the MoveToEx point
		assertEquals(RED, rgb(image, 50, 30));
		assertEquals(WHITE, rgb(image, 30, 30));
	}

	/**
	 * The EMF header of the red rectangle EMF, then a StretchDIBits of a 4 x 4 bitmap of 16 bits
	 * per pixel with bitfields (5-6-5 masks after the info header), every pixel red, onto
	 * (10,10)-(50,50).
	 */
	private static byte[] bitfieldsBitmapEmf() {
		Bytes b = new Bytes();
		b.out.write(redRectangleEmf(), 0, 88);
		// EMR_STRETCHDIBITS: bounds, destination origin, source origin and size, bitmap info
		// offset and size, bits offset and size, usage, SRCCOPY, destination size
		b.ints(81, 80 + 52 + 32, 10, 10, 49, 49, 10, 10, 0, 0, 4, 4, 80, 52, 132, 32, 0, 0x00CC0020, 40, 40);
		// BITMAPINFOHEADER: BI_BITFIELDS, then the red, green and blue masks
		b.ints(40, 4, 4).shorts(1, 16).ints(3, 32, 0, 0, 0, 0);
		b.ints(0xF800, 0x07E0, 0x001F);
		for (int i = 0; i < 16; i++) {
			// Every pixel equals the red mask, so it decodes to full red.
			b.shorts(0xF800);
		}
		b.ints(14, 20, 0, 16, 20);
		return b.toByteArray();
	}

	@Test
	public void emfBitfieldsBitmapIsDrawnWithItsMasks() throws Exception {
		BufferedImage image = play(MetaFactory.EMF, bitfieldsBitmapEmf());
		assertEquals(RED, rgb(image, 30, 30));
		assertEquals(RED, rgb(image, 15, 45));
		assertEquals(WHITE, rgb(image, 70, 70));
	}

	/**
	 * The EMF header of the red rectangle EMF, then a red background, SaveDC, a blue background,
	 * RestoreDC and an opaque ExtTextOutW without characters over (10,10)-(50,30).
	 */
	private static byte[] restoredBackgroundEmf() {
		Bytes b = new Bytes();
		b.out.write(redRectangleEmf(), 0, 88);
		// EMR_SETBKCOLOR red, EMR_SAVEDC, EMR_SETBKCOLOR blue, EMR_RESTOREDC -1
		b.ints(25, 12, 0x000000FF);
		b.ints(33, 8);
		b.ints(25, 12, 0x00FF0000);
		// -1 restores the state saved most recently.
		b.ints(34, 12, -1);
		// EMR_EXTTEXTOUTW: bounds, graphics mode, scales, reference, no characters, string offset,
		// ETO_OPAQUE, rectangle, advances offset
		b.ints(84, 76, 10, 10, 50, 30, 1, 0, 0, 10, 10, 0, 0, 2, 10, 10, 50, 30, 0);
		b.ints(14, 20, 0, 16, 20);
		return b.toByteArray();
	}

	@Test
	public void emfRestoreDcBringsBackTheBackgroundColor() throws Exception {
		BufferedImage image = play(MetaFactory.EMF, restoredBackgroundEmf());
		// Blue here would mean the restore did not bring the red back.
		assertEquals(RED, rgb(image, 30, 20));
	}

	@Test
	public void wmfRectangleIsFilledWithTheSelectedBrush() throws Exception {
		Metafile wmf = MetaFactory.createMetafile(MetaFactory.WMF);
		wmf.setFile(redRectangleWmf(), 0);
		assertTrue(wmf.isFileHeaderValid());

		BufferedImage image = play(MetaFactory.WMF, redRectangleWmf());
		assertEquals(RED, rgb(image, 30, 20));
		assertEquals(WHITE, rgb(image, 5, 5));
		assertEquals(WHITE, rgb(image, 30, 40));
	}

	@Test
	public void wmfSetPixelColorsOnlyThatPixel() throws Exception {
		byte[] plain = redRectangleWmf();
		// The 18-byte header and two 10-byte window records come before the insertion point.
		int afterExtents = 18 + 10 + 10;
		ByteBuffer b = ByteBuffer.allocate(plain.length + 14).order(ByteOrder.LITTLE_ENDIAN);
		b.put(plain, 0, afterExtents);
		// META_SETPIXEL: green, y, x
		b.putInt(7).putShort((short) 0x041F).putInt(0x0000FF00).putShort((short) 80).putShort((short) 80);
		b.put(plain, afterExtents, plain.length - afterExtents);
		BufferedImage image = play(MetaFactory.WMF, b.array());
		assertEquals(0x00FF00, rgb(image, 80, 80));
		assertEquals(RED, rgb(image, 30, 20));
	}

	@Test
	public void notAMetafileIsRejected() {
		Metafile emf = MetaFactory.createMetafile(MetaFactory.EMF);
		// Each reader is handed the other format's bytes.
		emf.setFile(redRectangleWmf(), 1);
		assertFalse(emf.isFileHeaderValid());
		Metafile wmf = MetaFactory.createMetafile(MetaFactory.WMF);
		wmf.setFile(redRectangleEmf(), 1);
		assertFalse(wmf.isFileHeaderValid());
	}

	@Test
	public void emfCutInsideARecordFails() throws Exception {
		byte[] full = redRectangleEmf();
		// cut 8 bytes into the rectangle record (after its type and size)
		int cut = 88 + 24 + 12 + 12 + 8 + 8;
		try {
			play(MetaFactory.EMF, Arrays.copyOf(full, cut));
			fail("a truncated record must fail");
		} catch (IOException expected) {
			// the record reader runs out of data
		}
	}

	@Test
	public void emfRecordLongerThanItsSizeFails() throws Exception {
		byte[] data = redRectangleEmf();
		// the rectangle record declares 16 bytes but its reader takes 24
		ByteBuffer.wrap(data).order(ByteOrder.LITTLE_ENDIAN).putInt(88 + 24 + 12 + 12 + 4, 16);
		try {
			play(MetaFactory.EMF, data);
			fail("a record read past its size must fail");
		} catch (IOException expected) {
			assertTrue(expected.getMessage().contains("Corrupted"));
		}
	}

	@Test
	public void wmfCutInsideARecordFails() throws Exception {
		byte[] full = redRectangleWmf();
		try {
			// The EOF record takes 6 of the 10 bytes removed, so the 14-byte rectangle record
			// loses its last 4.
			play(MetaFactory.WMF, Arrays.copyOf(full, full.length - 10));
			fail("a truncated record must fail");
		} catch (IOException expected) {
			// the record reader runs out of data
		}
	}
}
