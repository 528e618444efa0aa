package com.pelverix.android;

import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CancellationException;
import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

/**
 * Runs Callables in the background (or on a given Executor) and hands back a task that a
 * continuation can follow. A task whose Callable throws CancellationException is cancelled; any
 * other exception is logged, and the task completes without being cancelled.
 */
final class TaskExecutor {

	/** Continuation: runs once the task it follows has completed. */
	interface TaskCallback {
		Object onTaskComplete(TaskExecutor task);
	}

	private static final ExecutorService backgroundExecutor = Executors.newCachedThreadPool(new ThreadFactory() {
		@Override
		public Thread newThread(Runnable r) {
			Thread thread = new Thread(r, "NpTask");
			thread.setDaemon(true);
			return thread;
		}
	});

	/** Runs on the main looper: the listeners' callbacks go through it. */
	static final Executor callbackExecutor = new Executor() {
		private final Handler handler = new Handler(Looper.getMainLooper());

		@Override
		public void execute(Runnable command) {
			handler.post(command);
		}
	};

	/** One background thread, so that request cancels run in order and off the main thread. */
	static final Executor cancelExecutor = Executors.newSingleThreadExecutor(new ThreadFactory() {
		@Override
		public Thread newThread(Runnable r) {
			Thread thread = new Thread(r, "NpCancel");
			thread.setDaemon(true);
			return thread;
		}
	});

	private final Object lock = new Object();
	private boolean completed = false;
	private boolean cancelled = false;
	private List<Runnable> continuations = new ArrayList<Runnable>();

	private TaskExecutor() {
	}

	/** Runs the task on the background pool. */
	static TaskExecutor execute(Callable task) {
		return execute(task, backgroundExecutor);
	}

	/** Runs the task on the given executor. */
	static TaskExecutor execute(final Callable task, Executor executor) {
		final TaskExecutor handle = new TaskExecutor();
		executor.execute(new Runnable() {
			@Override
			public void run() {
				handle.run(task);
			}
		});
		return handle;
	}

	/**
	 * Runs the callback on the given executor once this task has completed, whatever its outcome.
	 * The returned task completes when the callback has run.
	 */
	final TaskExecutor continueWith(final TaskCallback callback, final Executor executor) {
		final TaskExecutor next = new TaskExecutor();
		final TaskExecutor self = this;
		Runnable continuation = new Runnable() {
			@Override
			public void run() {
				executor.execute(new Runnable() {
					@Override
					public void run() {
						next.run(new Callable() {
							@Override
							public Object call() {
								return callback.onTaskComplete(self);
							}
						});
					}
				});
			}
		};
		synchronized (this.lock) {
			if (!this.completed) {
				this.continuations.add(continuation);
				return next;
			}
		}
		continuation.run();
		return next;
	}

	final boolean isCancelled() {
		synchronized (this.lock) {
			return this.cancelled;
		}
	}

	private void run(Callable task) {
		boolean wasCancelled = false;
		try {
			task.call();
		} catch (CancellationException e) {
			wasCancelled = true;
		} catch (Exception e) {
			NpLog.error("Task " + task.getClass().getName() + " failed: " + e);
		}
		List<Runnable> pending;
		synchronized (this.lock) {
			this.cancelled = wasCancelled;
			this.completed = true;
			pending = this.continuations;
			this.continuations = null;
		}
		for (Runnable continuation : pending) {
			continuation.run();
		}
	}
}
