/*
 * Starts JVue once for the class on the bodies sample and waits until a showing frame has a loaded
 * 3D model, then drives the Model menu's 3D dialogs on the event thread. The frame and model are
 * shared static state: a new coordinate system created in one test stays active, and explode moves
 * parts that later tests measure. Calls that open a dialog are queued with invokeLater, and the
 * button presses that follow run through invokeAndWait, so the queue runs them in order behind the
 * open.
 */
package com.melsanor.smaction.dialogs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.melsanor.core.CoordinateSystem;
import com.melsanor.core.HMatrix;
import com.melsanor.core.NodeModifier;
import com.melsanor.core.PAN_CtlPoint;
import com.melsanor.gui.CTextField;
import com.melsanor.jvue.JVue;
import com.melsanor.jvue3d.VueEntity;
import com.melsanor.jvue3d.Vue3DUtil;
import com.melsanor.smaction.dialogs.units.UnitField;
import com.melsanor.vuebean.Vue3DController;
import com.melsanor.vueframe.VueFrame;

import java.awt.Component;
import java.awt.Container;
import java.awt.EventQueue;
import java.awt.Frame;
import java.awt.GraphicsEnvironment;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.io.File;
import java.lang.reflect.Field;

import javax.swing.AbstractButton;
import javax.swing.JMenu;
import javax.swing.JMenuItem;

import org.junit.AfterClass;
import org.junit.Assume;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The 3D dialogs of the Model menu in a frame started by JVue on samples/bodies.mesh (cubes at
 * x 0..2 and 2..4 that touch, and one at z 3..5).
 */
public class Model3DDialogsTest {

    /** The started frame and its 3D model, also used by other tests that need a served 3D page. */
    public static VueFrame frame;
    /**
     * Stays null until start finds the frame; the assert at the end of start depends on this.
     */
    public static Vue3DController model;

    @BeforeClass
    public static void start() throws Exception {
        // Needs a real display; on a headless machine the class is skipped, not failed.
        Assume.assumeFalse(GraphicsEnvironment.isHeadless());
        JVue.main(new String[] {"-param", "JVUESERVER=direct://" + new File("samples").getAbsolutePath(),
                                "-param", "FILENAME=bodies.mesh"});
        // Polls every 200 ms for up to 60 s, ending early once a model is found.
        for (long end = System.currentTimeMillis() + 60000; model == null && System.currentTimeMillis() < end; Thread.sleep(200)) {
            for (Frame f : Frame.getFrames()) {
                try {
                    // Throws for frames that are not VueFrames or whose page has no 3D controller
                    // yet; the catch below treats that as not ready.
                    Vue3DController c = ((VueFrame) f).getActiveBean().getController().get3DController();
                    // The model counts as loaded only once its entity has children, the parts the
                    // tests use.
                    if (f.isShowing() && c.getVueEntity() != null && c.getVueEntity().getChildren() != null) {
                        frame = (VueFrame) f;
                        model = c;
                    }
                } catch (RuntimeException notYet) {
                    // not a frame, or its page is not loaded as 3D yet
                }
            }
        }
        assertNotNull("the frame shows the model", model);
    }

    @AfterClass
    public static void stop() {
        // dispose the frame only: JVue.destroy would exit the JVM of a stand-alone start
        if (frame != null)
            frame.dispose();
    }

    private static void onEventThread(Runnable task) throws Exception {
        // Blocks until the task has run on the event thread, so the asserts that follow see its
        // effects.
        EventQueue.invokeAndWait(task);
    }

