package com.melsanor.smaction.mouseTools;

import com.melsanor.core.PAN_CtlPoint;
import com.melsanor.job.Job;
import com.melsanor.job.RunnableJob;
import com.melsanor.util.Util;
import com.melsanor.vueframe.VueFrame;

import java.awt.event.MouseEvent;

/**
 * A rotate tool that keeps the view spinning after release at the speed of the last drag, on a
 * background job.
 */
public final class MouseToolSpin extends MouseToolRotate implements Runnable
{
    /*
    * Instance Variables
    */
    /**
     * Synchronization lock.
     */
    private final Object lock = new Object();
    /**
     * Set to the instance of the currently executing Job, null when not executing.
     */
    private Job spinJob = null;
    /**
     * The data for the rotation, at any given moment.
     */
    private RotationSpec spinState = null;
    /**
     * The time of the last speed sample or call to the spin job.
     */
    private long lastTimeMillis = 0;
    /**
     * The current speed of the spin job, degrees of angle per millisecond.
     */
    private double spinSpeed = 0;
    /**
     * Factor applied to the drag speed.
     */
    private static final double SPIN_FRICTION = 1.7;
    /**
     * Minimum spin angle. At or below this angle, no rotation occurs.
     */
    private static final double MIN_SPIN_SPEED = 0.001;
    /**
     * Number of milliseconds to sleep between spin steps.
     */
    private static final int SLEEP_MS = 100;


    /**
     * Constructs an instance using the specified frame.
     */
    public MouseToolSpin(VueFrame vueFrame)
    {
        super(vueFrame);
    }

    public void mousePressed(MouseEvent mouseEvent)
    {
        if (mouseEvent.isConsumed())
        { return; }

        if (!Util.isLeftButtonPressed(mouseEvent))
            { return; }

        super.mousePressed(mouseEvent);

        //  Initialize the spin job data.
        lastTimeMillis = System.currentTimeMillis();
        // Resets the speed so a press without a drag does not start a spin.
        spinSpeed = 0;

    }

    public void mouseDragged(MouseEvent mouseEvent)
    {
        if (mouseEvent.isConsumed())
        { return; }

        if (isSuspended())
        { return; }

        if (!Util.isLeftButtonPressed(mouseEvent))
        { return; }

        PAN_CtlPoint curPt = new PAN_CtlPoint(mouseEvent.getPoint());
        PAN_CtlPoint dragVec = getDragVector(getLastPoint(), curPt, null);

        if (isDragSignificant(dragVec))
        {
            getLastPoint().setPoint(curPt);

            synchronized (lock)
            {
                // The mask 0 means the axis is always taken from the view transform and the camera
                // is rotated.
                spinState = createRotation(dragVec, 0 /* no-op flag */);

                //  Try to grab a new speed.
                long curTimeMillis = System.currentTimeMillis();
                double deltaTime = curTimeMillis - lastTimeMillis;
                // Intervals under 10 ms are skipped to avoid huge speeds from very close
                // timestamps.
                if (deltaTime >= 10.0)
                {
                    // Degrees per millisecond: 10 degrees over 50 ms gives 1.7 * 10 / 50 = 0.34.
                    spinSpeed = (SPIN_FRICTION * spinState.getAngle()) / deltaTime;
                    lastTimeMillis = curTimeMillis;
                }
            }

            updateCursor(506);

            //  Kick off a spin job.
            startSpinJob();
        }

        mouseEvent.consume();

    }

    public void mouseReleased(MouseEvent mouseEvent)
    {
        if (mouseEvent.isConsumed())
        { return; }

        if (isSuspended())
        { return; }

        if (Util.isLeftButtonPressed(mouseEvent))
        {
            //  Kick off the spin job now.
            startSpinJob();

            setDragging(false);
        }
        super.mouseReleased(mouseEvent);
    }

    public void mouseClicked(MouseEvent mouseEvent)
    {
        if (mouseEvent.isConsumed())
        { return; }

        if (isSuspended())
        { return; }

        //  Kill the spin job.
        kill();
    }

    /**
     * Keeps rotating while the spin job is active.
     */
    public void run()
    {
        // Runs until the job is cancelled, completed, or the thread is interrupted.
        for ( ;; )
        {
            if ((spinJob == null) || (spinJob.isCompleted()))
                { return; }

            try
            {
                Thread.sleep(SLEEP_MS);
            }
            catch (InterruptedException e)
            {
                return;
            }

            long curTimeMillis = System.currentTimeMillis();
            // Angle from speed and time since the last step, so a slow thread still spins at the
            // same rate.
            double angle = spinSpeed * (curTimeMillis - lastTimeMillis);

            //  No rotation when the angle is small enough.
            if (angle <= MIN_SPIN_SPEED)
                { continue; }

            synchronized (lock)
            {
                if (spinState != null)
                {
                    spinState.setAngle(angle);
                    applyRotation(spinState, 0 /* normal rotation */);
                    // Advanced only after a rotation, so skipped small steps accumulate into the
                    // next one.
                    lastTimeMillis = curTimeMillis;

                }

            }
        }
    }

    public void reset()
    {
        kill();
    }

    /**
     * Shuts down a spin job for the current vue if it exists.
     */
    public void kill()
    {
        // The spin state is cleared so a restart needs a new drag.
        if (spinJob != null)
        {
            spinJob.cancel();
            spinJob = null;

            synchronized (lock)
            {
                spinState = null;
            }
        }
    }

    /**
     * Create and add a spin Job.
     */
    private void startSpinJob()
    {
        synchronized (lock)
        {
            // A job is only added when a drag produced a rotation and a nonzero speed.
            if ((spinJob == null || spinJob.isCompleted()) &&
                    spinState != null &&
                    spinSpeed != 0)
            {
                spinJob = new RunnableJob("MouseToolSpin Job",
                                          this,
                                          1);
                getFrame().getActiveBean()
                .getRootJobGroup()
                .add(spinJob);
            }
        }
    }
}
