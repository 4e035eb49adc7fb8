#!/usr/bin/env bash
# Starts the stand-in server (stubs/PlayerServer.java) on this machine and the player under Robolectric.
# Standard input takes key names (UP, DOWN, CENTER, ENTER, MENU, BACK, 0-9 ...), "bridge METHOD ARG...", "recreate",
# "png FILE", "wait SECONDS" and "quit";
# at the end the window is written to target/player.png. The server keeps what the player sent in target/server-out.
set -euo pipefail
cd "$(dirname "$0")"
mvn -q -B -DskipTests test-compile dependency:build-classpath -Dmdep.includeScope=test -Dmdep.outputFile=target/cp.txt
rm -f target/server.log
java -cp "$(cat target/cp.txt)" stubs/PlayerServer.java 8765 target/server-out > target/server.log 2>&1 &
server=$!
trap 'kill $server 2>/dev/null' EXIT
until grep -q listening target/server.log 2>/dev/null; do
  kill -0 $server 2>/dev/null || { echo "the stand-in server did not start:" >&2; cat target/server.log >&2; exit 1; }
  sleep 0.2
done
java -Drobolectric.usePreinstrumentedJars=false --add-opens java.base/java.io=ALL-UNNAMED -Dplayer.png=target/player.png \
  -cp "target/test-classes:target/classes:target/monitor/classes.jar:$(cat target/cp.txt)" \
  org.junit.runner.JUnitCore no.noviera.player.Launcher
