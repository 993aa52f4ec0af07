#!/bin/bash
# Stand-in (test host only): makes StubServer's HTTPS key store (server.p12) and the trust store the
# app's connections check it with (trust.p12, read through -Djavax.net.ssl.trustStore) in DIR.
# usage: keys.sh DIR   (does nothing when both exist)
set -e
D=${1:-target/stubs}
[ -f "$D/server.p12" ] && [ -f "$D/trust.p12" ] && exit 0
mkdir -p "$D"
rm -f "$D/server.p12" "$D/trust.p12" "$D/server.crt"
keytool -genkeypair -alias server -keyalg RSA -keysize 2048 -validity 3650 -dname CN=stub-server \
  -ext SAN=dns:bible.app.example,dns:api.example,dns:server.example,dns:sync.example \
  -keystore "$D/server.p12" -storetype PKCS12 -storepass changeit -keypass changeit
keytool -exportcert -alias server -keystore "$D/server.p12" -storepass changeit -file "$D/server.crt"
# A trust store without password protection, so no javax.net.ssl.trustStorePassword is needed.
keytool -J-Dkeystore.pkcs12.certProtectionAlgorithm=NONE -J-Dkeystore.pkcs12.macAlgorithm=NONE \
  -importcert -noprompt -alias server -file "$D/server.crt" -keystore "$D/trust.p12" -storetype PKCS12 -storepass changeit
rm -f "$D/server.crt"
