package app.layout;

import com.elravan.mjx.core.Moblet;

/**
 * Worker thread for working on the tasks in the queue.
 * 
 * 
 */
public final class WorkerThread extends Thread {
  public ThreadPool queue;

  /**
   * Constructs a new worker thread w/ a queue.
   * 
   * @param queue
   *            The queue to take work from.
   */
  public WorkerThread(ThreadPool queue) {
    this.queue = queue;
  }

  /**
   * Gets runnable objects from the queue and runs them. This method is
   * overridden from Thread and gets called when Thread.start() is called.
   */
  public final void run() {
    Runnable r = null;
    do {
      // A null task ends the thread.
      if ((r = queue.take()) != null) {
        try {
          r.run();
        } catch (Throwable re) {
          Moblet.getInstance().error(r, re);
        }
        // Runs whether or not the task threw, since every Throwable is caught and reported.
        queue.monitor.decrement();
      }
    } while (r != null);
  }
}
