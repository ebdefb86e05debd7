#!/bin/sh
# Starts the Vault server; gsctl initialises and unseals it over its API.
sudo sh -c "nohup vault server -config=/etc/vault.d/vault.hcl > /var/log/vault.log 2>&1 &"
