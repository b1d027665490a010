/*
 * Maintains a PKIX trust manager built from a list of certificate ranges (gammes), each with a
 * root certificate and a CRL downloaded through CertificateFetcher. loadCertificateAndCRLs fills
 * two maps keyed by range. initTrustManagerFactory then puts each certificate into an in-memory
 * JKS store, turns on revocation checking only when every range has a CRL store, and otherwise
 * initialises from the key store alone. A scheduled job repeats both steps. The X509TrustManager
 * handed out wraps whichever factory is current, builds it lazily on first use, and rejects
 * certificates outside their validity dates before delegating.
 */
package fr.solmedex.igcsante;

import fr.solmedex.common.security.DbxTrustStore;

import java.io.IOException;
import java.io.InputStream;
import java.security.InvalidAlgorithmParameterException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertStore;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.PKIXBuilderParameters;
import java.security.cert.X509CertSelector;
import java.security.cert.X509Certificate;
import java.time.Instant;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.net.ssl.CertPathTrustManagerParameters;
import javax.net.ssl.ManagerFactoryParameters;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.scheduling.annotation.Scheduled;

public class IGCSanteTrustoreManager implements DbxTrustStore {

    private static final Logger log = LoggerFactory.getLogger(IGCSanteTrustoreManager.class);

    /**
     * Formats the dates in exception messages using the JVM's default time zone.
     */
    DateTimeFormatter dateFormatter = DateTimeFormatter.ofPattern("dd/MM/yyyy HH:mm:ss").withZone(ZoneId.systemDefault());

    private static final String JKS = "JKS";
    private static final String PKIX = "PKIX";
    public static final String X_509 = "X.509";

    /**
     * One fetcher is shared by every load and every refresh.
     */
    private CertificateFetcher certificateFetcher = new CertificateFetcher();

    private TrustManagerFactory trustManagerFactory;
    private CertificateFactory certificateFactory;

    /**
     * Set only through create; the order of this list is the order in which certificates are added
     * and CRL stores are collected.
     */
    private List<IGCSanteGammeCertificat> gammeCertificats;

    /**
     * Entries are only added or replaced, never removed, so a failed download keeps the previous
     * certificate or CRL store for that range.
     */
    private final Map<IGCSanteGammeCertificat, CertStore> certStoreMap = new HashMap<>();
    private final Map<IGCSanteGammeCertificat, X509Certificate> certificateMap = new HashMap<>();

    /**
     * If the X.509 factory cannot be created the error is only logged; initTrustManagerFactory
     * creates the factory again later.
     */
    private IGCSanteTrustoreManager() {
        try {
            this.certificateFactory = CertificateFactory.getInstance(X_509);
        } catch (CertificateException ex) {
            log.error(ex.getMessage(), ex);
        }
    }

    private IGCSanteTrustoreManager(List<IGCSanteGammeCertificat> gammeCertificats) {
        this();
        this.gammeCertificats = gammeCertificats;
    }

    /**
     * The only way to build an instance; the list reference is stored as given.
     */
    public static IGCSanteTrustoreManager create(List<IGCSanteGammeCertificat> gammeCertificats) {
        return new IGCSanteTrustoreManager(gammeCertificats);
    }

    /**
     * Charge les certificats et crl des gammes dans le manager.
     */
    public void loadCertificateAndCRLs() {
        // Downloads run one after another, certificate first and then CRL for each range, so a
        // full load can wait up to the fetcher's timeouts for every URL.
        gammeCertificats.forEach(gammeCertificat -> {
            _loadCertificate(gammeCertificat);
            _loadCRL(gammeCertificat);
        });
    }

    /**
     * By default runs at minute 0 of every second hour, and a property can override the schedule.
     * It reloads the data first so the rebuilt factory sees the fresh certificates and CRLs.
     */
    @Scheduled(cron = "${devbox-sante.igc-sante.fetch.cron:0 0 */2 * * *}")
    public void scheduledRefreshTrustManagerFactory() {
        log.debug("scheduledRefreshTrustManagerFactory");
        loadCertificateAndCRLs();
        initTrustManagerFactory();
    }

