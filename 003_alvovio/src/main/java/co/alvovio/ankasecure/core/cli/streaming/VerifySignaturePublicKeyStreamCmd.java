/*
 * Command-line command that verifies a raw signature over a large data file with a public key read
 * from a JSON file. The key file is read first, then the signature file is checked and read whole,
 * then the SDK streams the data file. The verdict is printed with the VerifySignatureCmd printer.
 * Nothing is written, so there is no output check and no --force.
 */
package co.alvovio.ankasecure.core.cli.streaming;

import co.alvovio.ankasecure.core.cli.base.BaseCmd;
import co.alvovio.ankasecure.core.cli.crypto.VerifySignatureCmd;
import co.alvovio.ankasecure.core.cli.util.CliIo;
import co.alvovio.ankasecure.sdk.exception.AnkaSecureSdkException;
import co.alvovio.ankasecure.sdk.model.VerifySignatureResult;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Base64;
import java.util.ResourceBundle;

import picocli.CommandLine;

/**
 * Verifies a raw signature over a large file with a public key the caller supplies. The signature
 * file holds the signature bytes; they are Base64 encoded for the request.
 */
@CommandLine.Command(
        name = "verify-signature-publickey-stream",
        mixinStandardHelpOptions = true,
        description = "Stream-verify a signature with a caller-supplied public key (no server-side key lookup)"
)
public final class VerifySignaturePublicKeyStreamCmd extends BaseCmd {
    private static final ResourceBundle MSG = ResourceBundle.getBundle("messages");

    @CommandLine.Option(names = "--kty", required = true, description = "Key type of the public key, e.g. ML-DSA, RSA")
    private String kty;

    @CommandLine.Option(names = "--alg", required = true, description = "Algorithm of the public key, e.g. ML-DSA-65")
    private String alg;

    @CommandLine.Option(names = "--public-key", paramLabel = "<json>", required = true,
            description = "JSON file holding the Base64 public key: {\"publicKey\":\"<base64>\"} (an exported key file)")
    private Path publicKeyJson;

    @CommandLine.Option(names = "--input-signature-file", paramLabel = "< file>", required = true,
            description = "Signature file (raw signature bytes)")
    private Path sig;

    @CommandLine.Option(names = "--input-file", paramLabel = "< file>", required = true, description = "Data file that was signed")
    private Path in;

    @Override public String commandName() { return "verify-signature-publickey-stream"; }

    @Override
    public void business() throws AnkaSecureSdkException, IOException {
        // Shares the key-file rules and error messages of the encrypt command.
        String publicKey = EncryptFilePublicKeyStreamCmd.readPublicKey(publicKeyJson);
        // isRegularFile is false for a missing path and for a directory, so both get this message
        // instead of an IOException from readAllBytes.
        if (!Files.isRegularFile(sig)) {
            throw new IllegalArgumentException("Signature file not found: " + sig);
        }
        // Only the data file is streamed; the signature is read whole and Base64 encoded, e.g. 3
        // bytes become 4 characters.
        String signatureB64 = Base64.getEncoder().encodeToString(Files.readAllBytes(sig));
        // Uses the plain context SDK rather than outputSdk, since no file is written.
        VerifySignatureResult r = ctx().sdk.verifySignatureUtilityStream(kty, alg, publicKey, signatureB64, in);
        System.out.println(MSG.getString("verifySignaturePublicKeyStreamSuccess"));
        VerifySignatureCmd.printVerification(r);
        // null for the output, as verification writes no file.
        CliIo.printFileIO(in, null);
    }
}
