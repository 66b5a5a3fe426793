package co.alvovio.ankasecure.core.cli.util;

import co.alvovio.ankasecure.sdk.model.JwsSerialization;

import java.util.Locale;

import picocli.CommandLine;

/**
 * picocli converter for the {@code --serialization} flag.
 *
 * <p>Accepts exactly the wire strings {@code compact} and {@code json} (case-insensitive,
 * surrounding whitespace ignored). An absent or blank value yields {@code null}, leaving the
 * serialization to the server; any other token is a
 * {@link CommandLine.TypeConversionException}.
 */
public final class SerializationOptionConverter
    implements CommandLine.ITypeConverter<JwsSerialization> {

  @Override
  public JwsSerialization convert(String value) {
    // A null or blank value returns null, which leaves the serialization choice to the server
    // instead of failing.
    if (value == null || value.isBlank()) {
      return null;
    }
    // Locale.ROOT keeps the match independent of the default locale, so " JSON " maps to JSON on
    // any system.
    return switch (value.trim().toLowerCase(Locale.ROOT)) {
      case "compact" -> JwsSerialization.COMPACT;
      case "json" -> JwsSerialization.JSON;
      default ->
          throw new CommandLine.TypeConversionException(
              "Invalid serialization value. Expected 'compact' or 'json'.");
    };
  }
}
