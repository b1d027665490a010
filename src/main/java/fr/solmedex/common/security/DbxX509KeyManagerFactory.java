/*
 * Wraps the JDK's default key manager, built from a key store and its password, in an
 * X509ExtendedKeyManager subclass. Every alias, chain and key lookup is delegated unchanged to
 * that wrapped manager. All the work happens in the constructor: it picks the platform default
 * algorithm, initialises the factory with the store and password, and keeps the first key manager
 * returned. Later calls only read that instance.
 */
package fr.solmedex.common.security;

import java.net.Socket;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.Principal;
import java.security.PrivateKey;
import java.security.cert.X509Certificate;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLEngine;
import javax.net.ssl.X509ExtendedKeyManager;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Gestionnaires de clefs privées X509.
 */
public class DbxX509KeyManagerFactory {

    /**
     * Gestionnaire des clefs privées et chaînes de certificats des entrées d'un store, délégué au gestionnaire du JDK.
     */
    public static class KeyStoreX509ExtendedKeyManager extends X509ExtendedKeyManager {
        private static final Logger log = LoggerFactory.getLogger(KeyStoreX509ExtendedKeyManager.class);

        /**
         * Set once in the constructor; every override below calls this instance.
         */
        private final X509ExtendedKeyManager wrapped;

        public KeyStoreX509ExtendedKeyManager(KeyStore keyStore, String password) {
            try {
                // The algorithm comes from the ssl.KeyManagerFactory.algorithm security property,
                // so the concrete manager type depends on the JVM configuration.
                KeyManagerFactory keyManagerFactory = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
                // password.toCharArray() throws NullPointerException on a null password, and the
                // catch below does not intercept it.
                keyManagerFactory.init(keyStore, password.toCharArray());
                // Only element 0 is kept, and the cast throws ClassCastException if the provider's
                // manager is not an X509ExtendedKeyManager.
                this.wrapped = (X509ExtendedKeyManager) keyManagerFactory.getKeyManagers()[0];
            } catch (GeneralSecurityException e) {
                // Checked security errors are logged and rethrown unchecked, so callers only see
                // IllegalArgumentException, with the original cause kept.
                log.error("Erreur lors de la lecture des clefs du store", e);
                throw new IllegalArgumentException("Clefs du store illisibles", e);
            }
        }

        /**
         * Each override forwards its arguments untouched. Alias choice, null results for unknown
         * aliases, and socket or engine handling are therefore exactly those of the wrapped
         * manager.
         */
        @Override
        public String[] getClientAliases(String keyType, Principal[] issuers) {
            return wrapped.getClientAliases(keyType, issuers);
        }

        @Override
        public String chooseClientAlias(String[] keyType, Principal[] issuers, Socket socket) {
            return wrapped.chooseClientAlias(keyType, issuers, socket);
        }

        @Override
        public String chooseEngineClientAlias(String[] keyType, Principal[] issuers, SSLEngine engine) {
            return wrapped.chooseEngineClientAlias(keyType, issuers, engine);
        }

        @Override
        public String[] getServerAliases(String keyType, Principal[] issuers) {
            return wrapped.getServerAliases(keyType, issuers);
        }

        @Override
        public String chooseServerAlias(String keyType, Principal[] issuers, Socket socket) {
            return wrapped.chooseServerAlias(keyType, issuers, socket);
        }

        @Override
        public String chooseEngineServerAlias(String keyType, Principal[] issuers, SSLEngine engine) {
            return wrapped.chooseEngineServerAlias(keyType, issuers, engine);
        }

        @Override
        public X509Certificate[] getCertificateChain(String alias) {
            return wrapped.getCertificateChain(alias);
        }

        @Override
        public PrivateKey getPrivateKey(String alias) {
            return wrapped.getPrivateKey(alias);
        }
    }
}
