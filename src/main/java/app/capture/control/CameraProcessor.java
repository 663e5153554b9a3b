/*
 * Runs camera commands one at a time on a single scheduled thread that wakes every 30 ms. submit
 * drops any queued commands that have the same key and then appends the new one to a locked list.
 * Each tick polls the head of the list, stamps it with a rising sequence number and runs it; when
 * the list is empty, the tick reruns currentCommand instead. start must come before submit,
 * because submit ignores commands while there is no executor or after stop.
 */
package app.capture.control;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import app.media.AppLogger;

public class CameraProcessor {
    private ScheduledExecutorService executor;
    private final List<CameraCommand> queue = new ArrayList<>();
    private final Lock queueLock = new ReentrantLock();
    /**
     * Read and advanced only on the executor thread, inside pollCommand and processNext.
     */
    private int sequenceNumber;

    public CameraCommand currentCommand;

    private void processNext() {
        try {
            CameraCommand c = pollCommand();

            if (c != null) {
                // Calling isCompleted does the work. A false result holds this single thread for
                // 500 ms, so later ticks wait.
                if (!c.isCompleted())
                    Thread.sleep(500);
            } else if (currentCommand != null){
                // No queued command: run the current command again.
                currentCommand.sequence = sequenceNumber;
                currentCommand.isCompleted();
            }
        } catch (Exception e) {
            AppLogger.logException(e);
        }
    }

    /**
     * The caller must hold queueLock; submit calls this inside the lock.
     */
    private void removeStale(CameraCommand cameraCommand) {
        List<CameraCommand> removeList = new ArrayList<>();
        for (CameraCommand existCommand: queue) {
            if (existCommand.getKey().equals(cameraCommand.getKey())) {
                removeList.add(existCommand);
            }
        }

        if (removeList.size() > 0) {
            AppLogger.logError("Remove stale commands.");
        }

        queue.removeAll(removeList);
    }

    private CameraCommand pollCommand() {
        CameraCommand r = null;
        try {
            queueLock.lock();

            if (queue.size() > 0) {
                r = queue.get(0);
                queue.remove(r);
            }
        }
        finally {
            queueLock.unlock();
        }

        // Stamped after the lock is released, starting from zero; for example, the third polled
        // command gets sequence 2.
        if (r != null) {
            r.sequence = sequenceNumber;
            sequenceNumber++;
        }
        return r;
    }

    public void submit(final CameraCommand c) {
        if (!c.isValid()) return;
        if (isStopped()) return;

        try {
            queueLock.lock();
            removeStale(c);
            queue.add(c);
        } finally {
            queueLock.unlock();
        }
    }

    public void start() {
        AppLogger.logError("Start camera processor.");

        // Each call creates a fresh executor, which is why isStopped becomes false again after a
        // stop.
        executor = Executors.newSingleThreadScheduledExecutor();

        executor.scheduleAtFixedRate(
                this::processNext,
                0L,
                30L,
                TimeUnit.MILLISECONDS
        );
    }

    public synchronized void stop() {
        if (executor != null) {
            // shutdown lets a running tick finish but schedules no more.
            executor.shutdown();
        }

        AppLogger.logError("Stop camera processor.");
    }

    public boolean isStopped() {
        return executor == null || executor.isShutdown();
    }
}
