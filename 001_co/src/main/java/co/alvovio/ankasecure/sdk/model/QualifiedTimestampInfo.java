/*
 * An immutable SDK copy of a qualified timestamp, created either directly or through from(), which
 * converts the client model. Fields are fixed at construction, and equals and hashCode compare all
 * five, so two instances built from the same values are interchangeable.
 */
package co.alvovio.ankasecure.sdk.model;

import co.alvovio.secure.client.model.QualifiedTimestamp;

import java.util.Objects;

/**
 * SDK-level value object for a qualified timestamp.
 */
public final class QualifiedTimestampInfo {

    private final boolean present;
    private final String trustStatus;
    private final String genTime;
    private final String serialNumber;
    private final String policyOid;

    /**
     * No argument is checked: any string may be null, and present does not depend on the other
     * fields.
     */
    public QualifiedTimestampInfo(boolean present, String trustStatus, String gentime,
                           String serialNumber, String policyOid) {
        this.present = present;
        this.trustStatus = trustStatus;
        this.genTime = gentime;
        this.serialNumber = serialNumber;
        this.policyOid = policyOid;
    }

    /**
     * Builds a {@code QualifiedTimestampInfo} from the client model.
     * Returns {@code null} if the source is {@code null}.
     */
    public static QualifiedTimestampInfo from(QualifiedTimestamp src) {
        if (src == null) return null;
        // A null or FALSE present flag becomes false, so present is true only for Boolean.TRUE.
        // The trust status is reduced to its getValue() string, or null when absent, and the three
        // remaining strings are copied as returned.
        return new QualifiedTimestampInfo(
                Boolean.TRUE.equals(src.getPresent()),
                src.getTrustStatus() != null ? src.getTrustStatus().getValue() : null,
                src.getGenTime(),
                src.getSerialNumber(),
                src.getPolicyOid()
        );
    }

    /** Whether a timestamp is present. */
    public boolean isPresent() {
        return present;
    }

    /** Trust status of the timestamp. */
    public String getTrustStatus() {
        return trustStatus;
    }

    /** Generation time of the timestamp. */
    public String getGenTime() {
        return genTime;
    }

    /** Serial number of the timestamp. */
    public String getSerialNumber() {
        return serialNumber;
    }

    /** Timestamp policy OID. */
    public String getPolicyOid() {
        return policyOid;
    }

    @Override
    public String toString() {
        // Each string is quoted, so a null field prints as 'null' with the quotes.
        return "QualifiedTimestampInfo{"
                + "present=" + present
                + ", trustStatus='" + trustStatus + '\''
                + ", genTime='" + genTime + '\''
                + ", serialNumber='" + serialNumber + '\''
                + ", policyOid='" + policyOid + '\''
                + '}';
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof QualifiedTimestampInfo)) return false;
        QualifiedTimestampInfo other = (QualifiedTimestampInfo) o;
        // The boolean is compared directly and the strings through null-safe Objects.equals.
        return present == other.present
                && Objects.equals(trustStatus, other.trustStatus)
                && Objects.equals(genTime, other.genTime)
                && Objects.equals(serialNumber, other.serialNumber)
                && Objects.equals(policyOid, other.policyOid);
    }

    @Override
    public int hashCode() {
        // Hashes the same five fields that equals compares, which keeps the two consistent.
        return Objects.hash(present, trustStatus, genTime, serialNumber, policyOid);
    }
}
