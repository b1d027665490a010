/*
 * Starts a scheduling-enabled Spring context that declares one bean: the trust store manager for
 * ACI_EL_ORG. It then loads a client PKCS12 store from the path and password arguments. The
 * store's key manager and the bean's trust managers build a socket factory, which opens one TLS
 * connection to the host and port arguments. Over that connection it sends a bare HTTP/1.0 GET and
 * prints the first response line and the negotiated protocol.
 */
package fr.solmedex.igcsante;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.List;

import javax.net.ssl.SSLSocket;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.scheduling.annotation.EnableScheduling;

import fr.solmedex.igcsante.p12.IGCSanteP12KeyManager;
import fr.solmedex.igcsante.p12.IGCSanteP12Loader;
import fr.solmedex.igcsante.ssl.IGCSanteSSLSocketFactory;

/**
 * Exemple d'application cliente : contexte Spring planifiant le rafraîchissement des AC IGC Santé, clef client
 * d'un store PKCS12, connexion TLS 1.3 au serveur donné.
 * <p>
 * Usage : {@code IGCSanteExample <hôte> <port> <store.p12> <mot de passe>}
 */
@Configuration
@EnableScheduling
public class IGCSanteExample {
    private static final Logger log = LoggerFactory.getLogger(IGCSanteExample.class);

    @Bean
    public IGCSanteTrustoreManager igcSanteTrustoreManager() {
        return IGCSanteTrustoreManager.create(List.of(IGCSanteGammeCertificat.ACI_EL_ORG));
    }

    public static void main(String[] args) throws IOException {
        try (AnnotationConfigApplicationContext context = new AnnotationConfigApplicationContext(IGCSanteExample.class)) {
            // Arguments are host, port, store path and password, in that order; the same password
            // opens the store and its key entries. A missing argument throws
            // ArrayIndexOutOfBoundsException.
            KeyStore keyStore = IGCSanteP12Loader.load(args[2], args[3]);
            IGCSanteSSLSocketFactory factory = new IGCSanteSSLSocketFactory.Default(
                    new IGCSanteP12KeyManager(keyStore, args[3]),
                    context.getBean(IGCSanteTrustoreManager.class).getTrustManagers());
            log.info("Connexion à {}:{}", args[0], args[1]);
            // A non-numeric port throws NumberFormatException. The socket is closed before the
            // context.
            try (SSLSocket socket = (SSLSocket) factory.createSocket(args[0], Integer.parseInt(args[1]))) {
                // The empty line ends the request headers. HTTP/1.0 needs no Host header.
                socket.getOutputStream().write("GET / HTTP/1.0\r\n\r\n".getBytes(StandardCharsets.US_ASCII));
                socket.getOutputStream().flush();
                BufferedReader reader = new BufferedReader(
                        new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8));
                // Only the status line is read.
                System.out.println(reader.readLine());
                // The protocol is read after the handshake, which the first write started
                // implicitly.
                System.out.println(socket.getSession().getProtocol());
            }
        }
    }
}
