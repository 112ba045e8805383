/*
 * Listener that stores each converted event in an Observable, reporting the class given at
 * construction as its event type.
 */
package li.rudin.rt.remote.observable;

import li.rudin.rt.api.observable.Observable;
import li.rudin.rt.remote.RTEventListener;

public class ObservableUpdater<T> implements RTEventListener<T> {

    private final Observable<T> observable;
    private final Class<T> type;

    public ObservableUpdater(final Observable<T> observable, final Class<T> type) {
        this.observable = observable;
        this.type       = type;
    }

    @Override
    public Class<T> getEventType() {
        return type;
    }

    @Override
    public void onEvent(final T event) {
        observable.set(event);
    }
}
