package unnamed;

import co.alvovio.secure.client.model.CryptoPolicyInfo;
import co.alvovio.secure.client.model.CryptoUtilityApi;
import co.alvovio.secure.client.model.DecryptVerifyResponse;
import co.alvovio.secure.client.model.Pkcs7AnalysisStreamRequest;
import co.alvovio.secure.client.model.Pkcs7ConversionRequest;
import co.alvovio.secure.client.model.ReencryptJweResponse;
import co.alvovio.secure.client.model.ResignDetachedJwsStreamRequest;
import co.alvovio.secure.client.model.ResignJwsRequest;
import co.alvovio.secure.client.model.SignEncryptRequest;
import co.alvovio.secure.client.model.SignEncryptResponse;
import co.alvovio.secure.client.model.SignEncryptStreamRequest;
import co.alvovio.secure.client.model.SignerMetadata;
import co.alvovio.secure.client.model.VerifySignatureResponse;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.TypeAdapter;
import com.google.gson.TypeAdapterFactory;
import com.google.gson.reflect.TypeToken;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonToken;
import com.google.gson.stream.JsonWriter;

import java.io.IOException;
import java.time.LocalDate;

/**
 * Holder of the one Gson instance used for request and response bodies. It registers each
 * model's type adapter factory, so a model that declares its JSON fields checks incoming JSON
 * against them (unknown or missing required fields are rejected), plus an ISO-8601 adapter for
 * {@link LocalDate}. An enum value a model does not declare is read as the model enum's
 * {@code UNKNOWN_DEFAULT_OPEN_API} constant where it has one.
 */
public final class GsonProvider {
    private static final Gson GSON = new GsonBuilder()
            .registerTypeAdapter(LocalDate.class, new LocalDateAdapter().nullSafe())
            .registerTypeAdapterFactory(new UnknownEnumValueFactory())
            .registerTypeAdapterFactory(new CryptoPolicyInfo.CustomTypeAdapterFactory())
            .registerTypeAdapterFactory(new CryptoUtilityApi.CustomTypeAdapterFactory())
            .registerTypeAdapterFactory(new DecryptVerifyResponse.CustomTypeAdapterFactory())
            .registerTypeAdapterFactory(new Pkcs7AnalysisStreamRequest.CustomTypeAdapterFactory())
            .registerTypeAdapterFactory(new Pkcs7ConversionRequest.CustomTypeAdapterFactory())
            .registerTypeAdapterFactory(new ReencryptJweResponse.CustomTypeAdapterFactory())
            .registerTypeAdapterFactory(new ResignDetachedJwsStreamRequest.CustomTypeAdapterFactory())
            .registerTypeAdapterFactory(new ResignJwsRequest.CustomTypeAdapterFactory())
            .registerTypeAdapterFactory(new SignEncryptRequest.CustomTypeAdapterFactory())
            .registerTypeAdapterFactory(new SignEncryptResponse.CustomTypeAdapterFactory())
            .registerTypeAdapterFactory(new SignEncryptStreamRequest.CustomTypeAdapterFactory())
            .registerTypeAdapterFactory(new SignerMetadata.CustomTypeAdapterFactory())
            .registerTypeAdapterFactory(new VerifySignatureResponse.CustomTypeAdapterFactory())
            .registerTypeAdapterFactory(new SupportedAlgorithmsResponse.SupportedAlgorithmsResponseTypeAdapterFactory())
            .create();

    private GsonProvider() {
    }

    public static Gson getGson() {
        return GSON;
    }

    /** Same as {@link #getGson()}. */
    public static Gson gson() {
        return GSON;
    }

    /** The JSON text of {@code obj}. */
    public static String serialize(Object obj) {
        return GSON.toJson(obj);
    }

    /** Same as {@link #serialize(Object)}. */
    public static String toJson(Object obj) {
        return GSON.toJson(obj);
    }

    /**
     * For enums with an {@code UNKNOWN_DEFAULT_OPEN_API} constant: reads any undeclared value as
     * that constant instead of null.
     */
    private static final class UnknownEnumValueFactory implements TypeAdapterFactory {
        @Override
        @SuppressWarnings("unchecked")
        public <T> TypeAdapter<T> create(Gson gson, TypeToken<T> type) {
            Class<? super T> raw = type.getRawType();
            if (!raw.isEnum()) {
                return null;
            }
            T unknown = null;
            for (Object constant : raw.getEnumConstants()) {
                if (((Enum<?>) constant).name().equals("UNKNOWN_DEFAULT_OPEN_API")) {
                    unknown = (T) constant;
                }
            }
            if (unknown == null) {
                return null;
            }
            final T fallback = unknown;
            final TypeAdapter<T> delegate = gson.getDelegateAdapter(this, type);
            return new TypeAdapter<T>() {
                @Override
                public void write(JsonWriter out, T value) throws IOException {
                    delegate.write(out, value);
                }

                @Override
                public T read(JsonReader in) throws IOException {
                    if (in.peek() == JsonToken.NULL) {
                        in.nextNull();
                        return null;
                    }
                    T value = delegate.read(in);
                    return value != null ? value : fallback;
                }
            };
        }
    }

    /** Reads and writes {@link LocalDate} as {@code yyyy-MM-dd}. */
    private static final class LocalDateAdapter extends TypeAdapter<LocalDate> {
        @Override
        public void write(JsonWriter out, LocalDate value) throws IOException {
            out.value(value.toString());
        }

        @Override
        public LocalDate read(JsonReader in) throws IOException {
            return LocalDate.parse(in.nextString());
        }
    }
}
