/*
 * Drives a 3D view's camera in walkthrough style from mouse drags, wheel, clicks and keys:
 * stepping along the floor plane, strafing, rising, turning, and jumping to a clicked surface.
 * Every move reads the camera's position, target and up vector, changes copies of them, records a
 * history entry and calls setCamera, all under one lock. That lock matters because this object is
 * also a Runnable: scheduleViewState starts a RunnableJob whose run loop either animates to a
 * pending view state or keeps stepping until stop clears the flags. Forward steps can be blocked
 * by a ray-trace collision test unless Shift or the ghost profile setting overrides it.
 */
package com.melsanor.smaction.mouseTools;

import com.melsanor.core.HMatrix;
import com.melsanor.core.PAN_CtlPlane;
import com.melsanor.core.PAN_CtlPoint;
import com.melsanor.core.ViewState3D;
import com.melsanor.graphics.CursorFactory;
import com.melsanor.job.Job;
import com.melsanor.job.RunnableJob;
import com.melsanor.jvue3d.Vue3DUtil;
import com.melsanor.jvue3d.VueCamera;
import com.melsanor.jvue3d.VueEntity;
import com.melsanor.jvue3d.util.RayTraceOptionsImpl;
import com.melsanor.util.VectorMath;
import com.melsanor.vueframe.VueFrame;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.Toolkit;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseWheelEvent;
import java.awt.event.MouseWheelListener;
import java.util.Stack;

public class MouseToolWalkthrough extends MouseToolBase implements KeyListener, MouseWheelListener, Runnable
{
	public static final int MODE_YAW = 1;
	public static final int MODE_PITCH = 2;
	public static final int MODE_ROLL = 3;

	/**
	 * One key press turns the camera by pi/32, about 5.6 degrees.
	 */
	private static final double ROTATE_STEP_RADIANS = Math.PI / 32.0;
	/**
	 * Default for the WalkthroughStep profile value, which scales getStepDistance and also sets
	 * the run loop's pause: 200 - 50 gives 150 ms between automatic steps.
	 */
	private static final double DEFAULT_WALK_STEP = 50;
	private static final int ONE_SECOND_MILLIS = 1000;
	private static final int INVALID_INDEX = -1;
	private static final int DOUBLE_CLICK_COUNT = 2;

	/**
	 * Shared by mouseClicked and findCollision; each use resets start, direction, coordinate mode
	 * and entity types and clears old hits before tracing.
	 */
	private final RayTraceOptionsImpl rayTraceOptions = new RayTraceOptionsImpl(2.0, null);
	/**
	 * Serialises camera read-modify-write between the event thread and the walkthrough job, which
	 * calls stepForward from run.
	 */
	private final Object lock = new Object();

	/**
	 * Target state for the run loop to animate to; the loop takes it and sets it back to null, so
	 * each scheduled state animates once.
	 */
	private ViewState3D pendingViewState = null;
	private Job walkthroughJob = null;
	private boolean walkRequested = false;
	/**
	 * Direction of the run loop's repeated steps; set by the wheel and arrow keys and reset to
	 * forward after each animation.
	 */
	private boolean walkForward = true;

	private static final int MAX_HISTORY_SIZE = 10;
	/**
	 * Holds Object[]{ViewState3D, Boolean} entries; the Boolean says whether Backspace animates
	 * back to that state.
	 */
	private Stack history = new Stack();

	/**
	 * Gets each key event after this tool handles it, except presses that arrive while walkthrough
	 * is inactive, which return early.
	 */
	private KeyListener chainedKeyListener = null;

	public MouseToolWalkthrough(VueFrame frame)
	{
		super(frame);
	}

	public void mouseMoved(MouseEvent e)
	{
		// Make sure we always have focus.
		final Component client = getFrame().getClientArea();
		// Keeps keyboard focus on the client area so arrow keys reach keyPressed without a click.
		if (!client.hasFocus())
		{
			client.requestFocus();
		}
	}

