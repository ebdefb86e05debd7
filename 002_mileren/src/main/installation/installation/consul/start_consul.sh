#!/bin/sh
# Starts the Consul agent, joining CONSUL_MEMBERS (space separated addresses).
JOIN=""
for member in $CONSUL_MEMBERS; do JOIN="$JOIN -retry-join=$member"; done
sudo sh -c "nohup consul agent -config-dir=/etc/consul.d $JOIN > /var/log/consul.log 2>&1 &"
