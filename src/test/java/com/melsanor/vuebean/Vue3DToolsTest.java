package com.melsanor.vuebean;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.melsanor.core.DocID;
import com.melsanor.core.PAN_CtlEntityHeader;
import com.melsanor.core.PAN_CtlMinimumDistance;
import com.melsanor.core.PAN_CtlPoint;
import com.melsanor.core.Vec3DCollision;
import com.melsanor.jvue3d.VueEntity;
import com.melsanor.jvue3d.VueEntityAttributes;
import com.melsanor.jvue3d.VueMassProperties;
import com.melsanor.jvue3d.util.RayTraceOptionsImpl;

import java.awt.Frame;
import java.io.File;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The 3D tools of a VueBean shown in a frame, on the meshes of samples/ served by the stand-in
 * document server: cube.mesh (a 2 x 2 x 2 cube), bodies.mesh (cubes at x 0..2 and 2..4 that
 * touch, and one at z 3..5) and apart.mesh (cubes at x 0..2 and 3..5).
 */
public class Vue3DToolsTest {

    private static Frame frame;
    private static VueBean bean;

    @BeforeClass
    public static void connect() throws Exception {
        frame = new Frame();
        bean = new VueBean("AUTO");
        frame.add(bean);
        frame.setSize(640, 480);
        frame.setVisible(true);
        ServedBean.connect(bean, frame, new File("samples").getAbsolutePath());
    }

    @AfterClass
    public static void close() throws Exception {
        bean.closeFile();
        bean.getServerControl().sessionClose();
        frame.dispose();
    }

    /** Opens a mesh and returns its parts once the tree is read. */
    private static VueEntity[] open(String name) throws Exception {
        assertTrue(bean.setFile(new DocID(name)));
        frame.validate();
        Vue3DController c = bean.getController().get3DController();
        for (int i = 0; i < 100 && (c.getVueEntity() == null || c.getVueEntity().getChildren() == null); i++) {
            Thread.sleep(100);
        }
        return c.getVueEntity().getChildren();
    }

    private static PAN_CtlEntityHeader[] headers(VueEntity... entities) {
        PAN_CtlEntityHeader[] headers = new PAN_CtlEntityHeader[entities.length];
        for (int i = 0; i < entities.length; i++) {
            headers[i] = new PAN_CtlEntityHeader(entities[i].getID(), -1, entities[i].getType());
        }
        return headers;
    }

    @Test
    public void cubeMassPropertiesComeFromItsMeasures() throws Exception {
        VueEntity[] parts = open("cube.mesh");
        Vue3DController c = bean.getController().get3DController();
        // the measures stream in after the geometry
        VueMassProperties mass = c.getMassProperties(parts);
        for (int i = 0; i < 100 && mass.getVolume() == 0; i++) {
            Thread.sleep(100);
            mass = c.getMassProperties(parts);
        }
        assertEquals(8.0, mass.getVolume(), 1e-9);
        assertEquals(24.0, mass.getArea(), 1e-9);
        // about its centre a cube's principal moments are all m (2^2 + 2^2) / 12
        for (double moment : mass.getMomentOfInertia(null)) assertEquals(16.0 / 3, moment, 1e-9);
    }

    @Test
    public void bodiesAreNamedPartsAndTheTouchingPairCollides() throws Exception {
        VueEntity[] parts = open("bodies.mesh");
        Vue3DController c = bean.getController().get3DController();
        assertEquals(3, parts.length);
        assertEquals(VueEntity.TYPE_BODY, parts[1].getChildren()[0].getType());
        assertTrue(c.ensureEntityAttributes(parts));
        assertEquals("bodies 2", parts[1].getEntityAttributes().getEffectiveAttribute(VueEntityAttributes.ATTRIB_NAME));

        Vec3DCollision[] collisions = c.get3DCollisions(headers(parts), null, 0, false, false, null, null);
        assertEquals(1, collisions.length);
        PAN_CtlMinimumDistance touch = collisions[0].getMinimumDistance();
        assertEquals(parts[0].getID(), touch.getFirstEntityHeader().getID());
        assertEquals(parts[1].getID(), touch.getSecondEntityHeader().getID());
        assertEquals(0.0, touch.getDistance(), 0.0);
    }

    @Test
    public void separatedBodiesKeepTheirGapAndDoNotCollide() throws Exception {
        VueEntity[] parts = open("apart.mesh");
        Vue3DController c = bean.getController().get3DController();
        PAN_CtlMinimumDistance gap = c.getMinimumDistance(headers(parts[0]), headers(parts[1]));
        assertEquals(1.0, gap.getDistance(), 1e-9);
        assertEquals(2.0, gap.getFirstPosition().x, 1e-9);
        assertEquals(3.0, gap.getSecondPosition().x, 1e-9);
        Vec3DCollision[] collisions = c.get3DCollisions(headers(parts), null, 0, false, false, null, null);
        assertTrue(collisions == null || collisions.length == 0);
    }

    @Test
    public void pickHitsTheBodyUnderThePointWithoutDrawing() throws Exception {
        VueEntity[] parts = open("bodies.mesh");
        Vue3DController c = bean.getController().get3DController();
        VueEntity body = parts[2].getChildren()[0];
        for (int i = 0; i < 100 && (body.getGeometry() == null || body.getGeometry().getCount() == 0); i++) {
            Thread.sleep(100);
        }
        // a ray through the projected centre of the third cube (1, 1, 4) meets it
        RayTraceOptionsImpl options = new RayTraceOptionsImpl();
        options.setCenter(c.worldToClient(new PAN_CtlPoint(1, 1, 4), new PAN_CtlPoint()));
        c.getRayTrace().rayTrace(options);
        assertNotNull(options.getHitEntities());
        // the hit is a face of the body
        VueEntity face = options.getHitEntities()[0];
        assertSame(body, face.getParent());
        PAN_CtlPoint hit = options.getHitPoint(face, null);
        assertTrue(hit.toString(), hit.z >= 3 - 1e-6 && hit.z <= 5 + 1e-6);
        // a max hits of 0 sets no limit: the same ray meets the cube going in and out
        options.setMaxHits(0);
        c.getRayTrace().rayTrace(options);
        assertTrue(options.getHitEntities().length >= 2);
    }
}