	public void mouseDragged(MouseEvent e)
	{
		if (e.isConsumed() || isSuspended())
		{
			return;
		}

		final PAN_CtlPoint pt = new PAN_CtlPoint(e.getPoint());
		// The current point advances only when hasMotion accepts the delta, so tiny moves build up
		// against the old point until they count.
		final PAN_CtlPoint ptFrom = getDelta(getCurrentPoint(), pt, null);

		if (hasMotion(ptFrom))
		{
			setCurrentPoint(pt);

			setDragging(true);
			dragCamera(ptFrom, e.getModifiers());
			updateCursor(MouseEvent.MOUSE_DRAGGED);
		}

		// Consumed even without motion so other listeners do not act on this drag.
		e.consume();
	}

	public void mouseReleased(MouseEvent e)
	{
		if (e.isConsumed() || isSuspended())
		{
			return;
		}

		setDragging(false);
		super.mouseReleased(e);
	}

	public void mouseClicked(MouseEvent e)
	{
		if (isSuspended())
		{
			return;
		}

		int modifiers = e.getModifiers();
		final boolean bCtrl = (modifiers & InputEvent.CTRL_MASK) != 0;
		final boolean bAlt = (modifiers & InputEvent.ALT_MASK) != 0;
		final boolean bAlt2 = (modifiers & InputEvent.ALT_MASK) != 0;

		// bAlt2 tests the same mask as bAlt, so this fires on Ctrl+Alt click or an Alt
		// double-click.
		if ((bCtrl && bAlt) || (bAlt2 && e.getClickCount() == DOUBLE_CLICK_COUNT))
		{
			e.consume();
			PAN_CtlPoint pt = new PAN_CtlPoint(e.getPoint());
			// Screen-coordinate ray from the click with no explicit direction, limited to entity
			// type 7.
			rayTraceOptions.setRayStart(pt);
			rayTraceOptions.setRayDirection((PAN_CtlPoint) null);
			rayTraceOptions.setScreenCoordinates(true);
			rayTraceOptions.setEntityTypes(new int[] { 7 });
			rayTraceOptions.clearHits();
			getView().getRayTrace().rayTrace(rayTraceOptions);
			VueEntity[] entities = rayTraceOptions.getHitEntities();
			if (entities != null && entities.length > 0)
			{
				PAN_CtlPoint ptHit = rayTraceOptions.getHitPoint(entities[0], null);
				PAN_CtlPoint ptDir = rayTraceOptions.getHitNormal(entities[0], null);

				if (ptHit != null && ptDir != null)
				{
					ptDir.normalize();
					VueCamera camera = getView().getCamera();
					// Hit point and normal come back in model coordinates; the model transform
					// moves them into the camera's space, the normal without translation.
					HMatrix m = camera.getModelTransform(null);
					m.transform(ptHit, ptHit);
					m.transformRelative(ptDir, ptDir).normalize();

					// The normalized vector between camera target and position stands in as a
					// provisional up for building the new view.
					final PAN_CtlPoint ptUp = camera.getCameraTargetPosition(null).offset(camera.getCameraPosition(null)).normalize();

					// Now, that we have a point, and a vector into the screen, find the position of the camera.
					PAN_CtlPoint ptCamera = ptHit;
					// ptCamera is the same object as ptHit, so the hit point itself moves two
					// steps out along the surface normal.
					ptCamera.add(ptDir, getStepDistance() * 2);

					PAN_CtlPoint ptTest = new PAN_CtlPoint(ptCamera);
					ptTest.add(ptUp, getStepDistance());
					PAN_CtlPlane plane = new PAN_CtlPlane(ptCamera, ptDir);
					// A point one step along the provisional up is projected onto the plane
					// through the camera perpendicular to the normal; it becomes the new target.
					ptTest = plane.project(ptTest, ptTest);

					ptUp.setPoint(ptTest);
					ptUp.offset(ptCamera).normalize();

					// Backs the camera two steps away from the target within that plane, so it
					// looks at the surface point with the normal as its up vector.
					ptCamera.add(ptUp, -getStepDistance() * 2);

					// Add camera position to history.
					pushHistory(true);

					// Now we walk.
					applyCameraPoints(ptCamera, ptTest, ptDir, true);
				}
			}
		}
	}

