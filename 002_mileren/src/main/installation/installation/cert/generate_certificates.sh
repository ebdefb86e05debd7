#!/bin/sh
# Makes TLS certificates for the cluster's machines into certificates.zip: ca.pem and, per
# machine, <id>_certificates.zip holding cert.pem and key.pem.
# $1: true to make a new CA (else the ca.pem/ca-key.pem here are reused); then one
# "publicIp,privateIp,id" per machine.
set -e
cd "$(dirname "$0")"
GENERATE_CA=$1; shift
if [ "$GENERATE_CA" = "true" ] || [ ! -f ca.pem ]; then
  openssl req -x509 -newkey rsa:2048 -nodes -days 3650 -subj "/CN=gsctl-ca" -keyout ca-key.pem -out ca.pem
fi
rm -rf out && mkdir out && cp ca.pem out/
for machine in "$@"; do
  PUBLIC_IP=$(echo "$machine" | cut -d, -f1); PRIVATE_IP=$(echo "$machine" | cut -d, -f2); ID=$(echo "$machine" | cut -d, -f3)
  mkdir -p "work/$ID"
  printf 'subjectAltName=IP:%s,IP:%s,IP:127.0.0.1,DNS:localhost,DNS:server.global.nomad,DNS:vault.service.consul,DNS:gsctl-api.service.consul\n' "$PUBLIC_IP" "$PRIVATE_IP" > "work/$ID/san.ext"
  openssl req -newkey rsa:2048 -nodes -subj "/CN=$PRIVATE_IP" -keyout "work/$ID/key.pem" -out "work/$ID/cert.csr"
  openssl x509 -req -in "work/$ID/cert.csr" -CA ca.pem -CAkey ca-key.pem -CAcreateserial -days 3650 -extfile "work/$ID/san.ext" -out "work/$ID/cert.pem"
  (cd "work/$ID" && zip -q "../../out/${ID}_certificates.zip" cert.pem key.pem)
done
(cd out && zip -q ../certificates.zip ./*)
rm -rf out work
