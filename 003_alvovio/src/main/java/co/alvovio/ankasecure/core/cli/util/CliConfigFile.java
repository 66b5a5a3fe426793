package co.alvovio.ankasecure.core.cli.util;

import co.alvovio.ankasecure.core.cli.AnkaSecureCLI;
import co.alvovio.ankasecure.sdk.auth.AuthSetting;
import co.alvovio.ankasecure.sdk.auth.TokenSourceChain;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.attribute.PosixFilePermissions;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Properties;
import java.util.Set;
import java.util.TreeSet;
import java.util.stream.Stream;

import org.slf4j.Logger;

/**
 * Reads and writes the CLI configuration file.
 *
 * <p>The file is rendered by hand in a fixed, sectioned layout rather than through
 * {@link java.util.Properties#store}. Every key and value is escaped as the properties grammar
 * requires, and after writing the file is re-parsed and each setting compared to what was requested.
 */
public final class CliConfigFile {

  private static final Logger DEV_LOG = AnkaSecureCLI.DEV_LOG;

  private static final String RULE = "###############################################################################";

  /** The two settings from which the key that decrypts stored credentials is derived. */
  public static final List<String> KEK_MATERIAL_KEYS = List.of("client.uuid", "client.salt");

  /** Ciphertext of the stored native client id. */
  public static final String CLIENT_ID_CIPHERTEXT_KEY = "clientIdEnc";
  /** Ciphertext of the stored native client secret. */
  public static final String CLIENT_SECRET_CIPHERTEXT_KEY = "clientSecretEnc";

  /** The ciphertexts stored for the native client-secret link. */
  public static final List<String> NATIVE_CREDENTIAL_CIPHERTEXT_KEYS =
      List.of(CLIENT_ID_CIPHERTEXT_KEY, CLIENT_SECRET_CIPHERTEXT_KEY);

  /** The stored client secret for the external-client-credentials link. Only the secret is stored. */
  public static final String EXTERNAL_CLIENT_SECRET_CIPHERTEXT_KEY = "externalClientSecretEnc";

  /** The ciphertexts stored for the external-client-credentials link. */
  public static final List<String> EXTERNAL_CLIENT_CREDENTIALS_CIPHERTEXT_KEYS =
      List.of(EXTERNAL_CLIENT_SECRET_CIPHERTEXT_KEY);

  /** Every stored-credential ciphertext key, across all links. */
  public static final List<String> CIPHERTEXT_KEYS = Stream.concat(NATIVE_CREDENTIAL_CIPHERTEXT_KEYS.stream(),
      EXTERNAL_CLIENT_CREDENTIALS_CIPHERTEXT_KEYS.stream()).toList();

  /** One titled group of keys in the written file. */
  private record Section(String title, List<String> keys) {}

  /** The display order of the written file. */
  private static final List<Section> SECTIONS = List.of(
      new Section("SERVER CONNECTION", List.of(
          "openapi.scheme",
          "openapi.host",
          "openapi.port",
          "openapi.insecureSkipTlsVerify")),
      new Section("TIMEOUTS (milliseconds)", List.of(
          "openapi.connectTimeoutMs",
          "openapi.readTimeoutMs",
          "openapi.writeTimeoutMs")),
      new Section("IDENTITY (the credential this installation presents)", authSettingKeys()),
      new Section("STORED CLIENT CREDENTIAL", storedCredentialKeys()),
      new Section("PQC TRANSPORT ENCRYPTION", List.of(
          "pqc.transport.enabled",
          "pqc.session.ttl.seconds",
          "pqc.kem.algorithm")),
      new Section("LOGGING", List.of(
          "user.log.level",
          "user.log.filename",
          "user.log.filenamePattern",
          "user.log.maxFileSize",
          "dev.log.level",
          "dev.log.filename",
          "dev.log.filenamePattern",
          "dev.log.maxFileSize",
          "root.log.level")),
      new Section("DIAGNOSTICS", List.of(
          "openapi.debugging",
          "openapi.enableProgressBar",
          "openapi.enableTimingMetrics")));

  private CliConfigFile() {}

