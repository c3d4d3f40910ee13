package com.nortetix.thread;

import com.nortetix.core.ExceptionCoreUtils;
import com.nortetix.data.tuple.Pair;
import com.nortetix.function.FunctionThrowable;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.jetbrains.annotations.NotNull;

// A class to provide thread utility functions
public class ThreadUtil {

    private static final Logger log = Logger.getLogger(ThreadUtil.class.getName());

    /**
     * Returns the thread with this exact name, searching all thread groups from the root down.
     * With several matches the last one enumerated wins; with none it returns null.
     */
    public static Thread getThreadByName(@NotNull String name) {

        Thread returnThread = null;

        //we need to find the topmost thread group to start enumeration - may be in a subgroup
        ThreadGroup threadGroup = Thread.currentThread().getThreadGroup();
        ThreadGroup topThreadGroup = null;
        // Walks up parents until getParent returns null; the last non-null group is the root.
        while (threadGroup != null) {
            topThreadGroup = threadGroup;
            threadGroup = threadGroup.getParent();
        }

        if (topThreadGroup != null) {
            // activeCount is only an estimate. Threads started after it is taken may not fit in
            // the array and are then not searched.
            Thread[] threads = new Thread[topThreadGroup.activeCount()];
            // true makes enumerate include threads in all subgroups, not just the root group
            // itself.
            topThreadGroup.enumerate(threads, true);
            for (Thread thread : threads)
                // slots stay null if fewer threads were enumerated than estimated
                if (thread != null && thread.getName().equals(name))
                    returnThread = thread;
        }

        return returnThread;
    }

    /**
     * Uses RuntimeException for all six slots, so only unchecked exceptions from the task are
     * expected.
     */
    public static <T> T getNoInterrupt(Future<T> future, boolean cancelOnInterrupt) {
        return getNoInterrupt(future, cancelOnInterrupt, RuntimeException.class ,
                RuntimeException.class, RuntimeException.class, RuntimeException.class,
                RuntimeException.class, RuntimeException.class);
    }

    public static <T, E1 extends Throwable> T getNoInterrupt(Future<T> future, boolean cancelOnInterrupt, @NotNull Class<E1> exceptionClass1)
        throws E1 {
        return getNoInterrupt(future, cancelOnInterrupt, exceptionClass1, RuntimeException.class,
                RuntimeException.class, RuntimeException.class, RuntimeException.class, RuntimeException.class);
    }


    public static <T, E1 extends Throwable, E2 extends Throwable> T getNoInterrupt(Future<T> future, boolean cancelOnInterrupt,
                 @NotNull Class<E1> exceptionClass1, @NotNull Class<E2> exceptionClass2)
        throws E1, E2 {
        return getNoInterrupt(future, cancelOnInterrupt, exceptionClass1, exceptionClass2, RuntimeException.class,
                RuntimeException.class, RuntimeException.class, RuntimeException.class);
    }


    public static <T, E1 extends Throwable, E2 extends Throwable, E3 extends Throwable> T getNoInterrupt(Future<T> future, boolean cancelOnInterrupt,
                                          @NotNull Class<E1> exceptionClass1, @NotNull Class<E2> exceptionClass2, @NotNull Class<E3> exceptionClass3)
        throws E1, E2, E3 {
        return getNoInterrupt(future, cancelOnInterrupt, exceptionClass1, exceptionClass2, exceptionClass3,
                RuntimeException.class, RuntimeException.class, RuntimeException.class);
    }


