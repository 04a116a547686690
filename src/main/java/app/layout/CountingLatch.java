package app.layout;

import com.elravan.mjx.core.Moblet;

/**
 * A counting implementation of a latch.
 * 
 * 
 */
public final class CountingLatch {
  /**
   * client-data to be incremented/decremented.
   */
  private int count = 0;

  /**
   * increments the count. Increments the count and notifies one waiting
   * thread.
   */
  public final synchronized void increment() {
    if (count++ == 0) Moblet.getInstance().busy();
    notify();
  }

  /**
   * decrements the count. Decrements the count and notifies one waiting
   * thread.
   */
  public final synchronized void decrement() {
    // There is no lower bound, so the count can go negative; notify wakes at most one waiter.
    if (--count == 0) Moblet.getInstance().idle();
    notify();
  }
}
