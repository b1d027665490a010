package fr.solmedex.igcsante;

/**
 * Erreur non vérifiée levée lors du chargement ou de la vérification des certificats IGC Santé.
 */
public class IGCSanteException extends RuntimeException {

    /**
     * Unchecked, so it can leave methods that declare only CertificateException.
     */
    public IGCSanteException(String message) {
        super(message);
    }

    public IGCSanteException(String message, Throwable cause) {
        super(message, cause);
    }
}
