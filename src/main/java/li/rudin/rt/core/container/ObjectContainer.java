package li.rudin.rt.core.container;

/**
 * One event of a long-poll answer, read by Jackson from {"type": "<event id>", "data": <any JSON>}.
 */
public class ObjectContainer {

    private String type;
    /**
     * Object, so Jackson gives a map, list, string, number, boolean or null.
     */
    private Object data;

    public String getType() {
        return type;
    }

    public Object getData() {
        return data;
    }
}
