package com.nortetix.fx;

import com.nortetix.thread.MyThreadFactory;

import java.io.IOException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.ReentrantLock;
import java.util.logging.Logger;

import javafx.concurrent.Task;

/**
 * Runs itself on a single-thread executor; start() calls onStarted() if the task has not finished yet.
 * close() shuts down the executor.
 */
public abstract class StartFinishTask<V> extends Task<V> implements AutoCloseable {

    private static final Logger log = Logger.getLogger(StartFinishTask.class.getName());

    private ReentrantLock lock;
    private Condition     finished;
    /**
     * One executor per task instance; it keeps its thread until close() shuts it down.
     */
    private ExecutorService executor = Executors.newSingleThreadExecutor(new MyThreadFactory("StartFinishThread"));

    public StartFinishTask() {
        lock = new ReentrantLock(  );
        finished = lock.newCondition();
    }

    public void start() {
        try {
            log.info("Starting StartFinishTask");
            // Held before submitting the task so done() cannot signal before this thread starts
            // waiting.
            lock.lockInterruptibly();
        } catch (InterruptedException e) {
            setException(e);
            return;
        }
        try {
            executor.execute(this);
            log.info("Waiting 500 ms for StartFinishTask to run before executing onStarted");
            // onStarted runs only if the task has not finished within the wait.
            boolean stillNotDone = !finished.await(500, TimeUnit.MILLISECONDS);
            if (!lock.isLocked() && !lock.isHeldByCurrentThread()) {
                log.warning("Unexpected lock error");
            }
            if ( stillNotDone ) {
                log.info("StartFinishTask wait timed out");
                onStarted();
            } else {
                log.info("StartFinishTask did not wait time out");
            }
        } catch (InterruptedException e) {
            setException(e);
        } finally {
            // Reached only once lockInterruptibly has succeeded, so the lock is held here.
            lock.unlock();
        }
    }

    @Override
    protected void done() {
        super.done();
        try {
            lock.lockInterruptibly();
            log.info("Signaling StartFinishTask");
            // Wakes the thread waiting in start(); with no waiter the signal is simply lost.
            finished.signal();
        } catch (InterruptedException e) {
            // The interrupt kept the lock from being taken; it is taken anyway for the signal and
            // the unlock.
            lock.lock();
            finished.signal();
            setException(e);
        } finally {
            lock.unlock();
        }
    }

    protected abstract void onStarted();

    @Override
    public void close() throws IOException {
        log.info("Closing StartFinishTask");
        // shutdown does not interrupt a running task; it only stops new submissions.
        executor.shutdown();
    }
}
