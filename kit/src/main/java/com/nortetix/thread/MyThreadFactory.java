/*
 * Each thread is named after the pool, then a dash, then a count, so a factory built with "io"
 * makes io-1, io-2 and so on. Daemon threads let the JVM exit while they still run.
 */
package com.nortetix.thread;

import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;

/** Makes daemon threads named after the pool, numbered from 1. */
public class MyThreadFactory implements ThreadFactory {
	private final String name;
	private final AtomicInteger count = new AtomicInteger();

	public MyThreadFactory(String name) {
		this.name = name;
	}

	public Thread newThread(Runnable r) {
		// incrementAndGet is atomic, so two threads asking at once never get the same number.
		Thread thread = new Thread(r, name + "-" + count.incrementAndGet());
		thread.setDaemon(true);
		return thread;
	}
}
