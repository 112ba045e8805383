/*
 * Converts objects to and from JSON text with Jackson through one shared mapper.
 */
package li.rudin.rt.core.util;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;

public class JSON {

    private static final ObjectMapper mapper = new ObjectMapper();

    public static String toJson(final Object object) throws JsonProcessingException {
        return mapper.writeValueAsString(object);
    }

    /**
     * Throws when the text is not valid JSON or does not fit the given type.
     */
    public static <T> T fromJson(final String json, final Class<T> type) throws JsonProcessingException {
        return mapper.readValue(json, type);
    }
}
