/*
 * Runs as a background job that repeatedly takes the batch of requests gathered by its
 * ConnectionBase and hands it back for processing, sleeping on a private lock while nothing is
 * queued. cancel() notifies that lock so the loop can end, and the queue is then flushed.
 */
package com.melsanor.vueconnection;

import com.melsanor.core.ChannelRequest;
import com.melsanor.job.Job;
import com.melsanor.util.Messages;

/**
 * <p>Title: VueConnection</p>
 * Description Represents a task that asynchronously sends communication requests to the
 * remote objects.
 */

class ChannelRequestDispatcher extends Job {

  private Object lock;

  private ConnectionBase queue = null;

  ChannelRequestDispatcher(ConnectionBase queue) {
    super("Channel request dispatcher");
    this.lock = new Object();
    this.queue = queue;
  }

  Object getLock() {
    return lock;
  }

  private ConnectionBase getQueue() {
    return queue;
  }

  public void doWork() {
    try {
      while (!isCanceled()) {
        try {
          ChannelRequest[] requests = null;

          // wait for notification from queued requests
          synchronized (getLock()) {
            // Collecting and testing isCanceled() under the lock that cancel() notifies on means a
            // cancel cannot slip in between the test and wait().
            requests = getQueue().collectRequests();

            if (requests == null && !isCanceled()) {
              try {
                getLock().wait();
              } catch (InterruptedException ignore) {} // loop around!
            }
          }

          // dispatch the collected requests
          if (requests != null) {
            // Done outside the lock, so threads notifying it are not blocked meanwhile.
            getQueue().processRequests(requests);
          }
        } catch (ThreadDeath death) {
          // ThreadDeath is rethrown so the thread can still be stopped; other failures are logged
          // and the loop goes on.
          throw death;
        } catch (Throwable t) {
          Messages.error("Unexpected error in channel request dispatcher", t);
        }
      }
    } finally {
      synchronized (getLock()) {
        Messages.debugMsg("Returning from request dispatcher...");
        // Runs however the loop ends, including when an error escapes it.
        getQueue().flush();
      }
    }
  }

  public void cancel() {
    super.cancel();

    synchronized (getLock()) {
      getLock().notify(); // end-of-wait()
    }
  }
}
