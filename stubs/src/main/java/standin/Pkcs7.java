// Stand-in for the platform server: PKCS#7 / CMS analysis and conversion to JOSE (BouncyCastle CMS).
package standin;

import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.ASN1OctetString;
import org.bouncycastle.asn1.ASN1Primitive;
import org.bouncycastle.asn1.cms.ContentInfo;
import org.bouncycastle.asn1.cms.AttributeTable;
import org.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers;
import org.bouncycastle.asn1.x509.KeyUsage;
import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.cms.CMSEnvelopedData;
import org.bouncycastle.cms.CMSException;
import org.bouncycastle.cms.CMSSignedData;
import org.bouncycastle.cms.KeyAgreeRecipientInformation;
import org.bouncycastle.cms.KeyTransRecipientId;
import org.bouncycastle.cms.KeyTransRecipientInformation;
import org.bouncycastle.cms.RecipientInformation;
import org.bouncycastle.cms.SignerInformation;
import org.bouncycastle.cms.jcajce.JceKeyAgreeEnvelopedRecipient;
import org.bouncycastle.cms.jcajce.JceKeyTransEnvelopedRecipient;
import org.bouncycastle.cms.jcajce.JcaSimpleSignerInfoVerifierBuilder;
import org.bouncycastle.operator.DefaultAlgorithmNameFinder;
import standin.KeyVault.StoredKey;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/** Analysis of a PKCS#7 / CMS structure and its conversion into a JWS, JWE or nested JWE(JWS). */
final class Pkcs7 {

    private static final DefaultAlgorithmNameFinder NAMES = new DefaultAlgorithmNameFinder();
    private static final ASN1ObjectIdentifier TIMESTAMP_TOKEN = PKCSObjectIdentifiers.id_aa_signatureTimeStampToken;

    private final KeyVault vault;

    Pkcs7(KeyVault vault) {
        this.vault = vault;
    }

    /** The DER bytes and whether the input was PEM armoured. */
    private record Der(byte[] der, boolean pem) {
    }

    private static Der der(byte[] input) {
        String text = new String(input, StandardCharsets.ISO_8859_1).trim();
        if (text.startsWith("-----BEGIN")) {
            String b64 = text.replaceAll("-----(BEGIN|END)[^-]*-----", "").replaceAll("\\s", "");
            return new Der(Http.b64(b64, "PEM body"), true);
        }
        return new Der(input, false);
    }

    private static ContentInfo contentInfo(byte[] der) {
        try {
            return ContentInfo.getInstance(ASN1Primitive.fromByteArray(der));
        } catch (Exception e) {
            throw Http.badRequest("the input is not a PKCS#7 / CMS ContentInfo (DER or PEM)");
        }
    }

    private static String structure(ASN1ObjectIdentifier type) {
        return switch (type.getId()) {
            case "1.2.840.113549.1.7.1" -> "DATA";
            case "1.2.840.113549.1.7.2" -> "SIGNED_DATA";
            case "1.2.840.113549.1.7.3" -> "ENVELOPED_DATA";
            case "1.2.840.113549.1.7.4" -> "SIGNED_AND_ENVELOPED";
            case "1.2.840.113549.1.7.5" -> "DIGESTED_DATA";
            case "1.2.840.113549.1.7.6" -> "ENCRYPTED_DATA";
            case "1.2.840.113549.1.9.16.1.23" -> "AUTH_ENVELOPED_DATA";
            default -> "UNKNOWN";
        };
    }

