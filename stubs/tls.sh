#!/usr/bin/env bash
# Stands in for the public certificates and DNS of Aurora's fixed https hosts: makes, in a folder
# (default build/tls), a throwaway CA and a leaf certificate naming every host (leaf.pem, leaf.key,
# ca.pem), a PKCS12 trust store holding only that CA for -Djavax.net.ssl.trustStore (truststore.p12,
# password "aurora-stand-in"), and a hosts file for -Djdk.net.hosts.file pointing the hosts at
# 127.0.0.1. The JVM then resolves no other name and trusts no other certificate.
# Usage: stubs/tls.sh [folder]. Made afresh on every call.
set -euo pipefail
out="$(mkdir -p "${1:-build/tls}" && cd "${1:-build/tls}" && pwd)"
hosts=(members.example addons.example hub.example secure.hub.example vendor.example servico.vendor.example
       desktop-updates.example servico.desktop-updates.example pack-host.example)
rm -f "$out"/*.pem "$out"/*.key "$out"/*.p12 "$out"/*.srl "$out"/*.csr "$out"/*.ext
openssl req -x509 -newkey ec -pkeyopt ec_paramgen_curve:P-256 -nodes -days 30 -subj "/CN=Aurora stand-in CA" \
  -addext basicConstraints=critical,CA:TRUE -addext keyUsage=critical,keyCertSign,cRLSign \
  -keyout "$out/ca.key" -out "$out/ca.pem" 2>/dev/null
openssl req -newkey ec -pkeyopt ec_paramgen_curve:P-256 -nodes -subj "/CN=members.example" \
  -keyout "$out/leaf.key" -out "$out/leaf.csr" 2>/dev/null
{
  echo "basicConstraints=CA:FALSE"
  echo "keyUsage=critical,digitalSignature"
  echo "extendedKeyUsage=serverAuth"
  printf 'subjectAltName=%s\n' "$(printf 'DNS:%s,' "${hosts[@]}" | sed 's/,$//')"
} > "$out/leaf.ext"
openssl x509 -req -in "$out/leaf.csr" -CA "$out/ca.pem" -CAkey "$out/ca.key" -CAcreateserial -days 30 \
  -extfile "$out/leaf.ext" -out "$out/leaf.pem" 2>/dev/null
cat "$out/ca.pem" >> "$out/leaf.pem"  # the chain the server sends
keytool -importcert -noprompt -alias aurora-stand-in-ca -file "$out/ca.pem" \
  -keystore "$out/truststore.p12" -storetype PKCS12 -storepass aurora-stand-in > /dev/null 2>&1
{
  echo "127.0.0.1 localhost"
  printf '127.0.0.1 %s\n' "${hosts[@]}"
} > "$out/hosts"
rm -f "$out/leaf.csr" "$out/leaf.ext" "$out/ca.srl"
echo "tls: $out (ca.pem, leaf.pem, leaf.key, truststore.p12, hosts)"
