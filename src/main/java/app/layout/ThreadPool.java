/*
 * Runs jobs on a fixed set of worker threads started in the constructor. Submit queues a job and
 * wakes waiting threads; take blocks until a job is queued. Every submit raises one count shared
 * by all pools.
 */
package app.layout;

import com.elravan.mjx.util.List;

public final class ThreadPool {

    public static ThreadPool DEFAULT = new ThreadPool(6);
    public Thread[] workers = null;
    public List queue = new List(3);
    // One count for every pool: the moblet is idle when no pool has work left
    public static CountingLatch monitor = new CountingLatch();

    public ThreadPool(int size) {
        workers = new WorkerThread[size];

        for (int i=0; i < workers.length; ++i) {
            workers[i] = new WorkerThread(this);
            workers[i].start();
        }
    }

    public final synchronized void submit(Runnable job) {
        monitor.increment(); 
        queue.push(job);
        this.notifyAll();
    }

    public final synchronized Runnable take() {
        Runnable job = null;

        try {
            // This is a loop because notifyAll wakes every waiting worker, and another worker may
            // shift the job first.
            while (queue.size() == 0) {
                wait();
            }

            job = (Runnable)queue.shift();
        } catch (InterruptedException e) {
            monitor.decrement();
        }

        return job;
    }

}