    /**
     * Waits for the future and keeps waiting through interrupts. Failures of the task surface as
     * one of the six given exception types, as in getInterruptible.
     */
    public static <T, E1 extends Throwable, E2 extends Throwable, E3 extends Throwable, E4 extends Throwable,
                    E5 extends Throwable, E6 extends Throwable>
    T getNoInterrupt(Future<T> future, boolean cancelOnInterrupt, @NotNull Class<E1> exceptionClass1,
                     @NotNull Class<E2> exceptionClass2, @NotNull Class<E3> exceptionClass3, @NotNull Class<E4> exceptionClass4,
                     @NotNull Class<E5> exceptionClass5, @NotNull Class<E6> exceptionClass6) throws E1, E2, E3, E4, E5, E6 {

        boolean isInterrupted = false;  // Whether thread was interrupted during the future execution
        try {
            while (true) {
                try {
                    // Each retry calls Future.get again on the same future, so a result that
                    // completed during an interrupt is still returned, and a cancelled future ends
                    // the loop with the exception that get throws.
                    return getInterruptible(future, exceptionClass1, exceptionClass2, exceptionClass3,
                                            exceptionClass4, exceptionClass5, exceptionClass6);
                }
                catch (InterruptedException e) {
                    // The flag is cleared so the next get call blocks again instead of throwing
                    // InterruptedException at once and spinning.
                    Thread.interrupted();  // Clear the interrupted flag in this thread
                    isInterrupted = true;
                    if (cancelOnInterrupt) {
                        // Passing true asks the task's running thread to be interrupted; the loop
                        // still waits, so a task that ignores the request is waited for until it
                        // ends.
                        future.cancel(true);
                        log.log(Level.WARNING, "Thread "  + Thread.currentThread().getName() +
                            " was interrupted, sending cancellation request");
                    }
                    else
                        log.log(Level.WARNING, "Thread "  + Thread.currentThread().getName() +
                        " was interrupted, but will be ignored until task completes");
                }
            }
        }
        finally {
            // The interrupt is put back only after the loop has ended, whether by a result or by
            // an exception, so code higher up still sees it, while the waits above are not cut
            // short by it.
            if (isInterrupted)
                Thread.currentThread().interrupt();  // If an interrupt occurred, restore the interrupted flag
        }
    }

