/*
 * One cached pool shared by every caller; its threads are named yModel-async and are daemons, so
 * they don't keep the JVM running.
 */
package com.norterel.ymodel.util;

import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * The shared worker that background tasks run on.
 */
public class Async {

	private static final ExecutorService worker = Executors.newCachedThreadPool(task -> {
		Thread thread = new Thread(task, "yModel-async");
		thread.setDaemon(true);
		return thread;
	});

	public static Executor getWorker() {
		// Handed out as an Executor, so callers get no shutdown methods through it.
		return worker;
	}
}
