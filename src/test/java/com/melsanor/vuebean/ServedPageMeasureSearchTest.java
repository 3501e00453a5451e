package com.melsanor.vuebean;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.melsanor.core.DocID;
import com.melsanor.core.PAN_CtlCaretPos;
import com.melsanor.core.PAN_CtlFileInfo;
import com.melsanor.core.PAN_CtlSearchInfo;
import com.melsanor.util.Util;

import java.awt.Panel;
import java.util.Arrays;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Opens the sample pages through a VueBean against the stand-in document server (direct://samples)
 * and checks what the measure dialogs and the find dialog get from them: the length factor of a
 * raster page (pixels at its resolution), and the text hits of a vector page.
 */
public class ServedPageMeasureSearchTest {

    private static VueBean bean;

    @BeforeClass
    public static void connect() throws Exception {
        bean = new VueBean("AUTO");
        ServedBean.connect(bean, new Panel(), "samples");
    }

    @AfterClass
    public static void close() throws Exception {
        ServedBean.close(bean);
    }

    @Test
    public void rasterLengthMeasuresInInchesAtItsResolution() throws Exception {
        assertTrue(bean.setFile(new DocID("sample.png")));
        PAN_CtlFileInfo.Ins ins = bean.getFileInfo().getInsertion();
        // the length factor of DistancePanel: chosen unit (1, inches) over the drawing units
        double factor = Util.getConversionFactor(1, ins.dpi.x, ins.units) / Util.getConversionFactor(ins.units, ins.dpi.x);
        // (100,100)-(400,500) is 500 px: 5.208 in at the 96 dpi of a PNG without resolution
        assertEquals(5.208, Math.hypot(300, 400) * factor, 0.001);
    }

    @Test
    public void findsAWordThenItsNextHitThenNoMore() throws Exception {
        assertTrue(bean.setFile(new DocID("plan.cmf")));
        assertTrue(Arrays.asList(bean.getStrings()).contains("PUMP 1"));

        // as the find dialog asks: from the start, then from each found position
        PAN_CtlSearchInfo info = new PAN_CtlSearchInfo("PUMP", false, true, true, false, false);
        info.setStartPos(new PAN_CtlCaretPos(0, 1, 0));
        info = bean.search(info);
        assertTrue(info.isFound());
        assertEquals(1, info.getFoundPos().getFlow());
        assertEquals(4, info.getFoundBPoints().length);
        assertTrue(info.getFoundBPoints()[2].x > info.getFoundBPoints()[0].x);

        info.setStartPos(info.getFoundPos());
        info = bean.search(info);
        assertTrue(info.isFound());
        assertEquals(2, info.getFoundPos().getFlow());

        info.setSearchString("GATE");
        info.setStartPos(new PAN_CtlCaretPos(0, 1, 0));
        assertFalse(bean.search(info).isFound());
    }
}
