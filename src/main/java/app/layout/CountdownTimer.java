package app.layout;

import com.elravan.mjx.core.Moblet;
import com.elravan.mjx.core.types.JSFunction;

/**
 * Calls the callback once after delay milliseconds pass without a reset, then parks until restart.
 */
public final class CountdownTimer implements Runnable {

    /**
     * Whether or not this timer has timed out.
     */
    private boolean timedOut = false;

    /**
     * Set then notifies from reset to reset the countdown.
     */
    private boolean resetRequested = false;

    /**
     * The callback to call when the timer times out.
     */
    private JSFunction callback;

    /**
     * The delay to wait for (in milliseconds).
     */
    private long delay;

    /**
     * The actual time waiting thread.
     */
    private Thread thread = new Thread(this);

    /**
     * Implementation of the Runnable interface, which
     * is the thread loop.
    */
    public final void run() {
        while (true) {
            try {
                System.out.println("Waiting " + delay + "ms ...");
                synchronized (this) {
                    // wait(0) has no timeout, so a zero delay never fires on its own. A notify
                    // from reset or restart ends the wait early; a reset that came before it skips it.
                    if (!resetRequested) wait(delay);
                }
            } catch (InterruptedException e) {
                e.printStackTrace();
            }

            // The flag tells a reset apart from a timeout; a reset starts a fresh full delay
            // instead of firing.
            if (resetRequested) {
                resetRequested = false;
                continue;
            }

            System.out.println("Timeout reached!");
            timedOut = true;
            if (callback != null) {
                try {
                    callback.invoke(null, Moblet.getInstance());
                } catch (Throwable t) {
                    Moblet.getInstance().error(null, t);
                }
            }

            try {
                System.out.println("Timed Out!");
                synchronized (this) {
                    // Parks until restart notifies, unless the callback restarted it; the loop then
                    // begins a new countdown.
                    if (timedOut) wait();
                }
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Constructor that begins the time waiting thread.
     */
    public CountdownTimer(long millisecondDelay, JSFunction callback) {
        // The thread is started only here, so a timer built with a null callback never counts
        // down.
        if (callback != null) {
            this.callback = callback;
            delay = millisecondDelay;
            timedOut = false;
            resetRequested = false;
            thread.start();
        }
    }

    /**
     * Sets the reset flag, then notifies the waiting thread
     * to interrupt the call to wait().
     * If the countdown has already timed out, then the
     * reset flag is not set because the timer is already
     * ready to start the countdown again.
     */
    public final synchronized void reset() {
        // After a timeout the thread is parked rather than counting, so there is nothing to reset.
        if (!timedOut) {
            resetRequested = true;
            notify();
        }
    }

    /**
     * Restarts a timed out countdown after setting the
     * necessary parameters.
    */
    public final synchronized void restart(long millisecondDelay, JSFunction callback) {
        if (callback != null) {
            this.callback = callback;
            this.delay = millisecondDelay;
            // If still counting, the flag makes the running wait start over with the new delay. If
            // timed out, the parked thread simply resumes the loop.
            resetRequested = !timedOut;
            timedOut = false;
            notify();
        }
    }
}
