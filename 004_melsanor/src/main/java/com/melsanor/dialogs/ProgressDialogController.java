/*
 * Shows a cancelable progress-bar dialog for a long operation, but only if the operation is still
 * running after a delay. start queues a job that waits showDelay milliseconds on the lock and then
 * shows the dialog. end closes the dialog, or only marks the controller closed if it never
 * appeared. The state field moves from NONE to SHOWING to OPENED to CLOSED under the lock, and
 * windowOpened wakes an end call that is waiting for the dialog to finish opening. The Cancel
 * button also marks the state closed, which isCanceled reports while progress is below the
 * maximum.
 */
package com.melsanor.dialogs;

import com.melsanor.core.CancelableProgress;
import com.melsanor.gui.CButton;
import com.melsanor.gui.CProgressBar;
import com.melsanor.gui.GUIFactory;
import com.melsanor.job.Job;
import com.melsanor.util.Messages;
import com.melsanor.vueframe.VueFrame;

import java.awt.Dimension;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

import javax.swing.WindowConstants;

/**
 * Controls a {@link ProgressDialog}.
 */
public class ProgressDialogController extends WindowAdapter implements CancelableProgress {
    /**
     * The controller is initialized but progress dialog is not shown.
     */
    private static final int STATE_NONE = 0;
    /**
     * Progress dialog is going to be shown.
     */
    private static final int STATE_SHOWING = 1;
    /**
     * Progress dialog is opened.
     */
    private static final int STATE_OPENED = 2;
    /**
     * Progress dialog is closed.
     */
    private static final int STATE_CLOSED = 3;

    private VueFrame frame;
    private String title;
    private ProgressDialog progressDialog;
    /**
     * Read and written under lock. Once CLOSED, setProgress ignores further updates.
     */
    private int state = STATE_NONE;
    private int value = 0;
    /**
     * Until setMinMax is called, isComplete is false for any value below Integer.MAX_VALUE.
     */
    private int maximum = Integer.MAX_VALUE;
    /**
     * Milliseconds to wait before showing; zero or less shows the dialog as soon as the job runs.
     */
    private int showDelay = 500;
    /**
     * The lock is used to wait for progress dialog is completely shown before
     * closing it down.
     */
    private final Object lock = new Object();

    public ProgressDialogController(VueFrame frame, String title) {
        this.frame = frame;
        this.title = title;
        progressDialog = new ProgressDialog(frame, title);
        progressDialog.addWindowListener(this);
    }

    public void setMinMax(int min, int max) {
        value = min;
        maximum = max;
        progressDialog.setRange(min, max);
    }

    public void setDelay(int delay) {
        showDelay = delay;
    }

    /**
     * Starts showing dialog after {@link #showDelay} milliseconds.
     */
    public void start() {
        // The delay is necessary because if an operation is completed rapidly,
        // we don't want to show the dialog at all.
        Job startJob = new Job("Show Progress Dialog") {
            @Override
            public void doWork() {
                synchronized (lock) {
                    try {
                        // wait releases the lock, so end can run during the delay and move the
                        // state to CLOSED.
                        if (showDelay > 0) {
                            lock.wait(showDelay);
                        }
                    } catch (InterruptedException e) {
                        Messages.debugMsg("Waiting to show progress dialog is interrupted");
                    }
                    // Only a controller still in NONE moves to SHOWING; if end already ran, the
                    // state is CLOSED and the dialog is never shown. With the 500 ms default, an
                    // operation that ends after 200 ms shows no dialog.
                    if (state == STATE_NONE) {
                        state = STATE_SHOWING;
                    }
                }
                // Shown outside the synchronized block, so windowOpened and end can take the lock
                // while the dialog opens.
                if (state == STATE_SHOWING) {
                    progressDialog.show();
                }
            }
        };
        frame.getActiveBean().getRootJobGroup().add(startJob);
    }

    public void setProgress(int value) {
        synchronized (lock) {
            if (!isClosed()) {
                progressDialog.setProgressValue(value);
            }
        }
    }

    /**
     * Callback when the dialog is actually shown.
     */
    @Override
    public void windowOpened(WindowEvent e) {
        synchronized (lock) {
            state = STATE_OPENED;
            lock.notify();
        }
    }

    /**
     * Finishes the progress dialog.
     */
    public void end() {
        synchronized (lock) {
            if (isClosed()) {
                return;
            }
            try {
                // wait releases the lock so windowOpened can set OPENED and notify; only after
                // that is the dialog closed.
                while (state == STATE_SHOWING) {
                    lock.wait();
                }
            } catch (InterruptedException e) {
                Messages.debugMsg("Waiting for showing progress dialog is interrupted");
            }
            // An opened dialog is closed through close, which also marks CLOSED. A dialog that
            // never appeared only has its state changed, which also stops a pending start job from
            // showing it.
            if (state == STATE_OPENED) {
                progressDialog.close();
            } else {
                markClosed();
            }
        }
    }

    private void markClosed() {
        synchronized (lock) {
            state = STATE_CLOSED;
        }
    }

    private boolean isClosed() {
    	boolean isClosed;
        synchronized (lock) {
        	isClosed = (state == STATE_CLOSED);
        }
        return isClosed;
    }

    public boolean isCanceled() {
    	boolean isCanceled;
        synchronized (lock) {
        	// Closing below the maximum counts as canceled: with range 0 to 100, a Cancel click at
        	// 40 gives true, and so does end called at 40.
        	isCanceled = isClosed() && progressDialog.getProgressValue() < maximum;
        }
        return isCanceled;
    }

    public boolean isComplete() {
    	boolean isComplete;
        synchronized (lock) {
        	isComplete = progressDialog.getProgressValue() >= maximum;
        }
        return isComplete;
    }

    public void setModal(boolean modal) {
        progressDialog.setModal(modal);
    }

    /**
     * Shows progress and provides the option for the user to cancel the progress.
     */
    class ProgressDialog extends VueBasicDialog {
        private CProgressBar progressBar;
        private CButton cancelButton;

        public ProgressDialog(VueFrame frame, String title) {
            super(frame, title, new String[] {"CANCEL"}, null, true);
            setDefaultCloseOperation(WindowConstants.DISPOSE_ON_CLOSE);
            initProgressBar();
        }

        private void initProgressBar() {
            progressBar = GUIFactory.createProgressBar();
            progressBar.setPreferredSize(new Dimension(350, 22));
        }

        @Override
        protected void buildDialog() {
            super.buildDialog();
            addCenterComponent(progressBar);
        }

        public void setProgressValue(int value) {
            progressBar.setValue(value);
        }

        public int getProgressValue() {
            return progressBar.getValue();
        }

        public void setRange(int min, int max) {
            progressBar.setMinimum(min);
            progressBar.setMaximum(max);
        }

        @Override
        public void close() {
            // Marks the controller closed before the window goes away, for both end and the Cancel
            // button, so setProgress stops updating it.
            markClosed();
            super.close();
        }

        @Override
        protected void buttonAction(int button) {
            // the only button is the cancel button
            if (button == 0) {
                close();
            }
        }
    }
}