    /**
     * Charge les gammes du trustStore, les certificats et crls, puis influe le trustManagerFactory.
     */
    void initTrustManagerFactory() {
        log.info("Initialisation de trustManagerFactory");

        try {
            // Everything is built into temporaries and assigned to the field only at the end, so a
            // failure part way leaves the previously working factory in use.
            TrustManagerFactory tmpTrustManagerFactory = TrustManagerFactory.getInstance(PKIX);
            this.certificateFactory = CertificateFactory.getInstance(X_509);
            KeyStore tmpTrustStore = KeyStore.getInstance(JKS);

            // Starts from the bundled empty.jks resource, so the store holds only the range
            // certificates added below.
            try (InputStream is = this.getClass().getClassLoader().getResourceAsStream("empty.jks")) {
                tmpTrustStore.load(is, "empty".toCharArray());
            }

            for (IGCSanteGammeCertificat gammeCertificat : gammeCertificats) {
                log.info("Ajout du certificat {} au trustStore", gammeCertificat.name());
                X509Certificate certificat = certificateMap.get(gammeCertificat);

                // A missing certificate triggers a reload of every range, not just this one,
                // followed by a second lookup.
                if (certificat == null) {
                    loadCertificateAndCRLs();
                    certificat = certificateMap.get(gammeCertificat);
                }

                // An expired or not-yet-valid range certificate aborts the whole build with
                // IGCSanteException, so no new factory replaces the current one.
                _checkExpirationDate(certificat);
                tmpTrustStore.setCertificateEntry(gammeCertificat.getAlias(), certificat);
            }

            // Chooses between PKIX parameters with revocation checking and plain key-store trust.
            // The fallback is used when no range is configured or when any range lacks a CRL
            // store.
            _initCRLs(tmpTrustStore, gammeCertificats).ifPresentOrElse(
                    managerFactoryParameters -> {
                        try {
                            log.info("Initialisation avec les CRLs de {}", managerFactoryParameters);
                            tmpTrustManagerFactory.init(managerFactoryParameters);
                        } catch (InvalidAlgorithmParameterException exception) {
                            throw new IGCSanteException(
                                    String.format("Erreur lors de l'initialisation des CRLs sur %s", "http://igc-sante.esante.gouv.fr"),
                                    exception);
                        }
                    },
                    () -> {
                        try {
                            log.info("Initialisation fallback sans CRLs");
                            tmpTrustManagerFactory.init(tmpTrustStore);
                        } catch (KeyStoreException exception) {
                            throw new IGCSanteException(
                                    "Erreur lors de l'initialisation du keystore fallback sans CRLs.",
                                    exception);
                        }
                    }
            );
            // Reached only if one of the two init branches succeeded, since each branch throws
            // IGCSanteException on failure.
            this.trustManagerFactory = tmpTrustManagerFactory;
        } catch (NoSuchAlgorithmException | CertificateException | IOException | KeyStoreException |
                 InvalidAlgorithmParameterException exception) {
            throw new IGCSanteException(
                    String.format("Erreur lors du chargement des gammes de certificats %s", "http://igc-sante.esante.gouv.fr"),
                    exception);
        }
    }

    @Override
    public X509TrustManager getTrustManager() {
        // Returns a new wrapper on each call. The wrapper holds no factory of its own and reads
        // the field at every check, so a scheduled refresh also applies to wrappers already handed
        // out.
        return new X509TrustManager() {
            @Override
            public void checkClientTrusted(X509Certificate[] x509Certificates, String authType) throws CertificateException {
                getWrapped().checkClientTrusted(x509Certificates, authType);

            }

            @Override
            public void checkServerTrusted(X509Certificate[] x509Certificates, String authType) throws CertificateException {
                try {
                    // Every certificate in the chain, not just the leaf, must be within its
                    // validity dates. This check throws the unchecked IGCSanteException directly,
                    // which the CertificateException catch below does not intercept.
                    Stream.of(x509Certificates)
                            .forEach(x509Certificate ->
                                    _checkExpirationDate(x509Certificate));
                    getWrapped().checkServerTrusted(x509Certificates, authType);
                } catch (CertificateException certificateException) {
                    // An empty chain still produces a message, with both subject and issuer
                    // reported as unknown.
                    String subject = x509Certificates.length > 0
                                             ? x509Certificates[0].getSubjectX500Principal().toString()
                                             : "unknown";
                    String issuer = x509Certificates.length > 0
                                            ? x509Certificates[0].getIssuerX500Principal().toString()
                                            : "unknown";
                    throw new IGCSanteException(
                              String.format("Certificat serveur non approuvé. Subject: %s | Issuer: %s", subject, issuer),
                              certificateException);
                }
            }

            @Override
            public X509Certificate[] getAcceptedIssuers() {
                return getWrapped().getAcceptedIssuers();
            }

            // Builds the factory on first use if neither startup code nor the scheduler has done
            // so. Index 0 is cast to the X509TrustManager returned by the PKIX factory.
            private X509TrustManager getWrapped() {
                if (!_initializedAtLeastOnce()) {
                    initTrustManagerFactory();
                }
                return (X509TrustManager) trustManagerFactory.getTrustManagers()[0];
            }
        };
    }

    @Override
    public TrustManager[] getTrustManagers() {
        // A one-element array holding the same kind of wrapper that getTrustManager builds.
        return new X509TrustManager[]{getTrustManager()};
    }

