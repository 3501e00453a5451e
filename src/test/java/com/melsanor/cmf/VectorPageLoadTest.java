package com.melsanor.cmf;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.melsanor.cmf.model.RecordStore;
import com.melsanor.cmf.records.LineRecord;
import com.melsanor.cmf.records.MetaRecord;
import com.melsanor.cmf.records.PolygonRecord;
import com.melsanor.cmf.records.RecordFactory;
import com.melsanor.cmf.records.RecordHeader;
import com.melsanor.cmf.records.RectangleRecord;
import com.melsanor.core.PAN_CtlPolygon;
import com.melsanor.core.PAN_CtlRange;
import com.melsanor.common.Configuration;
import com.melsanor.core.PAN_Line;
import com.melsanor.core.PAN_Rectangle;
import com.melsanor.core.PAN_VIEWPORT;
import com.melsanor.graphics2d.Graphics2DFactory;
import com.melsanor.io.ConvertedInputStream;
import com.melsanor.job.JobGroup;
import com.melsanor.util.Interruptable;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Arrays;

import org.junit.AfterClass;
import org.junit.Test;

/**
 * Loads a vector page band, built here in the layout the page store reads (byte-order magic,
 * attribute list headers, the band's records, band references, glyphs; little-endian), through
 * MetafileFactory into the record store and the display list, and checks the decoded records,
 * the range of the page, the extents of an entity and the pixels the display list paints. A band cut inside a record fails with an
 * EOFException.
 */
public class VectorPageLoadTest {

	/**
	 * Handle type 1 in the top byte and object 77 below, giving 0x0100004D, the entity that
	 * BEGINENTITY opens in band().
	 */
	private static final int ENTITY = (1 << 24) | 77;

	/**
	 * One job group serves all tests and is killed once they are done.
	 */
	private static final JobGroup JOBS = new JobGroup((JobGroup) null, "cmf test");

	@AfterClass
	public static void stopJobs() {
		JOBS.kill();
	}

	/** Little-endian writer. */
	private static final class Bytes {
		private final ByteArrayOutputStream out = new ByteArrayOutputStream();

		/**
		 * ByteArrayOutputStream.write keeps only the low 8 bits of each value.
		 */
		Bytes raw(int... values) {
			for (int v : values) {
				out.write(v);
			}
			return this;
		}

		Bytes ints(int... values) {
			ByteBuffer b = ByteBuffer.allocate(4 * values.length).order(ByteOrder.LITTLE_ENDIAN);
			for (int v : values) {
				b.putInt(v);
			}
			out.write(b.array(), 0, b.capacity());
			return this;
		}

		Bytes doubles(double... values) {
			ByteBuffer b = ByteBuffer.allocate(8 * values.length).order(ByteOrder.LITTLE_ENDIAN);
			for (double v : values) {
				b.putDouble(v);
			}
			out.write(b.array(), 0, b.capacity());
			return this;
		}

		/** A record header: tag (record state index), data size, flags (type bit exponent | packing). */
		Bytes header(int size, int flags) {
			// The header is nine bytes. size counts only the data written after it, e.g. 33 = 1
			// flags byte + 4 doubles for the packed line.
			return ints(0, size).raw(flags);
		}

		byte[] toByteArray() {
			return out.toByteArray();
		}
	}

	/**
	 * One band of band list 0, all records drawn with record state 0: a packed line (10,20)-(110,70); entity 77 holding an integer line
	 * (0,0)-(5,5); a closed triangle (50,-10) (120,40) (60,90).
	 */
	private static byte[] band() {
		Bytes b = new Bytes();
		// byte-order magic of little-endian data
		b.raw(0x5A, 0xA5);
		// eleven attribute list headers: one record state (id 0), the other lists empty
		b.ints(1, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0);
		// record state 0: colour 0x0000FF (red COLORREF), no alpha mask, no thickness, line style,
		// clip or fill (indices stored one up), layer 0, not filled
		b.ints(0x0000FF, 0, -1, 0, 0, 0, 0, 0, 0, 0, 0);
		// Record count: five records follow, and this count must match them.
		b.ints(5);
		// LINE, packed (0x20): flags 0x03 (end x and y present), from x, y, to x, y
		b.header(33, 0x20).raw(0x03).doubles(10, 20, 110, 70);
		// BEGINENTITY (type bit 28): handle type 1, object 77
		b.header(8, 28).ints(1, 77);
		// LINE, unpacked: flags 0, from x, y, to x, y as ints
		b.header(17, 0).raw(0x00).ints(0, 0, 5, 5);
		// ENDENTITY (type bit 29)
		b.header(8, 29).ints(1, 77);
		// POLY (type bit 1): point count, x y z points, closed flag
		b.header(77, 1).ints(3).doubles(50, -10, 0, 120, 40, 0, 60, 90, 0).raw(1);
		// no band references, no glyphs
		b.ints(0, 0);
		return b.toByteArray();
	}

