#!/bin/sh
# Starts the Nomad agent, with Vault at VAULT_ADDRESS through VAULT_TOKEN when given.
if [ -n "$VAULT_ADDRESS" ]; then
  printf 'vault {\n  enabled = true\n  address = "%s"\n  token = "%s"\n  tls_skip_verify = true\n}\n' "$VAULT_ADDRESS" "$VAULT_TOKEN" | sudo tee /etc/nomad.d/vault.hcl >/dev/null
fi
sudo sh -c "nohup nomad agent -config=/etc/nomad.d > /var/log/nomad.log 2>&1 &"
