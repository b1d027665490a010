/*
 * Checks that the scheduled refresh in a Spring context replaces the CRL a trust manager uses. A
 * server certificate accepted under the first published CRL must be refused once a CRL revoking
 * its serial is published.
 */
package fr.solmedex.igcsante;

import static org.junit.jupiter.api.Assertions.assertNotNull;

import java.security.cert.X509Certificate;
import java.util.List;

import javax.net.ssl.X509TrustManager;

import org.junit.jupiter.api.Test;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.scheduling.annotation.EnableScheduling;

class IGCSanteTrustoreManagerSchedulingTest {

    @Configuration
    @EnableScheduling
    static class Config {
        @Bean
        IGCSanteTrustoreManager igcSanteTrustoreManager() {
            return IGCSanteTrustoreManager.create(List.of(IGCSanteGammeCertificat.ACI_FO_PM));
        }
    }

    @Test
    void leRafraichissementPlanifiePrendLaNouvelleCrl() throws Exception {
        TestPki.publish(IGCSanteGammeCertificat.ACI_FO_PM, TestPki.crl(1));
        X509Certificate[] server = {TestPki.issue("CN=localhost", TestPki.keyPair().getPublic(), 70, -1, 1)};
        // A six-field Spring cron that fires every second. It is set before the context starts and
        // cleared in finally so it does not leak into other tests.
        System.setProperty("devbox-sante.igc-sante.fetch.cron", "* * * * * *");
        try (AnnotationConfigApplicationContext context = new AnnotationConfigApplicationContext(Config.class)) {
            X509TrustManager trustManager = context.getBean(IGCSanteTrustoreManager.class).getTrustManager();
            // Serial 70 is absent from the first CRL, so this check must pass.
            trustManager.checkServerTrusted(server, "RSA");

            // The same URL now serves a CRL listing serial 70. The trust manager obtained earlier
            // is reused, so a refusal shows it follows the refreshed data.
            TestPki.publish(IGCSanteGammeCertificat.ACI_FO_PM, TestPki.crl(1, 70));
            IGCSanteException refused = null;
            // Polls every 200 ms for up to ten seconds and stops at the first IGCSanteException; a
            // successful check just sleeps and retries.
            for (long end = System.currentTimeMillis() + 10_000; refused == null && System.currentTimeMillis() < end; ) {
                try {
                    trustManager.checkServerTrusted(server, "RSA");
                    Thread.sleep(200);
                } catch (IGCSanteException e) {
                    refused = e;
                }
            }
            assertNotNull(refused, "la CRL révoquant le serveur n'a pas été prise en compte");
        } finally {
            System.clearProperty("devbox-sante.igc-sante.fetch.cron");
        }
    }
}
