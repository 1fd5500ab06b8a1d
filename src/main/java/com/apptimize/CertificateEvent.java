/*
 * Wraps a certificate so that printing it gives the subject and issuer names.
 */
package com.apptimize;

import java.security.cert.X509Certificate;

/**
 * Details of an app signing certificate, as reported with {@link EventKey#DEBUG_CERTIFICATE}.
 */
class CertificateEvent {
    final X509Certificate certificate;

    CertificateEvent(X509Certificate certificate) {
        this.certificate = certificate;
    }

    @Override
    public String toString() {
        // Gives "subject; issuer" using the X.500 distinguished names in their default string
        // form.
        return certificate.getSubjectX500Principal().getName() + "; "
                + certificate.getIssuerX500Principal().getName();
    }
}
