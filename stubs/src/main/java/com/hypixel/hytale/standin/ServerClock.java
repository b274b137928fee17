// Stand-in for the Hytale server: the server-wide scheduler, running on server time.
package com.hypixel.hytale.standin;

import java.util.ArrayList;
import java.util.List;
import java.util.PriorityQueue;
import java.util.concurrent.AbstractExecutorService;
import java.util.concurrent.Callable;
import java.util.concurrent.Delayed;
import java.util.concurrent.Executors;
import java.util.concurrent.FutureTask;
import java.util.concurrent.RunnableScheduledFuture;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

/**
 * Tasks run on one daemon thread when server time reaches them. Server time stands still until the
 * host moves it on with {@link #advance}; time then steps from task to task up to the new time, so
 * a task scheduled by another runs within the same advance when it falls due there.
 */
public final class ServerClock extends AbstractExecutorService implements ScheduledExecutorService {

    private final PriorityQueue<Task<?>> queue = new PriorityQueue<>();
    private long now;
    private long target;
    private long sequence;
    private boolean running;
    private boolean shutdown;

    public ServerClock() {
        Thread worker = new Thread(this::work, "Server-Scheduler");
        worker.setDaemon(true);
        worker.start();
    }

    /** Moves server time on and lets the tasks that became due run. */
    public synchronized void advance(long nanos) {
        target += nanos;
        notifyAll();
    }

    /** True when no task is running and none is due. */
    public synchronized boolean isIdle() {
        return !running && (queue.isEmpty() || queue.peek().time > target);
    }

    /** Waits until {@link #isIdle}. */
    public synchronized void awaitIdle() throws InterruptedException {
        while (!isIdle()) wait();
    }

    private void work() {
        while (true) {
            Task<?> task;
            synchronized (this) {
                running = false;
                try {
                    while (queue.isEmpty() || queue.peek().time > target) {
                        now = target;
                        notifyAll();
                        wait();
                    }
                } catch (InterruptedException e) {
                    return;
                }
                task = queue.poll();
                now = Math.max(now, task.time);
                running = true;
            }
            try {
                task.run();
            } catch (Throwable t) {
                t.printStackTrace();
            }
        }
    }

    private synchronized <V> Task<V> enqueue(Task<V> task) {
        if (shutdown) throw new java.util.concurrent.RejectedExecutionException("Scheduler is shut down");
        queue.add(task);
        notifyAll();
        return task;
    }

    private synchronized long time(long delay, TimeUnit unit) {
        return now + Math.max(0, unit.toNanos(delay));
    }

    @Override
    public ScheduledFuture<?> schedule(Runnable command, long delay, TimeUnit unit) {
        return enqueue(new Task<Void>(Executors.callable(command, null), time(delay, unit), 0));
    }

    @Override
    public <V> ScheduledFuture<V> schedule(Callable<V> callable, long delay, TimeUnit unit) {
        return enqueue(new Task<>(callable, time(delay, unit), 0));
    }

    @Override
    public ScheduledFuture<?> scheduleAtFixedRate(Runnable command, long initialDelay, long period, TimeUnit unit) {
        // A period of zero or less gives a task that runs only once, where
        // ScheduledExecutorService throws IllegalArgumentException for a period that is not
        // positive.
        return enqueue(new Task<Void>(Executors.callable(command, null), time(initialDelay, unit), unit.toNanos(period)));
    }

    @Override
    public ScheduledFuture<?> scheduleWithFixedDelay(Runnable command, long initialDelay, long delay, TimeUnit unit) {
        // Runs at a fixed rate: each next run falls due one delay after the previous due time, not
        // one delay after the previous run ends as the ScheduledExecutorService contract states.
        return scheduleAtFixedRate(command, initialDelay, delay, unit);
    }

    @Override
    public void execute(Runnable command) {
        schedule(command, 0, TimeUnit.NANOSECONDS);
    }

    @Override
    public synchronized void shutdown() {
        // Periodic tasks already queued still run once more before being dropped, whereas
        // ScheduledThreadPoolExecutor by default cancels periodic tasks on shutdown.
        shutdown = true;
    }

    @Override
    public synchronized List<Runnable> shutdownNow() {
        shutdown = true;
        List<Runnable> pending = new ArrayList<>(queue);
        queue.clear();
        return pending;
    }

    @Override
    public synchronized boolean isShutdown() {
        return shutdown;
    }

    @Override
    public synchronized boolean isTerminated() {
        return shutdown && queue.isEmpty() && !running;
    }

    @Override
    public boolean awaitTermination(long timeout, TimeUnit unit) {
        // Returns at once and ignores the timeout, unlike the ExecutorService contract, which
        // blocks until termination or timeout.
        return isTerminated();
    }

    private final class Task<V> extends FutureTask<V> implements RunnableScheduledFuture<V> {
        private long time;
        private final long period;
        private final long order;

        Task(Callable<V> callable, long time, long period) {
            super(callable);
            this.time = time;
            this.period = period;
            synchronized (ServerClock.this) {
                this.order = sequence++;
            }
        }

        @Override
        public boolean isPeriodic() {
            return period > 0;
        }

        @Override
        public void run() {
            if (!isPeriodic()) {
                super.run();
            } else if (runAndReset()) {
                synchronized (ServerClock.this) {
                    time += period;
                    if (!shutdown) queue.add(this);
                }
            }
        }

        @Override
        public long getDelay(TimeUnit unit) {
            synchronized (ServerClock.this) {
                return unit.convert(time - now, TimeUnit.NANOSECONDS);
            }
        }

        @Override
        public int compareTo(Delayed other) {
            Task<?> o = (Task<?>) other;
            return time != o.time ? Long.compare(time, o.time) : Long.compare(order, o.order);
        }
    }
}
