#!/bin/bash
# Starts the Bukkit server stand-in (not part of the plug-in) in DIR, attached to this terminal.
# Usage: run.sh [--folia] [--nlogin] [--authme] [--online] [DIR]     (DIR defaults to run/bukkit under the repository)
#   --folia   adds the Paper/Folia API jar and Adventure to the class path (target/folia/): Folia mode
#   --nlogin, --authme   installs the nLogin / AuthMe stand-in plug-ins next to plugin/target/ChronAntiVPN.jar
#   --online  online-mode=true in DIR/server.properties
# The web stand-in (stubs/web/start.sh DIR/web) runs while the server does. Console lines: see StandInServer.java.
set -e
REPO=$(cd "$(dirname "$0")/../.." && pwd)
HERE=$REPO/stubs/bukkit-server
FOLIA= NLOGIN= AUTHME= ONLINE=false DIR=$REPO/run/bukkit
for arg in "$@"; do
  case $arg in
    --folia) FOLIA=1;; --nlogin) NLOGIN=1;; --authme) AUTHME=1;; --online) ONLINE=true;;
    -*) echo "usage: $0 [--folia] [--nlogin] [--authme] [--online] [DIR]" >&2; exit 2;;
    *) DIR=$arg;;
  esac
done
for jar in bukkit-server/target/bukkit-server.jar nlogin-bukkit/target/nlogin-bukkit.jar authme/target/authme.jar; do
  [ -f "$REPO/stubs/$jar" ] || { mvn -q -f "$REPO/pom.xml" -pl stubs/bukkit-server,stubs/nlogin-bukkit,stubs/authme -am package >&2; break; }
done
mkdir -p "$DIR/plugins"; DIR=$(cd "$DIR" && pwd)
rm -f "$DIR/plugins/nlogin-bukkit.jar" "$DIR/plugins/authme.jar"
if [ -f "$REPO/plugin/target/ChronAntiVPN.jar" ]; then cp "$REPO/plugin/target/ChronAntiVPN.jar" "$DIR/plugins/"
else echo "run.sh: plugin/target/ChronAntiVPN.jar is not built, starting without it" >&2; fi
[ -z "$NLOGIN" ] || cp "$REPO/stubs/nlogin-bukkit/target/nlogin-bukkit.jar" "$DIR/plugins/"
[ -z "$AUTHME" ] || cp "$REPO/stubs/authme/target/authme.jar" "$DIR/plugins/"
echo "online-mode=$ONLINE" >"$DIR/server.properties"

OPTS=$("$REPO/stubs/web/start.sh" "$DIR/web")
trap '"$REPO/stubs/web/start.sh" --stop "$DIR/web"' EXIT
CP=$HERE/target/bukkit-server.jar
[ -z "$FOLIA" ] || CP=$CP$(printf ':%s' "$HERE"/target/folia/*.jar)
cd "$DIR"
# shellcheck disable=SC2086
java $OPTS -cp "$CP" hu.chronantivpn.stubs.bukkit.BukkitStandIn
