#!/usr/bin/env bash
# The README start command: starts the MQTT broker (Debian's mosquitto) and the stand-in backend,
# then launches the app under Robolectric (stubs/launcher/launcher/StartApp.java).
set -euo pipefail
cd "$(dirname "$0")/.."
[ -d node_modules ] || npm ci --ignore-scripts --no-audit --no-fund
if command -v mosquitto >/dev/null; then
    mosquitto -p 1883 >/dev/null 2>&1 &
    trap 'kill $! 2>/dev/null || true' EXIT
fi
mvn -B -q test-compile
mvn -B -q exec:exec@start
