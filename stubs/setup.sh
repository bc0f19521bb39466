#!/usr/bin/env bash
# Setup for the stand-ins in stubs/ (the clinic's server is replaced by stubs/server): installs what is
# missing on a fresh Debian machine (run as root) and makes the local settings that send the app's
# host names to that server. Idempotent; safe to run again.
#   - Debian packages: aapt + android-framework-res (the build), nodejs/npm, openssl, curl, a JDK's keytool
#   - npm ci in stubs/server (socket.io, pinned by package-lock.json)
#   - stubs/certs/server.key + server.crt: self-signed, for the five clinic host names, localhost, 127.0.0.1
#   - stubs/certs/truststore.p12: a copy of the JDK's cacerts plus that certificate (password changeit)
#   - stubs/certs/hosts: the five names and localhost at 127.0.0.1 (for -Djdk.net.hosts.file)
set -euo pipefail
cd "$(dirname "$0")"
NAMES="clinic-portal.example clinic.example clinic-host.example clinic-site.example clinic-notify.example"
D=$PWD/certs

pkgs=()
if ! command -v aapt >/dev/null || [ ! -f /usr/share/android-framework-res/framework-res.apk ]; then
  pkgs+=(aapt android-framework-res)
fi
command -v node >/dev/null && command -v npm >/dev/null || pkgs+=(nodejs npm)
command -v openssl >/dev/null || pkgs+=(openssl)
command -v curl >/dev/null || pkgs+=(curl)
command -v keytool >/dev/null || pkgs+=(default-jdk-headless)
if [ ${#pkgs[@]} -gt 0 ]; then
  apt-get update
  DEBIAN_FRONTEND=noninteractive apt-get install -y "${pkgs[@]}"
fi

# the server's npm packages: npm ci when they are missing or the lock file is newer
if [ ! -d server/node_modules/socket.io ] || [ server/package-lock.json -nt server/node_modules/.package-lock.json ]; then
  (cd server && npm ci --no-audit --no-fund)
fi

mkdir -p "$D"
# the certificate, made again when it is missing or lacks one of the names
cert_ok() {
  local san
  san=$(openssl x509 -in "$D/server.crt" -noout -ext subjectAltName 2>/dev/null) || return 1
  for h in $NAMES localhost; do [[ $san == *"DNS:$h"* ]] || return 1; done
}
if ! cert_ok; then
  SAN=$(for h in $NAMES; do printf 'DNS:%s,' "$h"; done)DNS:localhost,IP:127.0.0.1
  openssl req -x509 -newkey rsa:2048 -nodes -sha256 -days 3650 -subj "/CN=clinic.example" \
    -addext "subjectAltName=$SAN" -addext "basicConstraints=critical,CA:TRUE" \
    -addext "keyUsage=critical,digitalSignature,keyEncipherment,keyCertSign" -addext "extendedKeyUsage=serverAuth" \
    -keyout "$D/server.key" -out "$D/server.crt" 2>/dev/null
  rm -f "$D/truststore.p12"
fi

# the trust store: the JDK's own CAs plus this certificate
if [ ! -s "$D/truststore.p12" ] || [ "$D/server.crt" -nt "$D/truststore.p12" ]; then
  JHOME=${JAVA_HOME:-$(dirname "$(dirname "$(readlink -f "$(command -v keytool)")")")}
  CACERTS=$JHOME/lib/security/cacerts
  [ -f "$CACERTS" ] || CACERTS=/etc/ssl/certs/java/cacerts
  rm -f "$D/truststore.p12"
  keytool -importkeystore -noprompt -srckeystore "$CACERTS" -srcstorepass changeit \
    -destkeystore "$D/truststore.p12" -deststoretype PKCS12 -deststorepass changeit >/dev/null 2>&1 \
    || { echo "setup: cannot copy the JDK's $CACERTS" >&2; exit 1; }
  keytool -importcert -noprompt -alias clinic-server-replacement -file "$D/server.crt" \
    -keystore "$D/truststore.p12" -storetype PKCS12 -storepass changeit >/dev/null
fi

{ echo "127.0.0.1 localhost"; for h in $NAMES; do echo "127.0.0.1 $h"; done; } > "$D/hosts"
echo "setup done: $D/server.crt, $D/truststore.p12, $D/hosts, server/node_modules"