	public void mouseWheelMoved(MouseWheelEvent e)
	{
		if (isSuspended())
		{
			return;
		}

		final boolean bShift = (e.getModifiers() & InputEvent.SHIFT_MASK) != 0;
		walkForward = e.getWheelRotation() < 0;
		// Negative wheel rotation walks forward; three notches give three steps in one call, and
		// Shift skips the collision test.
		stepForward(Math.abs(e.getWheelRotation()) * getStepDistance(), walkForward, bShift);
	}

	/**
	 * Alt moves position and target one full step in the screen direction of the drag, whatever
	 * its length, because the direction is normalized. Ctrl with mostly vertical motion pitches by
	 * pi times the height fraction, so a drag over the full height turns 180 degrees. Otherwise it
	 * yaws by pi times the width fraction and, without Ctrl, walks.
	 */
	private void dragCamera(PAN_CtlPoint deltas, int modifiers)
	{
		synchronized (lock)
		{
			final VueCamera camera = getView().getCamera();
			final PAN_CtlPoint cameraPosition = camera.getCameraPosition(null);
			final PAN_CtlPoint cameraTarget = camera.getCameraTargetPosition(null);
			final PAN_CtlPoint cameraUp = camera.getCameraUpDirection(null);
			final Dimension size = getFrame().getSize();
			HMatrix matrix = null;

			// ALT drags the camera up down, right left relative to current view.
			if ((modifiers & InputEvent.ALT_MASK) != 0)
			{
				// The transposed rotation part of the view transform maps the screen delta into
				// world axes; y is flipped because screen y grows downward.
				matrix = getView().getCamera().getViewTransform(null).removeTranslation().transpose();
				deltas.y *= -1.0;
				deltas.x *= 1.0;
				PAN_CtlPoint ptDir = matrix.transform(deltas, null);
				ptDir.normalize();

				cameraPosition.add(ptDir, getStepDistance());
				cameraTarget.add(ptDir, getStepDistance());
			}
			// CTRL with mostly vertical motion tilts the view up or down.
			else if ((modifiers & InputEvent.CTRL_MASK) != 0 && Math.abs(deltas.y) > Math.abs(deltas.x))
			{
				PAN_CtlPoint ptVector = new PAN_CtlPoint(cameraTarget).offset(cameraPosition);
				double dRotate = Math.PI * (deltas.y / size.height) * -1.0;
				matrix = Vue3DUtil.getRotationMatrix(cameraPosition, ptVector.cross(cameraUp), dRotate);
				matrix.transform(cameraTarget, cameraTarget);
			}
			// Pan.
			else
			{
				final double dRotateX = Math.PI * (deltas.x / size.width) * -1.0;
				matrix = Vue3DUtil.getRotationMatrix(cameraPosition, cameraUp, dRotateX);
				matrix.transform(cameraTarget, cameraTarget);

				// Without CTRL, vertical motion walks forward or backward.
				if ((modifiers & InputEvent.CTRL_MASK) == 0)
				{
					boolean b = (modifiers & InputEvent.SHIFT_MASK) != 0;
					if (!b)
					{
						b = getApplication().getProfile().getBoolean("SMView", "WalkthroughGhost", true);
					}

					PAN_CtlPoint ptDir = new PAN_CtlPoint(cameraTarget).offset(cameraPosition);
					// Removes the up component of the view direction, so walking keeps the
					// camera's height relative to its up vector.
					ptDir = cameraUp.cross(ptDir).cross(cameraUp).normalize();
					// Ten pixels of drag make one step; dragging up gives a negative delta and so
					// a positive, forward step.
					double step = getStepDistance() * (deltas.y / 10.0) * -1.0;
					boolean bStep = true;

					if (!b)
					{
						// Looks 1.2 times the step ahead so the camera stops short of a surface
						// rather than on it.
						bStep = findCollision(cameraPosition, ptDir, step * 1.2) == null;
					}

					if (bStep)
					{
						cameraPosition.add(ptDir, step);
						cameraTarget.add(ptDir, step);
					}
				}
			}

			// Push view onto history
			pushHistory(false);

			camera.setCamera(cameraPosition, cameraTarget, cameraUp, true);
		}
	}