    /** Pkcs7AnalysisResponse for the given bytes (compact and stream analysis share it). */
    Map<String, Object> analyze(String tenant, byte[] input, String decryptionKid) {
        Der d = der(input);
        ContentInfo ci = contentInfo(d.der());
        String structure = structure(ci.getContentType());
        List<Map<String, Object>> signers = new ArrayList<>();
        List<Map<String, Object>> recipients = new ArrayList<>();
        Map<String, Object> encryption = null;
        List<String> reasons = new ArrayList<>();
        List<String> requiredKeys = new ArrayList<>();
        boolean supported;
        boolean cms = false;
        try {
            switch (structure) {
                case "SIGNED_DATA" -> {
                    CMSSignedData sd = new CMSSignedData(ci);
                    cms = sd.getVersion() > 1;
                    signers.addAll(signers(sd));
                    supported = sd.getSignedContent() != null;
                    if (!supported) reasons.add("detached SignedData: the signed content is not inside the structure");
                    requiredKeys.add("a platform signing key (for example ML-DSA-65) to re-sign the content as JWS");
                }
                case "ENVELOPED_DATA" -> {
                    CMSEnvelopedData ed = new CMSEnvelopedData(ci);
                    cms = ed.getRecipientInfos().size() > 0 && !(ed.getRecipientInfos().iterator().next()
                            instanceof KeyTransRecipientInformation);
                    int i = 0;
                    for (RecipientInformation ri : ed.getRecipientInfos().getRecipients()) {
                        Map<String, Object> r = new LinkedHashMap<>();
                        r.put("index", i++);
                        r.put("keyEncryptionAlgorithm", name(ri.getKeyEncryptionAlgOID()));
                        if (ri.getRID() instanceof KeyTransRecipientId id && id.getIssuer() != null) {
                            r.put("issuerDN", id.getIssuer().toString());
                            r.put("serialNumber", id.getSerialNumber().toString(16));
                        }
                        recipients.add(r);
                    }
                    encryption = new LinkedHashMap<>();
                    encryption.put("contentEncryptionAlgorithm", cipherName(ed.getEncryptionAlgOID()));
                    encryption.put("ivLength", ivLength(ed.getEncryptionAlgParams()));
                    supported = true;
                    requiredKeys.add("the platform key holding the recipient's private key (decryptionKid)");
                    if (decryptionKid == null) reasons.add("name a decryptionKid to decrypt and convert the content");
                    else vault.get(tenant, decryptionKid);
                }
                default -> {
                    supported = false;
                    reasons.add(structure + " has no JOSE equivalent in this migration path");
                }
            }
        } catch (CMSException e) {
            throw Http.badRequest("malformed " + structure + ": " + e.getMessage());
        }
        if (supported && reasons.isEmpty()) reasons.add("convertible to JOSE");
        Map<String, Object> format = new LinkedHashMap<>();
        format.put("standard", cms ? "CMS" : "PKCS7");
        format.put("structure", structure);
        format.put("contentTypeOID", ci.getContentType().getId());
        format.put("encoding", d.pem() ? "PEM" : "DER");
        Map<String, Object> status = new LinkedHashMap<>();
        status.put("supported", supported);
        status.put("reasons", reasons);
        Map<String, Object> rec = new LinkedHashMap<>();
        rec.put("migrationPath", switch (structure) {
            case "SIGNED_DATA" -> "PKCS7 SignedData -> JWS (re-signed with a PQC key)";
            case "ENVELOPED_DATA" -> "PKCS7 EnvelopedData -> JWE (re-encrypted with a platform key)";
            default -> "none";
        });
        rec.put("estimatedComplexity", !supported ? "HIGH" : recipients.size() + signers.size() > 1 ? "MEDIUM" : "LOW");
        rec.put("requiredKeys", requiredKeys);
        Map<String, Object> out = new LinkedHashMap<>();
        out.put("detectedFormat", format);
        out.put("signers", signers);
        out.put("recipients", recipients);
        out.put("encryption", encryption);
        out.put("supportStatus", status);
        out.put("recommendations", rec);
        return out;
    }

