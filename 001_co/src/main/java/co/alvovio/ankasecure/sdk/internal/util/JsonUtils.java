package co.alvovio.ankasecure.sdk.internal.util;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializationFeature;
import com.fasterxml.jackson.datatype.jsr310.JavaTimeModule;

/**
 * Jackson {@link ObjectMapper} helpers.
 *
 * <p>The mapper is configured for indented output, ISO-8601 dates, and
 * non-null inclusion so round-trip JSON is predictable.
 */
public final class JsonUtils {

    /**
     * One shared mapper, which Jackson allows across threads once configured, so it must not be
     * reconfigured later. JavaTimeModule writes java.time values as ISO-8601 strings, not numeric
     * timestamps. NON_NULL drops keys whose value is null.
     */
    private static final ObjectMapper mapper = new ObjectMapper()
            .registerModule(new JavaTimeModule())
            .enable(SerializationFeature.INDENT_OUTPUT)
            .disable(SerializationFeature.WRITE_DATES_AS_TIMESTAMPS)
            .setDefaultPropertyInclusion(
                    JsonInclude.Include.NON_NULL);

    private JsonUtils() {
    }

    /**
     * Serialises the supplied object to a JSON string.
     *
     * @param obj the object to serialise
     * @return indented JSON string
     * @throws RuntimeException wrapping the {@link JsonProcessingException} if
     *                          serialisation fails.
     */
    public static String toJson(Object obj) {
        try {
            return mapper.writeValueAsString(obj);
        } catch (JsonProcessingException e) {
            // Wrapped unchecked so callers need no try/catch; the original exception stays as the
            // cause.
            throw new RuntimeException("JSON serialisation error: " + e.getMessage(), e);
        }
    }

    /**
     * Deserialises the supplied JSON string into an instance of the given class.
     *
     * @param json the JSON string; must not be null
     * @param cls  the target class; must not be null
     * @param <T>  the target type
     * @return deserialised instance
     * @throws RuntimeException wrapping the {@link JsonProcessingException} if
     *                          deserialisation fails.
     */
    public static <T> T fromJson(String json, Class<T> cls) {
        try {
            return mapper.readValue(json, cls);
        } catch (JsonProcessingException e) {
            throw new RuntimeException("JSON deserialisation error: " + e.getMessage(), e);
        }
    }
}
