/*
 * Unwraps an AES secret key using a cipher built from a transformation and a provider supplied by
 * the caller.
 */
package unnamed;

import java.security.GeneralSecurityException;
import java.security.PrivateKey;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;

/** Unwraps a wrapped AES key with the given private key. */
public final class KeyUnwrapper {

    public static SecretKey unwrapAesKey(
            KeyWrapping.CipherSpec oaep, PrivateKey kem, byte[] wrapped)
            throws GeneralSecurityException {
        Cipher c = Cipher.getInstance(oaep.transformation(), oaep.provider());
        c.init(Cipher.UNWRAP_MODE, kem);
        // Failures in lookup, init and unwrap all propagate as GeneralSecurityException, and no
        // key is returned.
        return (SecretKey) c.unwrap(wrapped, "AES", Cipher.SECRET_KEY);
    }
}
