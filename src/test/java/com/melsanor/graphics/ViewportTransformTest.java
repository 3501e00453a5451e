package com.melsanor.graphics;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import com.melsanor.core.PAN_CtlRange;

import java.util.concurrent.CountDownLatch;

import org.junit.Test;

/**
 * ViewportTransform: changing the ranges waits for a thread that reads them under the lock, and two
 * transforms copied into each other at once both finish.
 */
public class ViewportTransformTest {

    @Test
    public void setRangesWaitsForAReaderHoldingTheLock() throws InterruptedException {
        final ViewportTransform transform = new ViewportTransform();
        final CountDownLatch reading = new CountDownLatch(1);
        final CountDownLatch release = new CountDownLatch(1);
        // copies the page size out under the transform's lock, and pauses while copying
        final PAN_CtlRange copy = new PAN_CtlRange() {
            public void setRange(PAN_CtlRange r) {
                reading.countDown();
                try {
                    release.await();
                } catch (InterruptedException e) {
                    // fall through and copy
                }
                super.setRange(r);
            }
        };
        Thread reader = new Thread() {
            public void run() {
                transform.fillPageSize(copy);
            }
        };
        Thread writer = new Thread() {
            public void run() {
                transform.setRanges(new PAN_CtlRange(0, 0, 0, 10, 10, 0), new PAN_CtlRange(0, 0, 0, 20, 20, 0));
            }
        };
        reader.start();
        reading.await();
        writer.start();
        writer.join(500);
        release.countDown();
        reader.join();
        writer.join();
        // the reader copies the page size it found when it took the lock
        assertEquals(1.0, copy.max.x, 0.0);
        assertEquals(20.0, transform.getPageSize().max.x, 0.0);
    }

    @Test
    public void copyingTwoTransformsIntoEachOtherAtOnceFinishes() throws InterruptedException {
        final ViewportTransform a = new ViewportTransform();
        final CountDownLatch reading = new CountDownLatch(1);
        final CountDownLatch release = new CountDownLatch(1);
        // pauses while a copies its angle, until b has started copying a
        final ViewportTransform b = new ViewportTransform() {
            public double getRotationAngle() {
                reading.countDown();
                try {
                    release.await();
                } catch (InterruptedException e) {
                    // fall through and read
                }
                return super.getRotationAngle();
            }
        };
        Thread aFromB = new Thread() {
            public void run() {
                a.copyFrom(b);
            }
        };
        Thread bFromA = new Thread() {
            public void run() {
                b.copyFrom(a);
            }
        };
        aFromB.setDaemon(true);
        bFromA.setDaemon(true);
        aFromB.start();
        reading.await();
        bFromA.start();
        bFromA.join(500);
        release.countDown();
        aFromB.join(2000);
        bFromA.join(2000);
        assertFalse(aFromB.isAlive() || bFromA.isAlive());
    }
}