    /**
     * A downloaded certificate always replaces the cached one. The classpath copy is read only
     * when the download fails and nothing is cached yet, so a bundled file never overrides an
     * earlier download.
     */
    private void _loadCertificate(IGCSanteGammeCertificat gammeCertificat) {
        final String url = gammeCertificat.getCertificatUrl();
        log.info("Chargement du certificat {}", url);
        Optional<X509Certificate> certificate = certificateFetcher.getCertificate(url);
        if (certificate.isPresent()) {
            certificateMap.put(gammeCertificat, certificate.get());
        } else if (!certificateMap.containsKey(gammeCertificat)) {
            try (InputStream is = this.getClass().getClassLoader().getResourceAsStream(gammeCertificat.getCertificateFilename())) {
                log.info("Chargement du certificat {} depuis le classpath.", gammeCertificat.getCertificateFilename());
                X509Certificate cert = (X509Certificate) certificateFactory.generateCertificate(is);
                certificateMap.put(gammeCertificat, cert);
            } catch (CertificateException | IOException e) {
                log.error("{} non trouvé dans le classpath", gammeCertificat.getCertificateFilename());
            }
        }
    }

    /**
     * Returns empty, which selects the fallback without CRLs, in two cases: no range configured,
     * or fewer cached CRL stores than ranges. Example: three ranges with two stores gives 2 != 3,
     * so revocation checking is turned off instead of running with partial CRLs.
     */
    private Optional<ManagerFactoryParameters> _initCRLs(KeyStore trustStore,
                                                         List<IGCSanteGammeCertificat> gammeCertificats) throws KeyStoreException, InvalidAlgorithmParameterException {

        if (gammeCertificats.isEmpty()) {
            log.warn("Aucune gamme IGCSanté définie.");
            return Optional.empty();
        }

        // The X509CertSelector has no criteria set, so it puts no restriction on the target
        // certificate.
        PKIXBuilderParameters pkixParams = new PKIXBuilderParameters(trustStore, new X509CertSelector());

        final List<CertStore> certStoreList = gammeCertificats.stream()
                .map(gammeCertificat -> certStoreMap.get(gammeCertificat)) // Récupération de la CRL de la gamme de certificat ou null si manquante (non chargée)
                .filter(Objects::nonNull) // Suppression des gammes de certificats manquantes
                .collect(Collectors.toList());

        log.info("Nombre de CRLs valides {} pour {} gammes certificats demandés", certStoreList.size(), gammeCertificats.size());

        if (certStoreList.size() != gammeCertificats.size()) {
            log.warn("Toutes les CRLs des gammes IGCSanté n'ont pas pu être chargées.");
            return Optional.empty();
        }

        pkixParams.setCertStores(certStoreList);

        // Spécifier qu'on vérifie les CRLs afin d'être sûr que le certificat n'est pas révoqué.
        pkixParams.setRevocationEnabled(true);

        return Optional.of(new CertPathTrustManagerParameters(pkixParams));
    }

    /**
     * Charge les crl des gammes dans le certManager.
     *
     * @param gammeCertificat
     */
    private void _loadCRL(IGCSanteGammeCertificat gammeCertificat) {
        // Unlike certificates, a CRL has no classpath fallback, and a failed download keeps any
        // earlier store for this range.
        String url = gammeCertificat.getCrlUrl();
        log.info("Chargement de la CRL {}", url);
        Optional<CertStore> certStore = certificateFetcher.getCrlStore(url);
        if (certStore.isPresent()) {
            certStoreMap.put(gammeCertificat, certStore.get());
        }
    }

    /**
     * Indique si le trustManagerFactory a déjà été initialisé.
     *
     * @return boolean initialized
     */
    private boolean _initializedAtLeastOnce() {
        // True once a factory has been built that returns at least one trust manager; this is what
        // stops getWrapped from rebuilding on every call.
        return this.trustManagerFactory != null && this.trustManagerFactory.getTrustManagers() != null
                && this.trustManagerFactory.getTrustManagers().length > 0;
    }

    private void _checkExpirationDate(X509Certificate certificat) {
        log.debug("Date de validité du certificat ({}) est : {} - {}", certificat.getSubjectDN().toString(),
                certificat.getNotBefore(), certificat.getNotAfter());

        // notAfter is checked before notBefore against the current instant, and either failure
        // throws IGCSanteException with the date formatted by dateFormatter.
        if (Instant.now().isAfter(certificat.getNotAfter().toInstant()))
            throw new IGCSanteException(
                    String.format("Le certificat (%s) est expiré. La date d'expiration est : %s",
                            certificat.getSubjectDN().toString(),
                            dateFormatter.format(certificat.getNotAfter().toInstant())));

        if (Instant.now().isBefore(certificat.getNotBefore().toInstant())) {
            throw new IGCSanteException(
                    String.format("Le certificat (%s) n'est pas encore valide. La date de début est : %s",
                            certificat.getSubjectDN().toString(),
                            dateFormatter.format(certificat.getNotBefore().toInstant())));
        }

        log.debug("Certificat ({}) valide", certificat.getSubjectDN().toString());
    }
}
