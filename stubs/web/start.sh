#!/bin/bash
# Starts the web stand-in (WebStandIn: proxycheck.io, Mojang, SpigotMC, bStats, Discord): not part of the plug-in.
# Usage: start.sh DIR      make DIR's certificate, trust store and hosts file if absent, (re)start the stand-in
#                          with DIR as its data directory (log DIR/web.log), print the client JVM options on stdout.
#        start.sh --stop DIR
set -e
STOP=; [ "$1" = --stop ] && { STOP=1; shift; }
[ -n "$1" ] || { echo "usage: $0 [--stop] DIR" >&2; exit 2; }
REPO=$(cd "$(dirname "$0")/../.." && pwd)
JAR=$REPO/stubs/web/target/web-stand-in.jar
mkdir -p "$1"; DIR=$(cd "$1" && pwd)
PID=$DIR/web.pid

if [ -f "$PID" ] && grep -q web-stand-in.jar "/proc/$(cat "$PID")/cmdline" 2>/dev/null; then
  kill "$(cat "$PID")" || true
  for i in $(seq 100); do kill -0 "$(cat "$PID")" 2>/dev/null || break; sleep 0.1; done
fi
rm -f "$PID"
[ -n "$STOP" ] && exit 0

HOSTS="proxycheck.io api.mojang.com api.spigotmc.org bstats.org bStats.org discord.com discordapp.com"
KT="keytool -storetype PKCS12 -storepass changeit"
if [ ! -f "$DIR/keystore.p12" ]; then
  rm -f "$DIR/truststore.p12"
  $KT -genkeypair -keystore "$DIR/keystore.p12" -alias web -keyalg RSA -keysize 2048 -validity 3650 \
    -dname CN=web-stand-in -ext "SAN=$(printf 'dns:%s,' $HOSTS localhost)ip:127.0.0.1" >&2
fi
if [ ! -f "$DIR/truststore.p12" ]; then
  $KT -exportcert -keystore "$DIR/keystore.p12" -alias web -rfc -file "$DIR/web.crt" >&2
  $KT -importcert -keystore "$DIR/truststore.p12" -alias web -file "$DIR/web.crt" -noprompt >&2
fi
echo "127.0.0.1 localhost $HOSTS" >"$DIR/hosts"

[ -f "$JAR" ] || mvn -q -f "$REPO/stubs/web/pom.xml" package >&2
nohup java -jar "$JAR" "$DIR" </dev/null >"$DIR/web.log" 2>&1 &
echo $! >"$PID"
for i in $(seq 300); do
  kill -0 "$(cat "$PID")" 2>/dev/null || { cat "$DIR/web.log" >&2; exit 1; }
  grep -q listening "$DIR/web.log" && (exec 3<>/dev/tcp/127.0.0.1/443) 2>/dev/null && break
  sleep 0.1
done
grep -q listening "$DIR/web.log" || { echo "web stand-in did not start, see $DIR/web.log" >&2; exit 1; }
echo "-Djdk.net.hosts.file=$DIR/hosts -Djavax.net.ssl.trustStore=$DIR/truststore.p12 -Djavax.net.ssl.trustStorePassword=changeit"
