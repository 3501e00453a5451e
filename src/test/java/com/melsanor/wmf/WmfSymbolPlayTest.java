package com.melsanor.wmf;

import static org.junit.Assert.assertEquals;

import com.melsanor.core.PAN_CtlRange;
import com.melsanor.graphics2d.Graphics2DFactory;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

import org.junit.Test;

/**
 * Plays a small WMF, built here in the record layout (little-endian), the way a markup symbol
 * does, into a graphics over an image and checks the pixels it paints.
 */
public class WmfSymbolPlayTest {

	private static final int SIZE = 100;
	private static final int RED = 0xFF0000;
	private static final int WHITE = 0xFFFFFF;

	/**
	 * Window origin (0,0) and extent 100 x 100, the window scaled by 1/2 (so to 50 x 50), a solid
	 * red brush, a null pen and the rectangle (10,10)-(30,20).
	 */
	private static byte[] scaledWindowWmf() {
		ByteBuffer b = ByteBuffer.allocate(200).order(ByteOrder.LITTLE_ENDIAN);
		// header: type 1, header size 9 words, version, file size (words), objects, max record
		b.putShort((short) 1).putShort((short) 9).putShort((short) 0x300).putInt(0).putShort((short) 2).putInt(8).putShort((short) 0);
		// META_SETWINDOWORG (y, x), META_SETWINDOWEXT (height, width)
		b.putInt(5).putShort((short) 0x020B).putShort((short) 0).putShort((short) 0);
		b.putInt(5).putShort((short) 0x020C).putShort((short) 100).putShort((short) 100);
		// META_SCALEWINDOWEXT: y denominator, y numerator, x denominator, x numerator
		b.putInt(7).putShort((short) 0x0410).putShort((short) 2).putShort((short) 1).putShort((short) 2).putShort((short) 1);
		// META_CREATEBRUSHINDIRECT: BS_SOLID, red, hatch; META_SELECTOBJECT 0
		b.putInt(7).putShort((short) 0x02FC).putShort((short) 0).putInt(0x000000FF).putShort((short) 0);
		b.putInt(4).putShort((short) 0x012D).putShort((short) 0);
		// META_CREATEPENINDIRECT: PS_NULL, width, (unused word), colour; META_SELECTOBJECT 1
		b.putInt(8).putShort((short) 0x02FA).putShort((short) 5).putShort((short) 0).putShort((short) 0).putInt(0);
		b.putInt(4).putShort((short) 0x012D).putShort((short) 1);
		// META_RECTANGLE: bottom, right, top, left
		b.putInt(7).putShort((short) 0x041B).putShort((short) 20).putShort((short) 30).putShort((short) 10).putShort((short) 10);
		// META_EOF
		b.putInt(3).putShort((short) 0);
		byte[] data = new byte[b.position()];
		b.flip();
		b.get(data);
		return data;
	}

	@Test
	public void scaleWindowExtentsScalesTheWindow() {
		BufferedImage image = new BufferedImage(SIZE, SIZE, BufferedImage.TYPE_INT_RGB);
		Graphics2D awt = image.createGraphics();
		awt.setColor(Color.white);
		awt.fillRect(0, 0, SIZE, SIZE);
		// a page range with y running down keeps the metafile's y running down too
		WmfReader reader = WmfParser.parse(scaledWindowWmf(), new PAN_CtlRange(0, SIZE, SIZE, 0));
		reader.draw(Graphics2DFactory.createGraphics2D(awt), new PAN_CtlRange(0, 0, SIZE, SIZE), null, false, false);
		awt.dispose();
		// the halved window doubles the drawing: (10,10)-(30,20) lands on (20,20)-(60,40)
		assertEquals(RED, image.getRGB(40, 30) & 0xFFFFFF);
		assertEquals(WHITE, image.getRGB(12, 12) & 0xFFFFFF);
	}
}
