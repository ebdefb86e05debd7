#!/bin/sh
# Stops the cluster's agents on this machine and removes what install_all.sh put there.
sudo pkill -f 'nomad agent' ; sudo pkill -f 'vault server' ; sudo pkill -f 'consul agent'
sudo rm -rf /etc/consul.d /etc/nomad.d /etc/vault.d /opt/consul /opt/nomad /opt/vault /opt/gsctl /tmp/giga
exit 0
