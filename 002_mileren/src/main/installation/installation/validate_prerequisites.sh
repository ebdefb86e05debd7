#!/bin/sh
# Checks that this machine can run a cluster node. $1: sudo (passwordless sudo and the tools)
# or firewall (the cluster's ports are free).
case "$1" in
  sudo)
    sudo -n true || { echo "passwordless sudo is required"; exit 1; }
    for tool in unzip openssl consul nomad vault docker; do
      command -v $tool >/dev/null || { echo "$tool is not installed"; exit 1; }
    done ;;
  firewall)
    for port in 4646 4647 4648 8200 8300 8301 8500 8600; do
      if ss -ltn | grep -q ":$port "; then echo "port $port is in use"; exit 1; fi
    done ;;
  *) echo "usage: $0 sudo|firewall"; exit 1 ;;
esac
