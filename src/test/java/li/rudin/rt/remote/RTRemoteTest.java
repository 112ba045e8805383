/*
 * Runs RTRemote against a local HTTP server that records each request's query and answers with a
 * queued JSON array, or an empty array after 100 ms when nothing is queued. Each test queues
 * answers, registers collectors and then waits on them, checking dispatch by event id, conversion
 * to the listener's type, the latest observable value, listener removal and stopping.
 */
package li.rudin.rt.remote;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import li.rudin.rt.api.observable.Observable;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class RTRemoteTest {

    private final BlockingQueue<String> answers = new LinkedBlockingQueue<>();
    private final List<String> queries = new CopyOnWriteArrayList<>();
    private HttpServer server;
    private RTRemote remote;

    @Before
    public void start() throws Exception {
        // Port 0 lets the system pick a free port, which is read back below to build the remote's
        // URL.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            queries.add(exchange.getRequestURI().getQuery());
            String answer = null;
            try {
                // The short wait keeps requests quick, so an answer queued after the test starts
                // goes out on a request within about 100 ms.
                answer = answers.poll(100, TimeUnit.MILLISECONDS);
            } catch (final InterruptedException e) {
                Thread.currentThread().interrupt();
            }
            final byte[] body = (answer == null ? "[]" : answer).getBytes("UTF-8");
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        remote = new RTRemote("http://127.0.0.1:" + server.getAddress().getPort() + "/events");
    }

    @After
    public void stop() throws Exception {
        // Stopping the remote first and sleeping past the server's 100 ms wait lets any request in
        // flight finish before the server goes down.
        remote.stop();
        Thread.sleep(300);
        server.stop(0);
    }

    @Test
    public void addListenerGetsEventsOfItsIdAsItsType() throws Exception {
        final Collector<String> text = new Collector<>(String.class);
        final Collector<Integer> number = new Collector<>(Integer.class);
        remote.addListener("text", text);
        remote.addListener("number", number);
        // No listener is registered for "nobody"; the test expects that event to be passed over
        // while the events around it still reach their collectors.
        answers.add("[{\"type\":\"text\",\"data\":\"hi\"},{\"type\":\"nobody\",\"data\":1},"
                + "{\"type\":\"number\",\"data\":7}]");
        assertEquals("hi", text.next());
        assertEquals(Integer.valueOf(7), number.next());
        // The first request the remote made is expected to carry this query.
        assertEquals("mode=longpoll", queries.get(0));
    }

    @Test
    public void classTypedListenerGetsConvertedEventsAndSkipsOnesThatDoNotConvert() throws Exception {
        final Collector<Message> messages = new Collector<>(Message.class);
        remote.addListener("message", messages);
        answers.add("[{\"type\":\"message\",\"data\":{\"user\":\"ann\",\"text\":\"hi\"}},"
                + "{\"type\":\"message\",\"data\":{\"user\":\"bob\",\"mood\":\"odd\"}},"
                + "{\"type\":\"message\",\"data\":{\"user\":\"cy\",\"text\":\"yo\"}}]");
        // The second event has a field Message lacks, which Jackson rejects by default; the test
        // expects it skipped, so the collector gets the first and third events.
        assertEquals("hi", messages.next().text);
        assertEquals("cy", messages.next().user);
    }

    @Test
    public void observableHoldsTheLatestValue() throws Exception {
        // The observable is made before the collector is added for the same id; the test waits for
        // both of the collector's events and then expects the observable to hold the later value,
        // 2.
        final Observable<Integer> count = remote.observable("count", Integer.class);
        final Collector<Integer> after = new Collector<>(Integer.class);
        remote.addListener("count", after);
        answers.add("[{\"type\":\"count\",\"data\":1},{\"type\":\"count\",\"data\":2}]");
        after.next();
        after.next();
        assertEquals(Integer.valueOf(2), count.get());
    }

    @Test
    public void removeListenerDropsOnlyItsFirstRegistration() throws Exception {
        final Collector<String> twice = new Collector<>(String.class);
        final Collector<String> other = new Collector<>(String.class);
        remote.addListener("x", twice);
        remote.addListener("x", twice);
        remote.addListener("x", other);
        // Only one of the two registrations of twice is removed, leaving one registration for each
        // collector.
        remote.removeListener("x", twice);
        answers.add("[{\"type\":\"x\",\"data\":\"a\"}]");
        assertEquals("a", other.next());
        // Once the other collector has the event, the remaining registration is expected to have
        // delivered it exactly once, so a non-waiting poll finds "a" and then nothing.
        assertEquals("a", twice.events.poll());
        assertNull(twice.events.poll());
    }

    @Test
    public void stopEndsPollingAfterTheRequestInFlight() throws Exception {
        // Lets the remote start polling before the count of queries is taken.
        Thread.sleep(300);
        final int before = queries.size();
        remote.stop();
        Thread.sleep(1000);
        // With the server answering within 100 ms, a remote still polling would send several
        // queries in this second; the request already in flight may add one.
        assertTrue(queries.size() <= before + 1);
    }

    /**
     * Public fields let Jackson fill it by name from the event's data object.
     */
    public static class Message {
        public String user;
        public String text;
    }

    /**
     * Listener that queues each event it receives for the test thread to take.
     */
    private static class Collector<T> implements RTEventListener<T> {

        private final BlockingQueue<T> events = new LinkedBlockingQueue<>();
        private final Class<T> type;

        Collector(final Class<T> type) {
            this.type = type;
        }

        @Override
        public Class<T> getEventType() {
            return type;
        }

        @Override
        public void onEvent(final T event) {
            events.add(event);
        }

        T next() throws InterruptedException {
            // Waits up to 5 seconds and returns null on timeout, so a missing event fails the
            // assertion instead of hanging the test.
            return events.poll(5, TimeUnit.SECONDS);
        }
    }
}
