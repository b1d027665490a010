package fr.solmedex.igcsante.ssl;

import fr.solmedex.igcsante.IGCSanteException;

import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;
import java.net.UnknownHostException;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.X509Certificate;
import java.util.stream.Stream;

import javax.net.ssl.KeyManager;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509KeyManager;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Fabrique SSL qui utilise nos fameuses clefs privées IGC Santé, avec la dernière version du protocols et suites de
 * crypto choisies.
 */
public abstract class IGCSanteSSLSocketFactory extends SSLSocketFactory {
    private static final Logger log = LoggerFactory.getLogger(IGCSanteSSLSocketFactory.class);

    /**
     * Version du protocole TLS à utiliser.
     */
    public static final String VERSION = "TLSv1.3";

    /**
     * Liste des suites de chiffrages proposés en TLS 1.2, toutes basées sur ECDHE.
     */
    public static final String[] TLS_1_2_CYPHER_SUITES = {
            "TLS_ECDHE_RSA_WITH_AES_256_GCM_SHA384",
            "TLS_ECDHE_RSA_WITH_AES_128_GCM_SHA256",
            "TLS_ECDHE_RSA_WITH_AES_256_CBC_SHA384",
            "TLS_ECDHE_RSA_WITH_AES_128_CBC_SHA256",
    };

    /**
     * Liste des suites de chiffrages proposés en TLS 1.3.
     */
    public static final String[] TLS_1_3_CYPHER_SUITES = {
            "TLS_AES_128_GCM_SHA256",
            "TLS_AES_256_GCM_SHA384",
            "TLS_CHACHA20_POLY1305_SHA256"
    };

    /**
     * Crée un contexte SSL utilisant la version de protocole {@link #VERSION}.
     * 
     * @param keyManager       Gestionnaire de certificats et clefs à utiliser.
     * @param trustManagers    Gestionnaire de confiance à utiliser.
     * @return                 Contexte SSL construit.
     */
    public static SSLContext initSSLContext(X509KeyManager keyManager, TrustManager[] trustManagers) {
        try {
            // Asks the provider for a TLSv1.3 context; a runtime without one throws
            // NoSuchAlgorithmException, which is rewrapped below.
            final SSLContext sslContext = SSLContext.getInstance(VERSION);
            // Only the single key manager is offered. A null SecureRandom lets the context use its
            // default randomness source.
            sslContext.init(new KeyManager[]{keyManager}, trustManagers, null);
            return sslContext;
        } catch (NoSuchAlgorithmException | KeyManagementException ex) {
            // Both checked failures become the unchecked IGCSanteException, so callers need no
            // throws clause.
            throw new IGCSanteException("Context SSL non initialig\u00e9.", ex);
        }
    }

    /**
     * Retourne la fabrique SSL sous-jacente à laquelle la création des sockets est déléguée.
     */
    protected abstract SSLSocketFactory getSocketFactory();

    @Override
    public String[] getDefaultCipherSuites() {
        return IGCSanteSSLSocketFactory.TLS_1_3_CYPHER_SUITES;
    }

    @Override
    public String[] getSupportedCipherSuites() {
        // Lists the TLS 1.2 suites first, then the TLS 1.3 ones: 4 + 3 = 7 names, in a new array
        // on every call.
        return Stream
                .concat(Stream.of(
                        IGCSanteSSLSocketFactory.TLS_1_2_CYPHER_SUITES
                        ),
                        Stream.of(
                                IGCSanteSSLSocketFactory.TLS_1_3_CYPHER_SUITES
                        ))
                .toArray(String[]::new);
    }

    @Override
    public Socket createSocket(final Socket s, final String host, final int port, final boolean autoClose)
            throws IOException {
        // Every createSocket overload hands its arguments unchanged to the factory from
        // getSocketFactory, which in Default builds a new context each time.
        return getSocketFactory().createSocket(s, host, port, autoClose);
    }

    @Override
    public Socket createSocket(final String host, final int port) throws IOException, UnknownHostException {
        return getSocketFactory().createSocket(host, port);
    }

    @Override
    public Socket createSocket(final String host, final int port, final InetAddress localHost, final int localPort)
            throws IOException, UnknownHostException {
        return getSocketFactory().createSocket(host, port, localHost, localPort);
    }
    @Override
    public Socket createSocket(final InetAddress host, final int port) throws IOException {
        return getSocketFactory().createSocket(host, port);
    }

    @Override
    public Socket createSocket(final InetAddress address, final int port,
                               final InetAddress localAddress, final int localPort)
            throws IOException {
        return getSocketFactory().createSocket(address, port, localAddress, localPort);

    }

    /**
     * Implémentation par défaut d'une fabrique SSL garantissant l'utilisation des normes les plus récentes en matière
     * de protocole SSL/TLS.
     */
    public static class Default extends IGCSanteSSLSocketFactory {
        private static final Logger log = LoggerFactory.getLogger(IGCSanteSSLSocketFactory.Default.class);

        private final X509KeyManager keyManager;
        private final TrustManager[] trustManagers;

        @Deprecated
        public Default(X509KeyManager keyManager, TrustManager trustManager) {
            // The single trust manager is wrapped in a one-element array.
            this(keyManager, new TrustManager[]{trustManager});
        }

        public Default(X509KeyManager keyManager, TrustManager[] trustManagers) {
            super();

            // Both references are kept as given, not copied, so later changes to the trust manager
            // array are seen by the next context.
            this.keyManager = keyManager;
            this.trustManagers = trustManagers;
        }

        /**
         * Retourne la Fabrique SSL. Un nouveau contexte SSL est créé à chaque appel.
         * 
         * @return Fabrique SSL.
         */
        @Override
        protected synchronized SSLSocketFactory getSocketFactory() {
            // The method is synchronized, so concurrent socket creation builds contexts one at a
            // time. The chain lookup below runs only when debug logging is on.
            if (log.isDebugEnabled()) {
                // Alias de la carte CPx, puis alias du store PKCS12
                X509Certificate[] chain = keyManager.getCertificateChain("Authentification");
                // Tries the alias used on the CPx card first, then alias "1" of a PKCS12 store; if
                // neither yields a chain, nothing is logged.
                chain = ((chain != null) ? chain : keyManager.getCertificateChain("1"));
                if (chain != null) {
                    // The first element of the chain is the end-entity certificate, whose subject
                    // names the identity presented.
                    final String name = chain[0].getSubjectX500Principal().getName();
                    log.debug("getSocketFactory({})", name);
                }
            }
            // A fresh SSLContext per call means each socket uses the current state of the key and
            // trust managers, at the cost of one context build per socket.
            return IGCSanteSSLSocketFactory.initSSLContext(this.keyManager, this.trustManagers).getSocketFactory();
        }
    }
}
