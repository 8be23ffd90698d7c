/*
 * Tests ExecutionQueue ordering with Request tasks that replace a queued task with the same key,
 * with a post flag that puts a task at the front, and with a failing task that must not stop the
 * tasks after it. A first task blocked on a latch holds the queue while the others are posted. A
 * last task counting down a second latch tells the test when the queue has drained.
 */
package com.jalnetra.util;

import android.app.Application;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class ExecutionQueueTest {

    /**
     * Tasks add to this list from the queue's thread while the test reads it afterwards, so the
     * list is synchronized.
     */
    private final List<String> ran = Collections.synchronizedList(new ArrayList<String>());

    private class Load implements ExecutionQueue.Request {
        final String key;
        final String name;

        Load(String key, String name) {
            this.key = key;
            this.name = name;
        }

        @Override
        public boolean isReplacing(ExecutionQueue.Request request) {
            // Two Loads match only when their keys are equal, whatever their names.
            return request instanceof Load && ((Load) request).key.equals(key);
        }

        @Override
        public void run() {
            ran.add(name);
        }
    }

    @Test
    public void aRequestReplacesTheQueuedOneItMatchesAndFrontJumpsTheLine() throws Exception {
        ExecutionQueue queue = new ExecutionQueue("test");
        CountDownLatch gate = new CountDownLatch(1);
        CountDownLatch done = new CountDownLatch(1);
        // Blocks the queue's worker until gate opens, so every later post lands in the queue
        // instead of running at once; the 5 second cap keeps the test from hanging.
        queue.post(() -> {
            try {
                gate.await(5, TimeUnit.SECONDS);
            } catch (InterruptedException e) {
            }
        });
        queue.post(new Load("folders", "old folders"));
        queue.post(new Load("images", "images"));
        // This has the same key as "old folders", so the older one is expected never to run, while
        // "new folders" still runs after "images".
        queue.post(new Load("folders", "new folders"));
        // The true flag puts "zoom" ahead of the queued tasks, so it runs first once the gate
        // opens.
        queue.post(new Load("zoom", "zoom"), true);
        queue.post(() -> done.countDown());
        gate.countDown();

        assertTrue(done.await(5, TimeUnit.SECONDS));
        assertEquals(List.of("images", "new folders"), ran.subList(1, 3));
        assertEquals("zoom", ran.get(0));
        // There are three entries because the blocker and done record nothing and "old folders"
        // was dropped.
        assertEquals(3, ran.size());
    }

    @Test
    public void aTaskThatThrowsLeavesTheQueueRunningTheTasksAfterIt() throws Exception {
        ExecutionQueue queue = new ExecutionQueue("test");
        CountDownLatch done = new CountDownLatch(1);
        // If the exception stopped the worker, done would never count down and the await would
        // time out.
        queue.post(() -> {
            throw new IllegalStateException("a failed load");
        });
        queue.post(() -> done.countDown());

        assertTrue(done.await(5, TimeUnit.SECONDS));
    }
}
