/*
 * Builds a small PKI in memory: a self-signed AC with a fresh RSA key, the certificates and CRLs
 * it signs, and PKCS12 stores for client keys. A static block starts an HTTP server on the
 * loopback address and points the igc-sante.url property at it. From then on, every URL built from
 * IGCSanteGammeCertificat is answered from the FILES map, keyed by request path. Loading the class
 * sets all of this up once, and every test shares the map, server and AC.
 */
package fr.solmedex.igcsante;

import java.io.ByteArrayOutputStream;
import java.math.BigInteger;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URI;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.PublicKey;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.time.Instant;
import java.time.temporal.ChronoUnit;
import java.util.Date;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x509.BasicConstraints;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.cert.X509v2CRLBuilder;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.operator.ContentSigner;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;

import com.sun.net.httpserver.HttpServer;

/**
 * IGC de test : une AC, les certificats et CRLs qu'elle signe, et un serveur HTTP sur 127.0.0.1 qui distribue
 * les fichiers de {@link #FILES} sous la propriété {@code igc-sante.url}.
 */
public final class TestPki {

    /**
     * Maps request path to response body. It is a concurrent map because the server thread reads
     * it while tests write to it.
     */
    public static final Map<String, byte[]> FILES = new ConcurrentHashMap<>();
    public static final String URL;
    private static final KeyPair AC_KEYS;
    private static final X500Name AC_NAME = new X500Name("CN=AC IGC-SANTE TEST");
    public static final X509Certificate AC;

    static {
        try {
            // Port 0 lets the system choose a free port, and a backlog of 0 means the system
            // default.
            HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
            server.createContext("/", exchange -> {
                byte[] body = FILES.get(exchange.getRequestURI().getPath());
                // An unknown path gets 404 with length -1, meaning no body; a known path gets 200
                // with its exact length.
                exchange.sendResponseHeaders(body == null ? 404 : 200, body == null ? -1 : body.length);
                if (body != null) {
                    exchange.getResponseBody().write(body);
                }
                // Closing the exchange ends the response.
                exchange.close();
            });
            server.start();
            URL = "http://127.0.0.1:" + server.getAddress().getPort();
            // IGCSanteGammeCertificat reads this property on each URL call, so every later URL
            // targets this server.
            System.setProperty(IGCSanteGammeCertificat.URL_PROPERTY, URL);
            // AC_KEYS must be set before issue runs, since issue and _signer both read it.
            AC_KEYS = keyPair();
            // Passing the AC's own public key yields the self-signed AC certificate: serial 1,
            // valid from yesterday for 30 days, with CA set to true.
            AC = issue(AC_NAME.toString(), AC_KEYS.getPublic(), 1, -1, 30);
        } catch (Exception e) {
            throw new ExceptionInInitializerError(e);
        }
    }

    public static KeyPair keyPair() throws Exception {
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(2048);
        return generator.generateKeyPair();
    }

    /**
     * Certificat signé par l'AC (le certificat de l'AC pour sa propre clef), valide de {@code fromDays} à {@code toDays} jours d'aujourd'hui.
     */
    public static X509Certificate issue(String subject, PublicKey key, long serial, int fromDays, int toDays) throws Exception {
        // Each certificate names the test AC as issuer and is signed with its key.
        // basicConstraints is critical and sets CA only for the AC's own key. For example,
        // fromDays -1 and toDays 1 give validity from 24 hours ago to 24 hours ahead.
        Instant now = Instant.now();
        return new JcaX509CertificateConverter().getCertificate(new JcaX509v3CertificateBuilder(AC_NAME,
                BigInteger.valueOf(serial), Date.from(now.plus(fromDays, ChronoUnit.DAYS)),
                Date.from(now.plus(toDays, ChronoUnit.DAYS)), new X500Name(subject), key)
                .addExtension(Extension.basicConstraints, true, new BasicConstraints(key.equals(AC_KEYS.getPublic())))
                .build(_signer()));
    }

    /**
     * CRL de l'AC émise il y a deux jours, prochaine mise à jour dans {@code nextUpdateDays} jours.
     */
    public static byte[] crl(int nextUpdateDays, long... revokedSerials) throws Exception {
        // thisUpdate is two days ago, and each revocation is dated one day ago with reason code 0.
        // With nextUpdateDays -1, the CRL's next update was yesterday.
        Instant now = Instant.now();
        X509v2CRLBuilder builder = new X509v2CRLBuilder(AC_NAME, Date.from(now.minus(2, ChronoUnit.DAYS)));
        builder.setNextUpdate(Date.from(now.plus(nextUpdateDays, ChronoUnit.DAYS)));
        for (long serial : revokedSerials) {
            builder.addCRLEntry(BigInteger.valueOf(serial), Date.from(now.minus(1, ChronoUnit.DAYS)), 0);
        }
        return builder.build(_signer()).getEncoded();
    }

    /**
     * Publie le certificat de l'AC sous l'URL de la gamme, et sa CRL si elle est donnée.
     */
    public static void publish(IGCSanteGammeCertificat gamme, byte[] crl) throws Exception {
        // Keys use only the URL path, because that is what the handler looks up.
        FILES.put(URI.create(gamme.getCertificatUrl()).getPath(), AC.getEncoded());
        if (crl != null) {
            FILES.put(URI.create(gamme.getCrlUrl()).getPath(), crl);
        }
    }

    public static byte[] p12(KeyPair keys, X509Certificate certificate, String password) throws Exception {
        KeyStore store = KeyStore.getInstance("PKCS12");
        // load(null, null) creates an empty store that can receive entries.
        store.load(null, null);
        // There is one entry, under alias client, whose chain is the single certificate. The same
        // password protects both the key and the store.
        store.setKeyEntry("client", keys.getPrivate(), password.toCharArray(), new Certificate[]{certificate});
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        store.store(out, password.toCharArray());
        return out.toByteArray();
    }

    private static ContentSigner _signer() throws Exception {
        return new JcaContentSignerBuilder("SHA256withRSA").build(AC_KEYS.getPrivate());
    }
}
