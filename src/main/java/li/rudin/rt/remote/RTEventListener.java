package li.rudin.rt.remote;

public interface RTEventListener<T> {

    /**
     * The class returned here decides which payloads reach onEvent; all other payloads are dropped
     * without notice.
     */
    Class<T> getEventType();

    void onEvent(T event);

}