  /** Add the defaults a new configuration file should carry, without replacing existing values. */
  public static void applyNewFileDefaults(Properties configuration) {
    Objects.requireNonNull(configuration, "configuration");
    // putIfAbsent: never override a value that is already set.
    NEW_FILE_DEFAULTS.forEach(configuration::putIfAbsent);
  }

  /**
   * Write {@code configuration} to {@code target} in readable form, restrict its permissions to the
   * owner, and verify it reads back unchanged.
   */
  public static void write(File target, Properties configuration) {
    Objects.requireNonNull(target, "target");
    Objects.requireNonNull(configuration, "configuration");

    File directory = target.getParentFile();
    // getParentFile() is null for a bare file name, in which case nothing is created.
    if (directory != null && !directory.exists()) {
      if (!directory.mkdirs()) {
        throw new RuntimeException("Failed to create config directory: " + directory);
      }
      // Only a directory created here is restricted; an existing directory keeps its mode.
      applyOwnerOnly(directory, "rwx------");
    }

    try (OutputStream out = Files.newOutputStream(target.toPath());
        Writer writer = new OutputStreamWriter(out, StandardCharsets.ISO_8859_1)) {
      writer.write(render(configuration));
    } catch (IOException e) {
      throw new RuntimeException("Failed to write configuration file " + target, e);
    }
    // Failure is only logged (see applyOwnerOnly), so write() still succeeds on a file system
    // without POSIX modes.
    applyOwnerOnly(target, "rw-------");
    // Runs after the permission change. A mismatch throws even though the file has already been
    // replaced on disk.
    verifyRoundTrip(target, configuration);
  }

  /**
   * Render {@code configuration} in section order, then any remaining keys under
   * "OTHER SETTINGS".
   */
  static String render(Properties configuration) {
    // Keys are removed as their section claims them; whatever is left is written last.
    Set<String> remaining = new TreeSet<>(configuration.stringPropertyNames());

    StringBuilder sb = new StringBuilder(2048);
    // Properties.load accepts \n, \r and \r\n line ends, so the platform separator reads back on
    // any OS.
    String eol = System.lineSeparator();

    // Header lines start with '#', so Properties.load treats them as comments and they never reach
    // verifyRoundTrip.
    sb.append(RULE).append(eol);
    sb.append("# AnkaSecure Crypto CLI Configuration").append(eol);
    sb.append("# Written by the CLI. Every line below is a configured value.").append(eol);
    sb.append(RULE).append(eol);

    for (Section section : SECTIONS) {
      List<String> present = new ArrayList<>();
      for (String key : section.keys()) {
        // remove() is true only the first time a key is seen. A key listed in two sections is
        // written once, under the first; keys not in the configuration are skipped.
        if (remaining.remove(key)) {
          present.add(key);
        }
      }
      // Sections with no present keys are skipped by appendSection, so no empty headers appear.
      appendSection(sb, eol, section.title(), present, configuration);
    }

    // Keys that belong to no section are kept, not dropped.
    appendSection(sb, eol, "OTHER SETTINGS", new ArrayList<>(remaining), configuration);

    return sb.toString();
  }

  private static void appendSection(StringBuilder sb, String eol, String title,
      List<String> keys, Properties configuration) {
    if (keys.isEmpty()) {
      return;
    }
    sb.append(eol).append(RULE).append(eol);
    sb.append("# ").append(title).append(eol);
    sb.append(RULE).append(eol);
    for (String key : keys) {
      // Keys come from stringPropertyNames(), so getProperty never returns null here.
      sb.append(escape(key, true)).append('=').append(escape(configuration.getProperty(key), false)).append(eol);
    }
  }

  /** Parse the file back and confirm every requested setting reads back with the same value. */
  private static void verifyRoundTrip(File target, Properties configuration) {
    Properties reloaded = new Properties();
    try (InputStream in = new FileInputStream(target)) {
      reloaded.load(in);
    } catch (IOException e) {
      throw new RuntimeException("Configuration was written to " + target
          + " but could not be read back", e);
    }

    // Equality, not presence: a value that reads back differently is a failed save.
    for (String key : configuration.stringPropertyNames()) {
      String expected = configuration.getProperty(key);
      String actual = reloaded.getProperty(key);
      // expected is non-null because the key came from stringPropertyNames(); actual is null when
      // the key did not read back at all.
      if (!expected.equals(actual)) {
        throw new RuntimeException("Configuration was not persisted: " + key
            + " reads back as " + (actual == null ? "absent" : actual)
            + " in " + target + ". The file has NOT been saved correctly.");
      }
    }
  }

