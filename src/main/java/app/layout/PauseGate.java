package app.layout;

public final class PauseGate
{
  private static PauseGate instance = new PauseGate();

  public static PauseGate getInstance() { return instance; }

  private volatile boolean paused = false;
  private Monitor waiter = new Monitor();

  private PauseGate() { /* not instantiable */ }

  private Thread owner = null;

  /**
   * Re-checks paused after every wake, so interrupts and early wakes just wait again. The thread
   * that paused (a frame running onHide) passes. Checked again under the waiter's lock, which
   * resume holds, so a resume just before the wait is not missed.
   */
  public final void awaitResume() {
    while(paused && owner != Thread.currentThread()) { try { synchronized(waiter) { if(paused) waiter.awaitSignal(); } } catch(InterruptedException e) { /* try again */ } }
  }

  public final void resume() {
    synchronized(waiter) {
      paused = false;
      waiter.wakeAll();
    }
  }

  public final void pause() { owner = Thread.currentThread(); paused = true; }
}
