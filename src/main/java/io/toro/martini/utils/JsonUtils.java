package io.toro.martini.utils;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;

/**
 * JSON helper functions.
 */
public final class JsonUtils {

    private static final ObjectMapper OBJECT_MAPPER = new ObjectMapper();

    private JsonUtils() {
    }

    /**
     * Returns the JSON text of the given value.
     * @param value The value to write as JSON.
     * @return The JSON text of the value.
     * @throws IllegalArgumentException If the value cannot be written as JSON.
     */
    public static String json(Object value) {
        try {
            return OBJECT_MAPPER.writeValueAsString(value);

        } catch (JsonProcessingException e) {
            throw new IllegalArgumentException("Unable to write the value as JSON", e);
        }
    }
}
