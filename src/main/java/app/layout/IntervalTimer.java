/*
 * Script-visible timer that runs its "run" function after "delay" milliseconds, then every
 * "interval" milliseconds when that is positive, and stops after "count" runs when count is
 * positive. Scripts drive it through invoke's "start", "stop" and "isRunning" names. Start cancels
 * any pending task and reuses the timer; stop cancels both and drops the timer. Ticks run on the
 * timer's thread, so start and stop are synchronized and running is volatile.
 */
package app.layout;

import com.elravan.mjx.core.Frame;
import com.elravan.mjx.core.Moblet;
import com.elravan.mjx.core.types.JSFunction;
import com.elravan.mjx.core.types.JSObject;
import com.elravan.mjx.util.List;
import com.elravan.mjx.util.TypeUtil;

import java.util.Timer;
import java.util.TimerTask;

public final class IntervalTimer extends JSObject {

    private JSTimerTask task = null;
    private Timer timer = null;
    private volatile boolean running = false;

    public final synchronized void stop() {
        this.running = false;
        if (this.task != null) {
            this.task.cancel();
        }
        // The timer's thread ends with it; start makes a new timer.
        if (this.timer != null) {
            this.timer.cancel();
            this.timer = null;
        }
    }

    private synchronized void start() {
        if (task != null) {
            task.cancel();
        }
        if (timer == null) {
            timer = new Timer();
        }

        task = new JSTimerTask();

        // Delay is read only here, and count only when the task is built, so changing either takes
        // effect at the next start.
        long interval = TypeUtil.toLong(get("interval"));
        long delay = TypeUtil.toLong(get("delay"));

        if (interval > 0) {
            timer.scheduleAtFixedRate(task, delay, interval);
        } else {
            timer.schedule(task, delay);
        }

        running = true;
    }

    public final void invoke(String fname, List args, Frame frame) {
        switch (fname.hashCode()) {
        case 109757538: // "start"
            start();
            break;

        case 3540994: // "stop"
            stop();
            break;

        case 971005237: // "isRunning"
            frame.push(this.running);
            break;
        default:
            break;
        }
    }

    private final class JSTimerTask extends TimerTask {

        public int maxCount;
        public int runCount;

        public JSTimerTask() {
            super();
            runCount = 0;
            maxCount = TypeUtil.toInt(get("count"));
        }

        public final void run() {
            if (this.maxCount > 0) {
                // With count 3, ticks see runCount 0, 1 and 2 and run the function; the fourth
                // tick sees 3 and stops without running it.
                if (runCount++ == maxCount) {
                    stop();
                    return;
                }
            }

            // A one-shot timer (interval 0 or less) is over once it runs.
            if (TypeUtil.toLong(get("interval")) <= 0) {
                running = false;
            }
            JSFunction func;
            if ((func = (JSFunction) get("run")) != null) {
                try {
                    func.invoke(null, IntervalTimer.this);
                } catch (Throwable t) {
                    Moblet.getInstance().error(IntervalTimer.this, t);
                }
            }

            // Redraws after every tick that gets this far, including ticks with no run function
            // set.
            MainCanvas.getInstance().renderFrame();
        }
    }

}
