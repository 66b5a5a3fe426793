package co.alvovio.keymanagement.client.keymanagement.model;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.TypeAdapter;
import com.google.gson.TypeAdapterFactory;
import com.google.gson.annotations.SerializedName;
import com.google.gson.reflect.TypeToken;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonWriter;

import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

/**
 * Base of the key-management models. A model keeps every member of the JSON object it was read
 * from, in document order, so a response printed or a request sent on carries the whole document.
 * The fields a model declares name the members whose JSON type is checked on read; they are bound,
 * and written back in place of the members they name.
 */
public abstract class AbstractOpenApiModel {

  private static final Gson GSON = new Gson();

  /** The members as read; empty for a model built in code. */
  private transient JsonObject json = new JsonObject();

  /**
   * Reads a model from a JSON string. A member of a declared field with another JSON type throws
   * an IllegalArgumentException naming the member in backticks.
   */
  static <T extends AbstractOpenApiModel> T fromJson(String jsonString, Class<T> type) {
    return GSON.fromJson(jsonString, type);
  }

  /** Each model names this factory in its {@code @JsonAdapter}, so any Gson instance binds it. */
  public static class CustomTypeAdapterFactory implements TypeAdapterFactory {
    @SuppressWarnings("unchecked")
    @Override
    public <T> TypeAdapter<T> create(Gson gson, TypeToken<T> type) {
      if (!AbstractOpenApiModel.class.isAssignableFrom(type.getRawType())) {
        return null;
      }
      final TypeAdapter<JsonElement> elementAdapter = gson.getAdapter(JsonElement.class);
      final TypeAdapter<T> thisAdapter = gson.getDelegateAdapter(this, type);
      final List<Field> declared = declaredFields(type.getRawType());
      final String model = type.getRawType().getSimpleName();

      return (TypeAdapter<T>) new TypeAdapter<AbstractOpenApiModel>() {
        @Override
        public void write(JsonWriter out, AbstractOpenApiModel value) throws IOException {
          JsonObject fields = thisAdapter.toJsonTree((T) value).getAsJsonObject();
          JsonObject obj = new JsonObject();
          for (Map.Entry<String, JsonElement> member : value.json.entrySet()) {
            String name = member.getKey();
            obj.add(name, fields.has(name) ? fields.get(name) : member.getValue());
          }
          for (Map.Entry<String, JsonElement> field : fields.entrySet()) {
            if (!obj.has(field.getKey()) && !field.getValue().isJsonNull()) {
              obj.add(field.getKey(), field.getValue());
            }
          }
          // A null the document holds is written as read (a merge patch deletes with it).
          boolean serializeNulls = out.getSerializeNulls();
          out.setSerializeNulls(true);
          elementAdapter.write(out, obj);
          out.setSerializeNulls(serializeNulls);
        }

        @Override
        public AbstractOpenApiModel read(JsonReader in) throws IOException {
          JsonElement element = elementAdapter.read(in);
          if (!element.isJsonObject()) {
            throw new IllegalArgumentException("Expected a JSON object for " + model);
          }
          JsonObject obj = element.getAsJsonObject();
          for (Field field : declared) {
            String name = field.getAnnotation(SerializedName.class).value();
            JsonElement member = obj.get(name);
            if (member != null && !member.isJsonNull() && !matches(field.getGenericType(), member)) {
              throw new IllegalArgumentException(String.format(Locale.ROOT,
                  "Expected the field `%s` to be %s in the JSON string of %s",
                  name, describe(field.getGenericType()), model));
            }
          }
          AbstractOpenApiModel value = (AbstractOpenApiModel) thisAdapter.fromJsonTree(obj);
          value.json = obj;
          return value;
        }
      }.nullSafe();
    }
  }

  private static List<Field> declaredFields(Class<?> type) {
    List<Field> fields = new ArrayList<>();
    for (Class<?> c = type; c != AbstractOpenApiModel.class; c = c.getSuperclass()) {
      for (Field field : c.getDeclaredFields()) {
        if (field.isAnnotationPresent(SerializedName.class)
            && (field.getModifiers() & (Modifier.STATIC | Modifier.TRANSIENT)) == 0) {
          fields.add(field);
        }
      }
    }
    return fields;
  }

  private static boolean matches(Type type, JsonElement member) {
    if (type instanceof ParameterizedType list && List.class == list.getRawType()) {
      if (!member.isJsonArray()) {
        return false;
      }
      for (JsonElement item : member.getAsJsonArray()) {
        if (item.isJsonNull() || !matches(list.getActualTypeArguments()[0], item)) {
          return false;
        }
      }
      return true;
    }
    boolean string = member.isJsonPrimitive() && member.getAsJsonPrimitive().isString();
    if (type == String.class) {
      return string;
    }
    if (type == UUID.class) {
      try {
        return string && UUID.fromString(member.getAsString()) != null;
      } catch (IllegalArgumentException e) {
        return false;
      }
    }
    if (type == Integer.class) {
      if (!member.isJsonPrimitive() || !member.getAsJsonPrimitive().isNumber()) {
        return false;
      }
      try {
        member.getAsBigDecimal().intValueExact();
        return true;
      } catch (ArithmeticException | NumberFormatException e) {
        return false;
      }
    }
    if (type == Boolean.class) {
      return member.isJsonPrimitive() && member.getAsJsonPrimitive().isBoolean();
    }
    // A map or a nested model.
    return member.isJsonObject();
  }

  private static String describe(Type type) {
    if (type instanceof ParameterizedType list && List.class == list.getRawType()) {
      return "an array of " + describe(list.getActualTypeArguments()[0]).replaceFirst("^an? ", "") + " items";
    }
    if (type == String.class) {
      return "a string";
    }
    if (type == UUID.class) {
      return "a UUID string";
    }
    if (type == Integer.class) {
      return "an integer";
    }
    return type == Boolean.class ? "a boolean" : "an object";
  }
}