	public void keyTyped(KeyEvent arg0)
	{
	}

	public void keyReleased(KeyEvent e)
	{
		final int keyCode = e.getKeyCode();

		switch (keyCode)
		{
		case KeyEvent.VK_ALT:
		case KeyEvent.VK_CONTROL:
			// Releasing Alt or Ctrl puts back the plain walkthrough cursors that the press
			// replaced.
			setDefaultCursor(CursorFactory.getCursor(35));
			setCursor(CursorFactory.getCursor(21), MouseEvent.MOUSE_DRAGGED);
			updateCursor(MouseEvent.MOUSE_MOVED);
			break;
		}

		if (chainedKeyListener != null)
		{
			chainedKeyListener.keyReleased(e);
		}
	}

	public void keyPressed(KeyEvent e)
	{
		// Keys do nothing unless the view is a 3D page with its camera in walkthrough mode.
		if (!isWalkthroughActive())
		{
			return;
		}

		final boolean bCtrl = (e.getModifiers() & InputEvent.CTRL_MASK) != 0;
		final boolean bShift = (e.getModifiers() & InputEvent.SHIFT_MASK) != 0;
		final boolean bAlt = (e.getModifiers() & InputEvent.ALT_MASK) != 0;
		getFrame().getSize();
		final int keyCode = e.getKeyCode();

		switch (keyCode)
		{
		case KeyEvent.VK_CONTROL:
			setDefaultCursor(CursorFactory.getCursor(36));
			setCursor(CursorFactory.getCursor(22), MouseEvent.MOUSE_DRAGGED);
			updateCursor(MouseEvent.MOUSE_MOVED);
			break;

		case KeyEvent.VK_ALT:
			setDefaultCursor(CursorFactory.getCursor(32));
			setCursor(CursorFactory.getCursor(18), MouseEvent.MOUSE_DRAGGED);
			updateCursor(MouseEvent.MOUSE_MOVED);
			break;

		case KeyEvent.VK_BACK_SPACE:
			if (!history.empty())
			{
				Object[] obs = (Object[]) history.pop();
				// Restores the last recorded view, animating only when the entry was pushed with
				// bAlwaysAdd true, as click jumps are.
				applyViewState((ViewState3D) obs[0], Boolean.TRUE.equals(obs[1]));
			}
			break;

		case KeyEvent.VK_UP:
			if (bCtrl)
			{
				// CTRL+UP pitch the view.
				rotateCamera(MODE_PITCH, -ROTATE_STEP_RADIANS);
			}
			else if (bAlt)
			{
				moveUp();
			}
			else
			{
				// UP move forward.
				moveForward(bShift);
			}
			break;

		case KeyEvent.VK_DOWN:
			if (bCtrl)
			{
				// CTRL+DOWN pitch the view the other way.
				rotateCamera(MODE_PITCH, ROTATE_STEP_RADIANS);
			}
			else if (bAlt)
			{
				moveDown();
			}
			else
			{
				// DOWN move backward.
				moveBackward(bShift);
			}
			break;

		// Left and Right yaw the same way with or without Ctrl; Alt strafes instead.
		case KeyEvent.VK_LEFT:
			if (bCtrl)
			{
				// CTRL+LEFT turn camera to our left (yaw left).
				rotateCamera(MODE_YAW, ROTATE_STEP_RADIANS);
			}
			else if (bAlt)
			{
				moveLeft();
			}
			else
			{
				// LEFT turn camera to our left.
				rotateCamera(MODE_YAW, ROTATE_STEP_RADIANS);
			}
			break;

		case KeyEvent.VK_RIGHT:
			if (bCtrl)
			{
				// CTRL+RIGHT turn camera to our right (yaw right).
				rotateCamera(MODE_YAW, -ROTATE_STEP_RADIANS);
			}
			else if (bAlt)
			{
				moveRight();
			}
			else
			{
				// RIGHT turn camera to our right.
				rotateCamera(MODE_YAW, -ROTATE_STEP_RADIANS);
			}
			break;

		case KeyEvent.VK_ADD:
			// SHIFT+PLUS start walking forward.
			if (bShift)
			{
				// A null state means start continuous forward walking rather than animate to a
				// view.
				scheduleViewState(null);
			}
			break;

		case KeyEvent.VK_SUBTRACT:
			// SHIFT+MINUS Stop walking.
			if (bShift)
			{
				stop();
			}
			break;

		default:
			break;
		}

		if (chainedKeyListener != null)
		{
			chainedKeyListener.keyPressed(e);
		}
	}

