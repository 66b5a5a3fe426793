package co.alvovio.ankasecure.core.cli.interactive.util;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;
import com.google.gson.JsonSerializer;

import java.time.Instant;
import java.time.LocalDate;
import java.time.OffsetDateTime;
import java.time.ZonedDateTime;

/** JSON rendering of SDK models for the listing commands and the interactive mode. */
public final class JsonUtil {

    private JsonUtil() {
    }

    /**
     * Pretty-printing Gson that writes java.time values as ISO-8601 strings (Gson cannot reflect
     * into java.time classes on current JDKs).
     */
    public static Gson createGson() {
        JsonSerializer<Object> asText = (value, type, ctx) -> new JsonPrimitive(value.toString());
        return new GsonBuilder()
                .setPrettyPrinting()
                .disableHtmlEscaping()
                .registerTypeAdapter(ZonedDateTime.class, asText)
                .registerTypeAdapter(OffsetDateTime.class, asText)
                .registerTypeAdapter(LocalDate.class, asText)
                .registerTypeAdapter(Instant.class, asText)
                .create();
    }

    /** The member as an int, or {@code def} when absent, null or not a number. */
    public static int getIntOrDefault(JsonObject obj, String member, int def) {
        JsonElement e = obj == null ? null : obj.get(member);
        if (e == null || !e.isJsonPrimitive() || !e.getAsJsonPrimitive().isNumber()) {
            return def;
        }
        return e.getAsInt();
    }
}
