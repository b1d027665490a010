/*
 * Builds PKCS12 KeyStore instances from a base64 string, a stream or a file path. The base64 and
 * path variants both end in the stream variant, which performs KeyStore.load. Checked I/O and
 * security failures are logged and rethrown as IllegalArgumentException.
 */
package fr.solmedex.common.security.p12;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.util.Base64;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Chargeur de store PKCS12 / .p12.
 */
public class DbxP12Loader {
    private static final Logger log = LoggerFactory.getLogger(DbxP12Loader.class);

    private static final String PKCS12 = "PKCS12";

    /**
     * Charge un store PKCS12 encodé en base64.
     */
    public static KeyStore loadB64(String p12String, String password) {
        // The MIME decoder skips line breaks and other characters outside the base64 alphabet, so
        // wrapped text decodes. Bad padding still throws IllegalArgumentException here, without
        // logging.
        return load(new ByteArrayInputStream(Base64.getMimeDecoder().decode(p12String)), password);
    }

    /**
     * Charge un store PKCS12 depuis un flux.
     */
    public static KeyStore load(InputStream input, String p12Password) {
        try {
            KeyStore keyStore = KeyStore.getInstance(PKCS12);
            // A wrong password makes load throw IOException, which is caught below. The stream is
            // read but not closed here.
            keyStore.load(input, p12Password.toCharArray());
            return keyStore;
        } catch (IOException | GeneralSecurityException e) {
            log.error("Erreur lors du chargement du store PKCS12", e);
            throw new IllegalArgumentException("Store PKCS12 illisible", e);
        }
    }

    /**
     * Charge un store PKCS12 depuis un fichier.
     */
    public static KeyStore load(String p12Path, String p12Password) {
        // Try-with-resources closes the file in every case. Only opening or closing errors reach
        // this catch, because the inner load already converts its own failures.
        try (InputStream input = Files.newInputStream(Paths.get(p12Path))) {
            return load(input, p12Password);
        } catch (IOException e) {
            log.error("Erreur lors de la lecture du fichier PKCS12 {}", p12Path, e);
            throw new IllegalArgumentException("Fichier PKCS12 illisible : " + p12Path, e);
        }
    }
}
