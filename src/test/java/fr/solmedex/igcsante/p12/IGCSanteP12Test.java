/*
 * Round-trips a client key through a PKCS12 store. The store is loaded from a file and from
 * base64, and the certificate, chain and private key are checked through the key manager. A wrong
 * password is expected to fail with IllegalArgumentException.
 */
package fr.solmedex.igcsante.p12;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyPair;
import java.security.KeyStore;
import java.security.cert.X509Certificate;
import java.util.Base64;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import fr.solmedex.igcsante.TestPki;

class IGCSanteP12Test {

    @Test
    void chargeLeStoreEtDonneSaChaineEtSaClef(@TempDir Path dir) throws Exception {
        KeyPair keys = TestPki.keyPair();
        X509Certificate certificate = TestPki.issue("CN=client", keys.getPublic(), 50, -1, 1);
        byte[] p12 = TestPki.p12(keys, certificate, "secret");
        // The file lives in a JUnit temporary directory that is removed after the test.
        Path file = Files.write(dir.resolve("client.p12"), p12);

        KeyStore fromFile = IGCSanteP12Loader.load(file.toString(), "secret");
        assertArrayEquals(certificate.getEncoded(), fromFile.getCertificate("client").getEncoded());
        KeyStore fromB64 = IGCSanteP12Loader.loadB64(Base64.getEncoder().encodeToString(p12), "secret");
        IGCSanteP12KeyManager keyManager = new IGCSanteP12KeyManager(fromB64, "secret");
        assertArrayEquals(new X509Certificate[]{certificate}, keyManager.getCertificateChain("client"));
        assertArrayEquals(keys.getPrivate().getEncoded(), keyManager.getPrivateKey("client").getEncoded());
        // An alias missing from the store gives a null chain, not an exception.
        assertNull(keyManager.getCertificateChain("Authentification"));

        assertThrows(IllegalArgumentException.class, () -> IGCSanteP12Loader.load(file.toString(), "faux"));
    }
}
