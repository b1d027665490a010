/*
 * Deprecated static entry points for loading a PKCS12 key store; each overload forwards its
 * arguments unchanged to DbxP12Loader and returns that loader's key store.
 */
package fr.solmedex.igcsante.p12;

import fr.solmedex.common.security.p12.DbxP12Loader;

import java.io.InputStream;
import java.security.KeyStore;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Chargeur de store PKCS12 / .p12.
 * 
 * @see DbxP12Loader
 */
@Deprecated
public class IGCSanteP12Loader {
    private static final Logger log = LoggerFactory.getLogger(IGCSanteP12Loader.class);

    @Deprecated
    public static KeyStore loadB64(String p12String, String password) {
        return DbxP12Loader.loadB64(p12String, password);
    }

    @Deprecated
    public static KeyStore load(InputStream input, String p12Password) {
        return DbxP12Loader.load(input, p12Password);
    }

    /**
     * Takes the store's location as a path string; nothing here catches errors, so failures
     * surface however DbxP12Loader reports them.
     */
    @Deprecated
    public static KeyStore load(String p12Path, String p12Password) {
        return DbxP12Loader.load(p12Path, p12Password);
    }
}
