#!/usr/bin/env bash
# Makes the example's key material with keytool (password "changeit"), in this folder:
#   keys.p12  - an RSA and an EC (P-256) key, each with a self-signed certificate for localhost
#   trust.p12 - a trust store that holds both certificates
set -euo pipefail
cd "$(dirname "$0")"
[ -f keys.p12 ] && [ -f trust.p12 ] && exit 0
rm -f keys.p12 trust.p12 rsa.cer ec.cer
k() { keytool "$@" -storetype PKCS12 -storepass changeit; }
k -genkeypair -alias rsa -keyalg RSA -keysize 2048 -sigalg SHA256withRSA -dname CN=localhost \
  -ext SAN=dns:localhost,ip:127.0.0.1 -validity 3650 -keystore keys.p12 -keypass changeit
k -genkeypair -alias ec -keyalg EC -groupname secp256r1 -sigalg SHA256withECDSA -dname CN=localhost \
  -ext SAN=dns:localhost,ip:127.0.0.1 -validity 3650 -keystore keys.p12 -keypass changeit
k -exportcert -alias rsa -keystore keys.p12 -file rsa.cer
k -exportcert -alias ec -keystore keys.p12 -file ec.cer
k -importcert -noprompt -alias rsa -file rsa.cer -keystore trust.p12
k -importcert -noprompt -alias ec -file ec.cer -keystore trust.p12
rm -f rsa.cer ec.cer
