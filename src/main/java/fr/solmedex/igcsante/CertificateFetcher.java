/*
 * Downloads one X.509 certificate or a set of CRLs over HTTP and hands each back as an Optional,
 * so a failure reaches the caller as an empty result rather than an exception. Both public methods
 * pass a parsing lambda to _doGet. _doGet builds an HTTP client with short timeouts that follows
 * redirects, then runs the lambda on the response. Network and parse errors are logged and turned
 * into an empty Optional. The X.509 CertificateFactory is created once in the constructor and
 * shared by both parsers.
 */
package fr.solmedex.igcsante;

import java.io.IOException;
import java.security.InvalidAlgorithmParameterException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CRL;
import java.security.cert.CRLException;
import java.security.cert.CertStore;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.CollectionCertStoreParameters;
import java.security.cert.X509CRL;
import java.security.cert.X509Certificate;
import java.util.Collection;
import java.util.Date;
import java.util.Optional;

import org.apache.hc.client5.http.ConnectTimeoutException;
import org.apache.hc.client5.http.classic.methods.HttpGet;
import org.apache.hc.client5.http.config.RequestConfig;
import org.apache.hc.client5.http.impl.DefaultRedirectStrategy;
import org.apache.hc.client5.http.impl.classic.CloseableHttpClient;
import org.apache.hc.client5.http.impl.classic.HttpClientBuilder;
import org.apache.hc.core5.http.io.HttpClientResponseHandler;
import org.apache.hc.core5.util.Timeout;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CertificateFetcher {

    private static final Logger log = LoggerFactory.getLogger(CertificateFetcher.class);

    /**
     * Connection limit in seconds; the other timeout limits both the wait for a response and the
     * wait for a connection from the pool.
     */
    public static final int CONNECT_TIMEOUT_IN_SECONDS = 2;
    public static final int TIMEOUT_IN_SECONDS = 5;

    /**
     * Stays null if the X.509 factory cannot be created, because the constructor only logs that
     * error.
     */
    private CertificateFactory certificateFactory;

    private static final RequestConfig REQUEST_CONFIG = RequestConfig.custom()
            .setConnectTimeout(Timeout.ofSeconds(CONNECT_TIMEOUT_IN_SECONDS))
            .setResponseTimeout(Timeout.ofSeconds(TIMEOUT_IN_SECONDS))
            .setConnectionRequestTimeout(Timeout.ofSeconds(TIMEOUT_IN_SECONDS))
            .build();

    public CertificateFetcher() {
        log.info("CertificateFetcher with HttpCommons5");
        try {
            this.certificateFactory = CertificateFactory.getInstance("X.509");
        } catch (CertificateException ex) {
            log.error(ex.getMessage(), ex);
        }
    }

    public Optional<X509Certificate> getCertificate(String url) {
        return _doGet(url, response -> {
            try {
                // Reads the response body as one certificate. The catch takes any Throwable, so a
                // parse error or a body that is not an X.509 certificate ends as an empty
                // Optional.
                return Optional.of(
                        (X509Certificate) certificateFactory.generateCertificate(response.getEntity().getContent()));
            } catch (Throwable e) {
                log.warn("Erreur lors du chargement du certificat : " + url);
                log.debug("Erreur lors du chargement du certificat", e);
            }
            return Optional.empty();
        });
    }

    public Optional<CertStore> getCrlStore(String url) {
        return _doGet(url, response -> {
            try {
                Collection<? extends CRL> crls = certificateFactory.generateCRLs(response.getEntity().getContent());
                // Keeps only X.509 CRLs whose validity window contains the current time, meaning
                // thisUpdate is before now and nextUpdate is after now. Example: thisUpdate
                // yesterday and nextUpdate tomorrow is kept; nextUpdate an hour ago is dropped as
                // stale.
                crls = crls.stream().filter(crl -> {
                    Date now = new Date();
                    return crl instanceof X509CRL
                            && (((X509CRL) crl).getNextUpdate().after(now) && ((X509CRL) crl).getThisUpdate().before(now));
                }).toList();
                // An empty filtered list gives an empty Optional instead of an empty store, so the
                // caller can tell that no usable CRL was fetched.
                return crls.isEmpty()
                        ? Optional.empty()
                        : Optional.of(
                        CertStore.getInstance("Collection", new CollectionCertStoreParameters(crls)));
            } catch (CRLException | InvalidAlgorithmParameterException | NoSuchAlgorithmException e) {
                log.warn("Erreur lors du chargement de la CRL : {} ", url);
                log.debug("Erreur lors du chargement de la CRL", e);
            }
            return Optional.empty();
        });
    }

    /**
     * The handler runs while the response is still open, so the body stream has to be consumed
     * inside it. Only ConnectTimeoutException and IOException are caught here, and
     * try-with-resources closes the client on every path.
     */
    private <T> Optional<T> _doGet(String url, HttpClientResponseHandler<Optional<T>> responseHandler) {
        log.debug("load {}",url);
        final HttpGet request = new HttpGet(url);
        // A new client is built and closed for each request, so no connection is reused between
        // downloads.
        try (final CloseableHttpClient httpClient = HttpClientBuilder
                .create()
                .setDefaultRequestConfig(REQUEST_CONFIG)
                .setRedirectStrategy(new DefaultRedirectStrategy())
                .build()) {
            return httpClient.execute(request, responseHandler);
        } catch (ConnectTimeoutException timeoutEx) {
            log.info("Timeout du téléchargement ({} seconds) : {}", REQUEST_CONFIG.getResponseTimeout().toSeconds(), url);
        } catch (IOException e) {
            log.warn("Erreur lors de la récupération de : {}", url);
            log.debug("Erreur lors du chargement de : {} ", url, e);
        }
        return Optional.empty();
    }

}