  /** Restrict {@code file} to its owner: a POSIX mode, or an owner-only ACL on Windows
   * (see {@link WindowsAclManager}). */
  private static void applyOwnerOnly(File file, String posixPermissions) {
    try {
      // Any os.name containing "win" takes the ACL path. A missing property defaults to "", which
      // takes the POSIX path.
      if (System.getProperty("os.name", "").toLowerCase(Locale.ROOT).contains("win")) {
        WindowsAclManager.applyOwnerOnlyAcl(file.toPath());
      } else {
        // Throws UnsupportedOperationException on file systems without POSIX attributes; the catch
        // below absorbs it.
        Files.setPosixFilePermissions(file.toPath(), PosixFilePermissions.fromString(posixPermissions));
      }
    } catch (Exception e) {
      // Best-effort: logged, not thrown.
      DEV_LOG.warn("Could not restrict permissions on {}: {}", file, e.getMessage());
    }
  }

  /**
   * Escape one key or value for a {@link Properties} file. Characters outside printable ASCII are
   * written as {@code \\uXXXX} escapes.
   */
  private static String escape(String text, boolean isKey) {
    StringBuilder sb = new StringBuilder(text.length() * 2);
    for (int i = 0; i < text.length(); i++) {
      char c = text.charAt(i);
      switch (c) {
        case ' ' -> {
          // Spaces are escaped everywhere in a key, but in a value only as the first character.
          if (isKey || i == 0) {
            sb.append('\\');
          }
          sb.append(c);
        }
        case '\\' -> sb.append("\\\\");
        // '=' and ':' separate key from value, and '#' and '!' start a comment line, so all four
        // are escaped.
        case '=' -> sb.append("\\=");
        case ':' -> sb.append("\\:");
        case '#' -> sb.append("\\#");
        case '!' -> sb.append("\\!");
        case '\t' -> sb.append("\\t");
        case '\n' -> sb.append("\\n");
        case '\r' -> sb.append("\\r");
        case '\f' -> sb.append("\\f");
        default -> {
          if (c < 0x20 || c > 0x7e) {
            sb.append(String.format("\\u%04x", (int) c));
          } else {
            sb.append(c);
          }
        }
      }
    }
    return sb.toString();
  }

  /** The ciphertext keys stored for {@code link}. */
  public static List<String> ciphertextKeysOf(TokenSourceChain.Link link) {
    Objects.requireNonNull(link, "link");
    // No default branch, so a new Link constant fails compilation until it is mapped here.
    return switch (link) {
      case NATIVE_CLIENT_SECRET -> NATIVE_CREDENTIAL_CIPHERTEXT_KEYS;
      case EXTERNAL_CLIENT_CREDENTIALS -> EXTERNAL_CLIENT_CREDENTIALS_CIPHERTEXT_KEYS;
      case EXTERNAL_TOKEN, EXTERNAL_TOKEN_FILE, EXTERNAL_TOKEN_COMMAND, ACTOR_KEY_PAIR -> List.of();
    };
  }

  /**
   * Whether {@code configuration} holds both {@link #KEK_MATERIAL_KEYS} settings and at least one
   * of the {@link #CIPHERTEXT_KEYS}.
   */
  public static boolean holdsStoredSecret(Properties configuration) {
    Objects.requireNonNull(configuration, "configuration");
    // Ciphertext without both KEK settings cannot be decrypted, so it does not count as a stored
    // secret.
    for (String key : KEK_MATERIAL_KEYS) {
      if (!present(configuration, key)) {
        return false;
      }
    }
    for (String key : CIPHERTEXT_KEYS) {
      if (present(configuration, key)) {
        return true;
      }
    }
    return false;
  }

