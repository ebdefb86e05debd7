storage "consul" {
  address = "127.0.0.1:8500"
  scheme  = "https"
  path    = "vault/"
  tls_skip_verify = "true"
}
listener "tcp" {
  address       = "0.0.0.0:8200"
  tls_cert_file = "/opt/gsctl/certificates/cert.pem"
  tls_key_file  = "/opt/gsctl/certificates/key.pem"
}
ui = true
