/*
 * Prints the outcome of the CLI's file operations (encrypt, decrypt, sign, verify, re-encrypt,
 * re-sign, sign-and-encrypt, decrypt-and-verify) and plain error messages to the terminal through
 * TerminalUtils. Each result method prints a blank line and a status line, then labeled fields
 * taken from the result model and the file paths given by the caller, and then renders the
 * result's warning lists through displayWarnings. Key, signer and recipient lists go through
 * displayLines, which looks up section headings in AnkaSecureCLI.MSG. When a re-encrypt result
 * carries no recipient list, the list is rebuilt by reading the token file. All members are static
 * and no state is kept between calls.
 */
package co.alvovio.ankasecure.core.cli.interactive.ui;

import co.alvovio.ankasecure.cli.common.interactive.TerminalUtils;
import co.alvovio.ankasecure.core.cli.AnkaSecureCLI;
import co.alvovio.ankasecure.core.cli.util.CliIo;
import co.alvovio.ankasecure.core.cli.util.JwsOutputInspector;
import co.alvovio.ankasecure.core.cli.util.MultiKeyTokenInspector;
import co.alvovio.ankasecure.core.cli.util.TerminalText;
import co.alvovio.ankasecure.sdk.model.DecryptResultMetadata;
import co.alvovio.ankasecure.sdk.model.DecryptVerifyResult;
import co.alvovio.ankasecure.sdk.model.EncryptResult;
import co.alvovio.ankasecure.sdk.model.ReencryptResult;
import co.alvovio.ankasecure.sdk.model.ResignResult;
import co.alvovio.ankasecure.sdk.model.SignEncryptResult;
import co.alvovio.ankasecure.sdk.model.SignResult;
import co.alvovio.ankasecure.sdk.model.VerifySignatureResult;
import co.alvovio.ankasecure.sdk.model.warning.CryptoWarning;
import co.alvovio.ankasecure.sdk.model.warning.GenericWarning;
import co.alvovio.ankasecure.sdk.model.warning.KeyExpirationWarning;
import co.alvovio.ankasecure.sdk.model.warning.UsageLimitWarning;
import co.alvovio.ankasecure.sdk.model.warning.WarningSeverity;
import co.alvovio.secure.client.model.ReencryptedRecipient;
import co.alvovio.secure.client.model.SignatureResult;

import java.nio.file.Path;
import java.util.List;

/**
 * UI display logic for operation results. Pure view layer — reads models and formats output only.
 * No workflow logic or SDK calls.
 */
public class ResultDisplayer {

  /**
   * A null version prints no line at all, so the field is left out rather than shown as "null";
   * the label is passed in so the same helper serves "Material version" and the source/target
   * variants.
   */
  private static void printMaterialVersion(String label, Integer version) {
    if (version != null) {
      TerminalUtils.println("  " + label + ": " + version);
    }
  }

  /**
   * labelKey is a message-bundle key, not display text. If CliIo.signerLines yields no lines,
   * nothing is printed, not even the heading.
   */
  public static void displaySigners(String labelKey, List<SignatureResult> signers) {
    displayLines(labelKey, CliIo.signerLines(signers));
  }

  /**
   * Picks the source of the recipient list. A non-null list from the result is shown under
   * sectionRecipients. A null list makes MultiKeyTokenInspector read inputFile, and the keys it
   * finds are shown under sectionRecipientsFromToken, together with the old key requested and
   * newKid. A non-null but empty list takes the first branch and prints nothing.
   */
  public static void displayReencryptedRecipients(
      ReencryptResult result, Path inputFile, String newKid) {
    List<ReencryptedRecipient> reported = result.getRecipients();

    if (reported != null) {
      displayLines("sectionRecipients", CliIo.recipientLines(reported));
    } else {
      displayLines(
          "sectionRecipientsFromToken",
          CliIo.keysFromTokenLines(
              MultiKeyTokenInspector.recipients(inputFile),
              result.getOldKeyRequested(),
              newKid));
    }
  }

  /**
   * Always builds the signer list from the old signature file, never from the result, combining
   * the file's signatures with the old key requested and the new kid.
   */
  public static void displayResignedSignersFromToken(
      ResignResult result, Path oldSignature, String newKid) {
    displayLines(
        "sectionSignersFromToken",
        CliIo.keysFromTokenLines(
            MultiKeyTokenInspector.signatures(oldSignature), result.getOldKeyRequested(), newKid));
  }