  /**
   * Remove the ciphertext keys {@code link} stores from {@code configuration}, and the KEK material
   * too once no stored ciphertext remains.
   */
  public static void removeStoredCredential(Properties configuration, TokenSourceChain.Link link) {
    Objects.requireNonNull(configuration, "configuration");
    ciphertextKeysOf(link).forEach(configuration::remove);
    for (String key : CIPHERTEXT_KEYS) {
      if (present(configuration, key)) {
        // Another stored secret remains; keep the key material that decrypts it.
        return;
      }
    }
    // Reached only when no non-blank ciphertext of any link remains.
    KEK_MATERIAL_KEYS.forEach(configuration::remove);
  }

  /** The cleartext secret settings that belong to {@code link}. */
  public static List<AuthSetting> cleartextSecretSettingsOf(TokenSourceChain.Link link) {
    Objects.requireNonNull(link, "link");
    return switch (link) {
      case NATIVE_CLIENT_SECRET -> List.of(AuthSetting.CLIENT_SECRET);
      case EXTERNAL_CLIENT_CREDENTIALS -> List.of(AuthSetting.EXTERNAL_CLIENT_SECRET);
      case EXTERNAL_TOKEN, EXTERNAL_TOKEN_FILE, EXTERNAL_TOKEN_COMMAND, ACTOR_KEY_PAIR -> List.of();
    };
  }

  /** Remove {@code link}'s cleartext secret settings from {@code configuration}. */
  public static void removeCleartextSecret(Properties configuration, TokenSourceChain.Link link) {
    Objects.requireNonNull(configuration, "configuration");
    for (AuthSetting setting : cleartextSecretSettingsOf(link)) {
      // Ciphertext keys are not touched here; removeStoredCredential handles those.
      configuration.remove(setting.propertyKey());
    }
  }

  /** Whether {@code key} has a non-blank value. */
  private static boolean present(Properties configuration, String key) {
    String value = configuration.getProperty(key);
    // Blank counts as absent, so a setting such as client.salt holding only spaces is treated as
    // missing.
    return value != null && !value.isBlank();
  }

  /** The settings that hold a stored credential, in display order. */
  private static List<String> storedCredentialKeys() {
    // Called while SECTIONS is initialised. KEK_MATERIAL_KEYS and CIPHERTEXT_KEYS are declared
    // above SECTIONS, so they are already set. Static fields initialise in textual order, so
    // moving either below SECTIONS would make this read null.
    return Stream.concat(KEK_MATERIAL_KEYS.stream(), CIPHERTEXT_KEYS.stream()).toList();
  }

  /** Every declared auth setting's property key, derived from the enum. */
  private static List<String> authSettingKeys() {
    List<String> keys = new ArrayList<>();
    for (AuthSetting setting : AuthSetting.values()) {
      keys.add(setting.propertyKey());
    }
    // Unmodifiable, in enum declaration order.
    return List.copyOf(keys);
  }

  /** The defaults written into a new configuration file. */
  private static final Map<String, String> NEW_FILE_DEFAULTS = newFileDefaults();

  private static Map<String, String> newFileDefaults() {
    Map<String, String> defaults = new LinkedHashMap<>();
    defaults.put("openapi.connectTimeoutMs", "10000");
    defaults.put("openapi.readTimeoutMs", "30000");
    defaults.put("openapi.writeTimeoutMs", "30000");
    defaults.put("pqc.transport.enabled", "false");
    defaults.put("pqc.session.ttl.seconds", "600");
    defaults.put("pqc.kem.algorithm", "ML-KEM-768");
    defaults.put("user.log.level", "INFO");
    defaults.put("user.log.filename", "AnkaSecureCLI.log");
    defaults.put("user.log.filenamePattern", "AnkaSecureCLI.%i.log");
    defaults.put("user.log.maxFileSize", "5MB");
    defaults.put("openapi.debugging", "false");
    defaults.put("openapi.enableProgressBar", "false");
    // Map.copyOf has no fixed iteration order, so the insertion order above is not kept. Output
    // order comes from SECTIONS instead.
    return Map.copyOf(defaults);
  }
}