    @Test
    public void newCoordinateSystemStartsAtTheOrigin() throws Exception {
        final SMVueCoordinateSystemDialog[] dialog = new SMVueCoordinateSystemDialog[1];
        onEventThread(new Runnable() {
            public void run() {
                dialog[0] = new SMVueCoordinateSystemDialog(frame);
            }
        });
        // as the action does; the buttons below run while the dialog is open
        EventQueue.invokeLater(new Runnable() {
            public void run() {
                dialog[0].open();
            }
        });
        // Queued after open, so it runs once the open has started on the event thread.
        onEventThread(new Runnable() {
            public void run() {
                dialog[0].buttonAction(3); // New
                dialog[0].buttonAction(0); // OK
            }
        });
        CoordinateSystem created = model.getCoordinateSystem().getActiveSystem();
        // A created system must carry a non-zero ID.
        assertTrue(created.getID() != 0);
        PAN_CtlPoint position = created.getPosition(null);
        // Tolerance 0: the new system must sit exactly at the origin.
        assertEquals(0.0, position.x, 0.0);
        assertEquals(0.0, position.y, 0.0);
        assertEquals(0.0, position.z, 0.0);
    }

    /**
     * Passes if the coordinate system change raises nothing while the Arc page has no picks; there
     * is no assert.
     */
    @Test
    public void arcPageWithoutPicksTakesACoordinateSystemChange() throws Exception {
        onEventThread(new Runnable() {
            public void run() {
                MeasureDialog dialog = new MeasureDialog(frame);
                dialog.open(false, 2); // the Arc page, nothing picked yet
                try {
                    dialog.onCoordinateSystemChanged();
                } finally {
                    // Closed in finally, so a failing call does not leave the dialog open for the
                    // next test.
                    dialog.close();
                }
            }
        });
    }

    /**
     * Returns as soon as open is queued, not once it has run; callers' later tasks queue behind
     * it.
     */
    private static SMVueCoordinateSystemDialog openCoordinateSystemDialog() throws Exception {
        final SMVueCoordinateSystemDialog[] dialog = new SMVueCoordinateSystemDialog[1];
        onEventThread(new Runnable() {
            public void run() {
                dialog[0] = new SMVueCoordinateSystemDialog(frame);
            }
        });
        EventQueue.invokeLater(new Runnable() {
            public void run() {
                dialog[0].open();
            }
        });
        return dialog[0];
    }

    private static SMVueCoordinateSystemDialog openWithNewSystem() throws Exception {
        final SMVueCoordinateSystemDialog dialog = openCoordinateSystemDialog();
        onEventThread(new Runnable() {
            public void run() {
                dialog.buttonAction(3); // New
            }
        });
        // The dialog is returned with its new system created but not yet confirmed.
        return dialog;
    }

    @Test
    public void typedPositionIsKeptByOk() throws Exception {
        final SMVueCoordinateSystemDialog first = openWithNewSystem();
        onEventThread(new Runnable() {
            public void run() {
                first.buttonAction(0); // OK
            }
        });
        // the dialog opened again shows the new (active) system: X typed as 5, no Enter, then OK
        final SMVueCoordinateSystemDialog dialog = openCoordinateSystemDialog();
        onEventThread(new Runnable() {
            public void run() {
                try {
                    // The field arrays are private, so reflection reaches them; a missing field
                    // becomes an AssertionError.
                    Field f = SMVueCoordinateSystemDialog.class.getDeclaredField("positionFields");
                    f.setAccessible(true);
                    CTextField x = ((CTextField[]) f.get(dialog))[0];
                    f = SMVueCoordinateSystemDialog.class.getDeclaredField("positionUnitFields");
                    f.setAccessible(true);
                    // Sets the text, then sends a key release to the unit field as typing the
                    // digit would, with no Enter.
                    x.setText("5");
                    ((UnitField[]) f.get(dialog))[0].keyReleased(
                            new KeyEvent((Component) x, KeyEvent.KEY_RELEASED, 0L, 0, KeyEvent.VK_5, '5'));
                } catch (ReflectiveOperationException e) {
                    throw new AssertionError(e);
                }
                dialog.buttonAction(0); // OK
            }
        });
        PAN_CtlPoint position = model.getCoordinateSystem().getActiveSystem().getPosition(null);
        // Only checks that X became positive and Y stayed zero; the position string is the failure
        // message.
        assertTrue(position.toString(), position.x > 0.0);
        assertEquals(0.0, position.y, 0.0);
    }

