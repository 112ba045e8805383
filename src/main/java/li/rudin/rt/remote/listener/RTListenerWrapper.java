/*
 * Adapts an RTEventListener to raw event data: it reads the listener's event type once, then
 * converts each payload to that type through a JSON round trip before calling onEvent. Failures
 * are logged and the event dropped.
 */
package li.rudin.rt.remote.listener;

import li.rudin.rt.core.util.JSON;
import li.rudin.rt.remote.RTEventListener;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class RTListenerWrapper<T> {

    private static final Logger logger = LoggerFactory.getLogger(RTListenerWrapper.class);

    private final RTEventListener<T> listener;
    private final Class<T> type;

    public RTListenerWrapper(final RTEventListener<T> listener) {
        this.listener = listener;
        this.type     = listener.getEventType();
    }

    public boolean wraps(final RTEventListener<?> listener) {
        // Identity comparison, so an equal but distinct listener instance does not match.
        return this.listener == listener;
    }

    public void onData(final Object data) {
        try {
            // round-trip through JSON to get an instance of the listener's event type
            final String json = JSON.toJson(data);
            final T event = JSON.fromJson(json, type);
            listener.onEvent(event);
        } catch (final Exception e) {
            // Also catches exceptions thrown by the listener's own onEvent.
            logger.error("onData", e);
        }
    }
}
