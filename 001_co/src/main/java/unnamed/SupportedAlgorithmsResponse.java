/*
 * Gson model holding a list of algorithm names, an experimental flag and a total, plus a type
 * adapter factory that checks the JSON before binding it. Once the factory is registered, reads
 * parse the input into a JsonElement and run validateJson to reject unknown keys and a non-array
 * algorithms value. Gson's reflective delegate then fills the fields, and writes go through that
 * delegate's tree. equals, hashCode and toString cover all three fields.
 */
package unnamed;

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
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

public class SupportedAlgorithmsResponse {
  /**
   * Gson constructs the object through the no-argument constructor, so this starts as an empty
   * list when the JSON omits the key.
   */
  @SerializedName("algorithms")
  @jakarta.annotation.Nullable
  private List<String> algorithms = new ArrayList<>();

  /**
   * Boxed types let an absent value stay null here rather than becoming false, and let total stay
   * null rather than 0.
   */
  @SerializedName("experimentalEnabled")
  @jakarta.annotation.Nullable
  private Boolean experimentalEnabled;

  @SerializedName("total")
  @jakarta.annotation.Nullable
  private Integer total;

  /**
   * Equality is by value over all three fields and requires exactly the same class, so a subclass
   * instance never equals an instance of this class.
   */
  @Override
  public boolean equals(Object o) {
    if (this == o) {
      return true;
    }
    if (o == null || getClass() != o.getClass()) {
      return false;
    }
    SupportedAlgorithmsResponse supportedAlgorithmsResponse = (SupportedAlgorithmsResponse) o;
    return Objects.equals(this.algorithms, supportedAlgorithmsResponse.algorithms) &&
        Objects.equals(this.experimentalEnabled, supportedAlgorithmsResponse.experimentalEnabled) &&
        Objects.equals(this.total, supportedAlgorithmsResponse.total);
  }

  /**
   * Hashes the same three fields that equals compares, which keeps the two consistent.
   */
  @Override
  public int hashCode() {
    return Objects.hash(algorithms, experimentalEnabled, total);
  }

  @Override
  public String toString() {
    StringBuilder sb = new StringBuilder();
    sb.append("class SupportedAlgorithmsResponse {\n");
    sb.append("    algorithms: ").append(toIndentedString(algorithms)).append("\n");
    sb.append("    experimentalEnabled: ").append(toIndentedString(experimentalEnabled)).append("\n");
    sb.append("    total: ").append(toIndentedString(total)).append("\n");
    sb.append("}");
    return sb.toString();
  }

  /**
   * Convert the given object to string with each line indented by 4 spaces
   * (except the first line).
   */
  private String toIndentedString(Object o) {
    if (o == null) {
      return "null";
    }
    // For example, a value that prints as a, newline, b becomes a, newline, four spaces, b, so it
    // lines up under its field label.
    return o.toString().replace("\n", "\n    ");
  }

  /**
   * Validates the JSON Element and throws an IllegalArgumentException if issues found
   *
   * @param jsonElement JSON Element
   */
  public static void validateJson(JsonElement jsonElement) throws IOException {
      if (jsonElement == null) {
        if (!SupportedAlgorithmsResponse.requiredFieldNames.isEmpty()) { // has required fields but JSON element is null
          throw new IllegalArgumentException(String.format(Locale.ROOT, "The required field(s) %s in SupportedAlgorithmsResponse is not found in the empty JSON string", SupportedAlgorithmsResponse.requiredFieldNames.toString()));
        }
      }

      // Every key must be in allowedFieldNames, a public mutable set, so adding a name to that set
      // lets that key through. A payload of {"foo":1} fails here, naming foo.
      Set<Map.Entry<String, JsonElement>> entries = jsonElement.getAsJsonObject().entrySet();
      // check to see if the JSON string contains additional fields
      for (Map.Entry<String, JsonElement> entry : entries) {
        if (!SupportedAlgorithmsResponse.allowedFieldNames.contains(entry.getKey())) {
          throw new IllegalArgumentException(String.format(Locale.ROOT, "The field `%s` in the JSON string is not defined in the `SupportedAlgorithmsResponse` properties. JSON: %s", entry.getKey(), jsonElement.toString()));
        }
      }
        // Only algorithms gets a type check: a missing value, JSON null or an array passes, while
        // {"algorithms":"RSA"} throws. experimentalEnabled and total are left to the delegate's
        // conversion.
        JsonObject jsonObj = jsonElement.getAsJsonObject();
      // ensure the json data is an array
      if (jsonObj.get("algorithms") != null && !jsonObj.get("algorithms").isJsonNull() && !jsonObj.get("algorithms").isJsonArray()) {
        throw new IllegalArgumentException(String.format(Locale.ROOT, "Expected the field `algorithms` to be an array in the JSON string but got `%s`", jsonObj.get("algorithms").toString()));
      }
  }

  /**
   * Returns an adapter only for this class and its subclasses; for any other type it returns null,
   * so Gson asks the next factory.
   */
  public static class SupportedAlgorithmsResponseTypeAdapterFactory implements TypeAdapterFactory {

    @SuppressWarnings("unchecked")
    @Override
    public <T> TypeAdapter<T> create(Gson gson, TypeToken<T> type) {
       if (!SupportedAlgorithmsResponse.class.isAssignableFrom(type.getRawType())) {
         return null;
       }
       final TypeAdapter<JsonElement> elementAdapter = gson.getAdapter(JsonElement.class);
       // getDelegateAdapter skips this factory and yields the reflective adapter, whereas
       // gson.getAdapter would return this same wrapper and recurse.
       final TypeAdapter<SupportedAlgorithmsResponse> thisAdapter
                        = gson.getDelegateAdapter(this, TypeToken.get(SupportedAlgorithmsResponse.class));

       // nullSafe makes a Java null write as JSON null, and makes a JSON null read back as null
       // without reaching validateJson.
       return (TypeAdapter<T>) new TypeAdapter<SupportedAlgorithmsResponse>() {
           @Override
           public void write(JsonWriter out, SupportedAlgorithmsResponse value) throws IOException {
             // Serialization performs no validation and writes the delegate's tree unchanged.
             JsonObject obj = thisAdapter.toJsonTree(value).getAsJsonObject();
             elementAdapter.write(out, obj);
           }

           @Override
           public SupportedAlgorithmsResponse read(JsonReader in) throws IOException {
             // The whole value is read into a tree first, so it can be inspected and then bound
             // from that same tree.
             JsonElement jsonElement = elementAdapter.read(in);
             validateJson(jsonElement);
             return thisAdapter.fromJsonTree(jsonElement);
           }

       }.nullSafe();
    }
  }

  // a set of all properties/fields (JSON key names)
  public static HashSet<String> allowedFieldNames = new HashSet<>(Arrays.asList(
    "algorithms",
    "experimentalEnabled",
    "total"
  ));

  // a set of required properties/fields (JSON key names)
  public static HashSet<String> requiredFieldNames = new HashSet<>(0);

}