	/**
	 * Yaw spins the target about the up vector through the camera, pitch spins it about the axis
	 * perpendicular to view and up, and roll turns only the up vector about the view direction.
	 * Any other mode leaves the points unchanged but still records history and resets the camera.
	 */
	public void rotateCamera(int mode, double angle)
	{
		synchronized (lock)
		{
			final VueCamera camera = getView().getCamera();
			final PAN_CtlPoint ptFrom = camera.getCameraPosition(null);
			final PAN_CtlPoint ptTo = camera.getCameraTargetPosition(null);
			final PAN_CtlPoint ptUp = camera.getCameraUpDirection(null);
			HMatrix matrix = null;

			switch (mode)
			{
			case MODE_YAW:
				// ptUp is fixed and the ptTo spins around.
				matrix = Vue3DUtil.getRotationMatrix(ptFrom, ptUp, angle);
				matrix.transform(ptTo, ptTo);
				break;

			case MODE_PITCH:
				// ptTo rotates around the vector perpendicular to
				// ptUp and the view direction.
				PAN_CtlPoint ptNormal = new PAN_CtlPoint(ptFrom).offset(ptTo);
				ptNormal = ptNormal.cross(ptUp);
				matrix = Vue3DUtil.getRotationMatrix(ptFrom, ptNormal, angle);
				matrix.transform(ptTo, ptTo);
				break;

			case MODE_ROLL:
				ptNormal = new PAN_CtlPoint(ptFrom).offset(ptTo);
				matrix = Vue3DUtil.getRotationMatrix(ptFrom, ptNormal, angle);
				matrix.transformRelative(ptUp, ptUp);
				break;
			}

			// Push view onto history.
			pushHistory(false);
			camera.setCamera(ptFrom, ptTo, ptUp, true);
		}
	}

	public void moveForward(boolean bOverride)
	{
		walkForward = true;
		stepForward(getStepDistance(), true, bOverride);
	}

	public void moveBackward(boolean bOverride)
	{
		walkForward = false;
		stepForward(getStepDistance(), false, bOverride);
	}

	/**
	 * The step is applied only when no collision is found, and collisions are tested only when
	 * both bOverride and the WalkthroughGhost profile value (default true) are false. History is
	 * recorded only for steps taken.
	 */
	private void stepForward(double dStep, boolean bForward, boolean bOverride)
	{
		synchronized (lock)
		{
			final VueCamera camera = getView().getCamera();
			final PAN_CtlPoint ptFrom = camera.getCameraPosition(null);
			final PAN_CtlPoint ptTo = camera.getCameraTargetPosition(null);
			final PAN_CtlPoint ptUp = camera.getCameraUpDirection(null);
			// (up × view) × up is the view direction with its up component removed, so forward
			// motion stays level.
			PAN_CtlPoint ptDir = ptUp.cross(new PAN_CtlPoint(ptTo).offset(ptFrom)).cross(ptUp).normalize();

			if (!bForward)
			{
				ptDir.scale(-1.0);
			}

			if (!bOverride)
			{
				bOverride = getApplication().getProfile().getBoolean("SMView", "WalkthroughGhost", true);
			}

			boolean bStep = true;
			if (!bOverride)
			{
				bStep = findCollision(ptFrom, ptDir, dStep) == null;
			}

			if (bStep)
			{
				ptFrom.add(ptDir, dStep);
				ptTo.add(ptDir, dStep);

				// Push view onto history.
				pushHistory(false);
				camera.setCamera(ptFrom, ptTo, ptUp, true);
			}
		}
	}

