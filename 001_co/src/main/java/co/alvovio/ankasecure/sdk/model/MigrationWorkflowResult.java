package co.alvovio.ankasecure.sdk.model;

import co.alvovio.secure.client.model.Pkcs7AnalysisResponse;

import java.io.File;

/**
 * Result of a migration workflow: the PKCS#7 analysis and the converted JOSE output.
 */
public final class MigrationWorkflowResult {

    /**
     * Analysis result from PKCS#7 file inspection.
     *
     * <p>Contains:</p>
     * <ul>
     *   <li>Detected format</li>
     *   <li>List of signers</li>
     *   <li>List of recipients</li>
     * </ul>
     */
    private Pkcs7AnalysisResponse analysis;

    /**
     * Converted JOSE output file.
     */
    private File joseOutput;

    /**
     * Default constructor.
     */
    public MigrationWorkflowResult() {
    }

    /**
     * Full constructor for programmatic creation.
     *
     * @param analysis Analysis result from PKCS#7
     * @param joseOutput Converted JOSE file
     */
    public MigrationWorkflowResult(Pkcs7AnalysisResponse analysis, File joseOutput) {
        // The File is stored as given; whether it exists is not checked.
        this.analysis = analysis;
        this.joseOutput = joseOutput;
    }

    // ===== Getters and Setters =====

    public Pkcs7AnalysisResponse getAnalysis() {
        return analysis;
    }

    public void setAnalysis(Pkcs7AnalysisResponse analysis) {
        this.analysis = analysis;
    }

    public File getJoseOutput() {
        return joseOutput;
    }

    public void setJoseOutput(File joseOutput) {
        this.joseOutput = joseOutput;
    }

    // ===== Helper Methods =====

    /**
     * Checks if key import is required.
     *
     * <p>Returns {@code true} if the analysis found any signers or recipients.</p>
     *
     * @return {@code true} if key import is required
     */
    public boolean requiresKeyImport() {
        // Without an analysis, no key import is reported as required.
        if (analysis == null) {
            return false;
        }

        // Null and empty lists count the same. One signer or one recipient is enough to return
        // true.
        return (analysis.getSigners() != null && !analysis.getSigners().isEmpty())
                || (analysis.getRecipients() != null && !analysis.getRecipients().isEmpty());
    }

    /**
     * Returns a human-readable summary of the migration result.
     *
     * @return Summary string with detected format and key counts
     */
    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder("MigrationWorkflowResult{");

        if (analysis != null && analysis.getDetectedFormat() != null) {
            sb.append("format=").append(analysis.getDetectedFormat().getStandard());
            sb.append(", structure=").append(analysis.getDetectedFormat().getStructure());
        }

        if (analysis != null) {
            // A null list is counted as 0, so toString never throws on missing signer or recipient
            // data.
            int signers = analysis.getSigners() != null ? analysis.getSigners().size() : 0;
            int recipients = analysis.getRecipients() != null ? analysis.getRecipients().size() : 0;
            sb.append(", signers=").append(signers);
            sb.append(", recipients=").append(recipients);
        }

        if (joseOutput != null) {
            sb.append(", outputFile=").append(joseOutput.getName());
            // File.length() reads the file system on every toString call and returns 0 for a file
            // that does not exist.
            sb.append(", outputSize=").append(joseOutput.length()).append("bytes");
        }

        sb.append('}');
        return sb.toString();
    }
}
