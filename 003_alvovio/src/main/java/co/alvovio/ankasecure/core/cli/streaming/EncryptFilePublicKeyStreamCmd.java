/*
 * Command-line command that stream-encrypts the input file with a public key read from a JSON
 * file, not with a stored key. The output path is checked first, then the key file is read, then
 * the SDK encrypts into the output file. The result carries no requested kid or material version.
 * readPublicKey is also used by VerifySignaturePublicKeyStreamCmd.
 */
package co.alvovio.ankasecure.core.cli.streaming;

import co.alvovio.ankasecure.core.cli.base.BaseStreamFileCmd;
import co.alvovio.ankasecure.core.cli.model.PublicKeyMaterial;
import co.alvovio.ankasecure.core.cli.util.CliIo;
import co.alvovio.ankasecure.core.cli.util.FileOutputGuard;
import co.alvovio.ankasecure.sdk.exception.AnkaSecureSdkException;
import co.alvovio.ankasecure.sdk.model.EncryptResult;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.NoSuchFileException;
import java.nio.file.Path;
import java.util.ResourceBundle;

import picocli.CommandLine;

/** Encrypts with a public key the caller supplies; no key stored on the server is looked up. */
@CommandLine.Command(
        name = "encrypt-file-publickey-stream",
        mixinStandardHelpOptions = true,
        description = "Stream-encrypt with a caller-supplied public key (no server-side key lookup)"
)
public final class EncryptFilePublicKeyStreamCmd extends BaseStreamFileCmd {
    private static final ResourceBundle MSG = ResourceBundle.getBundle("messages");

    @CommandLine.Option(names = "--kty", required = true, description = "Key type of the public key, e.g. ML-KEM, RSA")
    private String kty;

    @CommandLine.Option(names = "--alg", required = true, description = "Algorithm of the public key, e.g. ML-KEM-768")
    private String alg;

    /**
     * The file must hold a JSON object with a non-blank publicKey member, or readPublicKey rejects
     * it.
     */
    @CommandLine.Option(names = "--public-key", paramLabel = "<json>", required = true,
            description = "JSON file holding the Base64 public key: {\"publicKey\":\"<base64>\"} (an exported key file)")
    private Path publicKeyJson;

    @Override public String commandName() { return "encrypt-file-publickey-stream"; }

    @Override
    public void business() throws AnkaSecureSdkException, FileOutputGuard.FileOverwriteException {
        // Runs before the key file is read, so an unusable output path is reported even when the
        // key file is also bad.
        validateOutputPath();
        String publicKey = readPublicKey(publicKeyJson);
        EncryptResult r = outputSdk(force).encryptFileUtilityStream(kty, alg, publicKey, in, out);
        System.out.println(MSG.getString("encryptFilePublicKeyStreamSuccess"));
        // No stored key is involved, so there is no requested kid or material version.
        CliIo.printMeta(null, null, r.getAlgorithmUsed(), r.getWarnings());
        CliIo.printFileIO(in, out);
    }

    /** The Base64 public key of a {@code {"publicKey": ...}} JSON file. */
    static String readPublicKey(Path json) {
        PublicKeyMaterial material;
        try {
            // A new ObjectMapper is built on each call; the whole file is read into memory, which
            // suits a small key file.
            material = new ObjectMapper().readValue(Files.readAllBytes(json), PublicKeyMaterial.class);
        } catch (NoSuchFileException e) {
            throw new IllegalArgumentException("Public key file not found: " + json);
        } catch (IOException e) {
            throw new IllegalArgumentException("Cannot read public key file " + json + ": " + e.getMessage());
        }
        // material is null when the file holds the JSON literal null; a blank or missing publicKey
        // is refused the same way.
        if (material == null || material.getPublicKey() == null || material.getPublicKey().isBlank()) {
            throw new IllegalArgumentException("No publicKey field found in " + json);
        }
        // Whitespace around the value is dropped, e.g. " abc\n" becomes "abc".
        return material.getPublicKey().trim();
    }
}
