data_dir  = "/opt/nomad"
bind_addr = "PRIVATE_IP"
#server server {
#server   enabled          = true
#server   bootstrap_expect = 3
#server }
client {
  enabled = true
}
meta {
}
acl {
  enabled = true
}
tls {
  http      = true
  rpc       = true
  ca_file   = "/opt/gsctl/certificates/ca.pem"
  cert_file = "/opt/gsctl/certificates/cert.pem"
  key_file  = "/opt/gsctl/certificates/key.pem"
  verify_server_hostname = false
}
consul {
  address    = "127.0.0.1:8500"
  ssl        = true
  verify_ssl = false
}
plugin "raw_exec" {
  config {
    enabled = true
  }
}
plugin "docker" {
  config {
    allow_privileged = true
  }
}
