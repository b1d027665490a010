#!/usr/bin/env bash
# Stand-in local, pour les essais, du serveur de distribution IGC Santé et d'un service TLS exigeant un certificat
# client, tous deux injoignables ici. Crée avec openssl, dans target/stand-in, une AC de test (certificat et CRL),
# un certificat serveur pour localhost et un store client client.p12 (mot de passe "stand-in") ; sert le certificat
# et la CRL de l'AC en HTTP sur 127.0.0.1:8480 aux chemins de IGCSanteGammeCertificat.ACI_EL_ORG ; lance
# openssl s_server sur 127.0.0.1:8443 (TLS 1.3, certificat client vérifié par l'AC) ; exécute la commande donnée
# en arguments, puis arrête les deux serveurs.
set -euo pipefail
dir=target/stand-in
rm -rf "$dir"
mkdir -p "$dir/www/AC" "$dir/www/CRL"
(
    cd "$dir"
    _issue() {
        openssl req -new -newkey rsa:2048 -nodes -keyout "$1.key" -subj "/CN=$2" 2>/dev/null \
            | openssl x509 -req -CA ac.pem -CAkey ac.key -set_serial "$3" -days 30 -out "$1.pem" 2>/dev/null
    }
    openssl req -x509 -newkey rsa:2048 -nodes -keyout ac.key -out ac.pem -days 30 -subj "/CN=AC IGC-SANTE STAND-IN" \
        -addext basicConstraints=critical,CA:true 2>/dev/null
    _issue server localhost 2
    _issue client client 3
    openssl pkcs12 -export -inkey client.key -in client.pem -passout pass:stand-in -out client.p12
    touch index.txt
    printf '[ca]\ndefault_ca = ac\n[ac]\ndatabase = index.txt\ndefault_md = sha256\ndefault_crl_days = 1\n' > ca.cnf
    openssl ca -batch -config ca.cnf -gencrl -cert ac.pem -keyfile ac.key -out www/CRL/ACI-EL-ORG.crl 2>/dev/null
    cp ac.pem www/AC/ACI-EL-ORG.crt
)
python3 -m http.server 8480 --bind 127.0.0.1 --directory "$dir/www" >"$dir/http.log" 2>&1 &
openssl s_server -accept 127.0.0.1:8443 -tls1_3 -www -cert "$dir/server.pem" -key "$dir/server.key" \
    -CAfile "$dir/ac.pem" -Verify 1 >"$dir/s_server.log" 2>&1 &
trap 'kill $(jobs -p) 2>/dev/null' EXIT
sleep 1
"$@"
