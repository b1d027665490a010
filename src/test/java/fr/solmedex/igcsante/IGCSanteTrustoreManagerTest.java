/*
 * Exercises a trust manager built for one gamme against certificates issued by the test AC. The
 * tests cover acceptance with a fresh CRL, refusal of revoked or expired servers, start-up without
 * a published CRL, and falling back to a classpath certificate when the download fails. Each test
 * uses its own gamme and serials, because published files stay in the shared TestPki map.
 */
package fr.solmedex.igcsante;

import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.URI;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.cert.X509Certificate;
import java.util.List;

import javax.net.ssl.X509TrustManager;

import org.junit.jupiter.api.Test;

class IGCSanteTrustoreManagerTest {

    private static X509TrustManager _trustManager(IGCSanteGammeCertificat gamme) {
        return IGCSanteTrustoreManager.create(List.of(gamme)).getTrustManager();
    }

    /**
     * Negative day offsets lie in the past; for example, -1 and 1 give a certificate valid from
     * yesterday until tomorrow.
     */
    private static X509Certificate[] _server(long serial, int fromDays, int toDays) throws Exception {
        return new X509Certificate[]{TestPki.issue("CN=localhost", TestPki.keyPair().getPublic(), serial, fromDays, toDays)};
    }

    @Test
    void accepteUnServeurEmisParLAcTelechargee() throws Exception {
        TestPki.publish(IGCSanteGammeCertificat.ACR_EL, TestPki.crl(1));
        _trustManager(IGCSanteGammeCertificat.ACR_EL).checkServerTrusted(_server(10, -1, 1), "RSA");
    }

    @Test
    void refuseUnServeurRevoqueOuExpire() throws Exception {
        // Only serial 20 is revoked. Serial 20 therefore fails on revocation, while serial 21
        // (valid from two days ago until yesterday) fails on expiry.
        TestPki.publish(IGCSanteGammeCertificat.ACI_EL_ORG, TestPki.crl(1, 20));
        X509TrustManager trustManager = _trustManager(IGCSanteGammeCertificat.ACI_EL_ORG);

        IGCSanteException revoked = assertThrows(IGCSanteException.class,
                () -> trustManager.checkServerTrusted(_server(20, -1, 1), "RSA"));
        assertTrue(revoked.getMessage().startsWith("Certificat serveur non approuvé"), revoked.getMessage());
        IGCSanteException expired = assertThrows(IGCSanteException.class,
                () -> trustManager.checkServerTrusted(_server(21, -2, -1), "RSA"));
        assertTrue(expired.getMessage().contains("est expiré"), expired.getMessage());
    }

    @Test
    void initialiseSansCrlQuandLaCrlManque() throws Exception {
        // A null CRL publishes only the certificate, so the CRL URL answers 404; construction and
        // the check are still expected to succeed.
        TestPki.publish(IGCSanteGammeCertificat.ACI_EL_PER, null);
        _trustManager(IGCSanteGammeCertificat.ACI_EL_PER).checkServerTrusted(_server(30, -1, 1), "RSA");
    }

    @Test
    void chargeLeCertificatDuClasspathQuandLeTelechargementEchoue() throws Exception {
        IGCSanteGammeCertificat gamme = IGCSanteGammeCertificat.ACR_FO;
        // The AC certificate is written at the root of the test classes directory, under the
        // gamme's file name, so it sits on the classpath.
        Path classes = Path.of(getClass().getProtectionDomain().getCodeSource().getLocation().toURI());
        Files.write(classes.resolve(gamme.getCertificateFilename()), TestPki.AC.getEncoded());
        // Only the CRL is served, so the certificate URL answers 404. Serial 41 passing and serial
        // 40 being refused shows that the classpath certificate and the downloaded CRL are both in
        // use.
        TestPki.FILES.put(URI.create(gamme.getCrlUrl()).getPath(), TestPki.crl(1, 40));

        X509TrustManager trustManager = _trustManager(gamme);
        trustManager.checkServerTrusted(_server(41, -1, 1), "RSA");
        assertThrows(IGCSanteException.class, () -> trustManager.checkServerTrusted(_server(40, -1, 1), "RSA"));
    }
}
