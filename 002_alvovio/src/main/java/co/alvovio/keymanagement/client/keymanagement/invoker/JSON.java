package co.alvovio.keymanagement.client.keymanagement.invoker;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.TypeAdapter;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonWriter;

import java.io.IOException;
import java.time.Instant;
import java.time.LocalDate;
import java.time.OffsetDateTime;
import java.util.function.Function;

/**
 * The one Gson the Key Management client shares: request bodies, response bodies and the CLI's
 * rendering all go through it. {@code java.time} values travel as ISO-8601 text.
 */
public final class JSON {

    private static final Gson GSON = new GsonBuilder()
            .disableHtmlEscaping()
            .registerTypeAdapter(OffsetDateTime.class, iso(OffsetDateTime::parse).nullSafe())
            .registerTypeAdapter(Instant.class, iso(Instant::parse).nullSafe())
            .registerTypeAdapter(LocalDate.class, iso(LocalDate::parse).nullSafe())
            .create();

    private JSON() {
    }

    public static Gson getGson() {
        return GSON;
    }

    /** A value written as its {@code toString()} and read back with {@code parse}; nulls are handled by {@code nullSafe()}. */
    private static <T> TypeAdapter<T> iso(Function<String, T> parse) {
        return new TypeAdapter<T>() {
            @Override
            public void write(JsonWriter out, T value) throws IOException {
                out.value(value.toString());
            }

            @Override
            public T read(JsonReader in) throws IOException {
                return parse.apply(in.nextString());
            }
        };
    }
}
