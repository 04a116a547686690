package app.layout;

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
    count++;
    notify();
  }

  /**
   * decrements the count. Decrements the count and notifies one waiting
   * thread.
   */
  public final synchronized void decrement() {
    // There is no lower bound, so the count can go negative; notify wakes at most one waiter.
    --count;
    notify();
  }
}