  /**
   * Shared list renderer: the heading is indented two spaces and each entry four, so entries nest
   * under their heading. An empty list returns before the heading, so sections with no entries
   * leave no trace.
   */
  private static void displayLines(String labelKey, List<String> lines) {
    if (lines.isEmpty()) {
      return;
    }

    TerminalUtils.println("  " + AnkaSecureCLI.MSG.getString(labelKey) + ":");

    for (String line : lines) {
      TerminalUtils.println("    " + line);
    }
  }

  /**
   * Null and empty lists both return before the blank line and "Warnings:" heading are printed, so
   * callers can pass any warning list unchecked.
   */
  private static void displayWarnings(List<CryptoWarning> warnings) {
    if (warnings == null || warnings.isEmpty()) {
      return;
    }

    TerminalUtils.println();
    TerminalUtils.println("  Warnings:");

    for (CryptoWarning w : warnings) {
      // ANSI colour by severity: red for CRITICAL, yellow for WARNING, blue for NOTICE. INFO uses
      // the reset code itself, so INFO text prints in the terminal's default colour. As a switch
      // expression with no default, this stops compiling if WarningSeverity gains a constant not
      // handled here.
      final String color =
          switch (w.severity()) {
            case CRITICAL -> "\u001b[31m";
            case WARNING -> "\u001b[33m";
            case NOTICE -> "\u001b[34m";
            case INFO -> "\u001b[0m";
          };

      // This pattern switch has no default, so it compiles only while these three cases cover
      // every CryptoWarning type. Each printed line ends with the reset code so the colour does
      // not carry into later output.
      switch (w) {
        case KeyExpirationWarning kew -> {
          TerminalUtils.println(color + "    \u26a0 " + w.message() + "\u001b[0m");
          // The recommended action line appears only for CRITICAL and WARNING. NOTICE and INFO
          // warnings show the message alone.
          if (kew.severity() == WarningSeverity.CRITICAL
              || kew.severity() == WarningSeverity.WARNING) {
            TerminalUtils.println("      → " + w.recommendedAction());
          }
        }
        case UsageLimitWarning ulw -> {
          TerminalUtils.println(color + "    \u26a0 " + w.message() + "\u001b[0m");
          if (ulw.severity() == WarningSeverity.CRITICAL
              || ulw.severity() == WarningSeverity.WARNING) {
            TerminalUtils.println("      → " + w.recommendedAction());
          }
        }
        // Generic warnings print rawMessage with no recommended action line, whatever their
        // severity.
        case GenericWarning gw ->
            TerminalUtils.println(color + "    \u26a0 " + gw.rawMessage() + "\u001b[0m");
      }
    }
  }

  /**
   * Prints the key id the caller requested, as given, and then the material version and algorithm
   * reported by the result.
   */
  public static void displayEncryptionResult(
      EncryptResult result, String requestedKid, Path inputFile, Path outputFile) {
    TerminalUtils.println();
    TerminalUtils.printStatus(
        "File encrypted successfully!", TerminalUtils.StatusIcon.SUCCESS);
    TerminalUtils.println("  Requested key: " + requestedKid);
    printMaterialVersion("Material version", result.getMaterialVersion());
    TerminalUtils.println("  Algorithm: " + result.getAlgorithmUsed());
    TerminalUtils.println("  Input: " + inputFile);
    TerminalUtils.println("  Output: " + outputFile);
    displayWarnings(result.getWarnings());
  }

  public static void displayDecryptionResult(
      DecryptResultMetadata result, Path inputFile, Path outputFile) {
    TerminalUtils.println();
    TerminalUtils.printStatus(
        "File decrypted successfully!", TerminalUtils.StatusIcon.SUCCESS);
    // The key shown is the one the result reports, passed through TerminalText.printable before
    // printing.
    TerminalUtils.println("  Key: " + TerminalText.printable(result.getKeyRequested()));
    printMaterialVersion("Material version", result.getMaterialVersion());
    TerminalUtils.println("  Input: " + inputFile);
    TerminalUtils.println("  Output: " + outputFile);
    displayWarnings(result.getWarnings());
  }