	/** One band holding an unpacked RECT (type bit 2) from corner (10,20) to corner (40,80). */
	private static byte[] rectangleBand() {
		Bytes b = new Bytes();
		b.raw(0x5A, 0xA5);
		b.ints(1, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0);
		b.ints(0x0000FF, 0, -1, 0, 0, 0, 0, 0, 0, 0, 0);
		// One record, the rectangle.
		b.ints(1);
		// RECT, unpacked: x1, y1, x2, y2
		b.header(32, 2).doubles(10, 20, 40, 80);
		b.ints(0, 0);
		return b.toByteArray();
	}

	private static void load(Metafile store, byte[] data) throws IOException {
		ConvertedInputStream in = new ConvertedInputStream(new ByteArrayInputStream(data), true, true);
		store.load(0, 0, 1, in, in.isConverted(), null);
	}

	private static Metafile newStore() {
		Metafile store = MetafileFactory.createMetafile(JOBS);
		// The tests cast to RecordStore, so the factory must give one.
		assertTrue(store instanceof RecordStore);
		return store;
	}

	private static MetaRecord record(RecordStore store, int index, RecordFactory factory) throws IOException {
		// Returns null past the last record.
		RecordHeader header = store.getRecord(0).getEntry(0).findRecord(index, new RecordHeader());
		assertNotNull(header);
		return store.getRecordElement(0, 0, header, factory);
	}

	@Test
	public void bandRecordsComeBackWithTheirValues() throws IOException {
		Metafile metafile = newStore();
		load(metafile, band());
		RecordStore store = (RecordStore) metafile;
		assertEquals(1, store.getRecordCount());
		RecordFactory factory = new RecordFactory();

		MetaRecord first = record(store, 0, factory);
		assertTrue(first instanceof LineRecord);
		PAN_Line line = ((LineRecord) first).getLine();
		assertEquals(10, line.getX1(), 0);
		assertEquals(20, line.getY1(), 0);
		assertEquals(110, line.getX2(), 0);
		assertEquals(70, line.getY2(), 0);

		// BEGINENTITY and ENDENTITY take indices 1 and 3, so the unpacked line is index 2.
		MetaRecord third = record(store, 2, factory);
		assertTrue(third instanceof LineRecord);
		assertEquals(5, ((LineRecord) third).getLine().getY2(), 0);

		MetaRecord last = record(store, 4, factory);
		assertTrue(last instanceof PolygonRecord);
		PAN_CtlPolygon polygon = ((PolygonRecord) last).getPolygon();
		assertEquals(3, polygon.npoints);
		assertEquals(120, polygon.points[1].x, 0);
		assertEquals(90, polygon.points[2].y, 0);
		assertTrue(((PolygonRecord) last).isClosed());

		// The five records take indices 0 to 4.
		assertNull(store.getRecord(0).getEntry(0).findRecord(5, new RecordHeader()));
	}

	@Test
	public void unpackedRectangleKeepsItsCorners() throws IOException {
		Metafile metafile = newStore();
		load(metafile, rectangleBand());
		MetaRecord rect = record((RecordStore) metafile, 0, new RecordFactory());
		assertTrue(rect instanceof RectangleRecord);
		PAN_Rectangle r = ((RectangleRecord) rect).getRectangle();
		assertEquals(10, r.getX(), 0);
		assertEquals(20, r.getY(), 0);
		// Width and height come from the corners: 40 - 10 = 30 and 80 - 20 = 60.
		assertEquals(30, r.getWidth(), 0);
		assertEquals(60, r.getHeight(), 0);
	}

