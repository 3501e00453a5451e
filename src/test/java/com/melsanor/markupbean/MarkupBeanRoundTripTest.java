/*
 * Builds markups through MarkupBean, writes them with writeMarkup and reads the bytes into a
 * second, freshly set up bean, then compares the loaded entities with the originals. Other tests
 * here cover damaged files, rollback after undo, moving a group under a page transform, selecting
 * with the mouse, painting into an image, and whether the markup converters close the file they
 * open. Each test builds its own beans, so no state is shared between tests.
 */
package com.melsanor.markupbean;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.melsanor.core.PAN_Arc;
import com.melsanor.core.PAN_CtlFileInfo;
import com.melsanor.core.PAN_CtlPoint;
import com.melsanor.core.PAN_CtlPolygon;
import com.melsanor.core.PAN_CtlRange;
import com.melsanor.core.PAN_Rectangle;
import com.melsanor.core.ViewState;
import com.melsanor.graphics.TransformPair;
import com.melsanor.graphics2d.Transform2D;
import com.melsanor.markupbean.convert.FileParser;
import com.melsanor.markupbean.convert.InformativeParser;
import com.melsanor.markupbean.convert.MarkupArchiveParser;
import com.melsanor.markupbean.convert.RocketReviewParser;
import com.melsanor.markupbean.convert.TeamcenterParser;

import java.awt.Canvas;
import java.awt.Color;
import java.awt.Graphics;
import java.awt.image.BufferedImage;
import java.awt.event.InputEvent;
import java.awt.event.MouseEvent;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Assume;
import org.junit.Test;

/** Markups made through MarkupBean are written to a markup file and read back into the same entities. */
public class MarkupBeanRoundTripTest {

    /**
     * Tolerance for coordinates, widths and measured values compared after a save and load.
     */
    private static final double EPS = 1e-6;

    /** A bean set up as a view does it: page size, base file info and the profile defaults (font). */
    private static MarkupBean newBean() {
        // No view component: these beans are only written, read or painted through
        // paint(Graphics).
        MarkupBean bean = new MarkupBean(null, "tester");
        // A 1000 by 800 page starting at the origin.
        bean.setPageSize(new PAN_CtlRange(new PAN_CtlPoint(0, 0), new PAN_CtlPoint(1000, 800)));
        // Zero offset, unit scale and 96 dpi in both axes, identical for the writing and the
        // reading bean, so coordinates are compared between beans set up the same way.
        PAN_CtlFileInfo.Ins info = new PAN_CtlFileInfo.Ins();
        info.offset = new PAN_CtlPoint(0, 0);
        info.scale = new PAN_CtlPoint(1, 1);
        info.dpi = new PAN_CtlPoint(96, 96);
        bean.setBaseFileInfo(info);
        bean.loadProfile();
        return bean;
    }

    /**
     * Flattens the layers in order and each layer's entities in order; the tests rely on this
     * order matching the order the entities were added.
     */
    private static List<MarkupEntity> entitiesOf(Markup markup) {
        List<MarkupEntity> result = new ArrayList<MarkupEntity>();
        for (MarkupLayer layer : markup.getLayers()) {
            result.addAll(Arrays.asList(layer.getEntities()));
        }
        return result;
    }