    // Wrappers for Future.get that deal with exceptions in a convenient and type-safe manner.
    // This version deals with the case where no exceptions are expected to be thrown from task code.
    public static <T> T getInterruptible(Future<T> future) throws InterruptedException {
        // RuntimeException fills the unused slots because it is unchecked and adds nothing to the
        // throws clause.
        return getInterruptible(future, RuntimeException.class, RuntimeException.class, RuntimeException.class,
                                RuntimeException.class, RuntimeException.class, RuntimeException.class);
    }
    // This version deals with the case where one type of exception is expected to be thrown from task code.
    public static <T, E1 extends Throwable> T getInterruptible(Future<T> future, Class<E1> exceptionClass1)
        throws E1, InterruptedException {
        return getInterruptible(future, exceptionClass1, RuntimeException.class, RuntimeException.class,
                                RuntimeException.class, RuntimeException.class, RuntimeException.class);
    }
    // This version deals with the case where two types of exceptions are expected to be thrown from task code.
    public static <T, E1 extends Throwable, E2 extends Throwable> T getInterruptible(Future<T> future,
                                        Class<E1> exceptionClass1, Class<E2> exceptionClass2)
        throws E1, E2, InterruptedException {
        return getInterruptible(future, exceptionClass1, exceptionClass2, RuntimeException.class,
                                RuntimeException.class, RuntimeException.class, RuntimeException.class);
    }
    // This version deals with the case where three types of exceptions are expected to be thrown from task code.
    public static <T, E1 extends Throwable, E2 extends Throwable, E3 extends Throwable>
    T getInterruptible(Future<T> future, @NotNull Class<E1> exceptionClass1,
                       @NotNull Class<E2> exceptionClass2, @NotNull Class<E3> exceptionClass3)
        throws E1, E2, E3, InterruptedException {
        return getInterruptible(future, exceptionClass1, exceptionClass2, exceptionClass3,
                                RuntimeException.class, RuntimeException.class, RuntimeException.class);
    }
    // This version deals with the case where four types of exceptions are expected to be thrown from task code.
    public static <T, E1 extends Throwable, E2 extends Throwable, E3 extends Throwable, E4 extends Throwable>
    T getInterruptible(Future<T> future, @NotNull Class<E1> exceptionClass1,
                       @NotNull Class<E2> exceptionClass2, @NotNull Class<E3> exceptionClass3, @NotNull Class<E4> exceptionClass4)
        throws E1, E2, E3, E4, InterruptedException {
        return getInterruptible(future, exceptionClass1, exceptionClass2, exceptionClass3, exceptionClass4, RuntimeException.class, RuntimeException.class);
    }
    // This version deals with the case where five types of exceptions are expected to be thrown from task code.
    public static <T, E1 extends Throwable, E2 extends Throwable, E3 extends Throwable, E4 extends Throwable, E5 extends Throwable>
    T getInterruptible(Future<T> future, @NotNull Class<E1> exceptionClass1,
                       @NotNull Class<E2> exceptionClass2, @NotNull Class<E3> exceptionClass3, @NotNull Class<E4> exceptionClass4, @NotNull Class<E5> exceptionClass5)
        throws E1, E2, E3, E4, E5, InterruptedException {
        return getInterruptible(future, exceptionClass1, exceptionClass2, exceptionClass3, exceptionClass4, exceptionClass5, RuntimeException.class);
    }
    // This is the full version, in which the user explicitly identifies all 6 classes of exceptions that can be thrown
    // from the task code. If less than 6 such types of exceptions are to be expected, the implementer should
    // set the appropriate number of types to RuntimeException.class type literal.
    public static <T, E1 extends Throwable, E2 extends Throwable, E3 extends Throwable, E4 extends Throwable,
            E5 extends Throwable, E6 extends Throwable>
    T getInterruptible(Future<T> future, @NotNull Class<E1> exceptionClass1,
                       @NotNull Class<E2> exceptionClass2, @NotNull Class<E3> exceptionClass3, @NotNull Class<E4> exceptionClass4,
                       @NotNull Class<E5> exceptionClass5, @NotNull Class<E6> exceptionClass6)
        throws E1, E2, E3, E4, E5, E6, InterruptedException {
        // When get throws, the method leaves by the throw, so result is returned only after a
        // successful get.
        T result = null;
        // A null future is refused with IllegalArgumentException rather than a
        // NullPointerException from get.
        if (future != null) {
            try {
                result = future.get();
            } catch (ExecutionException ex) {
                // The cause of the ExecutionException, not the wrapper, is what reaches the
                // caller. The cast to E1 only satisfies the throw statement; generic types are
                // erased, so no runtime check against E1 happens here.
                throw (E1) ExceptionCoreUtils.rethrowTypeSafeException(ex.getCause(), exceptionClass1, exceptionClass2, exceptionClass3,
                                        exceptionClass4, exceptionClass5, exceptionClass6);
            }
        }
        else
            throw new IllegalArgumentException("Null future object was passed to ThreadUtil.getInterruptible()");
        return result;
    }

    /**
     * Any exception from get, including a task failure, cancellation or interrupt, is logged and
     * turned into null (an interrupt sets the thread's interrupt flag again), so null here also
     * means failure. A task that returns null gives the same result.
     */
    public static <T> T getOrNull(Future<T> future) {
        try {
            return future.get();
        }
        catch (Exception e) {
            log.log(Level.WARNING, "Error while getting future result", e);
            if (e instanceof InterruptedException) Thread.currentThread().interrupt();
            return null;
        }
    }

