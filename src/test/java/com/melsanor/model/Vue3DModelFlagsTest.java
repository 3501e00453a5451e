/*
 * Starts a VueBean on the served samples directory, loads cube.mesh and takes the streaming
 * loader's queue item for a proxy geometry. It adds two request flags to the item, clears a mask
 * through the model and checks that only the flags outside the mask remain.
 */
package com.melsanor.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.melsanor.core.DocID;
import com.melsanor.geom3d.GeomEntity;
import com.melsanor.vuebean.ServedBean;
import com.melsanor.vuebean.VueBean;

import java.awt.Panel;
import java.io.File;
import java.lang.reflect.Proxy;

import org.junit.Test;

/** Geometry request flags that the strategy clears on a queued item of a served mesh. */
public class Vue3DModelFlagsTest {

    @Test
    public void clearingSomeFlagsKeepsTheOthersOnTheQueuedItem() throws Exception {
        VueBean bean = new VueBean("AUTO");
        // Serves files from the samples directory on disk; the bean is closed in the finally
        // block, even when an assert fails.
        ServedBean.connect(bean, new Panel(), new File("samples").getAbsolutePath());
        try {
            assertTrue(bean.setFile(new DocID("cube.mesh")));
            Vue3DModel model = (Vue3DModel) bean.getDocument().getCurrentPage().getModel();
            GeomEntity geometry = (GeomEntity) Proxy.newProxyInstance(GeomEntity.class.getClassLoader(),
                new Class[] { GeomEntity.class }, (proxy, method, args) -> method.getName().equals("getFlags") ? 12345 : null);
            QueueItem item = model.getStreamingLoader().getGroup(geometry);
            item.addFlags((byte) 2);
            item.addFlags((byte) 8);
            // The item holds 2 | 8 = 10; clearing mask 9 (8 | 1) removes the 8 and leaves 2.
            model.clearGeometryFlags(geometry, (byte) 9);
            assertEquals(2, item.getFlags());
        } finally {
            ServedBean.close(bean);
        }
    }
}
