package app.layout;

import com.elravan.mjx.core.Moblet;

/**
 * Worker thread for working on the tasks in the queue.
 * 
 * 
 */
public final class WorkerThread extends Thread {
  public ThreadPool pool;

  /**
   * Constructs a new worker thread w/ a pool.
   * 
   * @param pool
   *            The pool to take work from.
   */
  public WorkerThread(ThreadPool pool) {
    this.pool = pool;
  }

  /**
   * Gets runnable objects from the queue and runs them. This method is
   * overridden from Thread and gets called when Thread.start() is called.
   */
  public final void run() {
    Runnable r = null;
    do {
      // A null task ends the thread.
      if ((r = pool.take()) != null) {
        try {
          r.run();
        } catch (Throwable re) {
          Moblet.getInstance().error(r, re);
        }
        // Runs whether or not the task threw, since every Throwable is caught and reported.
        ThreadPool.monitor.decrement();
      }
    } while (r != null);
  }
}