    /**
     * Runs task on each input in parallel and returns results in input order. An empty input list
     * gives an empty result list.
     */
    public static <T, I> List<T> doTasks(@NotNull List<I> inputs, @NotNull FunctionThrowable<I, T> task)
            throws InterruptedException, ExecutionException {


        // store futures for the tasks with the index of the corresponding input
        List<Future<Pair<Integer, T>>> futures = new ArrayList<>(inputs.size());
        // a pool needs at least one thread, even for an empty input list
        ExecutorService worker = Executors.newFixedThreadPool(Math.max(1, inputs.size()));

        try {
            int counter = 0;
            for (I input : inputs) {
                // The index is copied into a fresh local on each pass because the lambda can
                // capture only effectively final variables; capturing counter directly would not
                // compile.
                int index = counter++;
                // Each task returns its result paired with its input's position, so results can be
                // placed by index.
                futures.add(worker.submit(() -> new Pair<>(index, task.apply(input))));
            }

            // read results, they might come in different order
            List<T> result = new ArrayList<>(inputs.size());
            // The list is filled with nulls so set(index, ...) can be used; set on an empty
            // ArrayList would throw IndexOutOfBoundsException.
            for (int i = 0; i < inputs.size(); i++) {
                result.add(null);  // Seems awkward, but Java does not have convenient initializers
            }
            // Futures are read in submission order. The first task failure stops the reading and
            // propagates as ExecutionException; results already computed are dropped.
            for (Future<Pair<Integer, T>> future: futures) {
                // let the exception be passed back to caller if any occur
                try {
                    Pair<Integer, T> pair = future.get();  // may throw an exception
                    // pair.a is the input's index, so the result list has the same order as the
                    // inputs whatever order the tasks finish in.
                    result.set(pair.a, pair.b); }  // preserve original order of tasks
                catch (InterruptedException e) {
                    throw e;
                }
            }
            return result;

        }
        finally {
            // shutdown() allows previously submitted tasks to finish execution
            worker.shutdown();
        }
    }

    public static <T, I, E1 extends Throwable> List<T> doTasks(@NotNull List<I> inputs, @NotNull FunctionThrowable<I, T> task,
                                                               @NotNull Class<E1> exceptionClass1)
        throws InterruptedException, E1 {
        return doTasks(inputs, task, exceptionClass1, RuntimeException.class,
                       RuntimeException.class, RuntimeException.class, RuntimeException.class, RuntimeException.class);
    }

    public static <T, I, E1 extends Throwable, E2 extends Throwable> List<T> doTasks(@NotNull List<I> inputs, @NotNull FunctionThrowable<I, T> task,
                        @NotNull Class<E1> exceptionClass1, @NotNull Class<E2> exceptionClass2)
        throws InterruptedException, E1, E2 {
        return doTasks(inputs, task, exceptionClass1, exceptionClass2, RuntimeException.class,
                       RuntimeException.class, RuntimeException.class, RuntimeException.class);
    }

    public static <T, I, E1 extends Throwable, E2 extends Throwable, E3 extends Throwable>
    List<T> doTasks(@NotNull List<I> inputs, @NotNull FunctionThrowable<I, T> task, @NotNull Class<E1> exceptionClass1,
                    @NotNull Class<E2> exceptionClass2, @NotNull Class<E3> exceptionClass3)
        throws InterruptedException, E1, E2, E3 {
        return doTasks(inputs, task, exceptionClass1, exceptionClass2, exceptionClass3,
                       RuntimeException.class, RuntimeException.class, RuntimeException.class);
    }

    public static <T, I, E1 extends Throwable, E2 extends Throwable, E3 extends Throwable, E4 extends Throwable>
        List<T> doTasks(@NotNull List<I> inputs, @NotNull FunctionThrowable<I, T> task, @NotNull Class<E1> exceptionClass1,
                        @NotNull Class<E2> exceptionClass2, @NotNull Class<E3> exceptionClass3, @NotNull Class<E4> exceptionClass4 )
        throws InterruptedException, E1, E2, E3, E4 {
        return doTasks(inputs, task, exceptionClass1, exceptionClass2, exceptionClass3, exceptionClass4,
                       RuntimeException.class, RuntimeException.class);
    }

