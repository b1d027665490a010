package fr.solmedex.igcsante;

/**
 * Autorités de certification (AC) IGC Santé des gammes élémentaire et forte : racines et AC intermédiaires.
 * <p>
 * Les certificats et CRLs sont téléchargés sous l'URL de base lue dans la propriété système {@value #URL_PROPERTY}.
 */
public enum IGCSanteGammeCertificat {
    /**
     * The argument is both the alias and the file stem of the .crt and .crl names.
     */
    ACR_EL("ACR-EL"),
    ACI_EL_ORG("ACI-EL-ORG"),
    ACI_EL_PER("ACI-EL-PER"),
    ACR_FO("ACR-FO"),
    ACI_FO_PP("ACI-FO-PP"),
    ACI_FO_PM("ACI-FO-PM");

    /**
     * Propriété système donnant l'URL de base du serveur de distribution IGC Santé.
     */
    public static final String URL_PROPERTY = "igc-sante.url";
    private static final String DEFAULT_URL = "http://igc-sante.esante.gouv.fr";

    private final String acName;

    IGCSanteGammeCertificat(String acName) {
        this.acName = acName;
    }

    public String getAlias() {
        return acName;
    }

    /**
     * Nom du fichier du certificat de l'AC, recherché dans le classpath si le téléchargement échoue.
     */
    public String getCertificateFilename() {
        return acName + ".crt";
    }

    public String getCertificatUrl() {
        // For example, ACR_EL gives <base>/AC/ACR-EL.crt and <base>/CRL/ACR-EL.crl.
        return _baseUrl() + "/AC/" + getCertificateFilename();
    }

    public String getCrlUrl() {
        return _baseUrl() + "/CRL/" + acName + ".crl";
    }

    /**
     * The property is read on every call, so setting it later redirects every URL. The test PKI
     * relies on this.
     */
    private static String _baseUrl() {
        return System.getProperty(URL_PROPERTY, DEFAULT_URL);
    }
}
