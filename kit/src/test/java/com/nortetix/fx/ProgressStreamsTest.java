/*
 * Exercises InputStreamTask and OutputStreamTask together with ProgressInputStream and
 * ProgressOutputStream. A copy between them reports full progress on both tasks, onStarted runs
 * only while a task is still busy, a cancelled task turns reads and writes into
 * InterruptedIOException, and mark and reset pass through. Progress is read on the FX thread
 * through onFx, so each test first needs the toolkit running.
 */
package com.nortetix.fx;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

import javafx.application.Platform;

import org.junit.jupiter.api.Assumptions;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** A Task hands its progress to the FX thread through Platform.runLater, so these need the FX toolkit and a display. */
class ProgressStreamsTest {
	@BeforeEach
	void startFx() {
		// Without a DISPLAY variable the test is skipped rather than failed.
		Assumptions.assumeTrue(System.getenv("DISPLAY") != null, "the FX toolkit needs a display (DISPLAY)");
		// Platform.startup throws IllegalStateException once the toolkit is already up, so every
		// test may call it.
		try {
			Platform.startup(() -> { });
		} catch (IllegalStateException alreadyStarted) {
			// started for an earlier test
		}
	}

	/**
	 * Runs a read on the FX thread and waits up to 5 seconds; runLater runs its runnables in the
	 * order given, so the read comes after any progress update the task queued earlier.
	 */
	private static <T> T onFx(Callable<T> read) throws Exception {
		FutureTask<T> task = new FutureTask<T>(read);
		Platform.runLater(task);
		return task.get(5, TimeUnit.SECONDS);
	}

	/**
	 * A task whose call does nothing, used only as the progress target of a ProgressOutputStream
	 * that expects size bytes.
	 */
	private static OutputStreamTask writerTo(OutputStream out, int size) {
		return new OutputStreamTask(out, size) {
			@Override
			protected Object call() {
				return null;
			}
		};
	}

	private static InputStreamTask<Object> readerOf(byte[] data) {
		return new InputStreamTask<Object>(new ByteArrayInputStream(data)) {
			@Override
			protected Object call() {
				return null;
			}

			@Override
			protected void onStarted() {
			}
		};
	}

	@Test
	void aCopyThroughTheStreamsReportsProgressOnBothTasks() throws Exception {
		byte[] data = new byte[1000];
		// The only non-zero byte sits last, so the array check shows that the final byte came
		// through.
		data[999] = 7;
		ByteArrayOutputStream copy = new ByteArrayOutputStream();
		OutputStreamTask writer = writerTo(copy, data.length);
		boolean[] started = {false};
		InputStreamTask<Long> reader = new InputStreamTask<Long>(new ByteArrayInputStream(data)) {
			@Override
			protected Long call() throws Exception {
				// The reader task feeds its own stream and the writer task's progress;
				// try-with-resources closes both streams before the byte count is returned.
				try (InputStream in = new ProgressInputStream(this); OutputStream out = new ProgressOutputStream(writer)) {
					return in.transferTo(out);
				}
			}

			@Override
			protected void onStarted() {
				started[0] = true;
			}
		};
		reader.start();
		assertEquals(1000L, reader.get(5, TimeUnit.SECONDS));
		assertArrayEquals(data, copy.toByteArray());
		assertEquals(1.0, onFx(reader::getProgress));
		assertEquals(1.0, onFx(writer::getProgress));
		assertFalse(started[0], "onStarted is only for a task still running after the wait");
	}

	@Test
	void onStartedRunsWhileASlowTaskIsStillGoing() throws Exception {
		CountDownLatch started = new CountDownLatch(1);
		// onStarted releases the latch that call waits on, so call returns true only if onStarted
		// ran while call was still running.
		InputStreamTask<Boolean> task = new InputStreamTask<Boolean>(InputStream.nullInputStream(), 0) {
			@Override
			protected Boolean call() throws InterruptedException {
				return started.await(5, TimeUnit.SECONDS);
			}

			@Override
			protected void onStarted() {
				started.countDown();
			}
		};
		task.start();
		assertTrue(task.get(5, TimeUnit.SECONDS));
		task.close();
	}

	@Test
	void anInterruptedThreadCanStartOrCancelATask() {
		InputStreamTask<Object> task = readerOf(new byte[0]);
		// The interrupt flag is set just before each call, to show that an interrupted caller
		// still gets the task started or cancelled.
		Thread.currentThread().interrupt();
		task.start();
		assertThrows(ExecutionException.class, () -> task.get(5, TimeUnit.SECONDS));
		Thread.currentThread().interrupt();
		assertTrue(readerOf(new byte[0]).cancel());
	}

	@Test
	void aWriteToACancelledTaskIsDoneThenInterrupted() throws Exception {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		OutputStreamTask writer = writerTo(out, 10);
		writer.cancel();
		// The task was cancelled before the write, yet all 4 bytes reach the underlying stream
		// before the exception, which records them in bytesTransferred.
		InterruptedIOException e = assertThrows(InterruptedIOException.class, () -> new ProgressOutputStream(writer).write(new byte[4]));
		assertEquals(4, e.bytesTransferred);
		assertEquals(4, out.size());
	}

	@Test
	void aReadFromACancelledTaskIsInterrupted() {
		InputStreamTask<Object> reader = readerOf(new byte[10]);
		reader.cancel();
		assertThrows(InterruptedIOException.class, () -> new ProgressInputStream(reader).read(new byte[4]));
	}

	@Test
	void resetGoesBackToTheMark() throws Exception {
		InputStream in = new ProgressInputStream(readerOf(new byte[] {0, 1, 2, 3}));
		in.skip(2);
		// Worked through: skip 2 leaves the position at byte 2 and mark records it; read takes
		// byte 2, reset returns to it, and so the next read gives 2 again.
		in.mark(4);
		in.read();
		in.reset();
		assertEquals(2, in.read());
	}
}
