/*
 * Robolectric tests for PhoneData, which answers typed selector queries either with a loader run
 * on the watch or by asking a phone over DataLayer. Each test registers NameSelector, sends
 * queries whose answers collect appends to a list, and uses await to spin the main looper while
 * the link and the queues work on other threads. joinPhone plays the phone: it decodes the QUERY
 * message, records it in phoneQueries and replies with the same request id, either as a RESULT
 * message or over a PhoneDataStream channel. The tests check that pending queries are shared, that
 * cached answers are reused, that reload forces a new load, and that an unanswered or unreachable
 * query never calls back and is asked again by the next query.
 */
package com.jalnetra.wearlibrary.wear.features;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.os.Looper;

import com.jalnetra.datalayer.DataLayer;
import com.jalnetra.util.ExecutionQueue;
import com.jalnetra.wearlibrary.wear.connection.Connection;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.io.Serializable;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class PhoneDataTest {

    /** A selector like the app's: a value object without equals(). */
    public static class NameSelector implements Serializable {
        String name;

        NameSelector(String name) {
            this.name = name;
        }
    }

    private Application context;
    /** The queries the test's phone received, as "name force". */
    private final List<String> phoneQueries = Collections.synchronizedList(new ArrayList<String>());

    @Before
    public void setUp() {
        context = RuntimeEnvironment.getApplication();
        // Connection.addApi runs before every test, ahead of any register or query.
        Connection.addApi(context);
    }

    @After
    public void tearDown() {
        // Leaving both nodes after each test means the next test starts with neither the phone nor
        // the watch node on the link.
        DataLayer.leave("phone");
        DataLayer.leave(Connection.NODE_ID);
    }

    @Test
    public void aLocalLoaderAnswersOnceThenTheCacheAnswersAndReloadForces() throws Exception {
        final List<String> loads = Collections.synchronizedList(new ArrayList<String>());
        ExecutionQueue queue = new ExecutionQueue("test");
        // The loader path: loads run on queue, canLoad accepts every selector, and each load
        // records "name force" and numbers its answer by how many loads have run, so a second load
        // shows as #2.
        PhoneData.register(context, NameSelector.class, false, 10, 10, Long.MAX_VALUE, queue, new PhoneData.PhoneDataLoader<NameSelector, String>() {
            @Override
            public boolean canLoad(NameSelector selector) {
                return true;
            }

            @Override
            public String loadData(NameSelector selector, boolean force) {
                loads.add(selector.name + " " + force);
                return "photos of " + selector.name + " #" + loads.size();
            }
        });

        // Two queries while the queue is busy share one load
        final CountDownLatch gate = new CountDownLatch(1);
        // This task holds the queue for up to five seconds, so both queries below are pending
        // before any load starts.
        queue.post(() -> {
            try {
                gate.await(5, TimeUnit.SECONDS);
            } catch (InterruptedException e) {
            }
        });
        List<String> answers = Collections.synchronizedList(new ArrayList<String>());
        PhoneData.query(context, new NameSelector("a"), collect(answers));
        PhoneData.query(context, new NameSelector("a"), null, collect(answers));
        gate.countDown();
        // Both callbacks get "#1", so the two queries were served by a single load.
        await(() -> answers.size() == 2);
        assertEquals(Arrays.asList("photos of a #1", "photos of a #1"), answers);

        // An equal selector is answered from the cache
        PhoneData.query(context, new NameSelector("a"), collect(answers));
        await(() -> answers.size() == 3);
        assertEquals("photos of a #1", answers.get(2));
        // A new NameSelector with the same name also finds the cached value through get, although
        // the class has no equals(); a name never loaded gives null.
        assertEquals("photos of a #1", PhoneData.get(context, new NameSelector("a"), null));
        assertNull(PhoneData.get(context, new NameSelector("b"), null));
        // Still one load in all, and it was not forced.
        assertEquals(Arrays.asList("a false"), loads);

        // reload makes the next query load again with force true; that is the second load, hence
        // "#2".
        PhoneData.reload(context, new NameSelector("a"));
        PhoneData.query(context, new NameSelector("a"), collect(answers));
        await(() -> answers.size() == 4);
        assertEquals("photos of a #2", answers.get(3));
        assertEquals(Arrays.asList("a false", "a true"), loads);
    }

    @Test
    public void withoutALoaderThePhoneAnswersByMessageOrByStream() throws Exception {
        // No loader is given here, so queries are sent to the phone.
        PhoneData.register(context, NameSelector.class, false, 0, 0, 0);
        joinPhone(true);

        List<String> answers = Collections.synchronizedList(new ArrayList<String>());
        PhoneData.query(context, new NameSelector("a"), collect(answers));
        await(() -> answers.size() == 1);
        // A short name is answered by a RESULT message.
        assertEquals("phone photos of a", answers.get(0));

        // A name starting with "big" is answered over a PhoneDataStream channel
        PhoneData.query(context, new NameSelector("big"), collect(answers));
        await(() -> answers.size() == 2);
        assertEquals("phone photos of big", answers.get(1));
        // Both queries crossed the link unforced, in the order sent.
        assertEquals(Arrays.asList("a false", "big false"), phoneQueries);
    }

    @Test
    public void withNoPhoneTheCallbackIsNotCalledAndTheNextQueryAsksAgain() throws Exception {
        // No phone has joined when the first query is sent.
        PhoneData.register(context, NameSelector.class, true, 1, 1, Long.MAX_VALUE);

        List<String> failed = Collections.synchronizedList(new ArrayList<String>());
        PhoneData.query(context, new NameSelector("a"), collect(failed));
        // Idling lets any callback for the unreachable query run; the still-empty failed list at
        // the end shows none did.
        shadowOf(Looper.getMainLooper()).idle();

        // Once the phone joins, the same selector goes to it again instead of being remembered as
        // failed.
        joinPhone(true);
        List<String> answers = Collections.synchronizedList(new ArrayList<String>());
        PhoneData.query(context, new NameSelector("a"), collect(answers));
        await(() -> answers.size() == 1);
        assertEquals("phone photos of a", answers.get(0));
        assertTrue(failed.isEmpty());
    }

    @Test
    public void aSilentPhoneTimesOutWithoutACallback() throws Exception {
        PhoneData.register(context, NameSelector.class, false, 0, 0, 0);
        // This phone records queries but never replies.
        joinPhone(false);

        List<String> answers = Collections.synchronizedList(new ArrayList<String>());
        PhoneData.query(context, new NameSelector("a"), collect(answers));
        // Waits until the first query reaches the phone before sending the second.
        await(() -> phoneQueries.size() == 1);
        // A second query while the first waits shares it
        PhoneData.query(context, new NameSelector("a"), collect(answers));
        // 31 seconds of main-looper time exceed the query's wait, ending the pending query without
        // a callback.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(31));

        // Timed out: the next query goes to the phone again
        PhoneData.query(context, new NameSelector("a"), collect(answers));
        // The count reaching 2 and not 3 shows the second query shared the first, and the third
        // was sent anew after the timeout.
        await(() -> phoneQueries.size() == 2);
        assertTrue(answers.isEmpty());
    }

    /**
     * The callback appends each answer to the given list and gives PhoneData the test application
     * as its context.
     */
    private PhoneData.PhoneDataCallback<String> collect(final List<String> answers) {
        return new PhoneData.PhoneDataCallback<String>() {
            @Override
            public Context getContext() {
                return context;
            }

            @Override
            public void onDataReceived(String data) {
                answers.add(data);
            }
        };
    }

    /** The phone's end of the wire, as the phone side has to write it. */
    private void joinPhone(final boolean answers) {
        DataLayer.join("phone", new DataLayer.Listener() {
            @Override
            public void onPeerConnected(String nodeId) {
            }

            @Override
            public void onPeerDisconnected(String nodeId) {
            }

            @Override
            public void onMessageReceived(String sourceNodeId, String path, byte[] data) {
                // Only query messages are handled; any other path is ignored.
                if (!PhoneData.QUERY.equals(path)) {
                    return;
                }
                try {
                    ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(data));
                    // The query format read here: a long request id, the force flag, then the
                    // serialized selector.
                    long id = in.readLong();
                    boolean force = in.readBoolean();
                    NameSelector selector = (NameSelector) in.readObject();
                    phoneQueries.add(selector.name + " " + force);
                    // A silent phone records the query but never replies.
                    if (!answers) {
                        return;
                    }
                    String answer = "phone photos of " + selector.name;
                    // Names starting with "big" are answered over a channel opened on
                    // PhoneDataStream.STREAM, others by one RESULT message; both replies begin
                    // with the request id so the watch can match each answer to its query.
                    if (selector.name.startsWith("big")) {
                        DataLayer.Channel channel = DataLayer.openChannel("phone", sourceNodeId, PhoneDataStream.STREAM);
                        ObjectOutputStream out = new ObjectOutputStream(channel.out);
                        out.writeLong(id);
                        out.writeObject(answer);
                        // Closing the stream ends the channel's data, letting the watch finish
                        // reading the answer.
                        out.close();
                    } else {
                        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                        ObjectOutputStream out = new ObjectOutputStream(bytes);
                        out.writeLong(id);
                        out.writeObject(answer);
                        out.close();
                        DataLayer.sendMessage("phone", sourceNodeId, PhoneData.RESULT, bytes.toByteArray());
                    }
                } catch (IOException | ClassNotFoundException e) {
                    // A decoding failure means the wire format does not match, and it surfaces as
                    // an assertion error.
                    throw new AssertionError(e);
                }
            }

            @Override
            public void onChannelOpened(String sourceNodeId, String path, InputStream in, OutputStream out) {
            }
        });
    }

    /** Runs the main looper until condition holds; the link and the queues run on threads. */
    private static void await(BooleanSupplier condition) throws InterruptedException {
        // Polls every 10 ms for up to five seconds; each pass idles the main looper first, because
        // answers reach the callbacks through it.
        long deadline = System.currentTimeMillis() + 5000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            assertFalse("timed out", System.currentTimeMillis() > deadline);
            Thread.sleep(10);
        }
    }
}
