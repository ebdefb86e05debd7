namespace "default" {
  policy       = "read"
  capabilities = ["csi-register-plugin", "csi-list-volume", "csi-read-volume", "csi-write-volume", "csi-mount-volume"]
}

plugin {
  policy = "read"
}

node {
  policy = "read"
}