    private static List<Map<String, Object>> signers(CMSSignedData sd) {
        List<Map<String, Object>> out = new ArrayList<>();
        int i = 0;
        Collection<X509CertificateHolder> certs = sd.getCertificates().getMatches(null);
        for (SignerInformation si : sd.getSignerInfos().getSigners()) {
            Map<String, Object> m = new LinkedHashMap<>();
            m.put("index", i++);
            if (si.getSID().getIssuer() != null) {
                m.put("issuerDN", si.getSID().getIssuer().toString());
                m.put("serialNumber", si.getSID().getSerialNumber().toString(16));
            }
            m.put("signatureAlgorithmOID", si.getEncryptionAlgOID());
            m.put("signatureAlgorithm", name(si.getEncryptionAlgOID()));
            m.put("digestAlgorithmOID", si.getDigestAlgOID());
            m.put("digestAlgorithm", name(si.getDigestAlgOID()));
            @SuppressWarnings("unchecked")
            Collection<X509CertificateHolder> mine = sd.getCertificates().getMatches(si.getSID());
            X509CertificateHolder cert = mine.isEmpty() ? null : mine.iterator().next();
            m.put("certificatePresent", cert != null);
            if (cert != null) {
                try {
                    m.put("certificatePEM", "-----BEGIN CERTIFICATE-----\n"
                            + Base64.getMimeEncoder(64, "\n".getBytes(StandardCharsets.US_ASCII)).encodeToString(cert.getEncoded())
                            + "\n-----END CERTIFICATE-----\n");
                } catch (java.io.IOException e) {
                    throw new IllegalStateException(e);
                }
                m.put("keyUsage", keyUsage(cert));
            }
            m.put("certificateChainLength", certs.size());
            AttributeTable unsigned = si.getUnsignedAttributes();
            m.put("timestampPresent", unsigned != null && unsigned.get(TIMESTAMP_TOKEN) != null);
            out.add(m);
        }
        return out;
    }

    private static List<String> keyUsage(X509CertificateHolder cert) {
        List<String> out = new ArrayList<>();
        KeyUsage ku = KeyUsage.fromExtensions(cert.getExtensions());
        if (ku == null) return out;
        String[] names = {"digitalSignature", "nonRepudiation", "keyEncipherment", "dataEncipherment", "keyAgreement",
                "keyCertSign", "cRLSign", "encipherOnly"};
        int[] bits = {KeyUsage.digitalSignature, KeyUsage.nonRepudiation, KeyUsage.keyEncipherment,
                KeyUsage.dataEncipherment, KeyUsage.keyAgreement, KeyUsage.keyCertSign, KeyUsage.cRLSign,
                KeyUsage.encipherOnly};
        for (int i = 0; i < names.length; i++) {
            if (ku.hasUsages(bits[i])) out.add(names[i]);
        }
        return out;
    }

    private static String name(String oid) {
        return NAMES.getAlgorithmName(new ASN1ObjectIdentifier(oid));
    }

    private static String cipherName(String oid) {
        return switch (oid) {
            case "2.16.840.1.101.3.4.1.2" -> "AES-128-CBC";
            case "2.16.840.1.101.3.4.1.22" -> "AES-192-CBC";
            case "2.16.840.1.101.3.4.1.42" -> "AES-256-CBC";
            case "2.16.840.1.101.3.4.1.6" -> "AES-128-GCM";
            case "2.16.840.1.101.3.4.1.46" -> "AES-256-GCM";
            case "1.2.840.113549.3.7" -> "DES-EDE3-CBC";
            default -> name(oid);
        };
    }

    private static Integer ivLength(byte[] params) {
        try {
            ASN1Primitive p = params == null ? null : ASN1Primitive.fromByteArray(params);
            return p instanceof ASN1OctetString o ? o.getOctets().length : null;
        } catch (java.io.IOException e) {
            return null;
        }
    }

