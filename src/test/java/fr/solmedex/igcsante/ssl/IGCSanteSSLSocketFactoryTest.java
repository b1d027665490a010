/*
 * Runs a mutual TLS handshake over loopback. The server socket comes from
 * IGCSanteSSLSocketFactory.initSSLContext and the client socket from
 * IGCSanteSSLSocketFactory.Default. Both sides trust the ACI_FO_PP gamme, served with the test AC
 * certificate and CRL. The server requires a client certificate and accepts on a separate thread.
 * The test expects TLSv1.3 and a peer name equal to the client's subject.
 */
package fr.solmedex.igcsante.ssl;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.net.InetAddress;
import java.security.KeyPair;
import java.security.Principal;
import java.security.cert.X509Certificate;
import java.util.Base64;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.SSLServerSocket;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509KeyManager;

import org.junit.jupiter.api.Test;

import fr.solmedex.igcsante.IGCSanteGammeCertificat;
import fr.solmedex.igcsante.IGCSanteTrustoreManager;
import fr.solmedex.igcsante.TestPki;
import fr.solmedex.igcsante.p12.IGCSanteP12KeyManager;
import fr.solmedex.igcsante.p12.IGCSanteP12Loader;

class IGCSanteSSLSocketFactoryTest {

    /**
     * Issues a certificate for the subject and serial, stores it with its key in a base64 PKCS12
     * store, and reloads it through IGCSanteP12Loader. Each side gets its own key this way.
     */
    private static X509KeyManager _keyManager(String subject, long serial) throws Exception {
        KeyPair keys = TestPki.keyPair();
        X509Certificate certificate = TestPki.issue(subject, keys.getPublic(), serial, -1, 1);
        String p12 = Base64.getEncoder().encodeToString(TestPki.p12(keys, certificate, "secret"));
        return new IGCSanteP12KeyManager(IGCSanteP12Loader.loadB64(p12, "secret"), "secret");
    }

    @Test
    void poigneeDeMainMutuelleEnTls13() throws Exception {
        TestPki.publish(IGCSanteGammeCertificat.ACI_FO_PP, TestPki.crl(1));
        TrustManager[] trustManagers = IGCSanteTrustoreManager.create(List.of(IGCSanteGammeCertificat.ACI_FO_PP))
                .getTrustManagers();
        ExecutorService executor = Executors.newSingleThreadExecutor();
        // Port 0 picks a free port, and backlog 1 is enough for the single connection.
        try (SSLServerSocket server = (SSLServerSocket) IGCSanteSSLSocketFactory
                .initSSLContext(_keyManager("CN=localhost", 60), trustManagers)
                .getServerSocketFactory().createServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            // Without this setting no client certificate is requested, and getPeerPrincipal would
            // throw.
            server.setNeedClientAuth(true);
            // Accept and handshake run on the executor because accept blocks until the client
            // below connects.
            Future<Principal> peer = executor.submit(() -> {
                try (SSLSocket socket = (SSLSocket) server.accept()) {
                    socket.startHandshake();
                    return socket.getSession().getPeerPrincipal();
                }
            });

            IGCSanteSSLSocketFactory factory = new IGCSanteSSLSocketFactory.Default(_keyManager("CN=client", 61), trustManagers);
            try (SSLSocket socket = (SSLSocket) factory.createSocket("127.0.0.1", server.getLocalPort())) {
                // Every suite the factory supports is enabled on this socket before the handshake.
                socket.setEnabledCipherSuites(factory.getSupportedCipherSuites());
                socket.startHandshake();
                assertEquals("TLSv1.3", socket.getSession().getProtocol());
                // The ten-second bound keeps the test from hanging if the server side never
                // finishes.
                assertEquals("CN=client", peer.get(10, TimeUnit.SECONDS).getName());
            }
        } finally {
            // shutdownNow interrupts the worker even when the handshake never completed.
            executor.shutdownNow();
        }
    }
}