    public static <T, I, E1 extends Throwable, E2 extends Throwable, E3 extends Throwable,
            E4 extends Throwable, E5 extends Throwable>
    List<T> doTasks(@NotNull List<I> inputs, @NotNull FunctionThrowable<I, T> task,
                    @NotNull Class<E1> exceptionClass1, @NotNull Class<E2> exceptionClass2,
                    @NotNull Class<E3> exceptionClass3, @NotNull Class<E4> exceptionClass4,
                    @NotNull Class<E5> exceptionClass5)
            throws InterruptedException, E1, E2, E3, E4, E5 {
        return doTasks(inputs, task, exceptionClass1, exceptionClass2, exceptionClass3, exceptionClass4,
                exceptionClass5, RuntimeException.class);
    }

    /**
     * Executes a set of tasks in separate threads and returns their results.
     * @param inputs the input parameters for the task
     * @param task the task to execute
     * @param exceptionClass1 the first exception class that can be thrown by the task
     * @param exceptionClass2 the second exception class that can be thrown by the task
     * @param exceptionClass3 the third exception class that can be thrown by the task
     * @param exceptionClass4 the fourth exception class that can be thrown by the task
     * @param exceptionClass5 the fifth exception class that can be thrown by the task
     * @param exceptionClass6 the sixth exception class that can be thrown by the task
     * @param <T> the type of the result of the task
     * @param <I> the type of the input parameters for the task
     * @return a list of results of the task execution
     * @throws InterruptedException if the thread is interrupted while waiting for the task to complete
     * @throws E1 the first type of exception that can be thrown by the task
     * @throws E2 the second type of exception that can be thrown by the task
     * @throws E3 the third type of exception that can be thrown by the task
     * @throws E4 the fourth type of exception that can be thrown by the task
     * @throws E5 the fifth type of exception that can be thrown by the task
     * @throws E6 the sixth type of exception that can be thrown by the task
     */
    public static <T, I, E1 extends Throwable, E2 extends Throwable, E3 extends Throwable,
                    E4 extends Throwable, E5 extends Throwable, E6 extends Throwable>
    List<T> doTasks(@NotNull List<I> inputs, @NotNull FunctionThrowable<I, T> task, @NotNull Class<E1> exceptionClass1,
                    @NotNull Class<E2> exceptionClass2, @NotNull Class<E3> exceptionClass3, @NotNull Class<E4> exceptionClass4,
                    @NotNull Class<E5> exceptionClass5, @NotNull Class<E6> exceptionClass6)
    throws InterruptedException, E1, E2, E3, E4, E5, E6 {
        try {
            // Task failures arrive here wrapped in ExecutionException; the unwrapped cause is
            // rethrown as one of the six given types.
            return doTasks(inputs, task);
        }
        catch (ExecutionException ex) {
            throw (E1) ExceptionCoreUtils.rethrowTypeSafeException(ex.getCause(), exceptionClass1, exceptionClass2, exceptionClass3,
                                    exceptionClass4, exceptionClass5, exceptionClass6);
        }
    }

    // Debugging delay
    // normally in production code this should not happen, but for debugging (e.g. synchronization tests)
    //     it may be useful
    public static void sleepDebug(long milliseconds) {
        sleepDebug(milliseconds, false);
    }

    /**
     * Only positive durations sleep; zero or a negative value returns at once without logging.
     */
    public static void sleepDebug(long milliseconds, boolean suppressWarning) {
        if (milliseconds > 0) {
            try {
                if (!suppressWarning)
                    log.warning("There is a debugging delay of " + milliseconds +
                        " milliseconds; this should never happen in production code");
                Thread.sleep(milliseconds);
            }
            catch (InterruptedException e) {
                // The interrupt flag is restored before wrapping, since Thread.sleep clears it
                // when it throws.
                Thread.currentThread().interrupt();
                throw new RuntimeException(e);
            }
        }
    }

    /**
     * Unlike sleepDebug, the interrupt is passed to the caller as InterruptedException. Zero or
     * negative values return at once.
     */
    public static void sleepProduction(int milliseconds) throws InterruptedException {
        if (milliseconds > 0) {
            // Logged at CONFIG level so it is hidden under the default INFO threshold.
            log.config("Sleep called for " + milliseconds + " milliseconds");
            Thread.sleep(milliseconds);
        }
    }

}
