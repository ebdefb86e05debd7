data_dir    = "/opt/consul"
bind_addr   = "DNS_IP_REGEX"
client_addr = "0.0.0.0"
recursors   = ["DNS_IP_REGEX"]
ports {
  https = 8500
  http  = -1
}
tls {
  defaults {
    ca_file   = "/opt/gsctl/certificates/ca.pem"
    cert_file = "/opt/gsctl/certificates/cert.pem"
    key_file  = "/opt/gsctl/certificates/key.pem"
  }
}
#server server           = true
#server bootstrap_expect = 3
#server ui_config { enabled = true }
