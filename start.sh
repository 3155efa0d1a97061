#!/usr/bin/env bash
# The start command: the MQTT broker, the stand-in web portal on port 8080, then the app under
# Robolectric with a console on standard input (see README, "Start"). --portrait starts in portrait.
set -euo pipefail
cd "$(dirname "$0")"
orientation=land
for arg in "$@"; do
    case "$arg" in
        --portrait) orientation=port ;;
        *) echo "usage: ./start.sh [--portrait]" >&2; exit 2 ;;
    esac
done
port=${GOPICK_PORT:-8080}   # the app's default server address is http://127.0.0.1:8080/
pgrep -x mosquitto > /dev/null || mosquitto -d
echo "building..." >&2
mvn -B -q -Dstyle.color=never test-compile dependency:build-classpath \
    -Dmdep.outputFile=target/test.classpath -Dmdep.includeScope=test < /dev/null >&2
cp="target/test-classes:target/classes:$(cat target/test.classpath)"

portal_log=target/portal.log
java -cp "$cp" portal.PortalServer --port "$port" > "$portal_log" 2>&1 &
portal=$!
trap 'kill $portal 2> /dev/null; wait $portal 2> /dev/null || true' EXIT
for _ in $(seq 100); do
    grep -q "PORTAL LISTENING" "$portal_log" && break
    kill -0 $portal 2> /dev/null || { cat "$portal_log" >&2; echo "the portal did not start" >&2; exit 1; }
    sleep 0.2
done
echo "portal on http://127.0.0.1:$port/ (log: $portal_log)" >&2

java -cp "$cp" -Drobolectric.usePreinstrumentedJars=false -Dgopick.orientation=$orientation \
    -Dgopick.server="http://127.0.0.1:$port/" \
    org.junit.runner.JUnitCore device.Console