    @Test
    public void diagonalAxisGivesPerpendicularUnitAxes() throws Exception {
        final SMVueCoordinateSystemDialog dialog = openWithNewSystem();
        onEventThread(new Runnable() {
            public void run() {
                try {
                    // the X axis direction typed as (1, 2, 3), then Enter in its last field
                    Field f = SMVueCoordinateSystemDialog.class.getDeclaredField("orientationUnitFields");
                    f.setAccessible(true);
                    UnitField[] xAxis = ((UnitField[][]) f.get(dialog))[0];
                    for (int i = 0; i < 3; i++)
                        xAxis[i].setValue(i + 1, 1, 4);
                    f = SMVueCoordinateSystemDialog.class.getDeclaredField("orientationFields");
                    f.setAccessible(true);
                    // An action event from the last X field stands for Enter, so the dialog takes
                    // the typed axis.
                    dialog.dialogAction(new ActionEvent(((CTextField[][]) f.get(dialog))[0][2], ActionEvent.ACTION_PERFORMED, ""));
                } catch (ReflectiveOperationException e) {
                    throw new AssertionError(e);
                }
                dialog.buttonAction(0); // OK
            }
        });
        CoordinateSystem system = model.getCoordinateSystem().getActiveSystem();
        PAN_CtlPoint x = system.getAxis(0, null);
        PAN_CtlPoint y = system.getAxis(1, null);
        PAN_CtlPoint z = system.getAxis(2, null);
        // The typed axis (1, 2, 3) has length sqrt(14), so a unit X axis proves it was normalized,
        // and the pairwise zero dot products prove the three axes are perpendicular.
        assertEquals(1.0, Math.sqrt(x.dot(x)), 1e-3);
        assertEquals(1.0, Math.sqrt(y.dot(y)), 1e-3);
        assertEquals(0.0, x.dot(y), 1e-3);
        assertEquals(0.0, x.dot(z), 1e-3);
        assertEquals(0.0, y.dot(z), 1e-3);
    }

    /**
     * Depth-first search of the container tree by button text; returns the first match, or null if
     * none.
     */
    private static AbstractButton button(Container parent, String text) {
        for (Component c : parent.getComponents()) {
            if (c instanceof AbstractButton && text.equals(((AbstractButton) c).getText()))
                return (AbstractButton) c;
            AbstractButton found = c instanceof Container ? button((Container) c, text) : null;
            if (found != null)
                return found;
        }
        return null;
    }

    @Test
    public void explodeMovesThePartsApart() throws Exception {
        final VueEntity[] parts = model.getVueEntity().getChildren();
        final PAN_CtlPoint[] before = new PAN_CtlPoint[parts.length];
        // Part centres before the explode, to compare with afterwards.
        for (int i = 0; i < parts.length; i++)
            before[i] = Vue3DUtil.getBoundingBox(new VueEntity[] {parts[i]}).center();
        onEventThread(new Runnable() {
            public void run() {
                AssemblyExplodeDialog dialog = new AssemblyExplodeDialog(frame);
                dialog.show();
                // not animated, so the parts move at once
                AbstractButton animated = button(dialog.getContentPane(), "Animated");
                // doClick toggles the box, so it is clicked only when it is selected, turning the
                // animation off.
                if (animated.isSelected())
                    animated.doClick();
                button(dialog.getContentPane(), ">>").doClick();
            }
        });
        // each part moves away from the centre of the model, (2, 1, 2.5)
        PAN_CtlPoint after = Vue3DUtil.getBoundingBox(new VueEntity[] {parts[2]}).center();
        // parts[2] must gain z and lose x, and parts[0] must lose both, each moving away from (2,
        // 1, 2.5).
        assertTrue(after.toString(), after.z > before[2].z && after.x < before[2].x);
        PAN_CtlPoint first = Vue3DUtil.getBoundingBox(new VueEntity[] {parts[0]}).center();
        assertTrue(first.toString(), first.z < before[0].z && first.x < before[0].x);
    }

