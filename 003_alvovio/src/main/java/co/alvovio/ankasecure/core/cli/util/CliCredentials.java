package co.alvovio.ankasecure.core.cli.util;

import co.alvovio.ankasecure.cli.common.crypto.CryptoUtil;
import co.alvovio.ankasecure.sdk.auth.AuthSetting;
import co.alvovio.ankasecure.sdk.auth.AuthSettings;
import co.alvovio.ankasecure.sdk.security.SecretChars;
import co.alvovio.ankasecure.sdk.security.Zeroization;

import java.util.Properties;

/**
 * Builds {@link AuthSettings} from the CLI configuration properties.
 *
 * <p>Stored {@code *Enc} ciphertexts are decrypted lazily, with a key derived from
 * {@code client.uuid} and {@code client.salt}, only when the value is asked for.
 */
public final class CliCredentials {

  private CliCredentials() {}

  /**
   * Build the auth settings for one invocation.
   *
   * @param props the configuration properties
   * @param tenantOverride the tenant from the command line; applied last
   * @return the auth settings
   */
  public static AuthSettings from(Properties props, String tenantOverride) {
    AuthSettings.Builder builder = AuthSettings.builder().overlay(props);

    // Stored secrets can only be decrypted when both KEK material settings are present.
    if (holdsKekMaterial(props)) {
      // Both native ciphertexts are needed; if only one is present, neither client id nor secret
      // is registered.
      if (present(props, "clientIdEnc")
          && present(props, "clientSecretEnc")) {
        // Each time a supplier runs it reads props again and derives the key afresh, so later
        // changes to props are seen.
        builder.putLazySecret(
            AuthSetting.CLIENT_ID, () -> decrypt(props, "clientIdEnc"));
        builder.putLazySecret(
            AuthSetting.CLIENT_SECRET, () -> decrypt(props, "clientSecretEnc"));
      }
      // The external link stores only a secret, so clientIdEnc is not required here.
      if (present(props, "externalClientSecretEnc")) {
        builder.putLazySecret(
            AuthSetting.EXTERNAL_CLIENT_SECRET,
            () -> decrypt(props, "externalClientSecretEnc"));
      }
    }

    builder.put(AuthSetting.TENANT, tenantOverride);
    return builder.build();
  }

  /** Whether the configuration holds a stored, decryptable credential. */
  public static boolean hasStoredCredentials(Properties props) {
    // Delegates so this class and CliConfigFile share one definition of a stored credential.
    return CliConfigFile.holdsStoredSecret(props);
  }

  /** Whether both settings needed to derive the decryption key are present. */
  private static boolean holdsKekMaterial(Properties props) {
    for (String key : CliConfigFile.KEK_MATERIAL_KEYS) {
      if (!present(props, key)) {
        return false;
      }
    }
    return true;
  }

  /** Decrypt one {@code *Enc} value with the key derived from {@code client.uuid} and {@code client.salt}. */
  private static SecretChars decrypt(Properties props, String encryptedKey) {
    // Both inputs were checked non-blank in from() before any supplier was registered.
    byte[] kek = CryptoUtil.deriveKey(
        props.getProperty("client.uuid"), props.getProperty("client.salt"));
    try {
      return new SecretChars(
          CryptoUtil.decryptValue(props.getProperty(encryptedKey), kek).toCharArray());
    } finally {
      // In finally, so the key is wiped even when decryption throws.
      Zeroization.zeroize(kek); // wipe the derived key once used
    }
  }

  private static boolean present(Properties props, String key) {
    String value = props.getProperty(key);
    // Same non-blank rule as CliConfigFile.present; the two must agree, or hasStoredCredentials
    // and from() would disagree.
    return value != null && !value.isBlank();
  }
}