	private double getStepDistance()
	{
		// Scales with the model's size: radius times WalkthroughStep times 0.0001, so with the
		// default 50 a radius of 2000 gives steps of 10 units.
		return getView().getModelExtents().getMaxExtents().getRadius() * getWalkStep() * 0.0001;
	}

	private double getWalkStep()
	{
		return getFrame().getProfile().getDouble("SMView", "WalkthroughStep", DEFAULT_WALK_STEP);
	}

	public void moveRight()
	{
		strafe(true);
	}

	public void moveLeft()
	{
		strafe(false);
	}

	/**
	 * Moves position and target together along view × up, with the sign chosen by bRight; no
	 * collision test is made.
	 */
	private void strafe(boolean bRight)
	{
		synchronized (lock)
		{
			final VueCamera camera = getView().getCamera();
			final PAN_CtlPoint ptFrom = camera.getCameraPosition(null);
			final PAN_CtlPoint ptTo = camera.getCameraTargetPosition(null);
			final PAN_CtlPoint ptUp = camera.getCameraUpDirection(null);
			final PAN_CtlPoint ptDir = new PAN_CtlPoint(ptTo).offset(ptFrom).cross(ptUp);
			ptDir.normalize();

			final double step = getStepDistance() * (bRight ? 1 : -1);
			ptFrom.add(ptDir, step);
			ptTo.add(ptDir, step);

			// Push view onto history.
			pushHistory(false);
			camera.setCamera(ptFrom, ptTo, ptUp, true);
		}
	}

	public void moveUp()
	{
		elevate(true);
	}

	public void moveDown()
	{
		elevate(false);
	}

	/**
	 * Moves position and target along the up vector by one step, keeping the view direction; no
	 * collision test is made.
	 */
	private void elevate(boolean bUp)
	{
		synchronized (lock)
		{
			final VueCamera camera = getView().getCamera();
			final PAN_CtlPoint ptFrom = camera.getCameraPosition(null);
			final PAN_CtlPoint ptTo = camera.getCameraTargetPosition(null);
			final PAN_CtlPoint ptUp = camera.getCameraUpDirection(null);

			final double step = getStepDistance() * (bUp ? 1 : -1);
			ptFrom.add(ptUp, step);
			ptTo.add(ptUp, step);

			// Push view onto history.
			pushHistory(false);
			camera.setCamera(ptFrom, ptTo, ptUp, true);
		}
	}

	/**
	 * Casts a ray of twice the step length from the camera in model coordinates against entity
	 * type 4 and returns the first hit only if it lies within 1.2 steps of the camera, beeping
	 * when it does. With a step of 10, a hit 11 units away blocks the move while one 15 away does
	 * not.
	 */
	private VueEntity findCollision(PAN_CtlPoint ptFrom, PAN_CtlPoint ptDir, double step)
	{
		VueEntity hit = null;
		final VueCamera camera = getView().getCamera();
		final HMatrix mInv = camera.getModelTransform(null).invert();

		// Trace in model coordinates.
		final PAN_CtlPoint ptModelFrom = mInv.transform(ptFrom, null);
		final PAN_CtlPoint ptModelDir = mInv.transformRelative(ptDir, null);
		ptModelDir.normalize();
		ptModelDir.scale(step * 2);

		rayTraceOptions.setRayStart(ptModelFrom);
		rayTraceOptions.setRayDirection(ptModelDir);
		rayTraceOptions.setScreenCoordinates(false);
		rayTraceOptions.setEntityTypes(new int[] { 4 });
		rayTraceOptions.clearHits();
		getView().getRayTrace().rayTrace(rayTraceOptions);
		final VueEntity[] entities = rayTraceOptions.getHitEntities();
		if (entities != null && entities.length > 0)
		{
			PAN_CtlPoint ptHit = rayTraceOptions.getHitPoint(entities[0], null);
			if (ptHit != null)
			{
				// Converts the hit back to the camera's space, writing the model transform into
				// the mInv matrix object.
				camera.getModelTransform(mInv).transform(ptHit, ptHit);
				if (ptHit.offset(ptFrom).norm() < step * 1.2)
				{
					Toolkit.getDefaultToolkit().beep();
					hit = entities[0];
				}
			}
		}

		return hit;
	}

