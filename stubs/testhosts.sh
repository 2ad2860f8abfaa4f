#!/bin/bash
# Test hosts for the plug-in's checks (players' and /checker addresses): not part of the plug-in.
# up:   network namespace cavpn joined by a veth pair, cavpn0 172.20.0.1/24 here, cavpn1 172.20.0.2-9/24 inside;
#       inside, 172.20.0.9 listens on TCP 8080 (accepts and closes), every other address/port refuses.
# down: removes all of it. Must run as root.
PIDFILE=/run/cavpn-8080.pid
down() {
  if [ -f $PIDFILE ]; then
    kill "$(cat $PIDFILE)" 2>/dev/null
    for i in $(seq 50); do kill -0 "$(cat $PIDFILE)" 2>/dev/null || break; sleep 0.1; done
    rm -f $PIDFILE
  fi
  ip netns del cavpn 2>/dev/null
  ip link del cavpn0 2>/dev/null
  return 0
}
case "$1" in
up)
  down
  set -e
  ip netns add cavpn
  ip link add cavpn0 type veth peer name cavpn1 netns cavpn
  ip addr add 172.20.0.1/24 dev cavpn0
  ip link set cavpn0 up
  for i in 2 3 4 5 6 7 8 9; do ip -n cavpn addr add 172.20.0.$i/24 dev cavpn1; done
  ip -n cavpn link set cavpn1 up
  ip -n cavpn link set lo up
  ip netns exec cavpn /usr/bin/python3 -c 'import socket
s = socket.create_server(("172.20.0.9", 8080))
while True: s.accept()[0].close()' </dev/null >/dev/null 2>&1 &
  echo $! >$PIDFILE
  for i in $(seq 50); do ip netns exec cavpn ss -ltn | grep -q 172.20.0.9:8080 && exit 0; sleep 0.1; done
  echo "listener on 172.20.0.9:8080 did not start" >&2; exit 1;;
down) down;;
*) echo "usage: $0 up|down" >&2; exit 2;;
esac
