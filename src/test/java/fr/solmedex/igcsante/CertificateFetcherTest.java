/*
 * Checks that CertificateFetcher returns an empty result instead of throwing, both for a CRL whose
 * next update was yesterday and for a body that is not a certificate.
 */
package fr.solmedex.igcsante;

import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class CertificateFetcherTest {

    @Test
    void crlPerimeeOuCorpsQuiNEstPasUnCertificatDonnentVide() throws Exception {
        TestPki.FILES.put("/perimee.crl", TestPki.crl(-1));
        TestPki.FILES.put("/invalide.crt", "pas un certificat".getBytes());
        CertificateFetcher fetcher = new CertificateFetcher();

        assertTrue(fetcher.getCrlStore(TestPki.URL + "/perimee.crl").isEmpty());
        assertTrue(fetcher.getCertificate(TestPki.URL + "/invalide.crt").isEmpty());
    }
}
