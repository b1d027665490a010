package fr.solmedex.common.security;

import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

/**
 * Magasin de confiance fournissant les gestionnaires de confiance d'un contexte SSL.
 */
public interface DbxTrustStore {

    /**
     * The single X509 manager, for code that checks chains itself.
     */
    X509TrustManager getTrustManager();

    /**
     * The array form, as SSLContext.init takes it.
     */
    TrustManager[] getTrustManagers();
}
