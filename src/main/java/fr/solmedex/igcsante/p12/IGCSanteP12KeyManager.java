/*
 * Deprecated PKCS12 key manager that adds no behaviour: every call is handled by the inherited
 * key-store key manager.
 */
package fr.solmedex.igcsante.p12;

import fr.solmedex.common.security.DbxX509KeyManagerFactory;

import java.security.KeyStore;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Gestionnaire de clef privée d'un store PKCS12.
 *
 * @see DbxX509KeyManagerFactory
 */
@Deprecated
public class IGCSanteP12KeyManager extends DbxX509KeyManagerFactory.KeyStoreX509ExtendedKeyManager {
    private static final Logger log = LoggerFactory.getLogger(IGCSanteP12KeyManager.class);

    public IGCSanteP12KeyManager(KeyStore keyStore, String password) {
        // The key store and password reach the parent unchanged, so the parent alone decides how
        // they are used.
        super(keyStore, password);
    }
}
