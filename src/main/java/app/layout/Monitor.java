/*
 * Lets threads block in awaitSignal until another thread calls wakeAll.
 */
package app.layout;

public final class Monitor {

    public final synchronized void wakeAll() {
        notifyAll();
    }

    public final synchronized void awaitSignal() throws InterruptedException {
        wait();
    }
}
