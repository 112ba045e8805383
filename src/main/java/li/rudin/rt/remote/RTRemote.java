/*
 * Starts a background thread in the constructor that repeatedly sends a long-poll GET to the given
 * URL. It parses each response as an array of ObjectContainer and hands each container's data to
 * every wrapper registered under that container's type string. Listeners live in a concurrent map
 * of copy-on-write lists, so other threads can add or remove them while the poll loop iterates.
 * stop() clears the shared volatile thread field, which ends the loop once the current request
 * returns, and the client is then closed.
 */
package li.rudin.rt.remote;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import li.rudin.rt.api.observable.Observable;
import li.rudin.rt.core.container.ObjectContainer;
import li.rudin.rt.remote.listener.RTListenerWrapper;
import li.rudin.rt.remote.observable.ObservableUpdater;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClientBuilder;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class RTRemote implements Runnable {

    private static final Logger logger = LoggerFactory.getLogger(RTRemote.class);

    /**
     * Volatile so that the null written by stop() on another thread is seen by the loop condition
     * in run().
     */
    private volatile Thread thread = new Thread(this);
    private static final ObjectMapper mapper = new ObjectMapper();
    private final CloseableHttpClient httpclient;
    private final HttpGet httpGet;

    public RTRemote(final String url) {
        httpclient = HttpClientBuilder.create().build();
        httpGet = new HttpGet(url+"?mode=longpoll");
        // Polling begins here, before any listener can be added, so events for an id that arrive
        // before its addListener call are skipped.
        thread.start();
    }

    public void stop() {
        // Only clears the field; run() notices on its next condition check and then closes the
        // client.
        thread = null;
    }

    public <T> void addListener(final String eventId, final RTEventListener< T> listener) {
        List<RTListenerWrapper< ?>> list = listenerMap.get(eventId);
        if (list == null) {
            // putIfAbsent followed by get makes two threads racing to add the first listener for
            // an id end up sharing one list.
            listenerMap.putIfAbsent(eventId, new CopyOnWriteArrayList<>());
            list = listenerMap.get(eventId);
        }
        list.add(new RTListenerWrapper<>(listener));
    }

    public <T> void removeListener(final String eventId, final RTEventListener< T> listener) {
        final List<RTListenerWrapper< ?>> list = listenerMap.get(eventId);
        if (list == null) {
            return;
        }
        for (final RTListenerWrapper< ?> wrapper : list) {
            if (wrapper.wraps(listener)) {
                // Only the first wrapper matching by identity is removed; the iterator reads a
                // snapshot, so removing during the loop does not disturb it.
                list.remove(wrapper);
                break;
            }
        }
    }

    private final Map<String, List<RTListenerWrapper<?>>> listenerMap = new ConcurrentHashMap<>();

    @Override
    public void run() {
        logger.debug("Started RTRemote thread");
        while (thread != null) {
            try {
              
                final HttpResponse response = httpclient.execute(httpGet);

                final HttpEntity entity = response.getEntity();
                // The body must be a JSON array; for example, a body holding two objects gives
                // data.length 2.
                final ObjectContainer[] data = mapper.readValue(entity.getContent(), ObjectContainer[].class);
                // Resetting releases the connection so the same HttpGet can be executed on the
                // next pass.
                httpGet.reset();
                logger.debug("Got {} new event(s)", data.length);
                for(final ObjectContainer c : data) {
                    logger.debug("\t- event: type({})", c.getType());
                    final List<RTListenerWrapper< ?>> list = listenerMap.get(c.getType());
                    if (list == null) {
                        continue;
                    }
                    for (final RTListenerWrapper< ?> listener : list) {
                        // Each wrapper converts and catches its own errors, so one failing
                        // listener does not stop the rest.
                        listener.onData(c.getData());
                    }
                }
            } catch (Exception e) {
                // Any failure is logged and the loop simply issues the next request.
                logger.error("run", e);
            }
        }
        try {
            httpclient.close();
        } catch (final IOException e) {
            logger.error("close", e);
        }
        logger.debug("Stopped RTRemote thread");
    }
    
    /**
     * The returned observable takes the value of each event with this id that converts to the
     * given type.
     */
    public <T> Observable<T> observable(final String changeId, final Class<T> type) {
        final Observable<T> observable = new Observable<>();
        addListener(changeId, new ObservableUpdater<>(observable, type));
        return observable;
    } 
}
