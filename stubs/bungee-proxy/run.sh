#!/bin/bash
# Starts the BungeeCord proxy stand-in with the plug-in: not part of the plug-in.
# Usage: run.sh [--nlogin] [--online] [DIR]   (DIR defaults to run/bungee under the repository root)
# Makes DIR/plugins, copies plugin/target/ChronAntiVPN.jar (and with --nlogin the nLogin stand-in) into it,
# writes DIR/config.yml (online_mode), starts the web stand-in (DIR/web), then runs the proxy in DIR on this
# terminal; console lines: join <name> <address> [hostname] [op], quit <name>, as <name> <command line>,
# tab [as <name>] <command line>, perm <name> <permission>, stop; any other line is a console command.
set -e
ROOT=$(cd "$(dirname "$0")/../.." && pwd)
NLOGIN= ONLINE=false DIR=$ROOT/run/bungee
for a in "$@"; do
  case $a in
    --nlogin) NLOGIN=1 ;;
    --online) ONLINE=true ;;
    -*) echo "usage: $0 [--nlogin] [--online] [DIR]" >&2; exit 2 ;;
    *) DIR=$a ;;
  esac
done
mkdir -p "$DIR/plugins"; DIR=$(cd "$DIR" && pwd)
PROXY=$ROOT/stubs/bungee-proxy/target/bungee-proxy.jar
[ -f "$PROXY" ] || mvn -q -f "$ROOT/stubs/bungee-proxy/pom.xml" package >&2
if [ -f "$ROOT/plugin/target/ChronAntiVPN.jar" ]; then
  cp "$ROOT/plugin/target/ChronAntiVPN.jar" "$DIR/plugins/"
else
  echo "run.sh: plugin/target/ChronAntiVPN.jar is not built; starting without it" >&2
fi
rm -f "$DIR/plugins/nlogin-bungee.jar"
if [ -n "$NLOGIN" ]; then
  [ -f "$ROOT/stubs/nlogin-bungee/target/nlogin-bungee.jar" ] || mvn -q -f "$ROOT/stubs/nlogin-bungee/pom.xml" package >&2
  cp "$ROOT/stubs/nlogin-bungee/target/nlogin-bungee.jar" "$DIR/plugins/"
fi
echo "online_mode: $ONLINE" >"$DIR/config.yml"
OPTS=$(bash "$ROOT/stubs/web/start.sh" "$DIR/web")
trap 'bash "$ROOT/stubs/web/start.sh" --stop "$DIR/web"' EXIT
cd "$DIR"
# shellcheck disable=SC2086
java $OPTS -jar "$PROXY"