	private boolean isWalking()
	{
		return walkRequested || pendingViewState != null;
	}

	public void run()
	{
		try
		{
			// Keeps going while a walk or pending state exists, the job is live and walkthrough is
			// still active; a pending state takes priority over stepping.
			while (isWalking() && walkthroughJob != null && !walkthroughJob.isCompleted() && isWalkthroughActive())
			{
				final ViewState3D viewState = pendingViewState;
				if (viewState != null)
				{
					pendingViewState = null;
					animateToViewState(viewState);
				}
				else
				{
					Thread.sleep((int) (200 - getWalkStep()));
					// Automatic steps pass true as the override, so the continuous walk skips the
					// collision test.
					stepForward(getStepDistance(), walkForward, true);
				}
			}
		}
		catch (InterruptedException e)
		{
		}
		finally
		{
			// Clears the job and both flags on any exit, including interruption, so a later
			// scheduleViewState starts a new job.
			stop();
		}
	}

	/**
	 * @see com.melsanor.smaction.mouseTools.MouseToolBase#reset()
	 */
	public void reset()
	{
		history.clear();
		stop();
	}

	public void stop()
	{
		if (walkthroughJob != null)
		{
			walkthroughJob.cancel();
			walkthroughJob = null;
		}
		walkRequested = false;
		pendingViewState = null;
	}

	private void scheduleViewState(ViewState3D pendingViewState)
	{
		// A new state replaces any pending one; a null request only turns on forward walking if it
		// is not already on.
		if (pendingViewState != null)
		{
			this.pendingViewState = pendingViewState;
		}
		else if (!walkRequested)
		{
			walkRequested = true;
			walkForward = true;
		}

		// A running job picks up the new request on its next loop, so a job is created only when
		// none is live, and never while the walk step is zero or negative.
		if ((walkthroughJob == null || walkthroughJob.isCompleted()) && getWalkStep() > 0)
		{
			walkthroughJob = new RunnableJob("Walkthrough Job", this, 1);
			getFrame().getRootJobGroup().add(walkthroughJob);
		}
	}

	private void pushHistory(boolean bAlwaysAdd)
	{
		// Make sure we don't add if quick clicks are causing
		// already added states pushed into history.
		ViewState3D viewState = getView().getViewState(false);
		Object[] obs = new Object[] { viewState, bAlwaysAdd ? Boolean.TRUE : Boolean.FALSE };

		// Skips an entry too close to the top one, but only once there are at least two entries,
		// so the first repeat is still stored.
		if (history.size() > 1 && isNearlySame(viewState, (ViewState3D) ((Object[]) history.peek())[0]))
		{
			return;
		}

		history.push(obs);
		// Trimming once the size reaches ten leaves at most nine entries, dropping the oldest
		// first.
		if (history.size() >= MAX_HISTORY_SIZE)
		{
			history.removeElementAt(0);
		}
	}

	private boolean isNearlySame(ViewState3D a, ViewState3D b)
	{
		// Position and target must both lie within two steps of the other state's; the up vector
		// is not compared.
		double dist = 2.0 * getStepDistance();
		return a.getCameraPosition().equals(b.getCameraPosition(), dist) && a.getCameraTargetPosition().equals(b.getCameraTargetPosition(), dist);
	}

