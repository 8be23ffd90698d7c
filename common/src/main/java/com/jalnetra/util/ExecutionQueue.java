/*
 * Runs posted tasks one at a time, in queue order, on a single background thread that the
 * constructor starts and that loops forever. Callers on any thread add tasks to the back or the
 * front of a shared deque. The deque's own monitor guards every access to it and also serves as
 * the wake-up signal between posters and the worker. Posting a Request first drops any queued
 * Request that it reports replacing.
 */
package com.jalnetra.util;

import com.jalnetra.backbone.runtime.FieldMetadata;
import com.jalnetra.backbone.runtime.MethodMetadata;
import com.jalnetra.backbone.runtime.UserClass;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collection;

@UserClass
public class ExecutionQueue {

	public interface Request extends Runnable {
		boolean isReplacing(Request request);
	}

	@FieldMetadata(field = 2780638872198664811L)
	private ArrayDeque<Runnable> queue;

	public ExecutionQueue(String name) {
		queue = new ArrayDeque<Runnable>();
		new Thread(new Runnable() {

			@MethodMetadata(method = 1661785409703248305L)
			public void run() {
				while (true) {
					Runnable task;
					synchronized (queue) {
						if (queue.isEmpty()) {
							try {
								// The one-second timeout makes the worker check again even without
								// a notify; if the deque is still empty afterwards, poll returns
								// null and the loop goes round again.
								queue.wait(1000);
							} catch (InterruptedException e) {
							}
						}
						task = queue.poll();
					}

					if (task != null) {
						// A task that fails must not end the worker: the tasks after it still run.
						try {
							// The task runs outside the lock, so posts are not blocked while it
							// executes.
							task.run();
						} catch (RuntimeException e) {
							e.printStackTrace();
						}
					}
				}
			}
		}, name).start();
	}

	public ExecutionQueue() {
		this("ExecutionQueue");
	}

	public void removeAll() {
		synchronized (queue) {
			queue.clear();
		}
	}

	public void post(Runnable runnable) {
		post(runnable, false);
	}

	public void post(Runnable runnable, boolean front) {
		synchronized (queue) {
			if (front) {
				queue.addFirst(runnable);
			} else {
				queue.add(runnable);
			}
			queue.notifyAll();
		}
	}

	public void post(Request request, boolean front) {
		synchronized (queue) {
			Collection<Request> replaced = null;

			// Matches are gathered first and removed afterwards, because changing the deque while
			// iterating over it would fail.
			for (Runnable r : queue) {
				if (r instanceof Request) {
					Request queuedRequest = (Request) r;
					if (request.isReplacing(queuedRequest)) {
						if (replaced == null) {
							replaced = new ArrayList<Request>();
						}

						replaced.add(queuedRequest);
					}
				}
			}

			if (replaced != null) {
				queue.removeAll(replaced);
			}

			if (front) {
				queue.addFirst(request);
			} else {
				queue.add(request);
			}
			queue.notifyAll();
		}
	}

	public void post(Request request) {
		post(request, false);
	}

}