    /**
     * Pkcs7ConversionResponse: SignedData becomes a JWS signed with {@code kid} (a signing key) or, without one,
     * an unsecured JWS; EnvelopedData is opened with {@code kid} and re-encrypted to it as a JWE (nested JWE(JWS)
     * when the enveloped content is itself SignedData).
     */
    Map<String, Object> convert(String tenant, byte[] input, String kid, String targetFormat, String serialization) {
        ContentInfo ci = contentInfo(der(input).der());
        String structure = structure(ci.getContentType());
        boolean json = "JSON".equalsIgnoreCase(serialization);
        List<String> warnings = new ArrayList<>();
        String target = targetFormat == null ? "AUTO" : targetFormat.toUpperCase();
        String token;
        String produced;
        try {
            if ("SIGNED_DATA".equals(structure)) {
                if (target.equals("JWE") || target.equals("JWE_JWS_NESTED")) {
                    throw Http.badRequest("SignedData converts to JWS, not " + target);
                }
                token = signedToJws(tenant, new CMSSignedData(ci), kid, json, warnings);
                produced = "JWS";
            } else if ("ENVELOPED_DATA".equals(structure)) {
                if (target.equals("JWS")) throw Http.badRequest("EnvelopedData converts to JWE, not JWS");
                if (kid == null || kid.isBlank()) throw Http.badRequest("'decryptionKid' is required for EnvelopedData");
                StoredKey key = vault.forUnprotect(tenant, kid, "decrypt");
                byte[] content = open(new CMSEnvelopedData(ci), key);
                produced = "JWE";
                String cty = null;
                ContentInfo inner = tryContentInfo(content);
                if (inner != null && "SIGNED_DATA".equals(structure(inner.getContentType()))) {
                    content = signedToJws(tenant, new CMSSignedData(inner), null, false, warnings)
                            .getBytes(StandardCharsets.UTF_8);
                    produced = "JWE_JWS_NESTED";
                    cty = "JWT";
                }
                StoredKey recipient = vault.forProtect(tenant, kid, "encrypt");
                Jose.Jwe jwe = Jose.encrypt(recipient, content, cty);
                token = json ? Http.GSON.toJson(jwe.general()) : jwe.compact();
            } else {
                throw Http.badRequest(structure + " cannot be converted to JOSE");
            }
        } catch (CMSException e) {
            throw Http.badRequest("malformed " + structure + ": " + e.getMessage());
        }
        Map<String, Object> out = new LinkedHashMap<>();
        out.put("structure", produced);
        out.put("serialization", json ? "JSON" : "COMPACT");
        out.put("joseToken", token);
        out.put("warnings", warnings);
        return out;
    }

    private static ContentInfo tryContentInfo(byte[] b) {
        try {
            return ContentInfo.getInstance(ASN1Primitive.fromByteArray(b));
        } catch (Exception e) {
            return null;
        }
    }

    private String signedToJws(String tenant, CMSSignedData sd, String kid, boolean json, List<String> warnings)
            throws CMSException {
        if (sd.getSignedContent() == null) throw Http.badRequest("detached SignedData carries no content to convert");
        byte[] content = (byte[]) sd.getSignedContent().getContent();
        for (SignerInformation si : sd.getSignerInfos().getSigners()) {
            @SuppressWarnings("unchecked")
            Collection<X509CertificateHolder> c = sd.getCertificates().getMatches(si.getSID());
            if (c.isEmpty()) {
                warnings.add("signer without certificate: original signature not checked");
                continue;
            }
            try {
                if (!si.verify(new JcaSimpleSignerInfoVerifierBuilder().setProvider(Algorithms.BC).build(c.iterator().next()))) {
                    warnings.add("original PKCS#7 signature does not verify");
                }
            } catch (Exception e) {
                warnings.add("original PKCS#7 signature does not verify: " + e.getMessage());
            }
        }
        if (kid != null && !kid.isBlank()) {
            StoredKey signer = vault.get(tenant, kid);
            if (signer.spec.canSign()) {
                return Jose.sign(vault.forProtect(tenant, kid, "sign"), content, null, false, json);
            }
        }
        warnings.add("no platform signing key given: the JWS is unsecured (alg none)");
        String h = Http.b64u("{\"alg\":\"none\"}".getBytes(StandardCharsets.UTF_8));
        String p = Http.b64u(content);
        return json ? "{\"payload\":\"" + p + "\",\"signatures\":[{\"protected\":\"" + h + "\",\"signature\":\"\"}]}"
                : h + "." + p + ".";
    }

    private static byte[] open(CMSEnvelopedData ed, StoredKey key) {
        KeyVault.Material m = key.current();
        if (m.parts().pair() == null) throw Http.badRequest("key '" + key.kid + "' holds no private key for CMS");
        for (RecipientInformation ri : ed.getRecipientInfos().getRecipients()) {
            try {
                if (ri instanceof KeyTransRecipientInformation) {
                    return ri.getContent(new JceKeyTransEnvelopedRecipient(key.privateKey(m)).setProvider(Algorithms.BC));
                }
                if (ri instanceof KeyAgreeRecipientInformation) {
                    return ri.getContent(new JceKeyAgreeEnvelopedRecipient(key.privateKey(m)).setProvider(Algorithms.BC));
                }
            } catch (CMSException | RuntimeException e) {
                // not this recipient: try the next one
            }
        }
        throw Http.badRequest("no recipient of the EnvelopedData can be opened with key '" + key.kid + "'");
    }
}
