#!/bin/sh
# Installs the configuration of Consul, Vault and Nomad on this machine (the binaries must be on
# the PATH: validate_prerequisites.sh checks them). NODE_MODE is server or client.
set -e
cd "$(dirname "$0")"
sudo mkdir -p /etc/consul.d /etc/nomad.d /etc/vault.d /opt/consul /opt/nomad /opt/vault /opt/mileren/persistence
sudo cp consul/consul.hcl /etc/consul.d/consul.hcl
sudo cp nomad/nomad.hcl /etc/nomad.d/nomad.hcl
sudo cp vault/vault.hcl /etc/vault.d/vault.hcl
if [ "$NODE_MODE" = "server" ]; then
  sudo sed -i 's|^#server ||' /etc/consul.d/consul.hcl /etc/nomad.d/nomad.hcl
fi