  /**
   * The Serialization line comes from JwsOutputInspector looking at the signature file path, not
   * from any field of SignResult.
   */
  public static void displaySigningResult(
      SignResult result, String requestedKid, Path inputFile, Path signatureFile) {
    TerminalUtils.println();
    TerminalUtils.printStatus(
        "File signed successfully!", TerminalUtils.StatusIcon.SUCCESS);
    TerminalUtils.println("  Requested key: " + requestedKid);
    printMaterialVersion("Material version", result.getMaterialVersion());
    TerminalUtils.println("  Input: " + inputFile);
    TerminalUtils.println("  Signature: " + signatureFile);
    TerminalUtils.println(
        "  Serialization: " + JwsOutputInspector.describeFile(signatureFile));
    displayWarnings(result.getWarnings());
  }

  /**
   * The status icon follows isValid. The signer list and the qualified-timestamp line are printed
   * for both valid and invalid signatures.
   */
  public static void displayVerificationResult(
      VerifySignatureResult result, Path signatureFile) {
    TerminalUtils.println();
    if (result.isValid()) {
      TerminalUtils.printStatus("Signature is VALID!", TerminalUtils.StatusIcon.SUCCESS);
    } else {
      TerminalUtils.printStatus("Signature is INVALID!", TerminalUtils.StatusIcon.ERROR);
    }
    TerminalUtils.println();
    displaySigners("sectionSigners", result.getSignatureResults());
    String qtSummary =
        JwsOutputInspector.qualifiedTimestampSummary(result.getQualifiedTimestamp());
    // The inspector returns null when there is no timestamp summary to show, and then the line is
    // skipped.
    if (qtSummary != null) {
      TerminalUtils.println("  " + qtSummary);
    }
    displayWarnings(result.getWarnings());
  }

  /**
   * Source and target material versions are each printed only when present. The recipients section
   * comes after the file paths, and warnings come last.
   */
  public static void displayReencryptionResult(
      ReencryptResult result, String newKidRequested, Path inputFile, Path outputFile) {
    TerminalUtils.println();
    TerminalUtils.printStatus(
        "File re-encrypted successfully!", TerminalUtils.StatusIcon.SUCCESS);
    TerminalUtils.println("  Old key: " + TerminalText.printable(result.getOldKeyRequested()));
    printMaterialVersion("Source material version", result.getSourceMaterialVersion());
    TerminalUtils.println("  Requested new key: " + newKidRequested);
    printMaterialVersion("Target material version", result.getTargetMaterialVersion());
    TerminalUtils.println("  Input: " + inputFile);
    TerminalUtils.println("  Output: " + outputFile);
    // When the result has no recipient list, this call reads inputFile again through the token
    // inspector.
    displayReencryptedRecipients(result, inputFile, newKidRequested);
    displayWarnings(result.getWarnings());
  }

  /**
   * Describes the new signature file for the Serialization line. The signer list comes from the
   * result's signature results, shown under sectionInputSigners.
   */
  public static void displayResigningResult(
      ResignResult result, String newKidRequested, Path oldSignatureFile, Path newSignatureFile) {
    TerminalUtils.println();
    TerminalUtils.printStatus(
        "File re-signed successfully!", TerminalUtils.StatusIcon.SUCCESS);
    TerminalUtils.println("  Old key: " + TerminalText.printable(result.getOldKeyRequested()));
    printMaterialVersion("Source material version", result.getSourceMaterialVersion());
    TerminalUtils.println("  Requested new key: " + newKidRequested);
    printMaterialVersion("Target material version", result.getTargetMaterialVersion());
    TerminalUtils.println("  Old signature: " + oldSignatureFile);
    TerminalUtils.println("  New signature: " + newSignatureFile);
    TerminalUtils.println(
        "  Serialization: " + JwsOutputInspector.describeFile(newSignatureFile));
    displaySigners("sectionInputSigners", result.getSignatureResults());
    displayWarnings(result.getWarnings());
  }

