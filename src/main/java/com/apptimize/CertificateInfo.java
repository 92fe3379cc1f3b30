/*
 * Copies the subject, issuer and serial number out of a certificate at construction, and joins
 * them with " / " in toString.
 */
package com.apptimize;

import java.security.cert.X509Certificate;

/**
 * The signing certificate of the app, as recorded into the session.
 */
public class CertificateInfo {
    private final String subject;
    private final String issuer;
    private final String serialNumber;

    public CertificateInfo(X509Certificate certificate) {
        this.subject = certificate.getSubjectX500Principal().getName();
        this.issuer = certificate.getIssuerX500Principal().getName();
        // The serial number is in lowercase hexadecimal without leading zeros; for example, 255
        // becomes "ff".
        this.serialNumber = certificate.getSerialNumber().toString(16);
    }

    @Override
    public String toString() {
        return subject + " / " + issuer + " / " + serialNumber;
    }
}
