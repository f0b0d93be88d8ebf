/*
 * Runs AsyncTasks on a shared pool of its own instead of the default executor, on API 11 and
 * later. The pool has 5 core threads, up to 128 in total, and a 10-slot queue. Older versions fall
 * back to plain execute().
 */
package com.telvonex.rubysapphire.util;

import android.annotation.SuppressLint;
import android.os.AsyncTask;
import android.os.Build;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

public class TaskExecutor {

	/**
	 * While fewer than this many threads exist, each new task gets a new thread rather than
	 * waiting in the queue.
	 */
	private static final int CORE_POOL_SIZE = 5;
	// Sets the maximum thread pool size
	private static final int MAXIMUM_POOL_SIZE = 128;
	// Sets how long an idle thread above the core size waits for a task before it ends
	private static final int KEEP_ALIVE_TIME = 1;
	private static final TimeUnit KEEP_ALIVE_TIME_UNIT = TimeUnit.SECONDS;
	// Holds up to 10 pending tasks
	private static final BlockingQueue<Runnable> WORK_QUEUE = new LinkedBlockingQueue<Runnable>(
			10);
	private static final ThreadFactory THREAD_FACTORY = new NamedThreadFactory();
	private static final ThreadPoolExecutor EXECUTOR = new ThreadPoolExecutor(
			CORE_POOL_SIZE, MAXIMUM_POOL_SIZE, KEEP_ALIVE_TIME,
			KEEP_ALIVE_TIME_UNIT, WORK_QUEUE, THREAD_FACTORY);

	private static class NamedThreadFactory implements ThreadFactory {
		/**
		 * Starts at 1, so threads are named AsyncTask #1, #2 and so on in creation order.
		 */
		private final AtomicInteger mCount = new AtomicInteger(1);

		@Override
		public Thread newThread(Runnable r) {
			return new Thread(r, "AsyncTask #" + mCount.getAndIncrement());
		}
	}

	@SuppressLint("NewApi")
	public static <Params, Progress, Result> AsyncTask<Params, Progress, Result> executeTask(
			AsyncTask<Params, Progress, Result> asyncTask, Params... params) {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			asyncTask.executeOnExecutor(EXECUTOR, params);
		} else {
			asyncTask.execute(params);
		}
		// The same task instance is returned, so callers can go on to call get() or cancel() on
		// it.
		return asyncTask;
	}
}