	private void animateToViewState(ViewState3D viewState) throws InterruptedException
	{
		if (viewState == null)
		{
			return;
		}

		final PAN_CtlPoint ptTo = viewState.getCameraPosition();
		final PAN_CtlPoint ptViewTo = viewState.getCameraTargetPosition();
		final PAN_CtlPoint ptUpTo = viewState.getCameraUpDirection();
		final VueCamera camera = getView().getCamera();
		final PAN_CtlPoint ptFrom = camera.getCameraPosition(null);
		final PAN_CtlPoint ptViewFrom = camera.getCameraTargetPosition(null);
		final PAN_CtlPoint ptUpFrom = camera.getCameraUpDirection(null);
		// Position and target move in a straight line while the up vector rotates about upFrom ×
		// upTo by the matching share of the angle between them.
		final double dAngleRadians = VectorMath.angleBetween(ptUpFrom, ptUpTo);

		// Rotate to new up direction rather than just rotating view
		// direction in same plane.
		PAN_CtlPoint axis = new PAN_CtlPoint(ptUpFrom).cross(ptUpTo).normalize();
		// Parallel up vectors give a zero cross product, so the target state's view direction
		// serves as the axis instead.
		if (axis.norm() == 0.0)
		{
			axis.setPoint(ptViewTo);
			axis.offset(ptTo);
		}

		// Starting 20 ms early makes the first frame already 2 percent along; frames 20 ms apart
		// give about 50 over the one-second animation.
		final long epochStart = System.currentTimeMillis() - 20;
		double ratio = 0.0;

		do
		{
			ratio = Math.min((System.currentTimeMillis() - epochStart) / (double) ONE_SECOND_MILLIS, 1.0);
			if (ratio == 1.0)
			{
				// The final frame sets the exact target values so rounding in the interpolation
				// leaves no drift.
				camera.setCamera(ptTo, ptViewTo, ptUpTo, true);
			}
			else
			{
				final PAN_CtlPoint ptFrom2 = new PAN_CtlPoint(ptTo).offset(ptFrom).scale(ratio).translate(ptFrom);
				final PAN_CtlPoint ptViewFrom2 = new PAN_CtlPoint(ptViewTo).offset(ptViewFrom).scale(ratio)
						.translate(ptViewFrom);
				final HMatrix matrix = Vue3DUtil.getRotationMatrix(ptTo, axis, dAngleRadians * ratio);

				camera.setCamera(ptFrom2, ptViewFrom2, matrix.transformRelative(ptUpFrom, null), true);
			}
			Thread.sleep(20);
		}
		while (ratio < 1.0 && isWalkthroughActive());

		walkForward = true;
	}

	private boolean isWalkthroughActive()
	{
		return getFrame() != null && getFrame().is3dPage() && getView().getCamera().isWalkthrough();
	}

	private void applyCameraPoints(PAN_CtlPoint ptFrom, PAN_CtlPoint ptTo, PAN_CtlPoint ptUp, boolean bAnimate)
	{
		// Starts from the view's current state and replaces only the three camera fields; the call
		// is ignored if any point is null.
		if (ptFrom != null && ptTo != null && ptUp != null)
		{
			ViewState3D viewState = getView().getViewState(false);
			viewState.setCameraPosition(ptFrom);
			viewState.setCameraTargetPosition(ptTo);
			viewState.setCameraUpDirection(ptUp);
			applyViewState(viewState, bAnimate);
		}
	}

	private void applyViewState(ViewState3D viewState, boolean bAnimate)
	{
		if (bAnimate)
		{
			scheduleViewState(viewState);
		}
		else
		{
			getView().getCamera().setCamera(viewState.getCameraPosition(), viewState.getCameraTargetPosition(),
					viewState.getCameraUpDirection(), true);
		}
	}

	public void setKeyListener(KeyListener listener)
	{
		// Holds one listener only; a new call replaces the previous one.
		this.chainedKeyListener = listener;
	}
}