  /**
   * Clears the screen before printing, so earlier interactive output is no longer visible. The
   * output path is shown in absolute form.
   */
  public static void displaySignEncryptResult(SignEncryptResult result, Path outputFile) {
    TerminalUtils.clearScreen();
    TerminalUtils.println();
    TerminalUtils.printStatus(
        "Sign & Encrypt Completed Successfully!", TerminalUtils.StatusIcon.SUCCESS);
    TerminalUtils.println();
    TerminalUtils.printSeparator();
    TerminalUtils.println();

    TerminalUtils.printStyled("Output File:", TerminalUtils.Color.GREEN, TerminalUtils.Style.BOLD);
    TerminalUtils.println("  " + outputFile.toAbsolutePath());
    TerminalUtils.println();

    TerminalUtils.printStyled(
        "Signature Metadata:", TerminalUtils.Color.CYAN, TerminalUtils.Style.BOLD);
    TerminalUtils.println("  Key Requested:     " + result.getSignKeyRequested());
    // Same null rule as printMaterialVersion, written inline to keep the wider column alignment
    // used in this screen.
    if (result.getSignMaterialVersion() != null) {
      TerminalUtils.println("  Material Version:  " + result.getSignMaterialVersion());
    }
    TerminalUtils.println("  Algorithm:         " + result.getSignAlgorithmUsed());
    // Signing warnings are rendered inside the signature section, and encryption warnings in the
    // encryption section, so each warning appears next to the operation that raised it.
    displayWarnings(result.getSignWarnings());

    TerminalUtils.println();
    TerminalUtils.printStyled(
        "Encryption Metadata:", TerminalUtils.Color.CYAN, TerminalUtils.Style.BOLD);
    TerminalUtils.println("  Key Requested:     " + result.getEncryptKeyRequested());
    if (result.getEncryptMaterialVersion() != null) {
      TerminalUtils.println("  Material Version:  " + result.getEncryptMaterialVersion());
    }
    TerminalUtils.println("  Algorithm:         " + result.getEncryptAlgorithmUsed());
    displayWarnings(result.getEncryptWarnings());

    TerminalUtils.println();
    // The closing "no warnings" line appears only when hasAnyWarnings is false; when it is true,
    // nothing is printed here.
    if (!result.hasAnyWarnings()) {
      TerminalUtils.printStatus(
          "Operation completed with no warnings", TerminalUtils.StatusIcon.SUCCESS);
    }
  }

  /**
   * An invalid signature still gets the full report of the decrypted file, with a WARNING icon
   * rather than ERROR, since the decryption itself succeeded.
   */
  public static void displayDecryptVerifyResult(DecryptVerifyResult result, Path outputFile) {
    TerminalUtils.clearScreen();
    TerminalUtils.println();
    if (result.isSignatureValid()) {
      TerminalUtils.printStatus(
          "Decrypt & Verify Completed Successfully!", TerminalUtils.StatusIcon.SUCCESS);
    } else {
      TerminalUtils.printStatus(
          "Decrypt successful but signature INVALID!", TerminalUtils.StatusIcon.WARNING);
    }
    TerminalUtils.println();
    TerminalUtils.printSeparator();
    TerminalUtils.println();

    TerminalUtils.printStyled("Output File:", TerminalUtils.Color.GREEN, TerminalUtils.Style.BOLD);
    TerminalUtils.println("  " + outputFile.toAbsolutePath());
    TerminalUtils.println();

    TerminalUtils.printStyled(
        "Decryption Metadata:", TerminalUtils.Color.CYAN, TerminalUtils.Style.BOLD);
    TerminalUtils.println("  Key:               " + TerminalText.printable(result.getDecryptKeyRequested()));
    if (result.getDecryptMaterialVersion() != null) {
      TerminalUtils.println("  Material Version:  " + result.getDecryptMaterialVersion());
    }
    TerminalUtils.println("  Algorithm:         " + result.getDecryptAlgorithmUsed());
    // Only the decryption warnings are rendered here. The verification section has no warnings
    // call of its own.
    displayWarnings(result.getDecryptWarnings());

    TerminalUtils.println();
    TerminalUtils.printStyled(
        "Verification Metadata:", TerminalUtils.Color.CYAN, TerminalUtils.Style.BOLD);
    TerminalUtils.println(
        "  Signature:         " + (result.isSignatureValid() ? "VALID ✓" : "INVALID ✗"));
    displaySigners("sectionSigners", result.getSignatureResults());
    String qtSummary =
        JwsOutputInspector.qualifiedTimestampSummary(result.getQualifiedTimestamp());
    if (qtSummary != null) {
      TerminalUtils.println("  " + qtSummary);
    }

    TerminalUtils.println();
    // As in sign-and-encrypt, the closing line depends on hasAnyWarnings alone.
    if (!result.hasAnyWarnings()) {
      TerminalUtils.printStatus(
          "Operation completed with no warnings", TerminalUtils.StatusIcon.SUCCESS);
    }
  }

  /**
   * The given message is printed after an "Error: " prefix with the ERROR icon, preceded by a
   * blank line to separate it from earlier output.
   */
  public static void displayError(String message) {
    TerminalUtils.println();
    TerminalUtils.printStatus("Error: " + message, TerminalUtils.StatusIcon.ERROR);
  }
}