	@Test
	public void displayListGivesThePageRangeAndEntityExtents() throws Exception {
		Metafile store = newStore();
		load(store, band());
		DisplayList list = MetafileFactory.createDisplayList(store);
		assertNotNull(list);
		RenderState state = new RenderState();

		PAN_CtlRange range = list.getRange(state);
		assertNotNull(range);
		// min x 0 is the entity line's start. min y -10, max x 120 and max y 90 come from the
		// triangle.
		assertEquals(0, range.min.x, 0);
		assertEquals(-10, range.min.y, 0);
		assertEquals(120, range.max.x, 0);
		assertEquals(90, range.max.y, 0);

		// Only the entity's line (0,0)-(5,5) counts here.
		PAN_CtlRange[] extents = list.getControlRanges(new int[] { ENTITY }, state);
		assertEquals(1, extents.length);
		assertNotNull(extents[0]);
		assertEquals(0, extents[0].min.x, 0);
		assertEquals(5, extents[0].max.x, 0);
		assertEquals(5, extents[0].max.y, 0);
	}

	private static boolean redNear(BufferedImage image, int x, int y) {
		for (int dy = -1; dy <= 1; dy++) {
			for (int dx = -1; dx <= 1; dx++) {
				// A 3 by 3 neighbourhood tolerates a line landing a pixel off. Record state colour
				// 0x0000FF, red as a COLORREF, reads back as RGB 0xFF0000.
				if ((image.getRGB(x + dx, y + dy) & 0xFFFFFF) == 0xFF0000) {
					return true;
				}
			}
		}
		return false;
	}

	@Test
	public void displayListPaintsTheRecords() throws Exception {
		Metafile store = newStore();
		load(store, band());
		DisplayList list = MetafileFactory.createDisplayList(store);
		RenderState state = new RenderState();
		state.setConfiguration(new Configuration());
		state.setTargetViewports(new PAN_VIEWPORT[0]);
		state.setColorPalette(new int[] { 0xFFFFFF, 0x0000FF });
		state.setUserObject(new Object());
		// The Interruptable does nothing, so drawing is never paused or stopped.
		state.setInterruptable(new Interruptable() {
			public void suspend() {
			}

			public void resume() {
			}

			public void interrupt() {
			}

			public void checkState() {
			}
		});
		BufferedImage image = new BufferedImage(128, 128, BufferedImage.TYPE_INT_RGB);
		Graphics2D awt = image.createGraphics();
		awt.setColor(Color.white);
		// The ground is white, so untouched pixels read 0xFFFFFF in the checks below.
		awt.fillRect(0, 0, 128, 128);
		awt.setClip(0, 0, 128, 128);
		try {
			assertEquals(1, list.draw(Graphics2DFactory.createGraphics2D(awt), state));
		} finally {
			awt.dispose();
		}
		// middle of the packed line and of the triangle's first two edges
		assertTrue(redNear(image, 60, 45));
		// (50+120)/2 = 85 and (-10+40)/2 = 15.
		assertTrue(redNear(image, 85, 15));
		// (120+60)/2 = 90 and (40+90)/2 = 65.
		assertTrue(redNear(image, 90, 65));
		// the triangle is outlined, not filled (record state 0 sets no fill); nothing is drawn far
		// from the records
		assertEquals(0xFFFFFF, image.getRGB(80, 45) & 0xFFFFFF);
		assertEquals(0xFFFFFF, image.getRGB(20, 110) & 0xFFFFFF);
	}

	@Test
	public void bandCutInsideARecordFails() throws IOException {
		byte[] data = band();
		// cut inside the triangle's points
		byte[] cut = Arrays.copyOf(data, data.length - 40);
		Metafile metafile = newStore();
		try {
			load(metafile, cut);
			fail("a band cut inside a record must not load");
		} catch (EOFException expected) {
			// the band is not kept
		}
		// Entry 0 is null: nothing of the cut band stays in the store.
		assertNull(((RecordStore) metafile).getRecord(0).getEntry(0));
	}
}
