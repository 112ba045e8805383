package li.rudin.rt.api.observable;

/**
 * Holds the latest value set on it; one thread may set it while another reads it.
 */
public class Observable<T> {

    /**
     * Volatile so a value set by one thread is seen by reader threads.
     */
    private volatile T value;

    public T get() {
        return value;
    }

    public void set(final T value) {
        this.value = value;
    }
}
