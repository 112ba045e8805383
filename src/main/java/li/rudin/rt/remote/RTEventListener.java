package li.rudin.rt.remote;

public interface RTEventListener<T> {

    /**
     * Each payload is converted to the class returned here before it reaches onEvent; one that does
     * not convert is logged and dropped.
     */
    Class<T> getEventType();

    void onEvent(T event);

}