    /**
     * Items of a JMenu are reached through getMenuComponents, because a closed menu keeps them in
     * its popup; a JMenu whose own text matches is skipped.
     */
    private static JMenuItem menuItem(Container parent, String text) {
        for (Component c : parent instanceof JMenu ? ((JMenu) parent).getMenuComponents() : parent.getComponents()) {
            if (c instanceof JMenuItem && !(c instanceof JMenu) && text.equals(((JMenuItem) c).getText()))
                return (JMenuItem) c;
            JMenuItem found = c instanceof Container ? menuItem((Container) c, text) : null;
            if (found != null)
                return found;
        }
        return null;
    }

    private static void select(final VueEntity[] entities) throws Exception {
        onEventThread(new Runnable() {
            public void run() {
                // Null selects nothing.
                model.getSelector().set(entities, null);
            }
        });
        // An empty task: waiting for it lets the events queued by the selection change run first,
        // so the menu's enabled state is up to date.
        onEventThread(new Runnable() {
            public void run() {
            }
        });
    }

    @Test
    public void hideTheRestNeedsASelectionWithoutTheModel() throws Exception {
        // Searches the whole frame, menu bar included.
        JMenuItem hideRest = menuItem(frame, "Hide the Rest");
        assertNotNull(hideRest);
        try {
            select(new VueEntity[] {model.getVueEntity().getChildren()[0]});
            assertTrue(hideRest.isEnabled());
            // nothing selected, or the whole model: there is no rest to hide
            select(null);
            assertFalse(hideRest.isEnabled());
            select(new VueEntity[] {model.getVueEntity()});
            assertFalse(hideRest.isEnabled());
        } finally {
            // Clears the selection so later tests start with nothing selected.
            select(null);
        }
    }

    @Test
    public void cancelAfterExplodingTwicePutsThePartsBack() throws Exception {
        final VueEntity[] parts = model.getVueEntity().getChildren();
        final PAN_CtlPoint[] before = new PAN_CtlPoint[parts.length];
        onEventThread(new Runnable() {
            public void run() {
                // the user has moved the third cube up by 1 before exploding
                model.resetAllEntities();
                NodeModifier moved = new NodeModifier(parts[2].getID(), 128);
                // Moves the third cube up by 1 in z.
                moved.setTransform(new HMatrix().translate(new PAN_CtlPoint(0, 0, 1), false));
                model.setModifier(moved);
            }
        });
        // Centres are taken after the move, so Cancel must bring back the moved position, not the
        // position loaded from the file.
        for (int i = 0; i < parts.length; i++)
            before[i] = Vue3DUtil.getBoundingBox(new VueEntity[] {parts[i]}).center();
        onEventThread(new Runnable() {
            public void run() {
                AssemblyExplodeDialog dialog = new AssemblyExplodeDialog(frame);
                dialog.show();
                AbstractButton animated = button(dialog.getContentPane(), "Animated");
                if (animated.isSelected())
                    animated.doClick();
                // explode, collapse, explode again, then Cancel
                button(dialog.getContentPane(), ">>").doClick();
                button(dialog.getContentPane(), "<<").doClick();
                button(dialog.getContentPane(), ">>").doClick();
                button(dialog.getContentPane(), "Cancel").doClick();
            }
        });
        for (int i = 0; i < parts.length; i++) {
            PAN_CtlPoint after = Vue3DUtil.getBoundingBox(new VueEntity[] {parts[i]}).center();
            // Each centre must be back within 1e-9 after two explodes and a collapse.
            assertEquals(before[i].x, after.x, 1e-9);
            assertEquals(before[i].y, after.y, 1e-9);
            assertEquals(before[i].z, after.z, 1e-9);
        }
    }
}