    private static byte[] save(MarkupBean bean) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // Failing here stops the test at a failed write, before a later read can fail on a
        // half-written file.
        assertTrue(bean.writeMarkup(out));
        return out.toByteArray();
    }

    /**
     * Compares both corners within EPS, because the values are doubles that went through a file.
     */
    private static void assertSameRange(PAN_CtlRange expected, PAN_CtlRange actual) {
        assertEquals(expected.min.x, actual.min.x, EPS);
        assertEquals(expected.min.y, actual.min.y, EPS);
        assertEquals(expected.max.x, actual.max.x, EPS);
        assertEquals(expected.max.y, actual.max.y, EPS);
    }

    @Test
    public void savedMarkupLoadsBackIntoTheSameEntities() throws IOException {
        MarkupBean bean = newBean();
        bean.createMarkup();
        MarkupEntitySpec style = new MarkupEntitySpec(bean);
        style.setColor(Color.red);
        style.setLineWidth(3.0);

        // One spec each for rectangle, line, three-point polyline and circle, all sharing the red,
        // width-3 style.
        MarkupEntitySpec[] specs = {
            new RectangleSpec(style, new PAN_Rectangle(10, 20, 30, 40)),
            new LineSpec(style, new PAN_CtlPoint(0, 0), new PAN_CtlPoint(100, 50)),
            new PolyLineSpec(style, new PAN_CtlPolygon(new double[] {0, 10, 20}, new double[] {0, 10, 0}, 3)),
            new CircleSpec(style, new PAN_Arc(50, 50, 20, 20, 0, 360, 0)),
        };
        List<MarkupEntity> created = new ArrayList<MarkupEntity>();
        for (MarkupEntitySpec spec : specs) {
            MarkupEntity entity = bean.addMarkupEntity(spec);
            // The entity class name is the message, so a null result names the spec that produced
            // it.
            assertNotNull(spec.getEntityClassName(), entity);
            created.add(entity);
        }
        // The note is kept out of created, so after loading it sits at index created.size(),
        // behind the four shapes.
        MarkupEntity note = bean.addMarkupEntity(new NoteSpec(style, new PAN_CtlPoint(5, 5), null, new byte[0]));
        ((MarkupNote) note).setNoteName("Check");

        MarkupBean other = newBean();
        // Reads into a different bean, so nothing can come from the writing bean's memory.
        Markup loaded = other.readMarkup(new ByteArrayInputStream(save(bean)), true);

        List<MarkupEntity> read = entitiesOf(loaded);
        // Four shapes plus the note, so five entities.
        assertEquals(created.size() + 1, read.size());
        for (int i = 0; i < created.size(); i++) {
            MarkupEntity before = created.get(i);
            MarkupEntity after = read.get(i);
            assertEquals(before.getClass(), after.getClass());
            assertSameRange(before.getBoundingRect(), after.getBoundingRect());
            MarkupEntitySpec spec = ((MarkupEntityImpl) after).getEntitySpec();
            assertEquals(Color.red, spec.getColor());
            assertEquals(3.0, spec.getLineWidth(), EPS);
            // The author is the name the writing bean was built with, so it is carried through the
            // file.
            assertEquals("tester", after.getAuthorName());
        }
        MarkupNote readNote = (MarkupNote) read.get(created.size());
        // a note saved without an index gets one on loading, appended to its name
        assertTrue(readNote.getNoteName(), readNote.getNoteName().startsWith("Check"));
        assertEquals(((MarkupNote) note).getInsertionPoint().x, readNote.getInsertionPoint().x, EPS);
        assertEquals(((MarkupNote) note).getInsertionPoint().y, readNote.getInsertionPoint().y, EPS);
    }

    @Test
    public void measuresKeepTheirPointsAndValue() throws IOException {
        MarkupBean bean = newBean();
        bean.createMarkup();
        PAN_CtlPolygon square = new PAN_CtlPolygon(new double[] {0, 20, 20, 0}, new double[] {0, 0, 20, 20}, 4);
        MarkupArea area = (MarkupArea) bean.addMarkupEntity(
            new AreaSpec(new MeasureSpec(bean.getMarkupEntitySpec(), square, null, 65535)));
        MarkupCDistance path = (MarkupCDistance) bean.addMarkupEntity(
            new CDistanceSpec(new MeasureSpec(bean.getMarkupEntitySpec(), new PAN_CtlPolygon(square), null, 65535)));
        // The square is 20 by 20, so its area is 400, and the open path through its four corners
        // has three sides of 20, so its length is 60.
        assertEquals(400.0, area.getMeasuredValue(), EPS);
        assertEquals(60.0, path.getMeasuredValue(), EPS);

        // Reads the saved bytes back into a fresh bean.
        List<MarkupEntity> read = entitiesOf(newBean().readMarkup(new ByteArrayInputStream(save(bean)), true));
        assertEquals(2, read.size());
        assertTrue(read.get(0) instanceof MarkupArea);
        assertTrue(read.get(1) instanceof MarkupCDistance);
        assertEquals(400.0, ((MarkupArea) read.get(0)).getMeasuredValue(), EPS);
        assertEquals(60.0, ((MarkupCDistance) read.get(1)).getMeasuredValue(), EPS);
        // Only the area's bounding rectangle is compared; the path is checked by type and value.
        assertSameRange(area.getBoundingRect(), read.get(0).getBoundingRect());
    }

    @Test
    public void damagedMarkupFileIsRefusedAndLeavesTheBeanUnchanged() throws IOException {
        MarkupBean bean = newBean();
        bean.createMarkup();
        bean.addMarkupEntity(new RectangleSpec(bean, new PAN_Rectangle(10, 20, 30, 40)));
        byte[] file = save(bean);

        MarkupBean other = newBean();
        try {
            // Keeps only the first 20 bytes of a valid file.
            other.readMarkup(new ByteArrayInputStream(Arrays.copyOf(file, 20)), true);
            fail("a truncated markup file must not load");
        } catch (MarkupIOException expected) {
            // the error path of a damaged file
        }
        byte[] garbage = file.clone();
        // XOR with 0x55 always changes the first byte, so the file no longer starts as a markup
        // file does.
        garbage[0] ^= 0x55;
        try {
            other.readMarkup(new ByteArrayInputStream(garbage), true);
            fail("a file without the markup signature must not load");
        } catch (MarkupIOException expected) {
            // the error path of a damaged file
        }
        // Neither refused read left a markup behind in the bean.
        assertEquals(0, other.getMarkupsCount());
    }

    /** A change made after undoing past the rollback point counts as a change and is rolled back. */
    @Test
    public void changeAfterUndoPastRollbackPointIsRolledBack() {
        MarkupBean bean = newBean();
        bean.createMarkup();
        bean.addMarkupEntity(new RectangleSpec(bean, new PAN_Rectangle(10, 20, 30, 40)));
        // The rollback point is set while the rectangle exists; the undo then removes the
        // rectangle, going back past that point.
        bean.setRollbackPoint();
        bean.undo();
        bean.addMarkupEntity(new LineSpec(bean.getMarkupEntitySpec(), new PAN_CtlPoint(0, 0), new PAN_CtlPoint(100, 50)));
        // The line added after the undo must count as a change since the rollback point, even
        // though the undo already moved back past it.
        assertTrue(bean.isModifiedAfterRollbackPoint());
        bean.rollback();
        // Rolling back must remove both the undone rectangle and the new line, leaving no
        // entities.
        assertEquals(0, entitiesOf(bean.getActiveMarkup()).size());
    }

    /** On a transformed page, dragging a group by its handles moves its child by the same amount. */
    @Test
    public void movedGroupMovesItsChildByTheDrag() {
        MarkupBean bean = newBean();
        bean.createMarkup();
        // A two-point polyline from (10, 10) to (30, 20), the only child of the group.
        MarkupEntityImpl a = (MarkupEntityImpl) bean.addMarkupEntity(new PolyLineSpec(bean.getMarkupEntitySpec(),
            new PAN_CtlPolygon(new double[] {10, 30}, new double[] {10, 20}, 2)));
        MarkupGroup group = new MarkupGroup();
        group.setEntitySpec(a.getEntitySpec());
        group.addChild(a);
        // Both transforms are identities, but isTransformed reports true, so the transformed-page
        // code paths run without changing any coordinates; getViewState returns null.
        bean.setPageTransform(new TransformPair(new Transform2D(), new Transform2D()) {
            public boolean isTransformed() {
                return true;
            }

            public ViewState getViewState() {
                return null;
            }
        });
        PAN_CtlPoint before = a.getEntityControlPoints().points[0];
        PAN_CtlPolygon handles = group.getEntityControlPoints();
        for (int i = 0; i < handles.npoints; i++) {
            // Moves every group handle by (15, 5), as a drag of the whole group would.
            handles.points[i].translate(15, 5);
        }
        group.setControlPoints(handles, -1);
        // The child's first point must go from (10, 10) to (25, 15).
        assertEquals(before.x + 15, a.getEntityControlPoints().points[0].x, EPS);
        assertEquals(before.y + 5, a.getEntityControlPoints().points[0].y, EPS);
    }

    /** A measure with a symbol keeps it, and the entity after it still loads. */
    @Test
    public void measureSymbolIsSavedAndLoaded() throws IOException {
        MarkupBean bean = newBean();
        bean.createMarkup();
        PAN_CtlPolygon square = new PAN_CtlPolygon(new double[] {0, 20, 20, 0}, new double[] {0, 0, 20, 20}, 4);
        bean.addMarkupEntity(new AreaSpec(
            new MeasureSpec(bean.getMarkupEntitySpec(), square, "400", 65535, false, "A")));
        // The rectangle after the measure shows that reading went on at the right place after the
        // symbol.
        bean.addMarkupEntity(new RectangleSpec(bean, new PAN_Rectangle(10, 20, 30, 40)));

        List<MarkupEntity> read = entitiesOf(newBean().readMarkup(new ByteArrayInputStream(save(bean)), true));
        assertEquals(2, read.size());
        assertEquals("A", ((MarkupArea) read.get(0)).getSymbol());
        // PAN_Rectangle(10, 20, 30, 40) bounds (10, 20) to (40, 60), so its last two values are
        // width and height.
        assertSameRange(new PAN_CtlRange(new PAN_CtlPoint(10, 20), new PAN_CtlPoint(40, 60)), read.get(1).getBoundingRect());
    }

    /** Entity user data of 32 KB and more is saved and loaded back whole, small data as before. */
    @Test
    public void largeEntityUserDataIsSavedAndLoaded() throws IOException {
        MarkupBean bean = newBean();
        bean.createMarkup();
        // 70000 bytes is more than 65535, and each byte holds its index modulo 256, so a shifted
        // or truncated copy would not compare equal.
        byte[] large = new byte[70000];
        for (int i = 0; i < large.length; i++) large[i] = (byte) i;
        MarkupEntity rect = bean.addMarkupEntity(new RectangleSpec(bean, new PAN_Rectangle(10, 20, 30, 40)));
        rect.setUserData("large", large);
        rect.setUserData("small", new byte[] {1, 2, 3});
        // The line after the rectangle must still load, which shows the reader skipped exactly the
        // saved user data.
        bean.addMarkupEntity(new LineSpec(bean.getMarkupEntitySpec(), new PAN_CtlPoint(0, 0), new PAN_CtlPoint(100, 50)));

        List<MarkupEntity> read = entitiesOf(newBean().readMarkup(new ByteArrayInputStream(save(bean)), true));
        assertEquals(2, read.size());
        assertTrue(Arrays.equals(large, read.get(0).getUserData("large")));
        assertTrue(Arrays.equals(new byte[] {1, 2, 3}, read.get(0).getUserData("small")));
        assertTrue(read.get(1) instanceof MarkupLine);
    }

    /** In select mode a left press on an entity selects it, a press on empty space clears the selection. */
    @Test
    public void clickInSelectModeSelectsTheEntityUnderThePointer() {
        // the view the bean draws on: selecting and deselecting paint the selected entity
        final BufferedImage image = new BufferedImage(200, 200, BufferedImage.TYPE_INT_RGB);
        // Its getGraphics draws into the off-screen image, so the painting done on selection has a
        // target without a window being shown.
        Canvas view = new Canvas() {
            public Graphics getGraphics() {
                return image.createGraphics();
            }
        };
        view.setBackground(Color.white);
        // Built directly, with the canvas as view, instead of through newBean.
        MarkupBean bean = new MarkupBean(view, "tester");
        bean.createMarkup();
        MarkupEntity line = bean.addMarkupEntity(
            new LineSpec(bean.getMarkupEntitySpec(), new PAN_CtlPoint(0, 0), new PAN_CtlPoint(100, 50)));
        bean.setActionMode('S');
        assertNull(bean.selectionGetEntity());

        // (50, 25) is the midpoint of the line from (0, 0) to (100, 50).
        bean.getMouseListener().mousePressed(leftPress(50, 25));
        assertSame(line, bean.selectionGetEntity());

        // (500, 500) is far from the line and from the canvas, so nothing is hit and the selection
        // is cleared.
        bean.getMouseListener().mousePressed(leftPress(500, 500));
        assertNull(bean.selectionGetEntity());
    }

    /** A 2D page has no page transform (VueBean hands the bean null): its markups still draw in a clipped view. */
    @Test
    public void markupOnAPageWithoutPageTransformIsDrawn() {
        MarkupBean bean = newBean();
        // Null is what a 2D page gives the bean, so painting must work without a page transform.
        bean.setPageTransform(null);
        bean.createMarkup();
        MarkupEntitySpec style = new MarkupEntitySpec(bean);
        style.setColor(Color.red);
        bean.addMarkupEntity(new RectangleSpec(style, new PAN_Rectangle(10, 20, 100, 80)));
        BufferedImage image = new BufferedImage(200, 200, BufferedImage.TYPE_INT_RGB);
        Graphics g = image.createGraphics();
        // Painting is checked with a clip in place, as a view's Graphics would have.
        g.setClip(0, 0, 200, 200);
        bean.paint(g);
        int red = 0;
        for (int x = 0; x < 200; x++) {
            for (int y = 0; y < 200; y++) {
                // The mask drops the alpha byte, so only pixels of pure red are counted.
                if ((image.getRGB(x, y) & 0xffffff) == 0xff0000) red++;
            }
        }
        assertTrue(red > 0);
    }

    /** A markup drawn with the long-dash line style (code 5, as a markup file may carry it) is drawn. */
    @Test
    public void longDashMarkupIsDrawn() {
        MarkupBean bean = newBean();
        bean.createMarkup();
        MarkupEntitySpec style = new MarkupEntitySpec(bean);
        style.setColor(Color.red);
        style.setLineType(MarkupStrokes.LONG_DASH);
        bean.addMarkupEntity(new RectangleSpec(style, new PAN_Rectangle(10, 20, 100, 80)));
        BufferedImage image = new BufferedImage(200, 200, BufferedImage.TYPE_INT_RGB);
        Graphics g = image.createGraphics();
        g.setClip(0, 0, 200, 200);
        bean.paint(g);
        boolean red = false;
        // Both loops stop at the first pure red pixel.
        for (int x = 0; x < 200 && !red; x++) {
            for (int y = 0; y < 200 && !red; y++) {
                red = (image.getRGB(x, y) & 0xffffff) == 0xff0000;
            }
        }
        assertTrue(red);
    }

    /** A generic UDE is drawn as its bounding box, so it has a rectangular shape once it has one. */
    @Test
    public void genericUdeWithABoxHasARectangularShape() {
        // A new generic UDE has no bounding box yet, so it cannot have a rectangular shape.
        UdeGenericEntity ude = new UdeGenericEntity("generic", 0);
        assertFalse(ude.hasRectangularShape());
        ude.setBoundingRect(new PAN_CtlRange(new PAN_CtlPoint(0, 0), new PAN_CtlPoint(20, 10)));
        assertTrue(ude.hasRectangularShape());
    }

    /** A markup file no converter recognizes is closed again by every converter that looked into it. */
    @Test
    public void convertersCloseTheMarkupFileTheyRead() throws IOException {
        // On Linux each entry of /proc/self/fd is an open descriptor of this process; where the
        // directory does not exist the test is skipped, not failed.
        File fds = new File("/proc/self/fd");
        Assume.assumeTrue(fds.isDirectory());
        File markup = File.createTempFile("markup", ".txt");
        markup.deleteOnExit();
        // Plain text, so every converter must turn it down.
        Files.write(markup.toPath(), "plain text, not a markup\n".getBytes("US-ASCII"));
        FileParser[] parsers = {new RocketReviewParser(), new MarkupArchiveParser(),
            new InformativeParser(), new TeamcenterParser(markup.getName())};
        for (FileParser parser : parsers) {
            // Counts the open descriptors before each converter, so any descriptor left open by
            // that converter shows up as a difference.
            int open = fds.list().length;
            assertNull(parser.resolveFiles(markup.getPath()));
            // The converter's class name is the message, so a failure names the converter that
            // left the file open.
            assertEquals(parser.getClass().getSimpleName(), open, fds.list().length);
        }
    }

    /**
     * Sets both the extended and the older button-1 modifier masks, one click, no popup trigger,
     * on a fresh canvas as source.
     */
    private static MouseEvent leftPress(int x, int y) {
        return new MouseEvent(new Canvas(), MouseEvent.MOUSE_PRESSED, 0L, InputEvent.BUTTON1_DOWN_MASK | InputEvent.BUTTON1_MASK,
            x, y, 1, false, MouseEvent.BUTTON1);
    }
}
